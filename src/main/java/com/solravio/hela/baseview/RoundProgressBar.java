/*
 * Draws one stroked circle centred in the view and sized to its shorter side. The constructor
 * fixes the stroke width, setCricleColor changes the colour and asks for a redraw, and onDraw
 * picks up that colour each time it paints.
 */
package com.solravio.hela.baseview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring drawn in its circle colour inside the view's bounds, over the view's background.
 */
public class RoundProgressBar extends View {
    // Ring width in dp
    private static final float RING_WIDTH_DP = 4f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int cricleColor = Color.LTGRAY;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // The 4 dp width is turned into pixels once, so at density 2 the stroke is 8 px wide.
        paint.setStrokeWidth(RING_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }

    public void setCricleColor(int color) {
        cricleColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the circle's path, so half its width is taken off each side to
        // keep it inside the view; for a 100x80 view with an 8 px stroke the radius is (80 - 8) /
        // 2 = 36.
        float radius = (Math.min(getWidth(), getHeight()) - paint.getStrokeWidth()) / 2f;
        // A view no wider than the stroke gets a zero or negative radius and draws no ring.
        if (radius <= 0) {
            return;
        }
        paint.setColor(cricleColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
