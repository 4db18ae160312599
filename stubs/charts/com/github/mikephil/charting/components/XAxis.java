// Stands in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no served repository holds: keeps the data it is given and draws it plainly.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.BOTTOM;

    /**
     * Stored only; labels are always drawn below.
     */
    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }
}
