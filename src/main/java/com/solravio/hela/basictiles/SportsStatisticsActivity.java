/*
 * Lists per-week statistics for one data type, newest week first, and adds one older week each
 * time the user scrolls to the end. onCreate checks the extras and fills statsModel. It then adds
 * a header view, shows week 0 from local data and starts a SportsDataUtil load for that week. When
 * that load reports back through dataListener, the current page is rebuilt. buildPageData adds
 * each week's cells to the shared weekCells list only once, so the adapter gets one section that
 * holds every week loaded so far. Tapping a day row opens SportChartsV2Activity for that day and
 * type.
 */
package com.solravio.hela.basictiles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.solravio.hela.R;
import com.solravio.hela.baseview.SportsStatsHeaderView;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.SportsDataUtil;
import com.solravio.hela.util.baseactivity.HelaContentCacheActivity;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.db.gps.WeightRecordDao;
import com.tortavia.clingsdk.model.DailyHealthData;
import com.tortavia.clingsdk.model.WeightParaModel;
import com.tortavia.clingsdk.network.NetworkRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class SportsStatisticsActivity extends HelaContentCacheActivity {

    private int sportType;
    private long dayTime;
    /**
     * Holds the selected day and data type. weekStartTime, buildWeekList and the list header all
     * read it, so it must be set before any page is built.
     */
    private SportsStatsCellData statsModel;
    /**
     * Created in onCreate. It delays the fetch of each older week.
     */
    private Handler handler2;

    private SportsStatsAdapter statsAdapter;

    /**
     * Index of the oldest week shown: 0 is the week that contains the selected day, and each step
     * goes one week further back.
     */
    private int pageIndex = 0;
    /**
     * Reused on every buildPageData call: it is cleared and refilled, so the adapter and this
     * field hold the same list instance.
     */
    ArrayList<Map<String, Object>> cellData = new ArrayList<>();
    /**
     * Collects the header and day cells of every week built so far, in the order they were built.
     * Stays null until the first page is built.
     */
    private ArrayList<SportsStatsCellData> weekCells;

    private int lastRequestId = 0;
    private int pendingRequests = 0;
    private int loadingFlag = 0;

    /**
     * The window starts at aTime and covers daysCnt days. That is 7 for past weeks and the days
     * elapsed so far in the current week, never fewer than 1.
     */
    private double calculateAverage(long aTime, int dataType) {
        int daysCnt = 7;
        TreeSet<DailyHealthData> dtdm;

        long nowTime = DateFormatUtil.currentTimeMillis() / 1000;
        if (aTime >= DateFormatUtil.getWeekBegin(nowTime)) {
            daysCnt = DateFormatUtil.getDayOfWeek(nowTime);
        }

        if (daysCnt < 1) {
            daysCnt = 1;
        }

        double result = 0;
        // Type 13 returns 0. Type 15 sums bpCount over the window, a total rather than an average.
        // Type 16 returns how many weight records there are. All other types average their daily
        // values.
        if (13 == dataType) {
            // no average for this type
        } else if (15 == dataType) {
            // The window end is inclusive, aTime + daysCnt * 86400 - 1. For 7 days that is aTime +
            // 604799.
            TreeSet<DailyHealthData> set = ClingDatabase.getInstance().getDayTotalsInRange(aTime, aTime + daysCnt * 24 * 3600 - 1);

            if (set != null) {
                LogUtil.debug(logTag,"setDtdm.size is " + (int) set.size());
                for (DailyHealthData s : set) {
                    result += s.bpCount;
                }
            } else {
                LogUtil.debug(logTag,"setDtdm==null");
            }
        } else if (16 == dataType) {

            ArrayList<WeightParaModel> weightModels = WeightRecordDao.getInstance().getWeightsBetween(aTime, aTime + daysCnt * 24 * 3600 - 1);
            result = (weightModels != null && weightModels.size() > 0) ? (double) weightModels.size() : 0;

            LogUtil.debug(logTag,"weight total is " + result);
        } else {
            double tmpAve = 0;
            int dataCnt = 0;
            dtdm = ClingDatabase.getInstance().getDayTotalsInRange(aTime, aTime + daysCnt * 24 * 3600 - 1);
            if (dtdm != null) {
                for (DailyHealthData item : dtdm) {
                    double tmpValue = HelaCommonUtil.getDailyDataValue(dataType, item);
                    // Days with a value of zero or less are left out. For example, values 0, 60
                    // and 80 average to (60 + 80) / 2 = 70.
                    if (tmpValue > 0) {
                        ++dataCnt;
                        tmpAve += tmpValue;
                    }
                }
            }
            // When no day has a positive value, the result stays 0 and no division by zero
            // happens.
            if (dataCnt > 0) {
                result = tmpAve / dataCnt;
            }
        }
        return result;
    }

    private void createAdapter(ArrayList<Map<String, Object>> data) {
        // With null data, statsAdapter stays null and showPage tries again on its next call.
        if (null != data) {
            statsAdapter = new SportsStatsAdapter(this, data);
        }
    }

    private boolean containsWeek(int weekIndex) {
        // A week counts as present when any cell has its start timestamp. Its header cell always
        // does.
        long startWeekTime = weekStartTime(weekIndex);
        boolean ret = false;
        if (null != weekCells) {
            for (SportsStatsCellData item : weekCells) {
                if (item.dayTimestamp == startWeekTime) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Example: when weeks 0 and 1 are already present, index 2 appends week 2's cells after them
     * and index 1 adds nothing.
     */
    private ArrayList<Map<String, Object>> buildPageData(int weekIndex) {
        cellData.clear();
        boolean hasAny = containsWeek(weekIndex);
        if (!hasAny) {
            if (null == weekCells) {
                weekCells = new ArrayList<>();
            }
            ArrayList<SportsStatsCellData> weekList = buildWeekList(weekIndex);
            weekCells.addAll(weekList);
        }

        Map<String, Object> aCell = new HashMap<>();
        if (null != weekCells) {
            // weekCells is stored by reference, so weeks appended later show up in the same
            // single-cell section.
            aCell.put("statscell", weekCells);
        }
        cellData.add(aCell);

        return cellData;
    }

    /**
     * Returns a header cell holding the week's value, followed by one cell per day. For example, 3
     * days gives the header and then start + 172800, start + 86400 and start.
     */
    private ArrayList<SportsStatsCellData> buildWeekList(int weekIndex) {
        LogUtil.debug(logTag, "createWeekList(): week %d", weekIndex);
        ArrayList<SportsStatsCellData> weekCells = new ArrayList<>();
        int daysOfWeek = weekDayCount(weekIndex);
        long startWeekTime = weekStartTime(weekIndex);

        SportsStatsCellData listCell = new SportsStatsCellData();

        listCell.isHeader = true;
        listCell.dataType = statsModel.dataType;
        listCell.dayTimestamp = startWeekTime;

        SportsStatsCellData ssc = listCell;
        ssc.value = calculateAverage(startWeekTime, statsModel.dataType);
        LogUtil.debug(logTag, "ssc.mdWeekAverage is  %f", ssc.value);
        weekCells.add(listCell);

        // day cells, newest day first
        for (int i = 0; i < daysOfWeek; ++i) {
            listCell = new SportsStatsCellData();
            listCell.isHeader = false;
            listCell.dataType = statsModel.dataType;
            // Day cells run from the last counted day back to the week start.
            listCell.dayTimestamp = startWeekTime + (daysOfWeek - 1 - i) * 24 * 3600;
            weekCells.add(listCell);
        }

        return weekCells;
    }

    /**
     * synchronized only covers the posting. The page itself is built later, on the UI thread.
     */
    private synchronized void showPage(final int weekIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Map<String, Object>> data = buildPageData(weekIndex);
                // The first call creates the adapter and attaches it. Later calls hand the rebuilt
                // list to the existing adapter.
                if (null == statsAdapter) {
                    createAdapter(data);

                    if (null != statsAdapter) {
                        refreshListView.setAdapter(statsAdapter);
                    }
                } else {
                    statsAdapter.setData(data);
                }
            }
        });
    }

    /**
     * Gives the start of the week weekIndex weeks before the week of statsModel.dayTimestamp. The
     * offset is int, so weekIndex must stay below 3551 to avoid overflow.
     */
    private long weekStartTime(int weekIndex) {
        int dayOffset = 24 * 3600 * 7 * weekIndex;
        return DateFormatUtil.getWeekBegin(statsModel.dayTimestamp) - dayOffset;
    }

    /**
     * Week 0 counts only the days elapsed in the current week, measured from now rather than from
     * statsModel.dayTimestamp. Older weeks have 7 days.
     */
    private int weekDayCount(int weekIndex) {
        return ((0 == weekIndex) ? DateFormatUtil.getDayOfWeek(DateFormatUtil.currentTimeMillis() / 1000) : 7);
    }

    private String titleForSportType(int sportType) {
        // Sets the navigation title. Types not listed get an empty string.
        String title = "";
        Resources resource = activityContext.getResources();
        switch (sportType) {
            case 3: {
                title = resource.getString(R.string.TEXT_SPORTS);
                break;
            }
            case 1: {
                title = resource.getString(R.string.TEXT_Average_Skin_Temperature2);
                break;
            }
            case 2: {
                title = resource.getString(R.string.TEXT_SLEEP);
                break;
            }
            case 0: {
                title = resource.getString(R.string.TEXT_Resting_Heart_Rate);
                break;
            }
            case 15: {
                title = resource.getString(R.string.TEXT_Blood_Pressure2);
                break;
            }
            case 16:{
                title = resource.getString(R.string.TEXT_WEIGHT);
                break;
            }
            default: {
                title = "";
                break;
            }
        }
        return title;
    }

    private void createTipPostedFilter() {
        SportsStatsHeaderView sshvHeader = new SportsStatsHeaderView(this, null);
        // The header gets the day timestamp plus the time zone offset, while the cells use
        // dayTimestamp without that offset.
        sshvHeader.dayTimestamp = statsModel.dayTimestamp + DateFormatUtil.getTimeZoneOffset();
        sshvHeader.statType = statsModel.dataType;
        sshvHeader.refresh();
        // Added as a list header, ahead of the adapter's rows.
        refreshListView.addHeaderView(sshvHeader);
    }

    /**
     * Both callbacks rebuild the page at the current pageIndex. onDataReady also dismisses the
     * progress indicator, and handleRequestData does the same.
     */
    SportsDataUtil.SportsDataListener dataListener = new SportsDataUtil.SportsDataListener() {

        @Override
        public void onDataReady() {
            dismissProgress();

            refreshCurrentPage();
        }

        @Override
        public void onResponse(NetworkRequest request, Object data) {
            handleRequestData(data);
        }
    };

    // A request has ended: the page is redrawn from the local data
    private void handleRequestData(Object data) {
        dismissProgress();
        refreshCurrentPage();
    }

    private void refreshCurrentPage() {
        // pageIndex is read only when this runs, and showPage then posts again, so the page shown
        // is whatever index is current at that moment.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPage(pageIndex);
            }
        });
    }

    /**
     * Shows SportsStatsCellData rows through SportsStatsCellHolder and also drives the paging to
     * older weeks.
     */
    public class SportsStatsAdapter extends com.solravio.hela.adapter.SectionedAdapter {

        public SportsStatsAdapter(Context context, List<? extends Map<String, ?>> data) {
            super(context, data);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            try {
                if (null == itemView) {
                    itemView = inflater.inflate(R.layout.view_sports_stats_cell, null);
                    // The holder is stored as the view's tag, so a recycled view is bound again
                    // without a fresh lookup.
                    itemView.setTag(new SportsStatsCellHolder(itemView));
                }

                Object itemData = getItem(position);
                if (null != itemView && null != itemData) {
                    if (null != itemData) {
                        SportsStatsCellData cellData = (SportsStatsCellData) itemData;
                        ((SportsStatsCellHolder) itemView.getTag()).bind(cellData);
                    }
                }

                // Reaching the last row loads the next (older) week
                if(position >= getCount() - 1){
                    // For types 15 and 16, paging stops once the current week starts at or before
                    // this fixed timestamp. All other types always page on.
                    int rangeReachUnbrokenTimestamp = 1577808000;
                    boolean mSportIssue = sportType == 15 &&
                            weekStartTime(pageIndex) > rangeReachUnbrokenTimestamp;
                    boolean kSportIssue = sportType == 16 &&
                            weekStartTime(pageIndex) > rangeReachUnbrokenTimestamp;
                    boolean shouldLoad = (sportType != 15 && sportType != 16)
                            || mSportIssue || kSportIssue;
                    if(shouldLoad) {
                        // The index is increased before showPage posts, so the next build appends
                        // the older week.
                        showPage(++pageIndex);
                        if(pageIndex >= 0){
                            final SportsDataUtil dataUtil = new SportsDataUtil();
                            dataUtil.setTimestamp(statsModel.dayTimestamp);
                            dataUtil.setWeekOffset(pageIndex);
                            dataUtil.setDataSource(requestManager);
                            dataUtil.setListener(dataListener);
                            dataUtil.setDataType(statsModel.dataType);

                            showProgress();
                            // The fetch runs 500 ms later through handler2. The progress indicator
                            // shown just before stays up until dataListener reports back.
                            handler2.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dataUtil.loadData();
                                }
                            }, 500);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception during binding or paging is printed, and the row view is still
                // returned.
                e.printStackTrace();
            }

            return itemView;
        }

    }

    @Override
    protected void onListItemClick(int position) {
        // Only positions from 2 up to getCount() - 3 are handled, and the item is read at position
        // - 2.
        if ((position < statsAdapter.getCount() - 2) && (position > 1)) {
            Object obj = statsAdapter.getItem(position - 2);
            if ((null != obj) && (obj instanceof SportsStatsCellData)) {
                SportsStatsCellData ssh2;
                ssh2 = (SportsStatsCellData) obj;
                // Types 13 and 16 never open the chart page.
                if ((13 != statsModel.dataType) && (16 != statsModel.dataType)) {
                    // The "sportType" and "daytime" keys are the ones
                    // SportChartsV2Activity.onCreate reads.
                    Bundle bundle = new Bundle();
                    bundle.putInt("sportType", ssh2.dataType);
                    bundle.putLong("daytime", ssh2.dayTimestamp);
                    LogUtil.debug(logTag, "pressed ssh.mlDayBeginTime %d, ssh.mnSportType %s", ssh2.dayTimestamp, ssh2.dataType);

                    openPage(SportChartsV2Activity.class, bundle);
                }

            }
        }
    }

    @Override
    protected void onRefreshRequested() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        LogUtil.trace(logTag);
        handler2 = new Handler();
        // Pull-to-load and pull-to-refresh are off. Older weeks are loaded from getView instead.
        this.refreshListView.setPullLoadEnable(false);
        this.refreshListView.setPullRefreshEnable(false);
        this.refreshListView.setVerticalScrollBarEnabled(false);
        this.refreshListView.setHorizontalScrollBarEnabled(false);

        // Get sport type
        Bundle bundle = this.getIntent().getExtras();
        sportType = bundle.getInt("sportType");
        dayTime = DateFormatUtil.getDayBeginTime(bundle.getLong("daytime"));
        // Uses the same range check as SportChartsV2Activity. Returning here skips setup that
        // depends on statsModel.
        if ((sportType < 0) || (sportType > 20) || (dayTime < (1388505600))) {
            this.closeActivity();
            return;
        }

        statsModel = new SportsStatsCellData();
        statsModel.dayTimestamp = dayTime;
        statsModel.dataType = sportType;

        this.navigationBar.setNavTitle(titleForSportType(sportType));
        this.navigationBar.setNavTitleTxtColor(this.getResources().getColor(R.color.tortavia_font_black));

        LogUtil.debug(logTag, "mSsh.mlDayBeginTime: %d, mSsh.mnSportType: %d", statsModel.dayTimestamp, statsModel.dataType);
        this.createTipPostedFilter();

        // Shows week 0 from local data right away, before the remote load finishes.
        this.refreshCurrentPage();

        pageIndex = 0;
        final SportsDataUtil dataUtil = new SportsDataUtil();
        dataUtil.setTimestamp(statsModel.dayTimestamp);
        dataUtil.setWeekOffset(pageIndex);
        dataUtil.setDataSource(requestManager);
        dataUtil.setListener(dataListener);
        dataUtil.setDataType(statsModel.dataType);

        // Stays up until dataListener dismisses it.
        this.showProgress();
        dataUtil.loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.dismissProgress();
    }

}
