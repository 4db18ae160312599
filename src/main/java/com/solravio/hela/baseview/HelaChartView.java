/*
 * Draws one activity chart inside a RelativeLayout: it inflates a layout with a chart area, a peak
 * title and value, max and median axis labels, a row of x tick labels and a flag marker. Callers
 * set the data type, chart type, day, time range or interval list and display options through the
 * setters, then call redraw, which runs refreshChart. refreshChart loads the data, picks the
 * column size, builds a new ChartBuilder into the renderer field and adds an achartengine line,
 * bar or combined chart view. Touches move the flag; positionFlag uses the current renderer to map
 * the touch x to a column and show its time and value. The last touch x is kept in touchX, so each
 * redraw puts the flag back at the same place.
 */
package com.solravio.hela.baseview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.util.ChartBuilder;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.LogUtil;
import com.tortavia.clingsdk.model.ClingAddressModel;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.util.SessionState;

import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class HelaChartView extends RelativeLayout {
    /**
     * Enabled with LogUtil in the constructor so the touch debug lines are written.
     */
    private final String logTag = HelaChartView.class.getSimpleName();

    Context context;
    View rootView;
    RelativeLayout fitChartLayout;
    RelativeLayout timeLabelLayout;
    RelativeLayout groupLayout;

    TextView maxLabel;
    TextView medianLabel;
    TextView leftMaxLabel;
    TextView leftMedianLabel;
    TextView leftXStartLabel;
    TextView rightXStartLabel;
    TextView peakTitle;
    TextView peakValue;

    /**
     * Marker that follows touches over the plot area; positionFlag hides it when flags are
     * disabled or no chart has been built yet.
     */
    SportChartFlagView flagView;

    // 0 = day, 1 = week, 2 = month, 3 = year, 4 = custom time range
    private int chartType = 0;
    // 2 = sleep, 14 = interval
    private int dataType = 2;
    /**
     * Null until the first refreshChart; each refresh replaces it. positionFlag and
     * getFlagCenterXPos check it for null, while updateAxisLabels and setupXLabels use it without
     * a check and are only called after it is assigned.
     */
    ChartBuilder renderer = null;

    /**
     * -1 means no touch yet; any value of 0 or more is replayed by refreshChart after a redraw.
     */
    private float touchX = -1;


    /**
     * Set only by setIntervalData, and only with a non-empty list, so a null or empty list keeps
     * the previous data.
     */
    private ArrayList<ClingAddressModel> intervalData;
    private int sportType = 0;
    /**
     * True plots each interval's pace as it is; false turns it into 3600 / pace in
     * buildIntervalValues.
     */
    private boolean isRawValue = true;

    private int labelColor = Color.WHITE;

    private boolean maxMedianVisible = true;

    private boolean leftLabelsVisible = false;

    private boolean maxMedianEnabled = true;

    /**
     * Keeps x inside the plot area, between the left margin and the screen width minus the right
     * margin: with a width of 1080 and a right margin of 40, a touch at 1070 becomes 1040.
     */
    private void positionFlag(float x) {
        if (!flagEnabled || renderer == null || flagView == null) {
            if (null != flagView) {
                flagView.setVisibility(GONE);
            }
            return;
        }

        flagView.setVisibility(VISIBLE);
        if (x > SessionState.getInstance().displayMetrics.widthPixels - renderer.getMarginRight()) {
            x = SessionState.getInstance().displayMetrics.widthPixels - renderer.getMarginRight();
        }
        if (x < renderer.getMarginLeft()) {
            x = renderer.getMarginLeft();
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) flagView.getLayoutParams();
        // Shifted left by flagView.getFlagSpaceLeft() so that the flag's offset point lands on x
        // rather than its left edge.
        params.leftMargin = (int) x - flagView.getFlagSpaceLeft();
        flagView.setLayoutParams(params);
        // The plot-area midpoint from getFlagCenterXPos decides the side: at or right of it
        // setPos(false), left of it setPos(true).
        if (x >= getFlagCenterXPos()) {
            flagView.setPos(false);
        } else {
            flagView.setPos(true);
        }

        // Stores the clamped x, so a redraw places the flag on the same pixel and reads the new
        // data there.
        touchX = x;
        int index = renderer.pixelToIndex(x);
        double value = renderer.valueAt(index);
        String valueText;
        // For sleep on a day or custom-range chart the value is truncated to a level: 2.7 becomes
        // 2, "light sleep"; 3 or more is deep sleep, 1 is awake, and 0 or less gives an empty
        // text.
        if ((chartType == 0 || chartType == 4) && dataType == 2) {
            // Sleep level of the selected slot
            int level = (int) value;
            if (level >= 3) {
                valueText = getResources().getString(R.string.TEXT_Sleep_Deep_Sleep);
            } else if (level == 2) {
                valueText = getResources().getString(R.string.TEXT_Sleep_Light_Sleep);
            } else if (level == 1) {
                valueText = getResources().getString(R.string.TEXT_Sleep_Awake);
            } else {
                valueText = "";
            }
        } else {
            valueText = HelaCommonUtil.formatValueByType(dataType, value);
        }

        // The base time for the column label is the start of the day. A custom range uses
        // rangeStart instead. A sleep day chart goes back 43200 s to the noon before, which
        // matches the (i + 12) % 24 hour ticks built in refreshChart.
        long time = DateFormatUtil.getDayBeginTime(dayTime);
        if (chartType == 4) {
            time = rangeStart;
        } else if (chartType == 0 && dataType == 2) {
            time -= 12 * 60 * 60; // Back to last noon.
        }

        String timeLabel = renderer.formatLabel(index, time, chartType);
        flagView.setSpannedTwoLineText(timeLabel, valueText);

    }


    /**
     * Down and move events move the flag. Returning true for every event consumes the gesture, so
     * later move events keep arriving at this listener.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent evt) {
            int action = evt.getAction();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                LogUtil.debug(logTag, "chart touch: %.0f, raw:%.0f, precision=%.3f", evt.getX(), evt.getRawX(), evt.getXPrecision());
                positionFlag(evt.getX());
            }
            return true;
        }
    };

    /**
     * The left y labels and the two x-start labels start hidden; their setters show them.
     */
    public HelaChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.enableTag(logTag);
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent and then attached with addView, so layout attributes on the
        // XML root are not applied.
        rootView = inflater.inflate(R.layout.view_cling_chart, null);
        fitChartLayout = (RelativeLayout) rootView.findViewById(R.id.Layout_cling_charts_fit_chart_view);
        timeLabelLayout = (RelativeLayout) rootView.findViewById(R.id.Rlay_cling_charts_time_label);
        groupLayout = (RelativeLayout) rootView.findViewById(R.id.Layout_cling_charts_group_view);
        maxLabel = (TextView) rootView.findViewById(R.id.Txtv_sports_chart_max_lable);
        medianLabel = (TextView) rootView.findViewById(R.id.Txtv_sports_chart_median_lable);
        leftMaxLabel = (TextView) rootView.findViewById(R.id.Txtv_sports_chart_left_max_lable);
        leftMedianLabel = (TextView) rootView.findViewById(R.id.Txtv_sports_chart_left_median_lable);

        leftMaxLabel.setVisibility(View.GONE);
        leftMedianLabel.setVisibility(View.GONE);

        leftXStartLabel = (TextView) rootView.findViewById(R.id.view_cling_chart_left_xstart_label);
        rightXStartLabel = (TextView) rootView.findViewById(R.id.view_cling_chart_right_xstart_label);

        leftXStartLabel.setVisibility(View.GONE);
        rightXStartLabel.setVisibility(View.GONE);

        peakTitle = (TextView) rootView.findViewById(R.id.TextView_cling_charts_peak_title);
        peakValue = (TextView) rootView.findViewById(R.id.TextView_cling_charts_peak_value);
        flagView = (SportChartFlagView) rootView.findViewById(R.id.Flag_View_cling_h_charts);

        // The listener is attached to the inflated root, so touches anywhere in the chart area
        // move the flag.
        rootView.setOnTouchListener(touchListener);

        this.addView(rootView);
    }

    /**
     * Start of the selected day in seconds (see setDayTime); week, month, goal and fallback ranges
     * are all derived from it.
     */
    private long dayTime;
    /**
     * Bounds of the custom range in seconds. refreshChart aligns and widens them in place for
     * every non-interval chart, so after a redraw they can differ from what setTimeRange stored.
     */
    private long rangeStart;
    private long rangeEnd;

    /**
     * Values from setFixedRange; when above zero they become the renderer's left and right
     * margins.
     */
    private float fixedMin = 0;
    private float fixedMax = 0;


    private boolean peakVisible = false;
    private boolean xLabelsVisible = true;
    private boolean flagEnabled = true;
    private boolean goalEnabled = true;

    /**
     * Passed to renderer.setBaseValue on each refresh; 0 until setChartXLabelFontSize is called.
     */
    private float xLabelFontSize = 0;

    /**
     * 更新峰值显示
     */
    private void updatePeakValue(int dataType, double value) {
        // The title is always updated. The value appears only when peaks are visible and the chart
        // is not a sleep day chart; otherwise it becomes INVISIBLE and keeps its space.
        peakTitle.setText(HelaCommonUtil.getChartTitle(dataType, chartType));
        if (peakVisible && (dataType != 2 || chartType != 0)) {
            String peak = HelaCommonUtil.formatValueByType(dataType, value);
            SpannableStringBuilder builder = HelaCommonUtil.buildStyledText(peak, 9, Color.WHITE);
            peakValue.setText(builder);
            peakValue.setVisibility(VISIBLE);
        } else {
            peakValue.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 重绘chart
     */
    private void refreshChart() {

        // Old chart views are removed first. If there is no data, the early returns below leave
        // the area empty and renderer still holds the previous build.
        rootView.setBackgroundResource(HelaCommonUtil.getGradientBackground(dataType));
        fitChartLayout.removeAllViews();

        int step = 15; // minutes per column
        double[] dataset = null;
        String[] valueTick = null;
        // Interval charts always get at least 21 numbered ticks: 8 values give the ticks "1" to
        // "21", and 30 values give "1" to "30".
        if (dataType == 14) {
            dataset = buildIntervalValues();
            if (dataset == null || dataset.length <= 0) {
                return;
            }

            int n = dataset.length;
            if (n < 21) {
                n = 21;
            }

            valueTick = new String[n];
            for (int i = 0; i < n; i++) {
                valueTick[i] = String.valueOf(i + 1);
            }
            step = 15;
        } else {
            if (chartType == 4) {
                // A custom range under 8 h uses 1-minute columns. Longer ranges use range * 5 /
                // 86400 minutes with integer division: 24 h gives 5, 48 h gives 10, and 16 h gives
                // 1.
                if (rangeEnd - rangeStart < (long) 8 * 60 * 60) {

                    step = 1;
                } else {

                    step = (int) ((rangeEnd - rangeStart) * 5 / (long) (24 * 60 * 60));
                }
            } else if (dataType == 2
                    || dataType == 1
                    || dataType == 0
                    || dataType == 6
                    || dataType == 9
                    || dataType == 15) {

                step = 5;
            }

            // On a portrait screen (width in dp below height in dp) the step doubles, halving the
            // number of columns: 5 becomes 10.
            if (HelaCommonUtil.getScreenWidthDp() < HelaCommonUtil.getScreenHeightDp()) {
                step *= 2;
            }
            // Align the range to whole columns
            int mod = (int) ((rangeEnd - rangeStart) % (step * 60));
            if (mod != 0) {
                rangeEnd += step * 60 - mod;
            }

            // If the midpoint offset is not on a column edge, both ends widen by half a column.
            // 4200 / 2 % 600 = 300, so each end moves 300 s and the range becomes 8 columns; a
            // second refresh then finds mod 0.
            mod = (int) (((rangeEnd + rangeStart) / 2 - rangeStart) % (step * 60));

            if (mod > 0) {
                rangeStart -= step * 30;
                rangeEnd += step * 30;
            }

            ArrayList<?> list = null;
            if (chartType == 4) {
                // If either bound is below this fixed threshold, the range falls back to the 24 h
                // window that starts 12 h before dayTime.
                if (rangeStart < 1388505600L || rangeEnd < 1388505600L) {
                    rangeStart = dayTime - 12 * 60 * 60;
                    rangeEnd = rangeStart + 24 * 60 * 60;
                }

                // Minute records for the adjusted range go to getChartData. The two boolean flags
                // depend only on the data type: the first is true for type 2, the second for types
                // 2, 1, 6, 9 and 15.
                ArrayList<MinuteData> minuteData = HelaCommonUtil.getMinuteDataList(rangeStart, rangeEnd);
                list = HelaCommonUtil.getChartData(dataType, dayTime,
                        step,
                        dataType == 2,
                        (dataType == 2 || dataType == 1 || dataType == 6 || dataType == 9 || dataType == 15),
                        false,
                        minuteData);
            } else {
                list = HelaCommonUtil.getChartData(dataType, DateFormatUtil.getDayBeginTime(dayTime),
                        chartType, step);
            }

            if (list == null || list.size() <= 0) {
                return;
            }

            int totalSlot;
            int minutesPerDay = 60 * 24;
            // The column count is capped at a day's worth of columns: with a 10-minute step, at
            // most 144 values are kept.
            totalSlot = Math.min(list.size(), minutesPerDay / step);
            dataset = new double[totalSlot];
            for (int i = 0; i < dataset.length; i++) {
                // Each element is turned into a double through toString, so every element must
                // print as a number or parseDouble throws.
                dataset[i] = Double.parseDouble(list.get(i).toString());
            }

            // Tick counts: 5 evenly spaced times for a custom range, 25 hourly ticks (0 to 24) for
            // a day, and one per data column otherwise.
            int maxSlot = totalSlot;
            if (chartType == 4) {
                maxSlot = 5;
            } else if (chartType == 0) {
                maxSlot = 25;
            }

            valueTick = new String[maxSlot];

            for (int i = 0; i < maxSlot; i++) {
                if (chartType == 1) {
                    valueTick[i] = DateFormatUtil.getWeekdayName(i + 1);
                } else if (chartType == 3) {
                    valueTick[i] = DateFormatUtil.getMonthName(i);
                }

                if (chartType == 2) {
                    valueTick[i] = String.format("%d", (i + 1));
                } else if (chartType == 0) {
                    if (dataType == 2) {
                        // Sleep day ticks start at noon: i = 0 gives "12", i = 12 gives "0" and i
                        // = 24 gives "12".
                        valueTick[i] = String.format("%d", (i + 12) % 24);
                    } else {
                        valueTick[i] = String.format("%d", (i));
                    }
                } else if (chartType == 4) {
                    // Tick i sits i/4 of the way through the range, so tick 0 shows rangeStart and
                    // tick 4 shows rangeEnd.
                    long posInSec = rangeStart + (long) (i * ((double) (rangeEnd - rangeStart) * 1.0 / 4));
                    valueTick[i] = DateFormatUtil.formatTimeHm(posInSec);
                }
            }
        }

        // The peak reflects the data alone; it is taken before any goal value raises maxValue.
        double maxValue = HelaCommonUtil.getMaxValue(dataset);
        updatePeakValue(dataType, maxValue);
        double[] goalDataset = null;

        // Goals apply only to week and month charts of types 4, 3, 5, 2 and 14, and the axis top
        // rises to the highest goal so that the goal values fit.
        if (goalEnabled && (chartType == 1 || chartType == 2)) {
            switch (dataType) {
                case 4:
                case 3:
                case 5:
                case 2:
                case 14:
                    goalDataset = getGoalDataset();
                    double goalHigh = HelaCommonUtil.getMaxValue(goalDataset);
                    if (goalHigh > maxValue) {
                        maxValue = goalHigh;
                    }
                    break;
            }
        }

        renderer = new ChartBuilder(dataType);
        renderer.setBaseValue(xLabelFontSize);
        renderer.setLabelColor(labelColor);
        if (dataType == 14) {
            // Interval charts use 20 units when there are at most 21 ticks, otherwise ticks minus
            // one: 30 ticks give 29.
            renderer.pixelsPerUnit = valueTick.length <= 21 ? 20 : (valueTick.length - 1);
        } else {
            if (chartType == 4) {

                // A custom range gets one unit per column, with step * 60 seconds per unit: 4800 s
                // at a 10-minute step gives 8 units of 600 s.
                renderer.scaleFactor = step * 60;
                renderer.pixelsPerUnit = (int) ((rangeEnd - rangeStart) / 60.0 / step);
            } else if (chartType == 0 && dataType != 14) {
                // A day chart gets one unit per column across 1440 minutes: a 10-minute step gives
                // 144.
                renderer.pixelsPerUnit = 1440 / step;
            } else {
                renderer.pixelsPerUnit = valueTick.length - 1;
            }
        }

        if (fixedMin > 0) {
            renderer.marginLeft = (int) fixedMin;
        }
        if (fixedMax > 0) {
            renderer.marginRight = (int) fixedMax;
        }

        renderer.chartStyle = chartType;
        renderer.lineColor = HelaCommonUtil.getChartColorDeep(dataType);
        renderer.goodColor = HelaCommonUtil.getChartColorLight(dataType);
        // If the computed axis top is not above the bottom step, the top becomes bottom + 5 so the
        // axis always has a positive span.
        double max = HelaCommonUtil.computeChartAxisMax(renderer.chartType, renderer.chartStyle, maxValue, sportType);
        double min = HelaCommonUtil.getChartStep(renderer.chartType, renderer.chartStyle, 0);
        if (max <= min) {
            max = min + 5;
        }

        renderer.minValue = (float) min;
        renderer.axisMax = (float) max;

        // Must run after minValue and axisMax are set above, because the max and median labels are
        // formatted from them.
        updateAxisLabels(dataType, chartType);

        if (dataType != 14) {
            setupXLabels(valueTick);
        }

        renderer.setHighlightEnabled(goalEnabled);

        XYMultipleSeriesRenderer multiRenderer = renderer.buildRenderer(valueTick, min, max);
        GraphicalView chartView = null;
        // Types 0, 1, 9, 6 and 15 are line charts. Goal-enabled week
        // and month charts for types 4, 3, 5 and 2 are combined charts. All other charts,
        // including interval charts with goals, are stacked bars.
        if (dataType == 0 ||
                dataType == 1 ||
                dataType == 9 ||
                dataType == 6 ||
                dataType == 15) {

            XYMultipleSeriesDataset dataSet = renderer.buildChart(dataset);
            chartView = ChartFactory.getLineChartView(context, dataSet, multiRenderer);
        } else if (goalEnabled
                && (chartType == 1 || chartType == 2)
                && (dataType == 4
                || dataType == 3
                || dataType == 5
                || dataType == 2)) {

            // achartengine needs one type entry per series returned by buildChartWithGoal, in the
            // same order: two bar series, then one line series.
            String[] types = {"Bar", "Bar", "Line"};
            chartView = ChartFactory.getCombinedXYChartView(context,
                    renderer.buildChartWithGoal(dataset, goalDataset),
                    multiRenderer, types);
        } else {

            XYMultipleSeriesDataset dataSet = renderer.buildChart(dataset);
            chartView = ChartFactory.getBarChartView(context, dataSet, multiRenderer, BarChart.Type.STACKED);
        }
        fitChartLayout.addView(chartView);
        // The context is cast to Activity, so this view must be created with an Activity context
        // or the cast throws.
        renderer.animateChart((Activity) context, chartView, dataset, goalDataset, 500);

        // Replays the last touch against the new renderer so the flag shows the redrawn data.
        if (touchX >= 0) {
            positionFlag(touchX);
        }

    }

    /**
     * Every axis label is hidden when max and median are turned off, or when neither the left nor
     * the right pair is enabled.
     */
    private void updateAxisLabels(int dataType, int chartType) {

        if (!maxMedianVisible || (!leftLabelsVisible && !maxMedianEnabled)) {
            maxLabel.setVisibility(View.GONE);
            medianLabel.setVisibility(View.GONE);
            leftMaxLabel.setVisibility(View.GONE);
            leftMedianLabel.setVisibility(View.GONE);
            return;
        }

        // Sleep charts for a day or custom range show levels, not amounts, so they get no axis
        // labels.
        if (dataType == 2 &&
                (chartType == 0 || chartType == 4)) {
            maxLabel.setVisibility(View.GONE);
            medianLabel.setVisibility(View.GONE);
            leftMaxLabel.setVisibility(View.GONE);
            leftMedianLabel.setVisibility(View.GONE);
        } else {
            String maxValue = HelaCommonUtil.formatValueByType(dataType, renderer.axisMax, sportType);
            // The median label shows the midpoint of the axis: with a bottom of 0 and a top of
            // 10000 it shows 5000, formatted for the type.
            String medianValue = HelaCommonUtil.formatValueByType(dataType, (renderer.axisMax + renderer.minValue) / 2, sportType);

            SpannableStringBuilder maxLabelTxt = HelaCommonUtil.buildStyledText(maxValue, 9, Color.WHITE);
            SpannableStringBuilder medianLabelTxt = HelaCommonUtil.buildStyledText(medianValue, 9, Color.WHITE);

            // A pair whose option is off is not touched here; it keeps the visibility its setter
            // last gave it.
            if (leftLabelsVisible) {
                leftMaxLabel.setText(maxLabelTxt);
                leftMedianLabel.setText(medianLabelTxt);
                leftMaxLabel.setVisibility(View.VISIBLE);
                leftMedianLabel.setVisibility(View.VISIBLE);
            }

            if (maxMedianEnabled) {
                maxLabel.setText(maxLabelTxt);
                medianLabel.setText(medianLabelTxt);
                maxLabel.setVisibility(View.VISIBLE);
                medianLabel.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Needs at least two entries; with fewer it returns null and refreshChart draws nothing. Entry
     * 0 is never plotted. The array has max(last milestoneNum + 1, list size) slots, and entries
     * whose milestoneNum is 0 or less, or not below the list size, are skipped.
     */
    private double[] buildIntervalValues() {
        double[] dataset = null;
        if (intervalData != null && intervalData.size() > 1) {
            int milestones = intervalData.get(intervalData.size() - 1).milestoneNum + 1;
            dataset = new double[milestones >= intervalData.size() ? milestones : intervalData.size()];

            for (int i = 0; i < intervalData.size() - 1; i++) {
                ClingAddressModel address = intervalData.get(i + 1);
                if (address.milestoneNum <= 0 || address.milestoneNum >= intervalData.size()) {
                    continue;
                }

                // With three or more entries, the last entry is written at its own milestoneNum;
                // every earlier entry goes at milestoneNum - 1.
                if (i > 0 && i == intervalData.size() - 2) {

                    if (isRawValue) {
                        dataset[address.milestoneNum] = address.pace;
                    } else {
                        // Speed is 3600 / pace: a pace of 360 gives 10.0. A pace of 0 or less, or
                        // of 2400 or more, gives 0.
                        double speed = address.pace > 0 ? (double) 3600 / (double) address.pace : 0;
                        if (address.pace >= 2400) {
                            speed = 0;
                        }
                        dataset[address.milestoneNum] = speed;
                    }
                } else {
                    if (isRawValue) {
                        dataset[address.milestoneNum - 1] = address.pace;
                    } else {
                        double speed = address.pace > 0 ? (double) 3600 / (double) address.pace : 0;
                        if (address.pace >= 2400) {
                            speed = 0;
                        }
                        dataset[address.milestoneNum - 1] = speed;
                    }
                }
            }
        }

        return dataset;
    }

    /**
     * Returns the midpoint of the plot area: with a width of 1080, a left margin of 60 and a right
     * margin of 40, that is 60 + 980 / 2 = 550. Before any renderer exists it falls back to half
     * the screen width.
     */
    private float getFlagCenterXPos() {
        float flagCenterXPos = SessionState.getInstance().displayMetrics.widthPixels / 2;
        if (renderer != null) {
            flagCenterXPos = renderer.getMarginLeft() + (((SessionState.getInstance().displayMetrics.widthPixels - renderer.getMarginLeft() - renderer.getMarginRight()) / 2.0f));

        }
        return flagCenterXPos;
    }

    /**
     * Only called for week (1) or month (2) charts; for other chart types the array stays null.
     * Slot 0 holds the stat for the day before the period, and slots 1 to count hold one stat per
     * day from the period start.
     */
    private double[] getGoalDataset() {
        double[] goalDataset = null;
        long timestamp = 0;
        int count = 0;
        if (chartType == 1) {
            count = DateFormatUtil.getWeekdayOfCurrentWeek(dayTime);
            goalDataset = new double[count + 1];
            timestamp = DateFormatUtil.getWeekBegin(dayTime);
        } else if (chartType == 2) {
            count = DateFormatUtil.getLastDayOfMonth(dayTime);
            goalDataset = new double[count + 1];
            timestamp = DateFormatUtil.getMonthBegin(dayTime);
        }

        int day = 24 * 60 * 60;
        goalDataset[0] = HelaCommonUtil.getUserStatValue(dataType, timestamp - day);
        for (int i = 0; i < count; i++) {
            goalDataset[i + 1] = HelaCommonUtil.getUserStatValue(dataType, timestamp + i * day);
        }
        return goalDataset;
    }

    private void setupXLabels(final String[] xLabel) {

        RelativeLayout layout = timeLabelLayout;
        // Fewer than two labels would mean a zero column width, so the row is hidden in that case,
        // as it is when labels are turned off.
        if (!xLabelsVisible || xLabel == null || xLabel.length <= 1) {
            layout.setVisibility(View.GONE);
        } else {
            layout.removeAllViews();
            layout.setVisibility(View.VISIBLE);
            // Each label is one column wide and centred on its tick: leftMargin = i * width +
            // marginLeft - width / 2.
            float width = (SessionState.getInstance().displayMetrics.widthPixels - renderer.getMarginLeft() - renderer.getMarginRight()) / (xLabel.length - 1);
            float margin = renderer.getMarginLeft() - width / 2.0f;
            for (int i = 0; i < xLabel.length; i++) {

                if (dataType == 14) {
                    if (i != 0 && (i + 1) % 5 != 0) {
                        continue;
                    }
                } else if (chartType == 0) {

                    // A day chart labels every sixth hour: 0, 6, 12, 18 and 24.
                    if (i % 6 != 0) {
                        continue;
                    }
                } else if (chartType == 2) {

                    // A month chart labels the first day, indexes 9 and 19, and the last day: with
                    // 31 ticks that shows "1", "10", "20" and "31".
                    if (!((i == 0) || (i % 10 == 9 && i <= 20) || (i == xLabel.length - 1))) {
                        continue;
                    }
                }

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, LayoutParams.WRAP_CONTENT);
                params.leftMargin = (int) (i * width + margin);
                // A label that would pass the right edge gets a negative right margin equal to the
                // overflow.
                if (params.leftMargin + width > SessionState.getInstance().displayMetrics.widthPixels) {
                    params.rightMargin = (int) (SessionState.getInstance().displayMetrics.widthPixels - (params.leftMargin + width));
                }

                HelaTimeScaleView view = new HelaTimeScaleView(context, null);
                view.setDotColor(labelColor);
                view.setLayoutParams(params);
                view.setTimeText(xLabel[i]);
                view.setTimeTextColor(labelColor);
                layout.addView(view);
            }
        }

    }

    /**
     * The only public way to rebuild the chart; setters that only store a value take effect here.
     */
    public void redraw() {
        refreshChart();
    }

    /**
     * Despite the parameter names, the values become the renderer's left and right margins on the
     * next redraw, and only when above zero.
     */
    public void setFixedRange(float marginTop, float marginBottom) {
        fixedMin = marginTop;
        fixedMax = marginBottom;
    }

    public void setChartType(int dataType, int chartType) {
        this.dataType = dataType;
        this.chartType = chartType;
    }

    /**
     * Times are in seconds; an end after the current time is cut back to now.
     */
    public void setTimeRange(long start, long end) {
        rangeStart = start;
        rangeEnd = end;

        long currentTimestamp = DateFormatUtil.currentTimeSeconds();
        if (rangeEnd > currentTimestamp) {
            rangeEnd = currentTimestamp;
        }
    }

    /**
     * Always switches the view to interval data (type 14). Whether pace is plotted raw depends on
     * the sport, and a null or empty list keeps the previous data.
     */
    public void setIntervalData(ArrayList<ClingAddressModel> data, int sportType) {
        dataType = 14;
        this.sportType = sportType;
        isRawValue = HelaCommonUtil.supportsPace(sportType);
        if (data != null && data.size() > 0) {
            intervalData = data;
        }
    }

    /**
     * Applied at once; a later refresh can still make only the value INVISIBLE, through
     * updatePeakValue.
     */
    public void setPeakVisible(boolean visible) {
        this.peakVisible = visible;
        int visibility = peakVisible ? View.VISIBLE : View.GONE;
        peakTitle.setVisibility(visibility);
        peakValue.setVisibility(visibility);
    }

    /**
     * This setter and setMaxMedianEnabled both change the same two labels, and the last call wins
     * until updateAxisLabels runs again.
     */
    public void setMaxMedianVisible(boolean visible) {
        this.maxMedianVisible = visible;
        int visibility = maxMedianVisible ? View.VISIBLE : View.GONE;
        maxLabel.setVisibility(visibility);
        medianLabel.setVisibility(visibility);

    }

    /**
     * Applied at once; setupXLabels also checks the flag on the next redraw.
     */
    public void setXLabelsVisible(boolean visible) {
        this.xLabelsVisible = visible;
        int visibility = xLabelsVisible ? View.VISIBLE : View.GONE;
        timeLabelLayout.setVisibility(visibility);

    }

    /**
     * Takes effect on the next touch or redraw, when positionFlag hides or shows the flag.
     */
    public void setFlagEnabled(boolean enabled) {
        this.flagEnabled = enabled;
    }

    /**
     * Also controls the highlight setting and whether week and month charts are drawn as combined
     * charts with goals.
     */
    public void setGoalEnabled(boolean enabled) {
        this.goalEnabled = enabled;
    }

    public void setLeftLabelsVisible(boolean enable) {
        leftLabelsVisible = enable;
        int visibility = leftLabelsVisible ? View.VISIBLE : View.GONE;
        leftMaxLabel.setVisibility(visibility);
        leftMedianLabel.setVisibility(visibility);
    }

    public void setMaxMedianEnabled(boolean enabled) {
        maxMedianEnabled = enabled;
        int visibility = enabled ? View.VISIBLE : View.GONE;
        maxLabel.setVisibility(visibility);
        medianLabel.setVisibility(visibility);
    }

    public void setLeftXStartVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        leftXStartLabel.setVisibility(visibility);
    }

    public void setRightXStartVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        rightXStartLabel.setVisibility(visibility);
    }

    /**
     * The same margin goes to the bottom line and the y-label container, so the two stay aligned.
     */
    public void setBottomLineBottomMargin(int margin) {
        View line = rootView.findViewById(R.id.view_sports_charts_bottom_line);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) line.getLayoutParams();
        params.bottomMargin = margin;
        line.setLayoutParams(params);
        View labels = rootView.findViewById(R.id.Layout_cling_charts_ylables_view);
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) labels.getLayoutParams();
        params2.bottomMargin = margin;
        labels.setLayoutParams(params2);

    }

    public void setChartBottomMargin(int bottomMargin) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fitChartLayout.getLayoutParams();
        params.bottomMargin = bottomMargin;
        fitChartLayout.setLayoutParams(params);
    }

    public void setChartLayoutTopMargin(int topMargin) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) groupLayout.getLayoutParams();
        params.topMargin = topMargin;
        groupLayout.setLayoutParams(params);
    }

    public void setChartTopMargin(int topMargin) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fitChartLayout.getLayoutParams();
        params.topMargin = topMargin;
        fitChartLayout.setLayoutParams(params);
    }

    public void setChartXLabelFontSize(float fontSize) {
        xLabelFontSize = fontSize;
    }

    /**
     * Stored as the start of the day; positionFlag and refreshChart derive their base times from
     * it.
     */
    public void setDayTime(long timestamp) {
        dayTime = DateFormatUtil.getDayBeginTime(timestamp);
    }

    public void setFlagViewTopMargin(int topMargin) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) flagView.getLayoutParams();
        params.topMargin = topMargin;
        flagView.setLayoutParams(params);
    }

    /**
     * Text colours change at once; the stored colour is used for the tick views and the renderer
     * labels on the next redraw.
     */
    public void setLableColor(int labelColor) {
        peakTitle.setTextColor(labelColor);
        peakValue.setTextColor(labelColor);
        maxLabel.setTextColor(labelColor);
        medianLabel.setTextColor(labelColor);
        leftMaxLabel.setTextColor(labelColor);
        leftMedianLabel.setTextColor(labelColor);
        leftXStartLabel.setTextColor(labelColor);
        rightXStartLabel.setTextColor(labelColor);
        this.labelColor = labelColor;
    }

    public void setLineColor(int color) {
        View topLine = rootView.findViewById(R.id.view_sports_charts_top_line);
        View medianLine = rootView.findViewById(R.id.view_sports_charts_median_line);
        View bottomLine = rootView.findViewById(R.id.view_sports_charts_bottom_line);
        topLine.setBackgroundColor(color);
        medianLine.setBackgroundColor(color);
        bottomLine.setBackgroundColor(color);
    }

    public void setXLabelLayoutVisibility(int visibility) {
        timeLabelLayout.setVisibility(visibility);
    }

    public void setXStartLabelTextSize(float size) {
        leftXStartLabel.setTextSize(size);
        rightXStartLabel.setTextSize(size);
    }
    public void setXStartLabelTopMargin(int margin) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leftXStartLabel.getLayoutParams();
        params.topMargin = margin;
        leftXStartLabel.setLayoutParams(params);

        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) rightXStartLabel.getLayoutParams();
        params1.topMargin = margin;
        rightXStartLabel.setLayoutParams(params1);
    }

    /**
     * Takes a string resource id and shows the same text in both x-start labels.
     */
    public void setXStartLabels(int labelRes) {
        leftXStartLabel.setText(labelRes);
        rightXStartLabel.setText(labelRes);
    }

    /**
     * Changes the size of both the left and the right max/median label pairs.
     */
    public void setYLabelTextSize(float size) {
        leftMaxLabel.setTextSize(size);
        leftMedianLabel.setTextSize(size);
        maxLabel.setTextSize(size);
        medianLabel.setTextSize(size);

    }

}
