/*
 * End-to-end tests of the home screen and the menu. Each test seeds band data through
 * ShadowClingBleControl and BandRig, server records through server or a second BandRig acting as
 * another phone, or system state through Robolectric shadows. It then signs up and logs in through
 * the app, and checks the values shown, what the band was sent and which activities the clicks
 * start. Every seeded timestamp is an offset from day.
 */
package com.solravio.hela;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;

import com.solravio.hela.basictiles.SportsStatisticsActivity;
import com.solravio.hela.map.MyTrailRecordListV3Activity;
import com.solravio.hela.menu.device.DeviceDetailViewPagerV2Activity;
import com.solravio.hela.menu.healthanalysis.NewTodayHealthInfoMainActivity;
import com.solravio.hela.menu.setting.SettingMainActivity;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.HelaDataRequest;
import com.tortavia.clingsdk.bleservice.BandRig;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.database.DbUtilBase;
import com.tortavia.clingsdk.db.gps.TrailRecordDao;
import com.tortavia.clingsdk.db.gps.WeightRecordDao;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_PILL_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.SportRecord;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.DateUtil;
import com.tortavia.clingsdk.util.ScoreCalculator;
import com.tortavia.clingsdk.util.SessionState;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import band.ShadowClingBleControl;

/** The home screen's and the menu's jobs, from the start through the app's own navigation. */
public class HomeJobsTest extends HomeRig {
    /**
     * Seconds at the start of today; for example day - 86400 + 3600 is one hour into yesterday.
     */
    long day = DateUtil.getDayBeginNow();

    @Test
    public void todaysValuesComeFromTheBandsDay() throws Exception {
        pairedBand();
        // yesterday a long walk; today an hour asleep, then ten minutes' walk, blood pressure 128/84
        PERIPHERAL_STREAMING_DATA walk = BandRig.minutes(day + 3600, 10, 80, 95);
        walk.bphp = 128;
        walk.bplp = 84;
        // Yesterday's ten minutes at 200 are recorded too, so a sum over more than today would
        // show above 800 steps.
        ShadowClingBleControl.record(BandRig.minutes(day - 86400 + 3600, 10, 200, 120), BandRig.minutes(day, 60, 0, 55), walk);
        signUpAndLogIn();
        startedBandService();
        // today's 800 steps, 70 minutes at 55 and 95 bpm, the hour of sleep, 60 + 40 kcal (40 in sport); not yesterday's
        await(() -> text(R.id.Txtv_Main_VitalSignsStepValue).equals(HelaCommonUtil.formatValueByType(3, 800)));
        assertEquals(HelaCommonUtil.formatValueByType(0, 60), text(R.id.Txtv_Main_VitalSignsHrValue));
        assertEquals(HelaCommonUtil.formatValueByType(2, 3600), text(R.id.Txtv_Main_VitalSignsSleepValue));
        assertEquals(HelaCommonUtil.formatValueByType(4, 100), text(R.id.Txtv_Main_VitalSignsCalValue));
        assertEquals("128/84 mmHg", text(R.id.Txtv_Main_VitalSignsBpValue));
        MemberDetail me = SessionState.getInstance().getCachedInfo();
        // The tiles hold scores that ScoreCalculator derives from the member's profile: steps from
        // 800, sleep from 60 and calories from the 40 sport kcal alone.
        int steps = (int) ScoreCalculator.calcDurationScore(me, 800);
        int sleep = (int) ScoreCalculator.calcIntensityScore(me, 60);
        float calories = ScoreCalculator.calcEnergyScore(me, 40);
        assertEquals(String.valueOf(steps), item(R.id.TableItem_Cling_Health_Item_step));
        assertEquals(String.valueOf(sleep), item(R.id.TableItem_Cling_Health_Item_sleep));
        assertEquals(String.valueOf((int) calories), item(R.id.TableItem_Cling_Health_Item_calories));
        // The heart tile is read back rather than computed, then fed with the other scores into
        // calcHealthIndex to predict the index label.
        int heart = Integer.parseInt(item(R.id.TableItem_Cling_Health_Item_heartrate));
        float index = HelaCommonUtil.calcHealthIndex(heart, HelaCommonUtil.getUseTime(DateUtil.currentTimeSeconds()), sleep, calories, steps);
        assertEquals(index, Integer.parseInt(text(R.id.Txtv_Main_HealthIndexNum)), 1); // the band's time worn goes on
    }

    @Test
    public void startSyncsWithTheServerThenStartsTheBandService() throws Exception {
        // phone is a second client on the same account; its net uploads the minutes and the run as
        // that phone would.
        BandRig phone = account(); // another phone left the account's minutes, a run and a weighing on the server
        ArrayList<MinuteData> list = new ArrayList<>();
        // Thirty minutes from the day's start at 20 steps each make 600 steps, the value the home
        // screen must show at the end.
        for (long t = day; t < day + 1800; t += 60) {
            MinuteData md = new MinuteData();
            md.timestamp = t;
            md.walkSteps = 20;
            md.heartRate = 80;
            list.add(md);
        }
        // The minutes are saved first because doMinuteDatasUpload sends what is in the local
        // database.
        ClingDatabase.getInstance().saveMinuteDataNoSleep(list);
        phone.net.doMinuteDatasUpload();
        long start = day - 86400 + 3600;
        // gpsid 7 and starttime are the keys TrailRecordDao is queried by below to find the
        // downloaded run.
        SportRecord run = new SportRecord(new HashMap<>(Map.of("gpsid", 7, "starttime", start, "endtime", start + 1800,
                "trailtype", 1000, "totaldistance", 5000, "rundistance", 5000, "runtime", 1800)));
        new HelaDataRequest(phone.net).uploadSportsTrailData(run, null);
        server.addWeight(userId, day - 3600, 70.5, 175);
        // sent() lists requests by path, so 2 means this test's one minutes upload and one trail
        // upload.
        BandRig.await(() -> sent("data/activity2").size() + sent("data/addtrail").size() == 2); // this test's, not earlier tests' on the same server
        phone.close();
        app.deleteDatabase("cling_db.db"); // this phone has none of it
        signUpAndLogIn();
        // The wait ends when the band service starts, so by then the start-up sync has written the
        // server's data locally.
        await(() -> SessionState.getInstance().connecting);
        assertEquals(30, ClingDatabase.getInstance().countMinutesOfDay(day));
        assertEquals(5000, TrailRecordDao.getTrailRecord(run.startTime, 7).runDistance, 0);
        assertEquals(70.5, WeightRecordDao.getInstance().getRecentWeights(1).get(0).getWeight(), 0);
        // map_totalcount sits in the data map of the stored MainActivity_EXTEND_DATA content; 1 is
        // the single run uploaded above.
        assertEquals(1, ((Number) ((Map<?, ?>) ClingSharedPreferenceUtil.getInstance().loadUserContent("MainActivity_EXTEND_DATA").get("data")).get("map_totalcount")).intValue());
        assertEquals(HelaCommonUtil.formatValueByType(3, 600), text(R.id.Txtv_Main_VitalSignsStepValue));
    }

    @Test
    public void pillsAndTheirRemindersComeFromTheServerToTheBand() throws Exception {
        pairedBand();
        // The pill and its reminder 3 are on the server before login, the reminder tied to the
        // pill by its id as a string.
        int pill = server.addPill(userId, "Aspirin");
        server.addPillReminder(userId, 3, 8, 30, 0x7F, String.valueOf(pill));
        signUpAndLogIn();
        startedBandService();
        // settings holds what the app wrote to the band, keyed by setting; the wait ends once a
        // non-empty pills list arrives.
        await(() -> !((List<?>) ShadowClingBleControl.settings.getOrDefault("pills", List.of())).isEmpty());
        PERIPHERAL_PILL_REMINDER_CONTEXT onBand = ((List<PERIPHERAL_PILL_REMINDER_CONTEXT>) ShadowClingBleControl.settings.get("pills")).get(0);
        assertEquals(3, onBand.reminderId);
        assertEquals(30, onBand.minute);
        // The table name carries the user id, so the query reads only this user's pills.
        Cursor stored = DbUtilBase.readableDatabase().rawQuery("SELECT name FROM MedecineInfo" + userId, null);
        assertTrue(stored.moveToFirst());
        assertEquals("Aspirin", stored.getString(0));
        stored.close();
        settle(); // then the history was asked for
        assertFalse(sent("pill/history").isEmpty());
        // Removing the pushed list lets the wait below see a new push, showing that coming back
        // home sends the reminders again.
        ShadowClingBleControl.settings.remove("pills");
        tap(R.id.Imgv_Main_NavLeft); // the menu, and back home: pushed again
        back();
        await(() -> ShadowClingBleControl.settings.containsKey("pills"));
    }

    @Test
    public void homeOpensTheAnalysisTheStatisticsAndTheTrails() throws Exception {
        // Only the account on the server is needed, so the other phone is closed at once.
        account().close();
        signUpAndLogIn();
        await(() -> ClingSharedPreferenceUtil.getInstance().loadUserContent("MainActivity_EXTEND_DATA") != null); // the rank arrived
        top().findViewById(R.id.Imgv_Main_VitalSignsNav2Detail).performClick();
        // next() yields the intent a click started, or null when none, so each target activity is
        // checked without running it.
        assertEquals(NewTodayHealthInfoMainActivity.class.getName(), next().getComponent().getClassName());
        // Each panel is paired with the sportType extra its statistics screen must receive.
        int[][] panels = {{R.id.Rlay_Main_ControlPanelSport, 3}, {R.id.Rlay_Main_ControlPanelHr, 0},
                {R.id.Rlay_Main_ControlPanelBp, 15}, {R.id.Rlay_Main_ControlPanelSleep, 2}};
        for (int[] panel : panels) {
            top().findViewById(panel[0]).performClick();
            Intent stats = next();
            assertEquals(SportsStatisticsActivity.class.getName(), stats.getComponent().getClassName());
            assertEquals(panel[1], stats.getIntExtra("sportType", -1));
            // daytime must be the current time in seconds, within 5 seconds.
            assertEquals(DateUtil.currentTimeSeconds(), stats.getLongExtra("daytime", 0), 5);
        }
        top().findViewById(R.id.Rlay_Main_ControlPanelSugar).performClick(); // builds its extras, opens nothing
        assertNull(next());
        ((ViewGroup) top().findViewById(R.id.Rlay_Main_TrackViewContainer)).getChildAt(0).performClick();
        assertEquals(MyTrailRecordListV3Activity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void notificationAccessAndLocationAreAskedFor() throws Exception {
        account().close();
        // Location is off before login, so the start shows the location dialog alongside the
        // notification-access one.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        signUpAndLogIn();
        Dialog location = dialogSaying(R.string.permission_gpsopen);
        Dialog notices = dialogSaying(R.string.TEXT_HINT_SNS_SUPPORT);
        location.findViewById(R.id.Txtv_UnsaveWarningPop_SaveIt).performClick();
        notices.findViewById(R.id.Txtv_UnsaveWarningPop_SaveIt).performClick();
        // After both confirms no dialog is left showing.
        assertEquals(Collections.emptyList(), showing());
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", next().getAction());
    }

    @Test
    public void aNewerAppIsDownloadedCheckedAndOffered() throws Exception {
        account().close();
        byte[] apk = "the new apk".getBytes();
        // The server offers version 1.1_2 with these bytes, which the app downloads to
        // apk/1.1_2.apk.
        server.registerApp("1.1_2", "fixes", apk);
        File file = new File(HelaCommonUtil.getStorageRoot(), "apk/1.1_2.apk");
        // Registers the archive as this package with this app's signature, so the check after
        // download accepts it.
        signedLikeThisApp(file, true);
        // The active network reads as Wi-Fi before the app starts.
        onWifi();
        signUpAndLogIn();
        await(file::exists);
        // checked: this app's package and signature, so the finished download is notified
        await(() -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1) != null);
        // The saved file holds exactly the bytes the server served.
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // the next start finds it downloaded and asks
        settle();
        restart();
        await(() -> top() instanceof MainActivity && dialogButton(AlertDialog.BUTTON_POSITIVE) != null);
        exits(() -> dialogButton(AlertDialog.BUTTON_POSITIVE).performClick());
        // The install intent is read after the exit, so the app started it before calling
        // System.exit.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertTrue(install.getData().toString().endsWith("1.1_2.apk"));
    }

    @Test
    public void menuShowsTheBandAndOpensItsPages() throws Exception {
        pairedBand();
        // The band reports firmware 1.200 (as the version label shows), so 1.300 for this platform
        // must flag an upgrade.
        server.registerFirmware(AppUtils.getPlatformType(), "1.300", "fixes", "1.300\nimage".getBytes());
        signUpAndLogIn();
        startedBandService();
        // Waits for the link and the session's sync state before opening the menu, so the band's
        // details are in place.
        await(() -> bandLinked() && SessionState.getInstance().syncState == 100);
        tap(R.id.Imgv_Main_NavLeft);
        await(() -> top().findViewById(R.id.Txtv_MainMenu_FmUpgradeHint).getVisibility() == View.VISIBLE); // 1.300 is newer
        assertEquals("HL017 ABCD", text(R.id.Txtv_MainMenu_DeviceName));
        assertEquals(app.getString(R.string.Text_Menu_FirmwareVersion) + "1.200", text(R.id.Txtv_MainMenu_FirmwareVersion));
        assertEquals(String.format(app.getString(R.string.Text_Menu_Battery_level), 80), text(R.id.Txtv_MainMenu_BatteryDetail));
        assertEquals(app.getString(R.string.Text_Menu_Ble_Status_Synced), text(R.id.Txtv_MainMenu_BlueToothConnectState));
        // A minute is recorded and loadDeviceData called directly so a sync runs while the menu
        // stays open.
        ShadowClingBleControl.record(BandRig.minutes(day, 1, 0, 60)); // the band syncs a minute while the menu shows
        SessionState.getInstance().communicatorService.loadDeviceData();
        await(() -> {
            String shown = text(R.id.Txtv_MainMenu_LastSyncTime);
            // The last 19 characters of the label are parsed as yyyy-MM-dd HH:mm:ss; a shorter
            // label starts at 0, and a failed parse gives null, which keeps the wait going.
            Date synced = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(shown, new ParsePosition(Math.max(0, shown.length() - 19)));
            return synced != null && System.currentTimeMillis() - synced.getTime() < 60000; // when the sync ran, not the day's start
        });
        // The device area and settings rows each start their activity, read through next() while
        // the menu stays on top.
        top().findViewById(R.id.Rlay_MainMenu_DeviceArea).performClick();
        assertEquals(DeviceDetailViewPagerV2Activity.class.getName(), next().getComponent().getClassName());
        top().findViewById(R.id.Rlay_MainMenu_TableSetting).performClick();
        assertEquals(SettingMainActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void backKeyQuitsAfterAsking() throws Exception {
        pairedBand();
        signUpAndLogIn();
        startedBandService();
        // Back is pressed only once the band is linked, so quitting has a live connection to drop.
        await(HomeRig::bandLinked);
        back();
        exits(() -> dialogButton(AlertDialog.BUTTON_POSITIVE).performClick());
        // Checked after exits() returns: the quit must mark the process killed, clear the stored
        // login flag and finish the home activity.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse(SessionState.getInstance().communicatorService.isBleConnected()); // the band let go
        assertFalse(SessionState.getInstance().connecting); // the band service stopped
        assertFalse(ClingSharedPreferenceUtil.getInstance().loadLoginFlag());
        assertTrue(top().isFinishing());
    }
}
