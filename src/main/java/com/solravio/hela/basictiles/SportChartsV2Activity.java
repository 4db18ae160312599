/*
 * Shows a chart of one data type for the day (or part of the week) passed in the "sportType" and
 * "daytime" extras. onCreate checks the extras, binds the two chart views and fills the title,
 * stats header and unit label, then leaves visible the one chart that suits the type. onResume
 * starts one download through requestManager, which depends on the type. Failures, and map replies
 * from two endpoints, reach refreshChart through requestListener. refreshChart hides the progress
 * indicator on the UI thread and redraws the visible chart over a range built from dayTime and
 * sportType. Every load and draw step reads dayTime and sportType, so onCreate must set them
 * first.
 */
package com.solravio.hela.basictiles;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.baseview.HelaChartView;
import com.solravio.hela.baseview.NavigationBarView;
import com.solravio.hela.baseview.SportsStatsHeaderView;
import com.solravio.hela.charts.SportChartView;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.baseactivity.HelaContentCacheActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;

import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;

public class SportChartsV2Activity extends HelaContentCacheActivity {
    /**
     * Start of the selected day in seconds, taken through getDayBeginTime from the "daytime"
     * extra.
     */
    private long dayTime;
    /**
     * Chooses the unit label, the visible chart, the draw range and the download. onCreate accepts
     * only 0 to 20.
     */
    private int sportType;

    private SportsStatsHeaderView vStatsHeader;

    private SportChartView vSportChartView;
    private HelaChartView vChart;
    /**
     * Passed as the second argument of setChartType in refreshChart. resolveChartMode gives 1 for
     * types 2 and 3 and 0 for all others.
     */
    private int chartMode = 0;

    private int requestCount = 0;

    private void loadWeekData() {
        // The progress indicator stays up until requestListener or refreshChart dismisses it.
        this.showProgress();
        long sTime = DateFormatUtil.getWeekBegin(dayTime);

        // Covers exactly one week, 7 * 86400 = 604800 seconds from the week begin.
        this.requestManager.fetchMinuteDataRange(sTime, sTime + 3600 * 24 * 7, this.requestListener);
    }

    private void reloadWeek() {
        this.loadWeekWindow();
    }

    // Week window starting 12 hours before the week start of the selected day
    private void loadWeekWindow() {
        // With week begin W, the window runs from W - 43200 to W + 561599, which is sTime plus
        // 604799, so it spans 604800 seconds inclusive.
        long sTime = DateFormatUtil.getWeekBegin(dayTime) - 3600 * 12;
        long eTime = sTime + 3600 * 24 * 7 - 1;
        // Unlike the other two loads, this one shows no progress indicator first.
        this.requestManager.downloadDayTotalData(sTime, eTime, 0, this.requestListener);
    }

    private void loadDaysData(int daysCnt) {
        this.showProgress();
        long sTime = dayTime;
        // The end is exclusive of a whole day count; for example, daysCnt 1 covers dayTime to
        // dayTime + 86400.
        long eTime = sTime + 3600 * 24 * daysCnt;

        this.requestManager.fetchMinuteDataRange(sTime, eTime, this.requestListener);
    }

    private void createTipPostedFilter() {
        // updateChartVisibility and refreshChart use both views without null checks, so this must
        // run before them.
        vSportChartView = (SportChartView) findViewById(R.id.SportChart_SportCharts_BPView);
        vChart = (HelaChartView) findViewById(R.id.Chart_SportCharts_HrChart);
    }

    private void setupTitle() {
        // Gives "<activity title>  <month/day>" with two spaces between. Locale.US keeps the
        // formatting the same in every locale.
        String title = String.format(Locale.US, "%s  %s",
                HelaCommonUtil.getActivityTitle(sportType),
                DateFormatUtil.getMonthDayNumeric(dayTime));
        this.navigationBar.setNavTitle(title);
        this.navigationBar.setNavTitleTxtColor(getResources().getColor(
                R.color.tortavia_font_black));
    }

    private void bindStatsHeader() {
        vStatsHeader = (SportsStatsHeaderView) findViewById(R.id.View_SportCharts_SportsStatsHeaderView);
        // The timestamp and type are set before refresh so that the header draws the selected day.
        vStatsHeader.dayTimestamp = dayTime;
        vStatsHeader.statType = sportType;
        vStatsHeader.refresh();
    }

    private int resolveChartMode() {
        return ((sportType == 2) || (sportType == 3) ? 1
                : 0);
    }

    private void showUnitLabel() {
        // Types not listed here, such as 1 and 16, keep whatever text the layout has. Types 17 and
        // 18 share the sugar unit.
        TextView txtvUnit = (TextView) findViewById(R.id.Txtv_SportCharts_Unit);
        switch (sportType) {
            case 0: {
                txtvUnit.setText(this.getResources().getString(
                        R.string.TEXT_Unit_HeartRate));
                break;
            }
            case 2: {
                txtvUnit.setText(this.getResources().getString(
                        R.string.TEXT_Unit_Minute2));
                break;
            }
            case 3: {
                txtvUnit.setText(this.getResources().getString(
                        R.string.TEXT_Unit_Step));
                break;
            }
            case 15: {
                txtvUnit.setText(this.getResources().getString(
                        R.string.TEXT_Unit_BloodPressure));
                break;
            }
            case 18:
            case 17: {
                txtvUnit.setText(this.getResources().getString(
                        R.string.TEXT_Unit_Suger));
                break;
            }
            case 19: {
                txtvUnit.setText(this.getResources().getString(
                        R.string.TEXT_Unit_Lactate));
                break;
            }
            default:
                break;
        }
    }

    private void updateChartVisibility() {
        // Both charts are hidden first, so at most one ends up visible. A type not listed shows
        // neither.
        vSportChartView.setVisibility(View.GONE);
        vChart.setVisibility(View.GONE);
        switch (sportType) {
            case 17:
            case 18:
            case 19:
            case 2:
            case 3:
            case 15: {
                vSportChartView.setVisibility(View.VISIBLE);
                break;
            }
            case 0: {
                vChart.setVisibility(View.VISIBLE);
                vChart.setDayTime(dayTime);
                // The line chart covers 24 hours starting at dayTime.
                long endTime = dayTime;
                vChart.setChartType(sportType, 0);
                vChart.setTimeRange(endTime, endTime + 24 * 3600);

                vChart.setFlagEnabled(true);
                vChart.setPeakVisible(true);
                vChart.setXLabelsVisible(true);
                vChart.setMaxMedianVisible(true);

                vChart.setGoalEnabled(false);
                vChart.setChartLayoutTopMargin(HelaCommonUtil.dpToPx(60.0F));
                vChart.setFlagViewTopMargin(HelaCommonUtil.dpToPx(25.0F));
                vChart.setLineColor(getResources().getColor(R.color.red));
                break;
            }
            default:
                break;
        }
    }

    private void refreshChart() {
        // Request callbacks can arrive after the activity has ended. Returning here keeps them
        // from touching its views.
        if (isDestroyed()) {
            return;
        }

        // This method is reached from request callbacks, so the view work is posted to the UI
        // thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();

                long sTime;
                long eTime;
                if (15 == sportType) {
                    sTime = dayTime;
                    // Type 15 draws one full day, from dayTime to dayTime + 86399.
                    eTime = sTime + 24 * 3600 - 1;
                } else if ((2 == sportType)
                        || (3 == sportType)) {
                    sTime = dayTime;
                    // Spans as many days as getWeekdayOfCurrentWeek returns. For example, 3 gives
                    // dayTime to dayTime + 259199.
                    eTime = sTime + DateFormatUtil.getWeekdayOfCurrentWeek(dayTime) * 24 * 3600 - 1;
                } else {
                    // Other types return without touching vSportChartView. Of these, only type 0
                    // redraws its line chart.
                    if (0 == sportType) {
                        vChart.redraw();
                    }
                    return;
                }

                vSportChartView.setChartType(sportType, chartMode);
                vSportChartView.setFlagViewEnable(false);
                vSportChartView.setTimeRange(sTime, eTime);

                // The plot and the flag overlay get the same four dp sizes.
                vSportChartView.setDisplayProperty(HelaCommonUtil.dpToPx(30.0F),
                        HelaCommonUtil.dpToPx(9.0F), HelaCommonUtil.dpToPx(60.0F),
                        HelaCommonUtil.dpToPx(60.0F));
                vSportChartView.setFlagDisplayProperty(HelaCommonUtil.dpToPx(30.0F),
                        HelaCommonUtil.dpToPx(9.0F), HelaCommonUtil.dpToPx(60.0F),
                        HelaCommonUtil.dpToPx(60.0F));
                vSportChartView.redraw();

            }
        });
    }

    // A request has ended: the chart is redrawn from the local data
    private void handleRequestData(Object data) {
        refreshChart();
    }

    /**
     * onBytesResult and onStringResult ignore their replies, and onHttpResponse returns false.
     * Only onFailure and onMapResult lead to a redraw.
     */
    protected NetworkCallback requestListener = new NetworkCallback() {

        @Override
        public void onBytesResult(NetworkRequest networkerror, Object request) {

        }

        @Override
        public void onFailure(NetworkRequest request, Object success) {
            // A failed request still redraws, so the chart shows whatever is already stored
            // locally.
            dismissProgress();
            handleRequestData(success);
        }

        // Both chart requests end here; the chart is redrawn from the cached data
        @Override
        public boolean onMapResult(NetworkRequest netErrRequest,
                                 HashMap<String, Object> callback) {
            dismissProgress();

            // Replies are matched by the filePath prefix made of the server base URL and the
            // endpoint path.
            if (netErrRequest.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activityStats2")) {
                LogUtil.debug(logTag, "data/activityStats2 map is " + callback.toString());
            } else if (netErrRequest.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/chart/get")) {
                LogUtil.debug(logTag, "data/chart/get map is " + callback.toString());
            } else {
                // Any other path is still reported as handled, but the chart is not redrawn.
                return true;
            }

            refreshChart();

            return true;
        }

        @Override
        public boolean onHttpResponse(NetworkRequest request,
                                            HttpResponse response) {
            return false;
        }

        @Override
        @Deprecated
        public void onStringResult(NetworkRequest request,
                                       String requestFailedCB) {

        }
    };

    @Override
    protected void findNavigationBar() {
        navigationBar = (NavigationBarView) findViewById(R.id.Navbar_SportCharts_Navgationbar);
    }

    @Override
    protected void onRefreshRequested() {

    }

    @Override
    protected void rebindServices() {
        // findNavigationBar and the findViewById calls in onCreate all look up views in this
        // layout.
        setContentView(R.layout.activity_sport_charts_v2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        LogUtil.trace(logTag);

        // Get sport type
        Bundle bundle = this.getIntent().getExtras();
        sportType = bundle.getInt("sportType");
        dayTime = DateFormatUtil.getDayBeginTime(bundle.getLong("daytime"));
        // Closes the activity for types outside 0 to 20 or for day timestamps below the fixed
        // lower bound.
        if ((sportType < 0) || (sportType > 20) || (dayTime < (1388505600))) {
            this.closeActivity();
        }

        createTipPostedFilter();

        setupTitle();

        bindStatsHeader();

        showUnitLabel();

        // Must be set before refreshChart runs, because that method passes it to setChartType.
        chartMode = resolveChartMode();

        updateChartVisibility();
    }

    @Override
    public boolean onFling(MotionEvent ev1, MotionEvent ev2, float vx, float vy) {
        return super.onFling(ev1, ev2, vx, vy);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing is loaded while requestManager is null.
        if (requestManager != null) {
            // Type 15 loads one day of minute data and type 2 loads a week of it. Every other
            // type, 0 and 3 included, loads the shifted week of day totals.
            if (15 == sportType) {
                LogUtil.debug(logTag, "tt");
                loadDaysData(1);
            } else if (2 == sportType) {
                LogUtil.debug(logTag, "rr");
                loadWeekData();
            } else {
                LogUtil.debug(logTag, "vv");
                reloadWeek();
            }
        }
        LogUtil.debug(logTag, "zz");
    }
}
