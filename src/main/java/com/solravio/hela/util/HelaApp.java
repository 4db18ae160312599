/*
 * Application class that sets up the SDK, crash handler, locale, notification labels and map
 * privacy at process start. Lifecycle callbacks count resumes and pauses. Each pause starts a task
 * that waits backgroundDelayMillis and then marks the app as backgrounded if pauses have caught up
 * with resumes. The next resume cancels that task and broadcasts a back-from-background intent if
 * the flag was set. Activities are tracked only when callers use push and pop; closeAll and popto
 * finish them.
 */
package com.solravio.hela.util;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.services.core.ServiceSettings;
import com.solravio.hela.R;
import com.solravio.hela.notification.NotificationCollectorMonitorService;
import com.solravio.hela.util.lifecycle.CrashHandler;
import com.tortavia.clingsdk.ClingSdkManager;
import com.tortavia.clingsdk.model.CallNotification;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.Logger;

import java.util.Locale;
import java.util.Stack;

public class HelaApp extends MultiDexApplication {
    public static String STRING_NULL_ACTIVITY = "NULL Activity";

    private static String logTag = "HelaApp";
    private Handler backgroundHandler;
    private AsyncTask backgroundTask;
    /**
     * Delay in milliseconds that a pause task waits before deciding whether the app is in the
     * background.
     */
    private int backgroundDelayMillis = 2000;
    private Locale sysLocale;
    /**
     * Counts rise on each resume and pause; pauseCount >= resumeCount after the delay means no
     * activity resumed since. E.g. A resumes (1,0), pauses (1,1), B resumes (2,1): the check after
     * A's pause sees 1 >= 2 as false and leaves the app in the foreground.
     */
    private long resumeCount = 0;
    private long pauseCount = 0;
    /**
     * Null until the first push; every method that reads it checks for null first.
     */
    private Stack<Activity> activityStack = null;
    private static Context appContext;
    private static HelaApp instance;
    private boolean debugLogEnabled = false;
    /**
     * Set on resume and cleared on pause, so it is null between activities and while backgrounded.
     */
    public Activity mCurrentActivity = null;

    private Runnable delayedStateCheck = new Runnable() {
        @Override
        public void run() {
            reportBackgroundState();
        }
    };

    /**
     * Blocks its calling thread for the delay; an interrupt from a cancelled task skips the write,
     * so a resume within the delay leaves the flag unchanged.
     */
    private void reportBackgroundState() {
        try {
            Thread.sleep(backgroundDelayMillis);
            ClingSharedPreferenceUtil.getInstance().setAppBackgrounding(pauseCount >= resumeCount);
        } catch ( InterruptedException ex ) {

        }
    }

    /**
     * Probes for a content provider under that authority and releases the client at once; only
     * whether it exists is used.
     */
    private boolean hasLogProvider() {
        ContentProviderClient contentProviderClient = getContentResolver().acquireUnstableContentProviderClient("no.nordicsemi.android.log");
        if (contentProviderClient == null)
            return false;
        contentProviderClient.release();
        return true;
    }

    /**
     * Stack iteration runs from bottom to top, so the oldest pushed activity is listed first.
     */
    private void logActivityStack() {
        if (activityStack != null) {
            StringBuilder sb = new StringBuilder();
            for (Activity activity : activityStack) {
                sb.append(activity.getClass().getSimpleName() + ", ");
            }
            LogUtil.debug(logTag, "IN STACK: " + sb.toString());
        }
    }

    /**
     * Both statics are set at the start of onCreate and are null before it.
     */
    public static Context getContext() {
        return appContext;
    }

    public static HelaApp getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex here, before onCreate, lets classes from secondary dex files load
        // during the rest of startup.
        MultiDex.install(this);
    }

    /**
     * Pops from the top and finishes each activity, so the stack is empty afterwards.
     */
    public void closeAll()
    {
        if( activityStack != null ) {
            for (int i = activityStack.size() - 1; i >= 0; i--) {
                Activity activity = activityStack.pop();
                if (activity != null)
                    activity.finish();
            }
        }
    }

    /**
     * The process is killed only after the tracked activities are finished and the services are
     * disabled through HelaCommonUtil.
     */
    public void exitApp(){
        LogUtil.trace(logTag);
        LogUtil.debug(logTag, "exit app");
        closeAll();
        HelaCommonUtil.setClingServicesEnabled(this, false);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public Locale getSysLocale(){
        return sysLocale;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // From API 24 the configuration holds a locale list whose first entry is the primary
        // locale; older versions expose a single locale field.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            sysLocale = newConfig.getLocales().get(0);
        }else{
            sysLocale = newConfig.locale;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that code running later in startup can reach getInstance and getContext.
        instance = this;
        appContext = this;
        sysLocale = Locale.getDefault();

        ClingSdkManager.init(this, null, null);
        AppUtils.debugMode = false;
        ClingSdkManager.setMeasureUnit(R.drawable.ic_launcher);
        ClingSdkManager.setDebug(false);

        LogUtil.trace(logTag);
        LogUtil.debug(logTag, "onCreate() entered");

        CrashHandler.getInstance().init(this);
        // Cleared at start so the first resume in this process does not send the
        // back-from-background broadcast.
        ClingSharedPreferenceUtil.getInstance().setAppBackgrounding(false);

        // Handler running on a separate background thread.
        HandlerThread thread = new HandlerThread("BackgroundHanlerThread");
        thread.start();
        this.backgroundHandler = new Handler(thread.getLooper());

        if (debugLogEnabled) {
            if ( !hasLogProvider()) {
                LogUtil.debug(logTag, "log provider not existing");
            }
            Logger.init(this, Build.MODEL);
        }

        AppUtils.appInitialized = true;

        this.registerActivityLifecycleCallbacks( new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Cancelling the pending pause task interrupts its sleep, so it never writes the
                // backgrounding flag for this transition.
                resumeCount++;
                mCurrentActivity = activity;
                if ( backgroundTask != null )
                    backgroundTask.cancel(true);
                backgroundTask = null;

                // The flag is set only by a pause task that completed its check, so this broadcast
                // fires once per return from the background.
                if ( ClingSharedPreferenceUtil.getInstance().isAppBackgrounding()) {
                    LogUtil.debug(logTag, "app status: back from background");
                    ClingSharedPreferenceUtil.getInstance().setAppBackgrounding(false);
                    Intent intent = new Intent("com.tortavia.cling.bleservice.ACTION_CLING_APP_IS_BACK_FROM_BACKGOUND");
                    sendBroadcast(intent);
                }
                printLocale();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                pauseCount++;
                mCurrentActivity = null;
                // Each pause starts its own task; only the most recent one is held in
                // backgroundTask for cancelling on resume.
                backgroundTask = new AsyncTask(){
                    @Override
                    protected Object doInBackground(Object[] params) {
                        reportBackgroundState();
                        return null;

                    }
                };
                backgroundTask.execute();
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

        });

        // Applies the stored app language before the label reads below.
        Locale locale = LocaleUtil.getLocale(ClingSharedPreferenceUtil.getInstance().getAppLanguage());
        LocaleUtil.applyLocale(appContext, locale);

        // These labels are read once at start, in the stored language, so a later language change
        // does not update them.
        CallNotification.INCOMING_LABEL = getString(R.string.Switch_SettingSmartNotification_CallIn);
        CallNotification.MISSED_LABEL = getString(R.string.Switch_SettingSmartNotification_CallMissed);
        CallNotification.VOICE_LABEL = getString(R.string.Switch_SettingSmartNotification_VoiceMail);

        // Map privacy is passed to AMap here only when acceptance is stored; otherwise startup
        // leaves it unset.
        if (ClingSharedPreferenceUtil.getInstance().isPrivacyPolicyAccepted()) {
            agreeMapPrivacy(this);
        }

        // Starting the monitor here makes it check, once per creation, that the notification
        // listener is running in this process.
        this.startService(new Intent(this, NotificationCollectorMonitorService.class));

        LogUtil.debug(logTag, "onCreate exit");
    }

    /**
     * Hands the accepted privacy policy to AMap's location and search SDKs: they create no
     * AMapLocationClient or GeocodeSearch before the user has seen and agreed to it.
     */
    public static void agreeMapPrivacy(Context context) {
        AMapLocationClient.updatePrivacyShow(context, true, true);
        AMapLocationClient.updatePrivacyAgree(context, true);
        ServiceSettings.updatePrivacyShow(context, true, true);
        ServiceSettings.updatePrivacyAgree(context, true);
    }

    @Override
    public void onTerminate() {
        this.backgroundHandler.removeCallbacks(delayedStateCheck);
        super.onTerminate();
    }

    /**
     * Removes the top entry without finishing it; an empty or missing stack only logs.
     */
    public void pop() {
        LogUtil.debug(logTag, "pop activity");
        if (activityStack != null && activityStack.size() > 0) {
            Activity activity = activityStack.pop();
        }
        logActivityStack();
    }

    /**
     * Each step is a single pop, so a count larger than the stack only adds log lines.
     */
    public void pop(int count) {
        if ( count <= 0 )
            return;
        for ( int i = 0; i < count; ++i ) {
            pop();
        }
    }

    /**
     * Removes the first equal entry wherever it sits, without finishing the activity.
     */
    public void pop(Activity activity) {
        LogUtil.debug(logTag, "pop activity " + (activity != null ? activity.getClass().getSimpleName() : null));
        if (activity != null && activityStack != null) {
            activityStack.remove(activity);
        }
        logActivityStack();
    }

    /**
     * Walks down from the top, finishing activities until one whose simple class name matches,
     * which stays open; with no match every tracked activity is finished. E.g. [Main, List,
     * Detail] with "List" finishes only Detail. Finished activities stay in activityStack.
     */
    public void popto(String activityName) {
        if (activityStack != null) {
            for (int i = activityStack.size() - 1; i >= 0; i--) {
                Activity activity = activityStack.get(i);
                if (activity.getClass().getSimpleName().equals(activityName))
                    break;
                activity.finish();
            }
        }
    }

    public void printLocale() {
    }

    /**
     * Null is ignored, and the stack is created on first use.
     */
    public void push(Activity activity) {
        LogUtil.debug(logTag, "push activity");
        if (activity == null)
            return;
        if (activityStack == null) {
            activityStack = new Stack<Activity>();
        }
        activityStack.push(activity);
        logActivityStack();

    }
}
