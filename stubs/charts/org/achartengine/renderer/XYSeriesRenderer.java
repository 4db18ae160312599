// Stands in for achartengine 1.1.0 (org.achartengine), which no served repository holds: keeps the data it is given and draws it plainly.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private float mLineWidth = 1;
    private PointStyle mPointStyle = PointStyle.POINT;
    private boolean mFillPoints = false;
    private final List<FillOutsideLine> mFillBelowLine = new ArrayList<>();

    public static class FillOutsideLine {
        public enum Type {
            /**
             * Only BOUNDS_ABOVE; achartengine's FillOutsideLine.Type also offers NONE, BOUNDS_ALL,
             * BOUNDS_BELOW, BELOW and ABOVE.
             */
            BOUNDS_ABOVE
        }

        private final Type mType;
        private int mColor;

        public FillOutsideLine(Type type) {
            mType = type;
        }

        public Type getType() {
            return mType;
        }

        public int getColor() {
            return mColor;
        }

        public void setColor(int color) {
            mColor = color;
        }
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public PointStyle getPointStyle() {
        return mPointStyle;
    }

    public void setPointStyle(PointStyle style) {
        mPointStyle = style;
    }

    public boolean isFillPoints() {
        return mFillPoints;
    }

    public void setFillPoints(boolean fill) {
        mFillPoints = fill;
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
        mFillBelowLine.add(fill);
    }

    public FillOutsideLine[] getFillOutsideLine() {
        return mFillBelowLine.toArray(new FillOutsideLine[0]);
    }
}
