package com.solravio.hela.baseview.roundedimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.solravio.hela.util.imagecache.RecyclingImageView;

/**
 * RecyclingImageView that draws its image clipped to its bounds with rounded corners.
 */
public class RoundedImageView extends RecyclingImageView {
    // Corner radius in dp
    private static final float CORNER_RADIUS_DP = 5f;

    private final Path mClipPath = new Path();
    private final RectF mBounds = new RectF();
    private final float mCornerRadius;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCornerRadius = CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mBounds.set(0, 0, getWidth(), getHeight());
        mClipPath.reset();
        mClipPath.addRoundRect(mBounds, mCornerRadius, mCornerRadius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
