/*
 * Home screen activity that shows today's health summary under a ticking date and time header, and
 * ties together the wearable's BLE service, the server request manager and an in-app update flow.
 * onCreate binds the views, starts the clock, draws cached rank data and runs the location,
 * notification-listener and update checks. onResume registers the device broadcast receiver and
 * requests rank and weight data; onPause stops streaming and unregisters the receiver. Device
 * broadcasts and server responses lead to reloadHealthData, which reads minute and daily data on a
 * worker thread and posts score and vital-sign updates back to the UI thread. networkCallback
 * routes server responses by URL prefix, stores trails, pills, reminders and weights locally, and
 * chains the follow-up pill requests.
 */
package com.solravio.hela;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.FileProvider;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.solravio.hela.baseview.HelaMain2PersonInfoV2View;
import com.solravio.hela.baseview.HelaMainHealthItemView;
import com.solravio.hela.basictiles.SportsStatisticsActivity;
import com.solravio.hela.login.StartupActivity;
import com.solravio.hela.map.MyTrailRecordListV3Activity;
import com.solravio.hela.menu.MainMenuActivity;
import com.solravio.hela.menu.healthanalysis.NewTodayHealthInfoMainActivity;
import com.solravio.hela.model.UserRankInfo;
import com.solravio.hela.notification.HelaNotificationListenerService;
import com.solravio.hela.util.AppUpdateManager;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.GlobalCache;
import com.solravio.hela.util.HelaApp;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.ImageLoader;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.baseactivity.HelaBleBaseActivity;
import com.solravio.hela.util.lifecycle.CrashHandler;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.callback.DistanceCallback;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.db.gps.MedicineInfoDao;
import com.tortavia.clingsdk.db.gps.MedicineRemindDao;
import com.tortavia.clingsdk.db.gps.TrailRecordDao;
import com.tortavia.clingsdk.db.gps.WeightRecordDao;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.model.DailyHealthData;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.PillInfoStructureModel;
import com.tortavia.clingsdk.model.PillReminderModel;
import com.tortavia.clingsdk.model.SportRecord;
import com.tortavia.clingsdk.model.WeightParaModel;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.BleFeatures;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.DateUtil;
import com.tortavia.clingsdk.util.ImageThumbnailUtil;
import com.tortavia.clingsdk.util.ScoreCalculator;
import com.tortavia.clingsdk.util.SessionState;
import com.tortavia.clingsdk.util.UserLoginDao;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Main dashboard built on HelaBleBaseActivity, which supplies communicatorService, networkService,
 * requestManager, openPage and the progress helpers used throughout. UI fields are written only on
 * the UI thread: worker threads and network callbacks always go through runOnUiThread or
 * messageHandler before touching views.
 */
public class MainActivity extends HelaBleBaseActivity {

    /**
     * Used both as the logging tag and as the prefix of the cache key for extend data, so renaming
     * the class changes that key and orphans any previously cached rank data.
     */
    protected static final String TAG = MainActivity.class.getSimpleName();

    // View Items.
    private ImageView vitalSignsDetailIcon;
    private TextView topTimeView;

    private HelaMain2PersonInfoV2View personInfoView;

    private ProgressBar primaryProgressBar = null;
    private ProgressBar secondaryProgressBar = null;
    private final int defaultIndex = 0;
    /**
     * Passed as the first argument to personInfoView.setViews when rank or trail stats are drawn.
     */
    private final int secondIndex = 1;
    /**
     * Chooses which reading the sugar/lactate slot shows: true shows dayTotal.spareC and false
     * shows spareD. The exchange icon flips it, so the first render after launch always shows
     * spareC.
     */
    private boolean sugarMode = true;

    public Handler handler = new Handler();

    /**
     * The four score tiles. bindHealthItems assigns their type codes, and updateHealthIndex writes
     * a truncated integer score into each one.
     */
    private HelaMainHealthItemView heartRateItem;
    private HelaMainHealthItemView sleepItem;
    private HelaMainHealthItemView stepItem;
    private HelaMainHealthItemView calorieItem;

    private ImageView sugarLactateIcon;
    private ImageView sugarExchangeIcon;
    private TextView sugarLactateValue;
    private TextView hrValue;
    private TextView bpValue;
    private TextView stepValue;
    private TextView sleepValue;
    private TextView calValue;

    /**
     * Posts timeUpdater on the thread that constructs the activity. onDestroy removes the
     * callback, which stops the self-reposting loop that would otherwise keep running after the
     * activity is gone.
     */
    private Handler timeHandler = new Handler();
    /**
     * Builds the header text as date, weekday and clock, then re-posts itself every 500 ms so the
     * shown seconds refresh twice a second.
     */
    private Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            long currentTime = DateUtil.currentTimeSeconds();
            // The weekday comes from the start of the day and the clock from seconds elapsed since
            // then. For example, at 13:05:09 local time formatClock2 receives 13*3600 + 5*60 + 9 =
            // 47109.
            long timestampTodayStart = DateUtil.getDayBeginTime(currentTime);
            String dateString = DateFormatUtil.formatDate(currentTime);
            String dayOfWeek = DateFormatUtil.getWeekdayOfTimestamp(timestampTodayStart);
            String timeString = DateFormatUtil.formatClock2(currentTime - timestampTodayStart);
            topTimeView.setText(dateString + " " + dayOfWeek + " " + timeString);
            timeHandler.postDelayed(this, 500);
        }
    };

    /**
     * Created during field initialisation on the main thread, so its callback runs on the main
     * thread. Network callbacks use it to start the BLE service from there. Returning false lets
     * the default Handler.handleMessage run as well, and that method does nothing.
     */
    Handler messageHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    AppUtils.refreshSportsBubble();
                    break;
                }
                case 1: {
                    // Message 1 is what network responses send. Minute item-count and
                    // activityStats2 requests send it whether they succeed or fail, so the BLE
                    // service still starts when the server is unreachable.
                    StartBleService();
                    break;
                }
            }

            return false;
        }
    });

    /**
     * Registered in enableOnResumeConfig with makeBleCommunicatorInterFilter and unregistered in
     * onPause, so it reacts only while the activity is in the foreground. Each action it handles
     * ends in either a UI refresh or a new server request.
     */
    protected final BroadcastReceiver bleBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            LogUtil.debug(TAG, "Got msg: " + action);

            if ("com.tortavia.cling.bleservice.ACTION_CLING_DAY_TOTAL_UPDATE".equals(action)) {
                // Reads the cached member only for the debug log. If getCachedInfo can return
                // null, this line throws before refreshDayTotal runs.
                MemberDetail upm = SessionState.getInstance().getCachedInfo();
                LogUtil.debug(TAG, "upm.mTagAppConfiguration.bStreamingEnOnFG: " + upm.appConfig.streamingEnable);

                // Reloads today's daily totals on a worker thread, which then posts them to the
                // vital-sign views.
                refreshDayTotal();
                refreshView();
            } else if ("com.tortavia.cling.bleservice.ACTION_CLING_ACTIVITY_UPDATE_RT".equals(action)) {

            } else if ("com.tortavia.cling.bleservice.ACTION_CLING_STREAMING_PROGRESS".equals(action)) {
                // Streaming-progress and minute-commit broadcasts take the same path.
                // updateStreamingProgress skips the reload while a sync is between 0 and 100 and
                // reloads once it is finished or the device is gone.
                updateStreamingProgress(false);
            } else if ("com.tortavia.cling.bleservice.ACTION_CLING_DAILY_INFO_AVAILABLE".equals(action)) {
                reloadHealthData();
            } else if ("com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_COMMITED".equals(action)) {
                updateStreamingProgress(false);
            } else if ("com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_FINISH_UPLOAD_DAYTOTOAL".equals(action)) {
                // After the service finishes uploading the day total, the rank is requested again
                // so the person view reflects the newly uploaded data.
                if (requestManager != null) {
                    requestManager.mainGetRank(networkCallback);
                }
            }
        }
    };

    /**
     * Runs once the BLE communicator is bound. It installs this activity's callbacks and context
     * on the service, gives the service a network service, and pushes the current pill reminders
     * to the device.
     */
    @Override
    protected void onBleServiceConnected2() {
        if (communicatorService != null) {
            MemberDetail upm = SessionState.getInstance().getCachedInfo();
            int mStreamingMode = upm.appConfig.streamingEnable;

            communicatorService.SetCommCallback(bleCallback);
            communicatorService.setActivityContext(this);

            // Prefers the network service bound by this activity and falls back to the shared one
            // in SessionState when the network binding has not completed yet.
            if (networkService != null) {
                communicatorService.setNetworkService(networkService);
            } else {
                communicatorService.setNetworkService(
                        SessionState.getInstance().networkService);
            }

            ClingCommunicatorService.enableDbg(HelaCommonUtil.isEnabledStub());

            // GPS progress arrives from the service as a fraction and is forwarded to
            // setGpsProgress, which hops to the UI thread before using it.
            communicatorService
                    .setOnGetGPSProcessListener(new DistanceCallback() {
                        @Override
                        public void onDistance(float arg1) {
                            LogUtil.debug(TAG, "GPSprocess: " + arg1);
                            setGpsProgress(arg1);
                        }
                    });

            // Loads the reminder info into the service and then sends it. The allreminder response
            // handler repeats the same two calls after replacing the local reminders, and this
            // order is kept in both places.
            communicatorService.setPillReminderInfo();
            communicatorService.sendPillReminderInfo();
        }
    }

    /**
     * Called by the base class when the network service is ready, and possibly more than once. The
     * firstNetworkConnect guard limits the minute-count request, the full pill request and the
     * crash-report upload to the first call. The rank request and trail sync run on every call.
     */
    @Override
    protected void onNetworkReady() {
        LogUtil.debug(TAG, "onNetworkServiceConnected is in");

        if (networkService != null) {
            if (firstNetworkConnect) {
                firstNetworkConnect = false;
                // Starts the minute-data chain for today. The item-count response either downloads
                // minute data or is rejected, and on acceptance or failure the BLE service is
                // started through messageHandler.
                requestManager.getMinuteDataCountOfDay(DateUtil.currentTimeSeconds(),
                        networkCallback);
                // Starts the pill chain: allpill response, then requestPillList (all reminders),
                // then requestPillReminders (reminder history), each issued from the previous
                // response's handler.
                requestManager.requestAllPills(SessionState.getInstance().getSettingValue(), networkCallback);

                CrashHandler crashHandler = CrashHandler.getInstance();
                if (crashHandler != null) {
                    crashHandler.sendPendingReports(this);
                }
            }

            if (requestManager != null) {
                requestManager.mainGetRank(networkCallback);
            }

            // Requests trails only until the first trail response sets trailSynced. Later calls
            // just clear the progress and refresh indicators.
            syncNetworkData();

        }
    }

    @Override
    protected void onLocationReady() {
        LogUtil.debug(TAG, "location service connected. location source set");
    }

    @Override
    protected void onLocationLost() {

    }

    @Override
    protected void rebindServices() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void findNavigationBar() {

    }

    /**
     * Wired to the left navigation icon and opens the main menu page. The hardware back key takes
     * a different path and shows the quit dialog from onKeyDown.
     */
    @Override
    protected void handleBack() {
        openPage(MainMenuActivity.class, false);
    }

    /**
     * Setup order matters here: session flags and the database come first, then services, then
     * views. The clock, the cached extend data and the startup dialogs all need the views that
     * initViews binds.
     */
    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        LogUtil.enableTag(TAG);
        LogUtil.debug(TAG, "getMyHealthIndexBits is " + ScoreCalculator.getActiveSessionTime());
        LogUtil.debug(TAG, "loadHealthItemOrderArray is " + ClingSharedPreferenceUtil.getInstance().getTodayHealthInfoOrder().toString());
        LogUtil.debug(TAG, "Privacy policy is " + ClingSharedPreferenceUtil.getInstance().isPrivacyPolicyAccepted());


        // Devices without BLE get a toast and HelaApp is asked to close all activities.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showToast(R.string.TEXT_BLE_Not_Support);
            HelaApp.getInstance().closeAll();
        }

        // Marks now as the last disconnect time before any device connection is attempted.
        SessionState.getInstance().lastDisconnect = DateUtil.currentTimeSeconds();

        ClingSharedPreferenceUtil prefs = ClingSharedPreferenceUtil.getInstance();

        // Both session flags are copied from stored preferences at startup. Their values come from
        // the preference getters exactly as shown.
        SessionState.getInstance().notifyEnabled =
                prefs.isGoogleMapSetting();

        SessionState.getInstance().wifiOnly =
                prefs.isLocationSourceSetting();

        // The local database has to exist before the BLE and network callbacks start writing
        // trails, pills, reminders and weights into it.
        HelaCommonUtil.initDatabase(this);

        // Flags inherited from the base activity, set before startBroadcastService so that the
        // base class sees them when it binds services.
        bindOnResume = true;
        shouldBindNetwork = true;

        startBroadcastService();
        SessionState.getInstance().getCachedInfo();

        findViewById(R.id.Imgv_Main_NavLeft)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleBack();
                    }
                });

        initViews();
        startTimeTicker();
        // Draws the last cached data/extend response right away, so the person view shows rank
        // data before the network answers. A null cache leaves the view unchanged.
        handleExtendData(getExtendData());

        runStartupChecks();
    }

    /**
     * Runs the startup prompts in order: the location warning, then the notification-listener
     * check (only when AppUtils enables it), then the update check. More than one dialog can end
     * up stacked.
     */
    private void runStartupChecks() {
        showUnsaveWarning();

        if (AppUtils.isNotificationCheckEnabled()) {
            checkNotificationEnabled();
        }

        checkAppUpdate();
    }

    // setup all health UI views
    private void initViews() {
        topTimeView = (TextView) findViewById(R.id.Txtv_Main_TopTimeDisplay);
        bindHealthItems();
        bindControlPanels();
        bindVitalSignViews();
        initTrackView();
    }

    /**
     * Assigns each tile a type code. Heart rate, sleep, steps and calories use 0, 2, 3 and 4, the
     * same codes passed to formatValueByType for those values in setVitalSignViews.
     */
    private void bindHealthItems() {
        heartRateItem = (HelaMainHealthItemView)
                findViewById(R.id.TableItem_Cling_Health_Item_heartrate);
        heartRateItem.setType(0);

        sleepItem = (HelaMainHealthItemView)
                findViewById(R.id.TableItem_Cling_Health_Item_sleep);
        sleepItem.setType(2);

        stepItem = (HelaMainHealthItemView)
                findViewById(R.id.TableItem_Cling_Health_Item_step);
        stepItem.setType(3);

        calorieItem = (HelaMainHealthItemView)
                findViewById(R.id.TableItem_Cling_Health_Item_calories);
        calorieItem.setType(4);
    }

    /**
     * Binds the vital-sign text fields that setVitalSignViews fills. Every lookup must succeed,
     * because later updates call these views without null checks.
     */
    private void bindVitalSignViews() {
        sugarLactateIcon = (ImageView)
                findViewById(R.id.Imgv_Main_VitalSignsSugerLactateIcon);
        sugarExchangeIcon = (ImageView)
                findViewById(R.id.Imgv_Main_VitalSignsSugerExchange);
        sugarLactateValue = (TextView)
                findViewById(R.id.Txtv_Main_VitalSignsSugerLactateValue);
        hrValue = (TextView)
                findViewById(R.id.Txtv_Main_VitalSignsHrValue);
        bpValue = (TextView)
                findViewById(R.id.Txtv_Main_VitalSignsBpValue);
        stepValue = (TextView)
                findViewById(R.id.Txtv_Main_VitalSignsStepValue);
        sleepValue = (TextView)
                findViewById(R.id.Txtv_Main_VitalSignsSleepValue);
        calValue = (TextView)
                findViewById(R.id.Txtv_Main_VitalSignsCalValue);
        vitalSignsDetailIcon = (ImageView)
                findViewById(R.id.Imgv_Main_VitalSignsNav2Detail);

        vitalSignsDetailIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(NewTodayHealthInfoMainActivity.class);
            }
        });
    }

    /**
     * Replaces whatever the container holds with a fresh person view 130 dp high. removeAllViews
     * keeps a repeated call from stacking a second copy.
     */
    private void initTrackView() {
        RelativeLayout rlayViewContainer = (RelativeLayout)
                findViewById(R.id.Rlay_Main_TrackViewContainer);

        personInfoView = new HelaMain2PersonInfoV2View(this, null);

        RelativeLayout.LayoutParams rparam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                HelaCommonUtil.dpToPx(130.0F));
        personInfoView.setLayoutParams(rparam);

        rlayViewContainer.removeAllViews();
        rlayViewContainer.addView(personInfoView);
    }

    // bind a handler function to every sport&test panel
    private void bindControlPanels() {
        ((RelativeLayout) findViewById(R.id.Rlay_Main_ControlPanelSport))
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();

                        bundle.putInt("sportType", 3);
                        bundle.putLong(
                                "daytime", DateUtil.currentTimeMillis() / 1000L);
                        openPage(SportsStatisticsActivity.class, bundle);
                    }
                });

        ((RelativeLayout) findViewById(R.id.Rlay_Main_ControlPanelHr))
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();

                        bundle.putInt("sportType", 0);
                        bundle.putLong(
                                "daytime", DateUtil.currentTimeMillis() / 1000L);
                        openPage(SportsStatisticsActivity.class, bundle);
                    }
                });
        ((RelativeLayout) findViewById(R.id.Rlay_Main_ControlPanelSugar))
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();

                        bundle.putInt("sportType", 17);
                        bundle.putLong(
                                "daytime", DateUtil.currentTimeMillis() / 1000L);
                    }
                });
        ((RelativeLayout) findViewById(R.id.Rlay_Main_ControlPanelBp))
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();

                        bundle.putInt("sportType", 15);
                        bundle.putLong(
                                "daytime", DateUtil.currentTimeMillis() / 1000L);
                        openPage(SportsStatisticsActivity.class, bundle);
                    }
                });
        ((RelativeLayout) findViewById(R.id.Rlay_Main_ControlPanelSleep))
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();

                        bundle.putInt("sportType", 2);
                        bundle.putLong(
                                "daytime", DateUtil.currentTimeMillis() / 1000L);
                        openPage(SportsStatisticsActivity.class, bundle);
                    }
                });
    }

    private void startTimeTicker() {
        timeHandler.postDelayed(timeUpdater, 0L);
    }

    private void refreshView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Returns the map that onMapResult saved for data/extend responses under getExtendDataKey, or
     * null when nothing has been cached, which handleExtendData ignores.
     */
    private Map<String, Object> getExtendData() {

        return getCachedContent(
                getExtendDataKey(), -1l);
    }

    private String getExtendDataKey() {
        return TAG + "_EXTEND_DATA";
    }

    /**
     * Handles the responses of the network requests made by this activity.
     */
    private boolean firstNetworkConnect = true;
    /**
     * Single callback for every request this activity makes. Requests are told apart by the prefix
     * of request.filePath against ClingNetWorkService.mServerBaseUrl. Callbacks may arrive off the
     * UI thread, which is why UI work inside is posted or sent through messageHandler.
     */
    private NetworkCallback networkCallback = new NetworkCallback() {

        @Override
        public void onFailure(NetworkRequest request, Object obj) {
            // Requests without a path cannot be matched to any prefix, so they are ignored.
            if (request == null || request.filePath == null) {
                return;
            }
            LogUtil.debug(TAG, "onNetworkFailed: " + request.filePath);
            // error
            if (request.filePath.startsWith(
                    ClingNetWorkService.mServerBaseUrl + "data/activity/minute/itemcount")) {
                messageHandler.sendMessage(messageHandler.obtainMessage(1));
            } else if (request.filePath.startsWith(
                    ClingNetWorkService.mServerBaseUrl + "data/activityStats2")) {
                messageHandler.sendMessage(messageHandler.obtainMessage(1));
            } else if (request.filePath.startsWith(
                    ClingNetWorkService.mServerBaseUrl + "sys/exhibition")) {

            }
        }

        @Override
        public void onBytesResult(NetworkRequest request, Object obj) {
            LogUtil.debug(TAG, "onFileDownloadResponse(), url: %s", request.filePath);

            // Both branches store the downloaded bytes in the image cache under the request URL,
            // which is the key ImageLoader uses for imageCacheExists.
            if (ImageLoader.isAvatarUrl(request.filePath)) {
                ImageThumbnailUtil.saveImageCache2(request.filePath, (byte[]) obj);
            } else {
                ImageThumbnailUtil.saveImageCache2(request.filePath, (byte[]) obj);

                if (ImageLoader.imageCacheExists(request.filePath)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        }

        @Override
        public void onStringResult(NetworkRequest request, String jsonText) {

        }

        // Handles raw responses. For avatar URLs the whole entity body is read and cached. An
        // IOException is only printed, and true is returned in every case.
        @Override
        public boolean onHttpResponse(NetworkRequest request, HttpResponse response) {
            LogUtil.debug(TAG, "onSimpleResponse(), url: %s", request);

            try {
                if (ImageLoader.isAvatarUrl(request.filePath)) {
                    byte[] bytes = EntityUtils.toByteArray(response.getEntity());
                    ImageThumbnailUtil.saveImageCache2(request.filePath, bytes);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return true;
        }

        /**
         * Processes server data parsed into a map.
         *
         * @param request The connection request.
         * @param data    Consider the data as a map/dictionary.
         * @return true
         */
        @Override
        public boolean onMapResult(NetworkRequest request
                , HashMap<String, Object> data) {
            if (request.filePath.startsWith(
                    ClingNetWorkService.mServerBaseUrl + "user/profile/edit?access_token")) {

            } else if (request.filePath.startsWith(
                    ClingNetWorkService.mServerBaseUrl + "data/extend?")) {
                LogUtil.debug(TAG, "data/extend map is " + data.toString());
                // The map is cached before it is handled, so the next onCreate can draw it through
                // getExtendData without waiting for the network.
                saveContentCache(getExtendDataKey(), data);
                handleExtendData(data);
            } else if (request.filePath.startsWith(
                    ClingNetWorkService.mServerBaseUrl + "data/activity/minute/itemcount?")) {
                long timeStampforrequestminutestats = DateUtil.currentTimeSeconds();

                // stop here if the minute item count was not accepted
                if (!requestManager.checkAndDownloadMinuteDataByDaytime3(
                        timeStampforrequestminutestats, data, this)) {
                    return true;
                }
                messageHandler.sendMessage(messageHandler.obtainMessage(1));
            } else if (request.filePath.startsWith(
                    ClingNetWorkService.mServerBaseUrl + "data/activityStats2")) {
                // Stats changed on the server, so the sports bubble and the on-screen health data
                // are refreshed before the BLE service is started.
                AppUtils.refreshSportsBubble();

                // then go ahead to refresh data
                reloadHealthData();
                messageHandler.sendMessage(messageHandler.obtainMessage(1));
            } else if (request.filePath.startsWith(
                    ClingNetWorkService.mServerBaseUrl + "data/trail?access_token")) {
                // Set before parsing, so a response without a data or trail entry still stops
                // syncNetworkData from asking for trails again.
                trailSynced = true;

                Map<String, Object> dataPayload = AppUtils.getMap(data, "data");

                if (dataPayload != null) {
                    ArrayList<Map<String, Object>> trailArray = AppUtils.getMapList(dataPayload, "trail");

                    if (trailArray != null && trailArray.size() > 0) {
                        for (Map<String, Object> item : trailArray) {
                            // Each server trail is saved through TrailRecordDao with false as the
                            // second argument. updatePersonInfo later reads qualified stats from
                            // these rows.
                            TrailRecordDao.saveRecord(new SportRecord(item), false);
                        }
                    }
                }
            } else if (request.filePath.startsWith(
                    ClingNetWorkService.mServerBaseUrl + "pill/allpill?access_token")) {
                LogUtil.debug(TAG, "pill/allpill map is " + data.toString());
                // Each pill is written under the current account id from SessionState. When the
                // response has no pills nothing is saved, but the chain still continues.
                Map<String, Object> dataPayload = AppUtils.getMap(data, "data");
                ArrayList<Map<String, Object>> pills =
                        AppUtils.getMapList(dataPayload, "pills");
                if (pills != null && pills.size() > 0) {
                    for (Map<String, Object> item : pills) {
                        PillInfoStructureModel model = new PillInfoStructureModel();
                        model.setPillId(AppUtils.getInteger(item, "id").intValue());
                        model.setTimes(AppUtils.getFloat(item, "times").floatValue());
                        model.setTotalNumber(AppUtils.getFloat(item, "totalnumber").floatValue());
                        model.setRemainNumber(AppUtils.getFloat(item, "remainder").floatValue());
                        model.setUrl(AppUtils.getString(item, "url"));
                        model.setName(AppUtils.getString(item, "name"));
                        int accountId = SessionState.getInstance().getSettingValue();
                        MedicineInfoDao.setupTableName().save(model, accountId);
                    }
                }

                // Despite its name, requestPillList asks for all reminders (requestAllRemind), and
                // that response is handled in the next branch.
                requestPillList();
            } else if (request.filePath.startsWith(
                    ClingNetWorkService.mServerBaseUrl + "pill/allreminder?access_token")) {
                LogUtil.debug(TAG, "pill/allreminder map is " + data.toString());
                Map<String, Object> dataPayload = AppUtils.getMap(data, "data");
                ArrayList<Map<String, Object>> array =
                        AppUtils.getMapList(dataPayload, "reminders");
                // The reminder table is cleared first, so the server list fully replaces the local
                // one. An empty or missing list therefore leaves no reminders at all.
                MedicineRemindDao.setupTableName().deleteAll();
                if (array != null && array.size() > 0) {
                    for (Map<String, Object> item : array) {
                        PillReminderModel model = new PillReminderModel();
                        model.setReminderId(AppUtils.getInteger(item, "id").intValue());
                        model.setLocalId(AppUtils.getInteger(item, "localid").intValue());
                        model.setHour(AppUtils.getInteger(item, "hour").intValue());
                        model.setMinute(AppUtils.getInteger(item, "minute").intValue());
                        model.setWeekday(AppUtils.getInteger(item, "weekday").intValue());
                        model.setPillIds(AppUtils.getString(item, "pillids"));
                        MedicineRemindDao.setupTableName().save(model);
                    }
                }

                // Once the table is rebuilt, the new reminders are pushed to the device in the
                // same set-then-send order used when the BLE service connects.
                if (communicatorService != null) {
                    LogUtil.debug(TAG, "update pill reminder info");
                    communicatorService.setPillReminderInfo();
                    communicatorService.sendPillReminderInfo();
                }
                // Requests reminder history with the arguments 1 and 15, which ends the pill chain
                // started in onNetworkReady.
                requestPillReminders();
            } else if (request.filePath.startsWith(
                    ClingNetWorkService.mServerBaseUrl + "pill/history?access_token")) {

            } else if (request.filePath.startsWith(
                    ClingNetWorkService.mServerBaseUrl + "sys/exhibition")) {

            } else if (request.filePath.startsWith(
                    ClingNetWorkService.mServerBaseUrl + "data/getweight")) {
                LogUtil.debug(TAG, "onResponse data/getweight map is " + data.toString());
                Map<String, Object> dataPayload = AppUtils.getMap(data, "data");
                ArrayList arrMapWeights =
                        AppUtils.getMapList(dataPayload, "weight");

                LogUtil.debug(TAG, " arrMapWeights.size is " + (arrMapWeights != null ? arrMapWeights.size() : 0));
                if (arrMapWeights != null && arrMapWeights.size() > 0) {
                    for (Map item : (ArrayList<Map>) arrMapWeights) {
                        WeightParaModel wpm = new WeightParaModel(item, 1);
                        LogUtil.debug(TAG, " wpm.timestamp is " + DateUtil.formatDateTimeSeconds(wpm.getTime()));
                        WeightRecordDao.getInstance().insertWeight(wpm);
                    }
                }
            } else if (request.filePath.startsWith(
                    ClingNetWorkService.mServerBaseUrl + "data/pagerweight")) {
                LogUtil.debug(TAG, "onResponse data/pagerweight map is " + data.toString());
                Map<String, Object> dataPayload = AppUtils.getMap(data, "data");
                ArrayList arrMapWeights =
                        AppUtils.getMapList(dataPayload, "weight");

                LogUtil.debug(TAG, " arrMapWeights.size is " + (arrMapWeights != null ? arrMapWeights.size() : 0));
                if (arrMapWeights != null && arrMapWeights.size() > 0) {
                    for (Map item : (ArrayList<Map>) arrMapWeights) {
                        WeightParaModel wpm = new WeightParaModel(item, 1);
                        LogUtil.debug(TAG, " wpm.timestamp is " + DateUtil.formatDateTimeSeconds(wpm.getTime()));
                        WeightRecordDao.getInstance().insertWeight(wpm);
                    }
                }
            }

            return true;
        }
    };

    /**
     * The payload's data entry is wrapped as UserRankInfo and handed to updatePersonInfo. A null
     * map, such as an empty cache, is skipped.
     */
    private void handleExtendData(Map<String, Object> data) {

        if (data != null) {
            Map tmpObj = (Map) data.get("data");
            UserRankInfo rankInfo = new UserRankInfo(tmpObj);

            updatePersonInfo(rankInfo);
        }

    }

    /**
     * Reads today's totals off the UI thread, then updateDayTotal posts them to the views.
     */
    private void refreshDayTotal() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long currentTime = DateUtil.currentTimeSeconds();
                final DailyHealthData dayTotal = AppUtils.loadDailyHealth(currentTime);

                updateDayTotal(dayTotal);
            }
        }).start();
    }

    /**
     * Decides whether to reload health data after a sync event. With a bound device connected and
     * a syncState strictly between 0 and 100 (for example 45), it returns early and the data is
     * left alone mid-sync. A syncState of 0 or 100 records the refresh time. With no device or no
     * connection it also clears the streaming progress. Every case except the early return ends in
     * reloadHealthData.
     */
    private void updateStreamingProgress(boolean isInitial) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SessionState upm = SessionState.getInstance();

                if (ClingSharedPreferenceUtil.getInstance().hasClingId() &&
                        communicatorService != null) {

                    if (communicatorService.isBleConnected()) {
                        if (upm.syncState > 0 && upm.syncState < 100) {
                            LogUtil.debug(TAG, "updateStreamingProgressbar() ,progress: " + upm.syncState);
                            return;
                        }

                        LogUtil.debug(TAG, "updateStreamingProgressbar() update progress: progress overflow :mStreamingProgress = "
                                + upm.syncState);
                        AppUtils.setLastRefreshTime(DateUtil.currentTimeSeconds());
                    } else {
                        LogUtil.debug(TAG, "update progress: device not connected");
                        AppUtils.setLastRefreshTime(DateUtil.currentTimeSeconds());
                        AppUtils.clearStreamingProgress();
                    }
                } else {
                    LogUtil.debug(TAG, "update progress: device not connected");
                    AppUtils.setLastRefreshTime(DateUtil.currentTimeSeconds());
                    AppUtils.clearStreamingProgress();
                }

                reloadHealthData();
            }
        });
    }

    /**
     * Starts healthDataLoader on a new thread while holding this activity's monitor. The lock
     * covers only starting the thread, not the loading itself.
     */
    private void reloadHealthData() {
        synchronized (this) {
            showProgress();
            new Thread(healthDataLoader).start();
            dismissProgress();
        }
    }

    private Runnable healthDataLoader = new Runnable() {
        @Override
        public void run() {
            fetchHealthData();
        }
    };

    /**
     * Runs on a worker thread. It reads minute data from 12 hours before now (43200 s) to 24 hours
     * after now (86400 s) plus today's totals, and then sends both UI updates through
     * runOnUiThread.
     */
    private void fetchHealthData() {
        long currentTime = DateUtil.currentTimeSeconds();
        ArrayList<MinuteData> latest12HrActivities =
                HelaCommonUtil.getMinuteDataList(currentTime - 43200L, currentTime + 86400L);
        final DailyHealthData dayTotal = AppUtils.loadDailyHealth(currentTime);

        updateHealthIndex(latest12HrActivities, dayTotal);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setVitalSignViews(dayTotal, true);
            }
        });
    }

    /**
     * Prefers locally computed trail stats. When TrailRecordDao has none, it builds them from the
     * server rank totals (distance, time and count), so the view always receives a non-null stats
     * object.
     */
    private void updatePersonInfo(final UserRankInfo rankInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (personInfoView != null) {
                    TrailRecordDao.TrailStats stats = TrailRecordDao.getQualifiedStats();

                    if (stats == null) {
                        stats = new TrailRecordDao.TrailStats();
                        stats.distance = rankInfo.totalDistance;
                        stats.durationSeconds = rankInfo.totalTime;
                        stats.count = rankInfo.totalCount;
                    }

                    personInfoView.setViews(secondIndex,
                            null,
                            stats);

                    if (personInfoView != null) {
                        // The click listener is set again on each update. Setting a listener
                        // replaces the previous one, so repeated rank responses do not add
                        // handlers.
                        personInfoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openPage(MyTrailRecordListV3Activity.class);
                            }
                        });
                    }
                }
            }
        });
    }

    private void updateDayTotal(final DailyHealthData dayTotal) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setVitalSignViews(dayTotal, true);
            }
        });
    }

    /**
     * Computes the four tile scores and the overall health index on the UI thread from today's
     * database data and the cached member profile.
     */
    private void updateHealthIndex(ArrayList<MinuteData> minuteList, final DailyHealthData dayTotal) {
        runOnUiThread(new Runnable()
        {
            @SuppressLint("DefaultLocale")
            @Override
            public void run()
            {
                // get today
                long currentTime = DateUtil.currentTimeSeconds();
                MemberDetail upm = SessionState.getInstance().getCachedInfo();
                MemberDetail.HealthScore r = SessionState.getInstance().getCachedInfo().healthScore;

                ClingDatabase dbCluster = ClingDatabase.getInstance();

                // getHeartRateThresholds returns at least five ascending boundaries derived from
                // age and resting heart rate. Consecutive pairs give four heart-rate ranges, and
                // each range's duration is divided by 60 (for example 1800 becomes 30.0).
                int[] thres = HelaCommonUtil.getHeartRateThresholds(upm.age, upm.restingHeartRate);

                float hMin = dbCluster.getHeartRateRangeDurationByInt(currentTime, thres[0], thres[1]) / 60.0f;
                float aerobicMin = dbCluster.getHeartRateRangeDurationByInt(currentTime, thres[1], thres[2]) / 60.0f;
                float anaerobicMin = dbCluster.getHeartRateRangeDurationByInt(currentTime, thres[2], thres[3]) / 60.0f;
                float xMin = dbCluster.getHeartRateRangeDurationByInt(currentTime, thres[3], thres[4]) / 60.0f;

                float heartRateScore = ScoreCalculator.calcOverallScore(upm, dbCluster.getAvgHeartRateOfDay(currentTime), hMin, aerobicMin, anaerobicMin, xMin);
                // Scores are truncated by the int cast before being shown, so 87.9 displays as 87.
                // The unrounded floats go into calcHealthIndex.
                heartRateItem.setValue((int) heartRateScore);

                float useTime = HelaCommonUtil.getUseTime(currentTime);
                float sleepScore = ScoreCalculator.calcIntensityScore(upm, dayTotal.sleepTotal / 60.0f);
                sleepItem.setValue((int) sleepScore);

                float stepScore = ScoreCalculator.calcDurationScore(upm, dayTotal.stepTotal);
                stepItem.setValue((int) stepScore);
                // Despite the variable name, this is the calorie-based score from calcEnergyScore.
                // It is passed to calcHealthIndex in the fourth position, before the step score.
                float steps = ScoreCalculator.calcEnergyScore(upm, (float) dayTotal.caloriesSport);
                calorieItem.setValue((int) steps);

                int healthIndex = (int) HelaCommonUtil.calcHealthIndex(heartRateScore, useTime, sleepScore, steps, stepScore);

                TextView healthIndexText = (TextView) MainActivity.this.findViewById(R.id.Txtv_Main_HealthIndexNum);
                healthIndexText.setText(String.valueOf(healthIndex));
            }
        });

    }

    /**
     * Fills the vital-sign row from one DailyHealthData. Each value is formatted by type code and
     * styled by buildStyledText with the same size and grey colour. The callers here always pass
     * true, which selects the sugar display with a toggle. false shows lactate from spareE and
     * hides the toggle.
     */
    private void setVitalSignViews(final DailyHealthData dayTotal, boolean blService) {
        LogUtil.debug(TAG, "setVitalSignViews DayTotalDataModel is " + dayTotal.toString());
        if (blService) {
            sugarLactateIcon.setImageResource(R.drawable.main_vitalsigns_suger);
            sugarExchangeIcon.setVisibility(View.VISIBLE);
            // The listener is replaced on every refresh and captures the latest dayTotal, so a
            // toggle always switches between values from the most recent load.
            sugarExchangeIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sugarMode = !sugarMode;
                    updateSugarLactate(dayTotal);
                }
            });
            updateSugarLactate(dayTotal);
        } else {
            sugarLactateIcon.setImageResource(R.drawable.main_vitalsigns_lactate);
            sugarExchangeIcon.setVisibility(View.GONE);
            SpannableStringBuilder str = HelaCommonUtil.buildStyledText(
                    HelaCommonUtil.formatValueByType(17, dayTotal.spareE), 9, Color.GRAY);
            sugarLactateValue.setText(str);
        }

        SpannableStringBuilder str = HelaCommonUtil.buildStyledText(
                HelaCommonUtil.formatValueByType(
                        0,
                        (double) dayTotal.heartRate), 9, Color.GRAY);
        hrValue.setText(str);

        // Blood pressure is built by hand as high/low followed by the unit, for example 120 and 80
        // give "120/80 " plus the unit string.
        str = HelaCommonUtil.buildStyledText(
                dayTotal.bpHigh + "/" + dayTotal.bpLow + " " +
                        getResources().getString(R.string.TEXT_Unit_BloodPressure), 9, Color.GRAY);
        bpValue.setText(str);

        str = HelaCommonUtil.buildStyledText(
                HelaCommonUtil.formatValueByType(
                        3,
                        (double) dayTotal.stepTotal), 9, Color.GRAY);
        stepValue.setText(str);

        str = HelaCommonUtil.buildStyledText(
                HelaCommonUtil.formatValueByType(
                        2,
                        (double) dayTotal.sleepTotal), 9, Color.GRAY);
        sleepValue.setText(str);

        str = HelaCommonUtil.buildStyledText(
                HelaCommonUtil.formatValueByType(4,
                        dayTotal.caloriesTotal), 9, Color.GRAY);
        calValue.setText(str);
    }

    /**
     * sugarMode true formats spareC and false formats spareD, both with type code 17, the same
     * code the lactate branch uses for spareE.
     */
    private void updateSugarLactate(DailyHealthData dayTotal) {
        String bloodsugarValue = HelaCommonUtil.formatValueByType(17, dayTotal.spareC);
        if (!sugarMode)
            bloodsugarValue = HelaCommonUtil.formatValueByType(17, dayTotal.spareD);
        SpannableStringBuilder str = HelaCommonUtil.buildStyledText(
                bloodsugarValue, 9, Color.GRAY);
        sugarLactateValue.setText(str);
    }

    /**
     * Trails are fetched once per activity instance with the arguments 1 and 80. When no request
     * manager is available, or trails are already synced, the base-class progress, refresh and
     * load-more indicators are cleared instead.
     */
    private void syncNetworkData() {
        if (requestManager != null) {
            if (!trailSynced) {
                requestManager.requestTrailList(
                        SessionState.getInstance().getSettingValue(),
                        1, 80, networkCallback);
            } else {
                this.dismissProgress();
                stopRefreshing();
                stopLoadingMore();
            }
        } else {
            this.dismissProgress();
            stopRefreshing();
            stopLoadingMore();
        }
    }
    /**
     * Set by the first data/trail response and never cleared, which keeps syncNetworkData from
     * re-requesting trails on later network reconnects.
     */
    private boolean trailSynced = false;

    private void requestPillList() {
        if (requestManager != null) {
            int currentAccountId = SessionState.getInstance().getSettingValue();
            requestManager.requestAllRemind(currentAccountId, networkCallback);
        }
    }


    private void requestPillReminders() {
        if (requestManager != null) {
            int currentAccountId = SessionState.getInstance().getSettingValue();
            requestManager.requestRemindHistory(currentAccountId, 1, 15, networkCallback);
        }
    }

    /**
     * Callbacks from the BLE communicator, installed in onBleServiceConnected2. A disconnect
     * refreshes the view, and each streaming progress event stores the current wall-clock time in
     * milliseconds as the last sync time.
     */
    private ClingCommunicatorService.CommCallback bleCallback =
            new ClingCommunicatorService.CommCallback() {
                @Override
                public void onProgress(double d) {
                    // do nothing
                }

                @Override
                public void onErrorCode(int iErr) {
                    // do nothing
                }

                @Override
                public void onDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT tmpParam) {
                    LogUtil.debug(TAG, "onDeviceInfoAvailable()");
                }

                @Override
                public void onMinuteData(MinuteData minuteData) {

                }

                @Override
                public void onRegistrationEnd(boolean b, boolean b1) {

                }

                @Override
                public void onFirmwareUpdated() {
                    LogUtil.debug(TAG, "onDeviceConnected()");
                }

                @Override
                public void onCommitDone() {
                }

                @Override
                public void onCommitActivities() {

                }

                @Override
                public void onDeviceDisconnected() {
                    LogUtil.debug(TAG, "onDeviceDisconnected()");
                    refreshView();
                }

                @Override
                public void onStreamingProgress() {
                    LogUtil.debug(TAG, "onStreamingProgressUpdate()");

                    long lastSyncTime = System.currentTimeMillis();
                    ClingSharedPreferenceUtil.getInstance().setLastSyncTime(lastSyncTime);
                }

                @Override
                public void onUnbound() {
                }

                @Override
                public void onFirmwareUpgradeTimeout() {
                }

                @Override
                public void onAuthorizationRequired() {
                }

                @Override
                public void onAlreadyBound() {
                }

                @Override
                public void onDeregistered(boolean bByUser, boolean bTimeOut) {
                }
            };

    /**
     * The service reports GPS progress as a fraction. Multiplying by 100 and truncating turns 0.42
     * into 42 and 0.999 into 99. The value is only logged.
     */
    private void setGpsProgress(final float arg1) {
        runOnUiThread(new Runnable() {
            @SuppressLint("DefaultLocale")
            @Override
            public void run() {
                int percent = (int) (arg1 * 100);


                LogUtil.debug(TAG, "updateGPSStreamingProgress :" + percent);
            }
        });
    }

    private boolean pendingFlag = false;
    AlertDialog notificationDialog = null;

    /**
     * When the package is not an enabled notification listener, it asks the user through a dialog.
     * When it is enabled, it toggles the listener component. Exceptions are printed, and false is
     * returned in every case.
     */
    public boolean checkNotificationEnabled() {
        boolean permissionOK = false;

        try {
            permissionOK = isNotificationListenerEnabled(this);
            LogUtil.debug(TAG, "jdoe IsNotificationListenerEnabled is " + permissionOK);

            if (!permissionOK) {
                showSnsSupportDialog();
            } else {
                enableNotificationComponent();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * True when this app's package name is among the enabled notification-listener packages
     * reported by NotificationManagerCompat.
     */
    public boolean isNotificationListenerEnabled(Context context) {
        if (NotificationManagerCompat.getEnabledListenerPackages(this).contains(context.getPackageName())) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * SNS messages configure list(need request permission if not enabled)
     */
    private void showSnsSupportDialog() {
        // The null check keeps repeated checks from stacking dialogs. Both listeners below dismiss
        // the dialog and clear the field, so a later check can show it again.
        if (notificationDialog == null) {
            notificationDialog = showUnsaveWarningPop(
                    0, R.string.TEXT_HINT,
                    R.string.TEXT_HINT_SNS_SUPPORT,
                    R.string.TEXT_OK, R.string.TEXT_CANCEL,
                    null, notificationSettingsListener, notificationDismissListener);
        }
    }

    View.OnClickListener notificationSettingsListener =
            new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (notificationDialog != null) {
                        notificationDialog.dismiss();
                        notificationDialog = null;
                    }

                    // Opens the system notification-listener settings by action string, where the
                    // user can grant this app listener access.
                    startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                }
            };

    View.OnClickListener notificationDismissListener =
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (notificationDialog != null) {
                        notificationDialog.dismiss();
                        notificationDialog = null;
                    }
                }
            };

    /**
     * Turns the listener component off and then on again, so the package manager records a state
     * change for HelaNotificationListenerService. DONT_KILL_APP keeps the running process alive
     * through both changes.
     */
    private void enableNotificationComponent() {
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(this, HelaNotificationListenerService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(this, HelaNotificationListenerService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    private File apkDir = null;

    /**
     * Creates the install intent and its PendingIntent (request code 0) and a notification whose
     * custom view shows a full, non-indeterminate progress bar. It must run before installApk for
     * the notification branch there to be taken.
     */
    private void buildDownloadNotification() {
        installIntent = new Intent(this, StartupActivity.class);
        installPendingIntent = PendingIntent.getActivity(this, 0, installIntent, 0);
        {
            downloadNotification = new Notification.Builder(this)
                    .setContentTitle("Cling")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(installPendingIntent)
                    .setWhen(System.currentTimeMillis()).build();

            downloadNotification.contentView = new RemoteViews(
                    getPackageName(), R.layout.view_notification_progressbar);

            // Assigning flags directly replaces any flags the builder set, leaving only
            // auto-cancel and lights.
            downloadNotification.flags = (Notification.FLAG_AUTO_CANCEL
                    | Notification.FLAG_SHOW_LIGHTS);
            downloadNotification.contentView.setTextViewText(R.id.Txtv_view_notification_progressbar_text,
                    getString(R.string.Txtv_AppVersionCheck_progressbar_content));
            downloadNotification.contentView.setProgressBar(
                    R.id.prgbar_notification_progressbar, 100, 100, false);
        }

    }

    private String apkFileName;
    private String sdCardPath;
    private Notification downloadNotification;
    /**
     * Stays null until buildDownloadNotification runs. installApk uses it to choose between
     * posting the install notification and launching the installer directly.
     */
    private PendingIntent installPendingIntent = null;
    private Intent installIntent = null;
    private NotificationManager notificationManager = null;

    /**
     * Looks for the APK under the storage root's apk folder, using GlobalCache.sessionToken as the
     * file name. It stops when the name is null, the file is missing, or the signer check fails,
     * and otherwise builds an install URI and either notifies or launches the installer.
     */
    private void installApk() {

        apkFileName = GlobalCache.getInstance().sessionToken;
        String sdPath = HelaCommonUtil.getStorageRoot();
        LogUtil.debug(TAG, "sdpath is " + sdPath);
        String mSavePath = sdPath + File.separator + "apk" + File.separator;

        LogUtil.debug(TAG, "mSavePath is " + mSavePath);
        LogUtil.debug(TAG, "appName is " + apkFileName);
        if (apkFileName != null) {
            File apkfile = new File(mSavePath, apkFileName);
            if (!apkfile.exists()) {
                return;
            }

            if (!hasSameSigner(apkfile)) {
                LogUtil.debug(TAG, "apk package or signature does not match this app");
                return;
            }

            Uri uri = null;

            if (Build.VERSION.SDK_INT >= 24) {
                String pkgName = getApplicationInfo().packageName;
                LogUtil.debug(TAG, "pkgName is " + pkgName);
                uri =
                        FileProvider.getUriForFile(MainActivity.this,
                                        pkgName + ".fileprovider",
                                        apkfile);
            } else {
                uri = Uri.fromFile(apkfile);
            }

            if (installPendingIntent != null) {
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (Build.VERSION.SDK_INT >= 24) {
                    installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installIntent.setDataAndType(uri, getContentResolver().getType(uri));
                } else {
                    installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                }

                // The pending intent is rebuilt with FLAG_UPDATE_CURRENT after the data and type
                // are set. The notification built earlier is then posted under id 1.
                installPendingIntent = PendingIntent.getActivity
                        (MainActivity.this, 0, installIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationManager = (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
                notificationManager.notify(1, downloadNotification);
            } else {
                // Direct path when no notification was prepared, for example from the update
                // dialog's OK button. setFlags replaces all flags, so NEW_TASK is added afterwards
                // to survive.
                installIntent = new Intent(Intent.ACTION_VIEW);

                if (Build.VERSION.SDK_INT >= 24) {
                    installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installIntent.setDataAndType(uri, getContentResolver().getType(uri));
                } else {
                    installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                }

                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                this.startActivityForResult(installIntent, 1005);
                this.quitApp();
            }
        }
    }

    /**
     * Accepts the archive only when it parses with at least one signature, declares this app's
     * package name, and has a signature array equal element by element and in order to the
     * installed app's. Any failure returns false.
     */
    private boolean hasSameSigner(File apkfile) {
        PackageManager pm = getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(
                apkfile.getPath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null
                || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo ownInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return getPackageName().equals(archiveInfo.packageName)
                    && Arrays.equals(ownInfo.signatures, archiveInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Builds the same storage root/apk/ path that installApk reads from, then starts an update
     * check whose results arrive through updateListener.
     */
    private void checkAppUpdate() {
        sdCardPath = HelaCommonUtil.getStorageRoot();
        apkSavePath = sdCardPath + File.separator + "apk" + File.separator;
        apkDir = new File(apkSavePath);

        appUpdateChecker = new AppUpdateManager(this, networkService);
        appUpdateChecker.setUpdateListener(updateListener);
        appUpdateChecker.checkForUpdate();
    }

    /**
     * When BLE requires location and location is off, shows a single-button message that cannot be
     * cancelled by back or outside touch. The OK button only dismisses it.
     */
    private void showUnsaveWarning() {
        BleFeatures.isLocationRequired();
        HelaCommonUtil.isLocationEnabled();

        if (BleFeatures.isLocationRequired() &&
                !HelaCommonUtil.isLocationEnabled()) {
            LogUtil.debug(TAG, "xxxxx");
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final Dialog dialog = builder.create();
            View view = LayoutInflater.from(activityContext)
                    .inflate(R.layout.view_unsavewarning_pop, null);
            TextView txtvSave =
                    (TextView) view.findViewById(R.id.Txtv_UnsaveWarningPop_SaveIt);
            TextView txtvDiscard =
                    (TextView) view.findViewById(R.id.Txtv_UnsaveWarningPop_Discard);
            ImageView imgvIcon =
                    (ImageView) view.findViewById(R.id.Imgv_UnsaveWarningPop_Icon);
            View viewOperationVerticalSeperate = (View) view.findViewById(R.id.View_UnsaveWarningPop_HorizontalSeperate);
            TextView txtvTitle = (TextView) view.findViewById(R.id.Txtv_UnsaveWarningPop_Title);
            TextView txtvContent = (TextView) view.findViewById(R.id.Txtv_UnsaveWarningPop_Content);
            viewOperationVerticalSeperate.setVisibility(View.GONE);
            txtvDiscard.setVisibility(View.GONE);
            imgvIcon.setVisibility(View.GONE);

            txtvSave.setText(R.string.TEXT_OK);
            txtvTitle.setText(R.string.TEXT_MESSAGE);
            txtvContent.setText(R.string.permission_gpsopen);

            txtvSave.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // The custom view is set after show(), so it replaces the layout AlertDialog installs
            // when it is first shown. Calling it earlier would have the built-in layout drawn over
            // it.
            dialog.getWindow().setContentView(view);
        }
    }

    /**
     * Shows a non-cancelable update prompt with the device id appended to the message. OK clears
     * the no-prompt flag and installs. Cancel clears the flag and drops the dialog reference. The
     * neutral button sets no-prompt, so onApkReady stops showing the prompt.
     */
    private void showUpdateNotice() {

        String clingCode = GlobalCache.getInstance().deviceId;
        String strCode = getString(R.string.Txtv_AppVersionCheck_update_msg) + clingCode;
        updateDialog = createAlertDialog(
                this,
                3,
                getString(R.string.Txtv_AppVersionCheck_update_title),
                strCode);
        updateDialog.setIcon(R.drawable.app_about_3x);
        updateDialog.setCancelable(false);

        updateDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.TEXT_OK),

                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ClingSharedPreferenceUtil.getInstance().setDialogNoPrompt(false);
                                LogUtil.debug(TAG, "showUpdateNoticeDialog installapk");
                                installApk();
                                break;
                        }
                    }
                });
        updateDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.TEXT_CANCEL),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                ClingSharedPreferenceUtil.getInstance().setDialogNoPrompt(false);
                                updateDialog = null;
                                break;
                        }

                    }
                });
        updateDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                getString(R.string.TEXT_NO_PROMPT),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEUTRAL:
                                updateDialog = null;
                                ClingSharedPreferenceUtil.getInstance().setDialogNoPrompt(true);
                                break;
                        }
                    }
                });

        updateDialog.show();
    }


    private AlertDialog updateDialog = null;
    private AppUpdateManager appUpdateChecker;
    private boolean versionCheckFailed = false;
    private String apkSavePath;
    /**
     * Results of AppUpdateManager. onCheckComplete marks the check as failed whatever value it
     * receives. A finished download goes straight to the notification and install. An APK already
     * present only prompts when a new version is flagged and no-prompt is off.
     */
    private AppUpdateManager.UpdateListener updateListener = new AppUpdateManager.UpdateListener() {
        @Override
        public void onUpdateAvailable(boolean appExists) {
            LogUtil.debug(TAG, "OnAppVerChecked NO POST DELAY");
        }

        @Override
        public void onCheckComplete(boolean failed) {
            LogUtil.debug(TAG, "OnAppVerCheckFailed");
            versionCheckFailed = true;
        }

        @Override
        public void onDownloadComplete(boolean downloaded) {
            LogUtil.debug(TAG, "OnAppDownloadSuccessful");
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // buildDownloadNotification runs first so that installPendingIntent is set and
                    // installApk takes the notification branch instead of launching the installer
                    // and quitting.
                    buildDownloadNotification();
                    LogUtil.debug(TAG, "OnAppDownloadSuccessful installapk");
                    installApk();
                }
            });
        }

        @Override
        public void onApkReady() {
            LogUtil.debug(TAG, "OnAppExist");
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean blUpdate = ClingSharedPreferenceUtil.getInstance().isNewVersionAvailable();
                    boolean NoPrompt = ClingSharedPreferenceUtil.getInstance().isDialogNoPrompt();
                    if (blUpdate && !NoPrompt) {
                        // local file exists
                        showUpdateNotice();
                    }
                }
            });
        }
    };

    /**
     * Lists the actions bleBroadcastReceiver is registered for while resumed. An action the
     * receiver checks but that is not listed here never reaches it.
     */
    public static IntentFilter makeBleCommunicatorInterFilter() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_DAY_TOTAL_UPDATE");
        intentFilter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_STREAMING_PROGRESS");
        intentFilter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_DAILY_INFO_AVAILABLE");
        intentFilter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_COMMITED");
        intentFilter.addAction("com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_FINISH_UPLOAD_DAYTOTOAL");
        intentFilter.addAction("com.tortavia.clingsdk.util.ClingConst.CLING_ACTION_DEVICE_UNBIND");

        return intentFilter;
    }

    /**
     * Resume-time setup wrapped in one try block, so an exception skips every step after it. The
     * default user is signed in only while SessionState.paused is false. The flag is then set, and
     * onDestroy clears it again.
     */
    private void enableOnResumeConfig() {
        try {
            if (!SessionState.getInstance().paused) {
                saveUserAndSignIn(UserLoginDao.getDefaultUser());

                SessionState.getInstance().paused = true;
            }

            if (communicatorService == null) {
                communicatorService = SessionState.getInstance().communicatorService;
            }

            startLocationService();

            // The receiver is registered before updateStreamingProgress, so sync broadcasts sent
            // during the reload it starts are not missed.
            registerReceiver(bleBroadcastReceiver, makeBleCommunicatorInterFilter());
            updateStreamingProgress(true);

            if (requestManager != null) {
                requestManager.mainGetRank(networkCallback);
                // Asks for weight records with the arguments 1, 30 and "desc". The response is
                // handled by the getweight or pagerweight branch of onMapResult.
                requestManager.requestDailyWeight(1, 30, "desc", networkCallback);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        LogUtil.debug(TAG, "onResume() entered");

        super.onResume();
        enableOnResumeConfig();
    }

    /**
     * Stops device streaming when the cached app configuration enables it, then unregisters the
     * receiver.
     */
    @Override
    protected void onPause() {
        // stop streaming mode if it is enabled.
        if (communicatorService != null) {
            MemberDetail upm = SessionState.getInstance().getCachedInfo();

            if (upm.appConfig != null && upm.appConfig.streamingEnable != 0) {
                communicatorService.stopStreamingMode();
            }
        }

        if (bleBroadcastReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, which happens when enableOnResumeConfig failed before registering it.
            // That exception is caught here so onPause still finishes.
            try {
                this.unregisterReceiver(bleBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPause();
        refreshView();
    }

    @Override
    public void onDestroy() {
        // Clearing paused makes the next resume of a new instance sign in the default user again.
        // Services are stopped and the clock callback is removed before super.onDestroy.
        SessionState.getInstance().paused = false;
        StopBleService();
        stopLocationService();
        stopBroadcastService();
        unregisterBleReceiver();
        timeHandler.removeCallbacks(timeUpdater);

        super.onDestroy();
    }

    /**
     * The back key is consumed and shows the quit dialog instead of finishing the activity. All
     * other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showQuitDialog();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }
}
