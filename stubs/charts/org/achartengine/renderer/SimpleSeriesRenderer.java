// Stands in for achartengine 1.1.0 (org.achartengine), which no served repository holds: keeps the data it is given and draws it plainly.
package org.achartengine.renderer;

public class SimpleSeriesRenderer {
    private int mColor = 0xFF0000FF;

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }
}
