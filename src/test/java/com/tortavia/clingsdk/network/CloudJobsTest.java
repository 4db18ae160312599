/*
 * Runs the SDK's cloud jobs end to end under Robolectric against a test server that is shared
 * through static members of the Cloud helper. Each test drives the API object or the network
 * service held by a Cloud, then waits either on a Reply latch or for the shared SessionState to
 * change. It then checks the client's state, and often the last request the server recorded. Most
 * tests must call login first, because later requests read the tokens it leaves in SessionState.
 */
package com.tortavia.clingsdk.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.model.DailyHealthData;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.ClingBindDao;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.DateUtil;
import com.tortavia.clingsdk.util.SessionState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import server.CloudServer;

/** The SDK's cloud jobs, from ClingNetWorkService and ClingApi against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tortavia.clingsdk.bleservice") // ClingBleControl's loadLibrary and natives become no-ops
public class CloudJobsTest {
    /**
     * A new instance is built before each test; the forced-logout test also swaps it inside its
     * loop, since each logout leaves the old session unusable.
     */
    private Cloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new Cloud();
    }

    @Test
    public void signUp() throws Exception {
        Cloud.Reply reply = new Cloud.Reply();
        // The call must return true, but the server's answer arrives later through the reply, so
        // the test awaits it before reading any data.
        assertTrue(cloud.api.signUp(cloud.user, "secret", "ClingAndroid", reply));
        reply.await();
        Map<String, Object> data = (Map<String, Object>) reply.map.get("data");
        // The response's request_token must end up as the session's userToken, and its userid as
        // the setting value.
        assertEquals(SessionState.getInstance().userToken, data.get("request_token"));
        assertEquals(data.get("userid"), SessionState.getInstance().getSettingValue());
        CloudServer.Request sent = Cloud.last();
        // The server must receive the password already passed through AppUtils.encodePassword, not
        // the plain text.
        assertEquals(AppUtils.encodePassword("secret"), sent.params().get("password").getAsString());
    }

    @Test
    public void logIn() throws Exception {
        cloud.login();
        SessionState session = SessionState.getInstance();
        // A successful login leaves paused set; the logout test expects it to be false afterwards.
        assertTrue(session.paused);
        assertNotNull(session.userToken);
        assertNotNull(session.bindingCode);
        assertEquals(cloud.user, session.getCachedInfo().email);
        assertEquals(session.getSettingValue(), session.getCachedInfo().memberId);
    }

    @Test
    public void logOut() throws Exception {
        cloud.login();
        cloud.api.signOut(new Cloud.Reply());
        // Completion is checked by polling until the session's bindingCode is cleared, not by
        // awaiting the reply; the remaining checks run only after that.
        Cloud.await(() -> SessionState.getInstance().bindingCode == null);
        assertFalse(SessionState.getInstance().paused);
        assertFalse(ClingSharedPreferenceUtil.getInstance().loadLoginFlag());
        assertEquals("auth/logout", Cloud.last().path());
    }

    @Test
    public void profileIsEditedAndFetched() throws Exception {
        cloud.login();
        Map<String, Object> edit = Cloud.map("nickname", "Ann");
        edit.put("height", 171);
        // With no birthdate the cached age must come out as 0, as the third assertion below
        // checks.
        edit.put("birthdate", ""); // none given yet
        cloud.api.setUserProfile(edit, new Cloud.Reply());
        Cloud.Reply reply = new Cloud.Reply();
        // Only the fetch is awaited, so the test relies on the edit queued just before it being
        // handled first.
        cloud.api.getUserProfile2(reply);
        reply.await();
        assertEquals("Ann", SessionState.getInstance().getCachedInfo().nickname);
        assertEquals(171f, SessionState.getInstance().getCachedInfo().height, 0f);
        assertEquals(0, SessionState.getInstance().getCachedInfo().age);
        // born thirty years ago today: thirty today
        cloud.api.setUserProfile(Cloud.map("birthdate", java.time.LocalDate.now().minusYears(30).toString()), new Cloud.Reply());
        reply = new Cloud.Reply();
        cloud.api.getUserProfile2(reply);
        reply.await();
        assertEquals(30, SessionState.getInstance().getCachedInfo().age);
    }

    @Test
    public void expiredTokensAreRenewedAndTheRequestSentAgain() throws Exception {
        cloud.login();
        Cloud.server.expireTokens(); // the server answers 4001 to the next request
        // For 4001 the expired tokens cause the first failure; for each other code, failNext makes
        // the edit fail once with that code. For example, with "4003" the first edit fails, the
        // client renews its token and resends, and the server then answers 200.
        for (String code : new String[] { "4001", "4002", "4003", "4005" }) {
            String token = SessionState.getInstance().bindingCode;
            if (!code.equals("4001")) {
                Cloud.server.failNext("user/profile/edit", code, 1);
            }
            Cloud.Reply reply = new Cloud.Reply();
            cloud.api.setUserProfile(Cloud.map("nickname", code), reply);
            reply.await();
            // The code is the assertion message, so a failure names the case that broke.
            assertEquals(code, "200", reply.map.get("status_code"));
            // The binding code must be new after each renewal, and the resent request must carry
            // it as its access_token query parameter.
            assertNotEquals(code, token, SessionState.getInstance().bindingCode);
            assertEquals(SessionState.getInstance().bindingCode, Cloud.last().query().get("access_token"));
        }
    }

    @Test
    public void logoutIsForcedOnUnknownTokens() throws Exception {
        for (String code : new String[] { "4000", "4004" }) {
            cloud = new Cloud();
            cloud.login();
            // Clearing broadcasts leaves only those sent during this iteration for the logout
            // check to see.
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
            Cloud.server.failNext("user/profile/edit", code, 1);
            Cloud.Reply reply = new Cloud.Reply();
            cloud.api.setUserProfile(Cloud.map("nickname", code), reply);
            Cloud.await(Cloud::loggedOut);
            assertFalse(ClingSharedPreferenceUtil.getInstance().loadLoginFlag());
            // The latch is still at 1, so the caller's reply is never invoked when the logout is
            // forced.
            assertEquals(1, reply.done.getCount());
        }
        // a request token the server no longer knows ends in a logout too
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // An unrecognised request token in a renewal request must also end in a logout.
        cloud.api.getAccessToken("forgotten", new Cloud.Reply());
        Cloud.await(Cloud::loggedOut);
    }

    @Test
    public void minuteDataAndDayTotalsGoUpAndComeBack() throws Exception {
        cloud.login();
        // today's minutes so far (the last half hour at most): only today's day total is sent
        long day = DateUtil.getDayBeginNow();
        // Rounds down to a whole minute: for example, 1000000 seconds becomes 999960.
        long now = DateUtil.currentTimeSeconds() / 60 * 60;
        ArrayList<MinuteData> minutes = new ArrayList<>();
        // Starts at the later of midnight and thirty minutes ago, and steps one minute up to now
        // exclusive. Ten minutes after midnight this gives ten minutes and an expected step total
        // of 200.
        for (long t = Math.max(day, now - 1800); t < now; t += 60) {
            MinuteData md = new MinuteData();
            md.timestamp = t;
            md.walkSteps = 20;
            md.heartRate = 80;
            minutes.add(md);
        }
        ClingDatabase.getInstance().saveMinuteDataNoSleep(minutes);
        DailyHealthData fromBand = new DailyHealthData();
        fromBand.beginTime = day;
        fromBand.wristTemperature = 36.5;
        ClingDatabase.getInstance().saveDayTotals(new ArrayList<>(List.of(fromBand)));
        cloud.net.doMinuteDatasUpload();
        // The upload runs asynchronously, so the test waits until the server has seen one chart
        // request.
        Cloud.awaitServer("data/chart/set", 1);

        // a new phone: empty store, then the download
        RuntimeEnvironment.getApplication().deleteDatabase("cling_db.db");
        ClingDatabase.getInstance().resetInstance();
        ClingDatabase db = ClingDatabase.getInstance();
        db.createTables(db.getWritableDatabase());
        Cloud.Reply reply = new Cloud.Reply();
        cloud.net.doDayTotalDataDownload(day, day, ClingNetWorkService.mDayTotalType_DAY, reply);
        reply.await();
        // The day's step total must be 20 for each uploaded minute; the wrist temperature can only
        // come from the uploaded band total.
        assertEquals(20 * minutes.size(), db.getDayTotalStrict(day).wstepTotal);
        assertEquals(80, db.getDayTotalStrict(day).heartRate);
        assertEquals(36.5, db.getDayTotalStrict(day).wristTemperature, 0);
        reply = new Cloud.Reply();
        // day + 86399 is the last second of the same day.
        cloud.api.fetchMinuteDataRange(day, day + 86399, reply);
        reply.await();
        assertEquals(minutes.size(), db.countMinutesOfDay(day));
    }

    @Test
    public void deviceIsBoundAndUnbound() throws Exception {
        cloud.login();
        ClingCommunicatorService ble = Robolectric.buildService(ClingCommunicatorService.class).create().get();
        // Wires the service to this test's network service, so its server calls reach the test
        // server.
        ble.setNetworkService(cloud.net);
        int userId = SessionState.getInstance().getSettingValue();
        ble.bindDeviceWithServer("C0FFEE01", "1.0", "token", "a1:b2:c3:d4:e5:f6");
        // the pending local binding is dropped once the server confirms it
        Cloud.await(() -> "C0FFEE01".equals(SessionState.getInstance().getHealthInfo().clingId)
                && ClingBindDao.getInstance().getClingId(userId) == null);
        CloudServer.Request bind = Cloud.last();
        // The MAC is sent without colons and in upper case: "a1:b2:c3:d4:e5:f6" becomes
        // "A1B2C3D4E5F6".
        assertEquals("A1B2C3D4E5F6", bind.params().get("mac").getAsString());

        ble.unbindDevice();
        // Unbinding is observed through its broadcast action, and only then is the recorded
        // removal request checked.
        Cloud.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.tortavia.clingsdk.util.ClingConst.CLING_ACTION_DEVICE_UNBIND".equals(i.getAction())));
        assertEquals("user/device/remove", Cloud.last().path());
    }

    @Test
    public void pictureIsUploaded() throws Exception {
        cloud.login();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Cloud.Reply reply = new Cloud.Reply();
        cloud.net.addRequest(new NetworkRequest(bitmap, 0, reply));
        reply.await();
        // The response data is a list of maps, and the first entry holds the stored file's URL.
        String url = (String) ((ArrayList<Map<String, Object>>) reply.map.get("data")).get(0).get("url");
        assertTrue(url.endsWith(".png"));

        // read back as the image loader does: through the file download queue
        reply = new Cloud.Reply();
        cloud.net.addFileDownloadRequest(new NetworkRequest(url, reply));
        reply.await();
        // The downloaded bytes must equal the PNG compression of the same bitmap.
        assertArrayEquals(AppUtils.compressBitmap(bitmap, Bitmap.CompressFormat.PNG), (byte[]) reply.bytes);
    }

    @Test
    public void fileIsDownloaded() throws Exception {
        byte[] image = { 1, 2, 3, 4, 5 };
        // Registering firmware returns the URL the downloader is given.
        String url = Cloud.server.registerFirmware("HL003", "2.1", "fixes", image);
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the anonymous listener hand its result back to the test.
        byte[][] got = new byte[1][];
        cloud.net.startDownloadFile(url, new FileDownloader.ProgressListener() {
            @Override public void onProgress(long progress) {
            }

            @Override public void onComplete(byte[] result) {
                got[0] = result;
                done.countDown();
            }
        });
        Cloud.await(done);
        assertArrayEquals(image, got[0]);
    }

    @Test
    public void latestFirmwareAndAppVersions() throws Exception {
        cloud.login();
        SessionState.getInstance().mode = 3; // the connected band's model
        // Registering under AppUtils.getPlatformType makes this firmware the one the version query
        // matches.
        Cloud.server.registerFirmware(AppUtils.getPlatformType(), "2.1", "fixes", new byte[10]);
        Cloud.server.registerApp("1.2_12", "news", new byte[20]);
        Cloud.Reply reply = new Cloud.Reply();
        cloud.api.getLatestVersion(1, reply);
        reply.await();
        assertEquals("2.1", SessionState.getInstance().userProfile.version);
        // The size is the byte length of the registered image, here 10.
        assertEquals(10, SessionState.getInstance().userProfile.size);

        reply = new Cloud.Reply();
        // The app version is fetched through the generic postRequest by name, with the platform
        // type in the parameters.
        cloud.api.postRequest("getAppVersion", Cloud.map("type", "android"), reply);
        reply.await();
        assertEquals("1.2_12", ((Map<String, Object>) reply.map.get("data")).get("version"));
    }
}
