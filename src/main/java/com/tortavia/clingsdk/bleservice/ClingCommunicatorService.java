/*
 * Bound Android service that sits between the bleControl device layer and the app. Its
 * jres-prefixed methods receive minute activity, day totals, GPS tracks, pill confirmations and
 * binding events from the device; it stores them through the database helpers, reports them to
 * CommCallback and re-broadcasts them as intents through mainHandler message codes 1000–1020. In
 * the other direction it pushes settings, reminders, weather, firmware and file transfers to the
 * device, and sends binding, profile and lost-device requests to the server through
 * ClingNetWorkService. Much of its state is static: the minute-data lists, GPS trail totals,
 * binding flags and handlers. onCreate builds the handlers before anything posts to them,
 * startClingSDK runs before connectToPeripheral, and queued minute data is committed before a
 * disconnect or reset.
 */
package com.tortavia.clingsdk.bleservice;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.tortavia.clingsdk.callback.CallbackHub;
import com.tortavia.clingsdk.callback.DistanceCallback;
import com.tortavia.clingsdk.callback.TrackCallback;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.db.gps.GpsDataDb;
import com.tortavia.clingsdk.db.gps.MedicineHistoryDao;
import com.tortavia.clingsdk.db.gps.MedicineRemindDao;
import com.tortavia.clingsdk.db.gps.TrackDb;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_ACCOUNT_BINDING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_CONFIG_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_DOWNSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_BODY_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_PILL_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DAY_TOTAL;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_PILL_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_PILL_ENTRY_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_PROFILE;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.model.CallNotification;
import com.tortavia.clingsdk.model.ClingDevice;
import com.tortavia.clingsdk.model.DailyHealthData;
import com.tortavia.clingsdk.model.DeviceConfig;
import com.tortavia.clingsdk.model.FoundDevice;
import com.tortavia.clingsdk.model.LocationRecord;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.NotificationConfig;
import com.tortavia.clingsdk.model.PillReminderModel;
import com.tortavia.clingsdk.model.ScaledValue;
import com.tortavia.clingsdk.network.ClingApi;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.FileDownloader;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.systembroadcast.ClingSystemBroadcastService;
import com.tortavia.clingsdk.systembroadcast.SmsBroadcastUtil;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.ClingBindDao;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.DateUtil;
import com.tortavia.clingsdk.util.DeviceCodeCipher;
import com.tortavia.clingsdk.util.DeviceInfo;
import com.tortavia.clingsdk.util.LostDeviceTable;
import com.tortavia.clingsdk.util.Logger;
import com.tortavia.clingsdk.util.SessionState;
import com.tortavia.clingsdk.util.UserLoginDao;
import com.tortavia.clingsdk.util.phone.PhoneCallUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CLing communicator service class
 */
public final class ClingCommunicatorService extends ClingBleService {
	/**
	 * Broadcast action strings sent by sendActionBroadcast, or as explicit intents with a bundle;
	 * app components register for these strings to follow device events.
	 */
	public static final String ACTION_CLING_ACTIVITY_UPDATE_RT = "com.tortavia.cling.bleservice.ACTION_CLING_ACTIVITY_UPDATE_RT";
	public static final String ACTION_CLING_ALERT_NOTIFICATION_FIND_PHONE_MESSAGE = "com.tortavia.cling.bleservice.ACTION_CLING_ALERT_NOTIFICATION_FIND_PHONE_MESSAGE";
	public static final String ACTION_CLING_ALERT_NOTIFICATION_SIGNALED_MESSAGE = "com.tortavia.cling.bleservice.ACTION_CLING_ALERT_NOTIFICATION_SIGNALED_MESSAGE";
	public static final String ACTION_CLING_APP_IS_BACK_FROM_BACKGOUND = "com.tortavia.cling.bleservice.ACTION_CLING_APP_IS_BACK_FROM_BACKGOUND";
	public static final String ACTION_CLING_AURA_PILLREMIND_CONFIRMED = "com.tortavia.cling.bleservice.ACTION_CLING_AURA_PILLREMIND_CONFIRMED";
	public static final String ACTION_CLING_BLE_CONNECTION_STATUS = "com.tortavia.cling.bleservice.ACTION_CLING_BLE_CONNECTION_STATUS";
	public static final String ACTION_CLING_BLE_CONNECTION_STATUS_BOND_ISSUE = "com.tortavia.cling.bleservice.ACTION_CLING_BLE_CONNECTION_STATUS_BOND_ISSUE";
	public static final String ACTION_CLING_DAILY_INFO_AVAILABLE = "com.tortavia.cling.bleservice.ACTION_CLING_DAILY_INFO_AVAILABLE";
	public static final String ACTION_CLING_DAY_TOTAL_UPDATE = "com.tortavia.cling.bleservice.ACTION_CLING_DAY_TOTAL_UPDATE";
	public static final String ACTION_CLING_DEREGISTER = "com.tortavia.cling.bleservice.ACTION_CLING_DEREGISTER";
	public static final String ACTION_CLING_FIND_PHONE_MESSAGE_RECEIVED = "com.tortavia.cling.bleservice.ACTION_CLING_FIND_PHONE_MESSAGE_RECEIVED";
	public static final String ACTION_CLING_LEAP_ALMANAC_DOWNLOADED = "com.tortavia.cling.bleservice.ACTION_CLING_LEAP_ALMANAC_DOWNLOADED";
	public static final String ACTION_CLING_MINUTE_DATA_COMMITED = "com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_COMMITED";
	public static final String ACTION_CLING_MINUTE_DATA_DBG = "com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_DBG";
	public static final String ACTION_CLING_MINUTE_DATA_DBG_ALL = "com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_DBG_ALL";
	public static final String ACTION_CLING_PACE_RUNNING_MESSAGE_RECEIVED = "com.tortavia.cling.bleservice.ACTION_CLING_PACE_RUNNING_MESSAGE_RECEIVED";
	public static final String ACTION_CLING_SCAN_DEVICE_FOUND = "com.tortavia.cling.bleservice.ACTION_CLING_SCAN_DEVICE_FOUND";
	public static final String ACTION_CLING_SERVER_UNBIND_DEVICE_FAILED = "com.tortavia.cling.bleservice.ACTION_CLING_SERVER_UNBIND_DEVICE_FAILED";
	public static final String ACTION_CLING_SOS_MESSAGE_RECEIVED = "com.tortavia.cling.bleservice.ACTION_CLING_SOS_MESSAGE_RECEIVED";
	public static final String ACTION_CLING_STREAMING_PROGRESS = "com.tortavia.cling.bleservice.ACTION_CLING_STREAMING_PROGRESS";
	public static final String ACTION_CLING_TEMP_ALARM = "com.tortavia.cling.bleservice.ACTION_CLING_TEMP_ALARM";
	/**
	 * Extra keys on the minute-data debug broadcasts; commitFailedMinData puts the failed-list
	 * size under the DBG key.
	 */
	public static final String KEY_FOR_ACTION_CLING_MINUTE_DATA_DBG_ALL_DATA_SIZE = "key.com.tortavia.cling.bleservice.KEY_FOR_ACTION_CLING_MINUTE_DATA_DBG_ALL_DATA_SIZE";
	public static final String KEY_FOR_ACTION_CLING_MINUTE_DATA_DBG_DATA_SIZE = "key.com.tortavia.cling.bleservice.KEY_FOR_ACTION_CLING_MINUTE_DATA_DBG_DATA_SIZE";

	/**
	 * Runs a 120000 ms (two-minute) LE scan. mainHandler posts it 500 ms after message 1013, which
	 * tryToConnectDevice sends when no device address can be found.
	 */
	private Runnable scanRunnable = new Runnable() {
		@Override
		public void run() {
			scanLeDevice(120000L);
		}
	};

	/**
	 * Keeps the device streaming by re-sending the enable command every 5 s until
	 * stopStreamingMode sets streamingStopped. startStreamingMode runs it on a new thread, so the
	 * loop ends at most one sleep after the flag is set.
	 */
	private Runnable streamingRunnable = new Runnable() {
		@Override
		public void run() {
			Logger.debug(logTag, "Data Streaming started");
			while (!streamingStopped) {
				Logger.debug(logTag, "streaming again");
				if (bleControl != null) {
					bleControl.cwsEnableStreamingMode(true);
				}
				sleepMillis(5000L);
			}
			Logger.debug(logTag, "streaming thread stopped");
		}
	};

	/**
	 * Same loop as streamingRunnable, but it uses cwsSetStreamingMode with a 10 s period. Either
	 * stop method ends it, because both set the shared streamingStopped flag.
	 */
	private Runnable streamingRunnableV2 = new Runnable() {
		@Override
		public void run() {
			Logger.debug(logTag, "Data Streaming started");
			while (!streamingStopped) {
				Logger.debug(logTag, "streaming again");
				if (bleControl != null) {
					bleControl.cwsSetStreamingMode(true);
				}
				sleepMillis(10000L);
			}
			Logger.debug(logTag, "streaming threadV2 stopped");
		}
	};

	private Thread streamingThread = null;
	/**
	 * Starts true so the first start call creates a thread; a start call while a loop is already
	 * running is ignored.
	 */
	private boolean streamingStopped = true;

	/**
	 * Parameters of the transfer most recently started by downloadFile. They are kept here so
	 * pushFileDownloadParams can hand them to bleControl after the 2 s delay.
	 */
	private class PendingFileDownload {
		String fileName;
		String filePath;
		byte[] fileData;
		int fileSize;
		int fileOffset;
		CallbackHub.DeviceCallback downloadListener;
	}

	private int lastNoticeType = 0;
	private int lastNoticeCount = 0;

	/**
	 * Notification settings set through setDeviceNotification. When this is null,
	 * onSystemBroadcast and setSmartNotificationCapability read devicePush from the cached profile
	 * instead.
	 */
	private NotificationConfig smartNotificationConfig = null;

	/**
	 * Actions handled by onSystemBroadcast: smart-notification messages from
	 * ClingSystemBroadcastService, Bluetooth adapter state changes, the app-foreground signal and
	 * ring-tone end. onCreate registers the receiver with this filter and onDestroy unregisters
	 * it.
	 */
	protected static IntentFilter buildIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_SMS);
		intentFilter.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL);
		intentFilter.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_MISSED_CALL);
		intentFilter.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL_OFFHOOK);
		intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
		intentFilter.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_VOICE_MAIL);
		intentFilter.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_CALENDAR);
		intentFilter.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_EMAIL);
		intentFilter.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_NEWS);
		intentFilter.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_FITNESS_HEALTH);
		intentFilter.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_BUSSNESS_FINANCE);
		intentFilter.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_LOCATION);
		intentFilter.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_ENTERTAINMENT);
		intentFilter.addAction(ClingCommunicatorService.ACTION_CLING_APP_IS_BACK_FROM_BACKGOUND);
		intentFilter.addAction("com.tortavia.cling.clingsdk.util.ClingConst.ACTION_NOTIFICATION_RING_TONE_END");
		return intentFilter;
	}

	/**
	 * The derived tags let ephemeris and sleep logging be switched on separately through
	 * Logger.enableTag.
	 */
	private static final String logTag = "ClingCommunicatorService";
	private static final String ephemerisLogTag = logTag + "_EPH";
	private static final String sleepLogTag = logTag + "_SLP";

	/***
	 * Public interface
	 */

	public interface CommCallback {
		public void onCommitDone();

		/**
		 * Receives firmware transfer progress exactly as jresFirmwareUpdateProgress gets it.
		 */
		public void onProgress(double progress);

		/**
		 * Receives 1 when a firmware transfer or its parameters fail to start, or the device's own
		 * code from jresFirmwareUpdateFailed.
		 */
		public void onErrorCode(int code);

		public void onDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT info);

		public void onMinuteData(MinuteData data);

		/**
		 * The first flag is bindInProgress, which is set when the server quick-bind answers "200".
		 * The second is true only from endRegistration; invalid binding data and exhausted server
		 * retries pass false.
		 */
		public void onRegistrationEnd(boolean bBindSucceeded, boolean bDeregisterStatus);

		public void onDeviceDisconnected();

		/**
		 * Normally receives deregisterDone (server removal answered) and deregisterStatus (device
		 * unbind result). deRegister passes bindInProgress as the first value instead.
		 */
		public void onDeregistered(boolean bNetDeregisterStatus, boolean bDeregisterStatus);

		public void onStreamingProgress();

		public void onCommitActivities();

		public void onFirmwareUpdated();

		public void onUnbound();

		public void onFirmwareUpgradeTimeout();

		public void onAuthorizationRequired();

		public void onAlreadyBound();
	}

	/**
	 * Supplied through setCommLocListener and used only by lookupLocationName; a null result is
	 * passed straight through.
	 */
	public interface LocationNameProvider {
		public String locationName(double latitude, double longitude);
	}

	public static final int ID_SYSTEM_INCOMING_CALL = 1;
	public static final int ID_SYSTEM_MISSED_CALL = 2;
	public static final int ID_SYSTEM_VOICE_MAIL = 3;
	public static final int ID_SYSTEM_SNS = 4;
	public static final int ID_SYSTEM_CALENDAR = 5;
	public static final int ID_SYSTEM_EMAIL = 6;
	public static final int ID_SYSTEM_NEWS = 7;
	public static final int ID_SYSTEM_FITNESS_HEALTH = 8;
	public static final int ID_SYSTEM_FINANCE = 9;
	public static final int ID_SYSTEM_LOCATION = 10;
	public static final int ID_SYSTEM_ENTERTAINMENT = 11;

	private final long scanTimeoutSec = 5;
	private static int reservedState = 0;
	public static boolean mbClingCommServiceStarted = false;
	/**
	 * Running GPS trail totals shared by the jresUpdateGoGPS handlers. The distance grows point by
	 * point and the start and end bound the trail. jresSetBodyAnswerAndSportType and
	 * updateGogpsTrailRecord read these values when they save a record.
	 */
	private static float gpsDistanceKm = 0.0f;
	private static long gpsTrailStartMs = 0;
	private static long gpsTrailEndMs = 0;
	private static float gpsTrailDistance = 0;
	private static float gpsTrailCalories = 0;
	/**
	 * Set by setSdkUserId. ensureSdkUserId puts 1000 here when the value is unset and binding is
	 * done on the server, and copies any positive value into the cached member's userId.
	 */
	private static int sdkUserId = 0;

	/**
	 * Connection and sync state values. Code below compares connectionState with the literal 2,
	 * the same value as connStateConnected.
	 */
	final int connStateIdle = 0;
	final int connStateConnecting = 1;
	final int connStateConnected = 2;
	final int syncStateIdle = 0;
	final int syncStateStarted = 1;
	final int syncStateRunning = 2;
	final int syncStateDone = 3;

	/**
	 * Caps the server bind retries in networkCallback.onFailure. Retries run while bindRetryCount
	 * is at most 5, and each waits bindRetryCount seconds.
	 */
	private final int maxBindRetries = 5;
	private final int streamingIntervalSec = 10;
	private final int defaultCommitRetries = 1;

	private static ClingDatabase minuteDataStore = null;

	private static ClingNetWorkService networkService = null;
	private static ClingApi clingApiClient = null;

	// minute data whose commit failed
	private static ArrayList<MinuteData> pendingMinuteDataA = null;
	// minute data waiting to be committed
	private static ArrayList<MinuteData> pendingMinuteDataB = null;

	/**
	 * Last device info read from bleControl. updateDeviceInfo replaces it whole and
	 * onDisconnectCleanup sets it to null. GPS progress, day-total handling and write-mode checks
	 * read gpsBlockCnt, minuteFileNum and softwareVersion from it.
	 */
	private static PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo = new PERIPHERAL_DEVICE_INFO_CONTEXT();
	/**
	 * Binding record last sent by the device through jresSendBindingInfo. sendBindingInfo proceeds
	 * only when its deviceID, token and version are all non-empty.
	 */
	private static PERIPHERAL_ACCOUNT_BINDING_DATA bindingData = new PERIPHERAL_ACCOUNT_BINDING_DATA();

	/**
	 * Counts of outstanding incoming-call and missed-call alerts, sent to the device as the alert
	 * count. The incoming count drops on off-hook and missed-call events and never goes below
	 * zero.
	 */
	private static int incomingCallCount = 0;
	private static int missedCallCount = 0;
	/**
	 * Set once binding completes; while it is true, jresBindingStateChanged skips
	 * performRegisteration. Cleared on disconnect and by deRegister.
	 */
	private static boolean registrationDone = false;

	private static ClingBleControl bleControl = null;

	/**
	 * mainHandler turns message codes into broadcasts and uploads. workerHandler runs the delayed
	 * stop after deregistration, bindHandler the server bind retries, and commitHandler the commit
	 * retries. onCreate creates all of them.
	 */
	private static Handler mainHandler = null;
	private static Handler workerHandler = null;
	private static Handler bindHandler = null;
	private static Handler commitHandler = null;
	/**
	 * Set on connect, by loadDeviceData, and while streaming progress is below 100.
	 * commitActivities consumes it so the post-sync chain runs once per sync.
	 */
	private static boolean pendingMinuteCommit = false;
	private static int bindRetryCount = 1;
	/**
	 * Allows one disconnect-and-retry when a firmware update fails with code 3. Reset when a new
	 * firmware update starts.
	 */
	private static int firmwareUnbindRetries = 0;

	/**
	 * Set when the server quick-bind answers "200". Reported as the server result in
	 * onRegistrationEnd, then cleared by endRegistration.
	 */
	private static boolean bindInProgress = false;

	private static boolean deregisterDone = false; // is unbinding with web server done

	/**
	 * gpsHeader holds the latest GPS upstream header, and gpsHeaderNew marks that the next body
	 * entry starts a new trail. gpsWaitFlag also serves as the lock around GPS-wait checks;
	 * gpsWaitStartMs holds seconds from currentTimeSeconds.
	 */
	private static PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 gpsHeader = null;
	private static boolean gpsHeaderNew = true;
	private static Boolean gpsWaitFlag = false;
	private static long gpsWaitStartMs = 0;

	/**
	 * Returned from onBind so clients in the same process can call the service's public methods
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public ClingCommunicatorService getService() {
			return ClingCommunicatorService.this;
		}
	}

	/**
	 * Without binding data it returns the fixed default token pair. Otherwise DeviceCodeCipher
	 * combines the device's token with nUserID, and sendBindingInfo sends the result back to the
	 * device through cwsFinishBinding.
	 */
	private String buildEncodedToken(PERIPHERAL_ACCOUNT_BINDING_DATA regBindingInfo, int nUserID) {
		String strEncodedToken = "HICLINGTOKEN,HICLINGSDK";

		String strTokenToBeEncoded = null;
		if (regBindingInfo != null) {
			strTokenToBeEncoded = regBindingInfo.token;
			strEncodedToken = DeviceCodeCipher.buildBindingCode(strTokenToBeEncoded, nUserID);
		}
		return strEncodedToken;
	}

	/**
	 * Static, so one listener is shared by every instance of the service.
	 */
	private static CommCallback commCallback = null;
	/**
	 * Set by connectToPeripheral and consumed by the first updateDeviceInfo after it. Outside
	 * cloud mode this makes phone settings go to the device once per connection.
	 */
	private static boolean connectingFlag = false;

	/**
	 * Callback for the active file transfer. Completion calls onStart, failure onError, progress
	 * onData; onConnectSetup calls onCancel and onDisconnectCleanup calls onFinish.
	 */
	private static CallbackHub.DeviceCallback downloadListener = null;
	/**
	 * Last logged almanac progress; only changed values are logged.
	 */
	private static double almanacProgress = -1;
	/**
	 * Last binding and registration states logged by getRegistrationPercent.
	 */
	private static int lastBindingState = -1;
	private static int lastRegState = -1;
	/**
	 * Makes initNetworkState run its body only once while the class is loaded.
	 */
	static Boolean networkInitDone = false;
	private static int transferIndex = 0;
	/**
	 * Number of periodic checks in a row that found no device id. The sixth check disconnects and
	 * resets the count.
	 */
	private int mDeviceInfoCheckCount = 0;
	private Boolean mbBackgroundScanPending = false;
	/**
	 * Uploads tracking records even when the disconnect alarm is off; onTrackingRecordSaved is the
	 * only place that reads it.
	 */
	private boolean mForceAlarmUpload = false;

	/**
	 * Expands one streaming record into nEntries per-minute MinuteData objects. Returns null for
	 * realtime data, for timestamps at or below the floor, and for zero entries. It changes
	 * rawData in place: sleep seconds, zeroed sensor fields, scaled distance, and an epoch
	 * advanced 60 s per entry so each copy gets its own minute. Example: epoch T with 3 entries
	 * gives minutes T, T+60 and T+120 and leaves rawData.epoch at T+180.
	 */
	private ArrayList<MinuteData> buildMinuteDataList(PERIPHERAL_STREAMING_DATA rawData, boolean isRealTimeData, int nEntries) {
		// Clearing the busy flag lets the commit that follows this batch run, even if an earlier
		// commit left the flag set.
		minuteCommitBusy = false;
		// Epochs at or below this fixed floor count as invalid and produce no minute data;
		// computeSleepStates and onPeriodicCheck use the same floor.
		if (rawData.epoch < 1388505600L) {
			return null;
		}
		// New minute data invalidates the last sleep calculation, so computeSleepStates runs again
		// on the next commit.
		sleepCalcDone = false;
		// Sleep states 2, 3 and 4 count the whole minute (60 s) as sleep; any other state counts 0
		// s.
		if (rawData.sleepState == 2 || rawData.sleepState == 3 || rawData.sleepState == 4) {
			rawData.sleepSeconds = 60;
		} else {
			rawData.sleepSeconds = 0;
		}
		// Model-specific changes are made before MinuteData copies the record: sensors the model
		// lacks are zeroed and distance is rescaled.
		clearSkinFields(rawData);
		applyDistanceScale(rawData);
		applyStreamingHook(rawData);

		// Realtime samples only trigger the ACTION_CLING_ACTIVITY_UPDATE_RT broadcast (message
		// 1003) and are not stored.
		if (isRealTimeData) { // realtime data
			sendHandlerMessage(1003);
			return null;
		}else if (nEntries > 0) {
			// Each new timestamp is also appended to the session's timestamp list.
			ArrayList<Long> arrTimestamps = SessionState.getInstance().getTimestamps();
			ArrayList<MinuteData> arrMinData = new ArrayList<>();
			ClingSharedPreferenceUtil csp = ClingSharedPreferenceUtil.getInstance();
			for (int i = 0; i < nEntries; i++) {
				MinuteData md = new MinuteData(rawData);
				arrMinData.add(md);
				arrTimestamps.add(md.timestamp);
				// The batch's first minute becomes the last-upload time, which computeSleepStates
				// uses as the start of its next window.
				if (i == 0) {
					csp.setLastUploadTime(md.timestamp);
					csp.setDayTotalTimeIfValid(md.timestamp);
				}
				// Moves the shared record on by one minute so the next MinuteData copy gets the
				// following timestamp.
				rawData.epoch = rawData.epoch + 60;
				if (commCallback != null) {
					commCallback.onMinuteData(md);
				}
			}
			// Safe to read index 0 here because nEntries > 0 guarantees at least one element.
			Logger.debug(logTag, "new min("+arrMinData.size()+"): "+arrMinData.get(0).toTabString());
			return arrMinData;
		}else {
			Logger.debug(logTag, "jresActivityUpdated() getMinuteDataList entries: "+nEntries);
			return null;
		}
	}

	/**
	 * Saves a trail record whose type is a model base plus an offset from gpsHeader.workoutType.
	 * Workout type 1 maps to 2, type 10 to 1, types 3 through 7 to themselves, and anything else
	 * to 0. The base is 5000, 7000, 8000 or 6000 for families A, B, C and D, and 4000 otherwise.
	 * Example: family B with workout type 1 saves type 7002, ending at startTime + duration.
	 * gpsHeader must already be set.
	 */
	private void uploadWorkoutRecord(long startTime, long duration, float distance, float kcal) {
		GpsDataDb gpsudu = GpsDataDb.getInstance();
		int sportType = gpsHeader.workoutType;
		int typeOffset;
		switch (sportType) {
			case 1:
				typeOffset = 2;
				break;
			case 10:
				typeOffset = 1;
				break;
			case 3:
				typeOffset = 3;
				break;
			case 4:
				typeOffset = 4;
				break;
			case 5:
				typeOffset = 5;
				break;
			case 6:
				typeOffset = 6;
				break;
			case 7:
				typeOffset = 7;
				break;
			default:
				typeOffset = 0;
				break;
		}
		int typeBase;
		if (AppUtils.isFamilyA()) {
			typeBase = 5000;
		} else if (AppUtils.isFamilyB()) {
			typeBase = 7000;
		} else if (AppUtils.isFamilyC()) {
			typeBase = 8000;
		} else if (AppUtils.isFamilyD()) {
			typeBase = 6000;
		} else {
			typeBase = 4000;
		}
		gpsudu.saveTrailRecord(typeBase + typeOffset,
				startTime, startTime+duration, duration, distance, kcal, 0, 0);
	}

	/**
	 * Replaces the shared listener; passing null turns off every callback.
	 */
	public void SetCommCallback(CommCallback cb) {
		commCallback = cb;
	}

	/**
	 * Compares the stride and step rate from AppUtils.getPaceStride with the cached profile and
	 * sends them to the server when either is positive and different. The server's edit reply
	 * triggers getUserProfile2, and that reply pushes the profile to a connected device, so one
	 * call can end in a device profile update.
	 */
	void connectDirectly() {
		Logger.debug(logTag,"AUTOSTRIDE: enter in the pace running cal stride");
		ensureSdkUserId();

		MemberDetail upm = SessionState.getInstance().getCachedInfo();

		// Skips members without a positive id; ensureSdkUserId above may have just filled it in.
		if (upm.userId > 0 ) {
			ScaledValue sv = AppUtils.getPaceStride();
			if (sv != null) {
				// The integer part of the scaled value is the stride, and its scale field is the
				// step rate.
				int stride = (int) sv.value;
				if ((stride > 0 && stride != upm.runLength) || (sv.scale > 0 && sv.scale != upm.runStepRate)) {
					Logger.debug(logTag, "AUTOSTRIDE: pace running stride is: %d, step rate: %d", stride, sv.scale);
					HashMap<String,Object> userProfileMap = new HashMap<String,Object>();
					userProfileMap.put("runlength", stride);
					userProfileMap.put("runsteprate", sv.scale);
					clingApiClient.setUserProfile(userProfileMap, networkCallback);
				}
			}
		}
	}

	private LocationNameProvider locationNameProvider = null;

	/**
	 * Sends the DST offset in seconds first, then the time-zone offset, both from DateUtil. Runs
	 * when the SDK starts and when the app returns to the foreground while connected.
	 */
	private void syncTimeZone() {
		final int nOffsetInSeconds = DateUtil.getDstOffset();
		Logger.debug(logTag, "setDstOffset noffset  is " + nOffsetInSeconds);
		bleControl.cwsSetDstOffset(nOffsetInSeconds);
		Logger.debug(logTag, "diffsec: get timezone: " + DateUtil.getTimeZoneOffset());
		bleControl.cwsSetGmtOffset(DateUtil.getTimeZoneOffset());
	}

	/**
	 * Delegates to the provider from setCommLocListener; returns null when none is set.
	 */
	@Override
	protected String lookupLocationName(double latitude, double longitude) {
		if (locationNameProvider != null) {
			return locationNameProvider.locationName(latitude, longitude);
		}
		return null;
	}

	/**
	 * Acts only when the SDK is enabled. With no SDK user id set and server-side binding on, it
	 * uses 1000. Any positive id then overwrites the cached member's userId, which the bind,
	 * unbind, sync and registration code read right after calling this.
	 */
	private void ensureSdkUserId() {
		Logger.debug(logTag, "checkSdkUserId() ClingUtil.SDK_ENABLE  is " + AppUtils.sdkEnabled);
		if (AppUtils.sdkEnabled) {
			MemberDetail upm = SessionState.getInstance().getCachedInfo();
			Logger.debug(logTag, "checkSdkUserId() mnSDKUserId  is " + sdkUserId);
			if ((sdkUserId <= 0) && (AppUtils.useServerBind)) {
				sdkUserId = 1000;
			}

			if (sdkUserId > 0) {
				upm.userId = sdkUserId;
			}
			Logger.debug(logTag, "checkSdkUserId() upm.mMemberId  is " + upm.userId);
		}
	}

	/**
	 * Reads fresh device info and disconnects when it has no id. Otherwise it stores the info,
	 * mirrors it into SessionState and saves the id. On the first info after a connect, outside
	 * cloud mode, it pushes phone settings. The callback receives the session's copy, not the
	 * fresh object.
	 */
	private void updateDeviceInfo() {
		if (bleControl != null) {
			PERIPHERAL_DEVICE_INFO_CONTEXT devInfo = new PERIPHERAL_DEVICE_INFO_CONTEXT();
			bleControl.cwsGetDeviceInfo(devInfo);
			if (devInfo.clingId == null) {
				Logger.debug(logTag, "deviceInfoUpdated: GetDeviceInfo clingid is null");
				disconnectBleDevice();
				return;
			}
			// Keeps only the low 16 bits of each clock-face index; for example 0x10003 becomes 3.
			devInfo.clkfaceIndex0 &= 0xffff;
			devInfo.clkfaceIndex1 &= 0xffff;
			deviceInfo = devInfo;

			SessionState state = SessionState.getInstance();

			if (state != null) {
				PERIPHERAL_DEVICE_INFO_CONTEXT info = state.getDeviceInfoContext();
				info.setDevInfo(devInfo);

				if (!TextUtils.isEmpty(devInfo.clingId)) {
					AppUtils.saveClingId(devInfo.clingId);
				}

				// connectingFlag is cleared here, so phone settings are pushed only on the first
				// device info after connectToPeripheral.
				if(AppUtils.isCloudMode()==false){
					if (connectingFlag) {
						connectingFlag = false;
						downloadPhoneSettings();
					}
				}

				if (commCallback != null) {
				commCallback.onDeviceInfo(info);
				}
				Logger.debug(logTag, "updated: "+ state.deviceInfoContext.toString());
			}
		}
	}

	/**
	 * Merges the device's daily totals with the cached daily record. The device supplies calories
	 * (idle plus active), distance, heart rate, steps, sleep (light + REM + sound seconds), skin
	 * temperature, activity type, uv, bplp and bphp; step splits, weight, bp and bs fields and the
	 * id carry over from the old record. Example: a skinTempeature of 365 becomes 36.5. Ends with
	 * ACTION_CLING_DAILY_INFO_AVAILABLE through message 1005.
	 */
	private void updateDailyActivity(){
		if (bleControl != null) {
			PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT dai = new PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT();
			bleControl.cwsGetDailyActivityInfo(dai);
			final SessionState state = SessionState.getInstance();
			DailyHealthData old = state.getDailyCache();

			DailyHealthData data = new DailyHealthData(DateUtil.getDayBeginNow()
					, dai.caloriesIdle + dai.caloriesActive
					, dai.distance
					, dai.heartRate
					, old.rstepTotal
					, dai.sleepLightSeconds + dai.sleepRemSeconds + dai.sleepSoundSeconds
					, old.wstepTotal
					, dai.steps
					, dai.skinTempeature / 10.0F
					, old.wakeupTimes
					, old.sleepEfficiency
					, dai.caloriesActive
					, dai.caloriesIdle
					, old.sportsTimeTotal
					, dai.acttype
					, dai.uv
					, dai.bplp
					, dai.bphp
					, dai.uv
					, old.bpTime
					, old.bpCount
					, old.weight
					, old.bodyFat
					, old.isManual
					, old.bsTime
					, old.bsCount
					, old.clingId
					, old.wristTemperature
			);
			state.setDailyCache(data);
			Logger.debug(logTag, "dailyActivityInfoUpdated: %s", data.toString());

			sendHandlerMessage(1005);
		}
	}

	/**
	 * Hands the stored transfer parameters to bleControl. Runs from the 2 s delayed post in
	 * downloadFile, after the high connection-priority request.
	 */
	private void pushFileDownloadParams() {
		if (bleControl != null && pendingDownload != null) {
			bleControl.updateFileDownloadParams(pendingDownload.fileName,
					pendingDownload.filePath,
					pendingDownload.fileData,
					pendingDownload.fileSize,
					pendingDownload.fileOffset);
		}
	}

	/**
	 * Last reported transfer progress, so repeated values are not forwarded. fileDownloadRetry
	 * counts the one allowed retry after error code 7.
	 */
	private static double lastDownloadProgress = -1;
	private static int fileDownloadRetry = 0;

	/**
	 * Starts a transfer only when connected, no transfer is running and bleControl exists;
	 * otherwise it returns false and changes nothing. It marks the download busy, resets the
	 * counters, installs the listener, raises connection priority and defers the parameter push by
	 * 2 s. fileOffset carries the clock-face index for clock faces and 0 for ephemeris.
	 */
	private boolean downloadFile(final String fileName, final String filePath, final byte[] fileData, final int fileSize, final int fileOffset, final CallbackHub.DeviceCallback callback) {
		Logger.debug(logTag, "download file(%s): len=%d, id=%d, busy:%b", fileName, fileSize, fileOffset, isDownloading());
		if (isBleConnected() && !isDownloading() && bleControl != null) {
			mFileDownloading = true;
			transferIndex = 0;
			fileDownloadRetry = 0;

			downloadListener = callback;

			// Any non-ephemeris transfer sets the ephemeris time to 0. The next checkAlmanacDue
			// then finds the refresh overdue (elapsed ≥ 14100 s) and downloads the almanac again.
			if (!mEphemerisDownloading) {
				saveLastSyncTime(0);
			}

			requestHighConnectionPriority();

			pendingDownload = new PendingFileDownload();
			pendingDownload.fileName = fileName;
			pendingDownload.filePath = filePath;
			pendingDownload.fileData = fileData;
			pendingDownload.fileSize = fileSize;
			pendingDownload.fileOffset = fileOffset;
			pendingDownload.downloadListener = callback;

			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					pushFileDownloadParams();
				}
			}, 2000);
			return true;
		}
		return false;
	}

	/**
	 * Second index of the first point in the last stored GPS body; a body that repeats it is
	 * dropped as a duplicate. -1 means nothing has been recorded since the last header or track
	 * info.
	 */
	private static long lastGpsSecRecorded = -1;
	private static PendingFileDownload pendingDownload = null;

	// updating clockface
	public boolean updateClockFace(final byte[] fileData, int nSize, final int nClockFaceIndex, CallbackHub.DeviceCallback callBackObj) {
		// The clock-face index travels in the offset slot of downloadFile.
		return downloadFile("clockface.bin", "clockface_ok.txt", fileData, nSize, nClockFaceIndex, callBackObj);
	}

	/**
	 * Starts an ephemeris transfer of the downloaded almanac and returns false for null or empty
	 * input. Every final callback clears both download flags. Only onStart, which
	 * jresFileDownloadCompleted calls, records the update time and broadcasts
	 * ACTION_CLING_LEAP_ALMANAC_DOWNLOADED through message 1017.
	 */
	private boolean applyAlmanacBytes(byte[] almanac) {
		if (almanac != null && almanac.length > 0) {
			int almanacLength = almanac.length;
			return updateAlmanac(almanac, almanacLength, new CallbackHub.DeviceCallback() {
				@Override
				public void onStart() {
					Logger.debug(logTag, "on almanac DownloadSucceeded");
					saveLastSyncTime(DateUtil.currentTimeSeconds());
					mainHandler.sendEmptyMessage(1017);
					mEphemerisDownloading = false;
					mFileDownloading = false;
				}

				@Override
				public void onError(int code, String msg) {
					mEphemerisDownloading = false;
					mFileDownloading = false;
				}

				@Override
				public void onData(Object _progress) {
					// Progress arrives boxed as a Double from jresFileDownloadProgress.
					double progressActual = (Double) _progress;
					if (almanacProgress != progressActual) {
						almanacProgress = progressActual;
						Logger.debug(ephemerisLogTag, "Almanac progress: " + _progress);
					}
				}

				@Override
				public void onFinish() {
					mEphemerisDownloading = false;
					mFileDownloading = false;
				}

				@Override
				public void onCancel() {
					mEphemerisDownloading = false;
					mFileDownloading = false;
				}
			});
		}
		return false;
	}

	/**
	 * Guards commitActivities against re-entry. Set there, and cleared when new minute data is
	 * built or a day total arrives.
	 */
	private static boolean minuteCommitBusy = false;

	/**
	 * Counts jresCommitActivities calls; only used in its log line.
	 */
	private static int trainingCommitCount = 0;

	/**
	 * Does nothing while minuteCommitBusy is set. Otherwise it commits queued minutes with up to 3
	 * retries and marks sync as 100%. If a commit was pending, it runs the post-sync chain once:
	 * push the pace stride, recompute sleep, refresh the sports bubble, request the sports upload
	 * and save the connection record, which also starts the minute upload. Ends with
	 * ACTION_CLING_MINUTE_DATA_COMMITED.
	 */
	private void commitActivities() {
		if (!minuteCommitBusy) {
			Logger.debug(logTag, "_commit_activities entered");
			minuteCommitBusy = true;
			// lastSyncTime is checked against the 60 s foreground threshold and the sync-window
			// period.
			lastSyncTime = DateUtil.currentTimeSeconds();

			SessionState.getInstance().syncState = 100;
			commitMinDataWithRetry(3);

			if (pendingMinuteCommit) {
				pendingMinuteCommit = false;
				connectDirectly();
				computeSleepStates();
				Logger.debug(logTag, "update sports bubble & day total now");
				AppUtils.refreshSportsBubble();
				requestSportsUpload();
				saveConnectionRecord();
				Logger.debug(logTag, "uploading day total & min data & bubble committed");
			}
			sendHandlerMessage(1008);
		}
	}

	/**
	 * Time in seconds of the last accepted find-phone message; messages within 15 s of it are
	 * ignored.
	 */
	private static long findPhoneLastMs = 0;

	/**
	 * Message 1014 resets the alert timeout to 0.
	 */
	private void sendFindPhoneNotice() {
		 sendHandlerMessage(1014);
	}

	/**
	 * Cloud mode only; onMapResult rebuilds LostDeviceTable from the response.
	 */
	private void fetchLostDevices() {
		Logger.enableTag(logTag);
		if (AppUtils.isCloudMode() == true) {
			Logger.debug(logTag, "enter in get all losted devices list");
			clingApiClient.getLostDevicesList(networkCallback);
		}
	}

	/**
	 * Id of the bound device. After a reset this field is null while preferences hold the string
	 * "null", and hasRegisteredDevice also rejects "null".
	 */
	private static String registeredDeviceId = null;

	/**
	 * Accepts the cached id when it is not null, not the text "null" (in any case) and longer than
	 * 3 characters. Otherwise, when preferences report an id, it caches their id suffix and
	 * returns true.
	 */
	private boolean hasRegisteredDevice() {
		if ((registeredDeviceId != null) && (!registeredDeviceId.equalsIgnoreCase("null"))
				&& (registeredDeviceId.length() > 3)) {
			Logger.debug(logTag, "registeredDeviceID=" + registeredDeviceId);
			return true;
		} else if (ClingSharedPreferenceUtil.getInstance().hasClingId()) {
			registeredDeviceId = ClingSharedPreferenceUtil.getInstance().getClingIdSuffix();
			return true;
		}

		return false;
	}

	/**
	 * Derives a device name from the lost record's status field and compares it with the found
	 * name or the pending lost name. On a match it removes the local lost record and reports the
	 * device as found, with the last saved coordinates and address and the current setting value
	 * as flags.
	 */
	private void checkLostDevice(String devName, String lostDeviceName, ClingDevice lostDevice) {
		if (lostDevice != null) {
			String strLostName = AppUtils.getDeviceNameFromClingId(lostDevice.status);
			ensureSdkUserId();
			if (strLostName != null && ((devName != null && devName.equals(strLostName))
					|| (lostDeviceName != null && lostDeviceName.equals(strLostName)))) {
				FoundDevice foundDevice = new FoundDevice();
				foundDevice.startOffset = lostDevice.startOffset;
				foundDevice.latitude = ClingSharedPreferenceUtil.getInstance().getLastLatitude();
				foundDevice.longitude = ClingSharedPreferenceUtil.getInstance().getLastLongitude();
				foundDevice.address = ClingSharedPreferenceUtil.getInstance().getLastAbbrAddress();
				foundDevice.flags = SessionState.getInstance().getSettingValue();
				LostDeviceTable clingTable = LostDeviceTable.getInstance();
				Logger.debug(logTag, "lostDeviceName: remove the lostDevice is " + lostDevice);
				clingTable.removeLostDeviceById(lostDevice.startOffset);
				clingApiClient.reportFoundDevice(foundDevice, networkCallback);
			}
		}
	}

	/**
	 * Chooses the binding step from the device's binding state and bound user id. State 5 (logged
	 * as not authorized) starts binding, unless firmware 1.298 or 1.299 on affected models needs
	 * authorization. State 4 only logs. State 3 (authorized) either deregisters an unknown device
	 * while paused, reports already bound when the ids match, or binds or unbinds depending on
	 * dev_user_id. Binding uses the user-id variant when isUserIdBindingMode is on. Returns early
	 * without bleControl or a positive account id.
	 */
	public void performRegisteration() {
		Logger.debug(logTag, "performRegisteration() entered.");

		// Empty request passed to cwsStartBinding when the user-id binding mode is off.
		PERIPHERAL_STREAMING_DATA reqData = new PERIPHERAL_STREAMING_DATA();

		if (bleControl == null) {
			return;
		}

		ensureSdkUserId();
		int currentUserId = SessionState.getInstance().getSettingValue();
		Logger.debug(logTag, "account_id : "+currentUserId);
		if (currentUserId <= 0) {
			return;
		}

		int peribindingstate = bleControl.cwsGetBindingState();
		int dev_user_id = (int) bleControl.cwsGetBondAccountUserID();

		Logger.debug(logTag, "performRegistration: 80, peribindingstate=" + peribindingstate + ", dev_user_id=" + dev_user_id + ", current user id account=" + currentUserId);
		PERIPHERAL_DEVICE_INFO_CONTEXT devinfo = new PERIPHERAL_DEVICE_INFO_CONTEXT();
		bleControl.cwsGetDeviceInfo(devinfo);


		// In SDK mode the device's own id is adopted when no device is registered yet.
		if (AppUtils.sdkEnabled && TextUtils.isEmpty(registeredDeviceId) && !TextUtils.isEmpty(devinfo.clingId)) {
			setRegisteredDeviceID(devinfo.clingId);
		}

		// Outside states 0 and 1 the device must report an id; otherwise the link is dropped, but
		// the state handling below still runs.
		if ((devinfo.clingId == null) && (peribindingstate != 0)
				&& (peribindingstate != 1)) {
			Logger.debug(logTag, "performRegisteration: GetDeviceInfo clingid is null");
			disconnectBleDevice();
		}

		if (peribindingstate == 5) {
			Logger.debug(logTag, "performRegistration: 100, PERIPHERAL_BINDING_STATE_NOT_AUTHORIZED");
			if (AppUtils.needsFirmwareFix()) {
				// firmware 1.298 & 1.299
				if ((devinfo.softwareVersion.compareTo("1.298") == 0) || (devinfo.softwareVersion.compareTo("1.299") == 0)) {
					if (commCallback != null) {
						commCallback.onAuthorizationRequired();
					}
					return;
				}
			}
			if (!AppUtils.isUserIdBindingMode()) {
				bleControl.cwsStartBinding(reqData);
			} else {
				bleControl.cwsStartBindingWithUserId(currentUserId);
			}

		} else if (peribindingstate == 4) {
			Logger.debug(logTag, "performRegistration: 200, PERIPHERAL_BINDING_STATE_AUTHORIZING");
		} else if (peribindingstate == 3) {
			Logger.debug(logTag, "performRegistration: 300, PERIPHERAL_BINDING_STATE_AUTHORIZED");
			if (!hasRegisteredDevice()) {
				if (SessionState.getInstance().paused) {
					MemberDetail upm = SessionState.getInstance().getCachedInfo();
					if (upm != null && upm.userId > 0) {
						Logger.debug(logTag, "This device doesn't belong to this account or has been previously deregistered, let's deregister this one more time!");
						deRegister();
						Logger.debug(logTag, "after deregister, mstrTriedToConnectDeviceName = " + mstrTriedToConnectDeviceName);
						if (commCallback != null) {
							commCallback.onUnbound();
						}
					}
				}
			} else {
				if (dev_user_id == currentUserId) {
					if (commCallback != null) {
						commCallback.onAlreadyBound();
					}
				}

				else {
                    // Integer.MAX_VALUE and -1 as the bound user id both lead to binding for the
                    // current user; any other foreign id makes the peripheral unbind first.
                    if (dev_user_id != Integer.MAX_VALUE) {
                        Logger.debug(logTag, "performRegistration: 400");
						if (dev_user_id == -1) {
							Logger.debug(logTag, "performRegistration: 430, start binding");
							if (AppUtils.isUserIdBindingMode()) {
								bleControl.cwsStartBindingWithUserId(currentUserId);
							} else {
								bleControl.cwsStartBinding(reqData);
							}
						} else {
							Logger.debug(logTag, "performRegistration: 470, unbind peripheral");
							bleControl.cwsUnbindPeripheral();
						}
						Logger.debug(logTag, "performRegistration: 500");
						Logger.debug(logTag, "performRegistration: 550");
						return;
					} else {
						if (!AppUtils.isUserIdBindingMode()) {
							bleControl.cwsStartBinding(reqData);
						} else {
							bleControl.cwsStartBindingWithUserId(currentUserId);
						}
					}
				}
			}
		}
		Logger.debug(logTag, "performRegistration: 600, exit");
	}

	/**
	 * One listener for every server request made here. Failures are routed by request url; results
	 * are routed by how the request's file path starts, compared with the server base url.
	 */
	private NetworkCallback networkCallback = new NetworkCallback() {

		@Override
		public void onFailure(NetworkRequest request, Object _result) {
			if (request != null) {
				if (request.url != null) {
					// A failed bind is retried after bindRetryCount seconds (1 s, 2 s and so on up
					// to 5 s). bindRetryRunnable raises the count on each retry, and once the
					// count passes maxBindRetries registration ends as failed.
					if (request.url.equals("bindDevice")) {
						String responseValue = null;
						if (_result instanceof Exception) {

						} else if (_result instanceof String) {
							responseValue = (String) _result;
							if (responseValue != null) {
								responseValue.length();
							}
						}
						if (bindRetryCount <= maxBindRetries) {
							Logger.info(logTag, "onNetworkFailed mnBindDeviceRetries <= BIND_DEVICE_MAX_RETRIES");
							bindHandler.postDelayed(bindRetryRunnable, bindRetryCount * 1000);
						}
						else {
							if (commCallback != null) {
								commCallback.onRegistrationEnd(false, false);
							}
						}
					} else if (request.url.equals("unbindDevice")) {
						sendHandlerMessage(1007);
						if (commCallback != null) {
							commCallback.onDeregistered(false, false);
						}
					}
				} else if (request.filePath != null
						&& request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "sos/emergency/send?")) {
					jresReceivedSosMsg();
				}
			}
		}

		@Override
		public boolean onHttpResponse(NetworkRequest request, HttpResponse response) {
			return false;
		}

		@Override
		public boolean onMapResult(NetworkRequest request, HashMap<String, Object> map) {
			// Lost-device list reply: the local table is cleared first, so a missing or empty list
			// leaves no lost devices stored.
			if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "lost/data?")) {
				Logger.debug(logTag, "getAllLostedDevicesList for trinket the response");
				LostDeviceTable clingTable = LostDeviceTable.getInstance();
				clingTable.removeAllLostDevices();
				if (map != null) {
					Map<String, Object> subMap = AppUtils.getSubMap(map, "data");
					AppUtils.getIntValue(subMap, "totalcount").intValue();
					ArrayList arrMapContents = AppUtils.getListValue(subMap, "losts");
					Logger.debug(logTag, "arrMapContents from web is " + String.valueOf(arrMapContents));
					if (arrMapContents != null && arrMapContents.size() > 0) {
						ArrayList<ClingDevice> clingDevices = new ArrayList<ClingDevice>();
						for (Map arrayMap : (ArrayList<Map>) arrMapContents) {
							ClingDevice cling = new ClingDevice(arrayMap);
							clingDevices.add(cling);
						}
						clingTable.saveLostDevices(clingDevices);
					}
				}
			} else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "lost/found?")) {
			} else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "pill/confirm?")){
			}
			return false;
		}

		@Override
		public void onBytesResult(NetworkRequest request, Object _result) {

		}

		@Override
		public void onStringResult(NetworkRequest request, String responseValue) {
			if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/quick/bind")) {
				try {
					final JSONObject jsonObject = new JSONObject(responseValue);
					Logger.debug(REGDBG_TAG, "onResponse, mstrTriedToConnectDeviceName: "+mstrTriedToConnectDeviceName+", clingid: "+SessionState.getInstance().deviceName);
					final String state_code = jsonObject.getString("status_code");
					// Status "200" accepts the quick bind. When the server's cling_id equals the
					// locally stored id, the local binding row is deleted and the id is saved on
					// the login record; the user record is saved in either case.
					if (state_code.equals("200")) {
						bindInProgress = true;

						final int userid = SessionState.getInstance().getSettingValue();
						final ClingBindDao clingDao = ClingBindDao.getInstance();
						final String strClingid = clingDao.getClingId(userid);
						String dataStr = jsonObject.getString("data");
						JSONObject jsonObject_new = new JSONObject(dataStr);
						String data = jsonObject_new.getString("cling_id");
						Logger.debug(REGDBG_TAG, "strClingid data is: %s",data);
						if(strClingid!=null&&data!=null){
							Logger.debug(logTag, "strClingid is: %s, data is: %s", strClingid ,data);
							SessionState.getInstance().getHealthInfo().clingId = strClingid;
							if (data.compareToIgnoreCase(strClingid) == 0) {
								clingDao.deleteByUserId(userid);
								UserLoginDao.updateClingId(SessionState.getInstance().getHealthInfo().username,
										data);
							}
						}

						UserLoginDao.saveUser(SessionState.getInstance().getHealthInfo());
						Logger.debug(REGDBG_TAG, "onResponse exit, mstrTriedToConnectDeviceName: "+mstrTriedToConnectDeviceName+", clingid: "+SessionState.getInstance().deviceName);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/device/remove")) {
				deregisterDone = true;
				Logger.debug(logTag, "unbind device successfully, mbNetDeregister is: %b", deregisterDone);
				deregisterLocally();
			}
			else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit")) {
				Logger.debug(logTag,"editUserProfile pace running had the response");
				clingApiClient.getUserProfile2(networkCallback);
			}else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
				Logger.debug(logTag, "getUserProfile pace running had the response");
				if (isBleConnected() == true) {
					updateUserProfile();
				}
			}
		}
	};

	/**
	 * Passes deviceName, which sendBindingInfo fills with the encoded token, to cwsFinishBinding.
	 */
	private void findFoundDeviceByName(String deviceName) {
		Logger.debug(logTag, "serverAuthResponse()");
		if (bleControl != null) {
			bleControl.cwsFinishBinding(deviceName);
		}
	}

	/**
	 * Runs when the device sends its binding record. It saves the user, device and MAC row,
	 * updates the login record and session, stores the id, sends the encoded token back to finish
	 * device binding and registers the id. The server bind request follows only when binding is
	 * not done on the server.
	 */
	private void sendBindingInfo() {
		if (!isBindingDataValid(bindingData)) {
			if (commCallback != null) {
				commCallback.onRegistrationEnd(bindInProgress, false);
			}
			return;
		}

		final String addr = getPeripheralMacAddress();
		Logger.debug(REGDBG_TAG, "sendBindingInfo: mRegBindingInfo.deviceID is: %s", bindingData.deviceID);
		Logger.debug(REGDBG_TAG, "sendBindingInfo, mstrTriedToConnectDeviceName: "+mstrTriedToConnectDeviceName+", clingid: "+SessionState.getInstance().deviceName);
		ClingBindDao clingDao = ClingBindDao.getInstance();
		// getPeripheralMacAddress returns null when disconnected, so the MAC saved here may be
		// null.
		clingDao.saveBinding(SessionState.getInstance().getSettingValue(), bindingData.deviceID, addr);

		UserLoginDao.updateClingId(SessionState.getInstance().getHealthInfo().username,
				bindingData.deviceID);
		SessionState.getInstance().deviceName = bindingData.deviceID;

		AppUtils.saveClingId(bindingData.deviceID);
		String encodedToken = buildEncodedToken(bindingData, SessionState.getInstance().getSettingValue());
		findFoundDeviceByName(encodedToken);
		setRegisteredDeviceID(bindingData.deviceID);
		Logger.debug(REGDBG_TAG, "sendBindingInfo 2, mstrTriedToConnectDeviceName: "+mstrTriedToConnectDeviceName+", clingid: "+SessionState.getInstance().deviceName);
		if (!AppUtils.useServerBind) {
			bindDeviceWithServerNow();
		}

	}

	@SuppressLint("DefaultLocale")
	private void bindDeviceWithServerNow() {
		Logger.debug(logTag, "binddevice request map: entered");
		Logger.debug(REGDBG_TAG, "bindDeviceWithServer, mstrTriedToConnectDeviceName: "+mstrTriedToConnectDeviceName+", clingid: "+SessionState.getInstance().deviceName);
		String clingId = bindingData.deviceID;
		final int userId = SessionState.getInstance().getSettingValue();
		if (TextUtils.isEmpty(clingId)) {
			clingId = ClingBindDao.getInstance().getClingId(userId);
		}

		if (!TextUtils.isEmpty(clingId)) {
			if (TextUtils.isEmpty(SessionState.getInstance().deviceName)) {
				SessionState.getInstance().deviceName = bindingData.deviceID;
			}

			AppUtils.saveClingId(bindingData.deviceID);
			String addr = getPeripheralMacAddress();
			if (TextUtils.isEmpty(addr)) {
				addr = ClingBindDao.getInstance().getMac(userId);
			}
			bindDeviceWithServer(clingId, bindingData.version, bindingData.token,
					addr);
			Logger.debug(REGDBG_TAG, "bindDeviceWithServer exit, mstrTriedToConnectDeviceName: "+mstrTriedToConnectDeviceName+", clingid: "+SessionState.getInstance().deviceName);

		}
	}

	/**
	 * Saves the id and MAC locally when both are present. Then, unless the SDK is disabled, it
	 * queues a "bindDevice" request with cling_id, version and token when each is non-null, the
	 * user id as text, and the MAC without colons in upper case. Example: "aa:bb:cc:dd:ee:ff"
	 * becomes "AABBCCDDEEFF". The reply goes to networkCallback.
	 */
	public void bindDeviceWithServer(String clingId, String dataVersion, String token, String mac) {
		Logger.debug(logTag, "binddevice request map: clingid=" + clingId);
		Logger.debug(REGDBG_TAG, "bindDeviceWithServer(...), mstrTriedToConnectDeviceName: "+mstrTriedToConnectDeviceName+", clingid: "+SessionState.getInstance().deviceName);
		if (!TextUtils.isEmpty(clingId) && !TextUtils.isEmpty(mac)) {
			Logger.debug(REGDBG_TAG, "userid: " + SessionState.getInstance().getSettingValue()+", clingid is: "+clingId+", mac: "+mac);
			ClingBindDao.getInstance().saveBinding(SessionState.getInstance().getSettingValue(), clingId, mac);

			Logger.debug(logTag, "userid: " + SessionState.getInstance().getSettingValue()+", clingid is: "+ClingBindDao.getInstance().getClingId(SessionState.getInstance().getSettingValue())+", mac: "+ClingBindDao.getInstance().getMac(SessionState.getInstance().getSettingValue()));
		}

		if (AppUtils.sdkDisabled) {
			return;
		}

		Map requestMap = new HashMap<String, Object>();
		MemberDetail upm = SessionState.getInstance().getCachedInfo();
		if (clingId != null) {
			requestMap.put("cling_id", clingId);
			// Sending a bind request also makes this id the registered device id.
			registeredDeviceId = clingId;
		}

		if (dataVersion != null) {
			requestMap.put("version", dataVersion);
		}

		if (token != null) {
			requestMap.put("token", token);
		}

		// Runs before userId is read, so an SDK user id can be applied to the cached member first.
		ensureSdkUserId();
		requestMap.put("userid", String.format("%d", upm.userId));

		if (mac != null && mac.length() > 0) {
			String strReformattedMac = mac.replace(":", "").toUpperCase(Locale.US);
			requestMap.put("mac", strReformattedMac);
		}

		Logger.debug(logTag, "binddevice request map: " + requestMap.keySet().toString());

		if (networkService != null) {
			try {
				Logger.debug(logTag, "Binding device with server");
				NetworkRequest device = new NetworkRequest("bindDevice", requestMap, networkCallback);
				networkService.addRequest(device);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created in onCreate; each run retries the server bind and raises bindRetryCount.
	 */
	private static Runnable bindRetryRunnable = null;

	/**
	 * Clears both deregistration flags and queues an "unbindDevice" request with the user id.
	 * Success arrives in onStringResult and failure in onFailure. Without a network service, or if
	 * building the request throws, it broadcasts the unbind failure at once.
	 */
	private void unbindDeviceFromServer() {
		if (AppUtils.sdkDisabled) {
			return;
		}
		if (networkService != null) {
			deregisterDone = false;
			deregisterStatus = false;
			try {
				Logger.debug(logTag, "unbinding device with server");
				final Map<String, Object> paramsMap = new HashMap<String, Object>();
				ensureSdkUserId();
				paramsMap.put("userid", String.format("%d", SessionState.getInstance().getCachedInfo().userId));

				final NetworkRequest uploadtask = new NetworkRequest("unbindDevice", paramsMap, networkCallback);
				networkService.addRequest(uploadtask);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		sendHandlerMessage(1007);
	}

	/**
	 * On a new connection it marks a commit as pending, so the first finished sync runs the
	 * post-sync chain. It also clears all download flags and cancels any listener left over from
	 * an earlier transfer.
	 */
	@Override
	void onConnectSetup() {
		pendingMinuteCommit = true;

		mEphemerisDownloading = false;
		mFileDownloading = false;
		mFirmwareDownloading = false;

		if (commCallback != null) {
			commCallback.onCommitDone();
		}

		if (downloadListener != null) {
			downloadListener.onCancel();
		}
	}

	/**
	 * Clears the GPS wait, download flags, registration and device info, and resets sync progress
	 * and the discovery timer. It then stops the SDK and saves queued minute data (up to 4
	 * attempts) before telling listeners.
	 */
	@Override
	void onDisconnectCleanup() {
		Logger.debug(logTag, "onBleDisconnected: entered");
		super.onDisconnectCleanup();
		gpsWaitFlag = false;
		mEphemerisDownloading = false;
		mFileDownloading = false;
		mFirmwareDownloading = false;
		registrationDone = false;
		setmRegDeviceInfo(null);
		SessionState.getInstance().syncState = 0;
		mLastDiscoveryTime = 0;

		Logger.debug(logTag, "onBleDisconnected: stop jni.");
		stopClingSDK();
		commitAllMinData(3);
		if (commCallback != null) {
			Logger.debug(logTag, "onBleDisconnected: callback SDK onDeviceDisconnected enter.");
			commCallback.onDeviceDisconnected();
			Logger.debug(logTag, "onBleDisconnected: callback SDK onDeviceDisconnected exit.");
		}

		if (downloadListener != null) {
			downloadListener.onFinish();
		}

		Logger.debug(logTag, "onBleDisconnected: exit");
	}

	/**
	 * Only statuses 257 and 22 are turned into broadcasts; all others are ignored.
	 */
	@Override
	void onGattStatusError(int status) {
		if (status == 257) {
			sendActionBroadcast(ACTION_CLING_BLE_CONNECTION_STATUS);
		} else if (status == 22) {
			sendActionBroadcast(ACTION_CLING_BLE_CONNECTION_STATUS_BOND_ISSUE);
		}
	}

	/**
	 * The SDK must be initialised, with time-zone offsets sent, before the peripheral connect
	 * command.
	 */
	@Override
	void onCharacteristicsReady() {
		Logger.debug(logTag, "start cling sdk now.");
		startClingSDK();
		connectToPeripheral();
	}

	@Override
	void onBeforeDisconnect() {
		stopClingSDK();
	}

	/**
	 * Records today's start as the last day-sync time; message 1009 then starts the minute-data
	 * upload.
	 */
	void saveConnectionRecord() {
		AppUtils.saveLastDaySyncTime(DateUtil.getDayBeginNow());
		sendHandlerMessage(1009);
	}

	void requestSportsUpload() {
		sendHandlerMessage(1011);
	}

	/**
	 * Zeroes skin temperature on models without it, and bplp and bphp on band-two models.
	 */
	void clearSkinFields(PERIPHERAL_STREAMING_DATA streamingData) {
		if (AppUtils.isNoSkinTempDevice()) {
			streamingData.skinTemperature = 0;
		} else if (AppUtils.isBandTwo()) {
			streamingData.bphp = 0;
			streamingData.bplp = 0;
		}
	}

	/**
	 * Multiplies distance by 8 on band-eight models and by 2 on band-two models; for example 100
	 * becomes 800 or 200.
	 */
	void applyDistanceScale(PERIPHERAL_STREAMING_DATA streamingData) {
		if (AppUtils.isBandEight()) {
			Logger.debug(logTag, "jdoe device distance multiply 8");
			streamingData.distance = streamingData.distance * 8;
		} else if (AppUtils.isBandTwo()) {
			Logger.debug(logTag, "jdoe device distance multiply 2");
			streamingData.distance = streamingData.distance * 2;
		}
	}

	void applyStreamingHook(PERIPHERAL_STREAMING_DATA streamingData) {}

	/**
	 * Writes a day total into the hourly cache only when its epoch falls on today; older totals
	 * are dropped. On family C the device's skin reading goes to wrist temperature and skin
	 * temperature keeps the daily cache's value; other models do the reverse. Step splits, sport
	 * calories and sleep quality come from the hourly cache; weight, bp, bs and id fields come
	 * from the daily cache.
	 */
	void saveDayTotalStreaming(PERIPHERAL_STREAMING_DAY_TOTAL dayTotal) {
		SessionState state = SessionState.getInstance();
		if (dayTotal.epoch >= DateUtil.getDayBeginNow()) {
			DailyHealthData dayCache = state.getHourlyCache();
			DailyHealthData dailyCache = state.getDailyCache();
			float skinTemperature;
			double wristTemperature;
			if (AppUtils.isFamilyC()) {
				skinTemperature = dailyCache.skinTemperature;
				wristTemperature = dayTotal.skinTemperature;
			} else {
				skinTemperature = (float) dayTotal.skinTemperature;
				wristTemperature = dailyCache.wristTemperature;
			}
			dayCache.assign(DateUtil.getDayBeginTime(dayTotal.epoch), (int) dayTotal.calories, (int) dayTotal.distance,
					dayTotal.heartRate, dayCache.rstepTotal, dayTotal.sleepSeconds, dayCache.wstepTotal, dayTotal.steps,
					skinTemperature, dayCache.wakeupTimes, dayCache.sleepEfficiency, dayCache.caloriesSport,
					dayCache.caloriesMetabolism, dayCache.sportsTimeTotal, dayTotal.acttype, dayTotal.uv, dayTotal.bplp,
					dayTotal.bphp, dayTotal.uv, dailyCache.bpTime, dailyCache.bpCount, dailyCache.weight,
					dailyCache.bodyFat, dailyCache.isManual, dailyCache.bsTime, dailyCache.bsCount, dailyCache.clingId,
					wristTemperature);
			Logger.debug(logTag, "saveDataTotalStreaming: uv = %d", dayCache.uvIndex);
		}
	}

	/**
	 * Asks bleControl to reload data; loadDeviceData reaches it after the GPS-wait and transfer
	 * checks.
	 */
	protected void scheduleExistingGattCheck() {
		if (bleControl != null) {
			Logger.debug(logTag, "loading device data now");
			bleControl.cwsReloadData();
		}
	}

	/**
	 * Times of the last lost-device fetch and the last long scan, compared with currentTimeSeconds
	 * values.
	 */
	private long lastNetCheckMs = 0;
	private long lastScanLongMs = 0;

	final long scanIntervalSec = 180; // min. 180 secs
	final long scanIntervalLongSec = 240; // for long-distance scan, 240 secs

	/**
	 * Cloud mode only: fetches the lost-device list once more than 180 s have passed, and runs a
	 * 60 s long-range scan once more than 240 s have passed.
	 */
	@Override
	protected void onPeriodicRefresh() {
		long now = DateUtil.currentTimeSeconds();
		if (AppUtils.isCloudMode()) {
			if ((clingApiClient != null) && (now-lastNetCheckMs) > scanIntervalSec) {
				fetchLostDevices();
				lastNetCheckMs = now;
			}

			if ((now-lastScanLongMs) > scanIntervalLongSec) {
				scanLeDevice(60000L, true);
				lastScanLongMs = now;
			}
		}
	}

	@Override
	protected void onConnectionPriorityIdle() {}

	/**
	 * Passes the negotiated MTU to bleControl.
	 */
	@Override
	protected void onMtuUpdated(int _mtu) {
		int mtu = _mtu;
		if (bleControl != null) {
			bleControl.cwsSetMtuSize(mtu);
		}
	}

	/**
	 * The pending code counts as the lost name only when it equals the connected GATT device's
	 * name. Each stored lost record is then checked against both names.
	 */
	@Override
	protected void onDeviceNameFound(String devName) {
		// check if found device was lost device, and report it to the server
		if (AppUtils.isCloudMode()) {
			final ArrayList arrCldm = LostDeviceTable.getInstance()
					.getAllLostDevices();
			if (arrCldm != null && arrCldm.size() > 0) {
				Logger.debug(logTag, "arrCldm is " + arrCldm.toString());
				String lostDeviceName = SessionState.getInstance().pendingCode;
				if (lostDeviceName == null || mBluetoothGatt == null || mBluetoothGatt.getDevice() == null
						|| mBluetoothGatt.getDevice().getName() == null
						|| !lostDeviceName.equals(mBluetoothGatt.getDevice().getName())) {
					lostDeviceName = null;
				}
				for (int i = 0; i < arrCldm.size(); i++) {
					ClingDevice cldm = (ClingDevice) arrCldm.get(i);
					checkLostDevice(devName, lostDeviceName, cldm);
				}
			}
		}
	}

	/**
	 * Wraps the read value in a packet for bleControl's queue. Byte 0 is -1 (0xFF) and byte 1 tags
	 * the source: -31 minute data, -30 raw sensor, -29 file download, -28 file upload, 0 for
	 * anything else. The raw bytes follow, so 4 bytes read give a 6-byte packet. A minute-data
	 * read whose first byte is 8 or 9 is also formatted first.
	 */
	@Override
	protected void onCharacteristicReadResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		byte[] dataread = characteristic.getValue();
		Logger.debug(logTag, "BLESYNCING: responseForCharacteristicRead dataread.length is %d", dataread.length);
		Logger.hexDump(logTag, dataread);
		byte[] data = new byte[dataread.length + 2];

		data[0] = -1;

		if (characteristic.getUuid().toString().compareToIgnoreCase(BleUuids.UUID_MINUTE_DATA) == 0) {

			data[1] = -31;

			if (dataread[0] == 8 || dataread[0] == 9) {
				Logger.debug(logTag, "MINDBG: got streaming minute data");
				bleControl.cwsFormatMinuteData(dataread);
			}

		}
		else if (characteristic.getUuid().toString().compareToIgnoreCase(BleUuids.UUID_RAW_SENSOR_DATA) == 0) {
			data[1] = -30;
		}
		else if (characteristic.getUuid().toString().compareToIgnoreCase(BleUuids.UUID_FILE_DOWNLOAD) == 0) {
			data[1] = -29;
		}
		else if (characteristic.getUuid().toString().compareToIgnoreCase(BleUuids.UUID_FILE_UPLOAD) == 0) {
			data[1] = -28;

		}
		Logger.debug(logTag, "responseForCharacteristicRead() from char 0x%02x%02x", data[0], data[1]);
		System.arraycopy(dataread, 0, data, 2, dataread.length);
		bleControl.cwsQueuePacket(data, data.length);
	}

	@Override
	protected String getPidName(int packetType) {
		return bleControl.cwsGetProtocolName(packetType);
	}

	@Override
	protected String getSysCmdName(int packetID) {
		return bleControl.cwsGetSystemCmdName(packetID);
	}

	/* Attributes & Interface Implementations */

	@Override
	public IBinder onBind(Intent arg0) {
		Logger.debug(logTag, "onBind() entered.");
		return mBinder;
	}

	/**
	 * Returns early if the base initialize fails. Otherwise it builds the shared handlers and
	 * runnables before registering the system receiver, because the jres callbacks and the
	 * receiver post to them.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate() {
		super.onCreate();

		Logger.enableTag(logTag);
		Logger.enableTag(sleepLogTag);
		
		if (!initialize()) {
			return;
		}

		bleControl = ClingBleControl.getInstance();
		minuteDataStore = ClingDatabase.getInstance();
		workerHandler = new Handler();
		mBinder = new LocalBinder();
		// Created on the thread running onCreate. Codes 1000–1008, 1012, 1017 and 1020 send the
		// matching action broadcast; 1009 and 1011 start uploads and 1010 only logs; 1013
		// schedules a scan; 1014 and 1015 set the alert timeout; 1016 and 1018 broadcast with a
		// bundle; 1019 ends the phone call.
		mainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Context appContext = AppUtils.getAppContext();
				switch (msg.what) {
				case 1000: {
					sendActionBroadcast(ACTION_CLING_DAY_TOTAL_UPDATE);
					break;
				}

				case 1001: {
					sendActionBroadcast(ACTION_CLING_SCAN_DEVICE_FOUND);
					break;
				}

				case 1002: {
					sendActionBroadcast(ACTION_CLING_DEREGISTER);
					break;
				}

				case 1003: {
					sendActionBroadcast(ACTION_CLING_ACTIVITY_UPDATE_RT);
					break;
				}

				case 1004: {
					sendActionBroadcast(ACTION_CLING_STREAMING_PROGRESS);
					break;
				}

				case 1005: {
					sendActionBroadcast(ACTION_CLING_DAILY_INFO_AVAILABLE);
					break;
				}
				case 1006: {
					sendActionBroadcast("com.tortavia.clingsdk.util.ClingConst.CLING_ACTION_DEVICE_UNBIND");
					break;
				}

				// Broadcast only when an application context is available.
				case 1007: {
					if (appContext != null) {
						sendActionBroadcast(ACTION_CLING_SERVER_UNBIND_DEVICE_FAILED);
					}
					break;
				}

				case 1008: {
					sendActionBroadcast(ACTION_CLING_MINUTE_DATA_COMMITED);
					break;
				}

				case 1009: {
					if (networkService != null) {
						networkService.doMinuteDatasUpload();
					}
					break;
				}


				case 1010: {
					if (networkService != null) {
						Logger.debug(logTag, "msg_CLING_NETWORK_DAY_TOTAL_DATA_UPLOAD");
					}
					break;
				}
				case 1011: {
					if (networkService != null) {
						Logger.debug(logTag, "msg_CLING_NETWORK_SPORTS_DATA_UPLOAD");
						networkService.doSportsDatasBubbleUpload();
					}
					break;
				}

				case 1012: {
					Logger.debug(logTag, "msg_CLING_SOS_MESSAGE_RECEIVED");
					sendActionBroadcast(ACTION_CLING_SOS_MESSAGE_RECEIVED);
					break;
				}
				case 1013 :{
					Handler handler = new Handler();
					// The new Handler uses the looper of the thread handling this message; the
					// scan starts 500 ms later.
					handler.postDelayed(scanRunnable, 500);
					break;
				}

				case 1014: {
					Logger.debug(logTag, "msg_CLING_FIND_PHONE_MESSAGE_RECEIVED");
					AppUtils.setAlertTimeout(0);
					break;
				}

				case 1015: {
					Logger.debug(logTag, "msg_CLING_DISCONNECT_ALARM_MESSAGE_RECEIVED");
					AppUtils.setAlertTimeout(60000);
					sendActionBroadcast(ACTION_CLING_ALERT_NOTIFICATION_SIGNALED_MESSAGE);
					break;
				}

				case 1016: {
					Logger.debug(logTag, "msg_CLING_PACE_RUNNING_MESSAGE_RECEIVED");
					Bundle bundle = msg.getData();
					Intent intent = new Intent(ClingCommunicatorService.ACTION_CLING_PACE_RUNNING_MESSAGE_RECEIVED);
					intent.putExtra("paceInfo",bundle);
					sendBroadcast(intent);
					break;

				}
				case 1017: {
					Logger.debug(logTag, "msg_ACTION_CLING_LEAP_ALMANAC_DOWNLOADED");
					sendActionBroadcast(ACTION_CLING_LEAP_ALMANAC_DOWNLOADED);
					break;
				}
				case 1018: {
					Logger.debug(logTag, "msg_ACTION_CLING_AURA_PILLREMIND_CONFIRMED");
					Bundle bundle = msg.getData();
					Intent intent = new Intent(ClingCommunicatorService.ACTION_CLING_AURA_PILLREMIND_CONFIRMED);
					// The bundle carries the "id,time" strings built in
					// jresReceivedPillStreamingData.
					intent.putExtra("pillremindinfo",bundle);
					ArrayList<String> ds = bundle.getStringArrayList("pillremindinfo");
					for ( String stringe : ds) {
						Logger.debug(logTag, "before sendBroadcast pillremindinfo string is "+stringe.toString());
					}

					sendBroadcast(intent);
					break;
				}
				case 1019: {
					PhoneCallUtil.endCall(getApplicationContext());
					break;
				}
				case 1020: {
					Logger.debug(logTag, "msg_ACTION_CLING_TEMP_ALARM");
					sendActionBroadcast(ACTION_CLING_TEMP_ALARM);
					break;
				}

				default:
					break;
				}
			}
		};

		bindHandler = new Handler();

		// Each run retries the server bind and then raises the counter that sets the next delay.
		bindRetryRunnable = new Runnable() {
			@Override
			public void run() {
				Logger.info(logTag, "mRunnableDeviceBind run");
				bindDeviceWithServerNow();
				bindRetryCount++;
			}
		};

		commitHandler = new Handler();

		// Registered last, after every handler the broadcast path uses exists.
		registerReceiver(mSystemBroadcastReceiver, buildIntentFilter());

		Logger.debug(logTag, "onCreate() exited");
	}

	/**
	 * Stops reconnecting and scanning, then disconnects when connected (state 2) or just closes
	 * the GATT otherwise. Unregisters the receiver before the base teardown.
	 */
	@Override
	public void onDestroy() {
		Logger.debug(logTag, "onDestroy() entered.");

		stopAutoConnecting();
		stopDeviceLeScan();
		if (getBleConnectionState() == 2) {
			disconnectBleDevice();
		} else {
			closeGatt2();
		}

		unregisterReceiver(mSystemBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Ignores null. The service is stored even when its Init fails, but ClingApi is only created
	 * after a successful Init. When the session is paused, the one-time network setup runs now.
	 */
	public void setNetworkService(ClingNetWorkService cNetWorkService) {
		if (cNetWorkService == null) {
			Logger.debug(logTag, "ClingNetWorkService is null");
			return;
		}

		ClingCommunicatorService.networkService = cNetWorkService;

		if (!cNetWorkService.Init()) {
			Logger.error(logTag, "Unable to initialize mClingNetWorkService");
			return;
		}

		clingApiClient = new ClingApi(cNetWorkService);
		if (SessionState.getInstance().paused) {
			initNetworkState();
		}
	}

	/**
	 * Runs its body once. In cloud mode it uploads the dirty connection list. When preferences
	 * hold no id but the local binding table does, it sends that binding to the server again.
	 */
	public void initNetworkState() {
		if (!networkInitDone) {
			networkInitDone = true;

			if (AppUtils.isCloudMode()) {
				networkService.uploadDirtyBleConnectionList();
			}

			Logger.info(logTag, "check bind clingid");
			if (!ClingSharedPreferenceUtil.getInstance().hasClingId()) {
				final int userid = SessionState.getInstance().getSettingValue();
				final String strClingid = ClingBindDao.getInstance().getClingId(userid);
				Logger.info(logTag, "check bind clingid  userid: "+userid+", clingid "+strClingid);
				if (!TextUtils.isEmpty(strClingid)) {
					bindDeviceWithServer(strClingid, null, null,
							ClingBindDao.getInstance().getMac(userid));
				}
			}
		}
	}

	/**
	 * Marks the service as started. Unless already connected, it restores the registered id, sets
	 * the pending code to "<prefix> <id>", and starts connecting when an id is stored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int nResult = super.onStartCommand(intent, flags, startId);
		mbClingCommServiceStarted = true;

		if (isBleConnected()) {
			return nResult;
		}

		registeredDeviceId = ClingSharedPreferenceUtil.getInstance().getClingIdSuffix();
		if (registeredDeviceId != null) {
			Logger.debug(logTag, "registeredDeviceID=" + registeredDeviceId);
			SessionState.getInstance().pendingCode = String.format(
					"%s %s",
					AppUtils.getDevicePrefix(),
					registeredDeviceId);
		}

		if (ClingSharedPreferenceUtil.getInstance().hasClingId()) {
			getBluetoothAddress();
			tryToConnectDevice();
		}

		return nResult;
	}

	/**
	 * Stops bleControl; used on disconnect, before a disconnect, and after deregistration.
	 */
	public void stopClingSDK() {
		bleControl.cwsDeinit();
		Logger.debug(logTag, "JNI thread exits.");
	}

	/**
	 * Enables bleControl logging, initialises it and sends the time-zone offsets. stopClingSDK is
	 * its counterpart.
	 */
	public void startClingSDK() {
		bleControl.cwsEnableLog(1);
		bleControl.cwsInit();
		syncTimeZone();
	}

	/**
	 * sleepCalcDone blocks repeated sleep runs until new minute data arrives. lastSleepCalcTime
	 * holds the last run in seconds.
	 */
	private boolean sleepCalcDone = false;
	private final long invalidTimestamp = -1;
	private final long sleepCalcMinInterval = 0;
	private long lastSleepCalcTime = 0;

	/**
	 * Recomputes and saves sleep states for stored minutes. The window starts 24 h before the last
	 * upload time, or 24 h before now when that is at or below the floor. It is moved up to
	 * today's first stored minute and ends at the last stored minute, capped at now. Work runs in
	 * 36-hour slices through clingSleepAlg, and each slice's results are written back. Exceptions
	 * are swallowed.
	 */
	private void computeSleepStates() {
		try {

			long now = DateUtil.currentTimeSeconds();
			if (now - lastSleepCalcTime < -1) {
				return;
			}
			lastSleepCalcTime = now;
			if (bleControl == null) {
				return;
			}

			if (sleepCalcDone) {
				return;
			}
			ClingDatabase ddm = ClingDatabase.getInstance();

			ClingSharedPreferenceUtil csp = ClingSharedPreferenceUtil.getInstance();
			long lasttimestamp = csp.getLastUploadTime();
			Logger.debug(sleepLogTag, "SLEEP: last saved calculated time: %s", DateUtil.formatDateTimeMinute(lasttimestamp));
			long currentTime = DateUtil.currentTimeSeconds();
			// Example: a last upload at time L gives a start of L − 86400.
			long start_time = lasttimestamp - 24 * 3600;

			if(start_time<= 1388505600L)
			{
				start_time = currentTime - 24 * 3600;
			}
			long actualFirstMinuteTime = ddm.getFirstMinuteTimestampToday();
			if(start_time<actualFirstMinuteTime)
			{
				start_time=actualFirstMinuteTime;
			}
			long  end_time = ddm.getLastMinuteTimestamp();

			if(currentTime<=end_time)
				end_time=currentTime;

			Logger.debug(sleepLogTag, "sleep alg: %s, %s", DateUtil.formatDateTimeSeconds(start_time), DateUtil.formatDateTimeSeconds(end_time));
			// Nothing to do when the start is still at or below the floor, or not earlier than the
			// end.
			if (start_time <= 1388505600L || (start_time - 0 >= end_time)) {
				return;
			}

			// each pass covers 36 hours of minute data
			final int unit_time_span = 36 * 60 * 60;

			while (start_time < end_time) {
				long this_new_start_time = start_time - 0;
				long this_new_end_time = start_time + unit_time_span;

				ArrayList<MinuteData> currentList = ddm.getMinuteDataRange(this_new_start_time, this_new_end_time, false);

				if (currentList != null && currentList.size() > 0) {
					int currentListSize = currentList.size();
					int[] activity_data = new int[currentListSize];
					int[] walk_data = new int[currentListSize];
					int[] sleep_output_buf = new int[currentListSize];
					int[] hr_buf = new int[currentListSize];
					int[] workout_buf = new int[currentListSize];

					Logger.debug(logTag, "sleep alg start from: %s, nTotalSize:%d", DateUtil.formatDateTimeMinute(start_time), currentListSize);

					for (int i = 0; i < currentListSize; i++) {
						MinuteData mindata = currentList.get(i);
						// Bit 15 (0x8000) is masked off each activity value before it goes to the
						// algorithm.
						activity_data[i] = (mindata.activityData & ~0x8000);
						walk_data[i] = mindata.walkSteps;
						hr_buf[i] = mindata.heartRate;
						// For families B and C, heart rate is replaced by a random 71–79 when skin
						// touch is reported, and by 0 otherwise.
						if (AppUtils.isFamilyB() || AppUtils.isFamilyC()) {
							Logger.debug(sleepLogTag, "mindata.skin_touch: %d,mindata.isWear:%d", mindata.skinTouch, mindata.isWear);
							if (mindata.skinTouch > 0) {
								hr_buf[i] = new Random().nextInt(9) + 71;
							} else {
								hr_buf[i] = 0;
							}
						}
						workout_buf[i] = mindata.activityType;
						Logger.debug(sleepLogTag, "time=%s, activity_data=%d, walk_data=%d, hr_buf=%d, workout=%d", DateUtil.formatDateTimeDash(mindata.timestamp), activity_data[i], walk_data[i], hr_buf[i],workout_buf[i]);

					}

					// The heart-rate flag passed to the algorithm is true only outside cloud mode
					// and when the sleep algorithm is not disabled.
					clingSleepAlg(activity_data, walk_data, workout_buf, hr_buf, !AppUtils.isCloudMode() && !AppUtils.isSleepAlgoDisabled(), sleep_output_buf, currentListSize);


					for (int i = 0; i < currentListSize; i++) {

						MinuteData mindata = currentList.get(i);
						// Minutes at or after the last upload time are rewritten, and within the
						// first 7 hours of the day every minute in the slice is. Outputs of 4 or
						// more become state 1 with 0 s; outputs 2 and 3 give 60 s of sleep; lower
						// outputs give 0 s.
						if (mindata.timestamp >= lasttimestamp || now <= DateUtil.getDayBeginNow() + 7 * 3600) {
							// if this MinuteData is a new one, update it with new sleep state
							if (sleep_output_buf[i] >= 4) {
								mindata.sleepState = 1;
								mindata.sleepSeconds = 0;
							} else {
								mindata.sleepState = sleep_output_buf[i];
								if (sleep_output_buf[i] >= 2) {
									mindata.sleepSeconds = 60;
								}else{
									mindata.sleepSeconds = 0;
								}
							}
						}
						Logger.debug(sleepLogTag, "new sleep state(%s): %d", DateUtil.formatDateTimeDash(mindata.timestamp), mindata.sleepState);
					}

					ddm.saveSleepMinuteData(currentList);

					// The last-upload time moves to the slice start, so the next run's window
					// begins 24 h before it.
					ClingSharedPreferenceUtil.getInstance().setLastUploadTime(this_new_start_time);

					ClingSharedPreferenceUtil.getInstance().setDayTotalTimeIfValid(this_new_start_time);
				}

				sleepCalcDone = true;
				currentList.clear();
				start_time = this_new_end_time;
			}

		} catch (Exception e) {
		}

	}

	private boolean hasPendingMinuteData() {
		if (pendingMinuteDataB != null) {
			pendingMinuteDataB.size();
		}

		return true;
	}

	/**
	 * Returns the smallest timestamp in the list, starting from now. A null or empty list, or one
	 * whose minutes are all later than now, yields the current time.
	 */
	private long earliestMinuteTime(ArrayList<MinuteData> arrMinuteData) {
		long nTime = DateUtil.currentTimeSeconds();
		if (arrMinuteData == null || arrMinuteData.size() <= 0) {
			return nTime;
		}

		for (MinuteData md : arrMinuteData) {
			if (nTime > md.timestamp) {
				nTime = md.timestamp;
			}
		}
        return nTime;
    }

	/**
	 * Appends the minutes to the waiting list under its lock and also saves them to the database
	 * at once. commitAllMinData later saves the list again and clears it on success. Does nothing
	 * for null or empty input or without a store.
	 */
	void queueMinuteData(ArrayList<MinuteData> arrMinuteData) {
		if ((minuteDataStore == null) || (arrMinuteData == null) || (arrMinuteData.size() < 1)) {
			return;
		}
		if (pendingMinuteDataB == null) {
			pendingMinuteDataB = new ArrayList<MinuteData>();
		}
		synchronized(pendingMinuteDataB) {
			pendingMinuteDataB.addAll(arrMinuteData);
		}
		minuteDataStore.saveMinuteDataNoSleep(arrMinuteData);
	}

	/**
	 * Retries saving the failed list, with at most nMaxRetries + 1 attempts; with nMaxRetries 1
	 * that is two. On success it clears the list and updates the last-upload and day-total times.
	 */
	private void commitFailedMinData(int nMaxRetries) {
		if ((pendingMinuteDataA != null) && (pendingMinuteDataA.size() > 0)) {
			Logger.debug(logTag, "datadbg: commitFailedMinData %d.", pendingMinuteDataA.size());
			// Broadcasts the failed-list size for debugging before retrying.
			Intent intent = new Intent(ACTION_CLING_MINUTE_DATA_DBG);
			intent.putExtra(KEY_FOR_ACTION_CLING_MINUTE_DATA_DBG_DATA_SIZE, pendingMinuteDataA.size());
			sendBroadcast(intent);
			boolean ret = false;
			int nLoop = 0;
			while (!ret) {
				ret = minuteDataStore.saveMinuteDataNoSleep(pendingMinuteDataA);
				if (++nLoop > nMaxRetries) {
					break;
				}
			}
			if (ret) {
				pendingMinuteDataA.clear();
				long firsttime = earliestMinuteTime(pendingMinuteDataA);
				ClingSharedPreferenceUtil.getInstance().setLastUploadTime(firsttime);
				ClingSharedPreferenceUtil.getInstance().setDayTotalTimeIfValid(firsttime);
			}
		}
	}

	/**
	 * Holds the waiting list's lock while saving it, with at most nMaxRetries + 1 attempts and a 5
	 * ms pause after each failure. A save counts only if the database then holds at least one
	 * minute between the list's earliest and latest timestamps. Example: nMaxRetries 3 allows 4
	 * attempts. The list is cleared only on success.
	 */
	public void commitAllMinData(int nMaxRetries) {

		Logger.debug(logTag, "commitAllMinData: entered");
		if ((pendingMinuteDataB != null) && (pendingMinuteDataB.size() > 0)) {
			Logger.debug(logTag, "commitAllMinData: sync arrlist");
			synchronized(pendingMinuteDataB) {
				Logger.debug(logTag, "datadbg: commitAllMinData %d.", ClingCommunicatorService.pendingMinuteDataB.size());
				long firsttime = earliestMinuteTime(ClingCommunicatorService.pendingMinuteDataB);
				long lasttime = latestMinuteTime(ClingCommunicatorService.pendingMinuteDataB);
				boolean ret = false;
				int nLoop = 0;
				while (!ret && nLoop <= nMaxRetries) {
					ret = minuteDataStore.saveMinuteDataNoSleep(ClingCommunicatorService.pendingMinuteDataB);
					nLoop++;

					if (ret) {
						int tempret = minuteDataStore.countMinutesBetween(firsttime, lasttime);
						if (tempret < 1) {
							ret = false;
						}
					}
					if (!ret) {
						sleepMillis(5L);
					}

				}
				if (ret) {
					ClingCommunicatorService.pendingMinuteDataB.clear();
				} else {
					Logger.debug(logTag, "datadbg: save minute data failed");
				}
			}
		}
		Logger.debug(logTag, "commitAllMinData: exit");
	}

	/**
	 * Returns the largest timestamp in the list, or 0 for null or empty input.
	 */
	private long latestMinuteTime(ArrayList<MinuteData> sMinutes) {
		long nTime = 0;
		if ((sMinutes == null) || (sMinutes.size() <= 0)) {
			return nTime;
		}

		for (MinuteData md : sMinutes) {
			if (nTime < md.timestamp) {
				nTime = md.timestamp;
			}
		}

		return nTime;
	}

	/**
	 * Sent only while connected; otherwise the call is dropped. The two GPS senders below follow
	 * the same rule.
	 */
	public void sendWorkoutMsg(int numSteps, int timeTaken) {
		if (isBleConnected()) {
			Logger.info(logTag, "sendWorkoutMsg() entered, distance=%d, speed=%d", numSteps, timeTaken);
			bleControl.cwsSendWorkoutMsg(numSteps, timeTaken);
		}
	}

	public void sendGpsDataInfo(long timestamp, double lon, double lat, double speed) {
		if (isBleConnected()) {
			Logger.info(logTag, "sendGpsDataInfo() entered, timestamp=%d, dLon=%.6f, dLat=%.6f, speed=%.2f", timestamp, lon, lat, speed);
			bleControl.cwsSendGpsDataInfo(timestamp, lon, lat, speed);
		}
	}

	public void sendWorkoutGpsStatus(int status) {
		if (isBleConnected()) {
			Logger.info(logTag, "sendWorkoutGpsStatus() entered, status=%d", status);
			bleControl.cwsSendWorkoutGpsStatus(status);
		}
	}

	/**
	 * Handles a batch of streaming records. It first retries the failed list, then expands each of
	 * the first numEntries records by its own entry count and queues all the minutes together.
	 * Records are ignored when the array is null, shorter than numEntries, or numEntries is not
	 * positive; the semaphore post and progress report still run in that case.
	 */
	public void jresActivityUpdateList(PERIPHERAL_STREAMING_DATA[] rawData, int numEntries, int currentEntry, int overallEntries) {

		Logger.debug(logTag, "BLESYNCING: got min(%d)", numEntries);
		commitFailedMinData(1);
		ArrayList<MinuteData> minuteData = null;
		if ((rawData != null) && (rawData.length >= numEntries) && (numEntries > 0)) {
			minuteData = new ArrayList<MinuteData>();
			for (int i = 0; i < numEntries; i++) {
				PERIPHERAL_STREAMING_DATA data = rawData[i];
				ArrayList<MinuteData> tempdata = buildMinuteDataList(data, false, data.entries);
				if ((tempdata != null) && (tempdata.size() > 0)) {
					minuteData.addAll(tempdata);
				}
			}

		}

		if ((minuteData != null) && (minuteData.size() > 0)) {
			queueMinuteData(minuteData);
		}

		// Posted on every path, including when nothing was queued.
		bleControl.cwsActivityUpdateSemaphorePost();

		jresStreamingProgressUpdated(currentEntry, overallEntries);
	}


	/**
	 * Single-record form: realtime records only broadcast, other records are queued, and the
	 * semaphore is posted in every case.
	 */
	public void jresActivityUpdated(PERIPHERAL_STREAMING_DATA rawData, boolean isRTData, int numEntries) {
		Logger.debug(logTag, "jresActivityUpdated() entered, cling, datamindbg: "+rawData.toString()+", bSecond="+isRTData+", entries="+numEntries);
		commitFailedMinData(1);
		ArrayList<MinuteData> arrMinuteData = buildMinuteDataList(rawData, isRTData, numEntries);
		if (arrMinuteData != null) {
			queueMinuteData(arrMinuteData);
		}

		bleControl.cwsActivityUpdateSemaphorePost();
	}

	public void jresDailyActivityInfoAvailable() {
		Logger.debug(logTag, "jresDailyActivityInfoAvailable() entered.");
		this.updateDailyActivity();
	}

	/**
	 * Stores the device unbind result, and 5 s later runs stopClingRunnable to disconnect and
	 * report both deregistration flags.
	 */
	public void jresDeregisterDone(boolean bDeregisterStatus) {
		Logger.debug(REGDBG_TAG, "jresDeregisterDone, mstrTriedToConnectDeviceName: "+mstrTriedToConnectDeviceName+", clingid: "+SessionState.getInstance().deviceName);
		if(bleControl != null) {
			deregisterStatus = bDeregisterStatus;
			Logger.debug(logTag, "unbind peripheral finished, mbNetDeregister: %b", deregisterDone);

			ClingCommunicatorService.workerHandler.postDelayed(stopClingRunnable, 5000);
		}
	}

	/**
	 * Order matters: tell the peripheral to disconnect, stop the SDK, close the GATT, and only
	 * then report onDeregistered.
	 */
	private Runnable stopClingRunnable = new Runnable() {
		@Override
		public void run() {
			bleControl.cwsPeripheralDisconnect();
			stopClingSDK();
			Logger.debug(logTag, "disconnectGatt place 03");
			disconnectGatt();

			if(commCallback != null) {
				Logger.debug(logTag, "mbNetDeregister is:"+deregisterDone+", mbDeregisterDoneStatus is:"+deregisterStatus);
				commCallback.onDeregistered(deregisterDone, deregisterStatus);
			}
			Logger.debug(REGDBG_TAG, "mRunnableStopCling, mstrTriedToConnectDeviceName: "+mstrTriedToConnectDeviceName+", clingid: "+SessionState.getInstance().deviceName);
		}
	};

	/**
	 * Valid only when the record exists and its deviceID, token and version are all non-empty.
	 */
	private boolean isBindingDataValid(PERIPHERAL_ACCOUNT_BINDING_DATA bindingData) {
		if (bindingData != null &&
				(bindingData.deviceID != null && bindingData.deviceID.length() > 0) &&
				(bindingData.token != null && bindingData.token.length() > 0) &&
				(bindingData.version != null && bindingData.version.length() > 0)) {
			return true;
		}

		return false;
	}

	/**
	 * Registers the bound id and reports success. Sets registrationDone so later binding-state
	 * changes skip performRegisteration.
	 */
	public void jresBindingCompleted() {
		Logger.debug(logTag, "jresBindingCompleted() entered.");
		setRegisteredDeviceID(bindingData.deviceID);
		endRegistration();
		registrationDone = true;
	}

	/**
	 * Reports bindInProgress as the server result and true for the device, then clears
	 * bindInProgress for the next attempt.
	 */
	public void endRegistration() {
		Logger.debug(logTag, "endRegistration() entered.");
		if (commCallback != null) {
			commCallback.onRegistrationEnd(bindInProgress, true);
		}
		bindInProgress = false;
	}

    public void sendSimulation(int type) {
	if (bleControl != null) {
	    bleControl.cwsSendSimulation(type);
	}
    }

	public void jresDeviceInfoAvailable() {
		Logger.debug(logTag, "jresDeviceInfoAvailable() entered.");
		updateDeviceInfo();
	}

	/**
	 * gpsTrailRecorded means a track info row exists for the current header, so body data does not
	 * write the trail record again. lastGpsSecIndex, gpsLatitude and gpsLongitude describe the
	 * previous point in micro-degrees and are the base for deltas and speed.
	 */
	private static boolean gpsTrailRecorded = false;
	private static int lastGpsSecIndex = 0;
	private static double gpsLatitude = 0;
	private static double gpsLongitude = 0;

	/**
	 * Copies or merges the header into gpsHeader and flags a new trail on the first header or a
	 * changed timestamp; a new trail resets the block counter and the duplicate tracker. With
	 * setLocation, the header position becomes the base for the following deltas. Also reports
	 * progress as blkIndex / gpsBlockCnt; for example 3 of 12 gives 0.25.
	 */
	private void updateGpsHeader(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 header, boolean setLocation) {

		header.check();

		Logger.debug(logTag, "updateGoGpsHeader is "+header.toString());

		if (gpsHeader == null) {
			gpsHeader = new PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2(header);
			gpsHeaderNew = true;
		} else {
			if (header.timestamp != gpsHeader.timestamp) {
				gpsHeaderNew = true;
			}
			gpsHeader.setByModel(header);
		}

		if (gpsHeaderNew) {
			gpsBlockCounter = 0;
			lastGpsSecRecorded = -1;
		}

		if (setLocation) {
			gpsLatitude = gpsHeader.latitude;
			gpsLongitude = gpsHeader.longitude;
		}
		TrackDb trackDb = TrackDb.getInstance();
		PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 info = trackDb.getTrackInfo(header.timestamp);
		if (info != null) {
			gpsTrailRecorded = true;
		} else {
			gpsTrailRecorded = false;
		}

		if (deviceInfo.gpsBlockCnt != 0) {
			float value = (float)gpsHeader.blkIndex / deviceInfo.gpsBlockCnt;
			Logger.debug(logTag,"GPSprocess : "+value);
			if(gpsProgressListener!=null){
				gpsProgressListener.onDistance(value);
			}
		}
	}

	/**
	 * Stores one GPS point together with the running distance passed in.
	 */
	private void saveUpstreamPoint(PERIPHERAL_GOGPS_UPSTREAMDATA geo, float totalDistance) {
		GpsDataDb gpsDataDb = GpsDataDb.getInstance();
		SQLiteDatabase db = ClingDatabase.getInstance().getWritableDatabase();
		gpsDataDb.saveUpstreamData(db, geo, totalDistance);
	}

	/**
	 * Body entries seen since the last new header; jresUpdateGoGPSUpBody uses it for progress
	 * within a block.
	 */
	private static int gpsBlockCounter = 0;

	/**
	 * Each body holds two points, and a secIndex of 65535 marks an empty one. For each valid point
	 * it adds the deltas to the running position, measures the distance from the previous position
	 * with calcDistance, and sets speed to distance over the second-index gap (0 when the gap is
	 * not positive). It then stores and forwards the point and extends the trail end. A body whose
	 * first point repeats the last recorded second index is skipped.
	 */
	public void updateGoGPSUpBodyEntry(PERIPHERAL_GOGPS_UP_STREAM_BODY_V2 geo) {
		geo.check();
		// The first body after a new header starts a trail: distance, end time and second index
		// reset, and the start takes the body's timestamp.
		if (gpsHeaderNew) {
			gpsHeaderNew = false;
			gpsDistanceKm = 0.0f;
			gpsTrailStartMs = geo.timestamp;
			gpsTrailEndMs = 0;
			lastGpsSecIndex = 0;
		}

		gpsBlockCounter++;
		if (geo.gpsdata[0].secIndex == lastGpsSecRecorded) {
			Logger.debug(logTag, "updateGoGPSUpBodyEntry duplicated entry: "+geo.toString());
			return;
		}

		Logger.debug(logTag, "updateGoGPSUpBodyEntry update: "+geo.toString());

		lastGpsSecRecorded = geo.gpsdata[0].secIndex;

		for (int i = 0; i < 2; i++) {
			if (geo.gpsdata[i].secIndex != 65535) {
				// Example: a base latitude of 31000000 and a delta of 150 give 31000150, stored as
				// 31.00015 degrees.
				double newLatitude = gpsLatitude+geo.gpsdata[i].latDelta;
				double newLongitude = gpsLongitude+geo.gpsdata[i].lonDelta;
				float dis = AppUtils.calcDistance(gpsLatitude / 1e6, gpsLongitude / 1e6, newLatitude / 1e6, newLongitude / 1e6);
				Logger.debug(logTag, "updateGoGPSUpBodyEntry: dis="+dis);
				int secIndex = geo.gpsdata[i].secIndex;
				float kph = 0;
				if ((secIndex-lastGpsSecIndex) > 0) {
					kph = dis/(secIndex-lastGpsSecIndex);
				}
				lastGpsSecIndex = secIndex;
				gpsLatitude = newLatitude;
				gpsLongitude = newLongitude;
				PERIPHERAL_GOGPS_UPSTREAMDATA pgu = new PERIPHERAL_GOGPS_UPSTREAMDATA();
				// The point stores the new total, truncated to int, while saveUpstreamPoint
				// receives the total from before this point.
				float totalDis = gpsDistanceKm + dis;
				pgu.timestamp = geo.timestamp;
				pgu.secondindex = geo.gpsdata[i].secIndex;
				pgu.heartrate = (short) geo.gpsdata[i].heartrate;
				pgu.latitude = gpsLatitude / 1e6;
				pgu.longitude = gpsLongitude / 1e6;
				pgu.distance_km = (int)totalDis;
				pgu.deltadis = dis;
				pgu.speed = kph;
				pgu.mSport_type = gpsHeader.workoutType;
				Logger.debug(logTag, "updateGoGPSUpBodyEntry: pgu.distance_km="+totalDis+", pre: "+gpsDistanceKm);

				saveUpstreamPoint(pgu, gpsDistanceKm);
				if (gpsDataListener != null) {
					gpsDataListener.onUpstreamData(pgu);
				}

				gpsDistanceKm = totalDis;
				gpsTrailDistance = totalDis;
				if (gpsTrailEndMs < (pgu.timestamp+pgu.secondindex)) {
					gpsTrailEndMs = pgu.timestamp+pgu.secondindex;
				}
			}
		}
	}

	/**
	 * Uses the latest stored point for this trail; its timestamp is divided by 1000 before
	 * comparing with the seconds-based start. Workout type 1 takes distance from minute data
	 * between the start and that point, and other types sum the GPS points. Example: start 1000
	 * and a last point of 1600000 give 1600 − 1000 = 600 s.
	 */
	public void updateGogpsTrailRecord(long timestamp) {
		Logger.debug(logTag, "mlGOGPSTrailStartTime: %d, mlGOGPSTrailEndTime: %d, mfGOGPSTrailRunDis: %.1f,mfGOGPSTrailCal: %.1f", gpsTrailStartMs, gpsTrailEndMs, gpsTrailDistance, gpsTrailCalories);

		GpsDataDb gpsDataDb = GpsDataDb.getInstance();
		SQLiteDatabase db = ClingDatabase.getInstance().getReadableDatabase();
		PERIPHERAL_GOGPS_UPSTREAMDATA lastUpstream = gpsDataDb.getLatestUpstreamData(db, timestamp);
		if (lastUpstream != null) {
			float totalDistance;
			if (gpsHeader.workoutType == 1) {
				totalDistance = ClingDatabase.getInstance().getDistanceSum(timestamp, lastUpstream.timestamp / 1000);
			} else {
				totalDistance = gpsDataDb.sumDistance(db, timestamp);
			}
			uploadWorkoutRecord(timestamp, (lastUpstream.timestamp / 1000) - timestamp, totalDistance, gpsTrailCalories);
		}
	}

	private static DistanceCallback gpsProgressListener = null;
	private static TrackCallback gpsDataListener = null;

	public void setOnGetGPSProcessListener(
            DistanceCallback distanceCallback) {
		gpsProgressListener = distanceCallback;
	}
	public void setOnGetGPSDataListener(TrackCallback gpsCallBack) {
		gpsDataListener = gpsCallBack;
	}

	/**
	 * Header-only update: the header position becomes the new base.
	 */
	public void jresUpdateGoGPSUpHeader(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 header) {
		Logger.debug(logTag, "jresUpdateGoGPSUpHeader is "+header.toString());
		updateGpsHeader(header, true);
	}

	/**
	 * After storing the body, progress adds the fraction of the current block, with each body
	 * counting 16/4096 of a block. Example: blkIndex 2, gpsBlockCnt 10 and 64 bodies give 0.2 +
	 * 0.025 = 0.225.
	 */
	public void jresUpdateGoGPSUpBody(PERIPHERAL_GOGPS_UP_STREAM_BODY_V2 geo) {
		Logger.debug(logTag, "jresUpdateGoGPSUpBody is "+geo.toString());
		updateGoGPSUpBodyEntry(geo);

		if (deviceInfo.gpsBlockCnt != 0) {
			float value = (float)gpsHeader.blkIndex / deviceInfo.gpsBlockCnt
					+ gpsBlockCounter * 16 * 1.0f / 4096f / deviceInfo.gpsBlockCnt;
			Logger.debug(logTag,"GPSprocess : "+value);
			if(gpsProgressListener!=null){
				gpsProgressListener.onDistance(value);
			}
		}

		if (gpsTrailRecorded == false) { // update trail anyway
			updateGogpsTrailRecord(geo.timestamp);
		}

		bleControl.cwsActivityUpdateSemaphorePost();
	}

	/**
	 * Batch form: each body is stored in turn, then the trail record is updated once using the
	 * header timestamp.
	 */
	public void jresUpdateGoGPSUpBodyList(PERIPHERAL_GOGPS_UP_STREAM_BODY_V2[] v2DataList, int numEntries) {
		Logger.debug(logTag, "jresUpdateGoGPSUpBodyList size(%d) ", numEntries);


		if ((numEntries > 0) && (v2DataList != null) && (v2DataList.length >= numEntries)) {
			for (int i = 0; i < numEntries; i++) {
				PERIPHERAL_GOGPS_UP_STREAM_BODY_V2 geo = v2DataList[i];
				updateGoGPSUpBodyEntry(geo);
			}

			if (gpsTrailRecorded == false) { // update trail anyway
				updateGogpsTrailRecord(gpsHeader.timestamp);
			}
		}
		bleControl.cwsActivityUpdateSemaphorePost();
	}


	/**
	 * Returns early when both base coordinates are within 0.01 of zero, meaning no usable position
	 * to add deltas to.
	 */
	public void jresUpdateGoGPSUpBodyListWithHeader(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 header,
                                                    PERIPHERAL_GOGPS_UP_STREAM_BODY_V2[] bodyList, int nEntries, boolean setLocation) {
		Logger.debug(logTag, "jresUpdateGoGPSUpBodyListWithHeader size(%d) ", nEntries);
		updateGpsHeader(header, setLocation);

		if ((Math.abs(gpsLatitude) < 0.01) && (Math.abs(gpsLongitude) < 0.01)) {
			Logger.debug(logTag, "jresUpdateGoGPSUpBodyListWithHeader invalid position, exit");
			return;
		}

		if ((nEntries > 0) && (bodyList != null) && (bodyList.length >= nEntries)) {
			for (int i = 0; i < nEntries; i++) {
				PERIPHERAL_GOGPS_UP_STREAM_BODY_V2 geo = bodyList[i];
				updateGoGPSUpBodyEntry(geo);
			}
			if (gpsTrailRecorded == false) { // update trail anyway
				updateGogpsTrailRecord(gpsHeader.timestamp);
			}
		}
		bleControl.cwsActivityUpdateSemaphorePost();
	}

	/**
	 * Final track summary: it resets the duplicate tracker, stores the info and saves a workout
	 * record from its totals. The info is then forwarded with the header's workout type.
	 */
	public void jresUpdateGoGPSUpTrackInfo(PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 trackInfo) {
		Logger.debug(logTag, "got gps track info: "+trackInfo.toString());
		lastGpsSecRecorded = -1;
		TrackDb trackDb = TrackDb.getInstance();
		trackDb.saveTrackInfo(trackInfo);
		uploadWorkoutRecord(trackInfo.timestamp, trackInfo.totalTime, trackInfo.totalDistance, trackInfo.totalCal);
		if (gpsDataListener != null) {
			trackInfo.type = gpsHeader.workoutType;
			gpsDataListener.onTrackInfo(trackInfo);
		}
		bleControl.cwsActivityUpdateSemaphorePost();
	}

	/**
	 * Single-point format. When timestamp + 1 differs from the stored start, a new trail begins
	 * with zero distance. The point is stored with the previous total, then the totals, end time
	 * and calories are taken from the point.
	 */
	public void jresUpdateGoGPSUpData(PERIPHERAL_GOGPS_UPSTREAMDATA gogpsUpStreamData) {
		Logger.debug(logTag, "ClingCommunicatorService gogpsUpStreamData.timestamp is "+gogpsUpStreamData.toString());
		if ((gogpsUpStreamData.timestamp+1) != gpsTrailStartMs) {
			gpsDistanceKm = 0.0f;
			gpsTrailStartMs = gogpsUpStreamData.timestamp+1;
		}
		saveUpstreamPoint(gogpsUpStreamData, gpsDistanceKm);
		gpsDistanceKm = gogpsUpStreamData.distance_km;
		gpsTrailEndMs = gogpsUpStreamData.timestamp+gogpsUpStreamData.secondindex;
		gpsTrailDistance = gogpsUpStreamData.distance_km;
		gpsTrailCalories = gogpsUpStreamData.kcal;
	}

	public void jresUpdateDebugMsg(String msg) {
	}

	/**
	 * Treats binding as complete using the id from the cached device info. A server bind is sent
	 * only when both the id and the Bluetooth address are known. Does nothing without an id.
	 */
	public void jresForceAuthSignaled() {
		Logger.debug(logTag, "jresForceAuthSignaled entered");
		if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.clingId)) {
			Logger.debug(logTag, "jresBindingCompleted() entered.");
			setRegisteredDeviceID(deviceInfo.clingId);
			String clingid = deviceInfo.clingId;
			if (!TextUtils.isEmpty(clingid) && !TextUtils.isEmpty(mBluetoothDeviceAddress)) {
				bindDeviceWithServer(clingid, null, null, mBluetoothDeviceAddress);
			}
			endRegistration();
			registrationDone = true;
		}
	}

	/**
	 * For each confirmed entry, it finds the local reminder by id and computes the dose time as
	 * the entry day's start plus the reminder's hour and minute; 08:30 adds 30600 s. It marks that
	 * dose finished for the user, adds it to the server confirm list, and adds an "id,time" string
	 * to the bundle sent with message 1018.
	 */
	public void jresReceivedPillStreamingData(PERIPHERAL_STREAMING_PILL_DATA pillStreamingData){
		Logger.debug(logTag, "jresReceivedPillStreamingData: "+pillStreamingData);

		int nEntryCount = pillStreamingData.nSize;

		PERIPHERAL_STREAMING_PILL_ENTRY_DATA[] pillEntries = pillStreamingData.pillData;
		if ((pillEntries != null) && (nEntryCount > 0)) {
			ArrayList<String> arrPillReminderInfo = new ArrayList<String>();

			ArrayList<Map<String, Object>> arrServerPillReminderInfo = new ArrayList<Map<String, Object>>();

			for (int i = 0; i < nEntryCount; i++) {
				PillReminderModel prm = MedicineRemindDao.setupTableName().findByLocalId(pillEntries[i].reminderId);
				long dayStartTime = DateUtil.getDayBeginTime(pillEntries[i].timestamp);
				long actualTime = dayStartTime + prm.getHour()*3600 + prm.getMinute()*60;

				int userid = SessionState.getInstance().getSettingValue();
				MedicineHistoryDao.setupTableName().markFinished(actualTime, prm.getReminderId(),userid);

				String action = String.format("%d,%d", prm.getReminderId(), actualTime);
				arrPillReminderInfo.add(""+action);

				Map<String, Object> entry = new HashMap<String, Object>();
				entry.put("id", prm.getReminderId());
				entry.put("time", actualTime);
				arrServerPillReminderInfo.add(entry);
			}

			if (clingApiClient != null) {
				int userid = SessionState.getInstance().getSettingValue();

				clingApiClient.sendRemindConfirms(userid, arrServerPillReminderInfo, networkCallback);
			}

			Message msg = mainHandler.obtainMessage(1018);
			Bundle bundle = new Bundle();
			for ( String stringe : arrPillReminderInfo) {
				Logger.debug(logTag, "before sendmessage pillremindinfo string is "+stringe.toString());
			}
			bundle.putStringArrayList("pillremindinfo",arrPillReminderInfo);
			msg.setData(bundle);
			mainHandler.sendMessage(msg);

		}
	}

	/**
	 * Sends message 1012 so the SOS broadcast goes out on mainHandler.
	 */
	public void jresReceivedSosMsg() {
		Logger.debug(logTag, "got sos msg");
		sendHandlerMessage(1012);
	}

	/**
	 * Message 1019 ends the phone call on mainHandler's thread.
	 */
	public void jresReceivedRejectCallMsg(){
		Logger.debug(logTag, "jresReceivedRejectCallMsg entered");
		sendHandlerMessage(1019);
	}

	/**
	 * Stores the alarm temperature before broadcasting, so receivers can read it from preferences.
	 */
	public void jresReceivedTempAlarmMsg(int AlertTemp){
		Logger.debug(logTag, "jresReceivedTempAlarmMsg entered, AlertTemp:"+AlertTemp);
		ClingSharedPreferenceUtil.getInstance().setNewTempAlarm(AlertTemp);
		sendHandlerMessage(1020);
	}

	/**
	 * Needs at least 5 bytes: bytes 0–3 are a big-endian id and byte 4 is the sport type. On
	 * families A–C, an optional byte 5 is the start/end flag. Example: 00 00 01 02 gives id 258.
	 * Requests connection priority 0 and forwards all three values in message 1016.
	 */
	public void jresReceivePaceRunningMsg(byte[] msg, int length) {
		Logger.debug(logTag, "got pace running msg, length=%d", length);
		Logger.hexDump(logTag, msg);

		if (length >= 5) {
			long paceId = 0;
			for (int i = 0; i < 4; i++) {
				paceId = (paceId<<8) | (msg[i] & 0xff);
			}
			byte sportType = msg[4];
			byte startEndFlag = 0;
			if (length >= 6 && (AppUtils.isFamilyA() || AppUtils.isFamilyB() || AppUtils.isFamilyC())) {
				startEndFlag = msg[5];
			}

			// A flag of 1 clears the GPS wait. Any other value starts it, which blocks
			// loadDeviceData and loadDeviceInfo until a flag of 1 arrives or onPeriodicUpdate lets
			// it lapse after 120 s.
			if(AppUtils.isFamilyA() || AppUtils.isFamilyB() || AppUtils.isFamilyC() ){
				synchronized (gpsWaitFlag) {
					if(startEndFlag==1){
						gpsWaitFlag=false;
					}
					else{
						gpsWaitFlag=true;
						gpsWaitStartMs = DateUtil.currentTimeSeconds();
					}
				}
			}

			requestConnectionPriority(0);

			Logger.debug(logTag, "got pace running msg. paceId(%d), sportType(%d)", paceId, (int) sportType);
			Message msgAlert = mainHandler.obtainMessage(1016);
			Bundle bundle = new Bundle();
			bundle.putLong("paceId", paceId);
			bundle.putInt("sportType", sportType);
			bundle.putInt("startendflag", startEndFlag);
			msgAlert.setData(bundle);
			mainHandler.sendMessage(msgAlert);
		}
	}

	public void jresCommitRawActivities() {
		Logger.debug(logTag, "jresCommitRawActivities() entered.");

	}

	/**
	 * Runs the commit again with the level stored by commitMinDataWithRetry.
	 */
	private Runnable commitRetryRunnable = new Runnable() {
		@Override
		public void run() {
			commitMinDataWithRetry(commitRetryLevel);
		}
	};
	private int commitRetryLevel = 1;

	// commit data with retry mechanism
	private void commitMinDataWithRetry(int nMaxCommitRetries) {
		// A retry is posted 5 s later only when retries remain and hasPendingMinuteData returns
		// false. Each retry uses a level one lower, so the chain stops at 0.
		commitAllMinData(nMaxCommitRetries);
		if (nMaxCommitRetries > 0 && !hasPendingMinuteData()) {
			commitRetryLevel = nMaxCommitRetries - 1;
			commitHandler.postDelayed(commitRetryRunnable, 5000);
		}
	}

	/**
	 * Commits, then notifies the listener even when the commit was skipped because one was already
	 * busy.
	 */
	public void jresCommitActivities() {
		Logger.debug(logTag, "jresCommitActivities() entered."+trainingCommitCount++);
		commitActivities();
		if (commCallback != null) {
			commCallback.onCommitActivities();
		}
	}

	/**
	 * Turns loop counts into a percentage in session.syncState, or -1 when totalLoops is not
	 * positive; for example 3 of 12 gives 25. Progress from 0 to 99 only marks a commit as
	 * pending; 100, higher values and -1 commit now. Also stores the last sync time in
	 * milliseconds and broadcasts progress.
	 */
	public void jresStreamingProgressUpdated(int loopCounter, int totalLoops) {
		Logger.debug(logTag, "jresStreamingProgressUpdated() entered, current=" + loopCounter + ", overall=" + totalLoops);

		final SessionState session = SessionState.getInstance();
		session.syncState = totalLoops <= 0 ? -1 : (loopCounter * 100) / totalLoops;

		long now = DateUtil.currentTimeMillis();
		ClingSharedPreferenceUtil.getInstance().setLastSyncTime(now);

		sendHandlerMessage(1004);

		if (session.syncState >= 0 && session.syncState < 100) {
			pendingMinuteCommit = true;
		} else {
			commitActivities();
		}

		if (commCallback != null) {
			commCallback.onStreamingProgress();
		}
	}

	/**
	 * Saves the accumulated GPS trail as a record with the body and breath states. Sport type 2
	 * uses type 4001, 0 saves nothing, and any other value uses 4000; duration is trail end minus
	 * start.
	 */
	public void jresSetBodyAnswerAndSportType(int BreathState,int BodyState,int SportType) {
		Logger.debug(logTag, "jdoe ClingCommunicatorService jresSetBodyAnswerAndSportType BreathState is %d",BreathState);
		Logger.debug(logTag, "jdoe ClingCommunicatorService jresSetBodyAnswerAndSportType BodyState is %d",BodyState);
		Logger.debug(logTag, "jdoe ClingCommunicatorService jresSetBodyAnswerAndSportType is SportType %d",SportType);

		GpsDataDb cdggpsudu = GpsDataDb.getInstance();
		if(cdggpsudu==null)
		{
			Logger.debug(logTag, "jdoe ClingCommunicatorService cdggpsudu==null");
		}
		int type = 0;
		switch (SportType){
			case 2: {
				type = 4001;
				break;
			}
			case 0:
				break;
 			default:{
				type = 4000;
				break;
			}

		}
		if (SportType != 0) {
			cdggpsudu.saveTrailRecord(type,
					gpsTrailStartMs, gpsTrailEndMs,
					gpsTrailEndMs - gpsTrailStartMs,
					gpsTrailDistance, gpsTrailCalories,
					BodyState, BreathState);
		}
	}

	/**
	 * Forwards progress to the listener only when the value changed.
	 */
	public void jresFileDownloadProgress(double progress) {
		if (lastDownloadProgress != progress) {
			lastDownloadProgress = progress;
			Logger.debug(logTag, "jresFileDownloadProgress() "+progress);

			if (downloadListener != null) {
				downloadListener.onData(Double.valueOf(progress));
			}
		}
	}

	/**
	 * Clears every transfer flag and reports success through the listener's onStart. Then it drops
	 * the listener and requests a low-power connection for 30000 ms.
	 */
	public void jresFileDownloadCompleted() {
		Logger.debug(logTag, "jresFileDownloadCompleted() entered.");
		mFirmwareDownloading = false;
		mFileDownloading = false;
		mEphemerisDownloading = false;

		fileDownloadRetry = 0;
		transferIndex = 0;

		if (downloadListener != null) {
			downloadListener.onStart();
		}
		downloadListener = null;
		requestLowPowerConnection(30000L);
	}

	/**
	 * Always reports onError. The first failure with code 7 keeps the listener and counts a retry.
	 * Any other failure, or a second code 7, resets the counter and drops the listener.
	 */
	public void jresFileDownloadFailed(int errorCode) {
		Logger.debug(logTag, "jresFileDownloadFailed() entered: "+errorCode);

		mFirmwareDownloading = false;
		mFileDownloading = false;
		mEphemerisDownloading = false;
		transferIndex = 0;


		requestLowPowerConnection(30000L);

		if (fileDownloadRetry < 1 && errorCode == 7) {
			Logger.debug(logTag, "DF: load file list time out");
			fileDownloadRetry++;
			if (downloadListener != null) {
				downloadListener.onError(errorCode,"download file failed");
			}
		} else {
			fileDownloadRetry = 0;
			if(downloadListener!=null){
				downloadListener.onError(errorCode,"download file failed");
			}

			downloadListener = null;
		}
	}

	/**
	 * Forwards firmware progress unchanged.
	 */
	public void jresFirmwareUpdateProgress(double progress) {
		if (commCallback != null) {
			commCallback.onProgress(progress);
		}
	}

	/**
	 * Clears all transfer flags, reports the update, then drops to low power for 30000 ms.
	 */
	public void jresFirmwareUpdateCompleted() {

		Logger.debug(logTag, "jresFirmwareUpdateCompleted() entered.");

		mFirmwareDownloading = false;
		mFileDownloading = false;
		mEphemerisDownloading = false;
		transferIndex = 0;

		if (commCallback != null) {
			commCallback.onFirmwareUpdated();
		}

		requestLowPowerConnection(30000L);
	}

	public void sendClingCommand(int status, boolean bReset) {
		if (bleControl != null) {
			bleControl.cwsSendEmptyCmd(status, bReset);
		}
	}

	/**
	 * The first failure with code 3 disconnects instead of reporting. Later failures, and other
	 * codes, go to onErrorCode with the device's code.
	 */
	public void jresFirmwareUpdateFailed(int errorCode) {
		Logger.debug(logTag, "jresFirmwareUpdateFailed() entered." + errorCode);
		mFirmwareDownloading = false;
		mFileDownloading = false;
		mEphemerisDownloading = false;
		transferIndex = 0;

		requestLowPowerConnection(30000L);

		if (firmwareUnbindRetries < 1 && errorCode == 3) {
			Logger.debug(logTag, "load file list time out");
			firmwareUnbindRetries++;
			disconnectBleDevice();
		} else {
			if (commCallback != null) {
				commCallback.onErrorCode(errorCode);
			}
		}
	}

	/**
	 * Time in seconds of the last sync, checked against the sync-window period and the 60 s
	 * foreground threshold. disconnectCount only feeds the log.
	 */
	private long lastSyncTime = 0;
	private static int disconnectCount = 0;

	/**
	 * Counts the event. With the disconnect alarm on, message 1015 sets a 60000 ms alert timeout
	 * and broadcasts the alert.
	 */
	@Override
	protected void onTrackingTimeout() {
		disconnectCount++;
		Logger.debug(logTag, "disconnected: %d", disconnectCount);
		if (AppUtils.isDisconnectAlarmOn()) {
			sendHandlerMessage(1015);
		}
	}

	/**
	 * Runs the lapse check under the same lock that loadDeviceData and loadDeviceInfo take.
	 */
	@Override
	protected void onPeriodicUpdate() {
		synchronized (gpsWaitFlag) {
			if (gpsWaitFlag && DateUtil.currentTimeSeconds() - gpsWaitStartMs > 120) {
				gpsWaitFlag = false;
			}
		}
	}

	/**
	 * While connected, loads device data when the profile's sync window is enabled, now lies
	 * inside it, and more than syncPeriod seconds have passed since the last sync. When the end
	 * hour is before the start hour, 24 h is added to the end; for example 22 to 6 gives 79200 to
	 * 108000 seconds after the day's start.
	 */
	@Override
	protected void onPeriodicSync() {
		if (connectionState == 2) {
			ensureSdkUserId();
			final MemberDetail upm = SessionState.getInstance().getCachedInfo();
			if (upm.userId > 0 && upm.appConfig != null && upm.appConfig.syncWindow != null && upm.appConfig.syncWindow.enabled) {
				int startSec = upm.appConfig.syncWindow.startHour * 3600;
				int endSec = upm.appConfig.syncWindow.endHour * 3600;
				if (endSec < startSec) {
					endSec += 24*3600;
				}
				final int interval = upm.appConfig.syncWindow.syncPeriod;
				final long now = DateUtil.currentTimeSeconds();
				final long elapsed = now - lastSyncTime;

				if (now >= (DateUtil.getDayBeginTime(now) + startSec) && now <= (DateUtil.getDayBeginTime(now) + endSec) && elapsed > interval) {
					loadDeviceData();
					lastSyncTime = DateUtil.currentTimeSeconds();
				}
			}
		}
	}

	/**
	 * While connected without a device id, it acts once more than 5 s have passed since the last
	 * check. The first five such checks reload device info; the sixth disconnects and resets the
	 * count. A discovery time at or below the floor is first set to now.
	 */
	@Override
	protected void onPeriodicCheck() {
		if ((deviceInfo == null || TextUtils.isEmpty(deviceInfo.clingId)) && connectionState == 2) {
			Logger.debug(logTag, "device info is null, check time");
			long now = DateUtil.currentTimeSeconds();
			if (mLastDiscoveryTime < 1388505600L) {
				mLastDiscoveryTime = now;
			}
			if (now - mLastDiscoveryTime > 5) {
				mLastDiscoveryTime = now;
				mDeviceInfoCheckCount++;
				if (mDeviceInfoCheckCount > 5) {
					Logger.debug(logTag, "device info is null, disconnect & reconnect now");
					disconnectBleDevice();
					mDeviceInfoCheckCount = 0;
				} else {
					Logger.debug(logTag, "device info is null, check %d times", mDeviceInfoCheckCount);
					loadDeviceInfo();
				}
			}
		}
	}

	/**
	 * Device unbind result from jresDeregisterDone, reported through onDeregistered.
	 */
	private static boolean deregisterStatus = false;

	/**
	 * Synchronized, so the call counters change one broadcast at a time. Settings come from
	 * smartNotificationConfig or the cached profile. Only SMS and call actions reach the device,
	 * and each is skipped while a transfer runs or when its setting is 0. Bluetooth on reconnects
	 * or scans, Bluetooth off tears the link down, and the foreground action resyncs.
	 */
	private synchronized void onSystemBroadcast(Context context, Intent intent) {
		Logger.debug(logTag, "onReceive is in");
		String action = intent.getAction();
		if (bleControl == null) {
			return;
		}
		NotificationConfig devnot = smartNotificationConfig;
		if (devnot == null) {
			devnot = SessionState.getInstance().getCachedInfo().devicePush;
		}

		Logger.debug(logTag, "device cfg(smart notice): incoming=%d, sms=%d, missed=%d", devnot.incomingCall, devnot.social, devnot.missedCall);
		if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_SMS.equals(action)) {
			Logger.debug(logTag, "Got SMS");
			// With smart content on and a parsed type 4 message that has a title, the title and
			// text are sent; otherwise a plain alert with count 1 is sent.
			if (bleControl != null && !isDownloading() && (devnot.social != 0)) {
				CallNotification currentCallNotification = SmsBroadcastUtil.parseMessage(intent);
				if (AppUtils.isSmartContentEnabled() && currentCallNotification !=null && currentCallNotification.type == 4 && currentCallNotification.title != null) {
					bleControl.cwsTrySmartNotificationWithContent(true, 0, 4, 1, currentCallNotification.title, currentCallNotification.text);
					SessionState.getInstance().setCurrentDevice(null);
					Logger.debug(logTag, "set SNS notification with content");
				} else {
					bleControl.cwsTrySmartNotification(true, 0, 4, 1);
					Logger.debug(logTag, "set SNS notification");
				}
			}
		}
		else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL.equals(action)) {
			Logger.debug(logTag, "Got INCOMING_CALL");
			// The incoming count rises first and is sent as the alert count. With smart content
			// on, nothing is sent unless the parsed message is type 1 with a title.
			if (bleControl != null && !isDownloading() && isBleConnected() && devnot.incomingCall != 0) {
				incomingCallCount++;
				if ((AppUtils.isSmartContentEnabled())== true ) {
					CallNotification currentCallNotification = SmsBroadcastUtil.parseMessage(intent);
					if (currentCallNotification !=null && currentCallNotification.type == 1 && currentCallNotification.title != null) {
						bleControl.cwsTrySmartNotificationWithContent(true, 0, 1, incomingCallCount, currentCallNotification.title, currentCallNotification.text);
						SessionState.getInstance().setCurrentDevice(null);
						AppUtils.startAlert(3, "incoming call");
						Logger.debug(logTag, "set incoming call notification(band): " + currentCallNotification.title);
					}
				}
				else {
					bleControl.cwsTrySmartNotification(true, 0, 1, incomingCallCount);
					Logger.debug(logTag, "set incoming call notification");
				}
			}
		} else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL_OFFHOOK.equals(action)) {
			Logger.debug(logTag, "Got incoming call offhook");
			// Answering removes one incoming alert. When the count would drop below 0 it is held
			// at 0 and no delete is sent.
			if (bleControl != null && !isDownloading() && devnot.incomingCall != 0) {
				incomingCallCount--;
				if (incomingCallCount < 0) {
					incomingCallCount = 0;
				} else {
					Logger.debug(logTag, "sdk deleting incoming call...");
					bleControl.cwsTrySmartNotification(true, 1, 1, 0);
				}
			}
		}
		else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_MISSED_CALL.equals(action)) {
			Logger.debug(logTag, "Got MISSED_CALL");
			if (bleControl != null && !isDownloading()) {
				// delete incoming call smart alert
				if (devnot.incomingCall != 0) {
					incomingCallCount--;
					if (incomingCallCount < 0) {
						incomingCallCount = 0;
					}
					bleControl.cwsTrySmartNotification(true, 1, 1, 0);
					Logger.debug(logTag, "delete incoming call notification");
				}
				// set missed call
				if (devnot.missedCall != 0) {
					missedCallCount++;
					if ((AppUtils.isSmartContentEnabled()) == true ) {
						CallNotification currentCallNotification = SmsBroadcastUtil.parseMessage(intent);
						if (currentCallNotification !=null && currentCallNotification.type == 2 && currentCallNotification.title != null) {
							bleControl.cwsTrySmartNotificationWithContent(true, 0, 2, missedCallCount, currentCallNotification.title, currentCallNotification.text);
							Logger.debug(logTag, "set missed call notification(band): " + currentCallNotification.title);
							SessionState.getInstance().setCurrentDevice(null);
						}
					}
					else {
						bleControl.cwsTrySmartNotification(true, 0, 2, missedCallCount);
						Logger.debug(logTag, "set missed call notification");
					}
				}
			}
		}
		else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_VOICE_MAIL.equals(action)) {
			Logger.debug(logTag, "Got Voice mail");
			if (bleControl != null) {
				if (isDownloading() != true) {

				}
			}
		}
		else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_CALENDAR.equals(action)) {
			Logger.debug(logTag, "Got ID_SYSTEM_CALENDAR");
			if (bleControl != null) {
				if (isDownloading() != true) {

				}
			}
		}
		else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_EMAIL.equals(action)) {
			Logger.debug(logTag, "Got ID_SYSTEM_EMAIL");
			if (bleControl != null) {
				if (isDownloading() != true) {

				}
			}
		}
		else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_NEWS.equals(action)) {
			Logger.debug(logTag, "Got ID_SYSTEM_NEWS");
			if (bleControl != null) {
				if (isDownloading() != true) {

				}
			}
		}
		else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_FITNESS_HEALTH.equals(action)) {
			Logger.debug(logTag, "Got ID_SYSTEM_FITNESS_HEALTH");
			if (bleControl != null) {
				if (isDownloading() != true) {

				}
			}
		}
		else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_BUSSNESS_FINANCE.equals(action)) {
			Logger.debug(logTag, "Got ID_SYSTEM_FINANCE");
			if (bleControl != null) {
				if (isDownloading() != true) {

				}
			}
		}
		else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_LOCATION.equals(action)) {
			Logger.debug(logTag, "Got ID_SYSTEM_LOCATION");
			if (bleControl != null) {
				if (isDownloading() != true) {

				}
			}
		}
		else if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_ENTERTAINMENT.equals(action)) {
			Logger.debug(logTag, "Got ID_SYSTEM_ENTERTAINMENT");
			if (bleControl != null) {
				if (isDownloading() != true) {

				}
			}
		}
		else if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
			// Adapter extras 12 and 10 are BluetoothAdapter's on and off states. When no id is
			// stored and no device name was tried, a two-minute scan runs instead of reconnecting.
			if (12 == intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 10)) {
				SessionState.getInstance().ready = true;

				connectBondedDevices();
                if (!ClingSharedPreferenceUtil.getInstance().hasClingId() && (mstrTriedToConnectDeviceName == null || mstrTriedToConnectDeviceName.length() <= 0)) {
					scanLeDevice(120000L);
					return;
				}
				startReconnectingThread();
				Logger.debug(logTag, "bluetooth adapter turned on, adapter %d", mBluetoothAdapter.getState());
			} else if (10 == intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 10)) {
                Logger.debug(logTag, "bluetooth adapter turned off");
				SessionState.getInstance().ready = false;

				stopAutoConnecting();
                stopLeScanDevice();
				disconnectBleDevice();

                mFirmwareDownloading = false;
                mFileDownloading = false;
                mEphemerisDownloading = false;

                // After a connect attempt, the adapter is switched back on 500 ms after it turns
                // off.
                if(mConnectAttempted && mBluetoothAdapter != null) {
					mConnectAttempted = false;
					mainHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mBluetoothAdapter.enable();
						}
					}, 500);
				}
			}
		}
		else if (ACTION_CLING_APP_IS_BACK_FROM_BACKGOUND.equals(action)) {
			Logger.debug(logTag, "got ACTION_CLING_APP_IS_BACK_FROM_BACKGOUND");
            // Acts only while connected; the time zone is sent again on every return.
            if (isBleConnected() && bleControl != null) {
                syncTimeZone();

                // if not over 1 minute, omit command
                long lastSync = this.lastSyncTime;
				Logger.debug(logTag, "time ellapsed from last sync: " + (DateUtil.currentTimeSeconds() - lastSync));
				if ((DateUtil.currentTimeSeconds() - lastSync) > 60) {
					loadDeviceData();
				}
			}
		}

        else if ("com.tortavia.cling.clingsdk.util.ClingConst.ACTION_NOTIFICATION_RING_TONE_END".equals(action)) {
        }
	}

	/**
	 * Delegates to the synchronized handler on the service.
	 */
	protected final BroadcastReceiver mSystemBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ClingCommunicatorService.this.onSystemBroadcast(context, intent);
		}
	};

	/**
	 * With server-side binding it deregisters locally at once. Otherwise it asks the server first
	 * and deregisters locally when the removal succeeds.
	 */
	public void unbindDevice() {
		if (AppUtils.useServerBind) {
			deregisterLocally();
		} else {
			unbindDeviceFromServer();
		}
	}

	/**
	 * Resets bind state and the profile, deregisters the device, saves the login record, deletes
	 * the user's local binding row and broadcasts the unbind through message 1006.
	 */
	private void deregisterLocally() {
		AppUtils.setBindState(0);
		SessionState.getInstance().userProfile = null;
		deRegister();
		UserLoginDao.saveUser(SessionState.getInstance().getHealthInfo());

		int userid = SessionState.getInstance().getSettingValue();
		ClingBindDao clingDao = ClingBindDao.getInstance();
		clingDao.deleteByUserId(userid);

		sendHandlerMessage(1006);
	}

	/**
	 * Forgets the device (names, address, registered id, tracking), stops reconnecting and
	 * scanning, sets the ephemeris time to 0 and asks the peripheral to unbind. A non-zero unbind
	 * result is reported at once and sets connectionState to 0. Whenever bleControl exists, the
	 * deregister broadcast follows.
	 */
	public void deRegister() {
		 Logger.debug(logTag,"--- De-register this device");

		registrationDone = false;

		mstrTriedToConnectDeviceName = null;
		mBluetoothDeviceAddress = null;
		mBluetoothDevice = null;
		SessionState.getInstance().deviceName = null;
		mTrackingActive = false;
		stopAutoConnecting();
        stopLeScanDevice();
		setRegisteredDeviceID(null);

		if (bleControl != null) {
			Logger.debug(logTag, "unbind peripheral now");
			saveLastSyncTime(0);
			if (bleControl.cwsUnbindPeripheral() != 0) {
				if (commCallback != null) {
					commCallback.onDeregistered(bindInProgress, deregisterStatus);
				}
				connectionState = 0;
			}
			sendHandlerMessage(1002);
		}
		 Logger.debug(logTag,"--- De-register exit");
	}

	/**
	 * Writes the ephemeris last-update time that checkAlmanacDue reads; 0 makes the next check due
	 * at once.
	 */
	private void saveLastSyncTime(long timeSeconds) {
		ClingSharedPreferenceUtil.getInstance().setEphemerisLastUpdate(timeSeconds);
	}

	private void sendActionBroadcast(String action) {
		Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * Posts to mainHandler so broadcasts and uploads run on its thread.
	 */
	private void sendHandlerMessage(int what) {
		mainHandler.sendEmptyMessage(what);
	}

	public boolean jresPacketSentConfirmed() {
		return packetSentConfirmed();
	}

	/**
	 * Accepts at most one find-phone message per more than 15 s.
	 */
	public void jresReceiveFindPhoneMsg() {
		long now = DateUtil.currentTimeSeconds();
		Logger.debug(logTag, "got find phone msg");
		if ((now - findPhoneLastMs) > 15) {
			findPhoneLastMs = now;
			Logger.debug(logTag, "got find phone msg, sending notification");
			sendFindPhoneNotice();
		}
	}

	public void jresSendPacket(byte[] data, int size) {
		Logger.debug(logTag, "sending packet: jresSendPacket");
		sendPackets(data, size);
	}

	/**
	 * Ignored once registration is done.
	 */
	public void jresBindingStateChanged() {
		Logger.debug(logTag, "jresBindingStateChanged() entered.");

		if (!registrationDone) {
			performRegisteration();
		}
		Logger.debug(logTag, "jresBindingStateChanged() exit.");
	}

	/**
	 * Replaces the stored binding record before sendBindingInfo validates it.
	 */
	public void jresSendBindingInfo(PERIPHERAL_ACCOUNT_BINDING_DATA bindingInfo) {
		Logger.debug(logTag, "jresSendBindingInfo() entered, info: " + bindingInfo.toString());
		bindingData = bindingInfo;
		sendBindingInfo();
	}

	public void jresInit() {
		 Logger.debug(logTag,"jresInit() entered.");
	}

	/**
	 * Sets connectingFlag so the next device-info update pushes phone settings.
	 */
	public void connectToPeripheral() {
		Logger.debug(logTag, "connectToPeripheral() entered");
		connectingFlag = true;
		bleControl.cwsPeripheralConnect();
	}

    @Override
	protected void onDeviceFound() {
		sendHandlerMessage(1001);
	}

	public PERIPHERAL_DEVICE_INFO_CONTEXT getmRegDeviceInfo() {
		return deviceInfo;
	}

	public void setmRegDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT mRegDeviceInfo) {
		deviceInfo = mRegDeviceInfo;
	}

	/**
	 * True only while downloading on a special device that has a known software version, when
	 * either it is a GoGPS model at version 1.194 or later (or below 1.0), or it belongs to family
	 * A, B, C or D.
	 */
	@Override
	protected boolean supportsWriteWithoutResponse() {
		if (isDownloading() && DeviceInfo.isSpecialDevice()
				&& (deviceInfo != null)
				&& !TextUtils.isEmpty(deviceInfo.softwareVersion)) {
			if (AppUtils.isGoGpsFamily() && (AppUtils.compareVersion(deviceInfo.softwareVersion, "1.194") >= 0 || AppUtils.compareVersion(deviceInfo.softwareVersion, "1.0") < 0) ||(AppUtils.isFamilyA() || AppUtils.isFamilyD() || AppUtils.isFamilyB() || AppUtils.isFamilyC())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Ephemeris goes through the generic file download with offset 0.
	 */
	public boolean updateAlmanac(
            byte[] pDataBuffer, int nDataSize, CallbackHub.DeviceCallback callback) {
		return downloadFile("ephemeris.bin", "ephemeris_fail.txt", pDataBuffer, nDataSize, 0, callback);
	}

	/**
	 * Downloads the almanac over the network and passes non-empty data to applyAlmanacBytes.
	 */
	private void startAlmanacDownload() {
		if (networkService != null) {
			networkService.startDownloadAlmanac(new FileDownloader.ProgressListener() {
				@Override
				public void onProgress(long progress) {

				}

				@Override
				public void onComplete(byte[] almanac) {
					if (almanac != null && almanac.length > 0) {
						Logger.debug(ephemerisLogTag, "Almanac download succeeded, len " + almanac.length);
						applyAlmanacBytes(almanac);
					}
				}
			});
		}
	}

	/**
	 * For GoGPS and family D models, starts an almanac refresh when 14100 s (235 minutes) or more
	 * have passed since the last update. When no ephemeris transfer is running afterwards, the
	 * link drops to low power for 30000 ms.
	 */
	private void checkAlmanacDue() {
		if ((AppUtils.isGoGpsFamily() || AppUtils.isFamilyD()) && !mEphemerisDownloading) {
			Logger.enableTag(ephemerisLogTag);
			long lastUpdate = ClingSharedPreferenceUtil.getInstance().getEphemerisLastUpdate();
			long elapsed = DateUtil.currentTimeSeconds() - lastUpdate;
			Logger.debug(ephemerisLogTag, "checkAlmanac: elapsed: %d, due: %d", elapsed, 14100L);
			if (elapsed >= 14100L) {
				Logger.debug(ephemerisLogTag, "checkAlmanac: time elapsed due time, updating now");

				mEphemerisDownloading = true;
				startAlmanacDownload();
			} else {
				mEphemerisDownloading = false;
			}
		}

		if (!mEphemerisDownloading) {
			requestLowPowerConnection(30000L);
		}
	}

	public void jresActivityUpdateRawData(PERIPHERAL_STREAMING_DATA streamingData) {
	}

	/**
	 * Commits pending minutes, clears the busy flag, stores the totals and broadcasts them. The
	 * disk is formatted when formatting is enabled, isDiskFormatDue is false for the pending
	 * device, no minute files remain and the model is not GoGPS. With no minute files left the
	 * almanac is checked; otherwise device info is reloaded, except on family C.
	 */
	public void jresActivityDailyUpdated(PERIPHERAL_STREAMING_DAY_TOTAL streamingDayTotal) {
		Logger.debug(logTag, "jresActivityDailyUpdated() entered, dayTotal: "+streamingDayTotal.toString());

		commitActivities();
		minuteCommitBusy = false;
		saveDayTotalStreaming(streamingDayTotal);
		sendHandlerMessage(1000);

		if (AppUtils.isDiskFormatEnabled() && !ClingSharedPreferenceUtil.getInstance()
				.isDiskFormatDue(SessionState.getInstance().pendingCode) && (deviceInfo.minuteFileNum < 1) && AppUtils.isGoGpsFamily() == false) {
			Logger.debug(logTag, "jresActivityDailyUpdated: send format disk command now");
			formatDisk();
		}

		if (deviceInfo.minuteFileNum < 1) {
			checkAlmanacDue();
		} else if (!AppUtils.isFamilyC()) {
			loadDeviceInfo();
		}
	}

	/**
	 * Records the pending device code as the last format, which isDiskFormatDue reads.
	 */
	public void formatDisk() {
		if (bleControl != null) {
			Logger.debug(logTag, "send formatdisk command");
			bleControl.cwsFormatDisk();
			ClingSharedPreferenceUtil.getInstance().saveLastDiskFormat
					(SessionState.getInstance().pendingCode);
		}
	}

	public void setCommLocListener(LocationNameProvider locListener) {
		locationNameProvider = locListener;
	}

	/**
	 * Only while connected; the old or new reminder protocol is chosen by isNewReminderProtocol.
	 */
	public void sendUserReminder() {
		if (!isBleConnected()) {
			return;
		}

		if(AppUtils.isNewReminderProtocol() == false ) {
			bleControl.cwsSendUserReminder();
		} else {
			bleControl.cwsSendNewUserReminder();
		}

		 Logger.debug(logTag, "REMINDER: update reminder now...");
	}

	/**
	 * Writes each active reminder into consecutive slots from 0 with the old or new protocol; null
	 * entries are skipped without using a slot. With no active reminders, all reminders are
	 * cleared.
	 */
	public void setPeripheralUserReminderInfo() {
		if (bleControl == null && !isBleConnected()) {
			return;
		}
		ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT> arrPurc = ClingDatabase.getInstance().getActiveReminders(true);
		if ((arrPurc != null) && (arrPurc.size() > 0)) {
			int nRemindIndex = 0;
			for (PERIPHERAL_USER_REMINDER_CONTEXT purc : arrPurc) {
				if (purc != null) {
					if( AppUtils.isNewReminderProtocol() == false ) {
						Logger.debug(logTag, "set old reminder protocol" );
						bleControl.cwsSetUserReminder(purc, nRemindIndex, true);
					} else {
						Logger.debug(logTag, "set new reminder protocol" );
						bleControl.cwsSetNewUserReminder(purc, nRemindIndex, true);
					}
					nRemindIndex++;
					Logger.debug(logTag, "REMINDER: set reminder: (%d:%02d, 0x%x, %b, %b)", purc.hour, purc.minute, purc.weekday, purc.isOclockAlarm, purc.isEnable);
				}
			}
		} else { // clear all reminders
			Logger.debug(logTag, "REMINDER: clear all reminders");
			if( AppUtils.isNewReminderProtocol() == false ) {
				Logger.debug(logTag, "clear old reminder protocol" );
				bleControl.cwsClearUserReminders();
			} else {
				Logger.debug(logTag, "clear new reminder protocol" );
				bleControl.cwsClearNewUserReminders();
			}
		}
	}

	public void setOclockAlarm() {
	}

	/**
	 * Pushes phone settings in order: weather, reminders, streaming mode, alarm, device config
	 * from the real profile, language, user profile and pill reminders. Skipped entirely while a
	 * transfer runs.
	 */
	private void downloadPhoneSettings() {
		Logger.debug(logTag, "downloadPhoneSetting() entered.");

		if (!isDownloading()) {
			 /// upload weather info
			setPeripheralWeatherInfo(SessionState.getInstance().weatherList);
			// upload user reminder
			setPeripheralUserReminderInfo();
			// set streaming mode
			bleControl.cwsEnableStreamingMode(true);

			// enable one clock alarm
			setOclockAlarm();
			// upload phone settings
			setDeviceCfgCtx(false); /// no prewrite
			updateLanguageType(SessionState.getInstance().getCachedInfo().deviceConfig.languageCode);
			// set user profile
			updateUserProfile();
			// set pill reminder info
			setPillReminderInfo();
		}
	}

	public void clearPillReminder() {
		Logger.debug(logTag, "clearPillReminder entered");
		if (isBleConnected() == true) {
			bleControl.cwsClearPillReminders();
		}
	}

	public void sendPillReminderInfo() {
		if (isBleConnected() == true) {
			bleControl.cwsSendPillReminder();
		}
	}

	/**
	 * Writes each stored reminder into slot i with its hour, minute, weekday and local id; pill
	 * confirmations later look up that local id. An empty table clears the device's pill
	 * reminders, which happens only while connected.
	 */
	public void setPillReminderInfo() {
		ArrayList<PillReminderModel> list = MedicineRemindDao.setupTableName().findAll();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				PillReminderModel prm = list.get(i);
				PERIPHERAL_PILL_REMINDER_CONTEXT pillReminder = new PERIPHERAL_PILL_REMINDER_CONTEXT();
				pillReminder.hour = prm.getHour();
				pillReminder.minute = prm.getMinute();
				pillReminder.weekday = prm.getWeekday();
				pillReminder.reminderId = prm.getLocalId();
				bleControl.cwsSetPillReminder(pillReminder, i, true);
			}
		} else {
			clearPillReminder();
		}
	}

	/**
	 * Caches the list in the session and writes entry i to forecast slot i; null or empty lists
	 * send nothing.
	 */
	public void setPeripheralWeatherInfo(ArrayList<PERIPHERAL_WEATHER_DATA> weatherList) {
		Logger.debug(logTag,"setPeripheralWeatherInfo entered.");
		if (bleControl != null && weatherList != null && weatherList.size() > 0) {
			Logger.debug(logTag, "setPeripheralWeatherInfo: weather info ready.");
			SessionState.getInstance().weatherList = weatherList;
			PERIPHERAL_WEATHER_DATA weatherData;
			for (int i = 0; i < weatherList.size(); i++) {
				weatherData = weatherList.get(i);
				bleControl.cwsUpdateWeatherForecast(weatherData, i);

			}
		} else {
			Logger.debug(logTag, "setPeripheralWeatherInfo: weather info NULL.");

		}
	}

	public void sendWeatherDirectly() {
		if (bleControl != null) {
			bleControl.cwsSendWeather();

		}
	}

	public void setSmartNotificationDirectly() {
		if (bleControl != null) {
			bleControl.cwsSetSmartNotificationMode(true);
		}
	}

	/**
	 * prewrite chooses the secondary profile instead of the cached one.
	 */
	public void setDeviceCfgCtx(boolean prewrite) {
		MemberDetail upm;
		if (prewrite) {
			Logger.debug(logTag, "Using prewrite profile");
			upm = SessionState.getInstance().getSecondaryInfo();
		} else {
			Logger.debug(logTag, "Using real profile");
			upm = SessionState.getInstance().getCachedInfo();
		}

		setDeviceCfgCtx(upm.deviceConfig);
	}

	/**
	 * Turns app settings into the device config. Intervals go from minutes to ms (5 becomes
	 * 300000), 0/non-zero flags become booleans, press-and-hold is split by its 1 s or 3 s
	 * interval, and idle-alert fields are zeroed when disabled. The city name falls back from city
	 * to province to address, with the province word removed. Its length is the byte count in the
	 * default charset, so multibyte characters count more than once.
	 */
	public void setDeviceCfgCtx(DeviceConfig device) {
		if (device != null && bleControl != null) {
			PERIPHERAL_DEVICE_CONFIG_CONTEXT devconfig = new PERIPHERAL_DEVICE_CONFIG_CONTEXT();
			devconfig.PPGDayIntervalMilliSec = device.hrDayInterval * 60 * 1000; // minutes -> milliseconds
			devconfig.PPGNightIntervalMilliSec = device.hrNightInterval * 60 * 1000; // minutes -> milliseconds
			devconfig.SkinTempDayIntervalMilliSec = device.tempDayInterval * 60 * 1000; // minutes -> milliseconds
			devconfig.SkinTempNightIntervalMilliSec = device.tempNightInterval * 60 * 1000; // minutes -> milliseconds
			devconfig.bUIScreenActivateWristFlip = device.actFlip == 0 ? false: true;
			devconfig.bUIScreenActivatePressHold1s = device.actHold == 0 ? false: device.actHoldInterval == 1;
			devconfig.bUIScreenActivatePressHold3s = device.actHold == 0 ? false: device.actHoldInterval == 3;
			devconfig.bUIScreenTapping =device.actTap == 0 ? false: true;
			devconfig.bUINavigationTapping = device.navTap == 0 ? false: true;
			devconfig.bUINavigationWristShaking = device.navShake == 0 ? false: true;
			devconfig.idleAlertTimeInMinutes = device.idleAlertEnabled == 0 ? 0 : device.idleAlertInterval; // idle alertive interval
			devconfig.idleAlertTimeStart = device.idleAlertEnabled ==0 ? 0 : device.idleAlertStart; // idle alert start time
			devconfig.idleAlertTimeEnd = device.idleAlertEnabled == 0 ? 0 : device.idleAlertEnd; // idle alert end time
			devconfig.screenOnTimeGeneral = device.offNormal;
			devconfig.screenOnTimeHeartRate = device.offHr;
			devconfig.sleepSensitivity = device.sleepSense;
			devconfig.stepSensitivity = device.stepSense;
			devconfig.bReminderOffWeekends = device.weekendAlarm==0 ? false: true;
			devconfig.vocSampleRate = device.vocSense;
			devconfig.alcoholSensitivity = device.alcoholSense;
			ClingSharedPreferenceUtil csp = ClingSharedPreferenceUtil.getInstance();
			String strCityname = csp.getLastCityName();
			if (TextUtils.isEmpty(strCityname)) {
				strCityname = csp.getLastProvinceName();
			}

			if (TextUtils.isEmpty(strCityname)) {
				strCityname = csp.getLastAbbrAddress();
			}

			if (!TextUtils.isEmpty(strCityname)) {
				strCityname = strCityname.replaceAll("省","").replaceAll("Province","").replaceAll("province","");
			}

			devconfig.cityname = strCityname;
			if(strCityname != null)	devconfig.cityname_len = strCityname.getBytes().length;
			else devconfig.cityname_len = 0;
			devconfig.hrbroadcast = device.hrBroadcast;
			Logger.debug(logTag, String.format("set device config: PPGDay:%d, ppgnight:%d, skinday:%d, skinnight:%d, actflipen:%b, actHold1s:%b, acthold3s:%b, acttap:%b, navtap:%b, navshake:%b, idleAlert:%d, idleAlertStart: %d, idleAlertEnd: %d, screenOnGeneral: %d, screenOnHeartRate: %d, sleepSensitivity: %d, stepSensitivity: %d, reminderOffWeekends: %b,vocSampleRate: %d, alcoholSensitivity: %d, cityname_len: %d, cityname: %s, hrbroadcast: %d",
					devconfig.PPGDayIntervalMilliSec, devconfig.PPGNightIntervalMilliSec,
					devconfig.SkinTempDayIntervalMilliSec, devconfig.SkinTempNightIntervalMilliSec,
					devconfig.bUIScreenActivateWristFlip, devconfig.bUIScreenActivatePressHold1s,
					devconfig.bUIScreenActivatePressHold3s, devconfig.bUIScreenTapping,devconfig.bUINavigationTapping,
					devconfig.bUINavigationWristShaking, devconfig.idleAlertTimeInMinutes, devconfig.idleAlertTimeStart, devconfig.idleAlertTimeEnd,
					devconfig.screenOnTimeGeneral,devconfig.screenOnTimeHeartRate,devconfig.sleepSensitivity,devconfig.stepSensitivity,
					devconfig.bReminderOffWeekends,devconfig.vocSampleRate,devconfig.alcoholSensitivity, devconfig.cityname_len, devconfig.cityname, devconfig.hrbroadcast));
			Logger.debug(logTag, "setDeviceCfgCtx is: "+devconfig.toString());

			 bleControl.cwsConfigureDevice(devconfig);
		}
	}

	public void setUserProfileDirectly(){
		// Both profile paths below are gated by isProfileSyncEnabled.
		if (AppUtils.isProfileSyncEnabled()	&& bleControl != null) {

			bleControl.cwsSetUserProfileDirectly();
		}
	}

	public void setLanguageTypeDirectly(){
		if (AppUtils.isSmartContentEnabled() && bleControl != null) {

			bleControl.cwsSetLanguageTypeDirectly();
		}
	}

	/**
	 * Language codes 0, 1 and others are logged as en, zh_cn and zh_tw. The cached profile is
	 * updated only when the command is sent.
	 */
	public void updateLanguageType(int language_code) {
		if (AppUtils.isSmartContentEnabled() && bleControl != null) {
			Logger.debug(logTag, "updateLanguageType: %s",
					language_code == 0 ? "en" : language_code==1 ? "zh_cn" : "zh_tw");
			bleControl.cwsSetLanguageType(language_code);
			SessionState.getInstance().getCachedInfo().deviceConfig.languageCode = language_code;
		}
	}

	public void updateUserProfile(int height, int weight, int stride) {
		if (AppUtils.isProfileSyncEnabled()) {
			Logger.debug(logTag, "updateUserProfile(old): height=%d, weight=%d, stride=%d", height, weight, stride);

			if (bleControl != null) {
				bleControl.cwsUpdateUserProfile(height, weight, stride);
			}
		}
	}

	public void updateUserProfile() {
		if (AppUtils.isProfileSyncEnabled()
				&& bleControl != null) {
			final MemberDetail upm = SessionState.getInstance().getCachedInfo();
			PERIPHERAL_USER_PROFILE userProfile = new PERIPHERAL_USER_PROFILE(upm);
			Logger.debug(logTag, "updateUserProfile(): "+userProfile.toString());
			updateUserProfile(userProfile);
		}
	}

	public void updateUserProfile(PERIPHERAL_USER_PROFILE userProfile) {
		if (AppUtils.isProfileSyncEnabled()) {
			Logger.debug(logTag, "updateUserProfile(pep): " + userProfile.toString());

			if (bleControl != null) {
				bleControl.cwsUpdateUserProfileCfg(userProfile);
			}
		}
	}

	/**
	 * Returns 1 without trying when disconnected.
	 */
	public int updatePeripheralFirmware(byte[] pDataBuffer, int nDataSize) {
		if (bleControl != null && isBleConnected()) {
			return updatePeripheralFirmwareNow(pDataBuffer, nDataSize);
		}
		return 1;
	}

	/**
	 * Starts a firmware transfer: marks it running, resets the code-3 retry and sets the ephemeris
	 * time to 0. A non-zero result drops to low power; 3 is reported as a timeout and any other
	 * value as error code 1. Returns bleControl's result, or 1 when disconnected.
	 */
	public int updatePeripheralFirmwareNow(byte[] pDataBuffer, int nDataSize) {
		int ret = 1;

		if (bleControl != null && isBleConnected()) {
			Logger.debug(logTag, "start firmware upgrade");
             if( AppUtils.needsFileReload() == true ) {
                 requestHighConnectionPriority();
             }

			transferIndex = 0;
			mFirmwareDownloading = true;
			firmwareUnbindRetries = 0;

			ret = bleControl.cwsUpdatePeripheralFirmware(
					pDataBuffer, nDataSize);
			saveLastSyncTime(0); // force synchronization after firmware updating stopped
			Logger.debug(logTag, "updatePeripheralFirmware result is: " + ret);
			if (ret != 0) {
				requestLowPowerConnection(30000L);

				if(3 == ret)
				{
					if (commCallback != null) {
						commCallback.onFirmwareUpgradeTimeout();
					}
				}
				else {
					if (commCallback != null) {
						commCallback.onErrorCode(1);
					}
				}
			}
		}

		return ret;
	}

	/**
	 * On success, models needing a file reload get two high-priority requests, separated by 2 s
	 * and followed by 100 ms, which blocks the calling thread for about 2.1 s. Failure, including
	 * a missing bleControl, reports error code 1.
	 */
	public int setFirmwareParams( byte[] pDataBuffer, int nDataSize) {
		Logger.debug(logTag, "setFirmwareParams entered. length=%d", nDataSize);
		int ret = 1;

		if (bleControl != null) {
			Logger.debug(logTag, "call cwsSetFirmwareParams");
			mFirmwareDownloading = true;
			transferIndex = 0;
			ret = bleControl.cwsSetFirmwareParams(
					pDataBuffer, nDataSize);
		}

		if (ret != 0) {
			Logger.debug(logTag, "setFirmwareParams error: %d", ret);
			if (commCallback != null) {
				commCallback.onErrorCode(1);
			}
		}
		else
		{
		    if( AppUtils.needsFileReload() == true ) {
			requestHighConnectionPriority();
			sleepMillis(2000L);
			requestHighConnectionPriority();
			sleepMillis(100L);
		    }
		}
		return ret;
	}

	/**
	 * Resets the transfer index before passing the state to bleControl.
	 */
	public void setFirmwareUpgradeState(int state) {
		Logger.debug(logTag, "setFirmwareUpgradeState: new state = %d", state);
		if (bleControl != null) {
			transferIndex = 0;
			bleControl.cwsSetFirmwareUpgradeState(state);
		}
	}

	/**
	 * Returns 0 when disconnected.
	 */
	public int getFirmwareUpgradeState() {
		if (bleControl != null && isBleConnected()) {
			return bleControl.cwsGetFirmwareUpgradeState();
		}
		return 0;
	}

	/**
	 * Marks a commit as pending even when the load is skipped. The load runs only without a GPS
	 * wait or a transfer, and raises connection priority before the reload.
	 */
	public void loadDeviceData() {
		pendingMinuteCommit = true;
		synchronized(gpsWaitFlag) {
			Logger.debug(logTag, "loadDeviceData: gps: "+gpsWaitFlag);
			if (!gpsWaitFlag) {
				Logger.debug(logTag, "loadDeviceData: file downloading: "+isDownloading());
				if (!isDownloading()) {
                    pendingLoad = true;
                    requestHighConnectionPriority();
					scheduleExistingGattCheck();
				}
			}
		}

	}

	/**
	 * Set when a load starts.
	 */
	private static boolean pendingLoad = false;

	/**
	 * Skipped during a transfer or a GPS wait.
	 */
	public void loadDeviceInfo() {
		if (bleControl != null && !isDownloading()) {
			synchronized (gpsWaitFlag) {
				if (!gpsWaitFlag) {
					Logger.debug(logTag, "loading device info now");
					bleControl.cwsLoadDeviceInfo();
				}
			}
		}
	}

	public boolean isStreamingThreadStoped() {
		return streamingStopped;
	}

	/**
	 * Sets the flag the loop checks, so the thread ends after its current sleep, and turns
	 * streaming off at once.
	 */
	public void stopStreamingMode() {
		streamingStopped = true;
		if (bleControl != null) {
			bleControl.cwsEnableStreamingMode(false);
		}
	}

	public void startStreamingMode() {
		if (streamingStopped) {
			streamingStopped = false;
			streamingThread = new Thread(streamingRunnable);
			streamingThread.start();
		}
	}

	public void stopStreamingMode_V2() {
		streamingStopped = true;
		if (bleControl != null) {
			bleControl.cwsSetStreamingMode(false);
		}
	}

	public void startStreamingMode_V2() {
		if (streamingStopped) {
			streamingStopped = false;
			streamingThread = new Thread(streamingRunnableV2);
			streamingThread.start();
		}
	}

	/**
	 * Stores the settings and sends the resulting capability mask straight away.
	 */
	public void setDeviceNotification(NotificationConfig devnot) {
		smartNotificationConfig = devnot;
		setSmartNotificationCapability();
	}

	/**
	 * Packs the three flags into one mask: (social + 4·missedCall + 8·incomingCall) · 128, which
	 * puts social at bit 7, missed call at bit 9 and incoming call at bit 10 for 0/1 flags.
	 * Example: all three on give 1664 (0x680).
	 */
	public void setSmartNotificationCapability() {
		NotificationConfig devnot = smartNotificationConfig;
		if (devnot == null) {
			devnot = SessionState.getInstance().getCachedInfo().devicePush;
		}

		Logger.debug(logTag, "devnot.incomingcall %d, devnot.missedcall %d, devnot.social %d", devnot.incomingCall, devnot.missedCall, devnot.social);

		short incoming = (short) ((short) devnot.incomingCall * 2);
		short missedcall = (short) ((short) ((short) (devnot.missedCall + incoming) * 2) * 2);
		short capability = (short) ((short) ((short) ((short) ((short) ((short) ((short) ((short) (devnot.social + missedcall) * 2) * 2) * 2) * 2)
				* 2) * 2) * 2);
        if (bleControl != null) {
        	Logger.debug(logTag, "mBleCtrl != null is in");
			bleControl.cwsSetANCSCapability(true, capability);
        }
	}

	/**************************** Jni call *****************************/

	public void sendCommand(int cmd, byte[] pData, int size) {
		if (bleControl != null) {
			bleControl.cwsSendCommand(cmd, pData, size);
		}
	}

	/**
	 * Only while connected.
	 */
	public void setupDeviceDirectly(){
		if(isBleConnected()){
			bleControl.cwsSetupDevice();
		}
	}

	@Deprecated
	public void sendGoGPSDownStreamData() {
		if (bleControl != null && (AppUtils.isGoGpsFamily() || AppUtils.isFamilyD()) && isBleConnected()) {
			bleControl.cwsSendGoGPSDownStreamData();
		}
	}

	/**
	 * Sent only for values in 1–255, on GoGPS, A or D models, while connected.
	 */
	public void setGoGPSBloodPressureCalibrationData(int highpress, int lowpress) {
		if (bleControl != null) {
			if (AppUtils.isGoGpsFamily() || AppUtils.isFamilyA() || AppUtils.isFamilyD()) {
				if(highpress >0 && highpress <=255 && lowpress >0 && lowpress <=255){
					if (isBleConnected()) {
						bleControl.cwsSetGoGPSBloodPressureCalibration(highpress,lowpress);
					}
				}

			}
		}
	}

	public void sendBloodPressureCalibrationDirectly() {
		if (bleControl != null) {
			if (AppUtils.isGoGpsFamily() || AppUtils.isFamilyA()|| AppUtils.isFamilyD()) {
				if (isBleConnected()) {
					bleControl.cwsSendGoGPSBloodPressureCalibration();
				}
			}
		}
	}

	/**
	 * Data whose checksumsize exceeds 64 is rejected before the connection check.
	 */
	@Deprecated
	public void setGoGPSDownStreamData(Context context,
			PERIPHERAL_GOGPS_DOWNSTREAMDATA goGPSDownStreamData) {
		if (bleControl != null && (AppUtils.isGoGpsFamily() || AppUtils.isFamilyD()) ) {
			if (goGPSDownStreamData.checksumsize > 64) {
				return;
			}else if (isBleConnected()) {
				bleControl.cwsSetGoGPSDownStreamData(goGPSDownStreamData);
			}
		}

	}

	public void sendFinanceCommand(byte[] pData, int size) {
		if (bleControl != null) {
			bleControl.cwsSendFinanceCommand(pData, size);
		}
	}

	/**
	 * computeSleepStates passes arrays of exactly size elements and reads one result per minute
	 * from sleepOutput.
	 */
	public static void clingSleepAlg(
            int[] activityData, int[] walkData, int[] workoutData, int[] heartRateData, boolean hrCalcEnabled,
            int[] sleepOutput, int size) {

		Logger.debug(logTag, "calling sleep alg: "+size);
		bleControl.cwsSleepAlg(activityData, walkData, workoutData, heartRateData, hrCalcEnabled, sleepOutput, size);
	}

	/**
	 * Saves and uploads the tracking record when the disconnect alarm is on or the upload is
	 * forced.
	 */
	@Override
	protected void onTrackingRecordSaved(LocationRecord rec) {
		if (AppUtils.isDisconnectAlarmOn() || mForceAlarmUpload) {
			final ClingDatabase db = ClingDatabase.getInstance();
			db.saveBleStateWithFlag(db.getWritableDatabase(), rec, false);
			if (networkService != null) {
				networkService.uploadAlarmConnectionStatus(rec, networkCallback);
			}
		}
	}

	/**
	 * Without an id suffix in preferences, both the id and the MAC come from the current user's
	 * binding row; otherwise the address stored for that id is looked up.
	 */
	public void getBluetoothAddress() {
		String clingId = ClingSharedPreferenceUtil.getInstance().getClingIdSuffix();
		if (TextUtils.isEmpty(clingId)) {
			clingId = ClingBindDao.getInstance().getClingId(SessionState.getInstance().getSettingValue());
			mBluetoothDeviceAddress = ClingBindDao.getInstance().getMac(SessionState.getInstance().getSettingValue());
		} else if (clingId != null) {
			mBluetoothDeviceAddress = ClingSharedPreferenceUtil.getInstance().findBleDeviceAddress(clingId);
		}
		Logger.debug(logTag, "try to find device directly: " + clingId + " " + mBluetoothDeviceAddress);
	}

	/**
	 * Null when disconnected.
	 */
	public String getPeripheralMacAddress() {
		return isBleConnected() ? mBluetoothDeviceAddress : null;
	}

	/**
	 * Maps registration states 2–15 to 10–100 percent (for example 7 gives 55) while binding state
	 * is not 3. Bound or disconnected devices give 0. Logs only when both states change.
	 */
	public int getRegistrationPercent() {
		int percent = 0;
		if (isBleConnected()) {
			int bindingState = bleControl.cwsGetBindingState();
			int regState = bleControl.cwsGgetRegisterationState();
			if (lastBindingState != bindingState && lastRegState != regState) {
				Logger.debug(logTag, String.format("Binding state=%d, reg state=%d", bindingState, regState));
				lastBindingState = bindingState;
				lastRegState = regState;
			}
			if (bindingState != 3) {
				switch (regState) {
					case 2:
						percent = 10;
						break;
					case 3:
						percent = 20;
						break;
					case 4:
						percent = 30;
						break;
					case 5:
						percent = 40;
						break;
					case 6:
						percent = 50;
						break;
					case 7:
						percent = 55;
						break;
					case 8:
						percent = 60;
						break;
					case 9:
						percent = 65;
						break;
					case 10:
						percent = 70;
						break;
					case 11:
						percent = 80;
						break;
					case 12:
						percent = 85;
						break;
					case 13:
						percent = 90;
						break;
					case 14:
						percent = 95;
						break;
					case 15:
						percent = 100;
						break;
					default:
						break;
				}
			}
		}
		return percent;
	}

	/**
	 * Commits queued minutes first so they are saved before the link drops, then forgets the
	 * device and disconnects.
	 */
	public void resetBle() {
		commitAllMinData(3);
		stopAutoConnecting();
		setRegisteredDeviceID(null);
		stopLeScanDevice();
		setmRegDeviceInfo(null);
		disconnectBleDevice();
	}

	/**
	 * Updates the field, preferences (the string "null" when clearing), the session device name
	 * and the default name used for reconnecting, all together.
	 */
	public void setRegisteredDeviceID(String deviceId) {
		registeredDeviceId = deviceId;
		ClingSharedPreferenceUtil csp = ClingSharedPreferenceUtil.getInstance();
		if (deviceId != null) {
			csp.setClingId(deviceId);
		} else {
			csp.setClingId("null");
		}
		SessionState.getInstance().deviceName = deviceId;
		mstrTriedToConnectDeviceName = buildDefaultDeviceName();
	}

	public void setSdkUserId(int userId) {
		sdkUserId = userId;
		Logger.debug(logTag, "setSdkUserId() mnSDKUserId is " + sdkUserId);
	}

	/**
	 * With a known address it reconnects at once. Otherwise it looks up the address by "<prefix>
	 * <id>" and caches it when longer than 12 characters. If nothing is found, it flags a
	 * background scan and sends message 1013 instead of reconnecting.
	 */
	public void tryToConnectDevice() {
		if (mBluetoothDeviceAddress != null) {
			Logger.debug(logTag, "Connect device directly: " + mBluetoothDeviceAddress);
		} else {
			if (registeredDeviceId != null) {
				String deviceName = AppUtils.getDevicePrefix() + " " + registeredDeviceId;
				mBluetoothDeviceAddress = getDeviceAddressByName(deviceName);
				if (mBluetoothDeviceAddress != null && mBluetoothDeviceAddress.length() > 12) {
					ClingSharedPreferenceUtil.getInstance().addBleDeviceAddress(deviceName, mBluetoothDeviceAddress);
				}
				Logger.debug(logTag, "regdevid: " + deviceName);
			}
			if (mBluetoothDeviceAddress == null) {
				synchronized (mbBackgroundScanPending) {
					mbBackgroundScanPending = true;
				}
				mainHandler.sendMessage(mainHandler.obtainMessage(1013));
				return;
			}
			Logger.debug(logTag, "connect device from found list: " + registeredDeviceId);
		}
		startReconnectingThread();
	}

	/**
	 * Forwarded only on models that support caller info.
	 */
	public void updatePhoneCallerInfo(String name, String number) {
		if (AppUtils.isCallerInfoSupported()) {
			if (bleControl != null) {
				bleControl.cwsUpdatePhoneCallerInfo(name, number);
			}
		}
	}

	/**
	 * Same gate as updatePhoneCallerInfo.
	 */
	public void updateSmsInfo(String name, String content) {
		if (AppUtils.isCallerInfoSupported()) {
			if (bleControl != null) {
				bleControl.cwsUpdateSmsInfo(name, content);
			}
		}
	}

}
