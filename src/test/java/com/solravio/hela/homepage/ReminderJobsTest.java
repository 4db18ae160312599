/*
 * Runs the reminder screens the way a user does and checks two results: what ends up in the local
 * reminder store, and what list is sent to the band through ShadowClingBleControl. Each test
 * starts from a paired session and closes it afterwards. It seeds alarms or per-user preferences,
 * opens the settings or the device page with open(), and follows each screen the app starts.
 * Reminder lists are turned into short strings by times(), so a whole list can be compared in one
 * assertion. sentToBand() takes each list off the band settings as it reads it, so each call waits
 * for the next send.
 */
package com.solravio.hela.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solravio.hela.AppRig;
import com.solravio.hela.R;
import com.solravio.hela.menu.device.DeviceDetailViewPagerV2Activity;
import com.solravio.hela.menu.setting.SettingMainActivity;
import com.solravio.hela.util.WheelView;
import com.tortavia.clingsdk.bleservice.BandRig;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_PROFILE;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.SessionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import band.ShadowClingBleControl;

/**
 * The reminder jobs: alarms, the hourly chime and the sleep reminder, from the settings and the
 * device page as the app opens them, signed in with the band paired (BandRig) and the server stand-in.
 */
public class ReminderJobsTest extends AppRig {
    /**
     * The paired-band session for one test. It is created before the test and closed after it.
     */
    BandRig rig;

    @Before
    public void setUp() throws Exception {
        rig = pairedSession();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /** Opens the activity as the system does, then follows the app. */
    Activity open(Class<? extends Activity> type) throws Exception {
        // setup() takes the activity through create, start and resume. It is added to the rig's
        // stack before follow() moves on to any screen it started.
        stack.add(Robolectric.buildActivity(type, new Intent(app, type)).setup());
        return follow();
    }

    ReminderMainV2Activity reminders() throws Exception {
        // Tapping Smart Reminder in the settings starts the reminder list, which follow() returns.
        open(SettingMainActivity.class).findViewById(R.id.Rlay_SettingMain_SmartReminder).performClick();
        return (ReminderMainV2Activity) follow();
    }

    SleepReminderActivity sleepReminder() throws Exception {
        // The sleep reminder is two taps from the device page: the notification panel, then its
        // sleep reminder row.
        open(DeviceDetailViewPagerV2Activity.class).findViewById(R.id.Rlay_ConnectClingDeviceInfoNew_DeviceControlPanelSmartNotification).performClick();
        follow().findViewById(R.id.Rlay_SettingSmartAndReminder_SleepReminder).performClick();
        return (SleepReminderActivity) follow();
    }

    /** An alarm stored as AddReminderActivity stores it. */
    static void alarm(int hour, int minute, String name, int weekday) {
        PERIPHERAL_USER_REMINDER_CONTEXT alarm = new PERIPHERAL_USER_REMINDER_CONTEXT();
        alarm.hour = hour;
        alarm.minute = minute;
        alarm.name = name;
        alarm.weekday = weekday;
        // Only the all-days mask 127 counts as repeating daily. Any other weekday value is kept as
        // a bit mask.
        alarm.bRepeatDaily = weekday == 127;
        ClingDatabase.getInstance().saveReminder(alarm);
    }

    static String stored() {
        // A store with no reminders may return null. That case is turned into an empty list, so
        // stored() gives "".
        List<PERIPHERAL_USER_REMINDER_CONTEXT> all = ClingDatabase.getInstance().getAllReminders(true);
        return times(all == null ? Collections.emptyList() : all);
    }

    /** "7:30" an alarm, "9:00o" a chime, "-" when off, "/1f" its weekdays when not every day. */
    static String times(List<PERIPHERAL_USER_REMINDER_CONTEXT> reminders) {
        StringBuilder out = new StringBuilder();
        for (PERIPHERAL_USER_REMINDER_CONTEXT r : reminders) {
            // Each reminder is written as hour:two-digit minute, then "o" for a chime, "-" when it
            // is off, and "/" with the hex weekday mask unless the mask is 127. For example, 21:05
            // off with mask 0x15 becomes "21:05-/15". The leading space is trimmed from the whole
            // string at the end.
            out.append(String.format(Locale.US, " %d:%02d%s%s%s", r.hour, r.minute, r.isOclockAlarm ? "o" : "",
                    r.isEnable ? "" : "-", r.weekday == 127 ? "" : "/" + Integer.toHexString(r.weekday)));
        }
        return out.toString().trim();
    }

    /** The reminders the app sent the band next (the band holds them in its table). */
    @SuppressWarnings("unchecked")
    static String sentToBand() throws InterruptedException {
        // remove() takes the list away, so the next call waits for a new send rather than reading
        // this one again.
        BandRig.await(() -> ShadowClingBleControl.settings.containsKey("reminders"));
        return times((List<PERIPHERAL_USER_REMINDER_CONTEXT>) ShadowClingBleControl.settings.remove("reminders"));
    }

    /** The row on show at position. */
    static View row(Activity screen, int list, int position) {
        // Rows exist only once the list is laid out. Idling the main looper runs that pass, so
        // getChildAt finds children on the screen.
        shadowOf(Looper.getMainLooper()).idle(); // the next frame lays the rows out
        return ((ListView) screen.findViewById(list)).getChildAt(position);
    }

    static View popup() {
        // The sleep reminder's time and lead-time pickers are popup windows, so their views are
        // found through the most recent popup.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static void setPicker(View picker, int hour, int minute) {
        ((TimePicker) picker).setHour(hour);
        ((TimePicker) picker).setMinute(minute);
    }

    static long edits() {
        // Counts user/profile/edit requests. The sleep reminder saves through this request, so an
        // unchanged count means nothing was saved.
        return sent("user/profile/edit").size();
    }

    static String userKey(String key) {
        // These preferences are stored per user, under the key followed by "_" and the signed-in
        // user id.
        return key + "_" + SessionState.getInstance().getCachedInfo().userId;
    }

    @Test
    public void alarmListFromTheStore() throws Exception {
        alarm(7, 30, "Run", 127);
        // Mask 0b0010101 has bits 0, 2 and 4 set, so the row must list days[0], days[2] and
        // days[4].
        alarm(21, 5, "Pills", 0b0010101);
        ReminderMainV2Activity screen = reminders();
        assertEquals(2, ((ListView) screen.findViewById(R.id.listview_reminderv2_smartAlarm_list)).getAdapter().getCount());
        View first = row(screen, R.id.listview_reminderv2_smartAlarm_list, 0);
        View second = row(screen, R.id.listview_reminderv2_smartAlarm_list, 1);
        assertEquals("21:05", ((TextView) second.findViewById(R.id.Text_Reminder_Alarmtime)).getText().toString());
        // The alarm title is shown with a trailing comma.
        assertEquals("Pills,", ((TextView) second.findViewById(R.id.Text_Reminder_Alarmtitle)).getText().toString());
        String[] days = screen.getResources().getStringArray(R.array.StringArray_Minimum_WeekDay);
        // Each selected day is followed by a space, so the text ends with one.
        assertEquals(days[0] + " " + days[2] + " " + days[4] + " ", ((TextView) second.findViewById(R.id.txtv_reminder_alarm_weekdays)).getText().toString());
        // Mask 127 is shown as the single "all weekdays" string rather than as a list of days.
        assertEquals(screen.getString(R.string.Txtview_reminder_select_allWeekdays), ((TextView) first.findViewById(R.id.txtv_reminder_alarm_weekdays)).getText().toString());
    }

    @Test
    public void addAnAlarm() throws Exception {
        reminders().findViewById(R.id.Navbar_ImageView_Navigation_Right).performClick();
        assertEquals("", sentToBand()); // the list as the screen opened
        Activity add = follow();
        setPicker(add.findViewById(R.id.TimePicker_AddReminder_Alarm), 7, 45);
        ((EditText) add.findViewById(R.id.EditText_AddReminder_AlarmName)).setText("Run");
        // The new alarm starts with every day selected. Clearing Saturday and Sunday takes bits 5
        // and 6 (0x60) from 127, which leaves 31, shown as "/1f".
        add.findViewById(R.id.txtv_reminder_selectSat).performClick();
        add.findViewById(R.id.txtv_reminder_selectSun).performClick();
        add.findViewById(R.id.btn_reminder_new_alarm_finish).performClick();
        assertEquals("7:45/1f", sentToBand());
        assertEquals("7:45/1f", stored());
        assertTrue(front() instanceof ReminderMainV2Activity);
        // Both the band list and the store carry the time and weekdays, but the name is checked in
        // the store alone.
        assertEquals("Run", ClingDatabase.getInstance().getAllReminders(true).get(0).name);
    }

    @Test
    public void editAnAlarmAndDiscardAnEdit() throws Exception {
        alarm(7, 30, "Run", 127);
        ReminderMainV2Activity main = reminders();
        // Opening the list sends the stored alarms to the band. That send is taken here, so the
        // next sentToBand sees the edit.
        assertEquals("7:30", sentToBand());
        main.findViewById(R.id.Rlay_reminderv2_editSmartAlarm_btn).performClick();
        ListView edit = main.findViewById(R.id.listview_reminderv2_smartAlarm_editlist);
        edit.performItemClick(row(main, R.id.listview_reminderv2_smartAlarm_editlist, 0), 0, 0);
        Activity add = follow();
        assertEquals("Run", ((EditText) add.findViewById(R.id.EditText_AddReminder_AlarmName)).getText().toString());
        ((TimePicker) add.findViewById(R.id.TimePicker_AddReminder_Alarm)).setHour(8);
        add.findViewById(R.id.btn_reminder_new_alarm_finish).performClick();
        assertEquals("8:30", sentToBand());
        assertEquals("8:30", stored());
        // The list screen is read again from the front of the stack before the second edit.
        main = (ReminderMainV2Activity) front();

        main.findViewById(R.id.Rlay_reminderv2_editSmartAlarm_btn).performClick();
        edit = main.findViewById(R.id.listview_reminderv2_smartAlarm_editlist);
        edit.performItemClick(row(main, R.id.listview_reminderv2_smartAlarm_editlist, 0), 0, 0);
        add = follow();
        ((TimePicker) add.findViewById(R.id.TimePicker_AddReminder_Alarm)).setHour(9);
        add.findViewById(R.id.Navbar_ImageView_Navigation_Back).performClick();
        // The unsaved-changes dialog appears after a delay, so the looper is advanced 300 ms
        // before it is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ShadowDialog.getLatestDialog().findViewById(R.id.Txtv_UnsaveWarningPop_Discard).performClick();
        assertTrue(front() instanceof ReminderMainV2Activity);
        // Discarding leaves the stored alarm at 8:30, not at the 9 set on the picker.
        assertEquals("8:30", stored());
    }

    @Test
    public void switchAnAlarmOffAndDeleteOne() throws Exception {
        alarm(7, 30, "Run", 127);
        alarm(21, 5, "Pills", 127);
        ReminderMainV2Activity main = reminders();
        assertEquals("7:30 21:05", sentToBand());
        // Switching the second alarm off removes it from the list sent to the band, while the
        // store keeps it with the "-" off mark.
        row(main, R.id.listview_reminderv2_smartAlarm_list, 1).findViewById(R.id.switchbtn_Reminder_AlarmSwithBtn).performClick();
        assertEquals("7:30", sentToBand());
        assertEquals("7:30 21:05-", stored());
        main.findViewById(R.id.Rlay_reminderv2_editSmartAlarm_btn).performClick();
        // After the switch, row 0 of the edit list is 7:30. Deleting it leaves only the alarm that
        // is off, so an empty list goes to the band.
        row(main, R.id.listview_reminderv2_smartAlarm_editlist, 0).findViewById(R.id.Image_Reminder_AlarmDeleteBtn).performClick();
        assertEquals("", sentToBand());
        assertEquals("21:05-", stored());
    }

    @Test
    public void hourlyChimeOnAndOff() throws Exception {
        alarm(7, 30, "Run", 127);
        ReminderMainV2Activity main = reminders();
        assertEquals("7:30", sentToBand());
        main.findViewById(R.id.switchbtn_reminderv2_oclock_reminder).performClick();
        // With no chime hours set, switching the chime on adds 9:00 through 17:00, one per hour
        // and both ends included, after the alarms. It sends them to the band and stores them.
        assertEquals("7:30 9:00o 10:00o 11:00o 12:00o 13:00o 14:00o 15:00o 16:00o 17:00o", sentToBand());
        assertEquals("7:30 9:00o 10:00o 11:00o 12:00o 13:00o 14:00o 15:00o 16:00o 17:00o", stored());
        main.findViewById(R.id.switchbtn_reminderv2_oclock_reminder).performClick();
        // Switching the chime off removes every chime entry and leaves the alarm as it was.
        assertEquals("7:30", sentToBand());
        assertEquals("7:30", stored());
    }

    @Test
    public void sleepReminderSavedOnTheServerAndSentToTheBand() throws Exception {
        // Kept so the check below can show that the profile was replaced by the one the server
        // returned.
        MemberDetail.PaceConfig before = SessionState.getInstance().getCachedInfo().paceConfig;
        SleepReminderActivity sleep = sleepReminder();
        // This switch turns the sleep reminder on. Turning it off at the end clears the 0x80 bit.
        sleep.findViewById(R.id.Switch_sleepreminder_DisableAlarm).performClick();
        sleep.findViewById(R.id.Pbar_sleepreminder_sleeptime_Progressbar).performClick();
        setPicker(popup().findViewById(R.id.timePicker_sleepreminder_settimeValue), 22, 30);
        popup().findViewById(R.id.txtv_sleepreminder_timepickerOK).performClick();
        sleep.findViewById(R.id.Pbar_sleepreminder_wakeuptime_Progressbar).performClick();
        setPicker(popup().findViewById(R.id.timePicker_sleepreminder_settimeValue), 6, 45);
        popup().findViewById(R.id.txtv_sleepreminder_timepickerOK).performClick();
        // Opens the weekday screen. Sat and Sun are cleared there as on the alarm screen, which
        // leaves 0x1F.
        sleep.findViewById(R.id.RLayout_sleepreminder_ClockAlarm).performClick();
        Activity week = follow();
        week.findViewById(R.id.txtv_reminder_selectSat).performClick();
        week.findViewById(R.id.txtv_reminder_selectSun).performClick();
        week.findViewById(R.id.txtv_sleepreminderweekday_setBedTime_value).performClick();
        ((WheelView) popup().findViewById(R.id.Wheel_sleepreminderweekday_leadtime_set)).setCurrentItem(2);
        popup().findViewById(R.id.txtv_sleepreminderweekday_leadtime_OK).performClick();
        week.findViewById(R.id.Navbar_TextView_Navigation_Right).performClick();
        BandRig.await(week::isFinishing); // closed once the profile came back and went to the band
        assertTrue(front() instanceof SleepReminderActivity);
        MemberDetail.PaceConfig fetched = SessionState.getInstance().getCachedInfo().paceConfig;
        assertNotSame(before, fetched);
        assertEquals(0x80 | 0x1F, fetched.weekChoice); // on, Monday to Friday
        assertEquals(22, fetched.sleepHourBegin);
        // sleepMinEnd carries the wake-up minute set on the picker, 45.
        assertEquals(45, fetched.sleepMinEnd);
        PERIPHERAL_USER_PROFILE profile = (PERIPHERAL_USER_PROFILE) ShadowClingBleControl.settings.get("profile");
        assertEquals(0x80 | 0x1F, profile.sleep_alarm_day_of_week);
        assertEquals(20, profile.bed_min); // 10 minutes ahead
        assertEquals(6, profile.wakeup_hr);

        sleep.findViewById(R.id.Switch_sleepreminder_DisableAlarm).performClick();
        sleep.findViewById(R.id.Navbar_TextView_Navigation_Right).performClick();
        BandRig.await(sleep::isFinishing);
        // Off clears only the 0x80 bit and keeps the Monday-to-Friday days, both on the server and
        // on the band.
        assertEquals(0x1F, SessionState.getInstance().getCachedInfo().paceConfig.weekChoice);
        assertEquals(0x1F, ((PERIPHERAL_USER_PROFILE) ShadowClingBleControl.settings.get("profile")).sleep_alarm_day_of_week);
    }

    @Test
    public void queuedRemindersSentWhenTheServiceBinds() throws Exception {
        ClingCommunicatorService service = SessionState.getInstance().communicatorService;
        // The shadow app will hand out the live service's binder to any bindService call for
        // ClingCommunicatorService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ClingCommunicatorService.class),
                service.onBind(new Intent(app, ClingCommunicatorService.class)));
        // With no service on the session, the reminder screen must bind it before it can send
        // anything.
        SessionState.getInstance().communicatorService = null; // no activity bound it yet
        // A reminder queued in preferences, written as key:value pairs, with no weekdays.
        app.getSharedPreferences("cling", 0).edit().putStringSet(userKey("cling_reminder_key"),
                Set.of("h:6,m:15,n:Wake,r:true,o:false")).commit();
        reminders();
        // Once the service is bound, the queued reminder is sent with weekday mask 0 and saved to
        // the store.
        assertEquals("6:15/0", sentToBand());
        assertEquals("6:15/0", stored());
        // The queue is cleared after sending, so getReminders finds nothing.
        assertNull(ClingSharedPreferenceUtil.getInstance().getReminders(true));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void alarmWithoutWeekdaysRefusedAndUntitledOneNamed() throws Exception {
        reminders().findViewById(R.id.Navbar_ImageView_Navigation_Right).performClick();
        Activity add = follow();
        // Every day starts selected, so the select-all button clears all seven.
        add.findViewById(R.id.radioButton_reminder_selectall).performClick(); // no day left
        add.findViewById(R.id.btn_reminder_new_alarm_finish).performClick();
        add.findViewById(R.id.Navbar_ImageView_Navigation_Back).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(add.getString(R.string.toast_reminder_hint_set_weekdays), ShadowToast.getTextOfLatestToast());
        // Both Finish and Back show the weekdays toast, and neither closes the screen.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(follow() == add && !add.isFinishing());
        assertEquals("", stored());
        add.findViewById(R.id.txtv_reminder_selectWed).performClick();
        add.findViewById(R.id.btn_reminder_new_alarm_finish).performClick();
        assertTrue(front() instanceof ReminderMainV2Activity);
        assertEquals(add.getString(R.string.Text_Reminder_AlarmNoTitle), ClingDatabase.getInstance().getAllReminders(true).get(0).name);
        // Selecting Wednesday alone gives mask 0b100. It is saved with the app's "no title" name,
        // since the name field was left empty.
        assertEquals(0b100, ClingDatabase.getInstance().getAllReminders(true).get(0).weekday);
    }

    @Test
    public void chimeHoursWrapPastMidnightOnTheStoredWeekdays() throws Exception {
        // Chime hours 22 to 2, with weekday mask 0x41 and the chime on, set directly in the
        // per-user preferences before the screen opens.
        app.getSharedPreferences("cling", 0).edit().putInt(userKey("cling_oclocktime_beginhour_key"), 22)
                .putInt(userKey("cling_oclocktime_endhour_key"), 2).putInt(ClingSharedPreferenceUtil.getInstance().appendUserId("cling_reminder_oclock_weekdays"), 0x41)
                .putBoolean(userKey("cling_oclockenable_key"), true).commit();
        reminders();
        // The hours wrap past midnight: 22, 23, 0, 1 and 2, each with mask 0x41. They are stored
        // in hour order, starting from 0.
        assertEquals("0:00o/41 1:00o/41 2:00o/41 22:00o/41 23:00o/41", stored());
        assertEquals(stored(), sentToBand());
        app.getSharedPreferences("cling", 0).edit().putInt(userKey("cling_oclocktime_beginhour_key"), 13)
                .putInt(userKey("cling_oclocktime_endhour_key"), 13).commit();
        // A begin hour equal to the end hour gives one chime. Reopening the list rebuilds the
        // chimes from the new hours.
        open(ReminderMainV2Activity.class);
        assertEquals("13:00o/41", stored());
    }

    @Test
    public void sleepReminderWithoutWeekdaysRefused() throws Exception {
        sleepReminder().findViewById(R.id.RLayout_sleepreminder_ClockAlarm).performClick();
        Activity week = follow();
        // Clears every day, as the alarm test does.
        week.findViewById(R.id.radioButton_reminder_selectall).performClick();
        long edits = edits();
        week.findViewById(R.id.Navbar_TextView_Navigation_Right).performClick();
        assertTrue(follow() == week && !week.isFinishing());
        assertEquals(week.getString(R.string.toast_reminder_hint_set_weekdays), ShadowToast.getTextOfLatestToast());
        // A refused save sends no profile edit to the server.
        assertEquals(edits, edits());
    }
}
