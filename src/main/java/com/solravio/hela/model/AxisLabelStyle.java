package com.solravio.hela.model;

import android.graphics.Point;

import com.solravio.hela.R;
import com.solravio.hela.util.HelaCommonUtil;

/**
 * textColor is a resource ID; textSize comes from spToPx(7.0F), evaluated once per instance.
 */
public class AxisLabelStyle {
    // the label color value.
    public int textColor = R.color.hela_font_lightgrey;
    // the label text size.
    public int textSize = HelaCommonUtil.spToPx(7.0F);
    // the label text.
    public String text = "";
    // the label draw offset.
    public Point offset = new Point();
}
