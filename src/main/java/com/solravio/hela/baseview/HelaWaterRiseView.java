/*
 * Draws a round gauge filled like water to a given percentage: an oval in the background colour
 * covers the whole canvas, and an arc in the foreground colour, inset by 2 percent on each side,
 * forms the water. calculateAngle turns the percentage into the arc's start angle so that the
 * chord of the arc sits at that height. onDraw derives the sweep from the start angle. The setters
 * only store values and do not call invalidate, so changes show at the next redraw.
 */
package com.solravio.hela.baseview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.solravio.hela.R;
import com.solravio.hela.util.LogUtil;

/**
 * 按百分比显示水位的圆形view
 */

public class HelaWaterRiseView extends View {

    private static final String TAG = HelaWaterRiseView.class.getSimpleName();

    private int backgroundColor = getResources().getColor(R.color.transparent);
    private int foregroundColor;

    /**
     * -1 means no level has been set; onDraw then keeps the previous angles, which start at 0 and
     * draw nothing.
     */
    private int percent = -1;
    private int startAngle = 0;
    private int sweepAngle = 0;
    Paint paint;

    public HelaWaterRiseView(Context context) {
        super(context);
    }

    public HelaWaterRiseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HelaWaterRiseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Expects 0 to 100; angles are in canvas degrees, with 0 at three o'clock and 90 at the
     * bottom. The fill height is linear in percent, so the chord's offset from the centre, as a
     * fraction of the radius, is the cosine used here.
     */
    private int calculateAngle(int percent) {
        int angle = 0;
        float fpercent = 0;
        if (percent <= 50) {
            // Level at or below the centre: e.g. 25 gives 0.5, acos is 60 degrees, so the start
            // angle is 30.
            fpercent = (50 - percent) / 50.0f;
            LogUtil.log(TAG, "fpercent is " + fpercent);
            LogUtil.log(TAG, "Math.acos(fpercent) is " + Math.acos(fpercent));
            angle = 90 - (int) (Math.acos(fpercent) * 180 / Math.PI);
            LogUtil.log(TAG, "angle is " + angle);
        } else {
            // Level above the centre: e.g. 75 gives 0.5, acos is 60 degrees, so the start angle is
            // 330.
            fpercent = (percent - 50) / 50.0f;

            LogUtil.log(TAG, "fpercent is " + fpercent);
            LogUtil.log(TAG, "Math.acos(fpercent) is " + Math.acos(fpercent));
            angle = 270 + (int) (Math.acos(fpercent) * 180 / Math.PI);
            LogUtil.log(TAG, "angle is " + angle);
        }
        return angle;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int viewSize = canvas.getWidth();
        final int viewSize2 = canvas.getHeight();
        // On a 200 by 200 canvas the inset is 4 pixels, giving an arc rectangle from 4 to 196.
        float innerCirclePadding = viewSize * 0.02f;
        float innerCirclePadding2 = viewSize2 * 0.02f;

        RectF rect = new RectF(0, 0, viewSize, viewSize2);
        // Paint defaults to fill style, so drawArc without the centre fills the area between the
        // arc and its chord, which forms the water.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(backgroundColor);
        canvas.drawOval(rect, paint);
        paint.setColor(foregroundColor);
        paint.setStrokeJoin(Paint.Join.ROUND);    // set the join to round you want
        paint.setStrokeCap(Paint.Cap.ROUND);      // set the paint cap to round too
        paint.setStrokeWidth(3);                    // set your stroke width
        if (canvas == null) {
            LogUtil.log(TAG, "canvas == null");
        }
        if (paint == null) {
            LogUtil.log(TAG, "paint == null");
        }
        if (percent != -1) {
            startAngle = calculateAngle(percent);

            if (percent <= 50) {
                // Symmetric about the bottom: start 30 gives a sweep of 120, ending at 150; 50
                // percent gives 180, the lower half; 0 percent gives 0.
                sweepAngle = 2 * (90 - startAngle);
            } else {
                // Wraps past 360: start 330 gives 240, ending at 210; 100 percent gives start 270
                // and a full 360.
                sweepAngle =  180 + 2 * (360 - startAngle);
            }

        }
        canvas.drawArc(
                new RectF(
                        innerCirclePadding,
                        innerCirclePadding2,
                        viewSize - innerCirclePadding,
                        viewSize2 - innerCirclePadding2
                ),
                startAngle,
                sweepAngle,
                false,
                paint);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Overrides the View method without calling super, so the view's own background is
        // untouched and the colour is only used for the oval drawn in onDraw.
        backgroundColor = color;
    }

    public void setForegroundColor(int color) {
        foregroundColor = color;
    }

    /**
     * 设置内部百分比的值
     */
    public void setPercent(int percent) {
        this.percent = percent;
    }
}
