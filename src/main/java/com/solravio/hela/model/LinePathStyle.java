package com.solravio.hela.model;

import android.graphics.Point;

import com.solravio.hela.R;

/**
 * color holds a resource ID, not a color value; width defaults to 1.
 */
public class LinePathStyle {
    // The line draw color.
    public int color = R.color.white;
    // The line width value.
    public int width = 1;
    // The line draw start point.
    public Point start = new Point();
    // The line draw end point.
    public Point end = new Point();
}
