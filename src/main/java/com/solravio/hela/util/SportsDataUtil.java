/*
 * Loads one week of activity, goal, minute or weight data, combining local database counts with
 * server requests and telling the listener when the data can be shown. A caller sets timestamp,
 * weekOffset, dataType, dataSource and listener, then calls loadData. Every request reports to
 * networkCallback, which routes on the request path prefix to the next step. The chain runs
 * checkLocalData, then requestNextWeek or checkServerData, then requestRange, with responses
 * feeding back until a branch ends in onDataReady. Every step derives the same window from
 * timestamp and weekOffset.
 */
package com.solravio.hela.util;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.db.gps.WeightRecordDao;
import com.tortavia.clingsdk.model.WeightParaModel;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.util.DailyGoalDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class SportsDataUtil {
    private final String TAG = SportsDataUtil.class.getSimpleName();

    /**
     * Picks the entry step in loadData: 13 and 16 have their own requests, and any other value
     * goes through checkLocalData.
     */
    private int dataType = 0;
    private SportsDataListener listener = null;
    /**
     * Reference time in seconds; its week start and day of week define the window.
     */
    private long timestamp = 0;
    private HelaDataRequest dataSource = null;
    private int weekOffset = 0;

    //获取日常运动数据
    protected NetworkCallback networkCallback = new NetworkCallback() {
        @Override
        public void onBytesResult(NetworkRequest p0, Object p1) {
        }

        @Override
        public void onFailure(NetworkRequest request, Object p1) {
            // Every failure is reported through onResponse before routing, even when a later
            // branch also calls onDataReady.
            if (listener != null) {
                listener.onResponse(request, p1);
            }
            // Failure routing matches prefixes without "?" and mirrors the success routing. An
            // itemcount failure goes straight to checkLocalData, and a getweight failure stops
            // after onResponse.
            if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activityStats2")) {
                checkLocalData();
            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/getgoal")) {
                checkServerData();
            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/chart/get")) {
                if (listener == null) {
                    return;
                }
                listener.onDataReady();

            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activity/minute/itemcount")) {
                checkLocalData();
            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "trink/status")) {
                if (listener == null) {
                    return;
                }
                listener.onDataReady();
            }
        }

        @Override
        @Deprecated
        public void onStringResult(NetworkRequest p0, String p1) {
        }

        @Override
        public boolean onMapResult(NetworkRequest request, HashMap<String, Object> map) {

            if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activityStats2?")) {
                checkLocalData();
            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/getgoal?")) {
                checkServerData();
            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/chart/get?")) {
                if (listener == null) {
                    return true;
                }
                listener.onDataReady();

            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activity/minute/itemcount?")) {
                // The helper receives this callback, so requests it starts report back here;
                // checkLocalData runs only when it returns true.
                if(dataSource.checkAndDownloadMinuteDataByDaytime3(timestamp, map, this)) {
                    checkLocalData();
                }
            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "trink/status?")) {
                if (listener == null) {
                    return true;
                }
                listener.onDataReady();
            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/getweight")) {

                LogUtil.debug(TAG, "onResponse data/getweight map is " + map.toString());
                Map<String, Object> dataMap = HelaCommonUtil.getMap(map, "data");
                ArrayList<Map<String, Object>> arrMapWeights = HelaCommonUtil.getList(dataMap,"weight");
                LogUtil.debug(TAG, "arrMapWeights.size is " + (arrMapWeights == null ? 0 : arrMapWeights.size()));
                // Each entry becomes WeightParaModel(mapWeight, 1) and is stored through
                // WeightRecordDao; a missing or empty list stores nothing but still ends in
                // onDataReady.
                if (arrMapWeights != null && arrMapWeights.size() > 0) {
                    for (Map<String, Object> mapWeight : arrMapWeights) {
                        WeightParaModel wpm = new WeightParaModel(mapWeight, 1);
                        LogUtil.debug(TAG, "wpm.timestamp is " + DateFormatUtil.formatDateTimeSeconds(wpm.getTime()));
                        WeightRecordDao.getInstance().insertWeight(wpm);
                    }
                }
                if (listener == null) {
                    return true;
                }
                listener.onDataReady();
            }
            return true;
        }

        @Override
        public boolean onHttpResponse(NetworkRequest p0, HttpResponse p1) {
            return false;
        }
    };

    private void requestDayRange() {
        if(dataSource != null) {
            int days = getDaysInPeriod(weekOffset);
            long startTime = getWeekStart(weekOffset);
            // The end is the window's last second: with 7 days it is startTime + 604799.
            long endTime = startTime + 24 * 3600 * days - 1;
            dataSource.fetchMinuteDataRange(startTime, endTime, networkCallback);
        }
    }

    private long getWeekStart(int weekOffset) {
        long weekStartTimestamp;

        weekStartTimestamp = DateFormatUtil.getWeekBegin(timestamp);
        // Positive offsets move back in time: offset 2 subtracts 1209600 seconds from the week
        // start of timestamp.
        weekStartTimestamp -= weekOffset * 7 * 24 * 3600;
        return weekStartTimestamp;
    }

    private void checkLocalData() {
        int days = getDaysInPeriod(weekOffset);
        long startTime = getWeekStart(weekOffset);
        long endTime = startTime + 24 * 3600 * days - 1;

        // A daily goal row for every day in the window moves on to day totals; fewer rows trigger
        // a goal request instead.
        if (DailyGoalDao.getInstance().countBetween(startTime, endTime) >= days) {
            checkServerData();
        } else {
            requestNextWeek();
        }
    }

    private int getDaysInPeriod(int weekOffset) {
        int days = 7;
        if (weekOffset == 0) {
            // For the current week the day count comes from
            // DateFormatUtil.getDayOfWeek(timestamp), so the window stops at that day; earlier
            // weeks always have 7.
            days = DateFormatUtil.getDayOfWeek(timestamp);
        }
        return days;
    }

    private void checkServerData() {
        ClingDatabase db = ClingDatabase.getInstance();
        int days = getDaysInPeriod(weekOffset);
        long startTime = getWeekStart(weekOffset);
        long endTime = startTime + 24 * 3600 * days;
        int localDays = db.countDayTotalsBetween(startTime, endTime);

        // Day totals are downloaded when downloading is allowed or when local rows cover fewer
        // days than the window; only when neither holds does the listener get onDataReady
        // directly.
        if(HelaCommonUtil.isDownloadAllowed() || localDays < days) {
            requestRange();
        } else {
            if(listener != null) {
                listener.onDataReady();
            }
        }
    }


    private void requestNextWeek() {
        if(dataSource != null) {
            // The goal request starts 7 days after the window start and passes 1 to requestGoal.
            long weekStart = getWeekStart(weekOffset) + 86400 * 7;
            dataSource.requestGoal(weekStart, 1, networkCallback);
        }
    }

    private void requestRange() {
        if(dataSource != null) {
            int days = getDaysInPeriod(weekOffset);
            long startTime = getWeekStart(weekOffset);
            long endTime = startTime + 24 * 3600 * days - 1;
            dataSource.downloadDayTotalData(startTime, endTime, 0, networkCallback);
        }
    }

    private void requestWeekWeight() {
        if(dataSource != null) {
            int days = getDaysInPeriod(weekOffset);
            long startTime = getWeekStart(weekOffset);
            long endTime = startTime + 24 * 3600 * days - 1;
            LogUtil.debug(TAG,"SportsDataUtil getWeekWeight starttime %s, endtime %s ",
                    DateFormatUtil.formatDateTimeSeconds(startTime),
                    DateFormatUtil.formatDateTimeSeconds(endTime));
            dataSource.requestWeightData(startTime, endTime, networkCallback);
        }
    }

    /**
     * Without a dataSource every request step returns without sending, so the chain ends silently.
     */
    public void loadData() {
        if(dataType == 13) {
            requestDayRange();
        } else if(dataType == 16) {
            requestWeekWeight();
        } else {
            checkLocalData();
        }
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setDataSource(HelaDataRequest dataSource) {
        this.dataSource = dataSource;
    }

    public void setListener(SportsDataListener listener) {
        this.listener = listener;
    }

    public void setWeekOffset(int i) {
        weekOffset = i;
    }

    public interface SportsDataListener {
        void onResponse(NetworkRequest request, Object object);

        void onDataReady();
    }
}
