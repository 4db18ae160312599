/*
 * Holds process-wide session state for the SDK in one mutable object: connection flags, sync
 * slots, cached health data, service references, and user and device details. Most fields are
 * public and set directly by callers. Lazy getters create empty objects on first use, so callers
 * never get null from them. cachedInfo and currentDevice are static and live outside the instance,
 * so reset clears them explicitly before the holder swaps in a new instance. The daily and hourly
 * caches are also replaced once their begin time falls before the value of
 * DateUtil.getDayBeginNow.
 */
package com.tortavia.clingsdk.util;

import android.util.DisplayMetrics;

import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.model.AppSettings;
import com.tortavia.clingsdk.model.CallNotification;
import com.tortavia.clingsdk.model.DailyGoals;
import com.tortavia.clingsdk.model.DailyHealthData;
import com.tortavia.clingsdk.model.FirmwareInfo;
import com.tortavia.clingsdk.model.LoginSession;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;

public class SessionState {
    public int status = 0;
    public int mode;
    public SyncSlot[] slots;
    public String[] pendingItems;
    public String pendingCode;
    public DailyHealthData hourlyCache;
    public DailyHealthData dailyCache;
    private SessionState() {
        // The six slots are filled at the end of the constructor, so callers can index 0 to 5
        // without null checks.
        this.slots = new SyncSlot[6];
        this.pendingItems = null;
        this.pendingCode = null;
        this.goalBuffer = new DailyGoals();
        this.paused = false;
        this.scanning = false;
        this.connecting = false;
        this.debugMode = false;
        this.updating = false;
        this.lastSyncTime = 0L;
        this.networkService = null;
        this.communicatorService = null;
        this.displayMetrics = null;
        this.cityName = null;
        this.weatherList = null;
        this.weatherLoaded = false;
        this.userProfile = null;
        this.timestamps = null;
        this.initialized = false;
        this.loggedIn = false;
        this.firstRun = true;
        this.notifyEnabled = false;
        this.wifiOnly = false;
        this.forceUpdate = false;
        this.healthInfo = null;
        this.lastDisconnect = 0L;
        this.lastAlarmTime = 0L;
        // Set at construction in seconds, so every reset starts a new session clock.
        this.sessionStart = DateUtil.currentTimeSeconds();
        this.rebooted = false;
        this.retryAttempts = 0;
        Logger.enableTag(TAG);
        this.ready = true;

        for (int i = 0; i < 6; ++i) {
            // SyncSlot is an inner class, so each slot keeps a reference to the SessionState that
            // created it.
            this.slots[i] = new SessionState.SyncSlot();
        }

    }

    /**
     * Every field starts at -1 or null until a caller assigns it.
     */
    public class SyncSlot {
        public int index = -1;
        public int count = -1;
        public String label = null;
        public int status = -1;
    }

    private static String TAG = "g";
    public static CallNotification currentDevice;
    private static MemberDetail cachedInfo;
    public DailyGoals goalBuffer;
    public DailyGoals lastGoal;
    public boolean paused;
    public boolean scanning;
    public boolean connecting;
    public boolean debugMode;
    public boolean updating;
    public long lastSyncTime;
    public ClingNetWorkService networkService;
    public ClingCommunicatorService communicatorService;
    public DisplayMetrics displayMetrics;
    public String cityName;
    public PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfoContext;
    public ArrayList<PERIPHERAL_WEATHER_DATA> weatherList;
    public boolean weatherLoaded;
    public String appVersion;
    public FirmwareInfo userProfile;
    private ArrayList<Long> timestamps;
    public boolean initialized;
    public boolean loggedIn;
    public boolean firstRun;
    public boolean notifyEnabled;
    public boolean wifiOnly;
    public boolean forceUpdate;
    public boolean enabled;
    public LoginSession healthInfo;
    public String deviceName;
    public String mac;
    public String clingId;
    public int syncState;
    public long lastDisconnect;
    public long lastAlarmTime;
    public int retryCount;
    public String locale;
    public long sessionStart;
    public boolean rebooted;
    public String userToken;
    public int retryAttempts;
    public String bindingCode;
    public boolean ready;
    public boolean bleEnabled;
    /**
     * autoReconnect starts true, unlike the other flags, which start false.
     */
    public boolean autoReconnect = true;
    public long firstConnectTime;
    /**
     * Each instance starts with zeroed limits, and a reset drops them along with the old instance.
     */
    public ScoreLimits scoreLimits = new ScoreLimits();
    private AppSettings appSettings = new AppSettings();

    // The limits ScoreCalculator used last.
    public static class ScoreLimits {
        public int durationLimit;
        public int energyLimit;
        public int recoveryLimit;
        public int intensityLimit;
    }

    public AppSettings getAppSettings() {
        return this.appSettings;
    }

    public static SessionState getInstance() {
        return SessionState.SessionStateHolder.getInstance();
    }

    /**
     * Writes a static field, so the value outlives the instance until reset clears it.
     */
    public void setCachedInfo(MemberDetail cachedInfo) {   //缓存用户的信息
        SessionState.cachedInfo = cachedInfo;
    }

    public void setCurrentDevice(CallNotification device) {      //设置当前设备信息
        currentDevice = device;
    }

    public void setDailyCache(DailyHealthData dailyCache) {   //今天的数据
        this.dailyCache = dailyCache;
    }

    /**
     * The static fields are cleared here because replacing the instance would not touch them; code
     * still holding the old SessionState keeps seeing its old instance fields.
     */
    public void reset() {
        SessionState.cachedInfo = null;
        SessionState.currentDevice = null;
        SessionState.SessionStateHolder.reset();
    }

    public void setSecondaryInfo(MemberDetail secondaryInfo) {
        this.secondaryInfo = secondaryInfo;
    }

    public PERIPHERAL_DEVICE_INFO_CONTEXT getDeviceInfoContext() {  //得到设备后的数据情况
        // Created on demand; after clearDeviceInfoContext the next call returns a fresh, empty
        // object.
        if (this.deviceInfoContext == null) {
            this.deviceInfoContext = new PERIPHERAL_DEVICE_INFO_CONTEXT();
        }

        return this.deviceInfoContext;
    }

    public void clearDeviceInfoContext() {
        this.deviceInfoContext = null;
    }

    public LoginSession getHealthInfo() {   //健康信息
        if (this.healthInfo == null) {
            this.healthInfo = new LoginSession();
        }

        return this.healthInfo;
    }

    public MemberDetail getCachedInfo() {    //得到缓存信息
        if (cachedInfo == null) {
            cachedInfo = new MemberDetail();
        }

        return cachedInfo;
    }

    /**
     * Reads the user id from ClingSharedPreferenceUtil, not from any field of this object.
     */
    public int getSettingValue() {
        return ClingSharedPreferenceUtil.getInstance().getUserId();   //sp中获取用户id
    }

    private MemberDetail secondaryInfo;

    public MemberDetail getSecondaryInfo() {
        if (this.secondaryInfo == null) {
            this.secondaryInfo = new MemberDetail();
        }

        return this.secondaryInfo;
    }

    public DailyHealthData getHourlyCache() {      //每日的数据
        // A cache whose beginTime is below DateUtil.getDayBeginNow() is thrown away and a new
        // DailyHealthData returned, so an older day's cache is never handed back.
        if (this.hourlyCache == null || this.hourlyCache.beginTime < DateUtil.getDayBeginNow()) {
            this.hourlyCache = new DailyHealthData();
        }

        return this.hourlyCache;
    }

    public DailyHealthData getDailyCache() {  //得到每天的数据
        // Same rollover rule as getHourlyCache; setDailyCache can store an older object, but the
        // next read replaces it.
        if (this.dailyCache == null || this.dailyCache.beginTime < DateUtil.getDayBeginNow()) {
            this.dailyCache = new DailyHealthData();
        }

        return this.dailyCache;
    }

    public CallNotification getCurrentDevice() {
        if (currentDevice == null) {
            currentDevice = new CallNotification();
        }

        return currentDevice;
    }

    public ArrayList<Long> getTimestamps() {
        if (this.timestamps == null) {
            this.timestamps = new ArrayList<>();
        }

        return this.timestamps;
    }

    private static class SessionStateHolder {
        public static SessionState instance;   //全局实例，懒加载单实例。

        public static void reset() {
            // Only the rebooted flag carries across a reset; every other instance field returns to
            // its constructor default.
            boolean rebooted = false;
            if (instance != null) {
                rebooted = instance.rebooted;
            }

            instance = new SessionState();
            instance.rebooted = rebooted;
        }

        public static SessionState getInstance() {
            // Creates the instance on first use; reset is the only other place it is replaced.
            if (instance == null) {
                instance = new SessionState();
            }
            return instance;
        }
    }

    // Refresh token of the session, saved with a signed-up user (LogUpActivity).
    public String refreshToken;
}
