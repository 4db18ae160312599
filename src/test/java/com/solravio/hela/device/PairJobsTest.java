/*
 * Pairs a band through the menu's connect pager with the rig's band and server. Each test checks
 * the page index the pager reaches and what arrives at the band and the server. One test walks the
 * whole path from the chooser to the home screen. The others cover Bluetooth switched off, a
 * registration that keeps failing, and a band already bound to another account. Server request
 * counts are read before each action, so only that action's requests are compared.
 */
package com.solravio.hela.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.solravio.hela.DeviceRig;
import com.solravio.hela.MainActivity;
import com.solravio.hela.R;
import com.solravio.hela.menu.device.DeviceConnectViewPagerV2Activity;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import band.Band;
import band.ShadowClingBleControl;

/** Pairing a band from the menu (DeviceConnectViewPagerV2Activity) with the band and server stand-ins. */
public class PairJobsTest extends DeviceRig {
    @Test
    public void bandIsPairedFromTheMenu() throws Exception {
        home();
        // A second advertising band makes the list hold two entries, so the test must find its own
        // band by name rather than by position.
        Band.advertise("HL017 EF02", "00:11:22:33:EF:02");
        deviceArea();
        assertTrue(top() instanceof DeviceConnectViewPagerV2Activity);
        tap(R.id.Rlay_DeviceConnectMainPage_ConnectClingHela);
        tap(R.id.Btn_BindDeviceLightupScreenOrGetBlueToothId_Next);
        assertEquals(3, page());
        ListView list = top().findViewById(R.id.Lstv_BindDeviceShowDeviceListAndSelect_IdandSignalList);
        await(() -> list.getCount() == 2);
        List<String> names = new ArrayList<>();
        // Each row's view is bound afresh through the adapter to read the name it shows.
        for (int i = 0; i < 2; i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.Text_connectclingpage04new_ID)).getText().toString());
        }
        assertTrue(names.contains(Band.NAME) && names.contains("HL017 EF02"));
        // Picking by the index of Band.NAME keeps the test independent of the list's order.
        list.performItemClick(null, names.indexOf(Band.NAME), 0);
        assertEquals(4, page());
        await(() -> page() == 5);
        // Page 5 shows 80% while registration runs.
        assertEquals("80%", ((TextView) top().findViewById(R.id.Txtv_BindDeviceConnectingDevice_PercentNum)).getText().toString());
        await(() -> ShadowClingBleControl.received.contains("setupDevice"));
        assertEquals(0, ShadowClingBleControl.settings.get("language")); // the phone's English
        assertTrue(ShadowClingBleControl.received.containsAll(List.of("languageDirectly", "profileDirectly")));
        // The language change must be the profile edit's whole body, with nothing else in it.
        assertTrue(sent("user/profile/edit").stream().anyMatch(r -> r.params().toString()
                .equals("{\"device_cfg\":{\"devicecfg_device_language\":\"en-us\"}}")));
        assertFalse(sent("user/quick/bind").isEmpty());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> DeviceConnectViewPagerV2Activity.ACTION_REGISTERATION_SUCCESSFULLY.equals(i.getAction())));
        tap(R.id.Btn_BindDeviceConnectSuccess_Next);
        follow();
        assertTrue(top() instanceof MainActivity);
        await(() -> ShadowClingBleControl.bindingState == 3); // the band reports itself bound
        assertEquals("5A01ABCD", ClingSharedPreferenceUtil.getInstance().getBoundDeviceId());
    }

    @Test
    public void bluetoothOffIsRefusedUntilSwitchedOn() throws Exception {
        home();
        deviceArea();
        // The phone's adapter is switched off before the connect flow starts, so the pager stops
        // on its Bluetooth page, 2.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        tap(R.id.Rlay_DeviceConnectMainPage_ConnectClingHela);
        tap(R.id.Btn_BindDeviceLightupScreenOrGetBlueToothId_Next);
        assertEquals(2, page());
        tap(R.id.Btn_BindDeviceCheckPhoneBlueToothTurnOn_Next);
        // While Bluetooth is off, Next only toasts and stays on page 2; once it is on, Next moves
        // to the list on page 3.
        assertTrue(toasted(R.string.TEXT_Wrong_Message_BLE_ENABLE));
        assertEquals(2, page());
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        tap(R.id.Btn_BindDeviceCheckPhoneBlueToothTurnOn_Next);
        assertEquals(3, page());
    }

    @Test
    public void failedRegistrationStartsOver() throws Exception {
        ListView list = bandList();
        // Six failures cover the first attempt and all its retries, so registration gives up.
        server.failNext("user/quick/bind", "5000", 6); // the first try and its five retries
        list.performItemClick(null, 0, 0);
        // Each round follows started screens, sleeps 50 ms for other threads and advances the main
        // looper by 500 ms. The 100 rounds give 50 s of looper time, more than the retries' waits
        // add up to.
        for (int i = 0; i < 100 && page() != 1; i++) { // the retries wait 1 to 5 s
            follow();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(1, page());
        assertTrue(toasted(R.string.Text_BindDevice_ConnectFailed_Hint));
        assertFalse(band.isBleConnected()); // the link is dropped
        back(); // to the chooser, and the band picked again
        tap(R.id.Rlay_DeviceConnectMainPage_ConnectClingHela);
        tap(R.id.Btn_BindDeviceLightupScreenOrGetBlueToothId_Next);
        ListView again = top().findViewById(R.id.Lstv_BindDeviceShowDeviceListAndSelect_IdandSignalList);
        await(() -> again.getCount() > 0); // the new list shows the band
    }

    @Test
    public void bandBoundElsewhereIsLetGo() throws Exception {
        ListView list = bandList();
        // The band reports itself bound to user 4242, not to the test's account.
        ShadowClingBleControl.bindingState = 3; // bound to another account
        ShadowClingBleControl.boundUser = 4242;
        long binds = sent("user/quick/bind").size();
        list.performItemClick(null, 0, 0);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(toasted(R.string.Text_cling_registration_when_deregister_done));
        assertEquals(3, page()); // back to the list
        // No bind request is sent: the app toasts the deregistration and returns to the list on
        // page 3.
        assertEquals(binds, sent("user/quick/bind").size());
    }
}
