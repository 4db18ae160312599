/*
 * Shared base for the app's activities, holding the lifecycle plumbing each screen needs: network
 * and location service bindings, in-app locale, progress and alert dialogs, toasts, page
 * transitions, logout and image helpers. Services and helpers are shared through the SessionState
 * and GlobalCache singletons, so an activity reuses what an earlier one set up instead of binding
 * again. onCreate picks up those shared objects. onResume registers the broadcast receiver,
 * restores the session and rebinds the services flagged by shouldBindNetwork and
 * shouldBindLocation, and onPause undoes the receiver and bindings. Subclasses react through empty
 * hook methods such as onNetworkReady, onFirstResult and onPostLogout.
 */
package com.solravio.hela.util.baseactivity;

import me.drakeet.support.toast.BadTokenListener;
import me.drakeet.support.toast.ToastCompat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.solravio.hela.R;
import com.solravio.hela.activityhelper.ActivityHelper;
import com.solravio.hela.login.LogInActivity;
import com.solravio.hela.login.StartupActivity;
import com.solravio.hela.map.HelaLocationService;
import com.solravio.hela.model.ImageCropResult;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.GlobalCache;
import com.solravio.hela.util.HelaApp;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.HelaDataRequest;
import com.solravio.hela.util.ImageLoader;
import com.solravio.hela.util.LocaleContextWrapper;
import com.solravio.hela.util.LocaleUtil;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.ClingSdkManager;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.systembroadcast.ClingSystemBroadcastService;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.Logger;
import com.tortavia.clingsdk.util.SessionState;
import com.tortavia.clingsdk.util.UserLoginDao;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

/**
 * Base activity of hela app which includes data manager, image loader,
 * animations, confirm dialogs, services, location services, etc
 */
public abstract class HelaBaseActivity extends Activity {

	/**
	 * Uses the runtime subclass name, so each screen logs under its own tag, which onCreate
	 * enables.
	 */
	protected final String logTag = this.getClass().getSimpleName();
	/**
	 * One progress dialog per activity, created lazily by showProgressWithTimeout and set back to
	 * null once dismissed, so the next call builds a fresh one.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Bound to the thread that constructs the activity, which is the main thread for activities,
	 * so the auto-dismiss runnables posted by showProgressWithTimeout run there.
	 */
	private Handler delayHandler = new Handler();
	/**
	 * Milliseconds before a dialog from showProgressMessage is dismissed automatically, about one
	 * minute.
	 */
	private final int defaultTimeout = 61000;
	private final int networkTimeout = 61000;
	private final int dialogTimeout = 15000;
	protected View dimView = null;
	protected Timer timer = null;
	protected int longDelayMs = 700;
	protected int shortDelayMs = 500;

	protected Context activityContext;
	/**
	 * Pixel size and density of the default display, read in onCreate and refreshed in onResume.
	 */
	protected int screenWidth, screenHeight, screenDensityDpi;
	protected float screenDensity;

	// Services of network and location
	protected ClingNetWorkService networkService = null;
	/**
	 * Taken from SessionState in onCreate; quitApp and clearSession use it only when it is
	 * non-null.
	 */
	protected ClingCommunicatorService communicatorService = null;
	/**
	 * Shared request manager, taken from GlobalCache or created once a network service exists;
	 * while it is null the request helpers below do nothing and never invoke their callbacks.
	 */
	protected HelaDataRequest requestManager = null;
	protected HelaLocationService locationService = null;
	protected HelaApp helaApp;
	protected ActivityHelper configManager;
	/**
	 * Subclasses set these before onResume to opt in: onResume then binds the matching service and
	 * onPause unbinds it.
	 */
	protected boolean shouldBindLocation = false;
	protected boolean shouldBindNetwork = false;
	protected ClingSharedPreferenceUtil settings = null;
	/**
	 * Set by openPage and cleared again by the back key and by onResume.
	 */
	protected boolean launchingActivity = false;
	protected ImageLoader imageLoader = null;
	/**
	 * Language code captured in onCreate; onResume compares it with the stored preference and
	 * recreates the activity when they differ.
	 */
	protected int currentLanguage = 0;
	protected Uri contentUri = null;

	// Animations
	protected long animationDuration = 200;
	/**
	 * Delay before each slide animation starts; onCreate replaces animationDuration with the
	 * platform short animation time.
	 */
	protected long animationStartOffset = 0;

	// private data for internal use
	private boolean networkBound = false;
	/**
	 * networkBound lets onNetworkReady fire at most once per activity instance, while
	 * networkServiceBound and locationServiceBound record that this activity itself called
	 * bindService, so it unbinds only the bindings it owns.
	 */
	private boolean networkServiceBound = false;
	private boolean locationServiceBound = false;
	/**
	 * Set in onCreate and onResume and cleared in onPause; showProgressWithTimeout shows nothing
	 * while it is false.
	 */
	private boolean resumed = false;
	private final int dialogLevelNone = 0;
	private final int dialogLevelCancel = 1;
	private final int dialogLevelOk = 2;
	private final int dialogLevelDetails = 3;

	/**
	 * Application-connected ServiceConnection for network service
	 */
	protected final ServiceConnection networkConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			LogUtil.debug(logTag, "onServiceConnected() network entered.");
			networkService = ((ClingNetWorkService.LocalBinder) service).getService();

			// If Init fails, the method returns before anything is published to SessionState, so
			// later activities will still bind anew.
			if (!networkService.Init()) {
				LogUtil.error(logTag, "Unable to initialize mClingNetWorkService");
				return;
			}

			SessionState.getInstance().networkService = networkService;
			// The guard keeps a reconnect from firing onNetworkReady twice. The request manager is
			// created only when none exists, but the image loader is always replaced by one tied
			// to the newly connected service and shared through GlobalCache.
			if (!networkBound) {
				networkBound = true;
				if (requestManager == null) {
					requestManager = new HelaDataRequest(networkService);
					GlobalCache.getInstance().dataManager = requestManager;
				}

				imageLoader = new ImageLoader(networkService);
				GlobalCache.getInstance().imageLoader = imageLoader;
				onNetworkReady();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the hook runs here; the service field and the SessionState entry keep their
			// values.
			onNetworkLost();
		}
	};

	/**
	 * Application-connected ServiceConnection for GPS service
	 */
	private final ServiceConnection locationConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			LogUtil.debug(logTag, "onServiceConnected() ClinglocationService entered.");
			// Published to GlobalCache before Init is checked; bindLocationService in later
			// activities picks it up from there instead of binding again.
			locationService = ((HelaLocationService.LocationBinder) service).getService();
			GlobalCache.getInstance().locationService = locationService;
			if (!locationService.Init()) {
				LogUtil.error(logTag, "Unable to initialize mClingLocationService");
				return;
			}
			onLocationReady();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			LogUtil.debug(logTag, "onServiceDisconnected() ClinglocationService entered.");
			// Clears only this activity's field; the GlobalCache entry stays set.
			locationService = null;
			onLocationLost();
		}
	};

	// Handles various broadcast intents
	protected final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The logout action is always in the filter. The others are registered only when
			// HelaCommonUtil.isEnabledStub() is true, and most of them just log and show a debug
			// toast.
			String action = intent.getAction();
			if ("com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_POST_LOGOUT".equals(action)) {
				LogUtil.debug(logTag, "ACTION_NETWORK_LOGOUT");
				logout();
			} else if ("com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_MINUTEDATA_UPLOADING".equals(action)) {
				LogUtil.debug(logTag, action);
				// A missing timestamp extra defaults to 0 before it is formatted.
				long timestamp = intent.getLongExtra("timestamp", 0);
				dbgToast("Minute data uploading: " + DateFormatUtil.formatDateTimeMinute(timestamp));
			} else if ("com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_DAYTOTALDATA_UPLOADING".equals(action)) {
				LogUtil.debug(logTag, action);
				long timestamp = intent.getLongExtra("timestamp", 0);
				dbgToast("DayTotal uploading: " + DateFormatUtil.getMonthDay(timestamp));
			} else if ("com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_DBG".equals(action)) {
				LogUtil.debug(logTag, action);
				int datasize =
						intent.getIntExtra("key.com.tortavia.cling.bleservice.KEY_FOR_ACTION_CLING_MINUTE_DATA_DBG_DATA_SIZE", 0);
				dbgToast("Committing failed mindata " + "%d " + datasize);
			} else if ("com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_DBG_ALL".equals(action)) {
				LogUtil.debug(logTag, action);
				int datasize =
						intent.getIntExtra("key.com.tortavia.cling.bleservice.KEY_FOR_ACTION_CLING_MINUTE_DATA_DBG_ALL_DATA_SIZE",
								0);
				dbgToast("Committing all mindata " + "%d " + datasize);
			} else if ("com.tortavia.cling.bleservice.ACTION_CLING_FIND_PHONE_MESSAGE_RECEIVED".equals(action)) {
				LogUtil.debug(logTag, action);
			} else if ("com.tortavia.cling.bleservice.ACTION_CLING_ALERT_NOTIFICATION_SIGNALED_MESSAGE".equals(action)) {
				LogUtil.debug(logTag, action);
				// The alert notification action opens the disconnect alarm dialog.
				showDisconnectAlarm();
			} else if ("com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_DOMAIN_IP_NAME".equals(action)) {
				String domain = intent.getStringExtra("domain");
				String ipaddr = intent.getStringExtra("ipaddr");
				dbgToast("Domain: " + domain + ", ip: " + ipaddr);
			} else if ("com.tortavia.cling.bleservice.ACTION_CLING_LEAP_ALMANAC_DOWNLOADED".equals(action)) {
				dbgToast("Gps Info Downloaded", Toast.LENGTH_LONG);
			} else if ("com.tortavia.cling.bleservice.ACTION_CLING_BLE_CONNECTION_STATUS".equals(action)) {
				dbgToast("Please switch on and off airplane mode");
			} else if ("com.tortavia.cling.bleservice.ACTION_CLING_BLE_CONNECTION_STATUS_BOND_ISSUE".equals(action)) {
				dbgToast("Please unpair this device in system bluetooth setting page");
			}
		}
	};

	@Override
	/**
	 * Localizes resources for current app language
	 */
	public Resources getResources() {
		// Each call resets a fresh Configuration to defaults, sets only the locale from the stored
		// app language and pushes it into the resources, so lookups follow the in-app language
		// rather than the system one.
		Resources resources = super.getResources();
		if (resources != null) {
			Configuration configuration = new Configuration();
			configuration.setToDefaults();
			Locale locale = LocaleUtil.getLocale(ClingSharedPreferenceUtil.getInstance().getAppLanguage());
			configuration.setLocale(locale);
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		}
		return resources;
	}

	/**
	 * Process the results from activities launched for results
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are dispatched only for RESULT_OK. Request codes 1000 to 1003 map in order to
		// onFirstResult through onFourthResult, and other codes are ignored; for example,
		// openPage(cls, null, true, 1002) followed by RESULT_OK reaches onThirdResult(data).
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1000:
				onFirstResult(data);
				break;
			case 1001:
				onSecondResult(data);
				break;
			case 1002:
				onThirdResult(data);
				break;
			case 1003:
				onFourthResult(data);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Empty hooks for request codes 1000, 1001, 1002 and 1003; subclasses override the one
	 * matching the code they passed to openPage.
	 */
	protected void onFirstResult(Intent data) {
		// implement in derived classes
	}

	protected void onSecondResult(Intent data) {
		// implement in derived classes
	}

	protected void onThirdResult(Intent data) {
		// implement in derived classes
	}

	protected void onFourthResult(Intent data) {
		// implement in derived classes
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Turns on LogUtil output for this subclass's tag before anything else logs.
		LogUtil.enableTag(this.logTag);

		animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
		settings = ClingSharedPreferenceUtil.getInstance();
		activityContext = this;
		resumed = true;
		// Registers this activity on the app-wide stack that closeAll and exitApp act on;
		// onDestroy pops it again.
		HelaApp.getInstance().push(this);

		helaApp = HelaApp.getInstance();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		screenDensityDpi = displayMetrics.densityDpi;
		screenDensity = displayMetrics.density;
		// Shares the metrics with other code through SessionState.
		SessionState.getInstance().displayMetrics = displayMetrics;

		configManager = ActivityHelper.getInstance();

		// get network service if available
		networkService = SessionState.getInstance().networkService;
		communicatorService = SessionState.getInstance().communicatorService;
		requestManager = GlobalCache.getInstance().dataManager;

		// A request manager is created here only if none is cached and a network service already
		// exists, for example from an earlier activity's binding. Otherwise it stays null until
		// networkConnection creates one.
		if ((requestManager == null) && (networkService != null)) {
			GlobalCache.getInstance().dataManager = new HelaDataRequest(networkService);
			requestManager = GlobalCache.getInstance().dataManager;
		}

		// With no network service yet, a service-less loader is used locally but not cached, so a
		// later activity can still cache one built on the real service.
		if (GlobalCache.getInstance().imageLoader == null) {
			if (networkService == null) {
				imageLoader = new ImageLoader(null);
			} else {
				GlobalCache.getInstance().imageLoader = new ImageLoader(networkService);
				imageLoader = GlobalCache.getInstance().imageLoader;
			}
		} else {
			imageLoader = GlobalCache.getInstance().imageLoader;
		}

		currentLanguage = ClingSharedPreferenceUtil.getInstance().getAppLanguage();
		LogUtil.debug(logTag, "jdoe HelaBaseActivity OnCreate current language is " + LocaleUtil.getLocale(currentLanguage));

		ClingSdkManager.setMeasureUnit(R.drawable.ic_launcher);

		LocaleUtil.getLocale(ClingSharedPreferenceUtil.getInstance().getAppLanguage());
	}

	@Override
	protected void onDestroy() {
		// Dropped before the activity is popped, so later dismiss calls find no dialog to touch.
		progressDialog = null;
		HelaApp.getInstance().pop(this);
		super.onDestroy();
	}

	/**
	 * Process the hard key events
	 * Now only the back key is processed. Then client can customize the page
	 * transitions
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true and routed through handleBack, so the platform's
		// default back handling never runs; other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LogUtil.debug(logTag, "back key down");
			launchingActivity = false;
			handleBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Default back behaviour; subclasses override it to change what back does.
	 */
	protected void handleBack() {
		// handle the back key event
		goBack();
	}

	@Override
	protected void onPause() {
		// Called first so no dialog stays attached while the activity is paused.
		dismissProgress();
		resumed = false;
		// Mirrors rebindServices in onResume; each unbind does nothing unless this activity made
		// that binding.
		if (shouldBindLocation)
			unbindLocationService();

		if (shouldBindNetwork)
			unbindNetworkService();
		// A cancelled java.util.Timer cannot schedule new tasks, so a subclass must create a new
		// one after resuming.
		if (timer != null) {
			timer.cancel();
		}
		if (actionReceiver != null) {
			// The catch covers the platform throwing when the receiver is not registered at this
			// point.
			try {
				unregisterReceiver(actionReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		dismissProgress();
		LogUtil.debug(logTag, "Hela BaseActivity onResume current language is " +
				LocaleUtil.getLocale(ClingSharedPreferenceUtil.getInstance().getAppLanguage()));

		resumed = true;
		launchingActivity = false;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// A zero width is treated as a bad reading, and the values from onCreate are kept.
		if (displayMetrics.widthPixels > 0) {// ignore the error width and height
			screenWidth = displayMetrics.widthPixels;
			screenHeight = displayMetrics.heightPixels;
			screenDensityDpi = displayMetrics.densityDpi;
			screenDensity = displayMetrics.density;

			SessionState.getInstance().displayMetrics = displayMetrics;
		}
		// From API 33 on, the receiver is registered as not exported, so other apps cannot deliver
		// these actions to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(actionReceiver, buildActionFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(actionReceiver, buildActionFilter());
		}

		// If the session cannot be recovered, logout has already started. Service binding, the
		// status bar height and the language check are then skipped, while the receiver stays
		// registered until onPause.
		if (!recoverSession())
			return;

		rebindServices();

		// The status bar height is cached once in GlobalCache.pendingCount. It is the visible
		// frame's top when that is positive, for example 63 gives 63, and otherwise
		// HelaCommonUtil.getStatusBarHeight() when the bar is hidden.
		if (GlobalCache.getInstance().pendingCount <= 0) {
			Rect frame = new Rect();
			this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			if (frame.top <= 0) // status bar is auto hidden
				GlobalCache.getInstance().pendingCount = HelaCommonUtil.getStatusBarHeight();
			else
				GlobalCache.getInstance().pendingCount = frame.top;
		}

		// recreate rebuilds the activity, so attachBaseContext wraps the new instance in the
		// changed locale.
		if (currentLanguage != ClingSharedPreferenceUtil.getInstance().getAppLanguage()) {
			Logger.debug(logTag, "onResume change language now");

			LocaleUtil.getLocale(ClingSharedPreferenceUtil.getInstance().getAppLanguage());
			currentLanguage = ClingSharedPreferenceUtil.getInstance().getAppLanguage();
			recreate();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private IntentFilter buildActionFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_POST_LOGOUT");
		// The diagnostic actions are added only when isEnabledStub() is true; without it, the
		// receiver hears only the logout action.
		if (HelaCommonUtil.isEnabledStub()) {
			intentFilter.addAction("com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_MINUTEDATA_UPLOADING");
			intentFilter.addAction("com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_DAYTOTALDATA_UPLOADING");
			intentFilter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_DBG");
			intentFilter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_DBG_ALL");
			intentFilter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_FIND_PHONE_MESSAGE_RECEIVED");
			intentFilter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_ALERT_NOTIFICATION_SIGNALED_MESSAGE");
			intentFilter.addAction("com.tortavia.cling.network.CLingNetWorkService.ACTION_NETWORK_DOMAIN_IP_NAME");
			intentFilter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_LEAP_ALMANAC_DOWNLOADED");
			intentFilter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_BLE_CONNECTION_STATUS");
			intentFilter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_BLE_CONNECTION_STATUS_BOND_ISSUE");
		}
		return intentFilter;
	}

	/**
	 * If SessionState already holds a network service, no binding is made and onNetworkReady fires
	 * directly, at most once. Otherwise the binding is asynchronous, and networkConnection fires
	 * the hook when the service connects.
	 */
	protected void bindNetworkService() {
		if (SessionState.getInstance().networkService == null) {
			bindService(new Intent(this, ClingNetWorkService.class), networkConnection, Context.BIND_AUTO_CREATE);
			networkServiceBound = true;
		} else {
			// already bound to the network service
			if (!networkBound) {
				networkBound = true;
				onNetworkReady();
			}
		}
	}

	protected void unbindNetworkService() {
		// The flag is cleared after unbinding, so a second onPause call does not unbind again,
		// which the platform rejects with an exception.
		if (networkServiceBound) {
			unbindService(networkConnection);
			networkServiceBound = false;
		}
	}

	protected void bindLocationService() {
		// Same pattern as bindNetworkService but keyed on GlobalCache: a cached location service
		// is reused and onLocationReady is called synchronously.
		if (GlobalCache.getInstance().locationService == null) {
			Intent intent = new Intent(this, HelaLocationService.class);
			bindService(intent, locationConnection, Context.BIND_AUTO_CREATE);
			locationServiceBound = true;
		} else {
			if (GlobalCache.getInstance().locationService != null) {
				locationService = GlobalCache.getInstance().locationService;
				onLocationReady();
			}
		}
	}

	/**
	 * These deprecated hooks are still called by the connection callbacks and bind methods above.
	 */
	@Deprecated
	protected void onNetworkReady() {
		//implement in derived classes
	}

	@Deprecated
	protected void onNetworkLost() {
		//implement in derived classes
	}

	@Deprecated
	protected void onLocationReady() {
		//implement in derived classes
	}

	@Deprecated
	protected void onLocationLost() {
		//implement in derived classes
	}

	protected void onPageReady() {
		//implement in derived classes
	}

	/**
	 * Called by the Cancel button of the quit dialog.
	 */
	protected void onDialogCancel() {
		//implement in derived classes
	}

	/**
	 * Returns false only after it has started a logout. A session counts as live when the cached
	 * user id is positive and the binding code is non-empty; for example, userId 0 triggers
	 * recovery.
	 */
	boolean recoverSession() {
		if (isRecoveryBlocked())
			return true;

		SessionState state = SessionState.getInstance();
		int userID = state.getCachedInfo().userId;
		String access_token = state.bindingCode;
		if (userID <= 0 || access_token == null || access_token.length() < 1) {
			LogUtil.debug(logTag, "Recovering activity from destroy");
			// The database singleton is reset and reinitialised before the session is rebuilt from
			// storage.
			ClingDatabase.getInstance().resetInstance();
			HelaCommonUtil.initDatabase(this);

			SessionState.getInstance().reset();
			state = SessionState.getInstance();

			// Loads the stored default user into the freshly reset session.
			UserLoginDao.applySession(UserLoginDao.getDefaultUser());

			// check user_id and access_token
			if (state.getSettingValue() <= 0 || state.bindingCode == null || state.userToken == null) {
				LogUtil.debug(logTag, "Recovered failed: access token("
						+ state.bindingCode + "). request token("
			+ state.userToken + "), userid(" + state.getSettingValue() + "). quit now");
				logout();
				return false;
			}
		}
		return true;
	}

	/**
	 * Returning true makes recoverSession skip recovery and stops logoutToStartup from navigating.
	 */
	protected boolean isRecoveryBlocked() {
		// subclasses can override this
		return false;
	}

	public ClingNetWorkService getNetworkService() {
		return networkService;
	}

	/**
	 * Unbind the location service
	 */
	protected void unbindLocationService() {
		if (locationServiceBound) {
			unbindService(locationConnection);
			locationServiceBound = false;
		}
	}

	/**
	 * Rebind the location and network services
	 */
	private void rebindServices() {
		if (shouldBindNetwork) {
			bindNetworkService();
		}

		if (shouldBindLocation) {
			LogUtil.debug(logTag, "start binding location service");
			bindLocationService();
		}
	}

	/**
	 * Start the GPS service
	 */
	protected void startLocationService() {
		// The shared SessionState.debugMode flag records whether this service has been started, so
		// repeated start or stop calls from any activity act only once per change.
		if (!SessionState.getInstance().debugMode) {
			Intent intent = new Intent(this, HelaLocationService.class);
			startService(intent);
			SessionState.getInstance().debugMode = true;
			LogUtil.debug(logTag, "start ClingLocationService");
		}
	}

	/**
	 * Stop the GPS service
	 */
	protected void stopLocationService() {
		if (SessionState.getInstance().debugMode) {
			Intent intent = new Intent(this, HelaLocationService.class);
			stopService(intent);
			SessionState.getInstance().debugMode = false;
			LogUtil.debug(logTag, "stop ClingLocationService");
		}
	}

	/**
	 * Start the system broadcast service
	 */
	@Deprecated
	protected void startBroadcastService() {
		// Deprecated but still available; stopBroadcastService is called by quitApp and
		// clearSession.
		Intent intent = new Intent(this, ClingSystemBroadcastService.class);
		startService(intent);
	}

	/**
	 * Stop the system broadcast service
	 */
	protected void stopBroadcastService() {
		Intent intent = new Intent(this, ClingSystemBroadcastService.class);
		stopService(intent);
	}

	protected void showQuitDialog() {
		// show confirm dialog to quit app
		runOnUiThread(new Runnable() {
			public void run() {
				// Level 2 gives Cancel and OK buttons. The setButton calls below replace the
				// builder's null listeners, so OK quits the app and Cancel calls onDialogCancel.
				final AlertDialog dlg = createAlertDialog(HelaBaseActivity.this, 2, getString(
						R.string.TEXT_APP_Quit_Confirm_Title), getString(R.string.TEXT_APP_Quit_Confirm_Msg));
				dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.TEXT_OK),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							quitApp();
							break;
						}
					}
				});

				dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.TEXT_CANCEL),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							onDialogCancel();
							break;
						}
					}
				});

				dlg.show();
			}
		});
	}

	void onQuitCleanup() {
		// implement in derived classes if needed
	}

	/**
	 * The order matters: minute data is committed through the communicator, then subclass cleanup
	 * runs, then the database is closed, the login flag is cleared and the broadcast service is
	 * stopped before the app exits.
	 */
	protected void quitApp() {
		// quit the app
		if (communicatorService != null) {
			communicatorService.commitAllMinData(10);
		}
		onQuitCleanup();
		ClingDatabase.getInstance().closeDatabase();
		ClingSharedPreferenceUtil.getInstance().setLoginFlag(false);
		stopBroadcastService();
		HelaApp.getInstance().exitApp();
	}

	/**
	 * Adds a full-screen translucent window that can neither take focus nor receive touches, so
	 * input still reaches the activity underneath. The view is created once with the application
	 * context and reused until removeDimOverlay clears it.
	 */
	protected void addDimOverlay() {
		runOnUiThread(new Runnable() {
			public void run() {
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
				params.gravity = Gravity.BOTTOM;
				params.y = 0;
				if (dimView == null) {
					dimView = new View(HelaApp.getInstance());
					dimView.setBackgroundColor(0x99000000);
					dimView.setEnabled(false);
				}
				wm.addView(dimView, params);
			}
		});
	}

	protected void removeDimOverlay() {
		runOnUiThread(new Runnable() {
			public void run() {
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				// Does nothing when no overlay view exists; the field is nulled so the next
				// addDimOverlay builds a new view.
				if (dimView != null) {
					dimView.setVisibility(View.INVISIBLE);
					wm.removeView(dimView);
					dimView = null;
				}
			}
		});
	}

	/**
	 * Dismisses the progress dialog and finishes the activity
	 */
	protected void closeActivity() {
		dismissProgress();
		this.finish();
	}

	/**
	 * Reports RESULT_CANCELED to any caller that used a request code. The reverse transition is
	 * set right after finish, when overridePendingTransition takes effect.
	 */
	protected void goBack() {
		setResult(RESULT_CANCELED);
		closeActivity();
		pageAnimateToRight();
	}

	protected void showDisconnectAlarm() {
		// Level 1 gives only a Cancel button, whose label and listener setButton then replaces.
		final AlertDialog dlg = createAlertDialog(this, 1, getString(R.string.CLING_APP_CLOSE_DISCONNECT_ALARM_DLG_TITLE), getString(R.string.CLING_APP_CLOSE_DISCONNECT_ALARM_DLG_MSG));
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.CLING_APP_CLOSE_FIND_PHONE_SOUND), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismissProgress();
			}
		});
		dlg.show();
	}

	protected void onBleReset() {
		// customized in derived classes
	}

	protected void onPostLogout() {
		// customized in derived classes
	}

	/**
	 * Drops pending network requests, closes every activity on the app stack and opens the login
	 * screen.
	 */
	protected void logoutToLogin() {
		if (networkService != null) {
			networkService.clearRequest();
		}
		HelaApp.getInstance().closeAll();
		openPage(LogInActivity.class);
	}

	/**
	 * Pending requests are cleared even when recovery is blocked, but navigation then stops. The
	 * navigation itself is posted to the UI thread, so this method is callable from the broadcast
	 * receiver or other threads.
	 */
	protected void logoutToStartup() {
		if (networkService != null) {
			networkService.clearRequest();
		}

		if (isRecoveryBlocked()) {
			return;
		}

		runOnUiThread(new Runnable() {
			public void run() {
				HelaApp.getInstance().closeAll();
				openPage(StartupActivity.class);
			}
		});
	}

	/**
	 * Used by the logout broadcast and by a failed recoverSession.
	 */
	protected void logout() {
		clearSession();
		logoutToStartup();
	}

	/**
	 * Clears the session fields and shared caches, resets BLE if a communicator exists and marks
	 * the app unbound. It then stops the broadcast service, sets the logout flags, closes the
	 * database and removes any dim overlay.
	 */
	protected void clearSession() {
		SessionState.getInstance().userToken = null;
		SessionState.getInstance().clingId = null;
		SessionState.getInstance().appVersion = null;
		SessionState.getInstance().mac = null;
		SessionState.getInstance().userProfile = null;
		SessionState.getInstance().clearDeviceInfoContext();
		GlobalCache.getInstance().clearCaches();

		if (communicatorService != null) {
			communicatorService.resetBle();
			onBleReset();
		}

		AppUtils.setBindState(0);

		// onPostLogout runs 200 ms later on the calling thread's looper, after the rest of this
		// method has finished.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				onPostLogout();
			}
		}, 200);

		stopBroadcastService();
		ClingSharedPreferenceUtil.getInstance().setLogoutFlag();
		ClingSharedPreferenceUtil.getInstance().setLoginFlag(false);
		ClingDatabase.getInstance().closeDatabase();
		removeDimOverlay();
	}

	protected void showProgress() {
		showProgressMessage(null);
	}

	/**
	 * Posts to the UI thread, so it may be called from any thread, including network callbacks.
	 */
	protected void dismissProgress() {
		runOnUiThread(new Runnable() {
			public void run() {
				dismissProgressNow();
			}
		});
	}

	protected void dismissProgressNow() {

		// Synchronises on the dialog object. The reference is nulled only when the dialog was
		// showing, so a created but hidden dialog is kept and reused by the next show.
		if (progressDialog != null) {
			synchronized (progressDialog) {
				if (progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					progressDialog = null;
				}
			}
		}
	}

	/**
	 * The level picks the buttons: every level has Cancel, level 2 adds OK, and level 3 sets the
	 * positive button again with the Details label, so it shows Cancel and Details. Buttons have
	 * null listeners here; callers attach them with setButton.
	 */
	protected AlertDialog createAlertDialog(Context context, int level, String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
		if (title != null)
			builder.setTitle(title);
		if (msg != null)
			builder.setMessage(msg);

		// always have a cancel button
		builder.setNegativeButton(getString(R.string.TEXT_CANCEL), null);

		if (level > 1) {
			builder.setPositiveButton(getString(R.string.TEXT_OK), null);
		}
		if (level > 2) {
			builder.setPositiveButton(getString(R.string.TEXT_DETAILS), null);
		}
		return builder.create();
	}

	/**
	 * Returns null when there is no image loader.
	 */
	protected ImageView getImageView(String url, Object tag) {
		return imageLoader != null ? imageLoader.updateImageView(this, url, tag) : null;
	}

	public void showToast(int messageId) {
		showToast(getString(messageId));
	}

	public void showToast(int messageId, final int duration) {
		showToast(getString(messageId), duration);
	}

	/**
	 * Shortcut that returns the first crop's URL.
	 */
	protected String extractString(Map<String, Object> response) {
		return extractResultString(response, true);
	}

	/**
	 * Reads the "data" list from the response into an ImageCropResult and uses only the first
	 * image. With bCropImage it returns that image's first crop URL, otherwise the image's own
	 * URL. It returns null when the response, images or crops are missing.
	 */
	protected String extractResultString(Map<String, Object> response, boolean bCropImage) {
		ImageCropResult.ImageInfo pic = null;
		String url = null;
		if (response != null) {
			ArrayList<Map<String, Object>> configs = AppUtils.getMapList(response, "data");
			ImageCropResult ret = new ImageCropResult(configs);
			if (ret.images.size() > 0) {
				pic = ret.images.get(0);
				if (bCropImage) {
					if (pic.crops != null && pic.crops.size() > 0) {
						ImageCropResult.ImageInfo.CropInfo cropInfo = pic.crops.get(0);
						if (cropInfo != null)
							url = cropInfo.url;
					}
				} else {
					url = pic.url;
				}
			}
		}
		return url;
	}

	/**
	 * Silently ignored while there is no request manager.
	 */
	protected void uploadImage(Bitmap bitmap, int paramId, NetworkCallback callback) {
		if (requestManager != null) {
			requestManager.uploadBitmap(bitmap, paramId, callback);
		}
	}

	protected void hideKeyboard(EditText textView) {
		HelaCommonUtil.hideKeyboard(this, textView);
	}

	protected void loadImage(final RecyclingImageView imageView, final String imageUrl, final NetworkCallback callback,
	                         final boolean saveCache,
	                         final boolean roundCorner) {
		loadImageWithDelay(imageView, imageUrl, callback, saveCache, roundCorner, 0);
	}

	protected void loadImageWithDelay(final RecyclingImageView imageView, final String imageUrl, final NetworkCallback callback,
	                                  final boolean saveCache,
	                                  final boolean roundCorner,
	                                  final int delay) {
		// With no loader or a null URL nothing happens and the callback is not called; otherwise
		// the load is started on the UI thread after the given delay.
		if ((imageLoader != null) && (imageUrl != null)) {
			runOnUiThread(new Runnable() {
				public void run() {
					imageLoader.loadImage(imageView, imageUrl, callback, saveCache, roundCorner, delay);
				}
			});
		}
	}

	protected void cancelRequest(NetworkCallback result) {
		if (requestManager != null) {
			requestManager.getUserProfile2(result);
		}
	}

	protected void openPage(Class<?> classname) {
		openPage(classname, null, true);
	}

	protected void openPage(Class<?> classname, Bundle args) {
		openPage(classname, args, true);
	}

	protected void openPage(Class<?> classname, Bundle args, boolean forward) {
		openPage(classname, args, forward, 0);
	}

	/**
	 * Marks a page transition in progress and copies the optional extras into the intent.
	 */
	protected void openPage(Class<?> classname, Bundle args, boolean forward, int requestCode) {
		launchingActivity = true; // set transaction state
		Intent intent = new Intent();
		intent.setClass(HelaBaseActivity.this, classname);
		if (args != null) {
			intent.putExtras(args);
		}

		// Only positive request codes use startActivityForResult; the overloads pass 0, which
		// starts the page without a result.
		if (requestCode > 0) {
			startActivityForResult(intent, requestCode);
		} else {
			startActivity(intent);
		}
		// Forward slides the new page in from the right, and backward slides it in from the left.
		if (forward) {
			pageAnimateToLeft();
		} else {
			pageAnimateToRight();
		}
	}

	protected void openPage(Class<?> classname, boolean forward) {
		openPage(classname, null, forward);
	}

	protected void showError(Object error) {

		// Any progress dialog is dismissed first. The failure message is the default and is
		// replaced by the timeout or unknown-host text for those exception types.
		dismissProgress();
		int messageId = R.string.TEXT_Network_Message_Failed;
		if (error != null) {
			if (error instanceof SocketTimeoutException) {
				messageId = R.string.TEXT_Network_Message_Timeout;
				showToast(messageId);
			} else if (error instanceof UnknownHostException) {
				messageId = R.string.TEXT_Network_Message_Unknownhost;
				showToast(messageId);
			} else if (error instanceof Map) {
				Map<String, Object> error_map = (Map<String, Object>) error;
				String message = null;
				// Map errors prefer error_msg_cn under a Chinese locale, then fall back to
				// error_msg and then to status_code.
				if (AppUtils.isChineseLocale()) {
					message = AppUtils.getString(error_map, "error_msg_cn");
				}
				if (message == null) {
					message = AppUtils.getString(error_map, "error_msg");
				}
				if (message == null) {
					message = AppUtils.getString(error_map, "status_code");
				}
				showToast(message);
			} else if (error instanceof String) {
				// String errors are parsed as JSON. A non-empty error_msg is shown as it is;
				// otherwise, including on a parse error, the generic failure text is shown with
				// the raw string appended.
				com.google.gson.Gson gson = new com.google.gson.Gson();
				Map<String, Object> map = new HashMap<String, Object>();
				try {
					map = gson.fromJson(((String) error), map.getClass());
				} catch (com.google.gson.JsonParseException e) {
					map = null;
				}
				String message = null;
				if (map != null) {
					message = AppUtils.getString(map, "error_msg");
				}
				if (message != null && message.length() > 0) {
					showToast(message);
				} else {
					showToast(getString(messageId) + ": " + error);
				}
			} else if (error instanceof OutOfMemoryError) {
				showToast(getString(messageId) + ": " + error.toString());
			} else {
				showToast(messageId);
			}
		} else {
			showToast(messageId);
		}
	}

	protected void showProgressMessage(final String message) {
		// Uses the 61000 ms default, so showProgress() stays up at most about a minute unless
		// dismissed sooner.
		showProgressWithTimeout(message, defaultTimeout);
	}

	protected void showProgressWithTimeout(final String message, final int time) {
		// Checked both here and again on the UI thread, because the activity may pause between the
		// call and the posted runnable.
		if (!resumed)
			return;

		runOnUiThread(new Runnable() {
			public void run() {
				if (isFinishing())
					return;

				if (!resumed)
					return;

				String msg = getString(R.string.TEXT_Network_Message_Waiting);
				if ((message != null) && (message.length() > 0)) {
					msg = message;
				}
				// An existing dialog is reused with the new message instead of stacking a second
				// one.
				if (progressDialog != null) {
					synchronized (progressDialog) {
						progressDialog.setMessage(msg);
						progressDialog.show();
					}
				} else {
					// The dialog is attached to the app's current activity, which HelaApp holds;
					// if there is none, no dialog is shown.
					if (HelaApp.getInstance().mCurrentActivity != null) {
						progressDialog = new ProgressDialog(HelaApp.getInstance().mCurrentActivity, AlertDialog.THEME_HOLO_LIGHT);
						progressDialog.setTitle(null);
						progressDialog.setMessage(msg);
						progressDialog.setIndeterminate(false);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface arg0) {
								dismissProgress();
							}
						});
						progressDialog.show();
					}
				}
			}
		});

		// Posted for every call that passes the resumed check, so after the given time it
		// dismisses whatever dialog this activity is then showing.
		delayHandler.postDelayed(new Runnable() {
			public void run() {
				dismissProgress();
			}
		}, time);
	}

	protected void requestAccessToken2(String requestToken, NetworkCallback callback) {
		float latitude, longtitude;
		if (requestManager != null) {
			LogUtil.debug(logTag, "requestAccessToken()");
			Map<String, Object> parameter = new HashMap<String, Object>();
			parameter.put("request_token", requestToken);
			latitude = ClingSharedPreferenceUtil.getInstance().getLastLatitude();
			longtitude = ClingSharedPreferenceUtil.getInstance().getLastLongitude();
			// Stored coordinates above 180 are replaced by 0, so a stored 200.0 is sent as "0.0";
			// negative values pass unchanged.
			if (longtitude > 180)
				longtitude = 0;
			if (latitude > 180)
				latitude = 0;

			parameter.put("lat", String.valueOf(latitude));
			parameter.put("lng", String.valueOf(longtitude));

			// Posts the "getAccessToken" method with the request token and the position as
			// strings.
			addNetworkRequest2("getAccessToken", parameter, callback);
		}

	}

	protected void addNetworkRequest2(String method, Map<String, Object> parameters, NetworkCallback result) {
		if (requestManager != null) {
			LogUtil.debug(logTag, "addNetworkRequest(): %s", method);
			// parameters must be non-null, since it is logged with toString before posting.
			LogUtil.debug(logTag, "map is " + parameters.toString());
			requestManager.postRequest(method, parameters, result);
		}
	}

	protected boolean isPointInView(int x, int y, View view) {
		Rect locations = new Rect();

		if ((view == null) || !view.getGlobalVisibleRect(locations))
			return false;

		// The view's visible rectangle is half-open: with left 10 and right 110, x 110 is outside
		// and x 109 is inside.
		if ((x >= locations.left) &&
				(x < locations.right) &&
				(y >= locations.top) &&
				(y < locations.bottom)) {
			return true;
		}
		return false;
	}

	@Override
	protected void attachBaseContext(Context base) {
		// attachBaseContext runs before onCreate, so the locale is read from the preferences.
		Locale language = LocaleUtil.getLocale(ClingSharedPreferenceUtil.getInstance().getAppLanguage());
		LogUtil.debug(logTag, "HelaBaseActivity attachBaseContext languageType is " + language);
		super.attachBaseContext(LocaleContextWrapper.wrap(base, language));
		HelaApp.getInstance().printLocale();
	}

	protected void sleepMillis(int msecs) {

		try {
			// Blocks the calling thread; an interruption is printed and the sleep ends early.
			Thread.sleep(msecs);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	protected void slideInFromRight(View view, AnimationListener action) {
		// Slides the view from one screen width to the right back to its own position.
		slideview(view, screenWidth, 0, 0, 0, action);
	}

	/**
	 * Translates the view by the given deltas over animationDuration after animationStartOffset,
	 * with an optional caller listener.
	 */
	public void slideview(View view,
	                         float fromXDelta,
	                         float toXDelta,
	                         float fromYDelta,
	                         float toYDelta,
	                         AnimationListener action) {
		LogUtil.debug(logTag, "slideview()");
		TranslateAnimation translateAnimation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
		translateAnimation.setDuration(animationDuration);
		translateAnimation.setStartOffset(animationStartOffset);
		if (action != null) {
			translateAnimation.setAnimationListener(action);
		}
		view.startAnimation(translateAnimation);
	}

	public void slideview(final View view,
	                         float fromXDelta,
	                         float toXDelta,
	                         float fromYDelta,
	                         float toYDelta,
	                         final boolean action) {

		LogUtil.debug(logTag, "slideview(),from(%.0f, %.0f) to (%.0f, %.0f) end action: %b", fromXDelta, fromYDelta, toXDelta, toYDelta, action);
		TranslateAnimation translateAnimation = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
		translateAnimation.setDuration(animationDuration);
		translateAnimation.setStartOffset(animationStartOffset);

		// The view stays hidden until the animation actually starts, so it does not flash at its
		// final position during the start offset.
		view.setVisibility(View.GONE);

		translateAnimation.setAnimationListener(
				new AnimationListener() {
					@Override
					public void onAnimationEnd(Animation arg0) {
						LogUtil.debug(logTag, "onAnimationEnd(), end action: " + action);
						// Clearing the animation at the end keeps the view at its laid-out
						// position; onSlideAnimationDone runs only when the flag is true.
						view.clearAnimation();
						if (action) {
							LogUtil.debug(logTag, "onAnimationEnd(), try SlideAnimationDone()");
							onSlideAnimationDone(view);
						}
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationStart(Animation arg0) {
						view.setVisibility(View.VISIBLE);
					}
				});
		view.startAnimation(translateAnimation);
	}

	/**
	 * Base hook that only logs; subclasses override it to act after a slide.
	 */
	protected void onSlideAnimationDone(View view) {
		LogUtil.debug(logTag, "base SlideAnimationDone()");
	}

	protected void slideOutToRight(View view, AnimationListener action) {
		// Slides the view from its position out by one screen width to the right.
		slideview(view, 0, screenWidth, 0, 0, action);
	}

	public void pageAnimateToLeft() {
		// Must be called right after startActivity or finish to affect that transition.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void pageAnimateToRight() {
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	protected void broadcastAction(String action) {
		// Null or empty actions are ignored.
		if (action != null && action.length() > 0) {
			Intent intent = new Intent(action);
			sendBroadcast(intent);
		}
	}

	public void dbgToast(String message) {
		dbgToast(message, Toast.LENGTH_SHORT);
	}

	public void dbgToast(String message, int duration) {
		// Debug toasts appear only when HelaCommonUtil.isEnabledStub() is true.
		if (HelaCommonUtil.isEnabledStub()) {
			showToast(message, duration);
		}
	}

	public void showToast(String message) {
		showToast(message, Toast.LENGTH_SHORT);
	}

	public void showToast(final String text, final int duration) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// The toast uses the application context and is skipped once the activity is
					// finishing. ToastCompat is given an empty bad-token listener, and any
					// exception thrown while showing is printed and swallowed.
					if(!isFinishing()) {
						ToastCompat.makeText
								(HelaBaseActivity.this.getApplicationContext(), text, duration).setBadTokenListener(new BadTokenListener() {
							@Override
							public void onBadTokenCaught(Toast toast) {

							}
						}).show();
					}
				} catch (android.view.WindowManager.BadTokenException e) {
					e.printStackTrace();
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		});
	}

	/**
	 * Static state shared by every activity instance: the set of views to blink and their current
	 * phase.
	 */
	protected static boolean flashVisible;
	protected static HashSet<View> flashViews;
	protected static boolean initialized = true;
	@SuppressLint("HandlerLeak")
	private static Handler flashHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages with what 5000 toggle the flash views; others fall through to default
			// handling.
			if (msg.what == 5000) {
				toggleFlashViews();
			}
			super.handleMessage(msg);
		}
	};

	protected static void toggleFlashViews() {
		// The visibility comes from the old flag before it flips: when flashVisible is false the
		// views become INVISIBLE and the flag turns true, and the next call makes them VISIBLE.
		int vistibility = flashVisible ? View.VISIBLE : View.INVISIBLE;
		flashVisible = !flashVisible;
		synchronized (flashViews) {
			Iterator<View> iterator = flashViews.iterator();
			while (iterator.hasNext()) {
				View view = iterator.next();
				view.setVisibility(vistibility);
			}
		}
	}
}
