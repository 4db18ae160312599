/*
 * Checks what the app does once an account reaches the home screen, using the requests the rig's
 * server has recorded: which start requests it skips, when it offers an update, what the menu
 * shows without a band, and what it asks for when access is already given. Each test first sets up
 * its account, then drives the app through sign-up, log-in and restarts. It waits on SessionState
 * or the top activity before it asserts, so no assertion runs ahead of the app's background work.
 */
package com.solravio.hela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import com.solravio.hela.menu.device.DeviceConnectViewPagerV2Activity;
import com.solravio.hela.notification.HelaNotificationListenerService;
import com.solravio.hela.util.HelaCommonUtil;
import com.tortavia.clingsdk.bleservice.BandRig;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.util.DateUtil;
import com.tortavia.clingsdk.util.SessionState;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/** The rules the home screen's and the menu's jobs rest on. */
public class HomeRulesTest extends HomeRig {
    /**
     * True when any recorded request went to this path and carried a userid equal to this test's
     * userId. The has() check comes first, so a request with no userid is skipped rather than
     * read.
     */
    boolean asked(String path) {
        return server.requests().stream().anyMatch(r -> r.path().equals(path) && r.params().has("userid")
                && r.params().get("userid").getAsInt() == userId);
    }

    /** Minutes the phone holds are not fetched again; a failed count still starts the band service. */
    @Test
    public void bandServiceStartsWhateverTheMinuteCount() throws Exception {
        // The rig's own phone uploads a minute of today before the app is signed in, so the minute
        // is already on the server when the app's session starts.
        BandRig phone = account(); // this phone's minutes, already on the server
        ArrayList<MinuteData> list = new ArrayList<>();
        MinuteData md = new MinuteData();
        md.timestamp = DateUtil.getDayBeginNow();
        md.walkSteps = 20;
        list.add(md);
        ClingDatabase.getInstance().saveMinuteDataNoSleep(list);
        phone.net.doMinuteDatasUpload();
        // Waits until data/activity2 has received a request with an access token whose params hold
        // this minute's timestamp under "u". Closing the phone before that could lose the upload.
        BandRig.await(() -> server.requests().stream().anyMatch(r -> r.path().equals("data/activity2") && r.query().get("access_token") != null
                && r.params().toString().contains("\"u\":" + md.timestamp)));
        phone.close();
        signUpAndLogIn();
        // The test treats SessionState.connecting turning true as the band service having started.
        await(() -> SessionState.getInstance().connecting);
        assertFalse(asked("data/activityStats2"));
        // Lets the first start's requests finish, so the failure armed next can only hit the count
        // request made after the restart.
        settle();
        // Only the next data/activity/minute/itemcount request fails with code 5000; later ones
        // are answered normally.
        server.failNext("data/activity/minute/itemcount", "5000", 1);
        restart();
        // The service still starts after the failed count, and the stats are still not fetched.
        await(() -> top() instanceof MainActivity && SessionState.getInstance().connecting);
        assertFalse(asked("data/activityStats2"));
    }

    /** The same version is not offered; another signer's package is not installed; "no prompt" is kept. */
    @Test
    public void updateIsOfferedOnlyWhenNewerSignedAndWanted() throws Exception {
        account().close();
        onWifi();
        // Offers version "1.0_1" on the server, which the first assertions expect to be neither
        // downloaded nor offered.
        server.registerApp("1.0_1", "same", "the same apk".getBytes());
        signUpAndLogIn();
        settle();
        assertFalse(new File(HelaCommonUtil.getStorageRoot(), "apk/1.0_1.apk").exists());
        assertNull(dialogButton(AlertDialog.BUTTON_NEUTRAL));

        File apk = new File(HelaCommonUtil.getStorageRoot(), "apk/1.2_3.apk");
        server.registerApp("1.2_3", "newer", "another's apk".getBytes());
        // Marks the package as not signed like this app, which the test name ties to its not being
        // installed.
        signedLikeThisApp(apk, false);
        restart();
        await(apk::exists);
        settle();
        // After the mismatched package is downloaded, the notification manager holds no
        // notification with id 1.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));

        restart(); // downloaded: offered, and the user asks not to be asked again
        await(() -> top() instanceof MainActivity && dialogButton(AlertDialog.BUTTON_NEUTRAL) != null);
        // The neutral button is the "do not ask again" choice. The next restart must show no such
        // dialog, so the choice has to outlast the restart.
        dialogButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        restart();
        await(() -> top() instanceof MainActivity);
        settle();
        assertNull(dialogButton(AlertDialog.BUTTON_NEUTRAL));
    }

    @Test
    public void menuWithoutABandOffersPairing() throws Exception {
        account().close();
        signUpAndLogIn();
        // Opens the menu from the home screen's left navigation icon.
        tap(R.id.Imgv_Main_NavLeft);
        // With no band paired, the no-device text shows and the device info block is gone.
        assertEquals(View.VISIBLE, top().findViewById(R.id.Txtv_MainMenu_NoDevice).getVisibility());
        assertEquals(View.GONE, top().findViewById(R.id.Rlay_MainMenu_DeviceInfo).getVisibility());
        top().findViewById(R.id.Rlay_MainMenu_DeviceArea).performClick();
        // Tapping the device area starts the pairing pager; next() yields the intent that was
        // started, not a created activity.
        assertEquals(DeviceConnectViewPagerV2Activity.class.getName(), next().getComponent().getClassName());
    }

    /** With notification access given and location on, nothing is asked and the listener is rebound. */
    @Test
    public void accessGivenAsksNothing() throws Exception {
        account().close();
        ComponentName listener = new ComponentName(app, HelaNotificationListenerService.class);
        // Writes the secure setting that lists enabled notification listeners, so the app finds
        // its own listener already granted.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", listener.flattenToString());
        signUpAndLogIn();
        assertEquals(Collections.emptyList(), showing());
        // The listener component is left explicitly enabled, which the test reads as the listener
        // having been rebound.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(listener));
    }
}
