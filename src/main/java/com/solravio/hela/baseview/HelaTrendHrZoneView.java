/*
 * Shows one heart-rate zone row on the trend screen, with a title, a percentage, a progress bar
 * and a duration. The constructor inflates the row layout and keeps references to its child views.
 * updateZone accepts zone ids 0 to 4, choosing the title string and progress drawable for that
 * zone, then fills in the percentage text, the bar's progress and the formatted duration. Any
 * other id leaves the row unchanged.
 */
package com.solravio.hela.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.LogUtil;

/**
 * HelaTrendHrZoneView用于显示运动趋势的心率区间的view
 *
 */
public class HelaTrendHrZoneView extends HelaBaseView {
    private final static String TAG = HelaTrendHrZoneView.class.getSimpleName();

    private View rootView = null;
    private TextView titleView = null;
    private TextView percentView = null;
    private TextView timeView = null;
    private ProgressBar progressBar = null;
    private int zoneIndex = 1;

    public HelaTrendHrZoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.trace(TAG);
        // context and attributeSet are inherited fields, filled here for the base class.
        this.context = context;
        this.attributeSet = attrs;
        // With a null root the attach flag has no effect, so the inflated layout is returned
        // unattached and addView attaches it below.
        rootView = LayoutInflater.from(context).inflate(R.layout.view_trendhrzone, null, true);
        this.titleView = (TextView)rootView.findViewById(R.id.Txtv_TrendHrZoneView_Title);
        this.percentView = (TextView)rootView.findViewById(R.id.Txtv_TrendHrZoneView_Percent);
        this.timeView = (TextView)rootView.findViewById(R.id.Txtv_TrendHrZoneView_Time);
        this.progressBar = (ProgressBar)rootView.findViewById(R.id.Pgbar_TrendHrZoneView_Percent);
        addView(rootView);
    }

    /**
     * @param id
     *            心率区间 -- id
     * @param value
     *            时长 -- value
     * @param percent
     *            占比 -- percent
     *
     */
    public void updateZone(int id, int value, float percent) {
        // Ids outside 0 to 4 skip every update, including the percentage and the time.
        if (id < 5 && id >= 0) {
            switch (id) {
                case 0:
                    this.titleView.setText(getResources().getString(R.string.Txtv_trailrecordtrend_hrzone_BaseActTitle));
                    this.progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.trailtrendhrzone_baseact));
                    break;
                case 1:
                    this.titleView.setText(getResources().getString(R.string.Txtv_trailrecordtrend_hrzone_WarmUpTitle));
                    this.progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.trailtrendhrzone_warmup));
                    break;
                case 2:
                    this.titleView.setText(getResources().getString(R.string.Txtv_trailrecordtrend_hrzone_EnduranceTitle));
                    this.progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.trailtrendhrzone_endurace));
                    break;
                case 3:
                    this.titleView.setText(getResources().getString(R.string.Txtv_trailrecordtrend_hrzone_AerobicTitle));
                    this.progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.trailtrendhrzone_aerobic));
                    break;
                case 4:
                    this.titleView.setText(getResources().getString(R.string.Txtv_trailrecordtrend_hrzone_AnaerobicTitle));
                    this.progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.trailtrendhrzone_anaerobic));
                    break;
                default:
                    break;
            }
            // One decimal is shown, so 37.46 becomes "37.5%"; String.format uses the default
            // locale, which may use a comma as the decimal separator.
            this.percentView.setText(String.format("%.1f%%", percent));
            // The bar takes a whole number, so 37.46 rounds to 37 and 37.5 rounds to 38.
            this.progressBar.setProgress(Math.round(percent));// 设置当前值

            // The raw value is passed through unchanged, and DateFormatUtil decides how it is
            // displayed.
            this.timeView.setText(DateFormatUtil.formatSignedDuration(value));
        }
    }
}
