// Stands in for achartengine 1.1.0 (org.achartengine), which no served repository holds: keeps the data it is given and draws it plainly.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Draws each series of the dataset as a line (with its points) or as bars, over the renderer's
 * axis ranges and inside its margins, with the renderer's x text labels below.
 */
public class GraphicalView extends View {
    static final String LINE = "Line";
    static final String BAR = "Bar";

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final String mDefaultType;
    private final String[] mTypes;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
            String defaultType, String[] types) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
        mDefaultType = defaultType;
        mTypes = types;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] margins = mRenderer.getMargins(); // top, left, bottom, right
        float left = margins[1];
        float top = margins[0];
        float right = getWidth() - margins[3];
        float bottom = getHeight() - margins[2];
        if (mRenderer.isApplyBackgroundColor()) {
            canvas.drawColor(mRenderer.getMarginsColor());
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mRenderer.getBackgroundColor());
            canvas.drawRect(left, top, right, bottom, mPaint);
        }
        double[] range = computeRange();
        float xScale = (float) ((right - left) / (range[1] - range[0]));
        float yScale = (float) ((bottom - top) / (range[3] - range[2]));
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            // A series past the renderer count falls back to blue and a 1-pixel line here, whereas
            // the library factory rejects that count mismatch.
            SimpleSeriesRenderer seriesRenderer = s < mRenderer.getSeriesRendererCount() ? mRenderer.getSeriesRendererAt(s) : null;
            mPaint.setColor(seriesRenderer != null ? seriesRenderer.getColor() : 0xFF0000FF);
            String type = mTypes != null && s < mTypes.length ? mTypes[s] : mDefaultType;
            if (LINE.equals(type)) {
                XYSeriesRenderer xyRenderer = seriesRenderer instanceof XYSeriesRenderer ? (XYSeriesRenderer) seriesRenderer : null;
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(xyRenderer != null ? xyRenderer.getLineWidth() : 1);
                Path path = new Path();
                for (int i = 0; i < series.getItemCount(); i++) {
                    float x = left + (float) (series.getX(i) - range[0]) * xScale;
                    float y = bottom - (float) (series.getY(i) - range[2]) * yScale;
                    if (i == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                    // Only the circle style is drawn, and other point styles draw no point here,
                    // while the library draws each style.
                    if (xyRenderer != null && xyRenderer.getPointStyle() == PointStyle.CIRCLE) {
                        mPaint.setStyle(xyRenderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
                        canvas.drawCircle(x, y, mRenderer.getPointSize(), mPaint);
                        mPaint.setStyle(Paint.Style.STROKE);
                    }
                }
                canvas.drawPath(path, mPaint);
            } else {
                // A bar is one x unit wide less the renderer's spacing, centred on its x, and rises
                // from the bottom of the axis; bars of several series at one x are drawn over one another.
                float halfWidth = (float) (xScale / (1 + mRenderer.getBarSpacing()) / 2);
                mPaint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < series.getItemCount(); i++) {
                    float x = left + (float) (series.getX(i) - range[0]) * xScale;
                    canvas.drawRect(x - halfWidth, bottom - (float) (series.getY(i) - range[2]) * yScale,
                            x + halfWidth, bottom, mPaint);
                }
            }
        }
        // Only the axis lines are drawn, with no grid, y labels, numeric x labels, legend or
        // title, which the library draws as its renderer settings ask.
        if (mRenderer.isShowAxes()) {
            mPaint.setColor(mRenderer.getAxesColor());
            mPaint.setStrokeWidth(1);
            canvas.drawLine(left, bottom, right, bottom, mPaint);
            canvas.drawLine(left, top, left, bottom, mPaint);
        }
        if (mRenderer.getLabelsTextSize() > 0) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mRenderer.getXLabelsColor());
            mPaint.setTextSize(mRenderer.getLabelsTextSize());
            mPaint.setTextAlign(Paint.Align.CENTER);
            for (Double x : mRenderer.getXTextLabelLocations()) {
                canvas.drawText(mRenderer.getXTextLabel(x), left + (float) (x - range[0]) * xScale,
                        bottom + mRenderer.getLabelsTextSize(), mPaint);
            }
        }
    }

    /** The renderer's axis ranges; an unset end is taken from the data. */
    private double[] computeRange() {
        double[] range = {mRenderer.getXAxisMin(), mRenderer.getXAxisMax(), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()};
        double[] data = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                data[0] = Math.min(data[0], series.getX(i));
                data[1] = Math.max(data[1], series.getX(i));
                data[2] = Math.min(data[2], series.getY(i));
                data[3] = Math.max(data[3], series.getY(i));
            }
        }
        for (int i = 0; i < 4; i++) {
            if (Double.isNaN(range[i])) {
                range[i] = data[i] == Double.MAX_VALUE || data[i] == -Double.MAX_VALUE ? 0 : data[i];
            }
        }
        if (range[1] <= range[0]) {
            range[1] = range[0] + 1;
        }
        if (range[3] <= range[2]) {
            range[3] = range[2] + 1;
        }
        return range;
    }
}
