// Stands in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which no served repository holds: keeps the data it is given and draws it plainly.
package com.github.mikephil.charting.utils;

public class MPPointF {
    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
