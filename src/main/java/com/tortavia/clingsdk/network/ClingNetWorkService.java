/*
 * Runs as an Android bound service that carries the app's calls to the Cling backend and moves
 * device data to and from it. Named requests wait in a bounded queue: startNetworkAccess maps the
 * head's name to an endpoint, signs and wraps its JSON parameters, and requestRunnable posts them
 * on a worker thread. The reply is stored in the database and session singletons, the head is
 * removed, the next request is started, and only then is the caller's callback run. Two more
 * queues run raw posts and file downloads, each as a chain of short-lived threads. The
 * minute-data, daily-total and sports uploads call themselves again from the reply handler until
 * the stored upload times catch up with the database.
 */
package com.tortavia.clingsdk.network;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.model.ActivitySummary;
import com.tortavia.clingsdk.model.Contact;
import com.tortavia.clingsdk.model.DailyGoals;
import com.tortavia.clingsdk.model.DailyHealthData;
import com.tortavia.clingsdk.model.FirmwareInfo;
import com.tortavia.clingsdk.model.HealthIndexModel;
import com.tortavia.clingsdk.model.LocationRecord;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.RecordList;
import com.tortavia.clingsdk.model.ServerInfo;
import com.tortavia.clingsdk.model.TimedLevel;
import com.tortavia.clingsdk.model.ValueModel;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.ClingBaseService;
import com.tortavia.clingsdk.util.ClingBindDao;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.DailyGoalDao;
import com.tortavia.clingsdk.util.DateUtil;
import com.tortavia.clingsdk.util.ImageThumbnailUtil;
import com.tortavia.clingsdk.util.Logger;
import com.tortavia.clingsdk.util.MinuteDataComparator;
import com.tortavia.clingsdk.util.RsaEncryptor;
import com.tortavia.clingsdk.util.SessionState;
import com.tortavia.clingsdk.util.UserLoginDao;
import com.tortavia.clingsdk.util.JsonUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.NonRepeatableRequestException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/************************
 * **********************
 * put all network interface fun in sdk
 * *********************
 **********************/
@SuppressLint("DefaultLocale") public class ClingNetWorkService extends ClingBaseService
{
	/**
	 * Both are created in onCreate. The Handler is tied to the looper of the thread that runs
	 * onCreate, so retries scheduled by shouldRetryRequest call start() on that thread after the
	 * delay.
	 */
	private Handler retryHandler;
	private Runnable retryRunnable;
	/**
	 * Timeouts in milliseconds. requestRunnable uses 180 s for auth/email/login, 60 s for
	 * file/picture/upload and 30 s for every other queued POST.
	 */
	public static final int NETWORK_TIMEOUT_LONG = 60 * 1000;
	public static final int NETWORK_TIMEOUT_SHORT = 30 * 1000;
	public static final int NETWORK_TIMEOUT_LOGIN = 180 * 1000;
	
	/**
	 * Broadcast actions sent with sendBroadcast. Receivers match on the exact string value, so
	 * changing a value breaks listeners even if the constant name stays the same.
	 */
	public static final String ACTION_NETWORK_FINISH_UPLOAD_DAYTOTOAL = "com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_FINISH_UPLOAD_DAYTOTOAL";
	public static final String ACTION_NETWORK_FINISH_UPLOAD_MINUTEDATA = "com.tortavia.cling.network.CLingNetWorkService.ACTION_NETHELPER_FINISH_UPLOAD_MINUTEDATA";
	public static final String ACTION_NETWORK_DOMAIN_IP_NAME = "com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_DOMAIN_IP_NAME";
	/**
	 * Extra keys on the ACTION_NETWORK_DOMAIN_IP_NAME broadcast built by sendDomainIpBroadcast.
	 */
	public static final String KEY_BROADCAST_DOMAIN_NAME = "domain";
	public static final String KEY_BROADCAST_IP_ADDRESS = "ipaddr";
	public static final String ACTION_NETWORK_DAYTOTALDATA_UPLOADING = "com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_DAYTOTALDATA_UPLOADING";
	/**
	 * Extra carried by the uploading-progress broadcasts; it holds the timestamp, in seconds, that
	 * is being uploaded.
	 */
	public static final String KEY_BROADCAST_TIMESTAMP = "timestamp";
	public static final String ACTION_NETWORK_MINUTEDATA_UPLOADING = "com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_MINUTEDATA_UPLOADING";
	public static final String ACTION_GET_NETWORK_DOMAIN_FAILED = "com.tortavia.cling.network.CLingNetWorkService.ACTION_GET_NETWORK_DOMAIN_FAILED";
	public static final String ACTION_NETWORK_APK_DOWNLOADED = "com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_APK_DOWNLOADED";
	public static final String ACTION_NETWORK_LOGOUT = "com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_POST_LOGOUT";
	
	private static final String TAG = "ClingNetWorkService";
	/**
	 * Capacity of each of the three queues. When 64 requests are already waiting, offer returns
	 * false and addRequest drops the new request without calling its callback.
	 */
	private final int maxQueueSize = 64;
	/**
	 * Named API requests. The head stays in the queue while its POST is in flight and is removed
	 * only when its reply or failure is handled, so peek() always returns the request being
	 * served.
	 */
	private ArrayBlockingQueue<NetworkRequest> requestQueue = null;
	/**
	 * Raw POST requests addressed by filePath; addSimpleRequest refuses a second entry with the
	 * same path.
	 */
	private ArrayBlockingQueue<NetworkRequest> simpleRequestQueue = null;
	/**
	 * File download requests, served one at a time by fileDownloadRunnable.
	 */
	private ArrayBlockingQueue<NetworkRequest> fileDownloadQueue = null;

	/**
	 * End timestamp of the minute-data batch now in flight. doMinuteDatasUpload writes it, and the
	 * data/activity2 success handler commits it to preferences. It is static, so every instance
	 * shares it, and so do getFetchMaxTime and setFetchMaxTime.
	 */
	private static long lastUploadTime;
	
	
	/**
	 * Values for the type argument of doDayTotalDataDownload; they are sent to data/chart/get
	 * unchanged.
	 */
	public static String mDayTotalType_DAY= "day";
	public static String mDayTotalType_MONTH="month";
	public static String mDayTotalType_WEEK ="week";
	public static String mDayTotalType_YEAR ="year";
	
	/**
	 * Static because the static signature method reads them. udid falls back to defaultUdid
	 * whenever it is null, empty or the literal text "null".
	 */
	private static String udid;
	private static String appId;
	private static String appVersionTag;
	private static String signingKey;
	/**
	 * Base address used when AppUtils.useApiServer is set and no cached domain exists. It is read
	 * only in onCreate, so setApiServerAddr must be called before the service is created for the
	 * new value to take effect.
	 */
	private static String apiServerAddr = "http://203.0.113.10/";
	/**
	 * True while an IP and domain lookup is running, so that checkServerDomain does not start a
	 * second lookup. The updateServerAddress thread clears it when it finishes.
	 */
	private static boolean serverDomainChecking;
	private static String defaultUdid = "unknown";
	/**
	 * Holds the last lookup URL built by updateServerAddress.
	 */
	public static String strHongKongUrl;

	/**
	 * Prefix for every endpoint. Endpoints are appended with no separator, so the value must end
	 * with "/". The reply branches in requestRunnable compare requestUrl against the current value
	 * of this field.
	 */
	public static String mServerBaseUrl;
	
	/**
	 * One slot for the POST being sent: startNetworkAccess or the deprecated start fills both
	 * fields and requestRunnable reads them, so only one queued POST can be in flight at a time.
	 * requestBody is set to null once a reply has been read.
	 */
	private String requestUrl, requestBody;
	/**
	 * Shared timeouts read by the GET helpers and by simple requests. requestRunnable overwrites
	 * them for every POST, so the last POST's value carries into later GETs unless setTimeout is
	 * called.
	 */
	private int connectTimeout = NETWORK_TIMEOUT_SHORT, readTimeout = NETWORK_TIMEOUT_SHORT;
	
	/**
	 * The counters are checked before they are incremented, so each upload kind gets up to six
	 * retries. doMinuteDatasUpload resets activityRetryCount and doDayTotalDatasUpload resets
	 * chartRetryCount.
	 */
	private final int maxActivityRetry = 5;
	private int activityRetryCount = 0;
	private int chartRetryCount = 0;
	/**
	 * Orders a minute-data batch by time, so its first and last records can be read from the two
	 * ends of the list.
	 */
	private MinuteDataComparator minuteDataComparator = new MinuteDataComparator();
	
	/**
	 * setUserAgent appends the client name to this prefix; Init gives "Cling_android/java
	 * 1.4/ClingAndroidApp".
	 */
	private final String userAgentPrefix = "Cling_android/java 1.4/";
	private String userAgent = null;
	private final IBinder binder = new LocalBinder();
	/**
	 * DailyDetaildatalengthflag is only cleared here, by the data/getbubble handler, when day data
	 * is missing. DailyTotaldatelengthflag is set true when data/chart/get returns a non-empty
	 * list and false otherwise. Callers read both after their callback runs.
	 */
	public boolean DailyDetaildatalengthflag,DailyTotaldatelengthflag;
	
	/**
	 * Lets a client in the same process that is bound through onBind get this instance and call
	 * its public methods directly.
	 */
	public class LocalBinder extends Binder
	{
		public ClingNetWorkService getService()
		{
			return ClingNetWorkService.this;
		}
	}

	/**
	 * Passes every check to the platform default verifier; httpsGetContent sets it on each HTTPS
	 * connection.
	 */
	private static HostnameVerifier hostnameVerifier = new HostnameVerifier()
	{
		public boolean verify(String s, SSLSession sslSession)
		{
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
		}
	};

	/**
	 * Picks HTTPS or plain HTTP by a case-insensitive check of the scheme. Returns null for an
	 * empty URL, and also when the helper gets a status other than 200.
	 */
	private String fetchContent(String url) throws IOException
	{
		String res = null;
		if (!TextUtils.isEmpty(url))
		{
			if (url.toLowerCase().startsWith("https://"))
				res = httpsGetContent(url);
			else
				res = ClingHttpGet(url);
		}

		return res;
	}

	/**
	 * Every client receives the same binder, and through it the same service instance.
	 */
	@Override public IBinder onBind(Intent arg0)
	{
		Logger.debug(TAG, TAG + " onBind entered.");
		return binder;
	}

	/**
	 * Sets up the device id, base URL, queues, version tag and retry runnable. It must run before
	 * any request method, because addRequest and the other queue methods use the queues created
	 * here.
	 */
	@Override public void onCreate()
	{
		super.onCreate();
		Logger.enableTag(TAG);
		Logger.debug(TAG, TAG + " entered");

		try
		{
			// Any exception from AppUtils.getUdid is swallowed. The check is repeated after the
			// try so the fallback still applies on that path.
			udid = AppUtils.getUdid(this);
			if (udid == null || udid.length() <= 0 || udid.compareToIgnoreCase("null") == 0)
			{
				udid = defaultUdid;
			}
			Logger.debug(TAG, "ClingNetworkservice mUdid is " + udid);
		}
		catch (Exception e)
		{
		}
		if (udid == null || udid.length() <= 0 || udid.compareToIgnoreCase("null") == 0)
		{
			udid = defaultUdid;
		}
		// SDK mode uses a fixed base URL, does no lookup and turns off logging for this tag. Init
		// is skipped here, so userAgent stays null until setUserAgent is called.
		if (AppUtils.sdkEnabled)
		{
			Logger.disableTag(TAG);
			mServerBaseUrl = "http://sdk.example:8062/";
		}
		else
		{
			Init();

			ClingSharedPreferenceUtil cspu = ClingSharedPreferenceUtil.getInstance();
			Logger.debug(TAG, "getLastUpdatedServerDomain 01");
			// A domain cached by an earlier lookup is used directly. rebooted is set true so
			// checkServerDomain does not start a new lookup, and the broadcast carries the same
			// value as both domain and address.
			String cachedServerDomain = cspu.getLastServerDomain();
			if (!TextUtils.isEmpty(cachedServerDomain))
			{
				Logger.debug(TAG, "cspu.getLastUpdatedServerDomain() is " + cachedServerDomain);
				mServerBaseUrl = cachedServerDomain;
				SessionState.getInstance().rebooted = true;
				sendDomainIpBroadcast(mServerBaseUrl, mServerBaseUrl);
			}
			else
			{
				// With no cached domain, a default address is used until checkServerDomain
				// completes a lookup.
				mServerBaseUrl = AppUtils.useApiServer ? apiServerAddr : "http://tpi.example/";
				Logger.debug(TAG, "httpget: check server domain");
			}
		}

		// The queues are created only once per instance; later requests rely on them being
		// non-null.
		if (null == requestQueue)
		{
			requestQueue = new ArrayBlockingQueue<NetworkRequest>(maxQueueSize);
		}

		if (null == simpleRequestQueue)
		{
			simpleRequestQueue = new ArrayBlockingQueue<NetworkRequest>(maxQueueSize);
		}
		if (null == fileDownloadQueue)
		{
			fileDownloadQueue = new ArrayBlockingQueue<NetworkRequest>(maxQueueSize);
		}

		/** save application version signature **/
		PackageManager pm = getPackageManager();
		PackageInfo pi;

		try
		{
			// The tag combines the OS release, versionName ("0" when null) and versionCode. For
			// example, release 9, versionName 2.1 and versionCode 30 give "A9_2.1_30". The tag
			// goes into the signature and the version request field.
			pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null)
			{
				appVersionTag = "A" + android.os.Build.VERSION.RELEASE + "_" + (pi.versionName == null ? "0" : pi.versionName) + "_" + pi.versionCode;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		// Falls back to "Android" when the package lookup fails, so the signature never contains a
		// null tag.
		if (null == appVersionTag || appVersionTag.length() <= 0)
		{
			appVersionTag = "Android";
		}
		// The handler is bound to the looper of the thread running onCreate, so retryRunnable runs
		// there.
		retryHandler = new Handler();
		retryRunnable = new Runnable()
		{
			public void run()
			{
				start();
			}
		};
		Logger.debug(TAG, "Service onCreate");
	}

	@Override public void onDestroy()
	{
		super.onDestroy();
		Logger.debug(TAG, "Service onDestroy");
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		Logger.debug(TAG, "Service onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override public boolean onUnbind(Intent intent)
	{
		return super.onUnbind(intent);
	}

	public void startImageUpload()
	{
	}
	
	/**
	 * Builds the Cling-Pass header value and returns null for a null udid. In SDK mode, labelled
	 * udid, salt, timestamp and app version fields are Base64-encoded without line breaks and then
	 * passed to AppUtils.hashString. Otherwise, the Base64 of the udid and the Base64 of the
	 * decimal timestamp are joined by a separator and hashed. The hash is Base64-encoded without
	 * padding or line breaks and upper-cased in the US locale. applyCommonHeaders sends the same
	 * ts value in Cling-Time.
	 */
	private String buildPassToken(String udid, long timestamp, String appVersion)
	{
		if (udid == null)
			return null;

		String raw;
		if (AppUtils.sdkEnabled)
		{
			String salt = "YOUR_PASS_SALT";
			raw = "udid:" + udid + "#salt:" + salt + "#time:" + timestamp + "#av:" + appVersion;
			return AppUtils.hashString(Base64.encodeToString(raw.getBytes(), Base64.NO_WRAP));
		}
		else
		{
			String hashed = "-YOUR_PASS_SEPARATOR-";
			raw = Base64.encodeToString(udid.getBytes(), Base64.NO_WRAP);
			String base64 = Base64.encodeToString(String.valueOf(timestamp).getBytes(), Base64.NO_WRAP);

			hashed = AppUtils.hashString(raw + hashed + base64);
			return Base64.encodeToString(hashed.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP).toUpperCase(Locale.US);
		}
	}

	/**
	 * Hands the compressed image to PictureUploader along with the device id and version tag. On
	 * success, the head is removed, the next request is started and the retry counter is reset.
	 */
	private void uploadImageBytes(int mode, byte[] bytes, NetworkRequest request)
	{
		try
		{
			PictureUploader.upload(mode, bytes, udid, appVersionTag, request);

			if (requestQueue != null)
			{
				requestQueue.poll();
				start();
			}
			uploadRetryCount = 0;
			return;
		}
		catch (NonRepeatableRequestException e)
		{
			e.printStackTrace();

			// On NonRepeatableRequestException the head is left in place, and the start() at the
			// bottom sends it again. After maxUploadRetries (10) consecutive failures the method
			// returns without calling start().
			uploadRetryCount++;
			if (uploadRetryCount >= maxUploadRetries)
				return;
			Logger.debug(TAG, "upload image retry again");

			// retry upload again
			if (requestQueue == null)
				return;
		}
		catch (Exception e1)
		{
			// Any other failure drops the head and moves on without calling the request's
			// callback.
			e1.printStackTrace();
			if (requestQueue == null)
				return;

			requestQueue.poll();
		}

		start();
	}

	/**
	 * One counter shared by all image uploads; a successful upload resets it to 0.
	 */
	private int uploadRetryCount = 0, maxUploadRetries = 10;

	/**
	 * Sends a progress broadcast carrying a timestamp in seconds under KEY_BROADCAST_TIMESTAMP.
	 */
	private void sendTimestampBroadcast(long timestamp, String action)
	{
		Intent intent = new Intent(action);
		intent.putExtra(KEY_BROADCAST_TIMESTAMP, timestamp);
		sendBroadcast(intent);
	}

	/**
	 * Posts a finished day's totals as a social content entry. It is skipped for null data, for a
	 * beginTime at or below the fixed lower bound, for any day from today onward, when no profile
	 * is cached, or when the autoPostHealthTotal privacy setting is 0.
	 */
	private void uploadDayTotalRecord(DailyHealthData dailyData)
	{
		if (dailyData == null || dailyData.beginTime <= 1388505600L || dailyData.beginTime >= DateUtil.getDayBeginNow()) return;
		MemberDetail publicInfo = SessionState.getInstance().getCachedInfo();
		if (publicInfo == null) return;
		if (publicInfo.privacy.autoPostHealthTotal == 0) return;
		
		try
		{
			Map<String, Object> mapPost = new HashMap<String, Object>();
			mapPost.put("replytoid", -1);
			mapPost.put("type", 1);
			// The title is the month-day label of beginTime, built with "-" as the separator,
			// followed by " Statistics".
			String title = String.format(Locale.US, "%s Statistics", DateUtil.formatMonthDay(dailyData.beginTime, "-"));
			mapPost.put("content", title);
			mapPost.put("time", DateUtil.currentTimeSeconds());
			mapPost.put("userid", publicInfo.memberId);
			mapPost.put("replycommentid", 0);
			mapPost.put("replyuserid", 0);
			mapPost.put("security", 0);
			mapPost.put("todayTotal", dailyData.toMap());
			
			// Queued as sendComment, which startNetworkAccess maps to social/content/submit; that
			// endpoint needs both login tokens.
			addRequest(new NetworkRequest("sendComment", mapPost, null));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Only a requestType 1 entry with a bitmap is compressed: mode 0 gives PNG and any other mode
	 * gives JPEG. Any other head is dropped and the next request is started.
	 */
	private void uploadImageRequest(NetworkRequest ir)
	{
		boolean uploadingImage = ir != null && ir.requestType == 1;
		if (uploadingImage)
		{
			// here do image uploading
			Bitmap bitmap = ir.bitmap;
			int mode = ir.mode;

			if (null != bitmap)
			{
				byte[] bytePic = null;
				if (mode == 0)
					bytePic = AppUtils.compressBitmap(bitmap, Bitmap.CompressFormat.PNG);
				else
					bytePic = AppUtils.compressBitmap(bitmap, Bitmap.CompressFormat.JPEG);

				if (null != bytePic)
					uploadImageBytes(mode, bytePic, ir);
				return;
			}
		}

		requestQueue.poll();
		start();
	}

	/**
	 * Despite the name, it only reports failure: callback.onFailure receives the error object.
	 * File downloads use it when they fail, and it does nothing when there is no callback.
	 */
	private void notifyResult(NetworkRequest or, Object arg0)
	{
		if (or == null || or.callback == null)
			return;

		or.callback.onFailure(or, arg0);
	}

	/**
	 * Reads memberId from the cached profile, so a profile must already be loaded. All values are
	 * sent as strings to data/chart/get. The reply is saved to the database and sets
	 * DailyTotaldatelengthflag.
	 */
	public void doDayTotalDataDownload(long beginTime, long endTime, String type, NetworkCallback callback)
	{
		Map<String, Object> mapDownload = new HashMap<String, Object>();
		mapDownload.put("userid", String.valueOf(SessionState.getInstance().getCachedInfo().memberId));
		mapDownload.put("beginTime", String.valueOf(beginTime));
		mapDownload.put("endTime", String.valueOf(endTime));
		mapDownload.put("type", type);
		NetworkRequest request = new NetworkRequest("downloadDayTotal", mapDownload, callback);
		try
		{
			Logger.debug(TAG, "doDayTotalDataDownload is added");
			addRequest(request);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches a single day: begin and end are both the start of the day that contains beginTime,
	 * as computed by DateUtil.
	 */
	public void doDayTotalDataDownload(long beginTime, String type, NetworkCallback callback)
	{
		long startDayTime = DateUtil.getDayBeginTime(beginTime);
		long endDayTime = startDayTime;
		
		doDayTotalDataDownload(startDayTime, endDayTime, type, callback);
	}
	
	/**
	 * The next stored position, in seconds, that the data/chart/set success handler writes back to
	 * preferences in milliseconds.
	 */
	private static long lastDayTotalUploadTime;
	/**
	 * Walks forward one day at a time from the stored upload time, which is kept in milliseconds
	 * and used here in seconds. Days that are neither today nor exactly seven days ago only go to
	 * uploadDayTotalRecord, and the stored time advances as the loop continues. For today, or for
	 * seven days ago, an uploadDayTotal request is queued and the method returns. The
	 * data/chart/set success handler then saves the advanced time and calls this method again.
	 */
	public void doDayTotalDatasUpload()
	{
		while (true)
		{
			lastDayTotalUploadTime = ClingSharedPreferenceUtil.getInstance().getLastUploadDayTotalTime() / 1000L;
			lastDayTotalUploadTime = AppUtils.normalizeTimestamp(lastDayTotalUploadTime);
			
			ClingDatabase db = ClingDatabase.getInstance();
			long minTimeInDb = db.getFirstMinuteTimestampToday();
			long maxTimeInDb = db.getLastMinuteTimestamp();
			long currentMillis = DateUtil.currentTimeSeconds();
			
			Logger.debug(TAG, String.format("doDayTotalDatasUpload: lastUploadDaytotal=%s(%d), minTime=%s(%d), maxTime=%s(%d), currentMillis=%s(%d)",
			DateUtil.formatDateTimeMinute(lastDayTotalUploadTime), lastDayTotalUploadTime,
			DateUtil.formatDateTimeMinute(minTimeInDb), minTimeInDb,
			DateUtil.formatDateTimeMinute(maxTimeInDb), maxTimeInDb,
			DateUtil.formatDateTimeMinute(currentMillis), currentMillis));
			
			// With no minute data today (the first timestamp is at or below the fixed lower
			// bound), there is nothing to upload.
			if (minTimeInDb <= 1388505600L)
			{
				return;
			}
			
			// A stored time at or before today's first minute restarts the walk at that minute, so
			// earlier days are not walked again.
			if (lastDayTotalUploadTime <= minTimeInDb)
			{
				Logger.debug(TAG, String.format("doDayTotalDatasUpload: >: lastUploadDaytotal is missing. lastUploadDaytotal=%s(%d), minTime=%s(%d)",
				DateUtil.formatDateTimeMinute(lastDayTotalUploadTime), lastDayTotalUploadTime,
				DateUtil.formatDateTimeMinute(minTimeInDb), minTimeInDb));
				
				lastDayTotalUploadTime = minTimeInDb;
			}
			else if (lastDayTotalUploadTime >= currentMillis + 6*24*3600)
			{
				// A stored time more than six days ahead of now is reset in preferences to the
				// start of today (in milliseconds), and this run stops.
				Logger.debug(TAG, String.format("doDayTotalDatasUpload: >: lastUploadDaytotal overflow.lastUploadDaytotal=%s(%d), currentMillis=%s(%d)",
				DateUtil.formatDateTimeMinute(lastDayTotalUploadTime), lastDayTotalUploadTime,
				DateUtil.formatDateTimeMinute(currentMillis), currentMillis));
				lastDayTotalUploadTime = maxTimeInDb - 6*24*3600;
				ClingSharedPreferenceUtil.getInstance().setLastUploadDayTotalTime(DateUtil.getDayBeginTime(currentMillis) * 1000L);
				return;
			}
			else if (DateUtil.getDayBeginTime(lastDayTotalUploadTime) > DateUtil.getDayBeginTime(maxTimeInDb))
			{
				// When the stored day is later than the last day in the database, there is nothing
				// newer to send.
				Logger.debug(TAG, String.format("doDayTotalDatasUpload: >: maxTime in database is less than last update time.lastUploadDaytotal=%s(%d), maxTime=%s(%d)",
				DateUtil.formatDateTimeMinute(lastDayTotalUploadTime), lastDayTotalUploadTime,
				DateUtil.formatDateTimeMinute(maxTimeInDb), maxTimeInDb));
				return;
			}
			else if (lastDayTotalUploadTime > maxTimeInDb)
			{
				// The stored time is past the last record but on the same day. This follows the
				// same-day step below, and it ends the chain with a finish broadcast.
				Intent intent = new Intent(ACTION_NETWORK_FINISH_UPLOAD_DAYTOTOAL);
				sendBroadcast(intent);
				Logger.debug(TAG, String.format("doDayTotalDatasUpload: >: all data updated. lastUploadDaytotal=%s(%d), maxTime=%s(%d)",
				DateUtil.formatDateTimeMinute(lastDayTotalUploadTime), lastDayTotalUploadTime,
				DateUtil.formatDateTimeMinute(maxTimeInDb), maxTimeInDb));
				return;
			}
	
			// The day's summary is loaded before the stored time is advanced.
			DailyHealthData item = AppUtils.loadDailyHealth(lastDayTotalUploadTime);
			sendTimestampBroadcast(lastDayTotalUploadTime, ACTION_NETWORK_DAYTOTALDATA_UPLOADING);
	
			// Example: with the stored time and the last record both on day D, and the record at
			// 14:00, the time becomes 14:01 and the next pass reports that everything is uploaded.
			// With the stored time at D 20:00 and the last record at D+1 10:00, it jumps to the
			// last record. Otherwise it advances by 86400 seconds.
			if (DateUtil.getDayBeginTime(lastDayTotalUploadTime) == DateUtil.getDayBeginTime(maxTimeInDb))
			{
				Logger.debug(TAG, String.format("doDayTotalDatasUpload: =: lastUploadDaytotal equals maxTime day begin time."));
				lastDayTotalUploadTime = maxTimeInDb + 60;
			}
			else if (lastDayTotalUploadTime + 86400 > maxTimeInDb)
			{
				Logger.debug(TAG, String.format("doDayTotalDatasUpload: >: lastUploadDaytotal=%s(%d), minTime=%s(%d), maxTime=%s(%d)",
				DateUtil.formatDateTimeMinute(lastDayTotalUploadTime), lastDayTotalUploadTime,
				DateUtil.formatDateTimeMinute(minTimeInDb), minTimeInDb,
				DateUtil.formatDateTimeMinute(maxTimeInDb), maxTimeInDb));
				lastDayTotalUploadTime = maxTimeInDb;
			}
			else
			{
				Logger.debug(TAG, String.format("doDayTotalDatasUpload: <=: lastUploadDaytotal=%s(%d), minTime=%s(%d), maxTime=%s(%d)",
						DateUtil.formatDateTimeMinute(lastDayTotalUploadTime), lastDayTotalUploadTime,
						DateUtil.formatDateTimeMinute(minTimeInDb), minTimeInDb,
						DateUtil.formatDateTimeMinute(maxTimeInDb), maxTimeInDb));
				lastDayTotalUploadTime += 86400;
			}
			Logger.debug(TAG, String.format("doDayTotalDatasUpload: updated: lastUploadDaytotal=%s(%d), minTime=%s(%d), maxTime=%s(%d)",
					DateUtil.formatDateTimeMinute(lastDayTotalUploadTime), lastDayTotalUploadTime,
					DateUtil.formatDateTimeMinute(minTimeInDb), minTimeInDb,
					DateUtil.formatDateTimeMinute(maxTimeInDb), maxTimeInDb));
			// Each newly prepared day gets a fresh set of chart/set retries.
			chartRetryCount = 0;
	
			// A null upload map stops the walk without advancing the stored time, so the same day
			// is tried again on the next call.
			if (item.toUploadMap() == null)
				return;
			Logger.debug(TAG, "doDayTotalDatasUpload: daytotal upload: %s", item.toUploadMap().toString());
	
			NetworkRequest request = new NetworkRequest("uploadDayTotal", item.toUploadMap(), null);
			try
			{
				uploadDayTotalRecord(item);
				// Only today's start and the start of the day exactly seven days earlier are sent
				// to the server.
				boolean addRequest=item.beginTime == DateUtil.getDayBeginNow()?true:false;
				boolean addRequestWeek = item.beginTime == DateUtil.getDayBeginNow() - 7*24*3600?true:false;
				if (!addRequest && !addRequestWeek)
				{
					// Saved in milliseconds to match what getLastUploadDayTotalTime returns.
					ClingSharedPreferenceUtil.getInstance().setLastUploadDayTotalTime(lastDayTotalUploadTime*1000L);
					continue;
				}
				// The advanced time is committed only by the data/chart/set success handler, so a
				// failed upload repeats the same day.
				addRequest(request);
				return;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends the paging values as strings to social/HealthFive/get. The handler only logs the data;
	 * the caller gets it through the callback.
	 */
	public void doHealthFiveDataDownload(int pagesize, int pageindex, NetworkCallback callback)
	{
		Map<String, Object> mapDownload = new HashMap<String, Object>();
		mapDownload.put("pagesize", String.valueOf(pagesize));
		mapDownload.put("pageindex", String.valueOf(pageindex));
		NetworkRequest request = new NetworkRequest("getHealthFive", mapDownload, callback);
		try
		{
			Logger.debug(TAG, "doHealthFiveDataDownload is added");
			addRequest(request);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Broadcasts the server domain and address under KEY_BROADCAST_DOMAIN_NAME and
	 * KEY_BROADCAST_IP_ADDRESS.
	 */
	private void sendDomainIpBroadcast(String domain, String ipaddr)
	{
		Intent intent = new Intent(ACTION_NETWORK_DOMAIN_IP_NAME);
		intent.putExtra(KEY_BROADCAST_DOMAIN_NAME, domain);
		intent.putExtra(KEY_BROADCAST_IP_ADDRESS, ipaddr);

		sendBroadcast(intent);
	}

	/**
	 * Runs a plain GET, without Cling headers, on a new thread. The response body goes to
	 * onStringResult and may be null on a non-200 status. On IOException the literal "failed" is
	 * also passed to onStringResult, so the caller receives it as the address.
	 */
	private void requestExternalIp(final NetworkCallback callback)
	{
		Logger.debug(TAG, "HttpGet: requestExternalIpAddress entered");
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					String response = WebHttpGet("http://ipv4.icanhazip.com");
					if (callback != null)
						callback.onStringResult(null, response);
				}
				catch (IOException e)
				{
					if (callback != null)
						callback.onStringResult(null, "failed");

					e.printStackTrace();
				}
			}
		});

		thread.start();
	}

	/**
	 * An empty address becomes "::1", and ver is 1 when useHttpsPassToken is set. The thread
	 * fetches the lookup result and acts only on status 200 with a suggested server, preferring
	 * the domain over the address. The choice is saved to preferences and the base URL is read
	 * back from there. A failure broadcasts ACTION_GET_NETWORK_DOMAIN_FAILED and calls
	 * onFailure(null, null). Either way the thread clears serverDomainChecking and calls start(),
	 * so queued requests go out, on the old base URL if the lookup failed.
	 */
	private void updateServerAddress(String clientIp, boolean useHttpsPassToken, final NetworkCallback callback)
	{
		Logger.debug(TAG, "HttpGet: updateServerAddress entered");

		if (TextUtils.isEmpty(clientIp))
			clientIp = "::1";

		String url = "http://203.0.113.20/plus/iplocation?ip=" + clientIp + "&ver=" + (useHttpsPassToken ? 1 : 0);
		Logger.debug(TAG, "HttpGet: request(%s)", url);
		strHongKongUrl = url;
		final String urlAddr = url;

		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				boolean bServerDomainUpdated = false;
				try
				{
					String response = fetchContent(urlAddr);

					if (!TextUtils.isEmpty(response))
					{
						JSONObject json = new JSONObject(response);

						HashMap mapResult = new HashMap();
						JsonUtil.fillMap(json, mapResult, null);
						Logger.debug(TAG, "HttpGet: request got result map: %s", mapResult);

						int status = AppUtils.getIntValue(mapResult, "status");
						if (status == 200)
						{
							Map<String, Object> mapData = AppUtils.getMap(mapResult, "data");
							ServerInfo serverInfo = new ServerInfo(mapData);
							if (serverInfo.suggestServer != null)
							{
								String serverDomain = null;
								ClingSharedPreferenceUtil cspu = ClingSharedPreferenceUtil.getInstance();
								if (!TextUtils.isEmpty(serverInfo.suggestServer.domain))
								{
									Logger.debug(TAG, "setLastUpdatedServerDomain 01");
									serverDomain = serverInfo.suggestServer.domain;
									cspu.setLastServerDomain(serverDomain);
									bServerDomainUpdated = true;
								}
								else if (!TextUtils.isEmpty(serverInfo.suggestServer.ip))
								{
									Logger.debug(TAG, "setLastUpdatedServerDomain 02");
									serverDomain = serverInfo.suggestServer.ip;
									cspu.setLastServerDomain(serverDomain);
									bServerDomainUpdated = true;
								}

								if (bServerDomainUpdated)
								{
									sendDomainIpBroadcast(serverInfo.suggestServer.ip, serverInfo.suggestServer.domain);

									Logger.debug(TAG, "getLastUpdatedServerDomain 02");
									mServerBaseUrl = cspu.getLastServerDomain();

									Logger.debug(TAG, "HttpGet: request(%s) got server domain: %s", urlAddr, mServerBaseUrl);
								}
							}
						}
					}

					if (!bServerDomainUpdated)
					{
						Intent intent = new Intent(ACTION_GET_NETWORK_DOMAIN_FAILED);
						sendBroadcast(intent);

						if (callback != null)
							callback.onFailure(null, null);
					}
					// Set on every path that throws nothing, including an unusable reply. While
					// the base URL is non-empty, checkServerDomain then skips further lookups.
					SessionState.getInstance().rebooted = true;
				}
				catch (JSONException e)
				{
					Intent intent = new Intent(ACTION_GET_NETWORK_DOMAIN_FAILED);
					sendBroadcast(intent);

					if (callback != null)
						callback.onFailure(null, null);
					e.printStackTrace();
				}
				catch (IOException e)
				{
					Intent intent = new Intent(ACTION_GET_NETWORK_DOMAIN_FAILED);
					sendBroadcast(intent);

					if (callback != null)
						callback.onFailure(null, null);
					e.printStackTrace();
				}

				Logger.debug(TAG, "HttpGet: finished for request(%s)", urlAddr);
				serverDomainChecking = false;
				start();
			}
		});

		// Runs at the highest thread priority, because every queued request waits on the base URL.
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	/**
	 * Shared failure path for queued POSTs. If a retry is scheduled, the head stays in the queue
	 * and only the in-flight flag is cleared. Otherwise the head is removed, the next request is
	 * started, and the failed request's callback receives the throwable, which is null when the
	 * call comes through handleNullError.
	 */
	private void handleRequestError(Throwable ex)
	{
		if (ex != null)
			ex.printStackTrace();

		if (shouldRetryRequest())
		{
			requestInProgress = false;
			return;
		}

		if (requestQueue != null)
		{
			NetworkRequest errorRequest = requestQueue.poll();

			start();
			if (errorRequest != null && errorRequest.callback != null)
			{
				Logger.info(TAG, "cling network failed with exception for request: " + errorRequest.url);
				errorRequest.callback.onFailure(errorRequest, ex);
			}
		}

		if (ex != null)
			Logger.warn(TAG, "cling network failed with exception: %s, ex: %s, cause: %s, msg: %s", requestUrl, ex, ex.getCause(), ex.getMessage());
		requestInProgress = false;
	}

	/**
	 * Adds the Cling identity headers to every backend request. All of them are set inside the try
	 * block, so if the package lookup fails, no headers are set at all.
	 */
	private void applyCommonHeaders(URLConnection conn)
	{
		if (udid == null || udid.length() <= 0 || udid.compareToIgnoreCase("null") == 0)
		{
			udid = defaultUdid;
		}

		PackageManager pm = getPackageManager();
		try
		{
			// The raw versionName is sent here, whereas the request fields carry appVersionTag.
			String appVer = pm.getPackageInfo(getPackageName(), 0).versionName;

			long ts = DateUtil.currentTimeSeconds();
			String svrPass = buildPassToken(udid, ts, appVer);
			// The JSON content type is set on GET requests as well.
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setRequestProperty("Cling-MId", udid);
			conn.setRequestProperty("Cling-Time", String.valueOf(ts));
			conn.setRequestProperty("Cling-M", android.os.Build.MODEL);
			conn.setRequestProperty("Cling-AV", appVer);
			conn.setRequestProperty("Cling-Pass", svrPass);

			conn.setRequestProperty("User-Agent", userAgent);
			conn.setRequestProperty("Cling-Agent", userAgent);

			// Only SDK mode adds Cling-Third, and it adds Cling-AppId when registerApp has
			// supplied an id.
			if (AppUtils.sdkEnabled)
			{
				conn.setRequestProperty("Cling-Third", "SDK");
				if (null != appId && appId.length() > 0)
				{
					conn.setRequestProperty("Cling-AppId", appId);
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the body only on status 200 and decodes it with the platform default charset. Any
	 * other status returns null. It uses the shared timeouts.
	 */
	private String httpsGetContent(String httpUrl) throws IOException
	{
		Logger.debug(TAG, "cling Https Get: ClingHttpsGet entered(%s)", httpUrl);

		String strResult = null;
		HttpsURLConnection conn = (HttpsURLConnection) new URL(httpUrl).openConnection();
		conn.setUseCaches(false);
		conn.setRequestMethod("GET");
		conn.setHostnameVerifier(hostnameVerifier);
		applyCommonHeaders(conn);

		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		int res = conn.getResponseCode();

		if (res == 200)
		{
			byte[] bytes = AppUtils.readBytes(conn.getInputStream());
			conn.disconnect();

			if (bytes != null)
			{
				strResult = new String(bytes);

				Logger.debug(TAG, "cling Https Get: request(%s) got result: %s", httpUrl, strResult);
			}
		}
		else
		{
			Logger.warn(TAG, "HttpsGet: request(%s) response code is %d", httpUrl, res);
			conn.disconnect();
		}

		return strResult;
	}

	/**
	 * Plain-HTTP counterpart of httpsGetContent: same headers, same timeouts, and the same null
	 * result on a non-200 status.
	 */
	public String ClingHttpGet(String httpUrl) throws IOException
	{
		Logger.debug(TAG, "cling HttpGet: ClingHttpGet entered(%s)", httpUrl);

		String strResult = null;
		HttpURLConnection conn = (HttpURLConnection) new URL(httpUrl).openConnection();
		conn.setUseCaches(false);
		conn.setRequestMethod("GET");
		applyCommonHeaders(conn);

		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		int res = conn.getResponseCode();

		if (res == 200)
		{
			byte[] bytes = AppUtils.readBytes(conn.getInputStream());
			conn.disconnect();

			if (bytes != null)
			{
				strResult = new String(bytes);

				Logger.debug(TAG, "cling HttpGet: request(%s) got result: %s", httpUrl, strResult);
			}
		}
		else
		{
			Logger.warn(TAG, "HttpGet: request(%s) response code is %d", httpUrl, res);
			conn.disconnect();
		}

		return strResult;
	}

	/**
	 * In SDK mode, content sent to sdk/checked or sdk/firmware is RSA-encrypted. Other endpoints,
	 * and empty content, pass through unchanged. The public key is installed again on every call.
	 */
	private String prepareRequestBody(String requestContent, String url)
	{
		if (!AppUtils.sdkEnabled || url == null)
			return requestContent;

		if (!(url.contains("sdk/checked") || url.contains("sdk/firmware")))
			return requestContent;

		if (TextUtils.isEmpty(requestContent))
			return requestContent;

		initPublicKey();
		return RsaEncryptor.encryptString(requestContent);
	}

	/**
	 * Builds the envelope that is posted as the body. The signature is computed over the plaintext
	 * content before prepareRequestBody encrypts it. Returns null if the package lookup fails.
	 */
	private Map<String, String> buildRequestParams(String strContent, String url)
	{
		if (udid == null || udid.length() <= 0 || udid.compareToIgnoreCase("null") == 0)
		{
			udid = defaultUdid;
		}

		Map<String, String> mapRequest = null;
		PackageInfo pi = null;
		String appVer = null;
		PackageManager pm = getPackageManager();
		try
		{
			pi = pm.getPackageInfo(getPackageName(), 0);
			appVer = pi.versionName + "(" + pi.versionCode + ")";
			String language = AppUtils.getSystemLanguage();
			// The comparison is case-sensitive: "zh-CN" and "zh-TW" are kept, and any other value,
			// such as "fr-FR", becomes "en-us".
			if (!language.equals("zh-CN") && !language.equals("zh-TW"))
			{
				language = "en-us";
			}
			String timestamp = String.valueOf(DateUtil.currentTimeSeconds());
			mapRequest = new HashMap<String, String>();

			mapRequest.put("udid", udid);
			mapRequest.put("version", appVersionTag);
			mapRequest.put("timestamp", timestamp);
			mapRequest.put("tz", String.valueOf(DateUtil.getTimeZoneOffset()));
			mapRequest.put("signature", createSignatureWithParamString(strContent, timestamp));
			mapRequest.put("request_body", prepareRequestBody(strContent, url));
			mapRequest.put("lang", language);
			mapRequest.put("av", appVer);
			Logger.debug(TAG, "jdoe tz timestamp is " + timestamp);
			if (AppUtils.sdkEnabled && appId != null)
			{
				mapRequest.put("AppId", appId);
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return mapRequest;
	}

	/**
	 * Retries only data/activity2 and data/chart/set. Trace: the counter goes from 0 to 1 with a 1
	 * s delay, and so on up to 5 to 6 with a 6 s delay; at 6 the retry is refused. A retry leaves
	 * the head in the queue, and retryRunnable's start() rebuilds the request with a fresh
	 * timestamp.
	 */
	private boolean shouldRetryRequest()
	{
		int seconds = 0;
		boolean retry = false;
		if (activityRetryCount <= maxActivityRetry && requestUrl.startsWith(mServerBaseUrl + "data/activity2?access_token"))
		{
			retry = true;
			activityRetryCount++;
			seconds = activityRetryCount;
		}
		else if (chartRetryCount <= maxActivityRetry && requestUrl.startsWith(mServerBaseUrl + "data/chart/set"))
		{
			retry = true;
			chartRetryCount++;
			seconds = chartRetryCount;
		}

		if (retry)
		{
			Logger.debug(TAG, "retry: %s, times:%d", requestUrl, seconds);
			retryHandler.postDelayed(retryRunnable, seconds * 1000);
		}

		return retry;
	}

	/**
	 * Supplies the app id and signing key used in SDK mode, both for the signature and for the
	 * AppId header and field. It must be called before requests are sent.
	 */
	public static void registerApp(String appid, String skey)
	{
		appId = appid;
		signingKey = skey;
	}

	/**
	 * Only onCreate reads this, and only when no cached domain exists.
	 */
	public static void setApiServerAddr(String addr)
	{
		apiServerAddr = addr;
	}
	
	/**
	 * In SDK mode the key is signingKey ("" when null) and the fields are appId|udid|version
	 * tag|timestamp|salt|content. Otherwise a fixed key is used and the fields are version
	 * tag|Base64 of udid|timestamp|salt|content. buildRequestParams passes the same timestamp
	 * string it sends in the "timestamp" field.
	 */
	public static String createSignatureWithParamString(String strContent, String timestamp)
	{
		String submitKey = AppUtils.sdkEnabled ? (signingKey == null ? "" : signingKey) : "YOUR_APP_SIGN_KEY";
		String middleKey = AppUtils.sdkEnabled ? appId == null ? "" : appId : "YOUR_APP_SIGN_SALT";
		String str = AppUtils.sdkEnabled ? (middleKey + "|" + udid + "|" + appVersionTag + "|" + timestamp + "|" + "YOUR_SDK_SIGN_SALT" + "|" + strContent)
				: (appVersionTag + "|" + Base64.encodeToString(udid.getBytes(), Base64.NO_WRAP) + "|" + timestamp + "|" + middleKey + "|" + strContent);

		return HmacSha1Base64(submitKey, str);
	}

	/**
	 * Joins udid, version tag, content and timestamp with no separators and signs the result with
	 * a fixed HMAC key.
	 */
	public static String createSignatureWithParamStringOld(String strContent, String timestamp)
	{
		String hmacKey = "YOUR_LEGACY_SIGN_KEY";
		String tempStr = udid + appVersionTag + strContent + timestamp;
		return HmacSha1Base64(hmacKey, tempStr);
	}

	/**
	 * Uses a UTF-8 key and UTF-8 data. The 20-byte HMAC-SHA1 result is Base64-encoded without line
	 * breaks, giving 28 characters. Any exception yields an empty string.
	 */
	private static String HmacSha1Base64(String keyStr, String dataStr)
	{
		String strBase64 = "";
		try
		{
			byte[] key = keyStr.getBytes("UTF-8");

			SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA1");

			Mac mac = Mac.getInstance("HmacSHA1");

			mac.init(signingKey);

			byte[] rawhmac = mac.doFinal(dataStr.getBytes("UTF-8"));

			strBase64 = Base64.encodeToString(rawhmac, Base64.NO_WRAP);
		}
		catch (Exception e)
		{
		}
		return strBase64;
	}

	public static String getApiServerAddr()
	{
		return apiServerAddr;
	}

	/**
	 * Builds an RSA public key from the Base64 modulus and exponent and installs it in
	 * RsaEncryptor for encryptString. A failure is only logged.
	 */
	private void initPublicKey()
	{
		String modulus = "rITn9xq6q+9GXvQUSN7hv9xhRBqGHAbn+VFqmEGGri0kniMKbZHjAxA7MM1ITlDvE61hZqxNBy4jIJpk8dODporjbTjmvyeWdjgEy6esehyToh6lsZMwFWPKddfY5pl+7uuNWgj2hVhOEIVIqUpg1wq61paNd8KU/MlwMt7CTX0=";
		String exponent = "AQAB";
		try
		{
			RsaEncryptor.setPublicKey(RsaEncryptor.buildPublicKey(modulus, exponent));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sets the default user agent and always returns true.
	 */
	public boolean Init()
	{
		setUserAgent("ClingAndroidApp");
		return true;
	}

	/**
	 * Used when a queued POST cannot be sent because the network is down or the body is empty.
	 */
	private void handleNullError()
	{
		handleRequestError(null);
	}

	/**
	 * A plain GET without Cling headers, used for the external address lookup. It returns the body
	 * on status 200 and null otherwise.
	 */
	public String WebHttpGet(String httpUrl) throws IOException
	{
		String response = null;
		HttpURLConnection conn = (HttpURLConnection) new URL(httpUrl).openConnection();
		conn.setUseCaches(false);
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);

		int res = conn.getResponseCode();

		if (res == 200)
		{
			byte[] bytes = AppUtils.readBytes(conn.getInputStream());
			conn.disconnect();

			if (bytes != null)
			{
				response = new String(bytes);

				Logger.debug(TAG, "web HttpGet: request(%s) got result: %s", httpUrl, response);
			}
		}
		else
		{
			Logger.warn(TAG, "HttpGet: request(%s) response code is %d", httpUrl, res);
			conn.disconnect();
		}
		return response;
	}

	/**
	 * Delegates with front set to true.
	 */
	public synchronized void addFileDownloadRequest(NetworkRequest request)
	{
		addFileDownloadRequest(request, true);
	}

	/**
	 * The download chain starts only when the new item is the only one in the queue; otherwise a
	 * chain is already running and will reach it. A null request just restarts the chain if items
	 * are waiting. When the queue is full, the request is dropped.
	 */
	public synchronized void addFileDownloadRequest(NetworkRequest request, boolean front)
	{
		synchronized (fileDownloadQueue)
		{
			if (request != null)
			{
				if (fileDownloadQueue.offer(request))
				{
					Logger.debug(TAG, "requestFileDownloadQueue offer request entered, size=" + fileDownloadQueue.size());
					if (fileDownloadQueue.size() == 1)
						startFileDownload();
				}
				return;
			}

			if (fileDownloadQueue.size() >= 1)
			{
				startFileDownload();
			}
		}
	}

	/**
	 * Handles one download per thread and ends by calling startFileDownload, so the chain
	 * continues until the queue is empty.
	 */
	private Runnable fileDownloadRunnable = new Runnable()
	{
		public void run()
		{
			if (fileDownloadQueue == null)
			{
				return;
			}

			if (fileDownloadQueue.size() >= 1)
			{
				NetworkRequest fileDownloadRequest = fileDownloadQueue.poll();

				// Rejects a path that is null, the literal text "null", or 4 characters or fewer,
				// such as "a.jp", and moves on to the next item.
				if (fileDownloadRequest.filePath == null || fileDownloadRequest.filePath.compareToIgnoreCase("null") == 0 || fileDownloadRequest.filePath.length() <= 4)
				{
					startFileDownload();

					return;
				}

				// replace possible occurrence of space in url
				fileDownloadRequest.filePath = fileDownloadRequest.filePath.replace(" ", "%20");
				// Each download uses a new DefaultHttpClient with the shared user agent.
				HttpClient httpClient = new DefaultHttpClient();
				if (fileDownloadRequest.filePath != null)
					Logger.debug(TAG, "new request url: %s", fileDownloadRequest.filePath);

				HttpGet httpGet = new HttpGet(fileDownloadRequest.filePath);
				HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgent);
				try
				{
					HttpResponse response = httpClient.execute(httpGet);
					// A status other than 200 ends the download without calling the callback.
					if (response.getStatusLine().getStatusCode() == 200)
					{
						// An image is written to the full cache and the thumbnail cache, and its
						// bytes are passed on. Any other file is handed over as the raw
						// HttpResponse, whose entity the callback must read.
						if (ImageThumbnailUtil.isImageFile(fileDownloadRequest.filePath))
						{
							byte[] data = EntityUtils.toByteArray(response.getEntity());

							ImageThumbnailUtil.saveImageCache2(fileDownloadRequest.filePath, data);
							ImageThumbnailUtil.saveThumbnail(fileDownloadRequest.filePath, data);

							if (fileDownloadRequest.callback != null)
								fileDownloadRequest.callback.onBytesResult(fileDownloadRequest, data);
						}
						else
						{
							if (fileDownloadRequest.callback != null)
								fileDownloadRequest.callback.onHttpResponse(fileDownloadRequest, response);
						}
					}
				}
				catch (OutOfMemoryError e)
				{
					// Errors, including OutOfMemoryError from large bodies, reach the callback's
					// onFailure through notifyResult.
					e.printStackTrace();
					notifyResult(fileDownloadRequest, e);
				}
				catch (ClientProtocolException e)
				{
					e.printStackTrace();
					notifyResult(fileDownloadRequest, e);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					notifyResult(fileDownloadRequest, e);
				}
			}
			startFileDownload();
		}
	};

	/**
	 * Starts one worker thread when downloads are waiting.
	 */
	public void startFileDownload()
	{
		if (fileDownloadQueue == null || fileDownloadQueue.size() < 1)
			return;

		if (null != fileDownloadQueue && fileDownloadQueue.size() >= 1)
			new Thread(fileDownloadRunnable).start();
	}

	/**
	 * Set when a queued POST thread starts and cleared on most completion paths. addRequest reads
	 * it to decide whether to call start().
	 */
	private boolean requestInProgress = false;
	
	/**
	 * Sends the prepared requestBody to requestUrl and handles the reply. It picks a branch by URL
	 * prefix, stores the results, removes the queue head, starts the next request and then runs
	 * the callback. Status codes in the JSON body decide whether to log out, renew the token or
	 * retry.
	 */
	Runnable requestRunnable = new Runnable()
	{
		public void run()
		{
			requestInProgress = true;
			// The head is peeked, not removed, and the reply is handled as belonging to it. This
			// also holds for a direct post from the deprecated start(url, params).
			NetworkRequest pendingRequest = requestQueue.peek();

			if (pendingRequest != null && pendingRequest.filePath != null)
				if (pendingRequest.filePath.equals(requestUrl))
					Logger.debug(TAG, "try to request url: " + requestUrl);

			// With no network or an empty body, the code falls through to handleNullError at the
			// end.
			if (!AppUtils.isNetworkAvailable())
			{
				Logger.debug(TAG, "Network is down!!!");
			}
			else if (null == requestBody || null == requestBody.getBytes() || requestBody.getBytes().length <= 0)
			{
				Logger.debug(TAG, "request body is empty!!!");
			}
			else
			{
				// replace possible occurrence of space in url
				requestUrl = requestUrl.replace(" ", "%20");
				// Example: an auth/email/login URL gets 180000 ms and a picture upload gets 60000
				// ms. These values overwrite the shared timeouts.
				int timeout = requestUrl.startsWith(mServerBaseUrl + "auth/email/login") ? NETWORK_TIMEOUT_LOGIN :
					requestUrl.startsWith(mServerBaseUrl+"file/picture/upload") ? NETWORK_TIMEOUT_LONG : NETWORK_TIMEOUT_SHORT;
				connectTimeout = timeout;
				readTimeout = timeout;

				try
				{
					OutputStream os = null;
					HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
					connection.setUseCaches(false);
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					applyCommonHeaders(connection);

					connection.setConnectTimeout(connectTimeout);
					connection.setReadTimeout(readTimeout);
					os = connection.getOutputStream();
					os.write(requestBody.getBytes());
					os.flush();
					os.close();

					// An HTTP error status removes the head, passes the status code as an Integer
					// to onFailure and starts the next request. No retry happens on this path.
					if (connection.getResponseCode() != 200)
					{
						Logger.warn(TAG, "request(%s) response code is %d", requestUrl, connection.getResponseCode());
						connection.disconnect();
						if (requestQueue != null)
						{
							NetworkRequest failedRequest = requestQueue.poll();
							if (failedRequest != null && failedRequest.callback != null)
							{
								failedRequest.callback.onFailure(failedRequest, Integer.valueOf(connection.getResponseCode()));
							}
							start();
						}
						requestInProgress = false;
						return;
					}

					byte[] arrByte = AppUtils.readBytes(connection.getInputStream());
					connection.disconnect();
					if (arrByte.length <= 0 && requestQueue != null)
					{
						requestQueue.poll();
						start();
					}

					requestBody = null;
					String strResult = new String(arrByte);
					JSONObject json = new JSONObject(strResult);
					HashMap mapResult = new HashMap();
					JsonUtil.fillMap(json, mapResult, null);
					String[] params = { requestUrl, strResult };
					// The body must contain status_code. If the key is missing, a JSONException is
					// thrown and handled by handleRequestError.
					String status = json.getString("status_code");

					Logger.debug(TAG, "Status: " + status + ", mRequestUrl is: " + requestUrl);
					
					// Codes 4000 and 4004 clear the whole queue and broadcast a logout. The
					// callbacks of the dropped requests are never called.
					if (status.equals("4000") || status.equals("4004"))
					{
						if (requestQueue != null)
						{
							requestQueue.clear();
						}
						postLogoutBroadcast();
						return;
					}

					if (status.equals("4001") || status.equals("4002")
							|| status.equals("4003") || status.equals("4005"))
					{
						// a request token is still present: renew the access token instead of logging out
						if (SessionState.getInstance().userToken != null && SessionState.getInstance().userToken.length() > 0)
						{
							// Renews the access token. Coordinates above 180 are sent as 0. The
							// deprecated start posts to auth/token without touching the queue, so
							// the rejected request stays at the head. The auth/token handler then
							// calls start(), which sends it again with the new token.
							float lat = ClingSharedPreferenceUtil.getInstance().getLastLatitude();
							float lng = ClingSharedPreferenceUtil.getInstance().getLastLongitude();

							if (lat > 180)
								lat = 0;
							if (lng > 180)
								lng = 0;

							Map<String, Object> map = new HashMap<String, Object>();
							map.put("request_token", SessionState.getInstance().userToken);
							map.put("lat", String.valueOf(lat));
							map.put("lng", String.valueOf(lng));
							Logger.debug(TAG, "request token: ***");
							start("getAccessToken", map);
							return;
						}

						// With no request token the user is logged out; the queue is left as it
						// is.
						postLogoutBroadcast();
						return;
					}
					Logger.debug(TAG, "request url: " + requestUrl + ", base URL: " + mServerBaseUrl);
					if (requestUrl.startsWith(mServerBaseUrl + "auth/token"))
					{
						if (status.equals("200"))
						{
							// On status 200 the access token becomes bindingCode and is stored in
							// the health info. paused is set true, which startNetworkAccess
							// requires for authenticated endpoints, and the login flag is saved.
							Map<String, Object> mapData = (Map) mapResult.get("data");

							String accessToken = AppUtils.getStringValue(mapData, "access_token");
							SessionState.getInstance().bindingCode = accessToken;
							Logger.debug(TAG, "access token: ***");

							SessionState.getInstance().paused = true;
							ClingSharedPreferenceUtil.getInstance().setLoginFlag(true);

							SessionState.getInstance().getHealthInfo().accessToken = accessToken;
							SessionState.getInstance().getHealthInfo().lastTimestamp = DateUtil.currentTimeSeconds();

							// A string cling_id becomes locale, deviceName and the health info
							// cling id, and it is saved through AppUtils.
							Object mapClingId = mapData.get("cling_id");
							if (mapClingId instanceof String)
							{
								SessionState.getInstance().locale = (String) mapClingId;
								SessionState.getInstance().deviceName = (String) mapClingId;
								AppUtils.saveClingId((String) mapClingId);
								SessionState.getInstance().getHealthInfo().clingId = (String) mapClingId;

								Logger.debug(TAG, SessionState.getInstance().deviceName);
							}

							// cling_ids is used only if it arrives as a String array.
							Object obj = mapData.get("cling_ids");
							if (null != obj && obj instanceof String[])
							{
								SessionState.getInstance().pendingItems = (String[]) obj;
							}
							// A non-empty heart_mac is stored as SessionState.clingId.
							String heartMac = AppUtils.getStringValue(mapData, "heart_mac");
							if (null != heartMac && heartMac instanceof String && ((String) heartMac).length() > 0)
							{
								SessionState.getInstance().clingId = (String) heartMac;
							}
						}

						if (requestQueue == null || pendingRequest == null)
						{
							return;
						}

						Logger.debug(TAG, "mRequestName: " + pendingRequest.url);

						// If the head is itself a getAccessToken request, it is removed and
						// receives the reply. Otherwise start() sends the head again, because that
						// head is the request that was rejected for its token.
						if (pendingRequest.url.equals("getAccessToken"))
						{
							requestQueue.poll();
							NetworkCallback callback = pendingRequest.callback;
							if (callback != null)
							{
								if (!callback.onMapResult(pendingRequest, mapResult))
								{
									callback.onStringResult(pendingRequest, params[1]);
								}
							}
							return;
						}

						start();
						return;
					}
					else if (requestUrl.startsWith(mServerBaseUrl + "auth/email/login") || requestUrl.startsWith(mServerBaseUrl + "auth/SignUp"))
					{
						// On success the request token and user id are stored. The cling id saved
						// for this user fills only fields that are still null.
						if (status.equals("200"))
						{
							String data = json.getString("data");

							JSONObject dataEntry = new JSONObject(data);
							String requestToken = dataEntry.getString("request_token");
							int userId = Integer.valueOf(dataEntry.getInt("userid"));

							SessionState.getInstance().userToken = requestToken;
							SessionState.getInstance().getHealthInfo().requestToken = requestToken;
							SessionState.getInstance().getHealthInfo().userId = userId;
							ClingSharedPreferenceUtil.getInstance().setCurrentUserId(userId);
							
							String clingIdCached = ClingBindDao.getInstance().getClingId(userId);
							if (clingIdCached != null && clingIdCached.length() > 0)
							{
								if (SessionState.getInstance().locale == null)
									SessionState.getInstance().locale = clingIdCached;

								if (SessionState.getInstance().deviceName == null)
									SessionState.getInstance().deviceName = clingIdCached;
								if (SessionState.getInstance().getHealthInfo().clingId == null)
									SessionState.getInstance().getHealthInfo().clingId = clingIdCached;

								AppUtils.saveClingId(clingIdCached);
							}
						}
						else
						{
							// On failure the raw reply goes to onFailure. For a sign-in or sign-up
							// head, the same callback then also receives onMapResult below.
							Logger.debug(TAG, "request: %s, result: %s", params[0], params[1]);
							NetworkCallback callback = pendingRequest.callback;
							if (callback != null)
							{
								callback.onFailure(pendingRequest, params[1]);
							}
						}

						if (requestQueue == null || pendingRequest == null)
						{
							return;
						}

						// Only a sign-in or sign-up head is removed here; any other head is sent
						// again through start().
						if (pendingRequest.url.equals("signInRequest") || pendingRequest.url.equals("signUpRequest"))
						{
							requestQueue.poll();

							NetworkCallback callback = pendingRequest.callback;
							if (callback != null)
							{
								if (!callback.onMapResult(pendingRequest, mapResult))
								{
									callback.onStringResult(pendingRequest, params[1]);
								}
							}
							return;
						}

						start();
						return;
					}
					else if (requestUrl.startsWith(mServerBaseUrl + "auth/logout"))
					{
						// Logout clears both tokens, the session, the stored access token, the
						// saved tokens for the user, the health info and the queue. The logout
						// request's callback is not called.
						SessionState.getInstance().bindingCode = null;
						SessionState.getInstance().userToken = null;
						SessionState.getInstance().reset();

						ClingSharedPreferenceUtil.getInstance().setAccessToken(null);
						
						UserLoginDao.clearTokens(SessionState.getInstance().getHealthInfo().username);
						SessionState.getInstance().getHealthInfo().clear();
						SessionState.getInstance().clearDeviceInfoContext();
						
						if (requestQueue != null)
						{
							requestQueue.clear();
						}
						requestInProgress = false;
						return;
					}
					else if (!status.equals("200"))
					{
						// A non-200 status_code may be retried for activity2 or chart/set.
						// Otherwise the head is removed, the next request is started and onFailure
						// receives the parsed map.
						Logger.info(TAG, "cling network failed with status : " + status + ", response: " + mapResult.toString());
						if (!shouldRetryRequest())
						{
							NetworkRequest failedRequest = requestQueue.poll();
							start();
							if (failedRequest != null && failedRequest.callback != null)
							{
								failedRequest.callback.onFailure(failedRequest, (Object) mapResult);
							}
						}
						return;
					}
					else
					{
						if (requestUrl.startsWith(mServerBaseUrl + "data/getgoal?"))
						{
							// Goals arrive as a JSON string in "data". An empty string skips
							// parsing and saving.
							String dataStr = json.getString("data");
							Logger.debug(TAG, "getgoal returned: " + dataStr);
							
							if (dataStr != null && dataStr.length() > 0)
							{
								// The first goal is treated as the latest. It becomes lastGoal
								// only if its day starts today or later, and the whole list is
								// saved either way.
								List<DailyGoals> listGoals = (List<DailyGoals>) new com.google.gson.Gson().fromJson(dataStr, new com.google.gson.reflect.TypeToken<List<DailyGoals>>(){}.getType());
								if (listGoals != null && listGoals.size() > 0)
								{
									DailyGoals lastGoal = listGoals.get(0);
									if (lastGoal.dayBeginTime >= DateUtil.getDayBeginNow())
									{
										SessionState.getInstance().lastGoal = new DailyGoals(lastGoal.dayBeginTime, lastGoal.sleepGoal, lastGoal.stepsGoal, lastGoal.caloriesGoal);
									}
								}
								DailyGoalDao.getInstance().saveGoals(listGoals);
							}
						}
						else if (requestUrl.startsWith(mServerBaseUrl + "user/profile/get?"))
						{
							// A non-map "data" is reported as "data invalid". The generic code
							// below still removes the head and calls onMapResult.
							Object obj = mapResult.get("data");
							if (obj instanceof Map)
							{
								Map<String, Object> mapProfile = (Map) obj;
								Logger.debug(TAG, "mapProfile is " + mapProfile.toString());
								MemberDetail userprofile = new MemberDetail(mapProfile);
								
								SessionState ld = SessionState.getInstance();
								Logger.debug(TAG, "ld.getUserId() " + ld.getSettingValue());
								Logger.debug(TAG, "userprofile.mMemberId " + userprofile.memberId);

								// The cached profile is replaced only when none exists, when its
								// id is 0, or when the ids match, so a different user's profile
								// does not overwrite it.
								if (ld.getCachedInfo() == null || ld.getCachedInfo().memberId == 0 || ld.getCachedInfo().memberId == userprofile.memberId)
								{
									Logger.debug(TAG, "begin setmUserProfile  ");
									ld.setCachedInfo(userprofile);
									ld.setSecondaryInfo(new MemberDetail(mapProfile));
									AppUtils.onProfileUpdated();
								}
								
								// The raw reply is stored as the user's profile text and the login
								// entry is marked default, but only for the cached user.
								if (userprofile.memberId == SessionState.getInstance().getCachedInfo().memberId)
								{
									SessionState.getInstance().getHealthInfo().userProfile = strResult;
									SessionState.getInstance().getHealthInfo().isDefault = 1;
									UserLoginDao.saveUser(SessionState.getInstance().getHealthInfo());
								}
							}
							else
							{
								if (pendingRequest != null && pendingRequest.callback != null)
								{
									pendingRequest.callback.onFailure(pendingRequest, "data invalid");
								}
							}
						}
						else if (requestUrl.startsWith(mServerBaseUrl + "data/activityStats2?access_token"))
						{
							// The reply is kept unless the request body holds a ValueModel whose
							// value differs from SessionState.getSettingValue(), so that data for
							// a different value is not saved.
							boolean userIdEqual = !(pendingRequest != null && pendingRequest.body != null
									&& ((ValueModel) AppUtils.convert(pendingRequest.body)).value != SessionState.getInstance().getSettingValue());

							if (userIdEqual)
							{
								Object obj = mapResult.get("data");
								if (obj instanceof Map)
								{
									Map<String, Object> mapTotalData = (Map) obj;
									obj = mapTotalData.get("activityminutedata");
									if (obj instanceof List)
									{
										List<Map<String, Object>> arrMin = (List) obj;
										long dayTimeToday = DateUtil.getDayBeginNow();
										
										boolean isTodayDataUpdated = false;
										ArrayList<MinuteData> listMinuteData = null;
										// Every record is collected, and the today flag is set if
										// any record's timestamp falls on or after today's start.
										for (Map<String, Object> item : arrMin)
										{
											MinuteData datamin = new MinuteData(item);

											if (listMinuteData == null)
											{
												listMinuteData = new ArrayList<MinuteData>();
											}
											listMinuteData.add(datamin);
											
											if (datamin.timestamp >= dayTimeToday)
											{
												isTodayDataUpdated = true;
											}
										}

										if (listMinuteData != null)
										{
											// Saved without flags. When today's data changed,
											// today's summary is reloaded and a data-updated
											// broadcast is sent.
											ClingDatabase.getInstance().saveMinuteDataNoFlag(listMinuteData);
											Logger.debug(TAG, "isTodayDataUpdated is " + isTodayDataUpdated);

											if (isTodayDataUpdated)
											{
												AppUtils.loadDailyHealth(dayTimeToday);
												AppUtils.broadcastDataUpdated();
											}

											listMinuteData.clear();
										}
										else
										{
											Logger.debug(TAG, "arrMin == null");
										}
									}
								}
							}
						}
						else if (requestUrl.startsWith(mServerBaseUrl + "data/activity2?access_token"))
						{
							// Commits the batch end through a capped setter and queues the next
							// batch. The new request is added while this head is still in the
							// queue, so it goes out when the generic code below removes the head
							// and calls start().
							ClingSharedPreferenceUtil.getInstance().setLastUploadTimeCapped(lastUploadTime);
							Logger.debug(TAG, "minute data: uploading done. set lastUploadTime %d(%s)", lastUploadTime, DateUtil.formatDateTimeMinute(lastUploadTime));
							doMinuteDatasUpload();									
						}
						else if (requestUrl.startsWith(mServerBaseUrl + "data/chart/set?"))
						{
							Logger.debug(TAG, "Uploading daytotal!~~");
							// Commits the day the walk reached and continues
							// doDayTotalDatasUpload.
							ClingSharedPreferenceUtil.getInstance().setLastUploadDayTotalTime(lastDayTotalUploadTime * 1000L);
							doDayTotalDatasUpload();
						}
						else if (requestUrl.startsWith(mServerBaseUrl + "data/addbubble?"))
						{
							Logger.debug(TAG, "uploadSports Successfully");
							// Records the success time as now minus 120 s; for example, 1000120 is
							// stored as 1000000.
							ClingSharedPreferenceUtil.getInstance().setLastUploadSportTime(DateUtil.currentTimeMillis() / 1000L - 120);
						}
						else if (requestUrl.startsWith(mServerBaseUrl + "data/getbubble?"))
						{
							// Each day's bubbles are saved as summaries. The flag is cleared when
							// any day, or the whole set, is empty.
							Object obj = mapResult.get("data");
							if (obj instanceof Map)
							{
								Map<String, Object> mapProfile = (Map) obj;
								ArrayList<Map<String, Object>> arrMapDaysBubble = AppUtils.getList(mapProfile, "datas");

								if (arrMapDaysBubble != null && arrMapDaysBubble.size() > 0)
								{
									for (Map<String, Object> mapDayBubble : arrMapDaysBubble)
									{
										Logger.debug(TAG, "getbubble arrMapDaysBubble.size: "	+ arrMapDaysBubble.size() + " mapDayBubble:" + mapDayBubble.toString());

										ArrayList<Map<String, Object>> arrMapBubble = AppUtils.getList(mapDayBubble, "bubbles");
										if (arrMapBubble != null && arrMapBubble.size() > 0)
										{
											for (Map<String, Object> itemMapBubble : arrMapBubble)
											{
												if (itemMapBubble != null)
												{
													ActivitySummary summary = new ActivitySummary(itemMapBubble);
													AppUtils.saveSummary(summary);
												}
											}
										}
										else
										{
											DailyDetaildatalengthflag = false;
										}
									}
								}
								else
								{
									DailyDetaildatalengthflag = false;
								}
							}
							else
							{
								DailyDetaildatalengthflag = false;
							}

						}
						else if(requestUrl.startsWith(mServerBaseUrl + "data/chart/get?access_token"))
						{
							// A non-empty list is saved as day totals and sets the flag; a
							// non-list or empty result clears it.
							Object obj = mapResult.get("data");
							if (!(obj instanceof ArrayList))
							{
								DailyTotaldatelengthflag = false;
							}
							else
							{
								ArrayList<Map> arr=(ArrayList<Map>) obj;
								if(arr.size()>0)
								{
									DailyTotaldatelengthflag = true;
									ArrayList<DailyHealthData> data = null;
									for (Map<String, Object> item : arr)
									{
										DailyHealthData datamin = new DailyHealthData(item);
										if (data == null)
										{
											data = new ArrayList<DailyHealthData>();
										}
										data.add(datamin);
									}
									if (data != null)
									{
										ClingDatabase.getInstance().saveDayTotals(data);
										data.clear();
									}
									Logger.debug(TAG, "savedailytotaltodb is ok");
								}
								else 
								{
									DailyTotaldatelengthflag = false;
								}
							}
						}
						else if (requestUrl.startsWith(mServerBaseUrl + "social/HealthFive/get?"))
						{
							Logger.debug(TAG, "get HealthFive is in");
							// The HealthFive data is only logged; the caller reads it from the
							// callback.
							JSONArray data = json.getJSONArray("data");
							Logger.debug(TAG, "Health5 data in networkservice is "+data.toString());
						}
						else if (requestUrl.startsWith(mServerBaseUrl + "sos/emergency/get?"))
						{
							// Local contacts are cleared first, so the server list replaces them
							// completely, even when it is empty.
							Map<String, Object> map = (Map<String, Object>) mapResult.get("data");
							ArrayList<Map> contact = (ArrayList) map.get("contact");

							ClingDatabase db = ClingDatabase.getInstance();
							db.clearContacts();

							if (contact != null && contact.size() > 0)
							{
								for (Map<String, Object> item : contact)
								{
									Contact cm = new Contact(item);
									db.saveContact(cm);
								}
							}
						}
						else if (requestUrl.startsWith(mServerBaseUrl + "health/index/detail?"))
						{
							// The index is always saved. An index from before today is also added
							// to the timed list.
							Map<String, Object> map = (Map<String, Object>) mapResult.get("data");
							HealthIndexModel index = new HealthIndexModel(map);
							
							ClingDatabase db = ClingDatabase.getInstance();
							db.saveHealthIndex(index);
							
							if (index.time < DateUtil.getDayBeginNow())
							{
								TimedLevel tl = new TimedLevel(index);
								
								db.saveHealthIndexList(db.getWritableDatabase(), tl);
							}
						}
						else if (requestUrl.startsWith(mServerBaseUrl + "health/index/calendar?"))
						{
							// nothing is stored for the monthly calendar
						}
						else if (requestUrl.startsWith(mServerBaseUrl + "health/index/pager?"))
						{
							// Every entry in "indexs" becomes a TimedLevel, and the list is saved
							// in one call.
							Map<String, Object> map = (Map<String, Object>) mapResult.get("data");
							if (map != null)
							{
								ArrayList<Map> indexes = (ArrayList) map.get("indexs");
								if (indexes != null && indexes.size() > 0)
								{
									ArrayList<TimedLevel> timedlevels = new ArrayList<TimedLevel>();
									for (Map<String, Object> item : indexes)
									{
										timedlevels.add(new TimedLevel(item));
									}
									
									ClingDatabase db = ClingDatabase.getInstance();
									db.saveHealthIndexLists(timedlevels);
								}
							}
						}
						else if (requestUrl.startsWith(mServerBaseUrl + "user/device/remove"))
						{
							// Unbinding clears the cling id both in memory and in the user's
							// stored login.
							SessionState.getInstance().getHealthInfo().clingId = null;
							
							UserLoginDao.clearClingId(SessionState.getInstance().getHealthInfo().username);
						}
						else if (requestUrl.startsWith(mServerBaseUrl + "file/updatecling?access_token"))
						{
							// The firmware record is kept only when its url passes
							// AppUtils.isValidUrl.
							Map<String, Object> map = (Map) mapResult.get("data");
							if (map != null)
							{
								FirmwareInfo firmware = new FirmwareInfo(map);
								if (AppUtils.isValidUrl(firmware.url))
								{
									SessionState.getInstance().userProfile = firmware;
								}
							}
						}
						else if (requestUrl.startsWith(mServerBaseUrl + "trink/status?access_token"))
						{
							// Only trail points older than SessionState.sessionStart are
							// collected. saveTrailList is called even when none are found.
							Map<String, Object> map = (Map<String, Object>) mapResult.get("data");
							int userId = AppUtils.getIntValue(map, "userid");
							int totalcount = AppUtils.getIntValue(map, "totalcount");
							ArrayList<LocationRecord> listLcHistory = null;
							
							ArrayList<Map> listStatus = (ArrayList) AppUtils.convert(map.get("status"));
							for (Map<String, Object> maptemp : listStatus)
							{
								if (maptemp != null)
								{
									int tempuserid = AppUtils.getIntValue(maptemp, "userid");
									long begintime = AppUtils.getLongValue(maptemp, "begintime");
									long connect = AppUtils.getLongValue(maptemp, "connect");

									ArrayList<Map> trails = (ArrayList) AppUtils.convert(maptemp.get("trails"));
									if (trails != null)
									{
										for (Map<String, Object> item : trails)
										{
											LocationRecord lc = new LocationRecord(item);

											if (lc.timestamp < SessionState.getInstance().sessionStart)
											{
												if (listLcHistory == null)
												{
													listLcHistory = new ArrayList<LocationRecord>();
												}
												listLcHistory.add(lc);
											}
										}
									}
								}
							}
							AppUtils.saveTrailList(listLcHistory, true);
							
						}
						else if(requestUrl.startsWith(mServerBaseUrl + "trink/report?access_token"))
						{
							// The ids stored in the request body are the timestamps of the
							// uploaded records; they are now marked as uploaded.
							if (pendingRequest != null && pendingRequest.body != null && pendingRequest.body != null)
								{
									ArrayList<Long> arrIds = (ArrayList<Long>) AppUtils.convert(pendingRequest.body);
									if (arrIds != null)
									{
										ClingDatabase db = ClingDatabase.getInstance();
										db.markBleUploaded(arrIds, true);
									}
								}
						}
						
						if (requestQueue != null)
						{
							// The head is removed and the next request is started before the
							// callback runs, so callbacks run while the next request is on the
							// wire. If onMapResult returns false, the raw text goes to
							// onStringResult. A callback exception is passed to onFailure.
							NetworkRequest currentRequest = requestQueue.poll();
							start();

							if (currentRequest != null)
							{
								// Logs at most the first 1000 characters of the reply.
								Logger.debug(TAG, "Network succeed for url: %s, result: %s", params[0], strResult.substring(0, (strResult.length() > 1000) ? 1000 : strResult.length() - 1));
								if (currentRequest.params != null)
								{
									Logger.debug(TAG, "Network succeed for request: %s", currentRequest.params.toString());
								}
								NetworkCallback callback = currentRequest.callback;
								if (callback != null && params[0] != null && params[0].length() > 0)
								{
									try
									{
										if (!callback.onMapResult(currentRequest, mapResult))
										{
											callback.onStringResult(currentRequest, params[1]);
										}
									}
									catch (Exception ex)
									{
										if (currentRequest != null)
										{
											if (currentRequest.callback != null)
											{
												Logger.error(TAG, "onresponse exception for request: " + currentRequest.url + "\nexception: " + ex.toString());
												currentRequest.callback.onFailure(currentRequest, (Object) ex);
											}
										}
									}
								}
							}
						}
						return;
					}
				}
				catch (ProtocolException e)
				{
					// Every exception from sending or parsing goes through handleRequestError,
					// which retries or fails the head.
					handleRequestError(e);
					return;
				}
				catch (MalformedURLException e)
				{
					handleRequestError(e);
					return;
				}
				catch (IOException e)
				{
					handleRequestError(e);
					return;
				}
				catch (JSONException e)
				{
					handleRequestError(e);
					return;
				}
				catch (OutOfMemoryError e)
				{
					handleRequestError(e);
					return;
				}
				catch (Exception e)
				{
					handleRequestError(e);
					return;
				}
			}
			// Reached only on the no-network or empty-body paths.
			handleNullError();
			requestInProgress = false;
		}
	};

	/**
	 * Drops waiting requests without calling their callbacks. A reply already in flight is still
	 * handled against whatever is then at the head.
	 */
	public void clearRequest()
	{
		if (requestQueue != null)
		{
			requestQueue.clear();
		}
	}

	/**
	 * Sends at once when the queue has just become one item or no POST is in flight; otherwise the
	 * running chain will reach the request.
	 */
	public synchronized void addRequest(NetworkRequest request)
	{
		Logger.debug(TAG, "addRequest() entered, request:%s, queue size=%d", request.url, (requestQueue == null) ? 0 : requestQueue.size());
		if (requestQueue.offer(request))
		{
			Logger.debug(TAG, "requestQueue offer request entered, size=" + requestQueue.size());
			if (requestQueue.size() == 1 || !requestInProgress)
				start();
		}
	}

	/**
	 * Starts the simple chain only when exactly one request is waiting, because a longer queue
	 * means the chain is already running.
	 */
	private void startSimpleIfSingle()
	{
		if (simpleRequestQueue.size() == 1)
		{
			startSimple();
		}
	}

	/**
	 * A request whose filePath matches a queued one, ignoring case, is not added. A null request
	 * only restarts the chain.
	 */
	public synchronized void addSimpleRequest(NetworkRequest request)
	{
		if (request != null)
		{
			Logger.debug(TAG, "addSimpleRequest() entered, request: " + request.url);

			if (simpleRequestQueue.size() > 0)
			{
				for (NetworkRequest requestInQueue : simpleRequestQueue)
				{
					if (requestInQueue.filePath.equalsIgnoreCase(request.filePath))
					{
						startSimpleIfSingle();
						return;
					}
				}
			}

			if (simpleRequestQueue.offer(request))
			{
				Logger.debug(TAG, "requestSimpleQueue offer request entered, size=" + simpleRequestQueue.size());
				startSimpleIfSingle();
			}
		}
		else
		{
			startSimpleIfSingle();
		}
	}

	/**
	 * Returns false only when it has started a lookup. It returns true with no network, in SDK
	 * mode, while a lookup is running, or when a base URL exists and rebooted is set. The callback
	 * hears only about failures.
	 */
	public boolean checkServerDomain(final NetworkCallback callback)
	{
		Logger.debug(TAG, "HttpGet: checkServerDomain entered");
		if (!AppUtils.isNetworkAvailable())
		{
			return true;
		}

		if (!AppUtils.sdkEnabled && !serverDomainChecking)
		{
			if (TextUtils.isEmpty(mServerBaseUrl))
			{
				Logger.debug(TAG, "TextUtils.isEmpty(mServerBaseUrl) is " + TextUtils.isEmpty(mServerBaseUrl));
			}
			else
			{
				Logger.debug(TAG, "TextUtils.isEmpty(mServerBaseUrl) is false and mServerBaseUrl is " + mServerBaseUrl);
			}
			Logger.debug(TAG, "mbIsServerDomainUpdated is " + SessionState.getInstance().rebooted);

			if (!SessionState.getInstance().rebooted || TextUtils.isEmpty(mServerBaseUrl))
			{
				Logger.debug(TAG, "HttpGet: sever domain is empty");
				serverDomainChecking = true;
				// look up the external address first, then ask for the server domain matching it
				requestExternalIp(new NetworkCallback()
				{
					@Override
					public void onFailure(NetworkRequest request, Object result)
					{
						// If the address lookup fails, the domain lookup goes ahead with a null
						// address, which becomes "::1". The HTTPS flag is the inverse of
						// useApiServer.
						updateServerAddress(null, !AppUtils.useApiServer, callback);
					}

					@Override
					public void onStringResult(NetworkRequest request, String result)
					{
						if (result != null)
						{
							Logger.debug(TAG, "httpGet: external ip: " + result);
							// Removes the trailing newline from the address body before it goes
							// into the lookup URL.
							result = result.replace("\n", "");
						}
						updateServerAddress(result, !AppUtils.useApiServer, callback);
					}

					@Override
					public boolean onMapResult(NetworkRequest request, HashMap<String, Object> result)
					{
						return false;
					}

					@Override
					public boolean onHttpResponse(NetworkRequest request, HttpResponse response)
					{
						return false;
					}

					@Override
					public void onBytesResult(NetworkRequest request, Object data)
					{
					}
				});
				return false;
			}
		}
		return true;
	}

	/**
	 * Handles one raw POST per thread with the request's own headers, and calls startSimple so the
	 * chain continues.
	 */
	Runnable simpleRequestRunnable = new Runnable()
	{
		public void run()
		{
			if (simpleRequestQueue != null && simpleRequestQueue.size() >= 1)
			{
				NetworkRequest simpleRequest = simpleRequestQueue.poll();

				// A request with no path is skipped and the chain moves on.
				if (null == simpleRequest.filePath)
				{
					startSimple();
					return;
				}
				simpleRequest.filePath = simpleRequest.filePath.replace(" ", "%20");
				Logger.debug(TAG, "simple try to request url: " + simpleRequest.filePath);

				if (simpleRequest.filePath != null && simpleRequest.filePath.length() > 0)
				{
					try
					{
						HttpPost post = new HttpPost(simpleRequest.filePath);
						HttpClient httpClient = new DefaultHttpClient();

						if (simpleRequest.headers != null)
						{
							for (String key : simpleRequest.headers.keySet())
							{
								post.addHeader(key, simpleRequest.headers.get(key));
							}
						}

						// Uses the shared timeouts and browser-compatible cookie handling.
						httpClient.getParams().setParameter("http.connection.timeout", connectTimeout);
						httpClient.getParams().setParameter("http.socket.timeout", readTimeout);
						HttpClientParams.setCookiePolicy(httpClient.getParams(), CookiePolicy.BROWSER_COMPATIBILITY);

						HttpResponse response = httpClient.execute(post);

						Logger.debug(TAG, "simple network status: %d ", response.getStatusLine().getStatusCode());

						if (response.getStatusLine().getStatusCode() == 200)
						{
							Logger.debug(TAG, "simple Network succeed for url: " + simpleRequest.filePath);

							// The next request is started before the callback runs, so the two run
							// on separate threads at the same time.
							startSimple();
							if (simpleRequest != null && simpleRequest.callback != null)
								simpleRequest.callback.onHttpResponse(simpleRequest, response);
						}
						else
						{
							Logger.debug(TAG, "simple Network failed for url: " + simpleRequest.filePath + ", response: " + response.getStatusLine().getReasonPhrase());

							startSimple();
							if (simpleRequest != null && simpleRequest.callback != null)
								simpleRequest.callback.onFailure(simpleRequest, String.valueOf(response.getStatusLine().getStatusCode()));
						}
					}
					catch (Exception ex)
					{
						if (simpleRequestQueue != null)
						{
							startSimple();
							if (simpleRequest != null && simpleRequest.callback != null)
							{
								Logger.info(TAG, "simple network failed with exception for request: " + simpleRequest.url);
								simpleRequest.callback.onFailure(simpleRequest, (Object) ex);
							}
						}

						Logger.info(TAG, "simple network failed with exception: " + ex);
						ex.printStackTrace();
					}
				}
			}
			else
			{
				return;
			}
		}
	};

	/**
	 * Starts one worker thread when simple requests are waiting.
	 */
	public synchronized void startSimple()
	{
		Logger.debug(TAG, "startSimple entered, size=" + simpleRequestQueue.size());
		if (simpleRequestQueue == null || simpleRequestQueue.size() < 1)
			return;

		if (null != simpleRequestQueue && simpleRequestQueue.size() >= 1)
			new Thread(simpleRequestRunnable).start();
	}

	/**
	 * Prepares the queue head and launches requestRunnable. requestType 0 is a named API call,
	 * requestType 1 is an image upload, and a head of any other type is left untouched.
	 */
	public synchronized void startNetworkAccess()
	{
		Logger.debug(TAG, "start entered");
		if (requestQueue == null)
			return;

		Logger.debug(TAG, "start entered, size=" + requestQueue.size());
		if (requestQueue.size() >= 1)
		{
			NetworkRequest request = requestQueue.peek();
			if (request.requestType == 0)
			{
				Map<String, Object> params = request.params;
				String url = request.url;
				// A head with no name or no parameters is dropped, and the next request is tried.
				if (url == null || params == null)
				{
					requestQueue.poll();
					start();
					return;
				}

				String endPoint = "";
				// The names in this first group need no login, and their endpoints carry no query
				// string.
				if (url.equals("signInRequest"))
					endPoint = "auth/email/login";
				else if (url.equals("getAccessToken"))
					endPoint = "auth/token";
				else if (url.equals("PhoneVeriCodeReq"))
					endPoint = "auth/captcha";
				else if (url.equals("signUpRequest"))
					endPoint = "auth/SignUp";
				else if (url.equals("getAppVersion"))
					endPoint = "file/app";
				else if (url.equals("getStartupAdvertiseImage"))
					endPoint = "file/show/photos";
				else if (url.equals("checkAppid"))
					endPoint = "sdk/checked";
				else if (url.equals("getCustomSdkFirmwareVersion"))
					endPoint = "sdk/firmware";
				else if (url.equals("getClockFaceList"))
					endPoint = "file/watchface";
				else if (url.equals("getClockFace"))
					endPoint = "file/setface";
				else if (url.equals("getAD"))
					endPoint = "sys/exhibition";
				else if(url.equals("authPWDCaptchaNoLogin"))
					endPoint = "auth/PasswordCaptcha";
				else if(url.equals("resetPWDNoLogin"))
					endPoint = "user/resetPassword";
				else if(url.equals("getUserServerAddr"))
					endPoint = "auth/serveraddress";
				else
				{
					// Every other name needs a non-empty bindingCode and userToken, and paused
					// must be true.
					if (SessionState.getInstance().bindingCode != null && SessionState.getInstance().bindingCode.length() > 0 && 
						SessionState.getInstance().userToken != null && SessionState.getInstance().userToken.length() > 0 &&
						SessionState.getInstance().paused)
					{
						if (url.equals("signOutRequest"))
						{
							// The login flag is cleared before the logout request is even sent.
							ClingSharedPreferenceUtil.getInstance().setLoginFlag(false);
							endPoint = "auth/logout";
						}
						else if (url.equals("getUserProfile"))
							endPoint = "user/profile/get";
						else if (url.equals("getFriendProfile"))
							endPoint = "user/friend/detail";
						else if (url.equals("setUserProfile") || url.equals("changeChallengeLevel"))
							endPoint = "user/profile/edit";
						else if (url.equals("bindDevice"))
							endPoint = "user/quick/bind";
						else if (url.equals("unbindDevice"))
							endPoint = "user/device/remove";
						else if (url.equals("uploadMinuterData"))
							endPoint = "data/activity2";
						else if (url.equals("fetchMinuterData"))
							endPoint = "data/activityStats2";
						else if (url.equals("uploadImage"))
							endPoint = "file/picture/upload";
						else if (url.equals("getGoal"))
							endPoint = "data/getgoal";
						else if (url.equals("getLatestVersion"))
							endPoint = "file/updatecling";
						else if (url.equals("uploadSportsData"))
							endPoint = "data/makesport";
						else if (url.equals("uploadSportsBubbleData"))
							endPoint = "data/addbubble";
						else if (url.equals("newUploadSportsTrailData"))
							endPoint = "data/addtrail";
						else if (url.equals("getSportsData"))
							endPoint = "data/getsport";
						else if (url.equals("getSportsBubbleData"))
							endPoint = "data/getbubble";
						else if (url.equals("uploadDayTotal"))
							endPoint = "data/chart/set";
						else if (url.equals("downloadDayTotal"))
							endPoint = "data/chart/get";
						else if (url.equals("getNoticeCount"))
							endPoint = "notice/GetCount";
						else if (url.equals("getFriendsLastInfo"))
							endPoint = "user/friend/lastinfo";
						else if (url.equals("getHealthFive"))
							endPoint = "social/HealthFive/get";
						else if (url.equals("getFriendContentList"))
							endPoint = "social/friend/content/list";
						else if (url.equals("getWorldContent"))
							endPoint = "social/content/all";
						else if (url.equals("getUserHomepageContent"))
							endPoint = "social/content/list";
						else if (url.equals("getUserExtInfo"))
							endPoint = "user/extinfo/get";
						else if (url.equals("sendComment"))
							endPoint = "social/content/submit";
						else if (url.equals("getactsupersports"))
							endPoint = "act/super/get";
						else if (url.equals("featureme"))
							endPoint = "user/featureme";
						else if (url.equals("getactSportDetails"))
							endPoint = "act/super/detail";
						else if (url.equals("getfeaturemefriendslist"))
							endPoint = "user/featureme/get";
						else if (url.equals("getFriendsList"))
							endPoint = "user/friend/my";
						else if (url.equals("findNewFriend"))
							endPoint = "user/search";
						else if (url.equals("agreeFriendRequest"))
							endPoint = "user/friend/pass";
						else if (url.equals("rejectFriendRequest"))
							endPoint = "user/friend/deny";
						else if (url.equals("getAddFriendRequest"))
							endPoint = "user/friend/needpass";
						else if (url.equals("getFriendNewMsg"))
							endPoint = "user/friend/message/newcount";
						else if (url.equals("deleteFriend"))
							endPoint = "user/friend/delete";
						else if (url.equals("addFriend"))
							endPoint = "user/friend/add";
						else if (url.equals("getFriendsSports"))
							endPoint = "user/friend/activity/total";
						else if (url.equals("getFollowRank"))
							endPoint = "follow/rank";
						else if (url.equals("getBlogDetails"))
							endPoint = "blog/article/detail";
						else if (url.equals("getPlusyouList"))
							endPoint = "user/plusyou";
						else if (url.equals("getPlusyouNearby"))
							endPoint = "user/location";
						else if (url.equals("likeSubmit"))
							endPoint = "social/content/praise";
						else if (url.equals("favoriteSubmit"))
							endPoint = "social/content/collection";
						else if (url.equals("getContentDetails"))
							endPoint = "social/content/get";
						else if (url.equals("getGroupTotalInfo"))
							endPoint = "group/activity";
						else if (url.equals("getGroupBriefInfo"))
							endPoint = "group/first";
						else if (url.equals("getGroupSyncMember"))
							endPoint = "group/sync";
						else if (url.equals("getGroupMemberRank"))
							endPoint = "group/rank";
						else if (url.equals("likeBlogSubmit"))
							endPoint = "blog/article/praise";
						else if (url.equals("submitBlogComment"))
							endPoint = "social/submit";
						else if (url.equals("getMsgDlg"))
							endPoint = "msg/dialog";
						else if (url.equals("getFollowList"))
							endPoint = "follow/list";
						else if (url.equals("getFollowerList"))
							endPoint = "follow/fans";
						else if (url.equals("getMyCheckList"))
							endPoint = "check/mission/my";
						else if (url.equals("confirmFirstMission"))
							endPoint = "check/mission/first";
						else if (url.equals("getCheckTagList"))
							endPoint = "check/tags";
						else if (url.equals("getCheckListByTag"))
							endPoint = "check/mission/list";
						else if (url.equals("requestCheckJoinList"))
							endPoint = "check/mission/member";
						else if (url.equals("getSearchCheckList"))
							endPoint = "check/mission/search";
						else if (url.equals("quitCheck"))
							endPoint = "check/mission/quit";
						else if (url.equals("getMySliderCheckList"))
							endPoint = "check/mission/slider";
						else if (url.equals("joinCheck"))
							endPoint = "check/mission/join";
						else if (url.equals("sendMessage"))
							endPoint = "msg/send";
						else if (url.equals("getBlogList"))
							endPoint = "blog/article/list";
						else if (url.equals("getMyLikeList"))
							endPoint = "social/content/praise/list";
						else if (url.equals("getMyCommentList"))
							endPoint = "social/content/comment/list";
						else if (url.equals("getMyLikeListNew"))
							endPoint = "social/praise/message";
						else if (url.equals("getMyCommentListNew"))
							endPoint = "social/comment/message";
						else if (url.equals("delMyLikeList"))
							endPoint = "social/delete/praise/message";
						else if (url.equals("delMyCommentList"))
							endPoint = "social/delete/comment/message";
						else if (url.equals("getMyFavoriteList"))
							endPoint = "social/content/collection/list";
						else if (url.equals("getUserPointsList"))
							endPoint = "user/point/list";
						else if (url.equals("uploadUserLocation"))
							endPoint = "user/position";
						else if (url.equals("getStatistics"))
							endPoint = "social/statistic/list";
						else if (url.equals("getTrailList"))
							endPoint = "data/trail";
						else if (url.equals("mainGetRank"))
							endPoint = "data/extend";
						else if (url.equals("getMinuteDataCount"))
							endPoint = "data/activity/minute/itemcount";
						else if (url.equals("sendEmergencySosMsg"))
							endPoint = "sos/emergency/send";
						else if (url.equals("gethealthevaluationscore"))
							endPoint = "health/research/get";
						else if (url.equals("getacmewayhealthevaluationscore"))
							endPoint = "health/acmeway";
						else if (url.equals("sethealthevaluationscore"))
							endPoint = "health/research/set";
						else if (url.equals("uploadgpsinfo"))
							endPoint = "data/gps/set";
						else if (url.equals("gettrackrecord"))
							endPoint = "data/trail";
						else if (url.equals("getGPSDataSet"))
							endPoint = "data/gps/get";
						else if (url.equals("getContactInfo"))
							endPoint = "sos/emergency/get";
						else if (url.equals("updateContactInfo"))
							endPoint = "sos/emergency/set";
						else if (url.equals("removeContactInfo"))
							endPoint = "sos/emergency/remove";
						else if (url.equals("getHealthIndex"))
							endPoint = "health/index/detail";
						else if (url.equals("getMonthlyHealthIndex"))
							endPoint = "health/index/calendar";
						else if (url.equals("getHealthIndexList"))
							endPoint = "health/index/pager";
						else if (url.equals("getHealthIndexListNew"))
							endPoint = "health/challenge/chart";
						else if(url.equals("deleteTip"))
							endPoint = "social/content/delete";
						else if(url.equals("sendMacAddress"))
							endPoint = "user/wechat/device";
						else if(url.equals("PhoneBindVeriCodeReq"))
							endPoint = "auth/captcha";
						else if(url.equals("PhoneBindReq"))
							endPoint = "user/phone/bind";
						else if(url.equals("PhoneChangeReq"))
							endPoint = "user/phone/change";
						else if(url.equals("SocialNewUserHomeReq"))
							endPoint = "member/info";
						else if(url.equals("followUser"))
							endPoint = "follow/add";
						else if(url.equals("cancelFollowUser"))
							endPoint = "follow/cancel";
						else if(url.equals("requestFriendList"))
							endPoint = "follow/both";
						else if(url.equals("addBatch"))
							endPoint = "check/mission/batchjoin";
						else if(url.equals("requestCheckTagList"))
							endPoint = "check/tags";
						else if(url.equals("requestCreateCheck"))
							endPoint = "check/mission/add";
						else if(url.equals("requestCheckDetail"))
							endPoint = "check/mission/detail";
						else if(url.equals("requestQuickCheck"))
							endPoint = "check/mission/in";
						else if(url.equals("requestCheckTipList"))
							endPoint = "check/mission/article";
						else if(url.equals("requestGroupTipList"))
							endPoint = "group/article";
						else if(url.equals("requestEditCheck"))
							endPoint = "check/mission/edit";
						else if(url.equals("submitCrashReport"))
							endPoint = "notice/crashreport";
						else if (url.equals("HealthIndexAvgValueReq"))
							endPoint = "health/challenge/get";
						else if (url.equals("requestCreateGroup"))
							endPoint = "group/add";
						else if (url.equals("requestGroupInviteFriends"))
							endPoint = "group/invite";
						else if (url.equals("requestGroupMemberList"))
							endPoint = "group/members";
						else if (url.equals("requestGroupListInfo"))
							endPoint = "group/my";
						else if (url.equals("requestGroupDetails"))
							endPoint = "group/info";
						else if (url.equals("requestEditGroupInfo"))
							endPoint = "group/edit";
						else if (url.equals("requestDelGroupMembers"))
							endPoint = "group/memberdelete";
						else if (url.equals("requestDelGroup"))
							endPoint = "group/delete";
						else if (url.equals("requestQuitGroup"))
							endPoint = "group/quit";
						else if(url.equals("uploadAlarmConnectionStatus"))
							endPoint = "trink/report";
						else if(url.equals("requestAlarmConnectionStatus"))
							endPoint = "trink/status";				
						else if(url.equals("getNewPlusyouList"))
							endPoint = "user/plus";
						else if(url.equals("getCityAqi"))
							endPoint = "weather/aqi";			
						else if(url.equals("reportMyLostedDevice"))
							endPoint = "lost/report";
						else if(url.equals("reqFoundMyDeviceDetails"))
							endPoint = "lost/my";
						else if(url.equals("reqAllLostedDevicesList"))
							endPoint = "lost/data";
						else if(url.equals("reportFoundDevice"))
							endPoint = "lost/found";
						else if(url.equals("getClockFaceListV2"))
							endPoint = "file/getface";
						else if(url.equals("updateUserClockFace"))
							endPoint = "file/saveface";
						else if(url.equals("editPills"))
						    endPoint = "pill/editpill";
						else if(url.equals("editPillRemind"))
						    endPoint = "pill/editreminder";
						else if(url.equals("getAllPills"))
						    endPoint = "pill/allpill";
						 else if(url.equals("deletePiill"))
						     endPoint = "pill/deletepill";
						 else if(url.equals("deletePiillRemind"))
							 endPoint = "pill/deletereminder";
						 else if(url.equals("getTodayRemind"))
							 endPoint = "pill/today";
						 else if(url.equals("getRemindHistory"))
							 endPoint = "pill/history";
						 else if(url.equals("getAllRemind"))
							 endPoint = "pill/allreminder";
						 else if(url.equals("comfirmRemind"))
							 endPoint = "pill/confirm";
						  else if(url.equals("getDetailPill"))
							  endPoint = "pill/detailpill";
						   else if(url.equals("addeditPharmacy"))
							   endPoint = "pill/editpharmacy";
						  else if(url.equals("getPharmacy"))
							  endPoint = "pill/allpharmacy";
						 else if(url.equals("delPharmacy"))
							 endPoint = "pill/deletepharmacy";
							else if(url.equals("addeditContact"))
							   endPoint = "pill/editcontact";
								 else if(url.equals("getContact"))
									  endPoint = "pill/allcontact";
								 else if(url.equals("getMyContact"))
									  endPoint = "pill/mycontact";
								 else if(url.equals("delContact"))
									 endPoint = "pill/deletecontact";
						else if(url.equals("addeditDoctor"))
										   endPoint = "pill/editdoctor";
						else if(url.equals("getDoctor"))
										  endPoint = "pill/alldoctor";
						else if(url.equals("delDoctor"))
										 endPoint = "pill/deletedoctor";
						else if(url.equals("delPharmacist"))
			 							 endPoint = "pill/deletepharinacis";
						else if(url.equals("openprivacy"))
			 							 endPoint = "follow/privacy";
						else if(url.equals("uploadweightdata"))
										endPoint = "data/addweight";
						else if(url.equals("getweightdata"))
			 							  endPoint = "data/getweight";
						else if(url.equals("getdailyweight"))
										endPoint = "data/pagerweight";
						else if(url.equals("pushremind"))
											 endPoint = "member/remind";
						else if(url.equals("authPWDCaptchaLogined"))
											endPoint = "auth/PasswordCaptcha";
						else if(url.equals("resetPWDLogined"))
											endPoint = "user/resetPassword";
						else if(url.equals("getYahooWeatherTemporarily"))
											endPoint = "weather/Forecast";
						else if(url.equals("modifyPassword"))
											endPoint = "user/resetPassword";
						else
						{
							// An unknown name is dropped without calling its callback.
							requestQueue.poll();
							start();
							return;
						}
						// Appends the token, giving for example
						// "user/profile/get?access_token=<token>". The "?" prefixes matched in
						// requestRunnable rely on this.
						endPoint = endPoint + "?access_token=" + SessionState.getInstance().bindingCode;
					}
					else
					{
						Logger.debug(TAG, "Access/Request token is null, no network api permitted.");

						// With a token missing, the whole queue is cleared and a logout is
						// broadcast.
						requestQueue.clear();
						postLogoutBroadcast();
						return;
					}
				}
				requestUrl = mServerBaseUrl + endPoint;

				// The full URL is stored on the request; requestRunnable compares it with
				// requestUrl for logging.
				request.filePath = requestUrl;
				try
				{
					// disableHtmlEscaping keeps characters such as < and = literal in the JSON, so
					// the signed text matches the text that is sent.
					com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
					builder.disableHtmlEscaping();

					String requestContent = builder.create().toJson(params);
					Logger.debug(TAG, "Url: " + requestUrl + ", request: " + requestContent);

					Map<String, String> mapRequest = buildRequestParams(requestContent, requestUrl);
					requestBody = new JSONObject(mapRequest).toString();
					// The flag is set before the worker starts, so addRequest does not start a
					// second POST.
					requestInProgress = true;
					new Thread(requestRunnable).start();
				}
				catch (OutOfMemoryError e)
				{
					e.printStackTrace();
					return;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return;
				}
			}
			else if (request.requestType == 1)
			{
				uploadImageRequest(request);
			}
		}
	}

	/**
	 * Returns the end of the minute batch now in flight, in seconds.
	 */
	public long getFetchMaxTime()
	{
		return lastUploadTime;
	}

	/**
	 * Reads the whole file into memory and saves it to savePath, then broadcasts
	 * ACTION_NETWORK_APK_DOWNLOADED. A failure is only logged and sends no broadcast.
	 */
	public void startDownloadApk(final String url, long fileSize, final String savePath, final FileDownloader.ProgressListener listener)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				FileDownloader loader = new FileDownloader();
				loader.setProgressListener(listener);

				try
				{
					byte[] data = loader.readBufferedBytes(loader.openStream(url));
					AppUtils.saveFile(savePath, data);

					Intent intent = new Intent(ACTION_NETWORK_APK_DOWNLOADED);
					sendBroadcast(intent);
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Reads the stream and discards the bytes; the listener is handed to the loader.
	 */
	public void startDownloadFile(final String url, final FileDownloader.ProgressListener listener)
	{
		if (TextUtils.isEmpty(url))
			return;

		new Thread(new Runnable()
		{
			public void run()
			{
				FileDownloader loader = new FileDownloader();
				loader.setProgressListener(listener);

				try
				{
					loader.readBufferedBytes(loader.openStream(url));
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Coordinates outside the valid range are replaced: longitude with 115 and latitude with 30.
	 */
	public void startDownloadAlmanac(final FileDownloader.ProgressListener listener)
	{
		double lat = ClingSharedPreferenceUtil.getInstance().getLastLatitude();
		double lng = ClingSharedPreferenceUtil.getInstance().getLastLongitude();
		if (lng < -180 || lng > 180)
			lng = 115;

		if (lat < -90 || lat > 90)
			lat = 30;
		String almanacCrc5File = "http://online-live1.services.u-blox.com/GetOnlineData.ashx?token=YOUR_UBLOX_TOKEN;gnss=gps;datatype=eph,alm,aux,pos;lat=%.6f;lon=%.6f;alt=0.000000;pacc=999999.000000";
		// Formats with six decimals in the US locale, so a latitude of 30 becomes "30.000000"
		// whatever the device locale.
		String url = String.format(Locale.US, almanacCrc5File, lat, lng);
		Logger.debug(TAG, "try to get almanac from url: " + url);

		startDownloadFile(url, listener);
	}

	/**
	 * The stored sport time is clamped to no earlier than seven days before today's start, and the
	 * window then starts at the beginning of that day. For example, a time stored ten days ago
	 * uploads from seven days back. All summaries up to now are sent as uploadSportsData.
	 */
	public void doSportsDatasUpload()
	{
		long lastUploadTime = ClingSharedPreferenceUtil.getInstance().getLastUploadSportTime();
		lastUploadTime = AppUtils.normalizeTimestamp(lastUploadTime);
		long minStartTime = DateUtil.getDayBeginNow() - 7*24*3600;
		if (lastUploadTime < minStartTime) lastUploadTime = minStartTime;
		minStartTime = DateUtil.getDayBeginTime(lastUploadTime);
		long maxEndTime = DateUtil.currentTimeMillis() / 1000;
		
		Logger.debug(TAG, "doSportsDatasUpload() entered, lastUploadTime=%s", DateUtil.formatDateTimeMinute(lastUploadTime));
		Set<ActivitySummary> arrSummary = AppUtils.loadSummaries(minStartTime, maxEndTime, false);
		if (arrSummary == null)
		{
			Logger.debug(TAG, "doSportsDatasUpload() no timeline bubble");
			return;
		}

		ArrayList<Map> arrBubble = new ArrayList<Map>();
		for (ActivitySummary item : arrSummary)
		{
			if (item == null) continue;
			arrBubble.add(item.toMap());
		}
		
		if (arrBubble.size() <= 0)
		{
			Logger.debug(TAG, String.format("doSportsDatasUpload() arrMap is 0, startTime=%d, endTime=%d", minStartTime, maxEndTime));
			return;
		}
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("sports", arrBubble);
		
		NetworkRequest request = new NetworkRequest("uploadSportsData", map, null);
		
		try
		{
			addRequest(request);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the window has no summaries. Otherwise it adds the bubbles, the fixed
	 * ranges 120, 600 and 300, and the window's day start.
	 */
	private Map<String,Object> buildBubbleMap(long startDayTime, long endDayTime)
	{
		Set<ActivitySummary> arrSummary = AppUtils.loadSummaries(startDayTime, endDayTime, false);
		if (arrSummary == null)
		{
			
			Logger.debug(TAG, String.format("doSportsDatasDayBubble() no timeline bubble"));
			return null;
		}
		ArrayList<Map> arrBubble = new ArrayList<Map>();
		for (ActivitySummary item : arrSummary)
		{
			Map<String, Object> itemMap = null;
			if (item == null) continue;
			itemMap = item.toMap();
			arrBubble.add(itemMap);
		}
		if (arrBubble.size() <= 0)
		{
			
			Logger.debug(TAG, String.format("doSportsDatasDayBubble() arrMap is 0, startDayTime=%d, endDayTime=%d", startDayTime, endDayTime));
			return null;
		}
		
		Map<String, Object> mapUpload = new HashMap<String, Object>();
		mapUpload.put("bubbles", arrBubble);
		mapUpload.put("range", 120);
		mapUpload.put("sleeprange", 600);
		mapUpload.put("activityrange", 300);
		mapUpload.put("time", DateUtil.getDayBeginTime(startDayTime));
		
		
		
		return mapUpload;
	}
	
	
	/**
	 * Uses the same seven-day clamp as doSportsDatasUpload. The loop runs from 0 to daysCount
	 * inclusive, so a daysCount of 2 gives three windows. Today's window ends now; the others span
	 * 24 h. Days with data go out together in one uploadSportsBubbleData request.
	 */
	public void doSportsDatasBubbleUpload()
	{
		long lastUploadTime = ClingSharedPreferenceUtil.getInstance().getLastUploadSportTime();
		lastUploadTime = AppUtils.normalizeTimestamp(lastUploadTime);
		long minStartTime = DateUtil.getDayBeginNow() - 7*24*3600;
		if (lastUploadTime >= minStartTime) minStartTime = lastUploadTime;
		long startDayTime = DateUtil.getDayBeginTime(minStartTime);
		long endTime = DateUtil.currentTimeMillis() / 1000;
		long endDayTime = 0;
		int daysCount = DateUtil.getDaysAgo(startDayTime);
		
		ArrayList<Map<String, Object>> arrMaps = null;
		//把不同天的数据分成单独某天的数据。
		for (int i = 0; i <= daysCount; i++)
		{
			Map<String, Object> mapUpload = null;
			long dayStartTime = startDayTime + 24*3600*i;
			if (dayStartTime == DateUtil.getDayBeginTime(endTime))
			{
				endDayTime = endTime;
			}
			else
			{
				endDayTime = dayStartTime + 24*3600;
			}
			Logger.debug(TAG, String.format("doSportsDatasDayBubble(), i=%d, startDayTime=%d, endDayTime=%d", i, dayStartTime, endDayTime));
			mapUpload = buildBubbleMap(dayStartTime, endDayTime);
			if (mapUpload == null) continue;
			Logger.debug(TAG, "doSportsDatasBubbleUpload() mapUpload=%s", mapUpload.toString());
			if (arrMaps == null)
			{
				arrMaps = new ArrayList<Map<String, Object>>();
			}
			arrMaps.add(mapUpload);
		}
		//把不同天的数据合并在一起，以列表的形式上传
    	if (arrMaps != null)
    	{	
    		Map<String,Object> mapParam = new HashMap<String,Object>();
    		mapParam.put("datas", arrMaps);
    		NetworkRequest request = new NetworkRequest("uploadSportsBubbleData", mapParam, null);
    		try
    		{
    			addRequest(request);
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
		}
	}

	/**
	 * Sends minute records in batches of up to 800, starting after the stored upload time. The
	 * data/activity2 success handler calls this method again, so batches continue until the
	 * database is covered. The method then hands over to doDayTotalDatasUpload.
	 */
	public void doMinuteDatasUpload()
	{
		long lastUploadTime = ClingSharedPreferenceUtil.getInstance().getLastUploadTime();
		ClingDatabase db = ClingDatabase.getInstance();
		// Truncates the current time to the whole minute; for example, 1700000125 s becomes
		// 1700000100.
		long currentSeconds = DateUtil.currentTimeMillis() / 1000 / 60 * 60;
		
		lastUploadTime = AppUtils.normalizeTimestamp(lastUploadTime);
		long maxTimeInDb = db.getLastMinuteTimestamp();
		// Already caught up: records the sync time, waits 1 s if throttling is on, starts the
		// daily totals and broadcasts the finish with extra value 1.
		if (lastUploadTime >= currentSeconds || lastUploadTime >= maxTimeInDb)
		{
			Logger.debug(TAG, "minute data: finish uploading. update lastUploadTime To %d", currentSeconds);
			Logger.debug(TAG, "jdoe doDayTotalDatasUpload 02");
			SessionState.getInstance().lastSyncTime = DateUtil.currentTimeSeconds();
			if (AppUtils.isUploadThrottleEnabled())
				sleepMillis(1000);
			doDayTotalDatasUpload();
			Intent intent = new Intent(ACTION_NETWORK_FINISH_UPLOAD_MINUTEDATA);
			intent.putExtra(ACTION_NETWORK_FINISH_UPLOAD_MINUTEDATA, 1);

			sendBroadcast(intent);
			return;
		}
		
		Logger.debug(TAG, String.format("minute data: lastUploadTime=%d(%s)", lastUploadTime, DateUtil.formatDateTimeMinute(lastUploadTime)));
		ArrayList<MinuteData> arrMinuteData = db.getMinuteDataSince(lastUploadTime, 800);
		sendTimestampBroadcast(lastUploadTime, ACTION_NETWORK_MINUTEDATA_UPLOADING);

		if (arrMinuteData.size() > 0)
		{
			Collections.sort(arrMinuteData, minuteDataComparator);
			MinuteData lastMinuteData = arrMinuteData.get(arrMinuteData.size() - 1);
			MinuteData firstMinuteData = arrMinuteData.get(0);
			Logger.debug(TAG, "minute data: upload %d entries, minute data from %d(%s) to %d(%s)",
					arrMinuteData.size(),
					firstMinuteData.timestamp, DateUtil.formatDateTimeMinute(firstMinuteData.timestamp),
					lastMinuteData.timestamp, DateUtil.formatDateTimeMinute(lastMinuteData.timestamp));
			// The batch end is the last record's timestamp if it lies above the fixed lower bound
			// and before now. Otherwise it is the stored time plus one minute per record; for
			// example, 800 records give +48000 s.
			ClingNetWorkService.lastUploadTime = lastMinuteData.timestamp < (DateUtil.currentTimeMillis() / 1000) && lastMinuteData.timestamp > 1388505600l ?
					lastMinuteData.timestamp : lastUploadTime + arrMinuteData.size()*60;
			Logger.debug(TAG, "minute data: fetchMaxTime %d(%s)", ClingNetWorkService.lastUploadTime, DateUtil.formatDateTimeMinute(ClingNetWorkService.lastUploadTime));

			ArrayList<Map<String,Object>> arrUpload = new ArrayList<Map<String,Object>>();
			
			for (int i = 0; i < arrMinuteData.size(); i++)
			{
				Map<String,Object> item = null;
				item = arrMinuteData.get(i).toMap();

				arrUpload.add(item);
			}

			Map<String,Object> map = new HashMap<String,Object>();
			map.put("currenttime", new BigDecimal(DateUtil.currentTimeMillis() / 1000).toString());
			map.put("dataversion", "v2.0");
			map.put("activityminutedata", arrUpload);
			
			Map<String,Object> mapParam = new HashMap<String,Object>();
			mapParam.put("timedata", map);
			// Each new batch gets a fresh set of activity2 retries.
			activityRetryCount = 0;
			
			
			NetworkRequest request = new NetworkRequest("uploadMinuterData", mapParam, null);
			try
			{
				// With throttling on, a batch is queued only if at least 300 s have passed since
				// lastSyncTime; otherwise this run sends nothing.
				long diffTimeToLastSync = DateUtil.currentTimeSeconds() - SessionState.getInstance().lastSyncTime;
				if (!AppUtils.isUploadThrottleEnabled() || diffTimeToLastSync >= 5*60)
					addRequest(request);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// No records since the stored time: the daily totals run and the finish is broadcast.
			Logger.debug(TAG, "jdoe doDayTotalDatasUpload 01");
			doDayTotalDatasUpload();
			SessionState.getInstance().lastSyncTime = DateUtil.currentTimeSeconds();
			
			Intent intent = new Intent(ACTION_NETWORK_FINISH_UPLOAD_MINUTEDATA);
			intent.putExtra(ACTION_NETWORK_FINISH_UPLOAD_MINUTEDATA, 1);

			sendBroadcast(intent);
		}
	}

	/**
	 * Splits the range into whole days from beginTime, and always makes at least one node. For
	 * example, a span of 90000 s gives the nodes [b, b+86400] and [b+86400, b+172800]. A cached
	 * profile is required for memberId.
	 */
	public void doSportsDatasDownload(long beginTime, long endTime,
			NetworkCallback callback)
	{
		List<Map<String, Object>> timenodes = new ArrayList<Map<String, Object>>();
		Map<String, Object> data = new HashMap<String, Object>();
		MemberDetail pl = SessionState.getInstance().getCachedInfo();
		long deltaTime = endTime - beginTime;
		do
		{
			Logger.debug(TAG,
					"long begintime is " + String.valueOf(beginTime));
			Map<String, Object> timenode = new HashMap<String, Object>();
			timenode.put("starttime",
					String.format(Locale.US, "%d", beginTime));
			beginTime = beginTime + 86400;
			timenode.put("endtime",
					String.format(Locale.US, "%d", beginTime));
			timenodes.add(timenode);
			deltaTime = deltaTime - 86400;

		} while (deltaTime > 0);

		data.put("userid", String.valueOf(pl.memberId));
		data.put("type", String.valueOf(0));
		data.put("timenodes", timenodes);
		Logger.debug(TAG, "doSportsDatasDownload mapDownload is "
				+ data.toString());
		NetworkRequest request = new NetworkRequest("getSportsData", data,
				callback);
		try
		{
			Logger.debug(TAG, "doSportsDatasDownload is added");

			addRequest(request);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * The time nodes come from recordlist as they are; a cached profile is required.
	 */
	public void doSportsDatasDownload(RecordList recordlist,
			NetworkCallback callback)
	{
		List<Map<String, Object>> timenodes = new ArrayList<Map<String, Object>>();
		Map<String, Object> data = new HashMap<String, Object>();
		MemberDetail pl = SessionState.getInstance().getCachedInfo();
		timenodes = recordlist.getRecords();

		data.put("userid", String.valueOf(pl.memberId));
		data.put("type", String.valueOf(0));
		data.put("timenodes", timenodes);
		Logger.debug(TAG, "doSportsDatasDownload mapDownload is "
				+ data.toString());
		NetworkRequest request = new NetworkRequest("getSportsData", data,
				callback);
		try
		{
			Logger.debug(TAG, "doSportsDatasDownload is added");
			addRequest(request);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Sends the member id and the start and end times as decimal strings to data/getbubble, whose
	 * reply is saved as summaries.
	 */
	public void doSportsDatasBubbleDownload(long startDayTime,
			long endDayTime, NetworkCallback callback)
	{
		
		MemberDetail pl = SessionState.getInstance().getCachedInfo();
		Map<String, Object> mapDownload = new HashMap<String, Object>();
		mapDownload.put("userid", String.valueOf(pl.memberId));

		mapDownload.put("starttime",String.format(Locale.US, "%d", startDayTime));
		mapDownload.put("endtime", String.format(Locale.US, "%d", endDayTime));
		Logger.debug(TAG, "doSportsDatasBubbleDownload mapDownload is "
				+ mapDownload.toString());
		NetworkRequest request = new NetworkRequest("getSportsBubbleData",
				mapDownload, callback);
		try
		{
			Logger.debug(TAG, "doSportsDatasBubbleDownload is added");
			addRequest(request);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Clears the login flag, sets the logout flag and broadcasts ACTION_NETWORK_LOGOUT; the queue
	 * is not touched.
	 */
	public void postLogoutBroadcast()
	{
		ClingSharedPreferenceUtil.getInstance().setLoginFlag(false);
		ClingSharedPreferenceUtil.getInstance().setLogoutFlag();
		Intent intent = new Intent(ACTION_NETWORK_LOGOUT);

		sendBroadcast(intent);
	}

	/**
	 * Note the field mapping: atTag is sent as name, appVer as nickname, vendor as devver and
	 * modal as iosver. The report goes to notice/crashreport, which needs login tokens.
	 */
	public void sendCrashReport(int userId, String atTag, String appVer,
			long ts, String appVersion, String vendor, String modal,
			String content, NetworkCallback callback)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("userid", userId);
		map.put("name", atTag);
		map.put("nickname", appVer);
		map.put("timestamp", ts);
		map.put("appver", appVersion);
		map.put("devver", vendor);
		map.put("iosver", modal);
		map.put("content", content);

		NetworkRequest request = new NetworkRequest("submitCrashReport", map, null);

		try
		{
			addRequest(request);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Uses the cached profile's name and nickname. The app version falls back to the text "null"
	 * if the package lookup fails.
	 */
	public void sendCrashReport(String content)
	{
		MemberDetail pl = SessionState.getInstance().getCachedInfo();
		String appVer = null;
		PackageManager pm = getPackageManager();
		try
		{
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			appVer = pi.versionName + "(" + pi.versionCode + ")";
		}
		catch (PackageManager.NameNotFoundException e1)
		{
			e1.printStackTrace();
			appVer = "null";
		}

		String strVendor = SessionState.getInstance().getDeviceInfoContext().toString();
		String strModal = "Android: \nProduct Model: " + android.os.Build.MODEL + ", SDK: " + android.os.Build.VERSION.SDK_INT + ", Ver: " + android.os.Build.VERSION.RELEASE;

		sendCrashReport(pl.memberId, pl.memberName, pl.nickname, DateUtil.currentTimeMillis() / 1000, appVer, strVendor, strModal, content, null);
	}

	/**
	 * Sends nothing when no contacts are stored or none is switched on. A stored address of three
	 * characters or fewer is replaced by geocoding, which is then cached. Longitude above 180 or
	 * latitude above 90 is left out.
	 */
	public void sendSosMsg(String userName, String address, NetworkCallback callback)
	{
		ClingSharedPreferenceUtil cspu = ClingSharedPreferenceUtil.getInstance();

		ArrayList<Contact> listContacts = ClingDatabase.getInstance().getContacts();
		if (listContacts == null || listContacts.size() <= 0)
			return;

		ArrayList<Map> listMapContacts = null;
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("userid", SessionState.getInstance().getCachedInfo().memberId);
		data.put("name", userName);

		float lng = cspu.getLastLongitude();
		float lat = cspu.getLastLatitude();

		String lastAddress = cspu.getLastAddress();

		if (lastAddress == null || lastAddress.length() <= 3)
		{
			lastAddress = AppUtils.getAddressFromLocation(lat, lng);
			if (lastAddress != null)
			{
				cspu.saveLastAddress(lastAddress);
			}
		}

		if (lastAddress != null)
		{
			data.put("address", lastAddress);
		}

		if (lng <= 180)
		{
			data.put("lng", lng);
		}

		if (lat <= 90)
		{
			data.put("lat", lat);
		}

		for (Contact cm : listContacts)
		{
			if (cm.onOff)
			{
				Map<String, Object> mapContact = cm.toMap();
				if (mapContact != null)
				{
					if (listMapContacts == null)
					{
						listMapContacts = new ArrayList<Map>();
					}
					listMapContacts.add(mapContact);
				}
			}
		}
		if (listMapContacts != null)
		{
			data.put("contact", listMapContacts);
			NetworkRequest request = new NetworkRequest("sendEmergencySosMsg", data, callback);

			try
			{
				addRequest(request);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the static batch end that data/activity2 success commits.
	 */
	public void setFetchMaxTime(long v)
	{
		lastUploadTime = v;
	}

	/**
	 * Affects later GETs and simple requests; the next queued POST overwrites both values.
	 */
	public void setTimeout(int conn, int read)
	{
		connectTimeout = conn;
		readTimeout = read;
	}

	/**
	 * A null name gives the suffix "unknown".
	 */
	public void setUserAgent(String agent)
	{
		userAgent = userAgentPrefix + (agent == null ? "unknown" : agent);
	}

	/**
	 * rebooted is set true before it is checked, so the call always reaches startNetworkAccess. It
	 * is synchronized with the other queue entry points.
	 */
	public synchronized void start()
	{
		Logger.debug(TAG, "ClingUtil.SDK_ENABLE is " + AppUtils.sdkEnabled);
		Logger.debug(TAG, "ClingData.getInstance().mbIsServerDomainUpdated is " + SessionState.getInstance().rebooted);

		SessionState.getInstance().rebooted = true;
		if (!AppUtils.sdkEnabled)
		{
			if (!SessionState.getInstance().rebooted)
				return;
		}

		startNetworkAccess();
	}

	/**
	 * Posts directly, without touching the queue, and is used for token renewal. requestRunnable
	 * still handles the reply against the current queue head.
	 */
	@Deprecated public void start(final String url, final Map<String, Object> params)
	{
		/*
		 * params prepare
		 */
		com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
		builder.disableHtmlEscaping();
		com.google.gson.Gson gson = builder.create();

		if (url.equals("getAccessToken"))
		{
			requestUrl = mServerBaseUrl + "auth/token";
		}
		else if (url.equals("uploadImage"))
		{
			requestUrl = mServerBaseUrl + "file/picture/upload?access_token=" + SessionState.getInstance().bindingCode;
		}
		else if (url.equals("submitCrashReport"))
		{
			requestUrl = mServerBaseUrl + "notice/crashreport?access_token=" + SessionState.getInstance().bindingCode;
		}
		else
		{
			// Any other name posts to the bare base URL.
			requestUrl = mServerBaseUrl + "";
		}

		String requestContent = gson.toJson(params);
		if (udid == null || udid.length() <= 0 || udid.compareToIgnoreCase("null") == 0)
		{
			udid = defaultUdid;
		}
		/**
		 * post the request
		 */
		try
		{
			Map<String, String> mapRequest = buildRequestParams(requestContent, requestUrl);
			requestBody = new JSONObject(mapRequest).toString();

			// requestRunnable itself sets requestInProgress when it starts.
			new Thread(requestRunnable).start();
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * Wraps a single record in a list; a null record sends nothing.
	 */
	public void uploadAlarmConnectionStatus(LocationRecord record, NetworkCallback callback)
	{
		if (record != null)
		{
			ArrayList<LocationRecord> arrLc = new ArrayList<LocationRecord>();
			arrLc.add(record);
			uploadAlarmConnectionStatusList(arrLc, callback);
		}
	}
	
	/**
	 * Needs a positive value from getSettingValue. tz is taken from the last record. The records'
	 * timestamps are kept in the request body so the trink/report handler can mark them uploaded.
	 */
	public void uploadAlarmConnectionStatusList(ArrayList<LocationRecord> listLc, NetworkCallback callback)
	{
		if (listLc == null || listLc.size() <= 0) return;
		int userid = SessionState.getInstance().getSettingValue();
		if(userid <= 0) return;
		
		ArrayList<Map<String, Object>> arrData = new ArrayList<Map<String, Object>>();
		List<Long> arrIds = new ArrayList<Long>();
		
		long timezone = 0;
		for (LocationRecord item : listLc)
		{
			arrData.add(item.toMap());
			arrIds.add(item.timestamp);
			timezone = item.timezone;
		}
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("userid", userid);
		map.put("tz", timezone);
		map.put("data", arrData);
		
		NetworkRequest request = new NetworkRequest("uploadAlarmConnectionStatus", map, callback);
		request.body = AppUtils.convert(arrIds);
		
		try
		{
			addRequest(request);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends up to 500 records not yet uploaded, in one request.
	 */
	public void uploadDirtyBleConnectionList()
	{
		if (ClingDatabase.getInstance() != null)
		{
			ArrayList<LocationRecord> listPendingUpload = ClingDatabase.getInstance().getUnuploadedBleStates(500);
			if (listPendingUpload != null && listPendingUpload.size() > 0)
			{
				uploadAlarmConnectionStatusList(listPendingUpload, null);
			}
		}
	}
}
