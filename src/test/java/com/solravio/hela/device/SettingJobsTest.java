/*
 * Changes the paired band's settings through its settings pager. Each change is checked twice: in
 * the profile edit sent to the server and in what the band's shadow received. settings pairs and
 * opens the pager, and wheel picks a value from the number-wheel dialog and returns the text then
 * shown. save taps the navigation bar's right button and waits for both a fresh profile fetch and
 * a new band command of the given kind. Counters are read before each action, so only that
 * action's requests and commands satisfy a wait.
 */
package com.solravio.hela.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.solravio.hela.DeviceRig;
import com.solravio.hela.R;
import com.solravio.hela.menu.setting.DeviceSettingViewPagerActivity;
import com.solravio.hela.util.WheelView;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_CONFIG_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_PROFILE;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

import band.Band;
import band.ShadowClingBleControl;

/** The band's settings (DeviceSettingViewPagerActivity) of a paired band, from the device page. */
public class SettingJobsTest extends DeviceRig {
    /** Pairs the band, then opens its settings from the device page. */
    private void settings() throws Exception {
        pair();
        openSettings();
    }

    private void openSettings() throws Exception {
        deviceArea();
        // Tapping the device-functions row of the device page must open the settings pager.
        tap(R.id.Rlay_ConnectClingDeviceInfoNew_DeviceControlPanelDeviceFunc);
        assertTrue(top() instanceof DeviceSettingViewPagerActivity);
    }

    /** Taps the value, turns the wheel to the item and confirms. */
    private String wheel(int value, int item) throws Exception {
        tap(value);
        // The wheel lives in the dialog opened by tapping the value, so it is looked up there
        // after the tap.
        WheelView wheel = dialog().findViewById(R.id.Wheel_DeviceSetting_NumChoose);
        wheel.setCurrentItem(item);
        // Confirming writes the chosen item back into the value view, which is then read as the
        // result.
        dialog().findViewById(R.id.Txtv_DeviceSetting_PopConfirm).performClick();
        return text(value);
    }

    /** Saves the page through the navigation bar's right button; waits until the profile is fetched back and the band told. */
    private void save(String bandCommand) throws Exception {
        // Both counts are snapshots and the wait needs each to grow, so requests from earlier
        // saves can't satisfy it.
        long gets = sent("user/profile/get").size();
        long commands = count(bandCommand);
        tap(R.id.Navbar_TextView_Navigation_Right);
        await(() -> sent("user/profile/get").size() > gets && count(bandCommand) > commands);
    }

    private static long count(String bandCommand) {
        // Counts every command of that name the band's shadow has received, pairing's included;
        // callers compare against an earlier count.
        return ShadowClingBleControl.received.stream().filter(bandCommand::equals).count();
    }

    private static String lastEdit() {
        // The most recent profile edit's parameters as JSON text; assertions look for key-value
        // pairs in it.
        return last("user/profile/edit").params().toString();
    }

    @Test
    public void settingsAreSavedThenPushedToTheBand() throws Exception {
        settings();
        tap(R.id.Rlay_DeviceSetting_MainPage_ItemScreen);
        assertEquals("0 sec", text(R.id.Txtv_DeviceSetting_ScreenPage_NormalTurnOffNum)); // the profile's
        tap(R.id.SBtn_DeviceSetting_ScreenPage_FlipWrist);
        // Item 2 of the screen-off wheel reads "10 sec"; the save then sends 10, and the flip
        // switch as 1.
        assertEquals("10 sec", wheel(R.id.Txtv_DeviceSetting_ScreenPage_NormalTurnOffNum, 2));
        save("setupDevice");
        assertTrue(lastEdit().contains("\"devicecfg_act_flip_en\":1") && lastEdit().contains("\"devicecfg_off_normal\":10"));
        PERIPHERAL_DEVICE_CONFIG_CONTEXT config = (PERIPHERAL_DEVICE_CONFIG_CONTEXT) ShadowClingBleControl.settings.get("config");
        assertEquals(10, config.screenOnTimeGeneral);
        assertTrue(config.bUIScreenActivateWristFlip);
        // After saving, the pager returns to its main page, and reopening the screen page shows
        // the saved 10 sec.
        assertTrue(top().findViewById(R.id.Rlay_DeviceSetting_MainPage).isShown()); // back on the main page
        tap(R.id.Rlay_DeviceSetting_MainPage_ItemScreen);
        assertEquals("10 sec", text(R.id.Txtv_DeviceSetting_ScreenPage_NormalTurnOffNum));
    }

    @Test
    public void eachPagePushesItsPartToTheBand() throws Exception {
        settings();
        tap(R.id.Rlay_DeviceSetting_MainPage_ItemDeviceLanguage);
        // This image picks zh-tw: the band gets language 2 and the edit carries "zh-tw".
        tap(R.id.Imgv_DeviceSetting_DeviceLanguagePage_Cnt);
        save("languageDirectly");
        assertEquals(2, ShadowClingBleControl.settings.get("language"));
        assertTrue(lastEdit().contains("\"devicecfg_device_language\":\"zh-tw\""));
        tap(R.id.Rlay_DeviceSetting_MainPage_ItemDeviceLaunch);
        ((EditText) top().findViewById(R.id.Edit_DeviceSetting_DeviceLaunchPageNameInput)).setText("Run Ann");
        // The nickname reaches the band by profileDirectly, not by setupDevice.
        save("profileDirectly");
        assertEquals("Run Ann", ((PERIPHERAL_USER_PROFILE) ShadowClingBleControl.settings.get("profile")).nickname);
        tap(R.id.Rlay_DeviceSetting_MainPage_ItemDeviceLaunch);
        ((EditText) top().findViewById(R.id.Edit_DeviceSetting_DeviceLaunchPageNameInput)).setText("a name of more than 16 bytes");
        assertTrue(toasted(R.string.Text_DeviceSetting_DeviceLaunchPageTextOverflowWarning));
        assertEquals("Run Ann", text(R.id.Edit_DeviceSetting_DeviceLaunchPageNameInput));
    }

    @Test
    public void wheelValuesAreParsedBack() throws Exception {
        settings();
        tap(R.id.Rlay_DeviceSetting_MainPage_ItemIdleAlert);
        tap(R.id.SBtn_DeviceSetting_IdleAlertPage_Enable);
        // Wheel items 2, 1 and 2 give 60 min, 7:00 and 18:00. The config must carry them back as
        // 60, 7 and 18, so the shown text is parsed back into numbers.
        assertEquals("60 min", wheel(R.id.Txtv_DeviceSetting_IdleAlertPage_IdleAlertIntervalNum, 2));
        assertEquals("7:00", wheel(R.id.Txtv_DeviceSetting_IdleAlertPage_IdleAlertStarttimeNum, 1));
        assertEquals("18:00", wheel(R.id.Txtv_DeviceSetting_IdleAlertPage_IdleAlertEndtimeNum, 2));
        save("setupDevice");
        PERIPHERAL_DEVICE_CONFIG_CONTEXT config = (PERIPHERAL_DEVICE_CONFIG_CONTEXT) ShadowClingBleControl.settings.get("config");
        assertEquals(60, config.idleAlertTimeInMinutes);
        assertEquals(7, config.idleAlertTimeStart);
        assertEquals(18, config.idleAlertTimeEnd);
        tap(R.id.Rlay_DeviceSetting_MainPage_ItemHeartRate);
        assertEquals("10 min", wheel(R.id.Txtv_DeviceSetting_HRPage_DayTimeMonitorIntervalNum, 2)); // the band's own list
        save("setupDevice");
        // One wheel sets both the day and the night heart-rate intervals, each sent as 10.
        assertTrue(lastEdit().contains("\"devicecfg_health_hr_day_int\":10") && lastEdit().contains("\"devicecfg_health_hr_night_int\":10"));
        tap(R.id.Rlay_DeviceSetting_MainPage_ItemSleep); // a choice, kept as its place in the list
        assertEquals("High", wheel(R.id.Txtv_DeviceSetting_SleepPage_SleepMonitorSensitivityNum, 2));
        save("setupDevice");
        // The sleep sensitivity "High", at item 2, is stored as its place in the list, 2.
        assertEquals(2, ((PERIPHERAL_DEVICE_CONFIG_CONTEXT) ShadowClingBleControl.settings.get("config")).sleepSensitivity);
    }

    @Test
    public void unsavedChangesAreAskedAbout() throws Exception {
        settings();
        // Counted first, because discarding and leaving an untouched page must send no profile
        // edit.
        long edits = sent("user/profile/edit").size();
        tap(R.id.Rlay_DeviceSetting_MainPage_ItemScreen);
        tap(R.id.SBtn_DeviceSetting_ScreenPage_FlipWrist);
        back();
        // Discard drops the flip change and returns to the main page.
        dialog().findViewById(R.id.Txtv_UnsaveWarningPop_Discard).performClick();
        assertTrue(top().findViewById(R.id.Rlay_DeviceSetting_MainPage).isShown());
        tap(R.id.Rlay_DeviceSetting_MainPage_ItemScreen);
        back(); // nothing changed: no question
        assertTrue(dialog() == null && top().findViewById(R.id.Rlay_DeviceSetting_MainPage).isShown());
        assertEquals(edits, sent("user/profile/edit").size());
        tap(R.id.Rlay_DeviceSetting_MainPage_ItemScreen);
        tap(R.id.SBtn_DeviceSetting_ScreenPage_FlipWrist);
        back();
        long commands = count("setupDevice");
        // SaveIt from the same question saves as the navigation button would: a new setupDevice
        // reaches the band and the edit carries the flip.
        dialog().findViewById(R.id.Txtv_UnsaveWarningPop_SaveIt).performClick();
        await(() -> count("setupDevice") > commands);
        assertTrue(lastEdit().contains("\"devicecfg_act_flip_en\":1"));
    }

    @Test
    public void bloodPressureIsCalibratedAfterItsChecks() throws Exception {
        settings();
        // The blood-pressure row stays hidden until its switch is on.
        assertFalse(top().findViewById(R.id.Rlay_DeviceSetting_MainPage_ItemBloodPressure).isShown());
        long pushes = count("profileDirectly");
        tap(R.id.SBtn_DeviceSetting_MainPage_ItemBPSwitchButton); // bit 0x1000 of the pages, saved at once
        await(() -> count("profileDirectly") > pushes);
        // 0x1000 = 4096 is sent to the server as "page" and to the band as its
        // screen_display_option.
        assertTrue(lastEdit().contains("\"page\":4096"));
        assertEquals(4096, ((PERIPHERAL_USER_PROFILE) ShadowClingBleControl.settings.get("profile")).screen_display_option);
        tap(R.id.Rlay_DeviceSetting_MainPage_ItemBloodPressure);
        EditText high = top().findViewById(R.id.Edit_DeviceSetting_BloodPressurePage_BloodPressureHPNum);
        EditText low = top().findViewById(R.id.Edit_DeviceSetting_BloodPressurePage_BloodPressureLPNum);
        tap(R.id.Btn_DeviceSetting_BloodPressurePage_BloodPressureCalibrationButton);
        // Empty fields get the empty-value hint, 300 over 80 is refused as an illegal number, and
        // 120 over 80 passes on to the done dialog.
        assertTrue(toasted(R.string.Txtv_DeviceSetting_BloodPressurePage_BloodPressureCalibrationNumIsNullHint));
        high.setText("300");
        low.setText("80");
        tap(R.id.Btn_DeviceSetting_BloodPressurePage_BloodPressureCalibrationButton);
        assertTrue(toasted(R.string.TEXT_Wrong_Message_IllegalNumeric));
        high.setText("120");
        tap(R.id.Btn_DeviceSetting_BloodPressurePage_BloodPressureCalibrationButton);
        dialog().findViewById(R.id.Txtv_DeviceSetting_BPPop_BPCalibrationDoneBtn).performClick();
        await(() -> ShadowClingBleControl.received.contains("bloodPressureDirectly"));
        // The band gets the pair as {high, low}, and the phone's preferences keep the high value.
        assertArrayEquals(new int[] { 120, 80 }, (int[]) ShadowClingBleControl.settings.get("bloodPressure"));
        assertEquals(120, ClingSharedPreferenceUtil.getInstance().getBloodPressureHp());
        Band.dropLink();
        // Once the band is disconnected, the same button only toasts that the device is
        // disconnected.
        await(() -> !band.isBleConnected());
        tap(R.id.Btn_DeviceSetting_BloodPressurePage_BloodPressureCalibrationButton);
        assertTrue(toasted(R.string.TEXT_Wrong_Message_DeviceDisconnected));
    }

    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4 by 4 bitmap compressed to PNG serves as a clock face's picture on the server.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static Drawable icon(RecyclerView faces, int row) {
        return ((ImageView) faces.getChildAt(row).findViewById(R.id.Imgv_ClockFaceUnit_ClockFaceIcon)).getDrawable();
    }

    @Test
    public void watchFaceIsChosenAndSentToTheBand() throws Exception {
        byte[] face = new byte[90];
        // Face bytes run from 0 to 89, so a byte-for-byte comparison shows the band got the whole
        // file unchanged.
        for (int i = 0; i < face.length; i++) {
            face[i] = (byte) i;
        }
        pair();
        server.registerClockFace(7, png(), face);
        server.registerClockFace(9, png(), new byte[] { 9, 9 });
        // The faces are registered before the settings open, since opening them is what fetches
        // the list.
        openSettings(); // it asks for the faces
        tap(R.id.Rlay_DeviceSetting_MainPage_ItemClockFace);
        RecyclerView faces = top().findViewById(R.id.Rclv_DeviceSetting_ClockFacePage_ClockFaceList);
        // Waits for both rows and both pictures, because the pictures load separately from the
        // rows.
        await(() -> faces.getChildCount() == 2 && icon(faces, 0) != null && icon(faces, 1) != null); // the faces' pictures
        assertTrue(sent("file/watchface").stream().anyMatch(r -> r.params().has("clingid") && r.params().get("clingid").getAsString().equals("5A01ABCD")));
        // With face 9 listed first, row 1 holds face 7.
        faces.getChildAt(1).performClick(); // the list is by face id, highest first
        dialog().findViewById(R.id.Txtv_pop_2selection_Left).performClick();
        View overlay = top().findViewById(R.id.rlay_devicesetting_update_clock_face);
        await(() -> toasted(R.string.TEXT_UpdateSettingSuccess));
        // The band's face0 slot must hold face 7's bytes, and the server's chosenClockFace for the
        // band's id and 1 must return 7.
        assertArrayEquals(face, (byte[]) ShadowClingBleControl.settings.get("face0"));
        assertEquals(Integer.valueOf(7), server.chosenClockFace("5A01ABCD", 1));
        assertEquals("100%", text(R.id.Text_Clock_Face_Update_Percentage));
        // When the update is done, the percentage text stays at 100% and the update overlay is
        // hidden.
        assertFalse(overlay.isShown());
    }

    @Test
    public void alarmLimitsAreSaved() throws Exception {
        settings();
        tap(R.id.Rlay_DeviceSetting_MainPage_ItemDeviceWarn);
        tap(R.id.SBtn_DeviceSetting_WarnPage_10000StepsAlarmEnable);
        // Item 2 of the step and calorie wheels reads 20000 and 1500, and each enable switch is
        // sent as 1.
        assertEquals("20000", wheel(R.id.Txtv_DeviceSetting_WarnPage_10000StepsAlarmValueNum, 2));
        tap(R.id.SBtn_DeviceSetting_WarnPage_CalAlarmEnable);
        assertEquals("1500", wheel(R.id.Txtv_DeviceSetting_WarnPage_CalAlarmValueNum, 2));
        tap(R.id.SBtn_DeviceSetting_WarnPage_MaxHrWarnEnable);
        // The heart-rate wheel is turned to item 99 and the text it then shows is kept, because
        // the edit must carry that same text as hralarmvalue.
        String top = wheel(R.id.Txtv_DeviceSetting_WarnPage_MaxHrWarnValueNum, 99);
        save("profileDirectly");
        assertTrue(lastEdit().contains("\"salmen\":1") && lastEdit().contains("\"salmv\":20000")
                && lastEdit().contains("\"calmen\":1") && lastEdit().contains("\"calmv\":1500") && lastEdit().contains("\"hralarmvalue\":" + top));
        PERIPHERAL_USER_PROFILE profile = (PERIPHERAL_USER_PROFILE) ShadowClingBleControl.settings.get("profile");
        assertEquals(20000, profile.stepAlarmValue);
        assertEquals(1500, profile.calAlarmValue);
        // The band's field is expected as 0x80 | 100, which is 228.
        assertEquals(0x80 | 100, profile.hr_alarm_rate);
    }
}
