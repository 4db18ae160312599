/*
 * Exercises ClingCommunicatorService's band work from end to end, with a fresh BandRig per test
 * that is closed afterwards. The rig holds the service, the network API and the server, while
 * ShadowClingBleControl plays the band. Tests pair the band, seed the band's recordings or the
 * database, and call a service method the way a screen would. BandRig.await then waits for a
 * broadcast, a server request or a setting on the band before the assertions run. Two extra
 * shadows record endCall and getRingtone, and deliverPdu builds SMS bytes for the forwarding test.
 */
package com.tortavia.clingsdk.bleservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.tortavia.clingsdk.callback.CallbackHub;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.db.gps.MedicineHistoryDao;
import com.tortavia.clingsdk.db.gps.MedicineRemindDao;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_CONFIG_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_PILL_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_PROFILE;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.model.CallNotification;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.PillHistoryModel;
import com.tortavia.clingsdk.model.PillReminderModel;
import com.tortavia.clingsdk.network.Cloud;
import com.tortavia.clingsdk.network.FileDownloader;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.systembroadcast.ClingSystemBroadcastService;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.DateUtil;
import com.tortavia.clingsdk.util.SessionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import band.Band;
import band.ShadowClingBleControl;

/** The band's jobs, from ClingCommunicatorService as the app starts and binds it, with the band and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BandJobsTest {
    private BandRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new BandRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void scanListsNearbyBands() {
        rig.service.scanLeDevice(300000);
        // BandRig.idle runs the queued work, so the scan result and its broadcast are in place
        // without waiting.
        BandRig.idle();
        // mFoundDeviceInfo is static on the service and must hold exactly the one band the rig
        // advertises.
        assertEquals(1, ClingCommunicatorService.mFoundDeviceInfo.size());
        assertEquals(Band.NAME, ClingCommunicatorService.mFoundDeviceInfo.get(0).getDeviceName());
        assertTrue(rig.sent(ClingCommunicatorService.ACTION_CLING_SCAN_DEVICE_FOUND));
    }

    @Test
    public void bandIsPairedToTheAccount() throws Exception {
        rig.pair();
        assertEquals(rig.userId, ShadowClingBleControl.boundUser);
        assertEquals("5A01ABCD", ClingSharedPreferenceUtil.getInstance().getBoundDeviceId());
        // The bind request is found among the requests the server recorded, and its cling_id must
        // equal the id stored on the phone.
        assertEquals("5A01ABCD", BandRig.server.requests().stream().filter(r -> r.path().equals("user/quick/bind"))
                .findFirst().get().params().get("cling_id").getAsString());
    }

    @Test
    public void minuteDataIsSyncedWithSleepStates() throws Exception {
        rig.pair();
        // The start is rounded down to a whole minute and set 100 minutes back, so all 80 minutes
        // recorded below lie in the past.
        long start = (DateUtil.currentTimeSeconds() / 60 - 100) * 60;
        // Three back-to-back blocks: minutes 0–9 from start, 10–69 from start+600 and 70–79 from
        // start+4200. That makes 80 minutes in all.
        ShadowClingBleControl.record(BandRig.minutes(start, 10, 80, 95), BandRig.minutes(start + 600, 60, 0, 55), BandRig.minutes(start + 4200, 10, 90, 99));
        rig.service.loadDeviceData(); // as the app does coming back to the front
        BandRig.await(() -> rig.sent(ClingCommunicatorService.ACTION_CLING_MINUTE_DATA_COMMITED));
        // The range ends one second before start + 80 minutes, so exactly the 80 recorded minutes
        // come back.
        ArrayList<MinuteData> back = ClingDatabase.getInstance().getMinuteDataRange(start, start + 80 * 60 - 1, false);
        assertEquals(80, back.size());
        assertEquals(80, back.get(0).walkSteps);
        // In the sleep view, minutes 0–9 and 70–79 stay 0, and only the 60-minute middle block
        // carries sleep states.
        int[] expected = new int[80];
        for (int i = 10; i < 70; i++) {
            expected[i] = (i < 15 || i >= 65) ? 3 : 2; // light edges, deep (2) between
        }
        ArrayList<MinuteData> sleep = ClingDatabase.getInstance().getMinuteDataRange(start, start + 80 * 60 - 1, true);
        assertArrayEquals(expected, sleep.stream().mapToInt(m -> m.sleepState).toArray());
    }

    @Test
    public void todaysTotalsAndLiveValuesArrive() throws Exception {
        // Thirty minutes back, but never before today's start, so all 10 recorded minutes count
        // for today: 10 minutes at 80 steps give the expected 800.
        long start = Math.max(DateUtil.getDayBeginNow(), (DateUtil.currentTimeSeconds() / 60 - 30) * 60);
        ShadowClingBleControl.record(BandRig.minutes(start, 10, 80, 95));
        rig.pair(); // the band streams while connected
        assertEquals(800, SessionState.getInstance().getDailyCache().stepTotal);
        assertTrue(rig.sent(ClingCommunicatorService.ACTION_CLING_DAILY_INFO_AVAILABLE));
        assertTrue(rig.sent(ClingCommunicatorService.ACTION_CLING_ACTIVITY_UPDATE_RT));
        rig.service.loadDeviceData();
        BandRig.await(() -> rig.sent(ClingCommunicatorService.ACTION_CLING_DAY_TOTAL_UPDATE));
        assertEquals(800, SessionState.getInstance().getHourlyCache().stepTotal);
    }

    @Test
    public void deviceInfoIsRead() throws Exception {
        rig.pair();
        // The battery level changes only after pairing, so the wait below ends only once
        // loadDeviceInfo has read fresh info from the band.
        ShadowClingBleControl.info.batteryLevel = 57;
        rig.service.loadDeviceInfo();
        BandRig.await(() -> SessionState.getInstance().getDeviceInfoContext().batteryLevel == 57);
        assertEquals("1.200", rig.service.getmRegDeviceInfo().softwareVersion);
        assertEquals("5A01ABCD", SessionState.getInstance().getDeviceInfoContext().clingId);
    }

    @Test
    public void settingsProfileAndLanguageArePushed() throws Exception {
        rig.pair();
        MemberDetail me = SessionState.getInstance().getCachedInfo();
        me.deviceConfig.hrDayInterval = 30;
        me.height = 181;
        me.weight = 77;
        // The three pushes run asynchronously. The test waits only for the language, the last one
        // sent, and then reads the config and profile already on the band.
        rig.service.setDeviceCfgCtx(false);
        rig.service.updateUserProfile();
        rig.service.updateLanguageType(2);
        BandRig.await(() -> Integer.valueOf(2).equals(ShadowClingBleControl.settings.get("language")));
        // An hrDayInterval of 30 must arrive as 30 * 60 * 1000 = 1,800,000 in
        // PPGDayIntervalMilliSec.
        assertEquals(30 * 60 * 1000, ((PERIPHERAL_DEVICE_CONFIG_CONTEXT) ShadowClingBleControl.settings.get("config")).PPGDayIntervalMilliSec);
        PERIPHERAL_USER_PROFILE profile = (PERIPHERAL_USER_PROFILE) ShadowClingBleControl.settings.get("profile");
        assertEquals(181, profile.height_in_cm);
        assertEquals(77, profile.weight_in_kg);
    }

    @Test
    public void remindersAndPillsReachTheBandAndPillsAreConfirmed() throws Exception {
        rig.pair();
        PERIPHERAL_USER_REMINDER_CONTEXT wake = new PERIPHERAL_USER_REMINDER_CONTEXT();
        wake.hour = 7;
        wake.minute = 15;
        wake.weekday = 0x7F;
        ClingDatabase.getInstance().saveReminder(wake);
        PillReminderModel pill = new PillReminderModel();
        pill.setReminderId(41);
        pill.setLocalId(3);
        pill.setHour(8);
        pill.setMinute(30);
        pill.setWeekday(0x7F);
        MedicineRemindDao.setupTableName().save(pill);
        // The history entry is due today at 08:30, counted in seconds from the day's start, and
        // matches the pill's hour and minute.
        long due = DateUtil.getDayBeginNow() + 8 * 3600 + 30 * 60;
        PillHistoryModel history = new PillHistoryModel();
        history.setReminderId(41);
        history.setStartTime(due);
        history.setPillTimeStamp(due);
        // The history is saved for rig.userId, the user the lookup after the confirmation uses.
        MedicineHistoryDao.setupTableName().save(history, rig.userId);

        rig.service.setPeripheralUserReminderInfo(); // as the reminder screens do
        rig.service.sendUserReminder();
        rig.service.setPillReminderInfo();
        rig.service.sendPillReminderInfo();
        BandRig.await(() -> ShadowClingBleControl.settings.containsKey("pills"));
        assertEquals(15, ((List<PERIPHERAL_USER_REMINDER_CONTEXT>) ShadowClingBleControl.settings.get("reminders")).get(0).minute);
        PERIPHERAL_PILL_REMINDER_CONTEXT onBand = ((List<PERIPHERAL_PILL_REMINDER_CONTEXT>) ShadowClingBleControl.settings.get("pills")).get(0);
        // The band receives the local id 3, not the server id 41, and takePill(3) below answers
        // with that same local id.
        assertEquals(3, onBand.reminderId);
        assertEquals(8, onBand.hour);

        ShadowClingBleControl.takePill(3);
        BandRig.await(() -> BandRig.server.requests().stream().anyMatch(r -> r.path().equals("pill/confirm")));
        // The history is found by due time and id 41, so the band's local id 3 has been mapped
        // back to the server id before marking it finished.
        assertTrue(MedicineHistoryDao.setupTableName().findHistory(due, 41, rig.userId).isFinished());
        assertTrue(rig.sent(ClingCommunicatorService.ACTION_CLING_AURA_PILLREMIND_CONFIRMED));
    }

    @Test
    public void aLinkingBandGetsTheStoresRemindersAndPills() throws Exception {
        PERIPHERAL_USER_REMINDER_CONTEXT wake = new PERIPHERAL_USER_REMINDER_CONTEXT();
        wake.hour = 7;
        wake.minute = 15;
        wake.weekday = 0x7F;
        ClingDatabase.getInstance().saveReminder(wake); // saved while no band was linked
        PillReminderModel pill = new PillReminderModel();
        pill.setReminderId(41);
        pill.setLocalId(3);
        pill.setWeekday(0x7F);
        MedicineRemindDao.setupTableName().save(pill);
        // Pairing alone must send the stored reminder and pill, with no call from a reminder
        // screen.
        rig.pair();
        BandRig.await(() -> ShadowClingBleControl.settings.containsKey("reminders") && ShadowClingBleControl.settings.containsKey("pills"));
        assertEquals(15, ((List<PERIPHERAL_USER_REMINDER_CONTEXT>) ShadowClingBleControl.settings.get("reminders")).get(0).minute);
        assertEquals(3, ((List<PERIPHERAL_PILL_REMINDER_CONTEXT>) ShadowClingBleControl.settings.get("pills")).get(0).reminderId);
    }

    @Test
    public void callsAndMessagesAreForwardedToTheBand() throws Exception {
        rig.pair();
        // Both push switches are set to 1, so calls and social messages are forwarded to the band.
        SessionState.getInstance().getCachedInfo().devicePush.incomingCall = 1;
        SessionState.getInstance().getCachedInfo().devicePush.social = 1;
        Robolectric.buildService(ClingSystemBroadcastService.class).create(); // as MainActivity starts it
        // The ringing state plus a PHONE_STATE broadcast carrying the caller's number is the
        // incoming-call path.
        shadowOf(rig.app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        rig.app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("incoming_number", "5550123"));
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[] { deliverPdu("5550177", "see you") });
        rig.app.sendBroadcast(sms);
        BandRig.await(() -> ShadowClingBleControl.notices.size() == 2);
        // Each notice string is a set of slash-separated fields. The number and then the label or
        // message text are the last two.
        assertEquals("1/1/5550123/" + CallNotification.INCOMING_LABEL, ShadowClingBleControl.notices.get(0));
        assertEquals("4/1/5550177/see you", ShadowClingBleControl.notices.get(1));
    }

    /** A GSM SMS-DELIVER PDU: no SMSC, international sender, 7-bit text. */
    static byte[] deliverPdu(String from, String text) {
        // The length field counts sender digits, not bytes, so '5550123' gives 07.
        StringBuilder hex = new StringBuilder(String.format("0004%02X81", from.length()));
        // An odd digit count is padded with F so the digits pair up.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written second digit first: '5550123F' becomes 55 05 21 F3.
            hex.append(digits.charAt(i + 1)).append(digits.charAt(i));
        }
        // The text length is counted in characters, not in packed bytes.
        hex.append("0000").append("42105121000000").append(String.format("%02X", text.length()));
        int bits = 0;
        int acc = 0;
        for (char c : text.toCharArray()) {
            // GSM 7-bit packing: each character's 7 bits go above the bits still waiting, and
            // every full byte is written out low byte first. For example, 'se' gives F3 and then
            // 32.
            acc |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                hex.append(String.format("%02X", acc & 0xFF));
                acc >>= 8;
                bits -= 8;
            }
        }
        // Bits left over from the last character fill a final byte.
        if (bits > 0) {
            hex.append(String.format("%02X", acc & 0xFF));
        }
        // Turns each pair of hex digits into one byte.
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return pdu;
    }

    /** Robolectric's telecom and ringtone shadows keep no trace of these calls; these do. */
    @Implements(TelecomManager.class)
    public static class Telecom {
        /**
         * Static so the test can read it after the shadowed call runs. The test resets it first,
         * since static state outlives a single test.
         */
        static boolean ended;

        @Implementation
        protected boolean endCall() {
            ended = true;
            return true;
        }
    }

    @Implements(RingtoneManager.class)
    public static class Ringer {
        static Uri rung;

        @Implementation
        protected static Ringtone getRingtone(Context context, Uri uri) {
            rung = uri;
            // Only the requested Uri is kept, and no Ringtone is returned.
            return null;
        }
    }

    @Test
    @Config(shadows = { Telecom.class, Ringer.class })
    public void bandAsksForSosFindPhoneAndCallRejection() throws Exception {
        rig.pair();
        // endCall needs ANSWER_PHONE_CALLS, so the permission is granted before the band asks to
        // reject a call.
        shadowOf(rig.app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        Telecom.ended = false;
        Ringer.rung = null;
        ShadowClingBleControl.sos();
        ShadowClingBleControl.findPhone();
        ShadowClingBleControl.rejectCall();
        BandRig.await(() -> Telecom.ended && Ringer.rung != null);
        // Find-phone must ask for the default alarm sound, which is checked through the Uri passed
        // to getRingtone.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), Ringer.rung);
        assertTrue(rig.sent(ClingCommunicatorService.ACTION_CLING_SOS_MESSAGE_RECEIVED));
    }

    @Test
    public void firmwareIsUpgradedWithProgress() throws Exception {
        rig.pair();
        // The version line '1.300\n' plus 94 filler bytes make a 100-byte image.
        String image = "1.300\n" + "x".repeat(94);
        BandRig.server.registerFirmware(AppUtils.getPlatformType(), "1.300", "fixes", (image + "CC").getBytes());
        Cloud.Reply latest = new Cloud.Reply();
        rig.api.getLatestVersion(0, latest); // as the device page checks it
        latest.await();
        // The reply's data map carries the download url.
        String url = (String) ((Map<?, ?>) latest.map.get("data")).get("url");
        FileDownloader downloader = new FileDownloader();
        byte[] data = downloader.readBytes(downloader.openStream(url));
        // The length passed leaves out the two bytes appended on the server, so the band gets only
        // the 100-byte image.
        assertEquals(0, rig.service.updatePeripheralFirmware(data, data.length - 2));
        BandRig.await(() -> rig.calls.contains("firmwareUpdated"));
        assertTrue(rig.calls.contains("progress 0.2"));
        assertTrue(rig.calls.contains("progress 1.0"));
        assertEquals("1.300", ShadowClingBleControl.info.softwareVersion);
    }

    @Test
    public void clockFaceIsTransferred() throws Exception {
        rig.pair();
        byte[] face = new byte[50];
        // Bytes 0 to 49 form a pattern the last assertion compares exactly with what the band
        // stored.
        for (int i = 0; i < face.length; i++) {
            face[i] = (byte) i;
        }
        BandRig.server.registerClockFace(7, new byte[] { 1 }, face);
        Map<String, Object> choice = new HashMap<>();
        choice.put("faceid", 7);
        choice.put("facetype", 1);
        choice.put("clingid", "5A01ABCD");
        choice.put("version", "1.200");
        Cloud.Reply chosen = new Cloud.Reply();
        rig.net.addRequest(new NetworkRequest("getClockFace", choice, chosen)); // file/setface, as the setting page asks
        chosen.await();
        // For a clock face the download address comes back under 'code', not 'url'.
        String url = (String) ((Map<?, ?>) chosen.map.get("data")).get("code");
        FileDownloader downloader = new FileDownloader();
        byte[] file = downloader.readBytes(downloader.openStream(url));
        List<Object> events = new ArrayList<>();
        // The callbacks log under the names the test expects: onStart as 'done' and onFinish as
        // 'disconnected'. So the expected list shows three progress values and then onStart. For
        // 50 bytes, 0.4, 0.8 and 1.0 are 20, 40 and 50 bytes.
        assertTrue(rig.service.updateClockFace(file, file.length, 1, new CallbackHub.DeviceCallback() {
            @Override public void onStart() { events.add("done"); }
            @Override public void onData(Object progress) { events.add(progress); }
            @Override public void onFinish() { events.add("disconnected"); }
            @Override public void onError(int code, String msg) { events.add("error " + code); }
            @Override public void onCancel() { events.add("cancelled"); }
        }));
        BandRig.idleFor(3); // the parameters go to the band 2 s later
        BandRig.await(() -> events.contains("done"));
        assertEquals(List.of(0.4, 0.8, 1.0, "done"), events);
        assertArrayEquals(face, (byte[]) ShadowClingBleControl.settings.get("face1"));
    }

    @Test
    public void bandIsUnbound() throws Exception {
        rig.pair();
        rig.service.unbindDevice(); // as the device page does
        // The test waits for both the band's binding state and the unbind broadcast, whose action
        // is matched as the literal string.
        BandRig.await(() -> ShadowClingBleControl.bindingState == 5 && rig.sent("com.tortavia.clingsdk.util.ClingConst.CLING_ACTION_DEVICE_UNBIND"));
        assertTrue(BandRig.server.requests().stream().anyMatch(r -> r.path().equals("user/device/remove")));
        assertNull(ClingSharedPreferenceUtil.getInstance().getBoundDeviceId());
        BandRig.idleFor(6); // the band is let go 5 s after it confirms
        assertTrue(rig.calls.contains("deregistered true true"));
        // The service's static connection state must be back to 0 once the band has been released.
        assertEquals(0, ClingBleService.connectionState);
    }
}
