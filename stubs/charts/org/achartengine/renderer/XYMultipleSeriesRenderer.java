// Stands in for achartengine 1.1.0 (org.achartengine), which no served repository holds: keeps the data it is given and draws it plainly.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XYMultipleSeriesRenderer {
    private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<>();
    private int[] mMargins = new int[]{20, 30, 10, 20};
    private int mBackgroundColor = Color.BLACK;
    private int mMarginsColor = Color.BLACK;
    private boolean mApplyBackgroundColor = false;
    /**
     * The legend and axis-title text sizes, labels color, Y label colors, grid color, the legend,
     * grid and zoom-button switches, label counts, label alignments, and pan and zoom settings
     * have no getter in this stub, so what is set for them is kept but never read back;
     * achartengine's renderer returns each of them for its charts to draw with.
     */
    private float mLegendTextSize = 12;
    private float mAxisTitleTextSize = 12;
    private float mLabelsTextSize = 10;
    private int mLabelsColor = Color.LTGRAY;
    private int mXLabelsColor = Color.LTGRAY;
    private int[] mYLabelsColor = new int[]{Color.LTGRAY};
    private int mAxesColor = Color.LTGRAY;
    private int mGridColor = Color.argb(75, 200, 200, 200);
    private boolean mShowLegend = true;
    private boolean mShowGrid = false;
    private boolean mShowAxes = true;
    private boolean mZoomButtonsVisible = false;
    private int mXLabels = 5;
    private int mYLabels = 5;
    /**
     * An unset bound reads as NaN here; achartengine keeps one bound per scale and reports an
     * unset one as MathHelper.NULL_VALUE, which is Double.MAX_VALUE.
     */
    private double mMinX = Double.NaN;
    private double mMaxX = Double.NaN;
    private double mMinY = Double.NaN;
    private double mMaxY = Double.NaN;
    private Paint.Align mXLabelsAlign = Paint.Align.CENTER;
    private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
    private double mBarSpacing = 0;
    private float mPointSize = 3;
    private boolean mPanXEnabled = true;
    private boolean mPanYEnabled = true;
    private boolean mZoomXEnabled = true;
    private boolean mZoomYEnabled = true;
    private double[] mPanLimits;
    private final Map<Double, String> mXTextLabels = new LinkedHashMap<>();

    public void addSeriesRenderer(int index, SimpleSeriesRenderer renderer) {
        mRenderers.add(index, renderer);
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public int[] getMargins() {
        return mMargins;
    }

    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public int getMarginsColor() {
        return mMarginsColor;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public boolean isApplyBackgroundColor() {
        return mApplyBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        mApplyBackgroundColor = apply;
    }

    public void setLegendTextSize(float textSize) {
        mLegendTextSize = textSize;
    }

    public void setAxisTitleTextSize(float textSize) {
        mAxisTitleTextSize = textSize;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public void setLabelsTextSize(float textSize) {
        mLabelsTextSize = textSize;
    }

    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    public int getXLabelsColor() {
        return mXLabelsColor;
    }

    public void setXLabelsColor(int color) {
        mXLabelsColor = color;
    }

    public void setYLabelsColor(int scale, int color) {
        mYLabelsColor[scale] = color;
    }

    public int getAxesColor() {
        return mAxesColor;
    }

    public void setAxesColor(int color) {
        mAxesColor = color;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public void setShowLegend(boolean show) {
        mShowLegend = show;
    }

    public void setShowGrid(boolean show) {
        mShowGrid = show;
    }

    public boolean isShowAxes() {
        return mShowAxes;
    }

    public void setShowAxes(boolean show) {
        mShowAxes = show;
    }

    public void setZoomButtonsVisible(boolean visible) {
        mZoomButtonsVisible = visible;
    }

    public void setXLabels(int xLabels) {
        mXLabels = xLabels;
    }

    public void setYLabels(int yLabels) {
        mYLabels = yLabels;
    }

    public double getXAxisMin() {
        return mMinX;
    }

    public void setXAxisMin(double min) {
        mMinX = min;
    }

    public double getXAxisMax() {
        return mMaxX;
    }

    public void setXAxisMax(double max) {
        mMaxX = max;
    }

    public double getYAxisMin() {
        return mMinY;
    }

    public void setYAxisMin(double min) {
        mMinY = min;
    }

    public double getYAxisMax() {
        return mMaxY;
    }

    public void setYAxisMax(double max) {
        mMaxY = max;
    }

    public void setXLabelsAlign(Paint.Align align) {
        mXLabelsAlign = align;
    }

    public void setYLabelsAlign(Paint.Align align) {
        mYLabelsAlign = align;
    }

    public double getBarSpacing() {
        return mBarSpacing;
    }

    public void setBarSpacing(double spacing) {
        mBarSpacing = spacing;
    }

    public float getPointSize() {
        return mPointSize;
    }

    public void setPointSize(float size) {
        mPointSize = size;
    }

    public void setPanEnabled(boolean enabledX, boolean enabledY) {
        mPanXEnabled = enabledX;
        mPanYEnabled = enabledY;
    }

    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
        mZoomXEnabled = enabledX;
        mZoomYEnabled = enabledY;
    }

    public void setPanLimits(double[] panLimits) {
        mPanLimits = panLimits;
    }

    public synchronized void addXTextLabel(double x, String text) {
        mXTextLabels.put(x, text);
    }

    public synchronized Double[] getXTextLabelLocations() {
        return mXTextLabels.keySet().toArray(new Double[0]);
    }

    public synchronized String getXTextLabel(Double x) {
        return mXTextLabels.get(x);
    }
}
