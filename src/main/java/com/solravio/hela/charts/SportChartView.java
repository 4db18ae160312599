/*
 * Passes its settings straight on to the inherited chart. A new time range also sets the chart's
 * day to the range's start, the margin setter splits its four values between the plot's range call
 * and the top and bottom margin calls, and the flag's margins are written into the flag view's
 * layout parameters.
 */
package com.solravio.hela.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.solravio.hela.R;
import com.solravio.hela.baseview.HelaChartView;

/**
 * HelaChartView with its margins and its flag's margins set in one call each.
 */
public class SportChartView extends HelaChartView {

    public SportChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The range's start is also the day the chart is built around: its callers set no other.
     */
    @Override
    public void setTimeRange(long start, long end) {
        super.setTimeRange(start, end);
        // The day is set again from start on every range change, so the day always matches the
        // latest range.
        setDayTime(start);
    }

    public void setFlagViewEnable(boolean enabled) {
        setFlagEnabled(enabled);
    }

    /**
     * Margins in pixels: left and right of the plot (used on the next redraw), top and bottom of
     * the chart.
     */
    public void setDisplayProperty(int left, int right, int top, int bottom) {
        setFixedRange(left, right);
        setChartTopMargin(top);
        setChartBottomMargin(bottom);
    }

    /**
     * Margins of the flag in pixels. Its left margin follows the touch once the flag is shown.
     */
    public void setFlagDisplayProperty(int left, int right, int top, int bottom) {
        // The flag is looked up among this view's children, so it has to be in the view tree
        // before this call. The cast needs the flag's parent to be a RelativeLayout.
        View flag = findViewById(R.id.Flag_View_cling_h_charts);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) flag.getLayoutParams();
        // setMargins takes left, top, right, bottom, an order that differs from this method's
        // parameters.
        params.setMargins(left, top, right, bottom);
        flag.setLayoutParams(params);
    }
}
