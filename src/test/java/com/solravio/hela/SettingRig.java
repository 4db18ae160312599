package com.solravio.hela;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.tortavia.clingsdk.bleservice.BandRig;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.SessionState;

import org.junit.After;
import org.junit.Before;

import java.util.function.BooleanSupplier;

import band.Band;
import band.ShadowClingBleControl;
import server.CloudServer;

/**
 * The settings tests' start (tests in com.solravio.hela.setting): AppRig's run of the app with an
 * account logged in up to the home screen, the menu's settings page, and the steps a user takes there.
 */
public abstract class SettingRig extends AppRig {
    static int accounts;

    protected ClingCommunicatorService band;

    /** The band's link and the band stand-in are static and outlive a test: no link, an unbound band. */
    @Before
    public void newBand() {
        BandRig.resetLink();
    }

    /** Ends a link the test made, as the band service does on a disconnection (its registration state is static too). */
    @After
    public void dropLink() {
        if (band != null && band.isBleConnected()) {
            band.disconnectBleDevice();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A new account logged in up to the home screen, the band service it starts run as the system
     * runs it (created, kept running, given its start command), then the menu and its settings row.
     */
    protected Activity settings() throws Exception {
        String user = "setting" + (++accounts) + "@example.com";
        signUpAndLogIn(user);
        band = startedBandService();
        top().findViewById(R.id.Imgv_Main_NavLeft).performClick();
        follow();
        return tap(R.id.Rlay_MainMenu_TableSetting);
    }

    /** Taps a view of the top screen and follows the app. */
    protected Activity tap(int id) throws Exception {
        top().findViewById(id).performClick();
        return follow();
    }

    /** The back key on the top screen; the screen it leaves for comes to the front again. */
    protected Activity back() throws Exception {
        Activity left = top();
        left.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        follow();
        return top() != left ? front() : top();
    }

    /** The screen under a closed one comes to the front again (restarted, resumed) and the app is followed. */
    protected Activity front() throws Exception {
        stack.get(stack.size() - 1).restart().resume();
        return follow();
    }

    /** Pairs the band with the bound band service as the pairing pages do: the app's band, scan, connect, bind. */
    protected void pairBand() throws Exception {
        AppUtils.setClingDeviceType(17);
        band.resetConnectionState();
        band.setRegisteredDeviceID(null);
        band.scanLeDevice(300000);
        band.connectBleDevice(Band.MAC);
        await(() -> ShadowClingBleControl.bindingState == 3 && SessionState.getInstance().getDeviceInfoContext().clingId != null);
    }

    /** The intent of the next activity the app started, left unopened (an outside app's page). */
    protected Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Override protected Activity follow() throws Exception { return super.follow(); }

    @Override protected void await(BooleanSupplier condition) throws Exception { super.await(condition); }

    @Override protected Activity top() { return super.top(); }

    protected static Dialog shown() { return dialog(); }

    protected static CloudServer cloud() { return server; }
}
