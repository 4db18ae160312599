/*
 * Acts as the static entry point of an Android SDK for a wearable device. It binds a BLE
 * communicator service and a network service, reports readiness once both are bound, and relays
 * device, sync and firmware-upgrade events and HTTP results to listeners the app registered. All
 * state is static and shared: callbacks, service references, binding flags, the app-id check flag
 * and the firmware-upgrade flags. initSdk stores the SDK type and credentials. Whichever
 * ServiceConnection connects second completes initialization. BLE broadcasts enter through
 * bleReceiver, service events through commCallback, and HTTP responses through requestCallback,
 * which dispatches on the request path; most events reach both ClingStatusListener and a
 * per-feature callback.
 */
package com.tortavia.clingsdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.callback.CallbackHub;
import com.tortavia.clingsdk.callback.PairCallback;
import com.tortavia.clingsdk.callback.SimpleCallback;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.enterprise.EnterpriseSdk;
import com.tortavia.clingsdk.model.FirmwareInfo;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingApi;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.ClingBindDao;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.Logger;
import com.tortavia.clingsdk.util.SessionState;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class ClingSdkManager {
    /**
     * Passed to Logger.enableTag in initSdk and used as the tag of every log line here, so all of
     * this class's logs share one switchable tag.
     */
    private static final String TAG = "a";
    /**
     * Every listener and callback below is null-checked before each call, so an unset one silently
     * drops its events instead of failing.
     */
    private static CallbackHub.WarningCallback registerCallback = null;
    private static CallbackHub.OpenCloseCallback deregisterCallback = null;
    private static CallbackHub.EventCallback deviceFoundListener = null;
    private static CallbackHub.RetryCallback bleConnectionListener = null;
    private static CallbackHub.SyncCallback dataListener = null;
    private static CallbackHub.BeginEndCallback upgradeListener = null;
    /**
     * Receives almost every event here in parallel with the narrower per-feature callback, so one
     * app listener can observe everything.
     */
    private static ClingStatusListener statusListener = null;
    private static HealthDataListener healthDataListener = null;
    /**
     * True for SDK types 1 and 2. While true, the BLE service is never handed the network service
     * in either ServiceConnection.
     */
    private static boolean customMode = false;
    /**
     * Set by initSdk: 0 standard, 1 enterprise, 2 custom. Type 2 changes how initialization
     * completes and makes registration results depend only on the BLE acknowledgement.
     */
    public static int sdkType = 0;
    /**
     * initSdk resets this to false; only setDebug turns it on.
     */
    public static boolean debugMode = false;

    /**
     * Only set for type 2, where the access key doubles as the app id sent to checkSdkAppId.
     */
    private static String appId = null;
    private static PairCallback checkAppIdCallback = null;

    /**
     * Run once both services are bound, for every type except 2, which reports readiness through
     * checkAppIdCallback instead.
     */
    private static SimpleCallback initCallback = null;
    private static PairCallback loginCallback = null;
    private static PairCallback logoutCallback = null;
    private static PairCallback profileCallback = null;

    /**
     * Each of these PairCallbacks is answered by exactly one request path in requestCallback,
     * either onPair on success or onFailure with a code on failure.
     */
    private static PairCallback minuteDataCallback = null;
    private static PairCallback sportCallback = null;
    private static PairCallback chartCallback = null;
    private static PairCallback healthPagerCallback = null;
    private static PairCallback healthDetailCallback = null;
    private static PairCallback profileSetCallback = null;
    private static PairCallback challengeLevelCallback = null;

    /**
     * Answered by two endpoints: file/updatecling through handler message 101, and sdk/firmware
     * directly with a release flag and the parsed info.
     */
    private static PairCallback firmwareCallback = null;
    /**
     * The last firmware description parsed from a response. It is replaced on each response and
     * read later on the handler's looper.
     */
    private static FirmwareInfo firmwareInfo;
    /**
     * Created with no Looper argument, so it runs on the looper of the thread that initializes
     * this class. Message 101 moves firmware-info delivery onto that thread.
     */
    private static Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // requestCallback assigns firmwareInfo just before sending 101, so the fields read
                // here come from that response.
                case 101:
                    if (statusListener != null) {
                        statusListener.onFirmwareInfo(firmwareInfo.version, firmwareInfo.size);
                    }
                    if (firmwareCallback != null) {
                        firmwareCallback.onPair(firmwareInfo.version, firmwareInfo.size);
                    }
                    break;
                // Prepares a looper on the current thread, schedules the same five-second
                // post-upgrade disconnect that onProgress schedules, then enters the loop.
                case 100:
                    Looper.prepare();
                    final Handler innerHandler = new Handler();
                    innerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Disconnects only while an upgrade is still flagged; clearing
                            // disconnectScheduled afterwards lets a later upgrade schedule another
                            // disconnect.
                            if (upgrading && bleService != null) {
                                bleService.disconnectBleDevice();
                            }
                            disconnectScheduled = false;
                        }
                    }, 5000);
                    Looper.loop();
                    break;
                default:

            }
        }
    };
    /**
     * Allows one reconnect-and-resume during an upgrade. onAlreadyBound clears it on the first
     * resume, and a further mid-upgrade reconnect or disconnect then fails with code 8.
     */
    private static boolean firstDisconnect = true;
    /**
     * Fraction from 0 to 1 reported by onProgress. It decides whether a reconnect finishes (0.9999
     * or more) or restarts the transfer, and whether a disconnect counts as failure (below 1).
     */
    private static double upgradeProgress;
    /**
     * Guards against stacking several delayed disconnects when progress 1.0 is reported more than
     * once.
     */
    private static boolean disconnectScheduled;
    private static boolean upgrading;
    /**
     * Firmware image handed to the BLE service. Its last two bytes are excluded from the length
     * passed, so a 1002-byte array is sent with length 1000; it must be longer than 2 bytes to be
     * used.
     */
    private static byte[] firmwareData;

    /**
     * Called on both failure and success so that the next upgrade starts with its one reconnect
     * allowance restored and no image held.
     */
    private static void resetUpgradeState() {
        firstDisconnect = true;
        upgrading = false;
        firmwareData = null;
    }

    /**
     * Kept so that callbacks arriving later, such as token and app-id responses, can initialize
     * the database without a Context argument.
     */
    private static Context appContext = null;
    /**
     * Set once initialization has completed so that a second service connection does not repeat
     * it. A failed type-2 check sets it back to false, so a later connection tries again.
     */
    private static boolean sdkAppIdChecked = false;
    /**
     * Each bound flag is set by its own ServiceConnection. Readiness is evaluated only when both
     * are true.
     */
    private static boolean bleServiceBound = false;
    private static boolean networkServiceBound = false;
    private static boolean dbInitialized = false;


    private ClingSdkManager()
    {

    }
    /**
     * Bound service references. They are null until the matching ServiceConnection fires, which is
     * why callers check them first.
     */
    private static ClingCommunicatorService bleService;
    private static ClingNetWorkService networkService;
    private static ClingApi authApi;
    /**
     * Handed to the BLE service on connect. Nothing here assigns it, so the service receives 0
     * unless another class sets it.
     */
    private static int userId = 0;

    /**
     * Writes the value into the shared SessionState field retryAttempts.
     */
    public static void setMeasureUnit(int retryAttempts) {
        SessionState.getInstance().retryAttempts = retryAttempts;
    }

    /**
     * Initializes as a standard (type 0) SDK with no callbacks, so readiness can only be observed
     * through statusListener.
     */
    @Deprecated
    public static void init(Context context, String accessKey, String secretKey) {
        initSdk(context, accessKey, secretKey, null, 0, null);
    }

    /**
     * Only records configuration and registers keys; services, login and the app-id check all
     * proceed later through the connection and network callbacks.
     */
    private static void initSdk(Context context, String akey, String skey, SimpleCallback callback, int type,
            PairCallback pairCallback) {
        //initialize sdk type
        sdkType = type;

        // Logging is switched off on every init, so setDebug(true) must come after init to keep
        // logs.
        Logger.logEnabled = false;
        Logger.enableTag(TAG);

        AppUtils.initContext(context);

        debugMode = false;
        AppUtils.isSdk = true;

        appContext = context;

        // Standard SDK: the keys are registered with the network service and the BLE service will
        // receive the network service.
        if (type == 0) {
            initCallback = callback;
            ClingNetWorkService.registerApp(akey, skey);
            customMode = false;
            Logger.debug(TAG, "Cling SDK inited");
        } else if (type == 1) {
            initCallback = callback;
            AppUtils.isEnterpriseSdk = true;
            EnterpriseSdk.init(context, akey, skey);
            customMode = true;
            Logger.debug(TAG, "Cling Enterprise SDK inited");
        } else if (type == 2) {
            appId = akey;
            checkAppIdCallback = pairCallback;
            AppUtils.isCustomSdk = true;
            ClingNetWorkService.registerApp(akey, skey);
            customMode = true;
            ClingSharedPreferenceUtil.getInstance().setCustomSdk(true);
            Logger.debug(TAG, "Cling Custom SDK inited");
        } else {
            Logger.warn(TAG, "SDK INIT WRONG");
        }
    }

    /**
     * Turns SDK logging on or off together with the public flag.
     */
    public static void setDebug(boolean isDebug) {
        debugMode = isDebug;
        Logger.logEnabled = isDebug;
    }

    /**
     * Converts a failure object into the message passed to onFailure callbacks, for example a
     * SocketTimeoutException becomes the timeout text and an Integer 404 becomes "404".
     */
    private static String errorMessageOf(Object data) {
        // Generic failure text, returned for null and for any type not matched below.
        String ret = "网络请求失败";
        if (data != null) {
            if (data instanceof SocketTimeoutException) {
                ret = "网络超时";
            } else if (data instanceof UnknownHostException) {
                ret = "无法连接服务器";
            } else if (data instanceof Map) {
                Map map = (Map) data;
                ret = AppUtils.isChineseLocale() ? AppUtils.getString(map, "error_msg_cn") : null;
                if (ret == null) {
                    ret = AppUtils.getString(map, "status_code");
                }
                if (ret == null) {
                    ret = AppUtils.getString(map, "error_msg");
                }
            } else if (data instanceof Integer) {
                ret = String.valueOf(data);
            } else if (data instanceof String) {
                // String and OutOfMemoryError results are appended to the generic text rather than
                // replacing it.
                ret = "网络请求失败: " + data;
            } else if (data instanceof OutOfMemoryError) {
                ret = "网络请求失败: " + data;
            }
        }
        return ret;
    }

    /**
     * Idempotent. The flag is set before any work, so a nested or repeated call returns at once,
     * and it is never cleared here, so the database is built at most once per process.
     */
    private static void initDatabase(Context context) {
        if (dbInitialized) {
            return;
        }
        dbInitialized = true;
        int uid = SessionState.getInstance().getCachedInfo().userId;
        // A cached user id of zero or less is replaced with 1000 before the database is recreated.
        if (uid <= 0) {
            SessionState.getInstance().getCachedInfo().userId = 1000;
        }
        // Resets the singleton so a fresh instance is created. Tables are created on its writable
        // database, then the instance is closed.
        ClingDatabase.getInstance().resetInstance();
        ClingDatabase clingDatabase = ClingDatabase.getInstance();
        clingDatabase.createTables(clingDatabase.getWritableDatabase());
        clingDatabase.close();

        AppUtils.initContext(context);
    }

    // The app id is checked against the server at most once a day.
    private static synchronized void checkSdkAppId(String userName, String sdkAppId, String deviceId, String deviceType) {
        if (TextUtils.isEmpty(sdkAppId)) {
            return;
        }
        if (authApi == null) {
            return;
        }
        // Times are in seconds. With a last success at T, a call at T+86401 asks the server, while
        // a call at T+3600 skips the request, initializes the database and reports success
        // locally.
        if (System.currentTimeMillis() / 1000 - ClingSharedPreferenceUtil.getInstance().getSdkCheckSuccessTime() > 86400) {
            Logger.debug(TAG, "request checkSdkAppId");
            authApi.checkAppid(userName, sdkAppId, deviceId, deviceType, requestCallback);
        } else {
            sdkAppIdChecked = true;
            initDatabase(appContext);
            if (checkAppIdCallback != null) {
                checkAppIdCallback.onPair(null, null);
            }
        }
    }

    /**
     * Translates BLE service broadcast actions into listener calls. Each action string must match
     * exactly what the service broadcasts.
     */
    private static final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_CONNECTED".equals(action)) {
                Logger.debug(TAG, "Gatt connected");
                if (statusListener != null) {
                    statusListener.onGattConnected();
                }
                if (bleConnectionListener != null) {
                    // A GATT connect is forwarded to RetryCallback.onTimeout and a disconnect to
                    // onRetryNow.
                    bleConnectionListener.onTimeout();
                }
            } else if ("com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_DISCONNECTED".equals(action)) {
                Logger.debug(TAG, "Gatt disconnected");
                if (statusListener != null) {
                    statusListener.onGattDisconnected();
                }
                if (bleConnectionListener != null) {
                    bleConnectionListener.onRetryNow();
                }
            } else if ("com.tortavia.cling.bleservice.ACTION_CLING_SCAN_DEVICE_FOUND".equals(action)) {
                Logger.debug(TAG, "Scan Device Receiver");
                // A found device is reported only while the BLE service is bound. Its data is read
                // from the service's static mFoundDeviceInfo rather than from the intent.
                if (bleService != null) {
                    if (statusListener != null) {
                        statusListener.onDeviceFound(ClingCommunicatorService.mFoundDeviceInfo);
                    }
                    if (deviceFoundListener != null) {
                        deviceFoundListener.onEvent(ClingCommunicatorService.mFoundDeviceInfo);
                    }
                }
            } else if ("com.tortavia.cling.bleservice.ACTION_CLING_SOS_MESSAGE_RECEIVED".equals(action)) {
                // An SOS broadcast is delivered to the sync listener as onReady.
                if (statusListener != null) {
                    statusListener.onSosMessage();
                }
                if (dataListener != null) {
                    dataListener.onReady();
                }
            } else if ("com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_COMMITED".equals(action)) {
            } else if ("com.tortavia.cling.bleservice.ACTION_CLING_STREAMING_PROGRESS".equals(action)) {
            } else if ("com.tortavia.cling.bleservice.ACTION_CLING_DAILY_INFO_AVAILABLE".equals(action)) {
                if (dataListener != null) {
                    // Passes the daily summary cached in SessionState, not data carried by the
                    // intent.
                    dataListener.onUpdate(SessionState.getInstance().getDailyCache());
                }
            }
        }
    };

    /**
     * Receives events from the BLE communicator service and converts them into status, data,
     * registration and firmware-upgrade callbacks.
     */
    private static ClingCommunicatorService.CommCallback commCallback = new ClingCommunicatorService.CommCallback() {
        @Override
        public void onFirmwareUpgradeTimeout() {
            if (statusListener != null) {
                // A firmware-upgrade timeout from the service is surfaced to listeners as the
                // start of the upgrade.
                statusListener.onFirmwareUpgradeBegin();
            }
            if (upgradeListener != null) {
                upgradeListener.onBegin();
            }
        }

        @Override
        public void onAlreadyBound() {
            // Runs when the device reconnects with an upgrade image loaded. A finished transfer
            // (progress 0.9999 or more) is handed back with state 6. A partial transfer restarts
            // with state 1 on the first reconnect only; for example, at progress 0.5 the first
            // call restarts and clears firstDisconnect, and a second call fails with code 8.
            Logger.debug(TAG, "onPerformRegistrationEndAuthorized entered");
            if (firmwareData != null && firmwareData.length > 2) {
                Logger.debug(TAG, "onPerformRegistrationEndAuthorized: firmware available");
                double progress = ClingSdkManager.upgradeProgress;
                if (progress >= 0.9999) {
                    Logger.debug(TAG, "onPerformRegistrationEndAuthorized: firmware upgrade progress 100");
                    int errorCode = bleService.setFirmwareParams(firmwareData, firmwareData.length - 2);
                    if (errorCode == 0) {
                        bleService.setFirmwareUpgradeState(6);
                    }
                } else {
                    Logger.debug(TAG, "onPerformRegistrationEndAuthorized: firmware in upgrading");
                    if (firstDisconnect) {
                        Logger.debug(TAG, "onPerformRegistrationEndAuthorized: firmware in upgrading, disconnect once");
                        int errorCode = bleService.setFirmwareParams(firmwareData, firmwareData.length - 2);
                        if (errorCode == 0) {
                            Logger.debug(TAG, "onPerformRegistrationEndAuthorized: firmware in upgrading, set firmware OK");
                            bleService.setFirmwareUpgradeState(1);
                        }
                        firstDisconnect = false;
                    } else {
                        Logger.debug(TAG, "onPerformRegistrationEndAuthorized, disconnect over 1 times, firmware upgrade failed");
                        onErrorCode(8);
                    }
                }
            }
        }

        @Override
        public void onRegistrationEnd(boolean success, boolean bleAck) {
            if (registerCallback != null) {
                if (sdkType == 2) {
                    if (bleAck) {
                        registerCallback.onSuccess();
                    } else {
                        registerCallback.onWarning(10002, "ble register ble failed");
                    }
                } else {
                    if (success && bleAck) {
                        registerCallback.onSuccess();
                    } else if (!success) {
                        registerCallback.onWarning(10000, "ble register network failed");
                    } else if (!bleAck) {
                        registerCallback.onWarning(10002, "ble register ble failed");
                    }
                }
            }
        }

        @Override
        public void onDeregistered(boolean success, boolean bleAck) {
            if (deregisterCallback != null) {
                if (sdkType == 2) {
                    if (bleAck) {
                        deregisterCallback.onOpen();
                    } else {
                        deregisterCallback.onClose(10003, "Deregistering device ble failed");
                    }
                } else {
                    if (success && bleAck) {
                        deregisterCallback.onOpen();
                    } else if (!success) {
                        deregisterCallback.onClose(10000, "Deregistering device network failed");
                    } else if (!bleAck) {
                        deregisterCallback.onClose(10003, "Deregistering device ble failed");
                    }
                }
            }
        }

        @Override
        public void onCommitActivities() {
            if (statusListener != null) {
                statusListener.onActivitiesCommitted();
            }
            if (dataListener != null) {
                dataListener.onComplete();
            }
        }

        @Override
        public void onCommitDone() {
        }

        @Override
        public void onStreamingProgress() {
            if (statusListener != null) {
                statusListener.onStreamingProgress((float) ((float) SessionState.getInstance().syncState / 100.0));
            }
            if (dataListener != null) {
                dataListener.onUpdate(Float.valueOf((float) ((float) SessionState.getInstance().syncState / 100.0)));
            }
        }

        @Override
        public void onMinuteData(MinuteData minuteData) {
            if (statusListener != null) {
                statusListener.onMinuteData(minuteData);
            }
            if (dataListener != null) {
                dataListener.onProgress(minuteData);
            }
        }

        @Override
        public void onProgress(double progress) {
            upgradeProgress = progress;
            if (statusListener != null) {
                statusListener.onFirmwareUpgradeProgress(progress);
            }
            if (upgradeListener != null) {
                upgradeListener.onChunk(progress);
            }
            // once the transfer is complete, disconnect from the device after five seconds
            if (progress >= 1 && !disconnectScheduled) {
                disconnectScheduled = true;
                // Uses the main looper so the delay works whatever thread the service calls from,
                // and always reads the current upgrading flag when it fires.
                final Handler innerHandler = new Handler(Looper.getMainLooper());
                innerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (upgrading && bleService != null) {
                            bleService.disconnectBleDevice();
                        }
                        disconnectScheduled = false;
                    }
                }, 5000);
            }
        }

        @Override
        public void onErrorCode(int errorCode) {
            resetUpgradeState();
            if (statusListener != null) {
                Logger.debug(TAG, "call back, firmware upgrade failed");
                statusListener.onFirmwareUpgradeFailed(errorCode);
            }
            if (upgradeListener != null) {
                upgradeListener.onFailure(errorCode, null);
            }
        }

        @Override
        public void onAuthorizationRequired() {
        }

        @Override
        public void onDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo) {
            if (bleConnectionListener != null) {
                bleConnectionListener.onAck(deviceInfo);
            }
        }

        @Override
        public void onFirmwareUpdated() {
            resetUpgradeState();
            if (statusListener != null) {
                statusListener.onFirmwareUpgradeSucceeded();
            }
            if (upgradeListener != null) {
                upgradeListener.onEnd();
            }
        }

        @Override
        public void onDeviceDisconnected() {
            Logger.debug(TAG, "onDeviceDisconnected entered.");
            if (!firstDisconnect) {
                Logger.debug(TAG, "onDeviceDisconnected mbUpgradeFirstDisconnect=" + firstDisconnect);
                if (upgrading && upgradeProgress < 1) {
                    Logger.debug(TAG, "device disconnected, firmware upgrade failed");
                    onErrorCode(8);
                }
            }
            Logger.debug(TAG, "onDeviceDisconnected exit.");
            return;
        }

        @Override
        public void onUnbound() {
        }
    };

    /**
     * On connect, stores the BLE service, wires commCallback and the user id, then tries to
     * complete SDK initialization.
     */
    private final static ServiceConnection bleServiceConnection = new ServiceConnection() {

        @SuppressWarnings("deprecation")
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Logger.debug(TAG, "onServiceConnected() BLE entered.");
            // The cast assumes an in-process binding that returns the service's LocalBinder.
            ClingSdkManager.bleService = ((ClingCommunicatorService.LocalBinder) service).getService();
            bleService.SetCommCallback(commCallback);
            Logger.debug(TAG, "onServiceConnected() mUserid is " + userId);
            bleService.setSdkUserId(userId);
            bleServiceBound = true;

            // The network service is handed over here only if it connected first; the network
            // connection handles the opposite order.
            if (!customMode && networkServiceBound && (networkService != null)){
                bleService.setNetworkService(networkService);
            }

            // Both connections run this same check, so whichever binds second completes
            // initialization. sdkAppIdChecked makes it run once for types 0 and 1, while type 2
            // waits for the app-id check result.
            if (bleServiceBound && networkServiceBound && !sdkAppIdChecked) {
                if (sdkType == 2) {
                    checkSdkAppId(null, appId, null, null);
                } else {
                    sdkAppIdChecked = true;
                    if (statusListener != null) {
                        statusListener.onInitialized();
                    }
                    if (initCallback != null) {
                        initCallback.run();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.debug(TAG, "onServiceDisconnected().");
        }
    };

    /**
     * On connect, initializes the network service, creates authApi and tries to complete SDK
     * initialization in the same way as the BLE connection.
     */
    private final static ServiceConnection networkServiceConnection = new ServiceConnection() {

        @SuppressWarnings("deprecation")
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Logger.debug(TAG, "onServiceConnected() network entered.");
            ClingSdkManager.networkService = ((ClingNetWorkService.LocalBinder) service).getService();
            // If Init fails, networkServiceBound stays false and authApi stays null, so
            // initialization never completes.
            if (!ClingSdkManager.networkService.Init()) {
                Logger.debug(TAG, "Unable to initialize mClingNetWorkService");
                return;
            }
            networkService.setUserAgent("ClingSdk");
            // authApi is created only here; checkSdkAppId and the login chain in requestCallback
            // depend on it.
            authApi = new ClingApi(networkService);

            networkServiceBound = true;

            if (!customMode && bleServiceBound && (bleService != null)) {
                bleService.setNetworkService(networkService);
            }

            if (bleServiceBound && networkServiceBound && !sdkAppIdChecked) {
                if (sdkType == 2) {
                    checkSdkAppId(null, appId, null, null);
                } else {
                    sdkAppIdChecked = true;
                    if (statusListener != null) {
                        statusListener.onInitialized();
                    }
                    if (initCallback != null) {
                        initCallback.run();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Handles every HTTP result started through authApi. Each branch matches the request's
     * filePath by prefix against the server base URL, so a path with query parameters still
     * matches.
     */
    private static NetworkCallback requestCallback = new NetworkCallback() {
        @Override
        public boolean onHttpResponse(NetworkRequest request, HttpResponse response) {
            return false;
        }

        @Override
        @Deprecated
        public void onStringResult(NetworkRequest request, String result) {
        }

        @Override
        public boolean onMapResult(NetworkRequest request, HashMap<String, Object> result) {
            // A request without a filePath is ignored and still reported as handled.
            if (request.filePath != null) {
                // Email login returns a request token and user id. Both are cached, and the token
                // is exchanged for an access token, whose response continues in the auth/token
                // branch. The userid must be an Integer for the cast to succeed.
                if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/email/login")) {
                    Map<String, Object> data = (Map<String, Object>) result.get("data");
                    if (data == null) {
                        return true;
                    }
                    String requestToken = (String) data.get("request_token");
                    int uid = ((Integer) data.get("userid")).intValue();
                    SessionState.getInstance().getCachedInfo().userId = uid;
                    SessionState.getInstance().userToken = requestToken;
                    Logger.debug(TAG, "request token received, id: " + uid);
                    authApi.getAccessToken(requestToken, this);
                } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/SignUp")) {
                    Map<String, Object> data = (Map<String, Object>) result.get("data");
                    if (data == null) {
                        if (statusListener != null) {
                            statusListener.onSignUpFailed(AppUtils.getString(result, "error_msg"));
                        }
                        if (loginCallback != null) {
                            loginCallback.onFailure(10000, AppUtils.getString(result, "error_msg"));
                        }
                    } else {
                        String requestToken = AppUtils.getString(data, "request_token");
                        int uid = AppUtils.getInt(data, "userid");
                        SessionState.getInstance().getCachedInfo().userId = uid;
                        SessionState.getInstance().userToken = requestToken;
                        if (uid > 0 && requestToken != null && requestToken.length() > 0) {
                            authApi.getAccessToken(requestToken, this);
                        }
                    }
                } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/token")) {
                    Map<String, Object> data = (Map<String, Object>) result.get("data");
                    if (data == null) {
                        return true;
                    }

                    String token = (String) data.get("access_token");
                    ClingSharedPreferenceUtil prefs = ClingSharedPreferenceUtil.getInstance();
                    prefs.setAccessToken(token);
                    SessionState.getInstance().bindingCode = token;
                    Logger.debug(TAG, "access token received");

                    initDatabase(appContext);

                    if (bleService != null) {
                        bleService.initNetworkState();
                    }

                    Object clingIdObject = data.get("cling_id");
                    String registerDeviceId = null;
                    if (clingIdObject != null && clingIdObject instanceof String) {
                        registerDeviceId = (String) clingIdObject;
                        Logger.debug(TAG, "got bond cling id: " + registerDeviceId);
                    }

                    // When the response carries no device id, the id is read from the local bind
                    // table keyed by the current setting value and saved back.
                    if (TextUtils.isEmpty(registerDeviceId)) {
                        registerDeviceId =
                                ClingBindDao.getInstance().getClingId(SessionState.getInstance().getSettingValue());
                        AppUtils.saveClingId(registerDeviceId);
                        Logger.debug(TAG, "got saved reg cling id: " + registerDeviceId +
                                ", type: " + sdkType);
                    }

                    // A connection attempt starts only when a device id is known and the BLE
                    // service is bound.
                    if (!TextUtils.isEmpty(registerDeviceId)) {
                        SessionState.getInstance().deviceName = registerDeviceId;
                        if (bleService != null) {
                            bleService.setRegisteredDeviceID(registerDeviceId);
                            bleService.getBluetoothAddress();
                            bleService.tryToConnectDevice();
                        }
                    }

                    authApi.getUserProfile2(this);

                    if (statusListener != null) {
                        statusListener.onLoggedIn();
                    }
                    if (loginCallback != null) {
                        loginCallback.onPair(null, null);
                    }
                } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/logout")) {
                    if (statusListener != null) {
                        statusListener.onLoggedOut();
                    }
                    if (logoutCallback != null) {
                        logoutCallback.onPair(null, null);
                    }
                } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
                    // Reports the MemberDetail cached in SessionState; the result map itself is
                    // not read in this branch.
                    MemberDetail cachedInfo = SessionState.getInstance().getCachedInfo();
                    if (statusListener != null) {
                        statusListener.onProfileReceived(cachedInfo);
                    }
                    if (profileCallback != null) {
                        profileCallback.onPair(cachedInfo, null);
                    }
                } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit")) {
                    // The same edit endpoint serves two operations; request.url carries the tag
                    // that tells a challenge-level change apart from a profile update.
                    if ((request.url != null) && request.url.equals("changeChallengeLevel")) {
                        if (healthDataListener != null) {
                            healthDataListener.onChallengeLevelChanged();
                        }
                        if (challengeLevelCallback != null) {
                            challengeLevelCallback.onPair(null, null);
                        }
                    }
                    else {
                        if (statusListener != null) {
                            statusListener.onProfileUpdated();
                        }
                        if (profileSetCallback != null) {
                            profileSetCallback.onPair(null, null);
                        }
                    }
                } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activityStats2?")) {
                    // Builds one MinuteData per map in activityminutedata, for example three
                    // entries give three objects. The list stays null when the array is empty, and
                    // nothing fires when the field is missing or not an ArrayList.
                    Logger.debug(TAG, "download minute data: %s", result.toString());
                    Object resultObject = result.get("data");
                    Object dataObject = null;
                    ArrayList<MinuteData> dataList = null;
                    if (resultObject != null) {
                        dataObject = ((Map<String, Object>) resultObject).get("activityminutedata");
                        if (dataObject != null && dataObject instanceof ArrayList) {
                            dataList = null;
                            Iterator<Map<String, Object>> itr =
                                    ((ArrayList<Map<String, Object>>) dataObject).iterator();
                            while (itr.hasNext()) {
                                Map<String, Object> item = itr.next();
                                if (dataList == null) {
                                    dataList = new ArrayList<MinuteData>();
                                }

                                dataList.add(new MinuteData(item));
                            }

                            if (statusListener != null) {
                                statusListener.onMinuteDataDownloaded(dataList);
                            }
                            if (minuteDataCallback != null) {
                                minuteDataCallback.onPair(dataList, null);
                            }
                        }
                    }
                }else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "file/updatecling?")) {
                    // Parses the firmware description and sends it through handler message 101
                    // rather than calling the listeners directly.
                    Map<String, Object> data = (Map<String, Object>) result.get("data");
                    firmwareInfo = new FirmwareInfo(data);
                    Logger.debug(TAG, "got cling firmware info: %s", firmwareInfo.toString());
                    handler.sendMessage(handler.obtainMessage(101));
                } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "sdk/checked")) {
                    if (result == null) {
                        return true;
                    }
                    // Status 200 marks the app id as checked, records the time in seconds for the
                    // daily skip and initializes the database. Any other code clears the flag and
                    // passes that code to the callback.
                    int retCode = AppUtils.getInt(result, "status_code");
                    if (retCode != 200) {
                        sdkAppIdChecked = false;
                        if (checkAppIdCallback != null) {
                            checkAppIdCallback.onFailure(retCode, "Check Appid is error");
                        }
                    } else {
                        sdkAppIdChecked = true;
                        ClingSharedPreferenceUtil.getInstance().setSdkCheckSuccessTime(System.currentTimeMillis() / 1000);
                        initDatabase(appContext);

                        if (checkAppIdCallback != null) {
                            checkAppIdCallback.onPair(null, null);
                        }
                    }
                } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "sdk/firmware")) {
                    if (result != null) {
                        Map<String, Object> object = AppUtils.getMap(result, "data");
                        if (object != null) {
                            // A release value of 1 becomes true in the callback. If the response
                            // has no firmware object, the previous firmwareInfo is passed
                            // unchanged.
                            int isNewEd = AppUtils.getInt(object, "release");
                            Map<String, Object> firmwareObject = null;
                            firmwareObject = AppUtils.getMap(object, "firmware");
                            if (firmwareObject != null) {
                                firmwareInfo = new FirmwareInfo(firmwareObject);
                            }

                            if (firmwareCallback != null) {
                                firmwareCallback.onPair(isNewEd==1, firmwareInfo);
                            }
                        }
                    }
                } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/getsport?")) {
                    // The health-data endpoints below only notify completion; their callbacks
                    // receive no data in this class.
                    if (healthDataListener != null) {
                        healthDataListener.onSportLoaded();
                    }
                    if (sportCallback != null) {
                        sportCallback.onPair(null, null);
                    }
                } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/chart/get?")) {
                    if (healthDataListener != null) {
                        healthDataListener.onChartLoaded();
                    }
                    if (chartCallback != null) {
                        chartCallback.onPair(null, null);
                    }
                } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "health/index/pager?")) {
                    if (healthDataListener != null) {
                        healthDataListener.onHealthPagerLoaded();
                    }
                    if (healthPagerCallback != null) {
                        healthPagerCallback.onPair(null, null);
                    }
                } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "health/index/detail?")) {
                    if (healthDataListener != null) {
                        healthDataListener.onHealthDetailLoaded();
                    }
                    if (healthDetailCallback != null) {
                        healthDetailCallback.onPair(null, null);
                    }
                }
            }
            return true;
        }

        @Override
        public void onBytesResult(NetworkRequest request, Object result) {
        }

        // Converts the failure object with errorMessageOf and routes it by path. Most paths use
        // code 10000, file/updatecling uses 10004, and quick bind sends a fixed warning 10002 to
        // the registration callback.
        @Override
        public void onFailure(NetworkRequest request, Object result) {
            if (request == null || request.filePath == null) {
                return;
            }
            String error = errorMessageOf(result);
            if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/email/login")
                    || request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/token")) {
                // Login and token failures are suppressed when the message is null or empty, which
                // can happen for an error map with none of the three message keys.
                if (loginCallback != null && !TextUtils.isEmpty(error)) {
                    loginCallback.onFailure(10000, error);
                }
            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl
                    + "user/profile/get")) {
                if (profileCallback != null) {
                    profileCallback.onFailure(10000, error);
                }
            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl
                    + "user/profile/edit")) {
                if ((request.url != null) && request.url.equals("changeChallengeLevel")) {
                    if (challengeLevelCallback != null) {
                        challengeLevelCallback.onFailure(10000, error);
                    }
                }
                else {
                    if (profileSetCallback != null) {
                        profileSetCallback.onFailure(10000, error);
                    }
                }
            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/logout")) {
                if (logoutCallback != null) {
                    logoutCallback.onFailure(10000, error);
                }
            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl
                    + "data/activityStats2?")) {
                if (minuteDataCallback != null) {
                    minuteDataCallback.onFailure(10000, error);
                }
            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/quick/bind?")) {
                if (registerCallback != null) {
                    registerCallback.onWarning(10002, "register to server failed");
                }
            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "file/updatecling?")) {
                if (firmwareCallback != null) {
                    firmwareCallback.onFailure(10004, error);
                }
            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "sdk/firmware")) {
                if (firmwareCallback != null) {
                    firmwareCallback.onFailure(10000, error);
                }
            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/getsport?")) {
                if (healthDataListener != null) {
                    healthDataListener.onSportFailed(error);
                }
                if (sportCallback != null) {
                    sportCallback.onFailure(10000, error);
                }
            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/chart/get?")) {
                // A chart failure reaches only chartCallback; healthDataListener receives no chart
                // failure event.
                if (chartCallback != null) {
                    chartCallback.onFailure(10000, error);
                }
            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "health/index/pager?")) {
                if (healthDataListener != null) {
                    healthDataListener.onHealthPagerFailed(error);
                }
                if (healthPagerCallback != null) {
                    healthPagerCallback.onFailure(10000, error);
                }
            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "health/index/detail?")) {
                if (healthDataListener != null) {
                    healthDataListener.onHealthDetailFailed(error);
                }
                if (healthDetailCallback != null) {
                    healthDetailCallback.onFailure(10000, error);
                }
            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "sdk/checked")) {
                if (checkAppIdCallback != null) {
                    checkAppIdCallback.onFailure(10000, error);
                }
            }
        }
    };
}
