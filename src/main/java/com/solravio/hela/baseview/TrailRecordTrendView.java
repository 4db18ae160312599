/*
 * Shows one recorded trail's heart-rate data as a line chart, with average and peak values and a
 * five-zone breakdown. Calling setBeginTimestamp starts everything. It loads the record and its
 * upstream samples for that timestamp, expands the samples into one chart entry per secondindex
 * step, and sets the axis ranges from the lowest and highest heart rates. It then counts samples
 * per zone from the member's cached age and gender, and only after the data is in place styles the
 * chart. Taps on a mask view over the chart are forwarded to an optional HrChartClickListener.
 */
package com.solravio.hela.baseview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.solravio.hela.R;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.LogUtil;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.db.gps.GpsDataDb;
import com.tortavia.clingsdk.db.gps.TrailRecordDao;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.model.SportRecord;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.SessionState;

import java.util.ArrayList;

public class TrailRecordTrendView extends HelaBaseView {
    private static final String TAG = "TrailRecordTrendView";

    private View rootView;
    private LineChart hrChart;
    private TextView avgHrTextView = null;
    private TextView topHrTextView = null;

    /**
     * This value is the key for both the trail-record lookup and the GPS sample query. It stays 0
     * until setBeginTimestamp assigns it.
     */
    private long beginTimestamp = 0;

    private HrChartClickListener hrChartClickListener;

    public TrailRecordTrendView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LogUtil.trace(TAG);

        // With no parent given, inflate returns the inflated layout root itself, which is added as
        // this view's child at the end of the constructor.
        rootView = LayoutInflater.from(context).inflate(R.layout.view_trailrecordpager_trend, null, true);
        hrChart = (LineChart) rootView.findViewById(R.id.linechart_trailrecordtrend_hr);

        avgHrTextView = (TextView) rootView.findViewById(R.id.Txtv_trailrecordtrend_AvgHrValue);
        topHrTextView = (TextView) rootView.findViewById(R.id.Txtv_trailrecordtrend_TopHrValue);
        //Mask View onclick
        rootView.findViewById(R.id.View_linechart_trailrecordtrend_hrMask)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If no listener has been registered yet, a tap on the mask is simply
                        // ignored.
                        if (hrChartClickListener != null) {
                            hrChartClickListener.onHrChartClick();
                        }
                    }
                });

        addView(rootView);
    }


    // Builds one entry per second, interpolating linearly between recorded samples
    private LineData buildChartData(ArrayList<PERIPHERAL_GOGPS_UPSTREAMDATA> values) {
        // Returns null when the sample list is null or empty, and the caller then leaves the
        // chart's current data untouched.
        LineData lineDatas = null;
        ArrayList<Entry> chartValues = null;
        if (values != null && values.size() > 0) {
            chartValues = new ArrayList<>();

            int baseValue;
            int baseTime = 0;
            int timeSpend;
            int averageValue = 0;
            int lastTimestamp = 0;
            int previousTimestamp;
            int currentTimestamp;
            int previousValue = 0;
            int currentValue = 0;
            for (int i = 0; i < values.size(); i++) {
                currentTimestamp = values.get(i).secondindex;
                previousValue = i >= 1 ? values.get(i - 1).heartrate : values.get(0).heartrate;
                currentValue = values.get(i).heartrate;
                // lastTimestamp holds one past the previous sample's secondindex, so each sample
                // fills only the seconds that are not yet covered.
                baseTime = lastTimestamp;
                timeSpend = currentTimestamp - baseTime;
                // The per-second step uses integer division and is truncated. For example, samples
                // (0, 60) and (4, 80) give a span of 4 - 1 = 3 and a step of 20 / 3 = 6.
                averageValue = timeSpend > 0 ? (currentValue - previousValue) / timeSpend : 0;

                // Tracing the (0, 60), (4, 80) example gives entries 0:60, 1:60, 2:66, 3:72 and
                // 4:80. When the first sample's secondindex is above 0, every second before it is
                // plotted at that sample's heart rate. A sample whose secondindex is not past the
                // last filled second adds no entry.
                for (int j = baseTime; j <= currentTimestamp; j++) {
                    if (j == currentTimestamp) {
                        chartValues.add(new Entry(j, currentValue));
                        baseTime = j + 1;
                        continue;
                    }

                    baseValue = previousValue + ((j - baseTime) * averageValue);
                    chartValues.add(new Entry(j, baseValue));
                }
                lastTimestamp = baseTime;
            }

            LineDataSet particleData = null;
            // When the chart already has a data set, its entries are replaced in place and both
            // the data and the chart are notified. The new LineData then wraps that same set
            // object, which keeps its earlier styling.
            if (hrChart.getData() != null && ((LineData) hrChart.getData()).getDataSetCount() > 0) {
                particleData = (LineDataSet) ((LineData) hrChart.getData()).getDataSetByIndex(0);
                particleData.setValues(chartValues);
                ((LineData) hrChart.getData()).notifyDataChanged();
                hrChart.notifyDataSetChanged();
            }
            else {
                particleData = createDataSet(chartValues);
            }
            lineDatas = new LineData(particleData);
        }

        return lineDatas;
    }

    /**
     * Runs after refreshData, so the final step can turn on highlighting for the data that was
     * just set. Each call installs a new marker view.
     */
    private void setupChart(LineChart hrChart) {
        if (hrChart == null) return;

        // no description text
        hrChart.getDescription().setEnabled(false);

        // disable touch gestures
        hrChart.setTouchEnabled(false);

        // enable scaling and dragging
        hrChart.setDragEnabled(true);
        hrChart.setScaleXEnabled(true);
        hrChart.setScaleYEnabled(false);

        // if disabled, scaling can be done on x- and y-axis separately
        hrChart.setPinchZoom(true);

        // set an alternative background color
        hrChart.setBackgroundColor(getResources().getColor(R.color.transparent));

        // The chart is bound to the marker so that the library can keep the marker inside the
        // chart's bounds.
        MarkerView mv = new RadarMarkerView(context, R.layout.view_radar_marker);
        mv.setChartView(hrChart); // For bounds control
        hrChart.setMarker(mv); // Set the marker to the chart

        XAxis xAxis = hrChart.getXAxis();
        xAxis.setCenterAxisLabels(true);
        xAxis.setTextSize(11f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setAxisLineColor(Color.WHITE);
        xAxis.setAxisLineWidth(0.2f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);
        xAxis.enableGridDashedLine(1f, 10f, 0);
        xAxis.setLabelCount(5);
        // X values are sample secondindex values starting at 0. The label formatter truncates each
        // value to a long before formatting it as a duration.
        xAxis.setAxisMinimum(0f);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, AxisBase axis) {
                LogUtil.debug(TAG, "xAxis v is " + v);
                return DateFormatUtil.formatSignedDuration((long) v);
            }
        });

        YAxis leftAxis = hrChart.getAxisLeft();
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(Color.DKGRAY);
        leftAxis.setDrawLabels(true);
        leftAxis.setCenterAxisLabels(true);
        // Forcing 6 labels spaces them evenly between the Y minimum and maximum that refreshData
        // sets to the lowest and peak heart rates.
        leftAxis.setLabelCount(6, true);

        YAxis rightAxis = hrChart.getAxisRight();
        rightAxis.setEnabled(true);
        rightAxis = hrChart.getAxisRight();
        rightAxis.setTextColor(Color.WHITE);
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawGridLines(true);
        rightAxis.setGridColor(Color.DKGRAY);
        rightAxis.setDrawLabels(true);
        rightAxis.setCenterAxisLabels(true);
        // The right axis shows the same range as the left one, expressed as a percentage of the
        // top heart-rate zone value.
        rightAxis.setLabelCount(6, true);

        Legend l = hrChart.getLegend();
        l.setEnabled(false);
        l.setForm(Legend.LegendForm.LINE);
        l.setTextSize(11f);
        l.setTextColor(Color.WHITE);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);

        if (hrChart.getData() != null) {
            ((LineData) hrChart.getData()).setHighlightEnabled(true);
        }
    }

    private void refreshData() {
        int target_index = 0;
        // The record itself is only tested for null, and it gates whether the chart is filled at
        // all.
        SportRecord mTsim = TrailRecordDao.getTrailRecord(beginTimestamp, target_index);
        LogUtil.debug(TAG, "setData(): Tsim " + mTsim);
        if (mTsim != null) {

            ArrayList<PERIPHERAL_GOGPS_UPSTREAMDATA> upDatas = GpsDataDb.getInstance()
                    .listByLocalId(ClingDatabase.getInstance().getWritableDatabase(), beginTimestamp);

            LineData lineDatas = null;
            lineDatas = buildChartData(upDatas);


            if (upDatas != null && upDatas.size() > 0) {
                // The starting low of 1000 and peak of 0 make the first sample replace both
                // values. Any heart rate from 0 to 1000 is tracked.
                int hrLowRate = 1000, hrPeakRate = 0, hrAverageRate = 0;

                for (int i = 0; i < upDatas.size(); i++) {

                    if (upDatas.get(i).heartrate >= hrPeakRate) {
                        hrPeakRate = upDatas.get(i).heartrate;
                    }

                    if (upDatas.get(i).heartrate <= hrLowRate) {
                        hrLowRate = upDatas.get(i).heartrate;
                    }

                    hrAverageRate += upDatas.get(i).heartrate;
                }

                //LEFT AXIS
                MemberDetail memberDetail1 = SessionState.getInstance().getCachedInfo();
                // The last element of the zone array is the reference for the right-axis
                // percentages. For example, a peak of 180 against a last zone value of 190 gives
                // (int)(94.7) = 94.
                int[] hrMetrics = AppUtils.getHrZones(memberDetail1.age, memberDetail1.gender);
                float ll2 = hrMetrics[hrMetrics.length - 1];
                float ll3 = hrPeakRate;
                float ll4 = hrLowRate;

                YAxis leftAxis = hrChart.getAxisLeft();
                leftAxis.setAxisMaximum(ll3);
                leftAxis.setAxisMinimum(ll4);

                YAxis rightAxis = hrChart.getAxisRight();
                rightAxis.setEnabled(true);
                rightAxis.setAxisMaximum((float) ((int) (ll3 / ll2 * 100)));
                rightAxis.setAxisMinimum((float) ((int) (ll4 / ll2 * 100)));

                // Integer division floors the average, so samples of 100, 102 and 108 show 103.
                hrAverageRate = hrAverageRate / upDatas.size();
                avgHrTextView.setText(String.valueOf(hrAverageRate));
                topHrTextView.setText(String.valueOf(hrPeakRate));
            }

            // Called even when no samples were loaded, because updateHrZones does its own null and
            // empty check.
            updateHrZones(upDatas);
            if (null != lineDatas) {
                hrChart.setData(lineDatas);
                // Only new data is animated, over 2500 ms along the X axis, while invalidate below
                // redraws the chart in every case.
                hrChart.animateX(2500);
            }
            hrChart.invalidate();
        }
    }

    //Count the samples in each HR zone and show their share
    private void updateHrZones(ArrayList<PERIPHERAL_GOGPS_UPSTREAMDATA> upDatas) {
        MemberDetail memberDetail = SessionState.getInstance().getCachedInfo();

        if (null != upDatas && upDatas.size() > 0) {
            int lowHr = 300;
            int baseCount = 0;
            int warmupCount = 0;
            int enduranceCount = 0;
            int aerobicCount = 0;
            int anaerobicCount = 0;

            // The zone array must have at least four thresholds, because indices 0 to 3 are read
            // below. A sample below index 0 matches no branch and counts toward the base zone.
            int[] arrHRMetric = AppUtils.getHrZones(memberDetail.age, memberDetail.gender);
            String info = "arrHRMetric is : ";
            for (int i = 0; i < arrHRMetric.length; i++) {
                info += String.valueOf(arrHRMetric[i]) + ", ";
            }
            LogUtil.debug(TAG, info);

            for (PERIPHERAL_GOGPS_UPSTREAMDATA temp : upDatas) {
                if (temp.heartrate < lowHr) {
                    lowHr = temp.heartrate;
                }

                if ((temp.heartrate >= arrHRMetric[0]) && ((temp.heartrate < arrHRMetric[1]))) {
                    warmupCount++;
                }
                else if ((temp.heartrate >= arrHRMetric[1]) && ((temp.heartrate < arrHRMetric[2]))) {
                    enduranceCount++;
                }
                else if ((temp.heartrate >= arrHRMetric[2]) && ((temp.heartrate < arrHRMetric[3]))) {
                    aerobicCount++;
                }
                else if (temp.heartrate >= arrHRMetric[3]) {
                    anaerobicCount++;
                }
            }
            LogUtil.debug(TAG, "Hrmin is " + lowHr);

            // The base count is whatever is left after the four threshold zones, so all five
            // counts add up to the sample total.
            baseCount = upDatas.size() - warmupCount - enduranceCount - aerobicCount - anaerobicCount;

            float warmupPercent = ((float) warmupCount / (float) (upDatas.size())) * 100f;
            // Rounds to one decimal place, so 1 sample out of 3 gives 33.333, then 333, then 33.3.
            warmupPercent = (float) Math.round(warmupPercent * 10) / 10;

            float endurancePercent = ((float) enduranceCount / (float) (upDatas.size())) * 100f;
            endurancePercent = (float) Math.round(endurancePercent * 10) / 10;
            float aerobicPercent = ((float) aerobicCount / (float) (upDatas.size())) * 100f;
            aerobicPercent = (float) Math.round(aerobicPercent * 10) / 10;
            float anaerobicPercent = ((float) anaerobicCount / (float) (upDatas.size())) * 100f;
            anaerobicPercent = (float) Math.round(anaerobicPercent * 10) / 10;
            // The base share is 100 minus the four rounded shares rather than a separate
            // calculation, so the five displayed percentages add up to 100.
            float baseActPercent = 100f - warmupPercent - endurancePercent - aerobicPercent
                    - anaerobicPercent;

            ((HelaTrendHrZoneView) rootView.findViewById(R.id.View_TrendHrZone_BaseAct)).updateZone
                    (0, baseCount * 2, baseActPercent);
            ((HelaTrendHrZoneView) rootView.findViewById(R.id.View_TrendHrZone_Warmup)).updateZone
                    (1, warmupCount * 2, warmupPercent);
            ((HelaTrendHrZoneView) rootView.findViewById(R.id.View_TrendHrZone_Endurance)).updateZone
                    (2, enduranceCount * 2, endurancePercent);
            ((HelaTrendHrZoneView) rootView.findViewById(R.id.View_TrendHrZone_Aerobic)).updateZone
                    (3, aerobicCount * 2, aerobicPercent);
            ((HelaTrendHrZoneView) rootView.findViewById(R.id.View_TrendHrZone_Anaerobic)).updateZone
                    (4, anaerobicCount * 2, anaerobicPercent);
        }
    }

    /**
     * Builds a fresh set that is drawn against the left axis as a smoothed, gradient-filled line
     * with no circles or value labels. It is used only when the chart has no existing data set to
     * reuse.
     */
    private LineDataSet createDataSet(ArrayList<Entry> values) {
        LineDataSet set1 = new LineDataSet(values, "");
        set1.setDrawCircles(false);
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setColor(getResources().getColor(R.color.leap_trail_record_hr_avg_color));
        set1.setLineWidth(1f);
        set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        set1.setDrawFilled(true);
        set1.setFillDrawable(getResources().getDrawable(R.drawable.gradient_health_heart_light));
        set1.setDrawValues(false);
        set1.setDrawCircleHole(false);
        set1.setDrawHorizontalHighlightIndicator(true);
        set1.setHighLightColor(Color.LTGRAY);
        return set1;
    }

    public void setBeginTimestamp(long beginTimestamp) {
        this.beginTimestamp = beginTimestamp;
        LogUtil.debug(TAG, "mlBegingTimestamp : " + this.beginTimestamp);

        // Loading the data must come before setupChart, which enables highlighting only on data
        // that is already present.
        refreshData();
        setupChart(hrChart);
    }

    public interface HrChartClickListener {
        void onHrChartClick();
    }

    /**
     * A single listener is kept, so a later call replaces the earlier one, and passing null turns
     * off the mask tap callback.
     */
    public void setOnHrChartClickListener(HrChartClickListener l) {
        hrChartClickListener = l;
    }
}
