/*
 * Shows the user's sport trail records as a list grouped by month, with a summary header above it.
 * On each resume it reads local records from TrailRecordDao, rebuilds the month groups and fills
 * the summary totals. On the first resume it also starts sending queued local trails, one request
 * at a time, before asking the server for the trail list. networkCallback dispatches responses by
 * request URL: a list response saves the server trails locally and redraws from the database,
 * while the two upload responses advance the upload queue. Scrolling near the end asks for the
 * next page until a page comes back empty.
 */
package com.solravio.hela.map;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.adapter.HeaderRecyclerAdapter;
import com.solravio.hela.baseview.NavigationBarView;
import com.solravio.hela.model.UserRankInfo;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.GlobalCache;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.baseactivity.HelaContentCacheActivity;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.db.gps.TrailRecordDao;
import com.tortavia.clingsdk.model.LocationPoint;
import com.tortavia.clingsdk.model.SportRecord;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.DateUtil;
import com.tortavia.clingsdk.util.SessionState;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

public class MyTrailRecordListV3Activity extends HelaContentCacheActivity {
    private static final String TAG = MyTrailRecordListV3Activity.class.getSimpleName();

    private final boolean debugFlag = false;

    private RecyclerView recyclerView;
    private TrailRecordAdapter trailAdapter;
    private TextView emptyView;

    /**
     * Upload queue consumed from its head: index 0 of an entry is a server gps id (0 when the
     * trail has none yet) and index 1 is the trail's start time. The list is handed to
     * TrailRecordDao.getAllTrailRecords to be filled.
     */
    private ArrayList<long[]> trailsToUpload = new ArrayList<>();

    /**
     * Total count reported by the last trail list response; only values above 0 let a page's
     * trails be processed.
     */
    private int trailRecordCount = 0;
    /**
     * Page number, starting at 1, sent with list requests; it is reset on refresh, taken from the
     * request body of each list response and raised by the scroll paging code.
     */
    private int currentPage = 1;
    /**
     * onBindItemViewHolder divides by a literal 100 to find the loaded page, so that value and
     * this size must stay equal.
     */
    private final int pageSize = 100;

    private boolean needsInitialLoad = true;
    /**
     * Set in requestPage and cleared when a list response or list failure arrives, so at most one
     * list request made through requestPage is in flight.
     */
    private Boolean loading = false;
    /**
     * Set when a list response has no trails; while true, binding the last rows no longer requests
     * another page.
     */
    private boolean noMoreData = false;

    @Override
    protected void onNetworkReady() {

    }

    @Override
    protected void findNavigationBar() {
        this.navigationBar = (NavigationBarView) findViewById(R.id.NarBar_mytrailrecordlistv3_nav);
        navigationBar.setNavTitleTxtColor(getResources().getColor(R.color.tortavia_font_black));
    }

    /**
     * Pull to refresh starts again from page 1; nothing is requested when requestManager is not
     * yet available.
     */
    @Override
    protected void onRefreshRequested() {
        LogUtil.debug(TAG, "onRefreshingView");
        if (this.requestManager != null) {
            this.currentPage = 1;
            this.requestPage(this.currentPage);
        }
    }

    @Override
    protected void onNetworkLost() {
        super.onNetworkLost();
    }

    @Override
    protected void rebindServices() {
        setContentView(R.layout.activity_mytrailrecordlistv3);
    }

    /**
     * navigationBar is used right after super.onCreate, so it must already have been assigned by
     * findNavigationBar at that point.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LogUtil.enableTag(TAG);

        this.navigationBar.setNavTitle(R.string.Txt_MyTrailMain_NavbarMyRecordTitle);
        this.navigationBar.setBackClickable(true);

        emptyView = findViewById(R.id.txtv_mytrailrecordlistv3_NoList);

        initRecyclerView();
    }
    
    /**
     * Runs on every return to the screen so records changed elsewhere are redrawn; the upload and
     * first list request run only once per activity instance.
     */
    @Override
    protected void onResume() {
        super.onResume();

        this.dismissProgress();

        // Passing trailsToUpload here also refills the upload queue from the database before
        // uploadPendingTrails reads it.
        trailList = TrailRecordDao.getAllTrailRecords(trailsToUpload);
        // When no local records exist the adapter keeps whatever items it already had.
        if (trailList != null && trailList.size() > 0) {
            LogUtil.debug(TAG, "mArrTSIM is: " + trailList.toString());

            trailAdapter.clearItems();
            trailAdapter.addItems(buildListWithHeaders(trailList));
        }

        updateHeaderStats();

        if (needsInitialLoad) {
            boolean bNeedtoUpload = uploadPendingTrails();
            LogUtil.debug(TAG, "bNeedtoUpload is " + bNeedtoUpload);
            // When an upload was sent, the list request is left to the upload chain, which
            // requests the page once the queue is empty; the stub check forces the request at
            // once.
            if ((bNeedtoUpload == false) || HelaCommonUtil.isEnabledStub()) {
                requestPage(currentPage);
            }
            needsInitialLoad = false;
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // NetworkCallback

    private NetworkCallback networkCallback = new NetworkCallback() {

        @Override
        @Deprecated
        public void onStringResult(NetworkRequest request, String result) {
        }

        // Every response is matched by URL prefix against the three endpoints this screen calls;
        // any other URL is ignored, and the method always reports the map as handled.
        @Override
        public boolean onMapResult(final NetworkRequest request, HashMap<String, Object> map) {

            if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/trail?access_token")) {

                final Map<String, Object> data;

                // Progress and refresh indicators are stopped before parsing, so they end even if
                // the response has no data.
                MyTrailRecordListV3Activity.this.dismissProgress();
                MyTrailRecordListV3Activity.this.stopRefreshing();
                MyTrailRecordListV3Activity.this.stopLoadingMore();
                MyTrailRecordListV3Activity.this.updateListFooter();

                synchronized (loading) {
                    LogUtil.debug(TAG, "map is " + map.toString());

                    // A response without a data map clears the loading flag and changes nothing
                    // else.
                    data = AppUtils.getMap(map, "data");

                    if (data != null) {

                        // List and view changes are posted to the UI thread, so the runnable may
                        // run after loading has already been cleared below.
                        runOnUiThread(new Runnable() {

                            public void run() {

                                trailRecordCount = HelaCommonUtil.getIntValue(data, "totalcount");
                                LogUtil.debug(TAG, "mnTrailRecordCount is " + trailRecordCount);

                                if(request != null && request.body != null) {
                                    // The request body carries the page that was asked for, so
                                    // currentPage follows the page the server answered.
                                    currentPage = (Integer) AppUtils.convert(request.body);
                                }

                                if (trailRecordCount > 0) {
                                    ArrayList<Map<String, Object>> trails = HelaCommonUtil.getList(data, "trail");
                                    if (trails != null && trails.size() > 0) {

                                        noMoreData = false;
                                        // Each server trail is saved into the local database, and
                                        // the list is then re-read from there, so server and local
                                        // records are shown together in the database's order.
                                        for (Map<String, Object> mapTrailItem : trails) {
                                            TrailRecordDao.saveRecord(new SportRecord(mapTrailItem), false);
                                        }

                                        // A fresh queue list is collected with the re-read and
                                        // replaces trailsToUpload.
                                        ArrayList<long[]> uploadList = new ArrayList<>();

                                        if(trailList != null && trailList.size() > 0) {
                                            trailList.clear();
                                        }

                                        trailList = TrailRecordDao.getAllTrailRecords(uploadList);

                                        trailsToUpload = uploadList;

                                        trailAdapter.clearItems();
                                        trailAdapter.addItems(buildListWithHeaders(trailList));

                                        emptyView.setVisibility(View.GONE);
                                        updateHeaderStats();
                                        return;
                                    }
                                }

                                // Reached when the total count is 0 or the page holds no trails;
                                // the empty view appears only when no local records are shown
                                // either.
                                noMoreData = true;
                                // Show "No data"
                                emptyView.setVisibility((trailList == null || trailList.size() == 0) ? View.VISIBLE : View.GONE);

                            }
                        });
                    }

                    MyTrailRecordListV3Activity.this.loading = false;
                }
            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/set?access_token")) {

                LogUtil.debug(TAG, "Upload GPSInfo is responsed");
                LogUtil.debug(TAG, "map is " + map.toString());
                final Map<String, Object> data = (Map<String, Object>) map.get("data");

                if (data != null) {

                    int mnGPSID = HelaCommonUtil.getIntValue(data, "id");
                    long mlStarttime = HelaCommonUtil.getLongValue(data, "starttime");
                    long mlEndtime = HelaCommonUtil.getLongValue(data, "endtime");

                    // An id of 0 or below drops the head entry and moves on to the next one.
                    if (mnGPSID > 0) {
                        // A positive id links the local trail, found by its start time, to the
                        // server id; the trail's data is then sent, and the head entry stays
                        // queued until the addtrail response removes it.
                        ClingDatabase.getInstance().updateGpsIdForLocalId(mnGPSID, mlStarttime);
                        TrailRecordDao.hasRecord(mnGPSID, mlStarttime);
                        String dbgStr = "mnGPSID is " + mnGPSID;
                        MyTrailRecordListV3Activity.this.dbgToast(dbgStr);

                        SportRecord info = TrailRecordDao.getTrailRecord(mlStarttime, mnGPSID);
                        if (info != null) {
                            LogUtil.debug(TAG, "position 02 " + info.toString());
                            MyTrailRecordListV3Activity.this.requestManager.uploadSportsTrailData(info, networkCallback);
                        }
                    } else {

                        MyTrailRecordListV3Activity.this.dbgToast("gpsid failed");
                        trailsToUpload.remove(0);
                        if (uploadPendingTrails() == false) {
                            requestPage(currentPage);
                        }

                    }
                }
            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/addtrail?access_token")) {

                LogUtil.debug(TAG, "makesport is responsed");
                LogUtil.debug(TAG, "map is " + map.toString());
                // Relies on the head entry still being the trail that was sent, which holds while
                // only one upload is in flight.
                long starttime = trailsToUpload.get(0)[1];

                // After a successful upload the local copy is deleted; the trail comes back
                // through the next list response.
                TrailRecordDao.deleteTrailRecord(starttime);
                trailsToUpload.remove(0);

                if (uploadPendingTrails() == false) {

                    // Nothing left to upload: reload the current page
                    int uid = SessionState.getInstance().getSettingValue();
                    // Calls requestTrailList directly rather than through requestPage, so the
                    // loading flag is left unchanged by this request.
                    requestManager.requestTrailList(uid, currentPage, pageSize, networkCallback);
                }
            }

            return true;
        }

        @Override
        public boolean onHttpResponse(NetworkRequest req, HttpResponse response) {
            return false;
        }

        // Every failure is shown to the user; a list failure also resets the indicators and the
        // loading flag so a later request can go out.
        @Override
        public void onFailure(NetworkRequest request, Object error) {

            LogUtil.debug(TAG, "onNetworkFailed is in" + " and the reqUrl is " + request.filePath);
            MyTrailRecordListV3Activity.this.showError(error);

            if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/trail?access_token")) {
                MyTrailRecordListV3Activity.this.dismissProgress();
                MyTrailRecordListV3Activity.this.stopRefreshing();
                MyTrailRecordListV3Activity.this.stopLoadingMore();
                MyTrailRecordListV3Activity.this.loading = false;
            }

            // Upload failed: drop the pending entry and go on with the next one.
            if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/addtrail?access_token") ||
                    request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/set?access_token")) {

                // The size check guards the removal when the queue was already emptied.
                if (trailsToUpload != null && trailsToUpload.size() > 0) {
                    trailsToUpload.remove(0);

                    if (uploadPendingTrails() == false) {
                        requestPage(currentPage);
                    }
                }
            }

        }

        @Override
        public void onBytesResult(NetworkRequest request, Object error) {
        }

    };

    /**
     * Records shown in the list, without month headers; it is replaced on resume and after each
     * list response with trails.
     */
    private ArrayList<SportRecord> trailList = new ArrayList<>();

    // Groups the records by month, putting a header with the month's totals before each group.
    private ArrayList<Object> buildListWithHeaders(ArrayList<SportRecord> list) {
        // For each month the totals cover the range from the start of the group's last record to
        // the end of its first record, which spans the group when the list runs newest first.
        // Example: records on Mar 20, Mar 5 and Feb 28 give Mar header, Mar 20, Mar 5, Feb header,
        // Feb 28; at Feb 28 the Mar header gets stats between Mar 5's start and Mar 20's end, and
        // the last item fills the Feb header with Feb 28's own range.
        ArrayList<Object> arrayList = new ArrayList<>();

        long startTime;
        long endTime;

        if (list != null && list.size() > 0) {
            endTime = list.get(0).endTime;
            startTime = list.get(0).startTime;

            String preYearAndMonth = DateFormatUtil.getYearMonth(startTime);

            int headerIndex = 0;
            SportRecord header = new SportRecord();
            header.isHeader = true;
            header.startTime = startTime;
            // For a single record the header's stats are filled here and filled again by the
            // last-item step below over the same range.
            if (list.size() == 1) {
                TrailRecordDao.TrailStats stats = TrailRecordDao.getStatsBetween(startTime, endTime);
                header.distance = stats.distance;
                header.pace = stats.pace;
                // Pace values above 2400 are clamped to 2400, the same cap bindData applies to
                // records.
                if (header.pace > 2400) {
                    header.pace = 2400;
                }
                header.count = stats.count;
            }
            arrayList.add(header);

            for (int i = 0; i < list.size(); i++) {

                String newYearAndMonth = DateFormatUtil.getYearMonth(list.get(i).startTime);

                // A month change closes the previous group by filling its header from the range
                // gathered so far.
                if (!newYearAndMonth.equals(preYearAndMonth)) {
                    {
                        TrailRecordDao.TrailStats stats;
                        SportRecord previousHeader;

                        stats = TrailRecordDao.getStatsBetween(startTime, endTime);

                        previousHeader = (SportRecord) arrayList.get(headerIndex);

                        previousHeader.distance = stats.distance;
                        previousHeader.pace = stats.pace;
                        if (previousHeader.pace > 2400) {
                            previousHeader.pace = 2400;
                        }
                        previousHeader.count = stats.count;
                    }

                    endTime = list.get(i).endTime;
                    startTime = list.get(i).startTime;
                    preYearAndMonth = newYearAndMonth;
                    header = new SportRecord();
                    header.isHeader = true;
                    header.startTime = startTime;

                    arrayList.add(header);
                    // Index of the new header, kept so its totals can be written once its group
                    // ends.
                    headerIndex = arrayList.indexOf(header);
                } else {
                    // Within the same month the range start moves to this record's start, widening
                    // the group's range.
                    startTime = list.get(i).startTime;
                }
                // Records are marked as non-headers, since bindData picks the row layout from this
                // flag.
                list.get(i).isHeader = false;
                arrayList.add(list.get(i));

                // The last record closes the final group, because no later month change will do
                // it.
                if (i == (list.size() - 1)) {
                    TrailRecordDao.TrailStats stats = TrailRecordDao.getStatsBetween(startTime, endTime);
                    SportRecord previousHeader = (SportRecord) arrayList.get(headerIndex);

                    previousHeader.distance = stats.distance;
                    previousHeader.pace = stats.pace;
                    if (previousHeader.pace > 2400) {
                        previousHeader.pace = 2400;
                    }
                    previousHeader.count = stats.count;
                }

            }
        }

        return arrayList;
    }


    /**
     * The summary header must be installed before updateHeaderStats, which looks up its views
     * through getHeaderView.
     */
    private void addHeaderView(RecyclerView rv) {
        if (null != trailAdapter) {
            View headerView = LayoutInflater.from(this).inflate(R.layout.view_mytrailrecordlistv3_header, rv, false);
            trailAdapter.setHeaderView(headerView);
        }
    }

    /**
     * When a request is already running or there is no requestManager, only the indicators are
     * stopped, so duplicate scroll triggers are dropped.
     */
    private void requestPage(int page) {
        synchronized (loading) {
            if (this.requestManager != null && !loading) {
                loading = true;
                LogUtil.debug(TAG, "request page: " + page);
                this.requestManager.requestTrailList(SessionState.getInstance().getSettingValue(), page, pageSize, networkCallback);
            } else {
                MyTrailRecordListV3Activity.this.dismissProgress();
                MyTrailRecordListV3Activity.this.stopLoadingMore();
                MyTrailRecordListV3Activity.this.stopRefreshing();
            }
        }
    }

    /**
     * Sends only the head entry of the queue. An entry that cannot be sent (no gps points, or no
     * record found) is dropped and the next one is tried. It returns true only when an upload was
     * sent.
     */
    private boolean uploadPendingTrails() {

        boolean bNeedtoUpload = true;
        LogUtil.debug(TAG, "mArrTrailRecordNeedtoUpload.size() is " + trailsToUpload.size());

        if (trailsToUpload.size() > 0) {

            long[] uploadtrailinfo = trailsToUpload.get(0);
            LogUtil.debug(TAG, "position 01 nGPSUploadIndex:%d, starttime:%d", uploadtrailinfo[0], uploadtrailinfo[1]);

            // A head entry with gps id 0 first sends its gps points through uploadGpsInfo; the
            // gps/set response then supplies the server id used to send the trail itself.
            if (uploadtrailinfo[0] == 0) {

                long lStarttime = uploadtrailinfo[1];
                LogUtil.debug(TAG, "lStarttime is " + lStarttime);

                ArrayList<LocationPoint> arrGpsDataUpload = ClingDatabase.getInstance().getGpsPoints(lStarttime);
                LogUtil.debug(TAG, "arrGpsDataUpload.size() is " + arrGpsDataUpload.size());
                if (arrGpsDataUpload.size() > 0) {
                    int uploadpoints = arrGpsDataUpload.size();
                    // The upload's end time is the timestamp of the last stored gps point.
                    long lEndtime = arrGpsDataUpload.get(uploadpoints - 1).timestamp;

                    int uid = SessionState.getInstance().getSettingValue();
                    this.requestManager.uploadGpsInfo(uid, lStarttime, lEndtime, arrGpsDataUpload, networkCallback);
                } else {
                    trailsToUpload.remove(0);
                    // Recursion goes one level per dropped entry and returns false once the queue
                    // is empty.
                    return uploadPendingTrails();
                }

            } else {
                // An entry that already has a gps id skips the points and sends the trail data
                // directly; its response arrives as addtrail.
                SportRecord info = TrailRecordDao.getTrailRecord(uploadtrailinfo[1], (int) uploadtrailinfo[0]);

                if (info != null) {
                    LogUtil.debug(TAG, "position 00 " + info.toString());
                    MyTrailRecordListV3Activity.this.requestManager.uploadSportsTrailData(info, networkCallback);
                } else {
                    trailsToUpload.remove(0);
                    return uploadPendingTrails();
                }
            }
        } else {
            bNeedtoUpload = false;
        }

        return bNeedtoUpload;
    }

    public class TrailRecordAdapter extends HeaderRecyclerAdapter {
        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_headerlistview_unit, parent, false);
            return new TrailRecordViewHolder(itemView);
        }

        /**
         * Binding one of the last two positions triggers the next page unless noMoreData is set.
         * Example: with getItemCount 112, nListSize is 110 and 110 / 100 gives 1, so currentPage
         * is raised to at least 1 and page currentPage + 1 is requested; repeated binds while that
         * request runs are dropped by requestPage.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position, Object data) {
            if (holder instanceof TrailRecordViewHolder) {
                SportRecord info = (SportRecord) data;
                ((TrailRecordViewHolder) holder).bindData(info);

                if (trailList != null) {
                    LogUtil.debug(TAG, "pos: %d, data: %d, count: %d", position, trailList.size(), getItemCount());
                    if (position >= (getItemCount() - 2) && (noMoreData != true)) {
                        MyTrailRecordListV3Activity.this.showProgress();

                        int nListSize = getItemCount() - 2;
                        int nNewPage = nListSize / 100;
                        if (currentPage < nNewPage) {
                            currentPage = nNewPage;
                        }
                        requestPage(currentPage + 1);
                    }
                }

            }
        }

        class TrailRecordViewHolder extends HeaderViewHolder {
            RelativeLayout headerLayout;
            RelativeLayout contentLayout;

            TextView headerTotalCount;
            TextView headerTotalDis;
            TextView headerTotalDisUnit;
            TextView headerDate = null;

            TextView contentType;
            TextView contentDate = null;
            TextView contentDis;
            TextView contentTime;
            TextView contentPace;
            ImageView contentPaceIcon;
            ImageView contentTypeIcon;
            TextView unitsText;

            public TrailRecordViewHolder(View itemView) {
                super(itemView);

                headerLayout = itemView.findViewById(R.id.Rlay_headerlistview_header);
                headerDate = itemView.findViewById(R.id.txtv_headerlistview_header_date);
                headerTotalDis = itemView.findViewById(R.id.txtv_headerlistview_header_totalDis);
                headerTotalDisUnit = itemView.findViewById(R.id.txtv_headerlistview_header_totalDisUnit);
                headerTotalCount = itemView.findViewById(R.id.txtv_headerlistview_header_totalCount);

                contentLayout = itemView.findViewById(R.id.Rlay_headerlistview_content);
                contentDate = itemView.findViewById(R.id.txtv_headerlistview_content_date);
                contentType = itemView.findViewById(R.id.txtv_headerlistview_content_type);
                contentTypeIcon = itemView.findViewById(R.id.imgv_headerlistview_content_typeicon);
                contentDis = itemView.findViewById(R.id.txtv_headerlistview_content_Dis);
                contentTime = itemView.findViewById(R.id.txtv_headerlistview_content_time);
                contentPace = itemView.findViewById(R.id.txtv_headerlistview_content_pace);
                contentPaceIcon = itemView.findViewById(R.id.imgv_headerlistview_content_paceicon);
                unitsText = itemView.findViewById(R.id.tv_units);

            }

            /**
             * One row layout serves both kinds of item: headers show month totals and records show
             * their own details, each hiding the other section.
             */
            public void bindData(SportRecord info) {
                if (info.isHeader) {
                    headerLayout.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.GONE);
                    // Times are multiplied by 1000, so startTime is stored in seconds.
                    String nowDate = String.format(Locale.US, "%s",
                            DateUtil.formatDate(new Date((long) info.startTime * 1000), new SimpleDateFormat("yyyy/MM", Locale.US)));
                    headerDate.setText(nowDate);
                    float fTotalDistance = info.distance;
                    // The month total uses the larger of distance and runDistance.
                    if (fTotalDistance < info.runDistance)
                        fTotalDistance = info.runDistance;

                    // The pattern drops the leading zero and the last digit is cut off, so the
                    // value is truncated to two decimals. Example: 450 m gives ".450", then
                    // "0.450", then "0.45"; 12345 m gives "12.345", then "12.34".
                    String dss = new DecimalFormat("###.000").format(fTotalDistance / 1000d);
                    String totalDisStr;
                    if (dss.substring(0, 1).equals(".")) {
                        totalDisStr = "0" + dss;
                    } else {
                        totalDisStr = dss;
                    }
                    totalDisStr = totalDisStr.substring(0, totalDisStr.length() - 1);
                    headerTotalDis.setText(totalDisStr);
                    headerTotalDisUnit.setText(getResources().getString(R.string.TEXT_Unit_KiloMeter));

                    String countStr = String.valueOf(info.count);
                    headerTotalCount.setText(HelaCommonUtil.buildStyledText(countStr, 7, Color.WHITE));
                } else {
                    headerLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);

                    String nowDate = String.format(Locale.US, "%s",
                            DateUtil.formatDate(new Date((long) info.startTime * 1000), new SimpleDateFormat("MM/dd - HH:mm", Locale.US)));
                    contentDate.setText(nowDate);
                    contentType.setText(getResources().getString(HelaCommonUtil.getSportTypeName(info.trailType)));
                    // Trail types 4003 to 4007 and 5003 to 5007 show calories instead of distance,
                    // and further down they hide the pace.
                    if ((info.trailType >= 4003 && info.trailType <= 4007) ||
                            (info.trailType >= 5003 && info.trailType <= 5007)) {
                        int totalCal = (int) info.calories;
                        contentDis.setText(String.valueOf(totalCal));
                        unitsText.setText(getResources().getString(R.string.TEXT_Unit_Cal));
                    } else {
                        float fTotalDistance2 = info.runDistance;
                        String dss2 = new DecimalFormat("###.000").format(fTotalDistance2 / 1000d);

                        String totalDisStr2;
                        if (dss2.substring(0, 1).equals(".")) {
                            totalDisStr2 = "0" + dss2;
                        } else {
                            totalDisStr2 = dss2;
                        }
                        totalDisStr2 = totalDisStr2.substring(0, totalDisStr2.length() - 1);

                        // Display is capped at five characters, so 123.45 becomes 123.4.
                        if (totalDisStr2.length() > 5)
                            totalDisStr2 = totalDisStr2.substring(0, 5);
                        contentDis.setText(HelaCommonUtil.highlightDigits(totalDisStr2, 30));
                        unitsText.setText(getResources().getString(R.string.TEXT_Unit_KiloMeter));
                    }

                    {
                        // Duration is the record's end minus start time, in seconds.
                        long timeSecond = (info.endTime - info.startTime);
                        String strTotalTime = DateUtil.formatDuration(timeSecond);
                        contentTime.setText(strTotalTime);
                    }


                    if (info.runDistance > 0) {
                        // The recomputed pace is seconds per kilometre from duration and
                        // runDistance; example 1800 s over 5000 m gives 360. It replaces a stored
                        // pace that is negative or more than ten times this value.
                        long newAveragePace = (long) ((1000 * (info.endTime - info.startTime)) / info.runDistance);
                        if (info.pace < 0 || info.pace > newAveragePace * 10) {
                            info.pace = newAveragePace;
                        }

                    }

                    if (info.pace > 2400) {
                        info.pace = 2400;
                    }

                    // Types 4001 and 5001 show speed as 3600 divided by pace, so a pace of 360
                    // shows 10.0; a pace of 0 shows a speed of 0.
                    if (info.trailType == 4001 || info.trailType == 5001) {

                        {
                            contentPace.setVisibility(View.VISIBLE);
                            contentPaceIcon.setVisibility(View.VISIBLE);
                            double speed = 0f;
                            if (info.pace > 0) {
                                speed = (3600 / (double) info.pace);
                            }

                            contentPace.setText(HelaCommonUtil.buildStyledSpeed(speed));
                            LogUtil.debug(TAG, "nTrailType==ClingConst.MAP_SPORTS_TYPE_LEAP_OUTDOOR_CYCLING speed string is " + HelaCommonUtil.buildStyledSpeed((double) 3600 / info.pace));
                            contentPaceIcon.setImageResource(R.drawable.mytrailrecordspeedwhite_3x);
                        }
                    } else if ((info.trailType >= 4003 && info.trailType <= 4007) ||
                            (info.trailType >= 5003 && info.trailType <= 5007)) {
                        contentPace.setVisibility(View.INVISIBLE);
                        contentPaceIcon.setVisibility(View.INVISIBLE);
                    } else {
                        contentPace.setVisibility(View.VISIBLE);
                        contentPaceIcon.setVisibility(View.VISIBLE);
                        // The pace is cast to long first, so fractions are dropped before display.
                        contentPace.setText(HelaCommonUtil.buildStyledPace((double) (long) info.pace));
                        contentPaceIcon.setImageResource(R.drawable.traillist_trail_pace);
                    }
                }
            }
        }
    }

    /**
     * The adapter is created once and the summary header is added before the adapter is attached
     * to the view.
     */
    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recyclerview_mytrailrecordlistv3_content);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(MyTrailRecordListV3Activity.this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        if (null == trailAdapter) {
            trailAdapter = new TrailRecordAdapter();
        }
        addHeaderView(recyclerView);
        recyclerView.setAdapter(trailAdapter);

        trailAdapter.setItemClickListener(new HeaderRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos, Object data) {

                if (data != null && data instanceof SportRecord){

                    if (!((SportRecord) data).isHeader) {
                        final SportRecord selectedItem = (SportRecord) data;
                        // The chosen record is put in GlobalCache and its times and type go into
                        // the bundle for the detail page; month header rows do nothing when
                        // tapped.
                        GlobalCache.getInstance().currentInfo = selectedItem;

                        Bundle bundle = new Bundle();
                        bundle.putLong("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_DAYTIME", ((SportRecord) data).startTime);
                        bundle.putLong("com.tortavia.cling.util.ClingConst.STRING_BUNDLE_MAP_DETAIL_ENDTIME", ((SportRecord) data).endTime);
                        bundle.putInt("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_TRAIL_TYPE", ((SportRecord) data).trailType);

                        if (selectedItem != null) {
                            int trailType = selectedItem.trailType;
                            openPage(TrailRecordPagerActivity.class, bundle);
                        }
                    }
                }
            }
        });
    }

    /**
     * Totals come from the local database's qualified stats; when those are null the cached user
     * content saved under MainActivity_EXTEND_DATA is used, and with neither the views keep their
     * text.
     */
    private void updateHeaderStats() {
        if (null != trailAdapter) {

            View headerView = trailAdapter.getHeaderView();
            TextView totalMilesView = headerView.findViewById(R.id.txtv_mytrailrecordlistv3_header_totalMiles_value);
            TextView sportTimeView = headerView.findViewById(R.id.txtv_mytrailrecordlistv3_header_content_sportTime_value);
            TextView sportCountView = headerView.findViewById(R.id.txtv_mytrailrecordlistv3_header_content_sportCount_value);

            TrailRecordDao.TrailStats stats = TrailRecordDao.getQualifiedStats();
            if (stats == null) {
                // Load data from cache
                Map<String, Object> cachedExtendMap = ClingSharedPreferenceUtil.getInstance().loadUserContent("MainActivity_EXTEND_DATA");
                if(cachedExtendMap != null) {
                    Map<String, Object> data = (Map<String, Object>)cachedExtendMap.get("data");
                    UserRankInfo userRankInfo = new UserRankInfo(data);

                    stats = new TrailRecordDao.TrailStats();
                    stats.distance = userRankInfo.totalDistance;
                    stats.durationSeconds = userRankInfo.totalTime;
                    stats.count = userRankInfo.totalCount;
                }
            }

            if (stats != null) {
                sportCountView.setText(String.valueOf(stats.count));
                sportTimeView.setText(DateUtil.formatDuration(stats.durationSeconds));

                String total_max = HelaCommonUtil.formatNumber(stats.distance / 1000f);
                // Below 1000 m the remainder equals the distance, so this applies only to
                // distances under 10 m, which get ".00" appended to the formatted value.
                if (((stats.distance / 1000f) < 1.0f) && (stats.distance % 1000.0f < 10.0f)) {
                    total_max += ".00";
                }
                totalMilesView.setText(total_max);
            }
        }
    }
}
