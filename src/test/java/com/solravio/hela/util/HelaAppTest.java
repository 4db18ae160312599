/*
 * Checks what HelaApp sets up when Robolectric creates it as the manifest's application. It covers
 * the singletons that point at the app, the default uncaught-exception handler, and the
 * notification monitor service the app starts. It also checks that the saved language becomes the
 * default locale and that crash reports are written to disk and later sent. Robolectric creates
 * the app once per test, so the language test calls onCreate again to act as a later start.
 */
package com.solravio.hela.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.solravio.hela.notification.HelaNotificationListenerService;
import com.solravio.hela.notification.NotificationCollectorMonitorService;
import com.solravio.hela.util.lifecycle.CrashHandler;
import com.tortavia.clingsdk.bleservice.BandRig;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.SessionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Locale;

/** HelaApp as the manifest's application: what its start sets up, the app language, the crash reports. */
@RunWith(RobolectricTestRunner.class)
public class HelaAppTest {
    private final HelaApp app = (HelaApp) RuntimeEnvironment.getApplication();

    @Test
    public void theAppStartsTheSdkTheCrashHandlerAndTheNotificationMonitor() {
        assertSame(app, HelaApp.getInstance());
        assertSame(app, AppUtils.getAppContext());
        // Passes only if the app's start installed CrashHandler as the JVM-wide default handler.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        // getNextStartedService returns the earliest Intent the app passed to startService that
        // has not been read yet. So this is the first service the start asked for.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationCollectorMonitorService.class.getName(), started.getComponent().getClassName());
        // the listener is not running in this process, so the monitor has it bound again
        Robolectric.buildService(NotificationCollectorMonitorService.class, started).create().startCommand(0, 1);
        // After the monitor's startCommand, the listener component must be enabled. The package
        // manager is asked for that setting directly.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, HelaNotificationListenerService.class)));
    }

    @Test
    public void theSavedLanguageIsAppliedAtStartAndEachSettingHasItsLocale() {
        Locale system = Locale.getDefault();
        // Setting 3 is expected to give TRADITIONAL_CHINESE, matching the expected array below,
        // where index i holds the locale for setting i.
        ClingSharedPreferenceUtil.getInstance().setAppLanguage(3);
        app.onCreate(); // the next start
        assertEquals(Locale.TRADITIONAL_CHINESE, Locale.getDefault());
        assertEquals(Locale.TRADITIONAL_CHINESE, app.getResources().getConfiguration().getLocales().get(0));
        // as HelaBaseActivity.attachBaseContext wraps each screen; 0 keeps the phone's own language
        Locale[] expected = { system, Locale.ENGLISH, Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE };
        // Each setting is saved, read back and turned into a Locale by LocaleUtil. The loop
        // therefore covers both the stored value and the mapping, and index 0 must give whatever
        // the JVM default was before this test changed it.
        for (int language = 0; language < expected.length; language++) {
            ClingSharedPreferenceUtil.getInstance().setAppLanguage(language);
            Locale locale = LocaleUtil.getLocale(ClingSharedPreferenceUtil.getInstance().getAppLanguage());
            assertEquals(expected[language],
                    LocaleContextWrapper.wrap(app, locale).getResources().getConfiguration().getLocales().get(0));
        }
    }

    @Test
    public void aCrashIsKeptAndSentOnceTheNetworkIsBound() throws Exception {
        BandRig rig = new BandRig(); // the server stand-in and a signed-in network service
        try {
            // the JVM's one handler is shared by Robolectric's sandboxes, each with its own CrashHandler: no chain between them
            Thread.setDefaultUncaughtExceptionHandler(null);
            // The default handler was cleared first, so init has no earlier handler to chain to.
            CrashHandler.getInstance().init(app);
            // Calls the handler directly on the test thread, as a crash would. The report must
            // then exist as exactly one file under filesDir/crash.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            File[] kept = new File(app.getFilesDir(), "crash").listFiles();
            assertEquals(1, kept.length);
            SessionState.getInstance().networkService = rig.net; // as HelaBaseActivity keeps it, then MainActivity sends
            // Sending is asynchronous. The test waits for a report on the rig's server whose
            // content holds the exception message, and then expects the crash directory to be
            // empty.
            CrashHandler.getInstance().sendPendingReports(app);
            BandRig.await(() -> BandRig.server.crashReports().stream().anyMatch(r -> r.get("content").getAsString().contains("boom")));
            assertEquals(0, new File(app.getFilesDir(), "crash").listFiles().length);
        } finally {
            // Closing in finally releases the rig even when an assertion fails.
            rig.close();
        }
    }
}
