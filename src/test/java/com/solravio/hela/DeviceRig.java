package com.solravio.hela;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tortavia.clingsdk.bleservice.BandRig;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import band.ShadowClingBleControl;
import server.CloudServer;

/**
 * The device tests' start (tests in com.solravio.hela.device): AppRig's run of the app, reachable
 * from there, with an account logged in up to the home screen. The band service the app starts
 * (startService) is run as the system runs it: created, kept running and given its start command,
 * so that the screens' bindings (without BIND_AUTO_CREATE) reach it; the home screen, whose binding
 * came before the start, is paused and resumed to bind again (the system would connect it).
 */
public abstract class DeviceRig extends AppRig {
    static int accounts;
    protected ClingCommunicatorService band;

    /** The band's link state is static and outlives a test, as does the band stand-in. */
    @Before
    public void unlink() {
        BandRig.resetLink();
    }

    /** Ends the band service's link as its own onDestroy does: its state is static and would outlive the test. */
    @After
    public void stopBand() throws Exception {
        if (band != null) {
            band.onDestroy();
            follow();
        }
    }

    /** A new account, logged in on the log-in screen up to the home screen, the band service running. */
    protected Activity home() throws Exception {
        String user = "device" + (++accounts) + "@example.com";
        signUpAndLogIn(user);
        band = startedBandService();
        stack.get(stack.size() - 1).pause().resume(); // its binding, made before the start, now reaches the service
        return follow();
    }

    /** Opens the menu from the home screen's left icon. */
    protected Activity menu() throws Exception {
        tap(R.id.Imgv_Main_NavLeft);
        return follow();
    }

    /** Opens the menu, then its device area. */
    protected Activity deviceArea() throws Exception {
        menu();
        tap(R.id.Rlay_MainMenu_DeviceArea);
        return follow();
    }

    /** From the menu to the band list: the app's band, its light-up page. */
    protected ListView bandList() throws Exception {
        home();
        deviceArea();
        tap(R.id.Rlay_DeviceConnectMainPage_ConnectClingHela);
        tap(R.id.Btn_BindDeviceLightupScreenOrGetBlueToothId_Next);
        ListView list = top().findViewById(R.id.Lstv_BindDeviceShowDeviceListAndSelect_IdandSignalList);
        await(() -> list.getCount() > 0);
        return list;
    }

    /** Pairs the band in range from the menu as a user does (the app's band, the list, the first row, the success page's Next), up to the band told its settings. */
    protected Activity pair() throws Exception {
        ListView list = bandList();
        list.performItemClick(null, 0, 0);
        await(() -> page() == 5);
        tap(R.id.Btn_BindDeviceConnectSuccess_Next);
        await(() -> ShadowClingBleControl.bindingState == 3 && ShadowClingBleControl.received.contains("setupDevice")); // the last of the pairing
        return top();
    }

    /** The page the pairing screen or the device page shows. */
    protected int page() {
        View pager = top().findViewById(R.id.Vpger_DeviceConnectViewPagerV2_BindPager);
        return ((ViewPager) (pager != null ? pager : top().findViewById(R.id.cling_connectclingviewpagermain_pager))).getCurrentItem();
    }

    protected void tap(int id) {
        top().findViewById(id).performClick();
    }

    protected String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /** Whether the last toast shows the text. */
    protected boolean toasted(int text) {
        return app.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    @Override protected Activity follow() throws Exception { return super.follow(); }

    @Override protected void await(BooleanSupplier condition) throws Exception { super.await(condition); }

    @Override protected Activity top() { return super.top(); }

    /** How many requests to path the server stand-in has had (it outlives a test). */
    protected static long sent(String path) {
        return server.requests().stream().filter(r -> r.path().equals(path)).count();
    }

    protected Application app() { return app; }

    protected static Dialog shown() { return dialog(); }

    protected static CloudServer cloud() { return server; }
}
