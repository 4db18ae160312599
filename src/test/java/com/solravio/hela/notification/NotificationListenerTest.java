/*
 * Checks that HelaNotificationListenerService forwards phone notifications to a paired band and
 * which notifications it holds back. setUp pairs a BandRig and turns on social pushes in the
 * cached profile before creating the service, so each test starts with forwarding allowed. post()
 * wraps a built notification in a StatusBarNotification from a chat package and hands it straight
 * to onNotificationPosted. The forwarded messages are read back from ShadowClingBleControl.notices
 * once BandRig.await sees one.
 */
package com.solravio.hela.notification;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.tortavia.clingsdk.bleservice.BandRig;
import com.tortavia.clingsdk.util.SessionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import band.ShadowClingBleControl;

/** A phone notification through HelaNotificationListenerService to the paired band (band stand-in). */
@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {
    /**
     * Paired in setUp and closed in tearDown, so each test gets a fresh band.
     */
    private BandRig rig;
    private HelaNotificationListenerService listener;

    @Before
    public void setUp() throws Exception {
        rig = new BandRig();
        rig.pair();
        // Social forwarding must be on before any chat notification reaches the band.
        SessionState.getInstance().getCachedInfo().devicePush.social = 1;
        listener = Robolectric.buildService(HelaNotificationListenerService.class).create().get();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /**
     * Every post comes from package com.example.chat with id 1 and uid 10001, as the current user,
     * stamped now.
     */
    private void post(Notification.Builder notification) {
        listener.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 1, null, 10001,
                0, 0, notification.build(), Process.myUserHandle(), System.currentTimeMillis()));
    }

    /**
     * Builds on the "chat" channel; a null title or text leaves that field unset.
     */
    private static Notification.Builder note(String title, String text) {
        return new Notification.Builder(RuntimeEnvironment.getApplication(), "chat").setContentTitle(title).setContentText(text);
    }

    @Test
    public void aPhoneNotificationBecomesABandMessage() throws Exception {
        post(note("Ann", "lunch at one?"));
        BandRig.await(() -> !ShadowClingBleControl.notices.isEmpty());
        assertEquals(List.of("4/1/Ann/lunch at one?"), ShadowClingBleControl.notices);
    }

    @Test
    public void ongoingEmptyAndTitleOnlyNotificationsStayOnThePhone() throws Exception {
        post(note("Player", "now playing").setOngoing(true));
        post(note("Ann", null));
        post(note(null, null));
        post(note("Band", "cling"));
        post(note(null, "no title")); // the text stands in for the title
        // Only one notice arrives although five were posted, so the earlier four were held back.
        BandRig.await(() -> !ShadowClingBleControl.notices.isEmpty());
        assertEquals(List.of("4/1/no title/no title"), ShadowClingBleControl.notices);
    }
}
