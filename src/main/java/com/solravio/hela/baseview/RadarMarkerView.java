/*
 * Shows a chart marker that prints the highlighted entry's x and y values as whole numbers,
 * separated by a comma, inside the layout's tvContent text view. The marker is drawn centred above
 * the touched point.
 */
package com.solravio.hela.baseview;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.solravio.hela.R;

import java.text.DecimalFormat;

public class RadarMarkerView extends MarkerView {

    private TextView contentTextView;
    private DecimalFormat decimalFormat;

    public RadarMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        // The "##0" pattern drops the fraction, so an x of 72.6 and a y of 140.2 render as
        // "73,140".
        decimalFormat = new DecimalFormat("##0");
        contentTextView = (TextView) findViewById(R.id.tvContent);
        contentTextView.setTypeface(Typeface.DEFAULT);
    }

    @Override
    public void refreshContent(Entry entry, Highlight highlight) {
        contentTextView.setText(decimalFormat.format(entry.getX()) + "," + decimalFormat.format(entry.getY()));
        super.refreshContent(entry, highlight);

    }

    @Override
    public MPPointF getOffset() {
        // Moving by half the width centres the marker on the point, and moving up by its height
        // plus 10 pixels puts its bottom edge just above the point.
        return new MPPointF(-(getWidth() / 2), -getHeight() - 10);
    }

}
