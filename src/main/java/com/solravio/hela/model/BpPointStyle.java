package com.solravio.hela.model;

import android.graphics.Point;

import com.solravio.hela.R;

/**
 * Both colors are resource IDs, which must be resolved to color values before drawing.
 */
public class BpPointStyle {
    public int lineWidth;
    // the point fill color.
    public int fillColor = R.color.white;
    // the point's stroke color.
    public int strokeColor = R.color.hela_chartview_bppointcirclecolor;
    // the point center position.
    public Point center = new Point();
}
