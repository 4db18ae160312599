/*
 * Checks the service's rules for band packets, binding, reconnecting and scanning. Each test gets
 * a fresh BandRig, built before and closed after it. The tests judge the band's side by the
 * command names ShadowClingBleControl.received records, and the service's side by the rig's
 * recorded callbacks.
 */
package com.tortavia.clingsdk.bleservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tortavia.clingsdk.util.SessionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import band.Band;
import band.ShadowClingBleControl;

/** The rules the band's jobs rest on: packet sending, binding states, reconnecting, name matching. */
@RunWith(RobolectricTestRunner.class)
public class BandRulesTest {
    private BandRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new BandRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    private static long count(String command) {
        // Counts every entry equal to the command since the list was last cleared, pairing's own
        // commands included.
        return ShadowClingBleControl.received.stream().filter(command::equals).count();
    }

    @Test
    public void aLostPacketIsSentAgainTwiceThenDropped() throws Exception {
        rig.pair();
        // Taken after pairing, because pairing may already have sent language packets.
        long languages = count("language");
        Band.failWrites = 2;
        rig.service.updateLanguageType(2);
        BandRig.await(() -> Integer.valueOf(2).equals(ShadowClingBleControl.settings.get("language")));
        // failWrites has counted down to 0, so the packet was refused twice and the third try
        // reached the band.
        assertEquals(0, Band.failWrites);

        Band.failWrites = 3;
        rig.service.updateLanguageType(0); // lost three times: dropped
        rig.service.updateLanguageType(1); // the next packet still goes out
        BandRig.await(() -> Integer.valueOf(1).equals(ShadowClingBleControl.settings.get("language")));
        // Only packets the band accepted are counted: one for value 2 and one for value 1, none
        // for the dropped 0.
        assertEquals(languages + 2, count("language"));
    }

    @Test
    public void bindingStateDecidesBetweenBindingAndUnbinding() throws Exception {
        rig.pair();
        // Not cleared again below, so each later list also holds the commands from the steps
        // before it.
        ShadowClingBleControl.received.clear();
        rig.service.performRegisteration(); // bound to this account: nothing to do
        BandRig.idle();
        // Equal to an empty list: performRegisteration sent no command for a band already bound to
        // this account.
        assertEquals(List.of(), ShadowClingBleControl.received);
        assertTrue(rig.calls.contains("alreadyBound"));

        ShadowClingBleControl.boundUser = 999; // bound to another account: unbound
        rig.service.performRegisteration();
        BandRig.await(() -> ShadowClingBleControl.bindingState == 5);
        assertEquals(List.of("unbind"), ShadowClingBleControl.received);

        ShadowClingBleControl.bindingState = 3; // authorized, no account: bound to this one
        rig.service.performRegisteration();
        BandRig.await(() -> ShadowClingBleControl.boundUser == rig.userId);
        // The "unbind" comes from the earlier step; this step added startBinding then
        // finishBinding.
        assertEquals(List.of("unbind", "startBinding", "finishBinding"), ShadowClingBleControl.received);

        rig.service.setRegisteredDeviceID(null); // this phone no longer holds the band: let go
        rig.service.performRegisteration();
        BandRig.await(() -> ShadowClingBleControl.bindingState == 5);
        assertTrue(rig.calls.contains("unbound"));
    }

    @Test
    public void theBoundBandIsFoundByItsIdAndReconnected() throws Exception {
        rig.pair();
        Band.dropLink();
        BandRig.await(() -> rig.calls.contains("disconnected"));
        BandRig.idleFor(2); // scanning starts again after 1 s
        // Two connects: pairing's own and the reconnect after the drop.
        BandRig.await(() -> count("connect") == 2 && ClingBleService.connectionState == 2);
        assertTrue(rig.calls.contains("alreadyBound"));
    }

    @Test
    public void scanKeepsTheNamesOfTheChosenModel() {
        Band.advertise("HL009 WXYZ", "00:11:22:33:00:09");
        Band.advertise("HL0", "00:11:22:33:00:03");
        rig.service.scanLeDevice(300000);
        // With the band's model chosen, only Band.NAME survives; "HL009 WXYZ" and "HL0" are
        // dropped.
        assertEquals(List.of(Band.NAME), found());

        SessionState.getInstance().mode = 0; // no model chosen yet: any model's name
        rig.service.stopLeScanDevice();
        // Stopping the scan and clearing the list first means the second result holds only this
        // scan's finds.
        rig.service.clearFoundList();
        rig.service.scanLeDevice(300000);
        // With no model chosen "HL009 WXYZ" now matches, while "HL0" is still dropped.
        assertEquals(List.of("HL009 WXYZ", Band.NAME), found());
    }

    private static List<String> found() {
        // Sorted by name so the assertions do not depend on the order in which devices were found.
        return ClingCommunicatorService.mFoundDeviceInfo.stream().map(ScannedDevice::getDeviceName).sorted().collect(Collectors.toList());
    }
}
