/*
 * Drives the device page of a paired band through the app's real screens, while the rig's band and
 * server record every command and request. firmware builds server files whose trailing CRC is
 * right or deliberately off by crcDelta, and newVersionOffered brings a test to the new-version
 * panel. step and await then wait on the main looper for asynchronous results. Tests read the
 * recorded counters before acting and compare afterwards, so requests made during pairing never
 * count toward an assertion.
 */
package com.solravio.hela.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solravio.hela.DeviceRig;
import com.solravio.hela.R;
import com.solravio.hela.homepage.ReminderMainV2Activity;
import com.solravio.hela.homepage.SleepReminderActivity;
import com.solravio.hela.menu.MainMenuActivity;
import com.solravio.hela.menu.device.DeviceDetailViewPagerV2Activity;
import com.solravio.hela.menu.setting.SettingSmartAndReminderActivity;
import com.solravio.hela.menu.setting.SettingSmartNotificationActivity;
import com.solravio.hela.util.HelaCommonUtil;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_CONFIG_CONTEXT;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import band.Band;
import band.ShadowClingBleControl;

/** The device page (DeviceDetailViewPagerV2Activity) of a paired band, opened from the menu. */
public class DetailJobsTest extends DeviceRig {
    /** A firmware file as the server holds it: the image (its first line the version), then its CRC-16, low byte first. */
    static byte[] firmware(String version, int crcDelta) {
        // For "1.300" the image is 5 + 1 + 194 = 200 ASCII bytes, so the file is 202 bytes long.
        byte[] image = (version + "\n" + "x".repeat(194)).getBytes(StandardCharsets.US_ASCII);
        // The CRC covers the whole image, seeded with 0xffff; crcDelta 0 gives a matching
        // checksum, and any other value gives a wrong one that the app must refuse.
        int crc = HelaCommonUtil.calcCrc16(image, image.length, 0xffff) + crcDelta;
        byte[] file = Arrays.copyOf(image, image.length + 2);
        // Only the low 16 bits are written, so a sum of 0x10000 (0xffff plus 1) is stored as 0x00,
        // 0x00.
        file[image.length] = (byte) crc;
        file[image.length + 1] = (byte) (crc >> 8);
        return file;
    }

    /** The paired band's page with a newer firmware on the server; its new-version row tapped. */
    private void newVersionOffered(byte[] file) throws Exception {
        // The firmware is registered after pairing but before the menu opens, so the menu's
        // version check finds it.
        pair();
        server.registerFirmware(AppUtils.getPlatformType(), "1.300", "fixes", file);
        tap(R.id.Imgv_Main_NavLeft);
        // Waiting for the hint proves the server answered before the device area is tapped;
        // without it the page could show no newer version.
        await(() -> top().findViewById(R.id.Txtv_MainMenu_FmUpgradeHint).getVisibility() == View.VISIBLE);
        tap(R.id.Rlay_MainMenu_DeviceArea);
        assertEquals("1.300", text(R.id.Txtv_ConnectClingDeviceInfoNew_DeviceControlPanelNewVersionNum));
        tap(R.id.Llay_ConnectClingDeviceInfoNew_DeviceControlPanelVersionNewVersion);
        assertEquals("fixes", text(R.id.Txtv_ConnectClingDeviceInfoNew_NewVersionUpgradeInfo));
    }

    /** Runs the main looper a task at a time (waiting for other threads' tasks) until the condition holds. */
    private static void step(BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 5000 rounds. An idle looper sleeps 2 ms so another thread can post
        // its work, which bounds the idle wait near ten seconds.
        for (int i = 0; i < 5000 && !condition.getAsBoolean(); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(2);
            } else {
                // Running one task at a time lets the loop stop right after the task that makes
                // the condition true, before later tasks move the screen on. That is how tests see
                // page 2 with progress still at 0.
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // Fails the test when the rounds ran out without the condition holding.
        assertTrue(condition.getAsBoolean());
    }

    private static boolean edited(String value) {
        // Matches when any profile edit sent to the server carries the value in its JSON text, so
        // the order of several edits doesn't matter.
        return sent("user/profile/edit").stream().anyMatch(r -> r.params().toString().contains(value));
    }

    @Test
    public void devicePageShowsTheBand() throws Exception {
        pair();
        // The band's battery is set first; loadDeviceInfo then reads it, so the page opened next
        // shows 57.
        ShadowClingBleControl.info.batteryLevel = 57;
        band.loadDeviceInfo();
        deviceArea();
        assertTrue(top() instanceof DeviceDetailViewPagerV2Activity);
        assertEquals(String.format(app.getString(R.string.Text_Menu_Battery_level), 57), text(R.id.Txtv_ConnectClingDeviceInfoNew_BatteryDetail));
        assertEquals(app.getString(R.string.Text_Menu_Ble_Status_Connected), text(R.id.Txtv_ConnectClingDeviceInfoNew_BlueToothConnectState));
        assertEquals("1.200", text(R.id.Txtv_ConnectClingDeviceInfoNew_DeviceControlPanelVersionCurrentVersionNum));
        // Dropping the link must turn the Bluetooth state text to not-connected while the page
        // stays open.
        Band.dropLink();
        await(() -> app.getString(R.string.Text_Menu_Ble_Status_Not_Connected).equals(text(R.id.Txtv_ConnectClingDeviceInfoNew_BlueToothConnectState)));
    }

    @Test
    public void newerFirmwareIsSentToTheBand() throws Exception {
        newVersionOffered(firmware("1.300", 0));
        top().findViewById(R.id.Txtv_ConnectClingDeviceInfoNew_NewVersionUpgradeButton).performClick();
        step(() -> page() == 2); // the download runs on its own thread, then the progress page
        ProgressBar progress = top().findViewById(R.id.ProgressBar_Device_Upgrade);
        TextView percent = top().findViewById(R.id.Text_Device_Upgrade);
        // The bar starts at 0 on the progress page; it reaches 100 and shows 100% once the band
        // reports the new version.
        assertEquals(0, progress.getProgress());
        await(() -> toasted(R.string.TEXT_Registration_When_Upgrading_Done));
        assertEquals("1.300", ShadowClingBleControl.info.softwareVersion);
        assertEquals(100, progress.getProgress());
        assertEquals("100%", percent.getText().toString());
        assertEquals(0, page()); // back from the progress page
    }

    @Test
    public void lowBatteryIsWarnedAndABadDownloadRefused() throws Exception {
        // crcDelta 1 makes the download's checksum wrong, and the battery is lowered to 15 so that
        // a warning dialog comes before the upgrade.
        newVersionOffered(firmware("1.300", 1));
        ShadowClingBleControl.info.batteryLevel = 15;
        band.loadDeviceInfo();
        // Waits until the app's copy of the device info carries the new level; otherwise the tap
        // could still see the old battery.
        await(() -> band.getmRegDeviceInfo().batteryLevel == 15);
        // Counted before the tap so that the comparisons below see only this test's downloads.
        long downloads = sent("files/firmware/HL017_1.300.bin").size();
        tap(R.id.Txtv_ConnectClingDeviceInfoNew_NewVersionUpgradeButton);
        AlertDialog warning = (AlertDialog) dialog();
        assertEquals(downloads, sent("files/firmware/HL017_1.300.bin").size()); // nothing fetched before OK
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> toasted(R.string.Text_device_upgrade_download_file_failed));
        // There must be exactly one download after OK, refused by its checksum; the band keeps
        // 1.200 and the pager returns to its first page.
        assertEquals(downloads + 1, sent("files/firmware/HL017_1.300.bin").size());
        assertEquals("1.200", ShadowClingBleControl.info.softwareVersion);
        assertEquals(0, page());
    }

    @Test
    public void firmwareResumesWhenTheBandComesBack() throws Exception {
        newVersionOffered(firmware("1.300", 0));
        // With writes failing, the upgrade stalls on the progress page. The link drop and the
        // cleared failures must then let it finish once the band is back.
        Band.failWrites = 1000; // the band hears nothing
        tap(R.id.Txtv_ConnectClingDeviceInfoNew_NewVersionUpgradeButton);
        await(() -> page() == 2);
        Band.dropLink();
        Band.failWrites = 0;
        await(() -> toasted(R.string.TEXT_Registration_When_Upgrading_Done));
        assertEquals("1.300", ShadowClingBleControl.info.softwareVersion);
    }

    @Test
    public void linkLostMidUpgradeFailsIt() throws Exception {
        newVersionOffered(firmware("1.300", 0));
        top().findViewById(R.id.Txtv_ConnectClingDeviceInfoNew_NewVersionUpgradeButton).performClick();
        step(() -> page() == 2);
        ProgressBar progress = top().findViewById(R.id.ProgressBar_Device_Upgrade);
        // Waiting for some progress makes the drop land in the middle of the transfer, not before
        // it starts.
        step(() -> progress.getProgress() > 0);
        Band.dropLink();
        await(() -> toasted(R.string.Text_device_upgrade_failed));
        // After the failure toast the pager is back on page 0 and the band still reports 1.200.
        assertEquals(0, page());
        assertEquals("1.200", ShadowClingBleControl.info.softwareVersion);
    }

    @Test
    public void bandIsUnpairedAndTheMenuShown() throws Exception {
        pair();
        deviceArea();
        tap(R.id.Rlay_ConnectClingDeviceInfoNew_DeviceControlPanelDeviceInfo);
        assertEquals("5A01ABCD", ((TextView) top().findViewById(R.id.Infv_ConnectClingDeviceInfoV2_DeviceInfoDetail)
                .findViewById(R.id.Txtv_ConnectClingDeviceInfoNew_SerialNum)).getText().toString());
        // Counted first, so that exactly one removal request is expected from the confirmed
        // dialog.
        long removes = sent("user/device/remove").size();
        tap(R.id.Txtv_ConnectClingDeviceInfoV2_RemoveDevice);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> top() instanceof MainMenuActivity);
        assertEquals(removes + 1, sent("user/device/remove").size());
        // After removal the band's binding state is checked as 5, and the stored cling id must be
        // gone.
        assertEquals(5, ShadowClingBleControl.bindingState);
        assertFalse(ClingSharedPreferenceUtil.getInstance().hasClingId());
    }

    @Test
    public void bandIsResetToDefaults() throws Exception {
        pair();
        deviceArea();
        tap(R.id.Txtv_ConnectClingDeviceInfoNew_Default);
        // The count is taken before confirming. The wait then needs two more profile fetches and
        // three setupDevice commands in all, pairing's included.
        long gets = sent("user/profile/get").size();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> sent("user/profile/get").size() == gets + 2 && ShadowClingBleControl.received.stream().filter("setupDevice"::equals).count() == 3);
        PERIPHERAL_DEVICE_CONFIG_CONTEXT config = (PERIPHERAL_DEVICE_CONFIG_CONTEXT) ShadowClingBleControl.settings.get("config");
        // 15 * 60 * 1000 = 900000 ms, the day heart-rate interval matching the 15 sent in the
        // profile edit.
        assertEquals(15 * 60 * 1000, config.PPGDayIntervalMilliSec);
        assertTrue(edited("\"devicecfg_health_hr_day_int\":15") && edited("\"devicecfg_idle_alert_start\":8") && edited("\"run_page\":119"));
    }

    @Test
    public void smartAndReminderRowsOpenTheirScreens() throws Exception {
        pair();
        deviceArea();
        tap(R.id.Rlay_ConnectClingDeviceInfoNew_DeviceControlPanelSmartNotification);
        assertTrue(top() instanceof SettingSmartAndReminderActivity);
        assertTrue(top().findViewById(R.id.Rlay_SettingSmartAndReminder_SleepReminder).isShown()); // the app's band has one
        // rows and screens pair by index: each row's click must start the screen at the same
        // position.
        int[] rows = { R.id.Rlay_SettingSmartAndReminder_SmartNotification, R.id.Rlay_SettingSmartAndReminder_SmartReminder,
            R.id.Rlay_SettingSmartAndReminder_SleepReminder };
        Class<?>[] screens = { SettingSmartNotificationActivity.class, ReminderMainV2Activity.class, SleepReminderActivity.class };
        for (int i = 0; i < rows.length; i++) {
            top().findViewById(rows[i]).performClick();
            // next() gives what the row started; its component's class name must equal the
            // expected activity's.
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }
    }

    @Test
    public void firmwareCheckIsCrc16Ccitt() {
        // Eleven bytes, of which only the first nine are passed as the length.
        byte[] data = "123456789xy".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0x29B1, HelaCommonUtil.calcCrc16(data, 9, 0xffff)); // the CCITT check value; the last 2 bytes left out
    }
}
