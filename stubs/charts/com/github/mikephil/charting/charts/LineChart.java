// Stands in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no served repository holds: keeps the data it is given and draws it plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

/**
 * Draws each data set as a line over the x range of its entries and the left axis's y range
 * (its minimum and maximum when set, else the entries'), with the x axis line and labels below.
 */
public class LineChart extends View {
    private final Description mDescription = new Description();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend mLegend = new Legend();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData mData;
    /**
     * The marker is stored but never shown, whereas the library draws it over a highlighted value.
     */
    private MarkerView mMarker;
    /**
     * The touch, drag, scale and pinch flags are only stored here and no touch is handled, whereas
     * MPAndroidChart drags and zooms by them.
     */
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleXEnabled = true;
    private boolean mScaleYEnabled = true;
    private boolean mPinchZoomEnabled = false;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return mDescription;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public LineData getData() {
        return mData;
    }

    public void setData(LineData data) {
        mData = data;
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    /** Draws the data at once; there is no animation. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Null data draws nothing here, while the library draws its no-data text.
        if (mData == null) {
            return;
        }
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            for (Entry e : mData.getDataSetByIndex(i).getValues()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (minX > maxX) {
            return;
        }
        // Only the x axis minimum is used; a custom x maximum and the right axis are ignored, so
        // right-dependent sets use the left range.
        if (mXAxis.isAxisMinCustom()) minX = mXAxis.getAxisMinimum();
        if (mAxisLeft.isAxisMinCustom()) minY = mAxisLeft.getAxisMinimum();
        if (mAxisLeft.isAxisMaxCustom()) maxY = mAxisLeft.getAxisMaximum();
        float labelHeight = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled() ? mXAxis.getTextSize() * 2 : 0;
        float width = getWidth();
        float bottom = getHeight() - labelHeight;
        float xScale = width / Math.max(maxX - minX, 1f);
        float yScale = bottom / Math.max(maxY - minY, 1f);
        mPaint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            LineDataSet set = mData.getDataSetByIndex(i);
            List<Entry> values = set.getValues();
            Path path = new Path();
            for (int j = 0; j < values.size(); j++) {
                float x = (values.get(j).getX() - minX) * xScale;
                float y = bottom - (values.get(j).getY() - minY) * yScale;
                if (j == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(set.getLineWidth());
            canvas.drawPath(path, mPaint);
        }
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) {
            mPaint.setColor(mXAxis.getAxisLineColor());
            mPaint.setStrokeWidth(mXAxis.getAxisLineWidth());
            canvas.drawLine(0, bottom, width, bottom, mPaint);
        }
        // Labels need a formatter set here, unlike the library, which falls back to a default
        // formatter.
        if (labelHeight > 0 && mXAxis.getValueFormatter() != null && mXAxis.getLabelCount() > 1) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mXAxis.getTextColor());
            mPaint.setTextSize(mXAxis.getTextSize());
            mPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < mXAxis.getLabelCount(); i++) {
                float value = minX + (maxX - minX) * i / (mXAxis.getLabelCount() - 1);
                canvas.drawText(mXAxis.getValueFormatter().getFormattedValue(value, mXAxis),
                        (value - minX) * xScale, bottom + mXAxis.getTextSize() * 1.5f, mPaint);
            }
        }
    }
}
