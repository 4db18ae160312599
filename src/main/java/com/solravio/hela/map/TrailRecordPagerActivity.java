/*
 * Shows one recorded trail activity as a map tab plus pager tabs for details, splits and trends,
 * and picks which tabs exist from the trail type in the launching intent. onCreate reads the
 * intent extras, wires the tab headers and builds the pages. When onMapSetupComplete runs,
 * loadTask reads the sport record and GPS points in the background and either draws them or asks
 * the server through requestManager; the server's replies come back to dataCallback. GPS points
 * pass through parseGpsResponse or the database, then computeSpeeds and buildMilestones. The
 * resulting gpsPoints and milestones fields are shared by the map overlays, the statistics panel,
 * RecordDetailsView and TrackListView, with the background pass and the GPS reply handling
 * serialised on dataLock.
 */
package com.solravio.hela.map;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.solravio.hela.R;
import com.solravio.hela.adapter.ListPagerAdapter;
import com.solravio.hela.baseview.HelaBaseView;
import com.solravio.hela.baseview.HelaChartView;
import com.solravio.hela.baseview.HelaViewPager;
import com.solravio.hela.baseview.ListViewEmbedScrollView;
import com.solravio.hela.baseview.NavigationBarView;
import com.solravio.hela.baseview.TrailRecordTrendView;
import com.solravio.hela.util.AnimationHelper;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.GlobalCache;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.ImageLoader;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.baseactivity.HelaMapBaseActivity;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.db.gps.GpsDataDb;
import com.tortavia.clingsdk.db.gps.TrailRecordDao;
import com.tortavia.clingsdk.model.ClingAddressModel;
import com.tortavia.clingsdk.model.LocationPoint;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.SportRecord;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.SessionState;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * The constructor only sets defaults and builds the listeners, loadTask and dataCallback. onCreate
 * then overwrites the record identity (beginTime, endTime, trailType, userId, gpsId) from the
 * launching intent, so none of those objects may read that state before onCreate has run.
 */
public class TrailRecordPagerActivity extends HelaMapBaseActivity {
    private static final String TAG = "TrailRecordPagerActivity";
    private final int tabTrackIndex = ViewPageTrailTrack;
    private final int tabDetailsIndex = ViewPageRecordDetails;
    private final int tabPaceIndex = ViewPageRecordPace;
    private MapStatisticsView statisticsPanel;
    /**
     * Starts true and is flipped on every tap of the statistics panel. animateArrow receives its
     * negation, so the first tap slides the panel down by its bottom height and the next tap
     * slides it back to 0.
     */
    private boolean isPanelExpanded;
    /**
     * Toggled through the statistics panel's MarkLocateListener. It is passed with the current
     * zoom to applyZoomVisibility on each camera change of either map, and to applyVisibilityAll
     * by refreshViews.
     */
    private boolean locateEnabled;
    private RelativeLayout trackMapLayout;
    private TrailRecordTrendView trendView = null;
    private HelaViewPager pager;
    private List<View> pageViews;
    private RecordDetailsView recordDetailsView;
    private TrackListView trackListView;
    private RelativeLayout trackTitleLayout;
    private RelativeLayout detailsTitleLayout;
    private RelativeLayout paceTitleLayout;
    private RelativeLayout trendTitleLayout;
    private TextView trackTitleText;
    private TextView detailsTitleText;
    private TextView paceTitleText;
    private TextView trendTitleText;
    private View trackIndicator;
    private View detailsIndicator;
    private View paceIndicator;
    private View trendIndicator;
    private RelativeLayout trendLayout;
    private int userId;
    /**
     * Stays 0 unless onCreate finds a positive id in the intent or falls back to the cached
     * current record's gpsId. Together with userId it keys the server response cache read by
     * getContentMap and written by putContentMap.
     */
    private int gpsId;
    private boolean isMetric;
    private int pageIndex;
    private long beginTime;
    private long endTime;
    /**
     * String used as the monitor that serialises loadTask's background pass and dataCallback's
     * handling of GPS replies, since both of them rewrite and process gpsPoints.
     */
    private String dataLock;
    /**
     * Raw track points for this record, filled from the server map by parseGpsResponse or from the
     * database, and replaced wholesale by onTracePointsReady; null until one of them runs.
     */
    ArrayList<ClingAddressModel> gpsPoints;
    /**
     * Split points built from gpsPoints by buildMilestones, or from minute data by
     * RecordDetailsView.refreshData for trail types 4002, 5002 and 7002. The map markers,
     * statistics panel, details page and split list all read them.
     */
    ArrayList<ClingAddressModel> milestones;
    /**
     * Average heart rate, total steps and active minutes. loadTask and parseGpsResponse overwrite
     * them, and RecordDetailsView prefers them over the record's own values when mnTotalSteps is
     * positive.
     */
    public int mnHeartrate;
    public int mnTotalSteps;
    public long mlActiveMinutes;
    private int navFrom;
    /**
     * Row maps handed once to TrackListAdapter. setupTrackAdapterArrList clears and refills this
     * same list, and that is what lets later refreshes rely on notifyDataSetChanged.
     */
    private ArrayList<Map<String, Object>> trackRows;
    /**
     * Numeric activity type from the intent. Its ranges pick which tabs and pages exist, which
     * pace rule and labels apply, and whether steps, heart rate and speed are shown.
     */
    private int trailType;
    private View.OnClickListener tabClickListener;
    private GoogleMap.OnCameraChangeListener googleCameraListener;
    private AMap.OnCameraChangeListener amapCameraListener;
    /**
     * One-shot background load started from onMapSetupComplete. An AsyncTask instance can execute
     * only once, and a second execute call on it throws IllegalStateException.
     */
    AsyncTask<Object, Integer, Void> loadTask;
    private final int requestLimit;
    private NetworkCallback dataCallback;
    /**
     * The tab click listener passes the same numbers 0, 1 and 2 to setCurrentItem for the details,
     * pace and trend tabs, in the order initPages adds those pages when all three exist.
     */
    public static final int ViewPageTrailTrack = 0x0;
    public static final int ViewPageRecordDetails = 0x1;
    public static final int ViewPageRecordPace = 0x2;

    public TrailRecordPagerActivity() {
        super();
        this.statisticsPanel = null;
        this.isPanelExpanded = true;
        // Default user from the session; onCreate replaces it only when the intent carries a
        // positive user id. isSessionType(userId) later chooses between database-backed loading
        // and loading from the server cache.
        this.userId = SessionState.getInstance().getSettingValue();
        this.gpsId = 0;
        this.pageIndex = 0;
        this.beginTime = 0;
        this.endTime = 0;
        this.dataLock = "adapter_lock";
        this.isMetric = true;
        this.gpsPoints = null;
        this.milestones = null;
        this.mnHeartrate = 0;
        this.mnTotalSteps = 0;
        this.mlActiveMinutes = 0;
        this.navFrom = 0;
        this.trackRows = null;
        this.trailType = 0;
        // Switches between the map and the pager. The track tab shows the map layout and hides the
        // pager; any other tab selects a pager page and hides the map. The chosen tab's text turns
        // white and the others gray.
        this.tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View argument0) {
                final long lCurrTime = System.currentTimeMillis() / 1000l;
                // All four indicators are hidden first so that each branch only has to show its
                // own, which leaves exactly one visible. A click on a view with none of the four
                // ids leaves all of them hidden.
                TrailRecordPagerActivity.this.trackIndicator.setVisibility(8);
                TrailRecordPagerActivity.this.detailsIndicator.setVisibility(8);
                TrailRecordPagerActivity.this.paceIndicator.setVisibility(8);
                TrailRecordPagerActivity.this.trendIndicator.setVisibility(8);
                // Only the layout visibility changes here. The pager keeps its current item, so
                // coming back to a pager tab shows whatever that tab selects.
                if (argument0.getId() == R.id.Rlay_mapdetailpager_pagertitle_track) {
                    TrailRecordPagerActivity.this.trackMapLayout.setVisibility(0);
                    TrailRecordPagerActivity.this.pager.setVisibility(8);
                    TrailRecordPagerActivity.this.trackTitleText.setTextColor(TrailRecordPagerActivity.this
                            .getResources().getColor(R.color.white));
                    TrailRecordPagerActivity.this.trackIndicator.setVisibility(View.VISIBLE);
                    TrailRecordPagerActivity.this.detailsTitleText.setTextColor(TrailRecordPagerActivity.this
                            .getResources().getColor(R.color.tortavia_comment_gray));
                    TrailRecordPagerActivity.this.paceTitleText.setTextColor(TrailRecordPagerActivity.this
                            .getResources().getColor(R.color.tortavia_comment_gray));
                    TrailRecordPagerActivity.this.trendTitleText.setTextColor(TrailRecordPagerActivity.this
                            .getResources().getColor(R.color.tortavia_comment_gray));
                }
                else if (argument0.getId() == R.id.Rlay_mapdetailpager_pagertitle_details) {
                    // RecordDetailsView is always the first page that initPages adds, so it sits
                    // at position 0.
                    TrailRecordPagerActivity.this.pager.setCurrentItem(0x0);
                    TrailRecordPagerActivity.this.trackTitleText.setTextColor(TrailRecordPagerActivity.this
                            .getResources().getColor(R.color.tortavia_comment_gray));
                    TrailRecordPagerActivity.this.detailsTitleText.setTextColor(TrailRecordPagerActivity.this
                            .getResources().getColor(R.color.white));
                    TrailRecordPagerActivity.this.paceTitleText.setTextColor(TrailRecordPagerActivity.this
                            .getResources().getColor(R.color.tortavia_comment_gray));
                    TrailRecordPagerActivity.this.trendTitleText.setTextColor(TrailRecordPagerActivity.this
                            .getResources().getColor(R.color.tortavia_comment_gray));
                    TrailRecordPagerActivity.this.detailsIndicator.setVisibility(View.VISIBLE);
                    TrailRecordPagerActivity.this.trackMapLayout.setVisibility(8);
                    TrailRecordPagerActivity.this.pager.setVisibility(View.VISIBLE);
                }
                else if (argument0.getId() == R.id.Rlay_mapdetailpager_pagertitle_pace) {
                    // Position 1 is TrackListView only when initPages added it. For trail types
                    // 4003 to 4007, 5003 to 5007 and 7003 to 7007 the pace tab is hidden and that
                    // page is never built.
                    TrailRecordPagerActivity.this.pager.setCurrentItem(0x1);
                    TrailRecordPagerActivity.this.trackTitleText.setTextColor(TrailRecordPagerActivity.this
                            .getResources().getColor(R.color.tortavia_comment_gray));
                    TrailRecordPagerActivity.this.detailsTitleText.setTextColor(TrailRecordPagerActivity.this
                            .getResources().getColor(R.color.tortavia_comment_gray));
                    TrailRecordPagerActivity.this.paceTitleText.setTextColor(TrailRecordPagerActivity.this
                            .getResources().getColor(R.color.white));
                    TrailRecordPagerActivity.this.trendTitleText.setTextColor(TrailRecordPagerActivity.this
                            .getResources().getColor(R.color.tortavia_comment_gray));
                    TrailRecordPagerActivity.this.paceIndicator.setVisibility(View.VISIBLE);
                    TrailRecordPagerActivity.this.trackMapLayout.setVisibility(8);
                    TrailRecordPagerActivity.this.pager.setVisibility(View.VISIBLE);
                }
                else if (argument0.getId() == R.id.Rlay_mapdetailpager_pagertitle_trend) {
                    TrailRecordPagerActivity.this.pager.setCurrentItem(0x2);
                    TrailRecordPagerActivity.this.trackTitleText.setTextColor(TrailRecordPagerActivity.this
                            .getResources().getColor(R.color.tortavia_comment_gray));
                    TrailRecordPagerActivity.this.detailsTitleText.setTextColor(TrailRecordPagerActivity.this
                            .getResources().getColor(R.color.tortavia_comment_gray));
                    TrailRecordPagerActivity.this.paceTitleText.setTextColor(TrailRecordPagerActivity.this
                            .getResources().getColor(R.color.tortavia_comment_gray));
                    TrailRecordPagerActivity.this.trendTitleText.setTextColor(TrailRecordPagerActivity.this
                            .getResources().getColor(R.color.white));
                    TrailRecordPagerActivity.this.trendIndicator.setVisibility(View.VISIBLE);
                    TrailRecordPagerActivity.this.trackMapLayout.setVisibility(8);
                    TrailRecordPagerActivity.this.pager.setVisibility(View.VISIBLE);
                }
                final long lLastTime = System.currentTimeMillis() / 1000l;
            }
        };
        // Both camera listeners pass the new zoom and the current locateEnabled flag to
        // applyZoomVisibility, so the same visibility rule runs on each camera move of whichever
        // map is active.
        this.googleCameraListener = new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(final CameraPosition argument0) {
                float curZoom = argument0.zoom;
                applyZoomVisibility(locateEnabled, curZoom);
            }
        };
        this.amapCameraListener = new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(com.amap.api.maps.model.CameraPosition cameraPosition) {
                float curZoom = cameraPosition.zoom;
                applyZoomVisibility(locateEnabled, curZoom);
            }

            // Nothing more is done when an AMap camera move finishes, because the per-change
            // callback above already applies the rule.
            @Override
            public void onCameraChangeFinish(com.amap.api.maps.model.CameraPosition cameraPosition) {

            }
        };
        // Background pass: read the sport record, decide whether the local or cached GPS data is
        // complete, and ask the server only when it is not. onLoadFinished then draws whatever
        // gpsPoints holds.
        this.loadTask = new AsyncTask() {
            protected Void loadInBackground(final Object... argument0) {
                final ClingDatabase gpsDB = ClingDatabase.getInstance();
                // Looks the record up by beginTime. When the DAO has nothing and the globally
                // cached current record is non-null, that cached record is used instead.
                SportRecord tSportRecord = TrailRecordDao.getTrailRecordDetail(beginTime,0);
                if ((tSportRecord == null) && (GlobalCache.getInstance().currentInfo != tSportRecord)) {
                    tSportRecord = GlobalCache.getInstance().currentInfo;
                }
                int nCount = 0;
                if (tSportRecord != null) {
                    // A quarter of the record's span, used below as the point count that a
                    // database track must exceed. Example: startTime 1000 and endTime 2800 give
                    // 450, so 451 or more stored points count as complete. A negative span is
                    // clamped to 0.
                    nCount = (int) (tSportRecord.endTime - tSportRecord.startTime) / 0x4;
                }
                if (nCount < 0) {
                    nCount = 0;
                }
                if (tSportRecord != null) {
                    // Totals from the record seed the public counters. For non-session users
                    // parseGpsResponse overwrites them right afterwards with values from the
                    // cached server map.
                    mnTotalSteps = tSportRecord.totalSteps;
                    mnHeartrate = tSportRecord.avgHeartRate;
                    mlActiveMinutes = tSportRecord.activeMinutes;
                }
                // Non-session users parse the server response cached under userId and gpsId, so a
                // reply from an earlier visit is reused without a new request.
                if (!HelaCommonUtil.isSessionType(userId)) {
                    Map mapGps = getContentMap(userId, gpsId);
                    parseGpsResponse(mapGps);
                }
                synchronized (dataLock) {
                    // Runs under the lock so that a network reply cannot rewrite gpsPoints while
                    // it is being reloaded or processed.
                    loadGpsData(beginTime);
                    ArrayList arrlistGPS = null;
                    // Two early exits skip the server request: a non-session user with any points,
                    // or a session user whose stored track is longer than nCount and whose step
                    // total is positive. onLoadFinished still draws the points in both cases.
                    if (gpsPoints != null && gpsPoints.size() > 0) {
                        if (!HelaCommonUtil.isSessionType(userId)) {
                            return null;
                        }
                        arrlistGPS = (ArrayList) AppUtils.cloneValue(gpsDB.getGpsPoints(beginTime));
                        if ((arrlistGPS != null) && (arrlistGPS.size() > nCount) && (mnTotalSteps > 0)) {
                            return null;
                        }
                    }
                    if (gpsPoints == null) {
                        LogUtil.debug(TAG, "addr list is null");
                    }
                    else {
                        LogUtil.debug(TAG, "addr list size=%d", gpsPoints.size());
                    }
                    if (arrlistGPS == null) {
                        LogUtil.debug(TAG, "db list is null");
                    }
                    else {
                        LogUtil.debug(TAG, "db list size=%d", arrlistGPS.size());
                    }
                    LogUtil.debug(TAG, "step=%d", mnTotalSteps);
                    // Reached when the data is missing or judged incomplete. The request uses the
                    // record's own start, end and gpsId, and its reply arrives at dataCallback
                    // rather than in this task.
                    if (requestManager != null && tSportRecord != null) {
                        requestManager.requestGpsDataSet(tSportRecord.startTime, tSportRecord.endTime, tSportRecord.gpsId, userId, dataCallback);
                    }
                    return null;
                }
            }

            // Runs on the UI thread through onPostExecute. The pageViews size check requires the
            // details page plus at least one more page before the page views are refreshed.
            protected void onLoadFinished(final Void argument0) {
                if ((gpsPoints != null) && (gpsPoints.size() > 0)) {
                    refreshViews();
                    if ((pageViews != null) && (pageViews.size() >= 2)) {
                        recordDetailsView.refreshData(beginTime);
                        if (trackListView != null) {
                            trackListView.refreshAdapter(beginTime);
                        }
                        if (trendView != null) {
                            trendView.setBeginTimestamp(beginTime);
                        }
                    }
                }
            }

            // The task is declared raw, so these two overrides forward to the typed helpers above.
            @Override
            protected Object doInBackground(Object[] argument0) {
                return loadInBackground(argument0);
            }

            @Override
            protected void onPostExecute(Object argument0) {
                onLoadFinished((Void)argument0);
            }
        };
        this.requestLimit = 0xa;
        // One callback serves every request made from this activity. Each handler tells the
        // replies apart by the prefix of argument0.filePath after the server base URL.
        this.dataCallback = new NetworkCallback() {
            @Override
            public void onFailure(final NetworkRequest argument0, final Object argument1) {
                showError(argument1);
                // Every failure shows an error. Only a failure whose path starts with
                // data/gps/set?access_token after the server base URL also closes the activity
                // with goBack.
                if (argument0.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/set?access_token")) {
                    goBack();
                }
            }

            @Override
            @Deprecated
            public void onStringResult(final NetworkRequest argument0, final String argument1) {
            }

            @Override
            public boolean onHttpResponse(final NetworkRequest argument0, final HttpResponse argument1) {
                return false;
            }

            @Override
            public boolean onMapResult(final NetworkRequest argument0, final HashMap<String, Object> argument1) {
                // This check must stay ahead of the plain data/gps/get check below. Both prefixes
                // match such a path, and the later branch would otherwise take the GPS reply and
                // only refresh calories.
                if (argument0.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/get?access_token")) {
                    LogUtil.debug(TAG, "onResponse data/gps/get map is " + argument1.toString());
                    if (argument1 != null) {
                        synchronized (dataLock) {
                            parseGpsResponse(argument1);
                            // Only a reply that yields at least one point is stored and drawn; a
                            // reply without points leaves the map as it was.
                            if ((gpsPoints != null) && (gpsPoints.size() > 0)) {
                                final SportRecord tSportRecord = GlobalCache.getInstance().currentInfo;
                                final int nGpsId = (tSportRecord != null) ? tSportRecord.gpsId : 0;
                                final long lStartTime = (tSportRecord != null) ? tSportRecord.startTime : 0;
                                final ClingDatabase gpsDb = ClingDatabase.getInstance();
                                // Session users save the points in the database under the cached
                                // current record's gpsId and start time, so loadGpsData below
                                // reloads them from there. Other users cache the raw reply under
                                // userId and gpsId and sort the points by timestamp.
                                if (HelaCommonUtil.isSessionType(userId)) {
                                    if (tSportRecord != null) {
                                        gpsDb.saveGpsPoints(nGpsId, (int) lStartTime, gpsPoints);
                                    }
                                }
                                else {
                                    putContentMap(userId, gpsId, argument1);
                                    if (gpsPoints != null) {
                                        Collections.sort(gpsPoints, new ClingAddressModel.TimestampComparator());
                                    }
                                }
                                loadGpsData(beginTime);
                                // The refresh is posted to the UI thread and repeats the same
                                // steps as onLoadFinished.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshViews();
                                        if ((pageViews != null) && (pageViews.size() >= 2)) {
                                            recordDetailsView.refreshData(beginTime);
                                            if (trackListView != null) {
                                                trackListView.refreshAdapter(beginTime);
                                            }
                                            if (trendView != null) {
                                                trendView.setBeginTimestamp(beginTime);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
                else if (argument0.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/get")) {
                    dismissProgress();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SportRecord currentRecord = null;
                            currentRecord = TrailRecordDao.getTrailRecord(beginTime,0);
                            if (currentRecord == null) {
                                currentRecord = GlobalCache.getInstance().currentInfo;
                            }
                            if (currentRecord != null) {
                                statisticsPanel.setCalories(getCalories(currentRecord));
                            }
                            if (recordDetailsView != null) {
                                recordDetailsView.refreshData(beginTime);
                            }
                        }
                    });
                }
                else if (argument0.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activityStats2")) {
                    dismissProgress();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ((trailType == 0xfa2) || (trailType == 0x138a) || (trailType == 0x1b5a)) {
                                if (trackListView != null) {
                                    recordDetailsView.refreshData(beginTime);
                                }
                                if (trackListView != null) {
                                    trackListView.refreshAdapter(beginTime);
                                }
                                if (trendView != null) {
                                    trendView.setBeginTimestamp(beginTime);
                                }
                            }
                        }
                    });
                }
                // This handler returns false whichever branch ran.
                return false;
            }

            @Override
            public void onBytesResult(final NetworkRequest argument0, final Object argument1) {
            }
        };
    }

    /**
     * Returns the record's overall pace as time per 1000 distance units, capped at 2400. The
     * record's stored pace wins only when it is positive and not slower than the computed run
     * pace, and it is dropped when the sample span is shorter than the record's span.
     */
    private long computePace(SportRecord tsim, ArrayList<ClingAddressModel> arrlistSample) {
        long lPace0 = (long) tsim.pace;
        long lPaceRun0 = 1200l;
        long lPaceTotal0 = 1200l;
        LogUtil.debug(TAG, "tracking pace (pace0) = " + lPace0);
        LogUtil.debug(TAG, "tracking runtime (pace0) = " + tsim.runTime);
        LogUtil.debug(TAG, "tracking totaltime (pace0) = " + (tsim.endTime - tsim.startTime));

        // lActualDuration narrows to the span between the first and last sample when that span is
        // positive and shorter than the record's. Any distance then zeroes the stored pace so that
        // it cannot override the narrowed figure.
        long lDuration = tsim.endTime - tsim.startTime;
        long lActualDuration = lDuration;
        if (arrlistSample != null && arrlistSample.size() > 1) {
            ClingAddressModel firstPoint = (ClingAddressModel)arrlistSample.get(0);
            ClingAddressModel lastPoint = (ClingAddressModel)arrlistSample.get(arrlistSample.size() - 1);

            long duration = lastPoint.timestamp - firstPoint.timestamp;
            LogUtil.debug(TAG, "tracking pace duration (total=%d, sports=%s)",lDuration,duration);
            if (duration > 0 && duration < lDuration) {
                lActualDuration = duration;
                if (tsim.runDistance > 0 || tsim.distance > 0) {
                    lPace0 = 0l;
                }
            }
        }

        // Example: lActualDuration 1800 and runDistance 6000 give 1000*1800/6000 = 300. A stored
        // pace of 280 replaces it; a stored pace of 320 does not.
        if (tsim.runDistance != 0.0f && (lPace0 <= 0l || tsim.runDistance > 0)) {
            lPaceRun0 = (long)((1000l * lActualDuration) / tsim.runDistance);
            if (lPace0 > 0l && lPace0 <= lPaceRun0) {
                lPaceRun0 = lPace0;
            }

            LogUtil.debug(TAG, "tracking pace (run0) = " + lPaceRun0);
        }

        // With distance 5000 the total pace is 1000*1800/5000 = 360, and the run pace of 300 stays
        // because it is not larger. A run pace of 0 or less is always replaced by the total pace.
        if (tsim.distance != 0.0f && (lPaceRun0 <= 0l || tsim.distance > 0)) {
            lPaceTotal0 = (long)((1000l * lActualDuration) / tsim.distance);
            if (lPaceRun0 <= 0l || lPaceRun0 > lPaceTotal0) {
                lPaceRun0 = lPaceTotal0;
            }

            LogUtil.debug(TAG, "tracking pace (total0) = " + lPaceRun0);
        }
        else {
            // Reached when distance is 0, or negative while the run pace is positive. The result
            // is then 1200, whatever run pace was computed above.
            lPaceRun0 = 1200l;
        }

        if (lPaceRun0 <= 0l) {
            lPaceRun0 = 0l;
        }

        // For trail types 4000 to 4002, 5000 to 5002 and 7000 to 7002 the record's stored pace
        // replaces all of the above. It still passes through the 2400 cap below.
        if (trailType == 4000 || trailType == 4001 || trailType == 4002 || trailType == 5000 || trailType == 5001
                || trailType == 5002 || trailType == 7000 || trailType == 7001 || trailType == 7002)
        {
            lPaceRun0 = (long)tsim.pace;
        }

        // 2400 is the same ceiling that buildMilestones applies to split paces. RecordDetailsView
        // shows a velocity of 0 for a pace at this ceiling.
        if (lPaceRun0 > 2400l) {
            lPaceRun0 = 2400l;
        }

        return lPaceRun0;
    }

    // Starts from the last sample and scans from index 1 for the largest (or smallest) positive pace.
    private ClingAddressModel findSample(final ArrayList<ClingAddressModel> sample1, final boolean usenMax) {
        // The last sample seeds the search even when its pace is 0. In minimum mode a seed pace of
        // 0 is never replaced, because no positive pace is below it, so the last sample is
        // returned. Index 0 is never examined by the scan. A null or empty list gives null.
        final ArrayList<ClingAddressModel> samples = sample1;
        final boolean nMaxMin = usenMax;
        if (samples == null) {
            return null;
        }
        ClingAddressModel targetSample = null;
        int nLen = samples.size();
        if (nLen > 0) {
            targetSample = (ClingAddressModel) samples.get(nLen - 1);
            long nTargetValue = targetSample.pace;
            if (nLen > 1) {
                int nIndex = 1;
                while (nIndex < samples.size()) {
                    ClingAddressModel sample2 = (ClingAddressModel) samples.get(nIndex);
                    if (sample2.pace > 0l && (nMaxMin ? sample2.pace > nTargetValue : sample2.pace < nTargetValue)) {
                        nTargetValue = sample2.pace;
                        targetSample = sample2;
                    }
                    nIndex = (nIndex + 1);
                }
            }
        }
        return targetSample;
    }

    /**
     * Shows the progress indicator before asking for the minute data between the two times.
     * dataCallback hides it in its data/gps/get and activityStats2 branches.
     */
    private void requestTrailData(final long lBeginTime, final long lEndTime) {
        showProgress();
        requestManager.fetchMinuteDataRange( lBeginTime, lEndTime, dataCallback);
    }

    /**
     * Builds a marker view for one milestone and adds it to whichever map is active. markerType 0
     * draws the start icon, 2 the end icon, and any other value shows the pace argument as text;
     * addMarkers passes milestoneNum there.
     */
    private void addMarker(final ClingAddressModel bindObject, final int pace, final int markerType) {
        final ClingAddressModel address = bindObject;
        final int nPaceFlag = markerType;
        final Object markerObject = bindObject;
        if (markerObject != null) {
            final View markerView = this.getLayoutInflater().inflate(R.layout.view_map_alarm_connection_address, null);
            final TextView textView = (TextView) markerView.findViewById(R.id.Txtv_Map_Alarm_Connection_Address);
            // Formatted with Locale.US so the label always uses ASCII digits.
            textView.setText(String.format(Locale.US, "%d", pace));
            // refreshNotifyEnabled picks Google Maps when true and AMap when false. The same
            // switch decides the latitude offset below and the LatLng type built in toLatLngArray.
            final Object mapObject = HelaCommonUtil.refreshNotifyEnabled() ? googleMap : aMap;
            ImageView imageView = (ImageView) markerView.findViewById(R.id.Imgv_Map_Alarm_Connection_Address);
            if (nPaceFlag == 0) {
                textView.setVisibility(8);
                imageView.setImageResource(R.drawable.clingtrink_map_startpoint_3x);
                imageView.setVisibility(View.VISIBLE);
                final double lat = address.latitude;
                final double lng = address.longitude;
            }
            else if (nPaceFlag == 2) {
                textView.setVisibility(8);
                imageView.setImageResource(R.drawable.clingtrink_map_endpoint_3x);
                imageView.setVisibility(View.VISIBLE);
            }
            else {
                imageView.setVisibility(8);
                // Numbered markers drop the text margins so that the label sits flush in the
                // marker view.
                final LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams)textView.getLayoutParams();
                layoutparams.setMargins(0, 0, 0, 0);
                textView.setLayoutParams(layoutparams);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The marker is placed slightly south of the point: 5e-06 degrees of latitude
                    // on Google Maps and 5e-05 on AMap.
                    double tLat = 0;
                    if (HelaCommonUtil.refreshNotifyEnabled()) {
                        tLat = (address.latitude - 5e-06);
                    }else {
                        tLat = (address.latitude - 5e-05);
                    }

                    // The last argument is true only for start and end markers.
                    Object orign = addViewMarker(mapObject, markerView, tLat,
                                                    address.longitude, (nPaceFlag == 0 || nPaceFlag == 2)
                            );
                    // On AMap the milestone model is attached to the marker. Start and end markers
                    // get z-index 4 so that they draw above overlays with a lower z-index.
                    if(orign instanceof Marker) {
                        Marker marker = (Marker)orign;
                        marker.setObject(address);
                        if(nPaceFlag == 0 || nPaceFlag == 2)
                            marker.setZIndex(4);
                    }else if(orign instanceof com.google.android.gms.maps.model.Marker){
                        com.google.android.gms.maps.model.Marker googleShape = (com.google.android.gms.maps.model.Marker)orign;
                    }
                }
            });
        }
    }

    /**
     * When isUp is true the view slides to yEnd and the up arrow appears once the 500 ms animation
     * ends; otherwise the view slides back to 0 and gets the down arrow. The icon changes only
     * after the animation finishes.
     */
    private void animateArrow(boolean isUp, View view, float yEnd) {
        if (isUp) {
            AnimationHelper.translateYWithCallback(view, yEnd,
                    500, new AnimationHelper.AnimationEndListener() {
                        @Override
                        public void onFinished(Animator animator) {
                            statisticsPanel.setUpDownImageViewResid(R.drawable.uparrowblue_3x);
                        }
                    });
        } else {
            AnimationHelper.translateYWithCallback(view, 0F,
                    500, new AnimationHelper.AnimationEndListener() {
                        @Override
                        public void onFinished(Animator animator) {
                            statisticsPanel.setUpDownImageViewResid(R.drawable.downarrowblue_3x);
                        }
                    });
        }
    }

    /**
     * Builds the pager pages in a fixed order: details first, then the pace list, then the trend
     * view. Each of the last two is added only for certain trail types, so page positions shift
     * when one is left out.
     */
    private void initPages() {
        this.pageViews = new ArrayList();
        // The details page is always added and filled at once, before any GPS data is loaded, so
        // at first it shows record-level values only.
        this.recordDetailsView = new RecordDetailsView(this, null);
        this.recordDetailsView.refreshData(this.beginTime);
        this.pageViews.add(this.recordDetailsView);
        final RelativeLayout layoutPace = (RelativeLayout) this
                .findViewById(R.id.Rlay_mapdetailpager_pagertitle_pace);
        // Types 4003 to 4007, 5003 to 5007 and 7003 to 7007 get no pace tab and no TrackListView.
        // trackListView then stays null, and the refresh paths check for that before using it.
        if ((this.trailType >= 0xfa3 && this.trailType <= 0xfa7) || (this.trailType >= 0x138b && this.trailType <= 0x138f)
               || (this.trailType >= 0x1b5b && this.trailType <= 0x1b5f)) {
            layoutPace.setVisibility(8);
        }
        else {
            layoutPace.setVisibility(0);
            this.trackListView = new TrackListView(this, null);
            this.trackListView.refreshAdapter(this.beginTime);
            this.pageViews.add(this.trackListView);
        }
        // Types 4000 to 4007, 5000 to 5007 and 7000 to 7007 get the trend tab and page; for all
        // other types trendView stays null.
        if ((this.trailType >= 0xfa0 && this.trailType <= 0xfa7) || (this.trailType >= 0x1388 && this.trailType <= 0x138f)
                || (this.trailType >= 0x1b58 && this.trailType <= 0x1b5f)) {
            this.trendLayout.setVisibility(View.VISIBLE);
            this.trendView = new TrailRecordTrendView(this, null);
            this.trendView.setBeginTimestamp(this.beginTime);
            this.pageViews.add(this.trendView);
            this.trendView.setOnHrChartClickListener(new TrailRecordTrendView.HrChartClickListener() {
                @Override
                public void onHrChartClick() {
                    LogUtil.debug(TAG, "OnHrChartClick");
                    Bundle arguments = new Bundle();
                    arguments.putLong("trailbegintime", beginTime);
                }
            });
        }
        else {
            this.trendLayout.setVisibility(8);
        }
        // Swiping is disabled, so pages change only through the tab headers.
        this.pager.setAdapter(new TrailPagerAdapter(this.pageViews));
        this.pager.setScrollable(false);
    }

    /**
     * Old markers and lines are cleared first so that repeated refreshes do not stack overlays.
     * The rectangle passed with the polyline has a 230 dp bottom inset, against mapPadding on the
     * other three sides.
     */
    private void refreshViews() {
        this.clearOverlays();
        // The current gpsPoints and milestones fields are passed in, so onTracePointsReady must
        // have filled them before this runs for the route and markers to appear.
        this.drawTrackRoute(this.gpsPoints);
        this.addMarkers(this.milestones);
        this.applyVisibilityAll(locateEnabled, true);
        this.moveToBounds(this.toLatLngArray(this.gpsPoints), new Rect(this.mapPadding, this.mapPadding, this.mapPadding,
                HelaCommonUtil.dpToPx(230.0f)));
        // Statistics come last because they read milestones for the fastest and slowest split
        // paces.
        this.updateStatistics(this.milestones);
    }

    /**
     * Reads the GPS points stored for lBeginTime, passes them through AppUtils.cloneValue, and
     * hands the result to processTrackPoints before returning it.
     */
    private ArrayList<ClingAddressModel> retrySignInAfterDelay(final long lBeginTime) {
        ArrayList arrlistSteps = null;
        final long lStart = System.currentTimeMillis() / 1000l;
        LogUtil.debug(TAG, "getGpsInfoList beginTime = " + lStart);
        arrlistSteps = ClingDatabase.getInstance().getGpsPoints(lBeginTime);
        arrlistSteps = (ArrayList) AppUtils.cloneValue(arrlistSteps);
        processTrackPoints(arrlistSteps);
        final long lLast = System.currentTimeMillis() / 1000l;
        return arrlistSteps;
    }

    /**
     * Trail types 4002 to 4007, 5002 to 5007 and 7002 to 7007 have no track tab (see onCreate), so
     * no GPS processing is done for them.
     */
    private void loadGpsData(final long lTime) {
        if ((this.trailType >= 0xfa2 && this.trailType <= 0xfa7) || (this.trailType >= 0x138a && this.trailType <= 0x138f)
                || (this.trailType >= 0x1b5a && this.trailType <= 0x1b5f)) {
            return;
        }
        // Session users reload the points from the database. Other users process the points that
        // parseGpsResponse has already put in gpsPoints.
        if(HelaCommonUtil.isSessionType(this.userId)) {
            this.gpsPoints = this.retrySignInAfterDelay(lTime);
            return;
        }else {
            processTrackPoints(this.gpsPoints);
        }
    }

    /**
     * Reads the "data" sub-map of a server reply. Session users keep any positive counters they
     * already have, while other users always take the reply's values. GPS entries are appended to
     * gpsPoints, which is created on first use, so an existing list grows rather than being
     * replaced.
     */
    private void parseGpsResponse(Map map) {
        if (map != null) {
            LogUtil.debug(TAG, "mapgps is " + map.toString());
            Map tMap = HelaCommonUtil.getSubMap(map,"data");
            if (!HelaCommonUtil.isSessionType(this.userId) || this.mnHeartrate <= 0) {
                this.mnHeartrate = HelaCommonUtil.getIntValue(tMap, "avghr");
            }
            if (!HelaCommonUtil.isSessionType(this.userId) || this.mnTotalSteps <= 0) {
                this.mnTotalSteps = HelaCommonUtil.getIntValue(tMap, "totalstep");
            }
            if (!HelaCommonUtil.isSessionType(this.userId) || this.mlActiveMinutes <= 0) {
                this.mlActiveMinutes = HelaCommonUtil.getLongValue(tMap, "activeminutes");
            }
            ArrayList gpsList = HelaCommonUtil.getListValue(tMap,"gps");
            if (gpsList != null && gpsList.size() > 0) {
                LogUtil.debug(TAG, "arrGPS.size() is " + gpsList.size());
                Iterator gpsIterator = gpsList.iterator();
                while (gpsIterator.hasNext()) {
                    Map gpsMap = (Map) gpsIterator.next();
                    LocationPoint locationPoint = new LocationPoint(gpsMap);
                    if (this.gpsPoints == null) {
                        this.gpsPoints = new ArrayList();
                    }
                    this.gpsPoints.add(locationPoint);
                }
            }
        }
    }

    /**
     * Fills duration, distance and pace on each point in place, with pace measured over a rolling
     * window of the last ten segments. At every fifth index smoothTrack runs first over the five
     * points starting there.
     */
    @SuppressWarnings("unchecked")
    private void computeSpeeds(ArrayList<ClingAddressModel> result) {
        if ((result != null) && (result.size() > 0)) {
            ArrayList list = new ArrayList();
            long lastTimeStamp = 0;
            float n = 0;
            ClingAddressModel previousItem = null;
            for (int k = 0; k < result.size(); k ++) {
                if (k % 5 == 0) {
                    smoothTrack(result, k, 5);
                }
                ClingAddressModel item = result.get(k);
                // From index 10 onwards the window start moves to the point ten places back and
                // that point's segment distance leaves the sum, so n covers the ten segments
                // ending at k. Example: ten segments totalling 50 whose end timestamps are 20
                // apart give pace 20*1000/50 = 400.
                if (k >= 0xa) {
                    ClingAddressModel oldItem = result.get(k - 0xa);
                    lastTimeStamp = oldItem.timestamp;
                    n -= oldItem.distance;
                } else if (k == 0) {
                    lastTimeStamp = item.timestamp;
                    n = 0;
                }
                if (previousItem != null) {
                    item.duration = item.timestamp - previousItem.timestamp;
                    item.distance = AppUtils.calcDistance(previousItem.latitude, previousItem.longitude, item.latitude, item.longitude);
                    n += item.distance;
                    // When the summed distance is 0.1 or less, pace is left unchanged, which
                    // avoids dividing by a near-zero distance.
                    if (n > 0.1) {
                        item.pace = (long) ((item.timestamp - lastTimeStamp) * 1000l / n);
                    }
                } else {
                    item.duration = 0;
                    item.distance = 0;
                    item.pace = 0;
                }
                // A non-tracking point breaks the chain. previousItem becomes null, so the next
                // point gets duration, distance and pace of 0.
                if (!item.isTracking) {
                    item = null;
                }
                previousItem = item;
            }
            if (list.size() > 0) {
                result.removeAll(list);
                Collections.sort(result, new ClingAddressModel.TimestampComparator());
            }
        }
    }

    /**
     * Converts the points to Google LatLng when refreshNotifyEnabled is true and to AMap LatLng
     * otherwise, and returns the array typed for that map. An empty list gives null.
     */
    private synchronized Object[] toLatLngArray(final ArrayList<ClingAddressModel> addresses) {
        ArrayList<ClingAddressModel> addrResults = addresses;
        final int addrSize = addrResults.size();
        Object[] LatLngArray = null;
        if ((addrResults != null) && (addrSize > 0)) {
            for (int a = 0; a < addrSize; a++) {
                final ClingAddressModel points = addrResults.get(a);
                if(HelaCommonUtil.refreshNotifyEnabled()) {
                    if (LatLngArray == null) {
                        LatLngArray = new LatLng[addrSize];
                    }
                    final LatLng latLng = new LatLng(points.latitude, points.longitude);
                    LatLngArray[a] = latLng;
                }else {
                    if (LatLngArray == null) {
                        LatLngArray = new com.amap.api.maps.model.LatLng[addrSize];
                    }
                    final com.amap.api.maps.model.LatLng latLng = new com.amap.api.maps.model.LatLng(points.latitude, points.longitude);
                    LatLngArray[a] = latLng;
                }
            }
        }

        return LatLngArray;
    }

    /**
     * Cuts tracked points into splits every 1000 distance units and gives each split its distance,
     * duration, pace and change from the previous split. The points at index 0 and at the last
     * index always become milestones when they are tracking; non-tracking points are skipped
     * entirely.
     */
    private ArrayList<ClingAddressModel> buildMilestones(final ArrayList<ClingAddressModel> result1) {
        ArrayList localResults = null;
        int n = 0;
        ClingAddressModel previousItem = null;
        if ((result1 != null) && (result1.size() > 0)) {
            n = 1;
            float dSum = 0.0f;
            for(int i = 0; i < result1.size(); i++ ) {
                ClingAddressModel addr = (ClingAddressModel) result1.get(i);
                if (addr.isTracking) {
                    if (addr.distance > 0.0f) {
                        dSum += addr.distance;
                    }
                    // For timestamps below 1483200000, a single segment longer than 900 restarts
                    // the running total at that segment's length instead of being added to it.
                    if (addr.timestamp < 1483200000 && addr.distance > 900.0f) {
                        dSum = addr.distance;
                    }
                    addr.distanceFromStart = dSum;
                    // Example: with a running total of 2050 at the first point past 2000,
                    // milestoneNum is 2 and the next threshold becomes 3000. A segment that jumps
                    // from under 2000 to 4100 yields one milestone numbered 4, not several.
                    if ((i == 0) || (i == (result1.size() - 1)) || (dSum >= (n * 0x3e8))) {
                        final ClingAddressModel milestone = new ClingAddressModel();
                        milestone.timestamp = addr.timestamp;
                        milestone.latitude = addr.latitude;
                        milestone.longitude = addr.longitude;
                        milestone.distanceFromStart = addr.distanceFromStart;

                        milestone.milestoneNum = (int) (dSum / 1000.0f);
                        // A later point whose total is still under 1000, such as the last point of
                        // a short track, takes the pending number n instead of 0.
                        if ((i > 0) && (milestone.milestoneNum == 0)) {
                            milestone.milestoneNum = n;
                        }
                        if (previousItem != null) {
                            milestone.distance = (dSum - previousItem.distanceFromStart);
                            milestone.duration = (addr.timestamp - previousItem.timestamp);
                            // Pace is time per 1000 units: a duration of 300 over a distance of
                            // 1000 gives 300. Values of 6 or less reuse the previous split's pace,
                            // and values above 2400 are capped.
                            if (milestone.distance > 0.1) {
                                milestone.pace = (long) (milestone.duration * 1000l / milestone.distance);
                                if (milestone.pace <= 6) {
                                    milestone.pace = previousItem.pace;
                                }
                                if (milestone.pace > 2400) {
                                    milestone.pace = 2400;
                                }
                            }
                            // Deltas are set only when two milestones are already stored, so the
                            // first split after the start carries none. deltaSpeed is the change
                            // in 3600/pace between the two splits.
                            if ((localResults != null) && (localResults.size() > 1)) {
                                milestone.deltaPace = (milestone.pace - previousItem.pace);
                                if ((milestone.pace > 0) && (previousItem.pace > 0)) {
                                    milestone.deltaSpeed = (3600.0 / milestone.pace - 3600.0 / previousItem.pace);
                                }
                            }
                        }
                        n = milestone.milestoneNum + 1;
                        if (localResults == null) {
                            localResults = new ArrayList();
                        }
                        localResults.add(milestone);
                        previousItem = milestone;
                    }
                }
            }
        }
        return localResults;
    }

    /**
     * Fills the statistics panel with split extremes from milestones when there are any, then with
     * distance, calories, duration and pace from the record. A larger pace value is a slower
     * split, so the largest value goes to setMinPaceForSport and the smallest to
     * setMaxPaceForSport.
     */
    private void updateStatistics(ArrayList<ClingAddressModel> milestones) {
        float distance = 0.0f;

        if (milestones != null && milestones.size() > 0) {
            ClingAddressModel paceSample = findSample(milestones, true);
            if (paceSample != null) {
                this.statisticsPanel.setMinPaceForSport(this.trailType, paceSample.pace);
            }

            paceSample = findSample(milestones, false);
            if (paceSample != null) {
                this.statisticsPanel.setMaxPaceForSport(this.trailType, paceSample.pace);
            }
        }

        SportRecord tSportRecord = TrailRecordDao.getTrailRecord(this.beginTime, 0);
        if ((tSportRecord == null) && (GlobalCache.getInstance().currentInfo != null)) {
            tSportRecord = GlobalCache.getInstance().currentInfo;
        }

        // runDistance is used when it is positive; otherwise the total distance is shown.
        if (tSportRecord != null) {
            if (tSportRecord.runDistance <= 0.0f) {
                distance = tSportRecord.distance;
            }
            else {
                distance = tSportRecord.runDistance;
            }
            this.statisticsPanel.setTotalDistance((int) distance);
            this.statisticsPanel.setCalories(getCalories(tSportRecord));
            this.statisticsPanel.setDuration(tSportRecord.endTime - tSportRecord.startTime);
            LogUtil.debug(TAG, "total dist = " + tSportRecord.distance + ", run dist = " + tSportRecord.runDistance);

            long lPace = this.computePace(tSportRecord, milestones);
            LogUtil.debug(TAG, "nTrailType (run0) = " + this.trailType + ", pace = " + lPace);
            this.statisticsPanel.setPaceForSport(this.trailType, lPace);
        }
    }

    /**
     * The first milestone gets the start marker, the last the end marker and all others a numbered
     * marker. A single milestone is drawn as a start marker only.
     */
    private void addMarkers(ArrayList<ClingAddressModel> result) {
        if (result != null && result.size() > 0) {
            ClingAddressModel addr;
            int markerType;
            for (int idx = 0; idx < result.size(); idx++) {
                addr = result.get(idx);
                markerType = 1;
                if (idx == 0) {
                    markerType = 0;
                } else if (idx == (result.size() - 1)) {
                    markerType = 2;
                }
                addMarker(addr, addr.milestoneNum, markerType);
            }
        }
    }

    /**
     * Starts from the record's calories. For session users, the active-calorie sum over the
     * record's span replaces that value when the sum is positive and either the record value is
     * under 0.5 or the sum exceeds half of it: 150 against 200 (0.75) replaces it, 80 against 200
     * (0.4) keeps 200. The plain sum is only logged.
     */
    float getCalories(final SportRecord record) {
        final SportRecord record2 = record;
        float records = 0;
        LogUtil.debug(TAG, "getMapCalories tsim.mfCalories = " + record2.calories);
        records = record2.calories;
        if (HelaCommonUtil.isSessionType(this.userId)) {
            final float maxCalories = ClingDatabase.getInstance().getCaloriesSum(record2.startTime,
                    record2.endTime);
            final float minCalories = ClingDatabase.getInstance().getCaloriesSumActive(record2.startTime, record2.endTime);
            LogUtil.debug(TAG, "getMapCalories fMaxCalories = " + maxCalories);
            LogUtil.debug(TAG, "getMapCalories fMinCalories = " + minCalories);
            if ((minCalories > 0.0f)
                    && ((records < 0.5) || (minCalories / records > 0.5))) {
                records = minCalories;
            }
        }
        return records;
    }

    /**
     * Writes the snapshot into the image cache as Cling_Map_Shoot.png. PNG is lossless, so
     * Bitmap.compress ignores the quality value of 90.
     */
    @Override
    protected void onMapSnapshot(final Bitmap shot, final int map) {
        final Bitmap bitmap = shot;
        final int nType = map;
        HelaCommonUtil.saveBitmap(bitmap, Bitmap.CompressFormat.PNG,0x5a, ImageLoader.getCacheFilePath("Cling_Map_Shoot.png"));
        final String strFilePath = ImageLoader.getCacheFilePath("Cling_Map_Shoot.png");
        Bundle intentBundle = new Bundle();
        intentBundle.putInt("PostOriginType", 3);
        intentBundle.putLong("maptrail_gpsid", this.gpsId);
        intentBundle.putString("maptrail_screenshot_savepath", strFilePath);
    }

    /**
     * Stores the finished point list and fills the per-point values before building milestones.
     * The order matters because buildMilestones sums the segment distances that computeSpeeds
     * writes. Exceptions are caught and printed, which leaves whatever had been set before the
     * failure.
     */
    @Override
    protected void onTracePointsReady(final ArrayList<ClingAddressModel> arrlist) {
        try {
            long lBeginTime = System.currentTimeMillis() / 1000l;
            this.gpsPoints = arrlist;
            this.computeSpeeds(this.gpsPoints);
            this.milestones = this.buildMilestones(this.gpsPoints);
            if ((this.milestones != null) && (this.milestones.size() > 0)) {
                LogUtil.debug(TAG, "lmorgan  marrlistMilestone.size is " + this.milestones.size());
                final Iterator iterator = this.milestones.iterator();
                while (iterator.hasNext()) {
                    ClingAddressModel itemModel = (ClingAddressModel)iterator.next();
                    LogUtil.debug(TAG, "lmorgan ClingAddressModel.mlTimeStamp in marrlistMilestone is " + itemModel.timestamp);
                    LogUtil.debug(TAG, "lmorgan ClingAddressModel.mfDis in marrlistMilestone is " + itemModel.distance);
                    LogUtil.debug(TAG, "lmorgan ClingAddressModel.mfDisFromStart in marrlistMilestone is " + itemModel.distanceFromStart);
                    LogUtil.debug(TAG, "lmorgan ClingAddressModel.mlDuration in marrlistMilestone is " + itemModel.duration);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void findNavigationBar() {
        this.navigationBar = ((NavigationBarView) this.findViewById(R.id.NarBar_mapdetailpager_nav));
    }

    @Override
    protected void onRefreshRequested() {

    }

    @Override
    protected void rebindServices() {

        // Sets the layout whose view ids the rest of the activity looks up.
        this.setContentView(R.layout.activity_trailrecordpager);

    }

    @Override
    protected void buildActionFilter() {
        showProgress();

        takeMapSnapshot();
        dismissProgress();
    }

    /**
     * Starts location updates, turns off the my-location layer, attaches the camera listener for
     * the active map and clears overlays before starting loadTask, so drawing begins only on a
     * ready, empty map. loadTask can execute once, so this must run only once per activity.
     */
    @Override
    protected void onMapSetupComplete() {
        LogUtil.debug(TAG, "/////onMapIsReady()");
        if (locationService != null)
            locationService.startAmapLocation();
        if (HelaCommonUtil.refreshNotifyEnabled()) {
            try {
                // setMyLocationEnabled throws SecurityException when location permission is
                // missing. Here the exception is only printed, and the camera listener is still
                // attached.
                this.googleMap.setMyLocationEnabled(false);
            } catch (SecurityException ex) {
                ex.printStackTrace();
            }
            this.googleMap.setOnCameraChangeListener(this.googleCameraListener);
        }else {
            this.aMap.setMyLocationEnabled(false);
            this.aMap.setOnCameraChangeListener(this.amapCameraListener);
        }
        this.clearOverlays();
        this.loadTask.execute(new Object[0]);
    }

    /**
     * Both map views are looked up; refreshNotifyEnabled decides which one the drawing code uses.
     */
    @Override
    protected void initMapLayers() {
        googleMapView = (MapView) this.findViewById(R.id.Mapv_trialrecordpager_Track_Gmap);
        aMapView = (com.amap.api.maps.MapView)this.findViewById(R.id.Mapv_trialrecordpager_Track_Amap);
    }


    /**
     * Reads the record's identity from the intent and sets up the navigation bar, tab headers and
     * statistics panel. It then builds the pages and fills the panel from the record alone,
     * because no GPS data has been loaded yet.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        long lTimeStamp;
        long lEndTime;
        int trailType,userId, gpsId;
        final Intent intent = this.getIntent();
        if (intent != null) {
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                lTimeStamp = bundle.getLong("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_DAYTIME");
                lEndTime = bundle.getLong("com.tortavia.cling.util.ClingConst.STRING_BUNDLE_MAP_DETAIL_ENDTIME");
                trailType = bundle.getInt("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_TRAIL_TYPE");
                userId = bundle.getInt("com.tortavia.cling.util.ClingConst.STRING_BUNDLE_TRACK_RECORD_USER_ID");
                gpsId = bundle.getInt("com.tortavia.cling.util.ClingConst.STRING_BUNDLE_TRACK_RECORD_GPS_ID");
                this.beginTime = lTimeStamp;
                this.endTime = lEndTime;
                this.trailType = trailType;
                this.navFrom = bundle.getInt("com.tortavia.cling.util.ClingConst.STRING_BUNDLE_MAP_DETAIL_NAV_FROM");
                // Intent ids override the defaults only when positive. A missing extra reads as 0,
                // so it keeps the session user and leaves gpsId to the GlobalCache fallback below.
                if (userId > 0) {
                    this.userId = userId;
                }
                if (gpsId > 0) {
                    this.gpsId = gpsId;
                }
            }
        }
        // When isMetric is false, the split list switches to speed labels and values.
        this.isMetric = HelaCommonUtil.supportsPace(this.trailType);
        if ((this.gpsId <= 0) && (GlobalCache.getInstance().currentInfo != null)) {
            this.gpsId = GlobalCache.getInstance().currentInfo.gpsId;
        }
        LogUtil.debug(TAG, "track record: gpdid=%d, start time=%d", this.gpsId, this.beginTime);
        if (this.navigationBar != null) {
            this.navigationBar.setNavTitle(DateFormatUtil.formatDate(this.beginTime));
            // The share button appears only when navFrom is 0 and the trail type is outside 4000
            // to 4007, 5000 to 5007 and 7000 to 7007. Otherwise the right side of the bar is
            // hidden and not clickable.
            if (this.navFrom == 0
                    && ((this.trailType < 0xfa0 || this.trailType > 0xfa7)
                    && (this.trailType < 0x1388 || this.trailType > 0x138f) && (this.trailType < 0x1b58 || this.trailType > 0x1b5f)))
            {
                this.navigationBar.setRightImageSize(HelaCommonUtil.dpToPx(20.0F), HelaCommonUtil.dpToPx(20.0F));
                this.navigationBar.adjustRightMargin(HelaCommonUtil.dpToPx(10.0F));
                this.navigationBar.setNavRightImage(R.drawable.exercise_share_3x);
                this.navigationBar.setRightClickable(true);
                this.navigationBar.setRightLayoutVisible(true);
            }
            else {
                this.navigationBar.setRightClickable(false);
                this.navigationBar.setRightLayoutVisible(false);
            }
        }
        final RelativeLayout layoutTrack = (RelativeLayout) this
                .findViewById(R.id.Rlay_mapdetailpager_pagertitle_track);
        this.trackTitleLayout = (RelativeLayout) this
                .findViewById(R.id.Rlay_mapdetailpager_pagertitle_track);
        this.detailsTitleLayout = (RelativeLayout) this
                .findViewById(R.id.Rlay_mapdetailpager_pagertitle_details);
        this.paceTitleLayout = (RelativeLayout) this
                .findViewById(R.id.Rlay_mapdetailpager_pagertitle_pace);
        this.trendTitleLayout = (RelativeLayout) this
                .findViewById(R.id.Rlay_mapdetailpager_pagertitle_trend);
        this.trackTitleText = (TextView) this
                .findViewById(R.id.txtv_mapdetailpager_pagertitle_track);
        this.detailsTitleText = (TextView) this
                .findViewById(R.id.txtv_mapdetailpager_pagertitle_details);
        this.paceTitleText = (TextView) this
                .findViewById(R.id.txtv_mapdetailpager_pagertitle_pace);
        this.trendTitleText = (TextView) this
                .findViewById(R.id.txtv_mapdetailpager_pagertitle_trend);
        this.trackIndicator = this
                .findViewById(R.id.View_mapdetailpager_pagertitle_track);
        this.detailsIndicator = this
                .findViewById(R.id.View_mapdetailpager_pagertitle_details);
        this.paceIndicator = this
                .findViewById(R.id.View_mapdetailpager_pagertitle_pace);
        this.trendIndicator = this
                .findViewById(R.id.View_mapdetailpager_pagertitle_trend);
        this.pager = (HelaViewPager) this
                .findViewById(R.id.viewpager_mapdetailpager_pagercontent);
        this.trackMapLayout = (RelativeLayout) this
                .findViewById(R.id.Rlay_trialrecordpager_Track_map);

        // Types 4002 to 4007, 5002 to 5007 and 7002 to 7007 open on the details page with the
        // track tab and map hidden; all other types open on the map.
        if ((this.trailType >= 0xfa2 && this.trailType <= 0xfa7)
                || (this.trailType >= 0x138a && this.trailType <= 0x138f)
                || (this.trailType >= 0x1b5a && this.trailType <= 0x1b5f)) {
            layoutTrack.setVisibility(8);
            this.trackMapLayout.setVisibility(8);
            this.pager.setVisibility(View.VISIBLE);
            this.trackIndicator.setVisibility(8);
            this.detailsIndicator.setVisibility(View.VISIBLE);
        }
        else {
            layoutTrack.setVisibility(0);
            this.trackMapLayout.setVisibility(0);
            this.pager.setVisibility(8);
            this.trackIndicator.setVisibility(View.VISIBLE);
            this.detailsIndicator.setVisibility(8);
        }
        this.paceIndicator.setVisibility(8);
        this.trendIndicator.setVisibility(8);
        // Types 10 to 16 and types 1001, 4001, 5001 and 7001 label the pace tab as velocity.
        if (this.trailType >= 10 && this.trailType <= 16) {
            this.paceTitleText.setText(this.getString(R.string.Txtv_trailrecord_VelocityTitle));
        }else if(this.trailType == 1001 || this.trailType == 4001 || this.trailType == 5001 || this.trailType == 7001)
            this.paceTitleText.setText(this.getString(R.string.Txtv_trailrecord_VelocityTitle));
        this.trackTitleLayout.setOnClickListener(this.tabClickListener);
        this.detailsTitleLayout.setOnClickListener(this.tabClickListener);
        this.paceTitleLayout.setOnClickListener(this.tabClickListener);
        this.trendTitleLayout.setOnClickListener(this.tabClickListener);
        this.trackTitleText.setTextColor(this.getResources().getColor(R.color.tortavia_blue));
        // trendLayout is looked up and hidden here before initPages, which may show it again for
        // trend-capable types. Calling initPages earlier would hit a null trendLayout.
        this.trendLayout = (RelativeLayout) this
                .findViewById(R.id.Rlay_mapdetailpager_pagertitle_trend);
        final RelativeLayout layoutCondition = (RelativeLayout) this
                .findViewById(R.id.Rlay_mapdetailpager_pagertitle_condition);
        this.trendLayout.setVisibility(8);
        layoutCondition.setVisibility(8);
        this.statisticsPanel = ((MapStatisticsView) this.findViewById(R.id.Mapv_trialrecordpager_View_Statistics_Panel));
        this.statisticsPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Each tap toggles the panel between expanded and collapsed; see isPanelExpanded.
                isPanelExpanded = !isPanelExpanded;
                float bottomHeight = statisticsPanel.getBottomHeight();
                animateArrow(!isPanelExpanded, statisticsPanel, bottomHeight);
            }
        });
        this.statisticsPanel
                .setMarkLoacteListener(new MapStatisticsView.MarkLocateListener() {
                    @Override
                    public void onLocateChanged(boolean locateEnabled) {
                        // Changing the locate option applies the zoom rule at the current zoom
                        // straight away instead of waiting for the next camera move.
                        TrailRecordPagerActivity.this.locateEnabled = locateEnabled;
                        applyZoomVisibility(locateEnabled,getCurrentZoom());
                    }
                });
        final TextView txtvTrackType = (TextView) this
                .findViewById(R.id.txtv_mapdetailpager_Tracktype_value);
        ImageView imgTractIcon = (ImageView) this.findViewById(R.id.imgv_mapdetailpager_Tracktype_icon);
        txtvTrackType.setText(this.getResources().getString(HelaCommonUtil.getSportTypeName(this.trailType)));
        imgTractIcon.setImageResource(HelaCommonUtil.getSportTypeIcon(this.trailType));
        this.initPages();
        // milestones is still null at this point, so only the record-based statistics are filled;
        // refreshViews repeats this step once points arrive.
        this.updateStatistics(this.milestones);
    }

    /**
     * While the pager is visible on position 1, flings are not passed to the base class, so a
     * swipe inside that page does not trigger the base class's fling handling.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        if ((pager.getVisibility() == View.VISIBLE)
                && (pager.getCurrentItem() == 1)) {
            return false;
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    /**
     * If the database holds no minute rows for the record's span, the minutes are requested from
     * the server on every resume until some are stored.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (ClingDatabase.getInstance().countMinutesBetween(beginTime, endTime) <= 0) {
            if (requestManager != null) {
                requestTrailData(beginTime, endTime);
            }
        }
    }

    private class TrailPagerAdapter extends ListPagerAdapter {
        public TrailPagerAdapter(final List<View> pageViews) {
            super(pageViews);
        }
    }

    /**
     * Details page. refreshData fills distance, calories, duration, pace, speed, sports time,
     * steps, step length and heart rate from the record, and the fastest and slowest split paces
     * from the activity's milestones.
     */
    public class RecordDetailsView extends HelaBaseView {
        private View rootView = null;
        private TextView distanceText;
        private TextView durationText;
        private TextView heartRateText;
        private TextView stepsText;
        private TextView velocityText;
        private TextView caloriesText;
        private TextView paceText;

        private TextView paceMinText;
        private TextView paceMaxText;
        private TextView sportsTimeText;
        private TextView stepLengthText;
        private TextView stepPaceText;

        private RelativeLayout paceMinLayout;
        private RelativeLayout paceMaxLayout;

        public RecordDetailsView(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.context = context;
            LogUtil.enableTag(TAG);

            this.rootView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_trailrecordpager_recorddetails, null, true);

            // Views are bound from rootView before it is attached, so every field is set before
            // refreshData can run.
            this.bindViews();
            this.addView(this.rootView);
        }

        /**
         * Builds splits from stored minute rows rather than GPS points, using the same thresholds,
         * numbering, pace rules and deltas as buildMilestones but without coordinates. The first
         * row's distance from start is forced to 0 even when that minute had distance. Returns
         * null when there are no rows.
         */
        private ArrayList<ClingAddressModel> buildSplitSamples(final long lStartTime, final long lEndTime) {
            int nIndex = 0;
            int nMilestone = 0;
            float T = 0.0f;
            ClingAddressModel previousItem = null;
            ArrayList localResult = null;
            final ArrayList<MinuteData> arrlistMinuteDatas = ClingDatabase.getInstance().getMinuteDataRangeDefault(lStartTime, lEndTime);
            LogUtil.debug(TrailRecordPagerActivity.TAG, "lStartTime: %d, lEndTime\uff1a%d", new Object[] { Long.valueOf(lStartTime), Long.valueOf(lEndTime) });
            if ((arrlistMinuteDatas != null) && (arrlistMinuteDatas.size() > 0)) {
                nMilestone = 1;
                for ( nIndex = 0;nIndex < arrlistMinuteDatas.size() ;nIndex ++) {
                    MinuteData minuteData = arrlistMinuteDatas.get(nIndex);
                    if (minuteData.distance > 0) {
                        T += minuteData.distance;
                    }
                    // Example: minute distances 400 and 700 give T = 1100 at the second row, which
                    // reaches the 1000 threshold, so that row gets milestoneNum 1 and the next
                    // threshold becomes 2000.
                    if ((nIndex == 0) || (nIndex == (arrlistMinuteDatas.size() - 1)) || (T >= (nMilestone * 0x3e8))) {
                        final ClingAddressModel milestone = new ClingAddressModel();
                        milestone.timestamp = minuteData.timestamp;
                        if (nIndex == 0) {
                            milestone.distanceFromStart = (0.0f);
                        }else {
                            milestone.distanceFromStart = (T);
                        }
                        milestone.milestoneNum = (int)(T / 1000.0f);
                        if ((nIndex > 0) && (milestone.milestoneNum == 0)) {
                            milestone.milestoneNum = nMilestone;
                        }
                        if (previousItem != null) {
                            milestone.distance = (T - previousItem.distanceFromStart);
                            milestone.duration = (minuteData.timestamp - previousItem.timestamp);
                            if (milestone.distance > 0.1) {
                                milestone.pace = (long) (milestone.duration * 1000l / milestone.distance);
                                if (milestone.pace <= 6) {
                                    milestone.pace = previousItem.pace;
                                }
                                if (milestone.pace > 2400) {
                                    milestone.pace = 2400;
                                }
                            }
                            if ((localResult != null) && (localResult.size() > 1)) {
                                milestone.deltaPace = (milestone.pace - previousItem.pace);
                                if ((milestone.pace > 0) && (previousItem.pace > 0)) {
                                    milestone.deltaSpeed = (3600.0 / milestone.pace - 3600.0 / previousItem.pace);
                                }
                            }
                        }
                        nMilestone = milestone.milestoneNum + 1;
                        if (localResult == null) {
                            localResult = new ArrayList();
                        }
                        localResult.add(milestone);
                        previousItem = milestone;
                    }
                }
            }
            return localResult;
        }

        private void bindViews() {
            this.distanceText = ((TextView) this.rootView.findViewById(R.id.Txtv_trailrecordpager_recorddetails_DataPage_DisNum));
            this.durationText = ((TextView) this.rootView.findViewById(R.id.Txtv_trailrecordpager_recorddetails_DataTimeNum));
            this.heartRateText = ((TextView) this.rootView.findViewById(R.id.Txtv_trailrecordpager_recorddetails_DataHrNum));
            this.stepsText = ((TextView) this.rootView.findViewById(R.id.Txtv_trailrecordpager_recorddetails_DataStepNum));
            this.velocityText = ((TextView) this.rootView.findViewById(R.id.Txtv_trailrecordpager_recorddetails_DataVelocityNum));
            this.caloriesText = ((TextView) this.rootView.findViewById(R.id.Txtv_trailrecordpager_recorddetails_DataPageCalNum));
            this.paceText = ((TextView) this.rootView.findViewById(R.id.Txtv_trailrecordpager_recorddetails_DataPagePaceNum));

            this.paceMinLayout = ((RelativeLayout) this.rootView.findViewById(R.id.Rlay_trailrecordpager_recorddetails_paceMin));
            this.paceMaxLayout = ((RelativeLayout) this.rootView.findViewById(R.id.Rlay_trailrecordpager_recorddetails_paceMax));

            this.paceMinText = ((TextView) this.rootView.findViewById(R.id.txtv_trailrecordpager_recorddetails_paceMin));
            this.paceMaxText = ((TextView) this.rootView.findViewById(R.id.txtv_trailrecordpager_recorddetails_paceMax));
            this.sportsTimeText = ((TextView) this.rootView.findViewById(R.id.Txtv_trailrecordpager_recorddetails_DataSportsTimeNum));
            this.stepLengthText = ((TextView) this.rootView.findViewById(R.id.Txtv_trailrecordpager_recorddetails_StepLengthNum));
            this.stepPaceText = ((TextView) this.rootView.findViewById(R.id.Txtv_trailrecordpager_recorddetails_DataStepPaceNum));
        }

        /**
         * Shows the step count only when it is positive and the type is outside 10 to 16 and is
         * not 1001, 4001, 5001 or a leap or aura indoor sport; otherwise it shows a dash.
         */
        private void setStepsText(final int nType, final int steps) {
            final int trailType = nType;
            final int nSteps = steps;
            if ((0x0 < nSteps) && ((trailType < 0xa) || (trailType > 0x10))
                    && (trailType != 0x3e9) && !HelaCommonUtil.isLeapIndoorSport(trailType)
                    && (trailType != 0xfa1) && !HelaCommonUtil.isAuraIndoorSport(trailType)
                    && (trailType != 0x1389)) {
                this.stepsText.setText(String.valueOf(nSteps));
            }else {
                this.stepsText.setText("-");
            }
        }

        /**
         * Step length is distance*100/steps, and the step rate is steps/duration rounded half up.
         * Distance 5000 over 6500 steps shows 76, and 6500 steps over 40 shows 163. Types that
         * hide steps show dashes; with zero steps or zero duration the matching text keeps its
         * previous value.
         */
        private void setStepLengthAndPace(final int nType, final int steps, final float distance, final float duration) {
            final int trailType = nType;
            final int totalSteps = steps;
            if ((trailType >= 0xa) && (trailType <= 0x10)
                    || trailType == 0x3e9 || HelaCommonUtil.isLeapIndoorSport(trailType)
                    || trailType == 0xfa1 || HelaCommonUtil.isAuraIndoorSport(trailType)
                    || trailType == 0x1389) {
                this.stepLengthText.setText("-");
                this.stepPaceText.setText("-");
            } else {
                if (totalSteps > 0) {
                    this.stepLengthText.setText(String.valueOf((int) (distance * 100.0f / totalSteps)));
                }
                if (duration > 0.0f) {
                    this.stepPaceText.setText(String.valueOf((int) (0.5D + totalSteps / duration)));
                }
            }
        }

        /**
         * Types below 18 show the heart rate passed in. Other types use the average stored with
         * the GPS data between the activity's beginTime and the given end time. A value of 0 or
         * less shows a dash.
         */
        private void setHeartRateText(final int nHeartRate,final long endTime) {
            if(trailType < 18) {
                if(nHeartRate <= 0) {
                    this.heartRateText.setText("-");
                }else {
                    this.heartRateText.setText(String.valueOf(nHeartRate));
                }
            } else {
                //get average HeartRate from GpsInfo
                int speedHR = GpsDataDb.getInstance().getAvgHeartrate(beginTime,endTime);
                if(speedHR <= 0) {
                    this.heartRateText.setText("-");
                }else {
                    this.heartRateText.setText(speedHR+"");
                }
            }

        }

        /**
         * Passes the largest pace to the min-pace text and the smallest to the max-pace text, and
         * a record with zero distance shows 0 for both. Nothing changes when sportRecord is null
         * or findSample returns null.
         */
        private void updateSplitPaces(final ArrayList<ClingAddressModel> samples, final SportRecord sportRecord) {
            ClingAddressModel paceSample = null;

            if (sportRecord != null) {
                paceSample = findSample(samples, true);
                if (paceSample != null) {
                    if (sportRecord.distance == 0.0)
                        setMinPaceText(trailType, 0);
                    else
                        setMinPaceText(trailType, paceSample.pace);
                }

                paceSample = findSample(samples, false);
                if (paceSample != null) {
                    if (sportRecord.distance == 0.0)
                        setMaxPaceText(trailType, 0);
                    else
                        setMaxPaceText(trailType, paceSample.pace);
                }
            }
        }

        /**
         * Types 10 to 16 and types 1001, 4001 and 5001 show a dash; all other types show the pace
         * as minutes and seconds.
         */
        private void setPaceText(final int type, final long time) {

            String strText = null;
            if ((type >= 0xa) && (type <= 0x10)
                    || (type == 0x3e9) || (type == 0xfa1)
                    || (type == 0x1389)) {
                strText = "-";
            }else {
                strText = DateFormatUtil.formatMinSec(time);
            }
            this.paceText.setText(strText);
        }

        /**
         * For the types that show speed, the pace becomes 3600/pace, so a pace of 300 shows 12 and
         * a pace of 0 shows 0.
         */
        private void setMinPaceText(final int type, final long time) {
            String strText = null;
            String strSpeed = null;
            if ((type >= 0xa) && (type <= 0x10)
                    || (type == 0x3e9) || (type == 0xfa1)
                    || (type == 0x1389)) {
                double speed = (time > 0) ? (3600.0 / time) : 0.0;
                strSpeed = HelaCommonUtil.buildStyledSpeed(speed, -1).toString();
                LogUtil.debug(TAG, "strSpeed is " + strSpeed);
                strText = strSpeed;
            }else {
                strText = DateFormatUtil.formatMinSec(time);
            }
            this.paceMinText.setText(strText);
        }

        private void setMaxPaceText(final int type, final long time) {

            String strText = null;
            String strSpeed = null;
            if ((type >= 0xa) && (type <= 0x10)
                    || (type == 0x3e9)
                    || (type == 0xfa1) || (type == 0x1389)) {
                double speed = (time > 0) ? (3600.0 / time) : 0.0;
                strSpeed = HelaCommonUtil.buildStyledSpeed(speed, -1).toString();
                strText = strSpeed;
            }else {
                strText = DateFormatUtil.formatMinSec(time);
            }
            this.paceMaxText.setText(strText);
        }

        /**
         * Two decimals with Locale.US, so the decimal separator is always a dot.
         */
        private void setAvgVelocity(final float fVelocity) {
            final float avgVelocity = fVelocity;
            this.velocityText.setText(String.format(Locale.US, "%.2f", avgVelocity));
        }

        /**
         * Leap and aura indoor sports show the record's raw calories, and all other types go
         * through getCalories. The value is truncated and grouped by DecimalFormat with the
         * default locale's symbols, so 1234.7 shows as 1,234 in an English locale.
         */
        private void setCalories(final SportRecord tSportRecord) {
            float cal = tSportRecord.calories;
            if(HelaCommonUtil.isLeapIndoorSport(trailType) || HelaCommonUtil.isAuraIndoorSport(trailType))
                cal = tSportRecord.calories;
            else
                cal = getCalories(tSportRecord);
            DecimalFormat df = new DecimalFormat("###,###");
            String strCal = String.format(Locale.US, "%s", df.format((long) cal));
            this.caloriesText.setText(strCal);
        }

        private void setDuration(final long lDuration) {
            final long duration = lDuration;
            this.durationText.setText(DateFormatUtil.formatSignedDuration(duration));
        }

        private void setSportsTime(final long lSportTime) {
            final long sportTime = lSportTime;
            this.sportsTimeText.setText(DateFormatUtil.formatSignedDuration(sportTime));
        }

        /**
         * Shows the distance in thousands with two decimals, truncated rather than rounded. 12345
         * formats as 12.345 and loses its last digit to become 12.34; 523 formats as .523, gets a
         * leading 0, and shows 0.52.
         */
        private void setTotalDistance(final int nTotalDistance) {
            final int totalDistance = nTotalDistance;
            DecimalFormat df = new DecimalFormat("###.000");
            String distanceStr = df.format((double) (totalDistance / 1000.0));
            if (distanceStr.substring(0, 1).equals(".")) {
                distanceStr = "0" + distanceStr;
            }
            distanceStr = distanceStr.substring(0, distanceStr.length() - 1);
            this.distanceText.setText(distanceStr);

        }

        /**
         * Posts the whole refresh to the UI thread. For types 4002, 5002 and 7002 it first
         * rebuilds the activity's milestones from minute data, which replaces any GPS-based
         * splits.
         */
        public void refreshData(final long beginTime1) {
            final long beginTime = beginTime1;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SportRecord tSportRecord = TrailRecordDao.getTrailRecordDetail(beginTime, 0);
                    if ((trailType == 0xfa2) || (trailType == 0x138a) || (trailType == 0x1b5a)) {
                        if (tSportRecord != null) {
                            milestones = buildSplitSamples(tSportRecord.startTime, tSportRecord.endTime);
                            updateSplitPaces(milestones, tSportRecord);
                        }
                    } else if (tSportRecord != null) {
                        updateSplitPaces(milestones, tSportRecord);
                    }
                    // The record is read again here so that the GlobalCache fallback below
                    // applies. The split paces above ran only when the DAO found a record.
                    tSportRecord = TrailRecordDao.getTrailRecordDetail(beginTime, 0);
                    if ((HelaCommonUtil.isLeapIndoorSport(trailType)) || (HelaCommonUtil.isAuraIndoorSport(trailType))) {
                        paceMaxLayout.setVisibility(View.GONE);
                        paceMinLayout.setVisibility(View.GONE);
                    } else {
                        paceMaxLayout.setVisibility(View.VISIBLE);
                        paceMinLayout.setVisibility(View.VISIBLE);
                    }
                    if (tSportRecord == null) {
                        tSportRecord = GlobalCache.getInstance().currentInfo;
                    }
                    if (tSportRecord != null) {
                        TextView txtvDis = (TextView) rootView.findViewById(R.id.Txtv_trailrecordpager_recorddetails_DataPage_DisKilometer);
                        // Leap and aura indoor sports show calories in the distance slot, with the
                        // title text switched to match.
                        if ((HelaCommonUtil.isLeapIndoorSport(trailType)) || (HelaCommonUtil.isAuraIndoorSport(trailType))) {
                            DecimalFormat df = new DecimalFormat("###,###");
                            Double f = (double) tSportRecord.calories;
                            String strDis = String.format(Locale.US, "%s", df.format(f.longValue()));
                            distanceText.setText(strDis);
                            txtvDis.setText(getResources().getString(R.string.Txtv_MyTrailStart_RecordDetailTotalDisTitleV2));
                        } else {
                            if (tSportRecord.runDistance <= 0.0f) {
                                setTotalDistance((int) tSportRecord.distance);
                            } else {
                                setTotalDistance((int) tSportRecord.runDistance);
                            }
                            txtvDis.setText(getResources().getString(R.string.Txtv_MyTrailStart_RecordDetailTotalDisTitle));
                        }
                        setCalories(tSportRecord);
                        setDuration(tSportRecord.endTime - tSportRecord.startTime);
                        long lPace = computePace(tSportRecord, milestones);
                        if ((HelaCommonUtil.isLeapIndoorSport(trailType)) || (trailType == 4001)|| (HelaCommonUtil.isAuraIndoorSport(trailType)) || (trailType == 5001)) {
                            paceText.setText("-");
                        } else if ((trailType == 4002)
                                || (trailType == 5002)) {
                            paceText.setText(DateFormatUtil.formatMinSec(lPace));
                        } else {
                            setPaceText(trailType, lPace);
                        }
                        float velocityValue = 0f;
                        // Speed is 3600/pace only for paces strictly between 0 and 2400, so the
                        // capped value shows 0; a pace of 300 gives 12.00.
                        if ((lPace > 0l)  && (lPace < 2400l)) {
                            velocityValue = (3600.0f / lPace);
                        }
                        if ((HelaCommonUtil.isLeapIndoorSport(trailType)) || (HelaCommonUtil.isAuraIndoorSport(trailType))) {
                            velocityText.setText("-");
                        } else {
                            setAvgVelocity(velocityValue);
                        }
                        // Sports time is the record's runTime, but never more than the record's
                        // total span.
                        if (tSportRecord.runTime <= (tSportRecord.endTime - tSportRecord.startTime)) {
                            setSportsTime(tSportRecord.runTime);
                        } else {
                            setSportsTime(tSportRecord.endTime - tSportRecord.startTime);
                        }
                        // Missing active minutes fall back to the span in whole minutes (span/60).
                        // This writes the shared field, so later refreshes see the fallback value.
                        if (mlActiveMinutes <= 0) {
                            mlActiveMinutes = (tSportRecord.endTime - tSportRecord.startTime) / (60l);
                        }
                        // A positive mnTotalSteps wins, and the heart rate then comes from
                        // mnHeartrate as well; otherwise steps, step figures and heart rate all
                        // come from the record.
                        if (mnTotalSteps > 0) {
                            setStepLengthAndPace(trailType, mnTotalSteps, tSportRecord.distance, mlActiveMinutes);
                            setHeartRateText(mnHeartrate,tSportRecord.endTime);
                            setStepsText(trailType, mnTotalSteps);
                        } else {
                            setStepLengthAndPace(trailType, tSportRecord.totalSteps, tSportRecord.distance, mlActiveMinutes);
                            setHeartRateText(tSportRecord.avgHeartRate,tSportRecord.endTime);
                            setStepsText(trailType, tSportRecord.totalSteps);
                        }
                    }
                }
            });
        }
    }

    /**
     * Split page: a list of per-kilometre rows built from milestones plus a chart of the same
     * intervals. Neither one watches the field, so refreshAdapter must be called after milestones
     * change.
     */
    public class TrackListView extends HelaBaseView {
        private View rootView = null;
        private TrackListAdapter adapter = null;
        /**
         * SimpleAdapter binds keyNames to these ids by position, so only the first four keys are
         * bound; deltaspeed is read only by getView.
         */
        private int[] idResIds = new int[]{
                R.id.view_map_track_distance_num,
                R.id.view_map_track_sport_duration,
                R.id.view_map_track_sport_pace,
                R.id.view_map_track_sport_delta_pace,
        };
        private String[] keyNames = new String[]{"distance", "duration", "pace", "deltapace", "deltaspeed"};
        /**
         * Coordinates stored in each row alongside the displayed values.
         */
        private String[] coordKeys = new String[]{"lat", "lng"};
        private ListViewEmbedScrollView listView;
        private HelaChartView chartView;
        private Context listContext;

        public TrackListView(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.listContext = context;
            LogUtil.enableTag(TAG);
            this.rootView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_trailrecordpager_recordpace, null, true);
            // Non-metric types relabel the pace column as speed.
            if (!TrailRecordPagerActivity.this.isMetric) {
                ((TextView) this.rootView.findViewById(R.id.view_trailrecord_pacelist_sport_pace)).setText(R.string.Text_Map_Detail_List_Speed_Title);
            }
            this.initChart();
            ScrollView scroll = (ScrollView) this.rootView.findViewById(R.id.view_trailrecordpager_recordpace_scrollview);
            //防止chart滑动时滑动scrollview包含有chart
            scroll.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int touchX = (int) event.getRawX();
                    int touchY = (int) event.getRawY();
                    if (isPointInView(touchX, touchY, chartView)) {
                        return true;
                    }
                    return false;
                }
            });

            this.addView(rootView);
        }

        /**
         * Configures the split chart once: no flags, goals or peaks, kilometre start label, fixed
         * range and margins in dp.
         */
        private void initChart() {
            this.listView = ((ListViewEmbedScrollView) this.rootView
                    .findViewById(R.id.xlistview_trailrecord_pacelist));
            this.listView.setFocusable(false);
            this.chartView = ((HelaChartView) this.rootView
                    .findViewById(R.id.view_trailrecord_pacelist_chartview));
            this.chartView.setFlagEnabled(false);
            this.chartView.setPeakVisible(false);
            this.chartView.setXLabelsVisible(true);
            this.chartView.setMaxMedianVisible(true);
            this.chartView.setChartLayoutTopMargin(HelaCommonUtil.dpToPx(40.0f));
            this.chartView.setFixedRange(HelaCommonUtil.dpToPx(45.0f), HelaCommonUtil.dpToPx(10.0f));
            this.chartView.setGoalEnabled(false);
            this.chartView.setLableColor(getResources().getColor(R.color.white));
            this.chartView
                    .setLineColor(getResources().getColor(R.color.tortavia_comment_gray));
            this.chartView.setLeftXStartVisible(true);
            this.chartView.setRightXStartVisible(false);
            this.chartView.setXStartLabelTopMargin(HelaCommonUtil.dpToPx(2.0f));
            this.chartView.setLeftLabelsVisible(true);
            this.chartView.setMaxMedianEnabled(false);
            this.chartView.setYLabelTextSize(10.0f);
            this.chartView.setXStartLabels(R.string.TEXT_Unit_KiloMeter);
            this.chartView.setXLabelLayoutVisibility(8);
            this.chartView.setChartTopMargin(1);
            this.chartView.setChartBottomMargin(HelaCommonUtil.dpToPx(12.0f));
            this.chartView.setBottomLineBottomMargin(HelaCommonUtil.dpToPx(25.0f));
            this.chartView.setChartXLabelFontSize(HelaCommonUtil.dpToPx(10.0f));
        }

        /**
         * On the UI thread, rebuilds the rows from the activity's current milestones, updates the
         * list and redraws the chart; lTime is not used.
         */
        private void refreshAdapter(final long lTime) {
            TrailRecordPagerActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TrackListView.this
                            .setupTrackAdapterArrList(TrailRecordPagerActivity.this.milestones);
                    TrackListView.this.updateTrackAdapter();
                    if (TrackListView.this.chartView != null) {
                        TrackListView.this.chartView.setIntervalData(TrailRecordPagerActivity.this.milestones,
                                TrailRecordPagerActivity.this.trailType);
                        TrackListView.this.chartView.redraw();
                    }
                }
            });
        }

        /**
         * The adapter is created on the first call that finds rows and is kept after that, so
         * later calls only notify it. Calls made before any rows exist do nothing, and the list
         * view is made visible when the adapter is first set.
         */
        private void updateTrackAdapter() {
            if (this.adapter == null) {
                if ((TrailRecordPagerActivity.this.trackRows != null)
                        && (TrailRecordPagerActivity.this.trackRows.size() > 0)) {
                    if (this.listView.getVisibility() != View.VISIBLE) {
                        this.listView.setVisibility(View.VISIBLE);
                    }
                    this.adapter = new TrackListAdapter(listContext,(List<? extends Map<String, ?>>) TrailRecordPagerActivity.this.trackRows,
                                    R.layout.view_map_track_status,
                                    this.keyNames, this.idResIds);
                    this.listView.setAdapter(adapter);
                }
            } else {
                this.adapter.notifyDataSetChanged();
            }
        }

        /**
         * Turns milestones into rows. A milestone within 500 of the start is skipped unless it is
         * the last one with a split distance of at least 1 or a positive number. The last row's
         * distance is raised by 1000, so milestones at 0, 1000, 2000 and 2350 give rows labelled
         * 1, 2 and 3 km.
         */
        private void setupTrackAdapterArrList(final ArrayList<ClingAddressModel> milestones) {
            final ArrayList<ClingAddressModel> result = milestones;
            if ((result != null) && (result.size() > 0)) {
                if (TrailRecordPagerActivity.this.trackRows == null) {
                    TrailRecordPagerActivity.this.trackRows = new ArrayList();
                }
                TrailRecordPagerActivity.this.trackRows.clear();
                long lFirstTimestamp = 0l;
                for (final ClingAddressModel item : result) {
                    // First and last are found with equals against the two ends of the list, and
                    // the duration column counts from the first milestone's timestamp.
                    if (item.equals(result.get(0))) {
                        lFirstTimestamp = item.timestamp;
                    }
                    float distance = item.distanceFromStart;
                    // the last item (when there is more than one) is shown one kilometer further
                    boolean isLast = item.equals(result.get(result.size() - 1));
                    // A lone milestone is never treated as the last one, so it gets a row only
                    // when it lies beyond 500.
                    if (result.size() == 1) {
                        isLast = false;
                    }
                    if ((item.distanceFromStart > 500.0f) || (isLast && ((item.distance >= 1.0f) || (item.milestoneNum > 0)))) {
                        Map row = new HashMap();
                        if (isLast == true) {
                            distance += 1000;
                        }
                        row.put(this.keyNames[0], (int) distance);
                        row.put(this.keyNames[1], DateFormatUtil.formatSignedDuration(item.timestamp - lFirstTimestamp));
                        row.put(this.keyNames[2], item.pace);
                        row.put(this.keyNames[3], item.deltaPace);
                        row.put(this.keyNames[4], item.deltaSpeed);
                        row.put(this.coordKeys[0], item.latitude);
                        row.put(this.coordKeys[1], item.longitude);
                        TrailRecordPagerActivity.this.trackRows.add(row);
                    }
                }
            }
        }

        @SuppressWarnings("unchecked")
        private class TrackListAdapter extends SimpleAdapter {
            public TrackListAdapter(Context context,
                                    List<? extends Map<String, ?>> data, int resource,
                                    String[] from, int[] to) {
                super(context, data, resource, from, to);
            }

            /**
             * Rows alternate between a transparent and a tinted background. The distance, pace and
             * delta columns are then overwritten with formatted text after SimpleAdapter's default
             * binding.
             */
            @Override
            public View getView(final int position, View convertView,
                                final ViewGroup parent) {
                final int position1 = position;
                View view = super.getView(position1, convertView, parent);
                if (view != null) {
                    view.setBackgroundColor(position1 % 2 == 0 ? getResources().getColor(R.color.transparent) :
                            getResources().getColor(R.color.leap_trail_record_detail_item_title_bg));
                    Map map = (Map) AppUtils.convert(getItem(position1));
                    if (map != null) {
                        TextView textView = (TextView) view.findViewById(R.id.view_map_track_distance_num);
                        if (textView != null) {
                            // Distance is shown as whole kilometres through integer division, so
                            // 3350 shows 3.
                            String distanceStr = String
                                    .format("%d%s",
                                            HelaCommonUtil.getIntValue(map,
                                                    keyNames[0]) / 1000,
                                            getString(R.string.TEXT_Unit_KiloMeter)
                                    );
                            SpannableStringBuilder span = HelaCommonUtil.buildStyledText(distanceStr, 9, -1);
                            textView.setText(span);
                        }

                        textView = (TextView) view.findViewById(R.id.view_map_track_sport_pace);
                        if (textView != null) {
                            long paceValue = HelaCommonUtil.getLongValue(map,
                                    keyNames[2]);
                            SpannableStringBuilder kSSB = null;
                            // Speed mode converts the pace to 3600/pace and shows the 2400 cap as
                            // 0; pace mode shows the pace itself.
                            if (!isMetric) {
                                double speedValue = (paceValue > 0) ? (3600.0 / paceValue) : 0;
                                if (paceValue >= 2400) {
                                    speedValue = 0;
                                }
                                kSSB = HelaCommonUtil.buildStyledSpeed(speedValue);
                            } else {
                                kSSB = HelaCommonUtil.buildStyledPaceLong((double) paceValue);
                            }
                            textView.setText(kSSB);
                        }

                        textView = (TextView) view.findViewById(R.id.view_map_track_sport_delta_pace);
                        if (textView != null) {
                            long deltaPaceValue = HelaCommonUtil.getLongValue(map, keyNames[3]);
                            // A positive delta pace (a slower split) uses maxPaceColor, a negative one
                            // minPaceColor, and zero white. Only positive values get a "+".
                            int color = deltaPaceValue > 0 ? TrailRecordPagerActivity.this.maxPaceColor :  (deltaPaceValue < 0 ? TrailRecordPagerActivity.this.minPaceColor : getResources().getColor(R.color.white));
                            String strText = "+";
                            // Speed mode prints the speed change with two decimals; pace mode
                            // prints the pace change as a duration.
                            if (!isMetric) {
                                double deltaSpeedValue = AppUtils.getDouble(map, keyNames[4]);
                                strText = (deltaSpeedValue > 0) ? strText : "";
                                strText = String.format("%s%.2f", strText, deltaSpeedValue);
                            }else {
                                strText = (deltaPaceValue > 0) ? strText : "";
                                strText = String.format("%s%s", strText, DateFormatUtil.formatSignedDuration(deltaPaceValue));
                            }
                            textView.setText(strText);
                            textView.setTextColor(color);
                        }
                    }
                }
                return view;
            }
        }
    }
}
