/*
 * Clips this image view's normal drawing to a rounded rectangle the size of the view. The clip
 * path is rebuilt on every draw, so it follows size changes, and the corner radius is fixed in
 * pixels when the view is made.
 */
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

    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private final float cornerRadius;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 5 dp at density 3 gives a 15 px corner radius.
        cornerRadius = CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        // Saving first and restoring after the image is drawn keeps the rounded clip from applying
        // to anything drawn later on the same canvas.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
