/*
 * Container view that inflates its layout, keeps a reference to the draw-zone child, and stores
 * chart, x-axis, time-range and timestamp settings that callers set and read back. The class
 * itself does not draw with these settings.
 */
package com.solravio.hela.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.solravio.hela.R;
import com.solravio.hela.baseview.HelaBaseView;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.LogUtil;

public class WeightFatChartView extends HelaBaseView {
    private static final String logTag = WeightFatChartView.class.getSimpleName();
    private int xmetricUnused = 0;
    private int xmetricType = 0;
    private View contentView = null;
    private RelativeLayout drawZone = null;
    /**
     * Defaults to the current time in seconds at construction, until setTimestamp replaces it.
     */
    private long timestamp = DateFormatUtil.currentTimeSeconds();
    private int chartType = 0;
    private int timeType = 0;
    private Context context5;
    private AttributeSet attributes;

    public WeightFatChartView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        this.context5 = context;
        this.attributes = attrSet;
        LogUtil.enableTag(logTag);
        // Container views skip onDraw by default, and clearing this flag lets their drawing run.
        setWillNotDraw(false);
        // With a null root, attachToRoot has no effect, so the inflated view is added by hand on
        // the next line and gets this container's default layout params.
        this.contentView = LayoutInflater.from(context).inflate(R.layout.view_weightfatbase, null, true);
        addView(this.contentView);
        this.drawZone = this.contentView.findViewById(R.id.Rlay_WeghtFatbBase_DrawZone);
    }

    public void setChartType(int i) {
        this.chartType = i;
    }

    public void setXmetricType(int i) {
        this.xmetricType = i;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
    }

    public void setTimestamp(long l) {
        this.timestamp = l;
    }

    public int getXmetricType() {
        return this.xmetricType;
    }

    public int getTimeType() {
        return this.timeType;
    }

    public int getChartType() {
        return this.chartType;
    }
}
