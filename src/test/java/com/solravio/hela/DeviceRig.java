/*
 * Test base that walks the app through its own screens to a paired band. home() signs an account
 * up, logs it in and starts the band service; deviceArea() opens the menu's device area;
 * bandList() chains both and steps to the scanned band list; pair() picks the first row and leaves
 * through the success page. Each step expects the activity the step before left on top, so they
 * run in this order.
 */
package com.solravio.hela;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import band.ShadowClingBleControl;

/**
 * The device tests' start (tests in com.solravio.hela.device): AppRig's run of the app, reachable
 * from there, with an account logged in up to the home screen and the band service it starts run.
 */
public abstract class DeviceRig extends AppRig {
    /** A new account, logged in on the log-in screen up to the home screen, the band service running. */
    protected Activity home() throws Exception {
        signUpAndLogIn();
        startedBandService();
        return top();
    }

    /** Opens the menu, then its device area. */
    protected Activity deviceArea() throws Exception {
        tap(R.id.Imgv_Main_NavLeft);
        return tap(R.id.Rlay_MainMenu_DeviceArea);
    }

    /** From the menu to the band list: the app's band, its light-up page. */
    protected ListView bandList() throws Exception {
        home();
        deviceArea();
        tap(R.id.Rlay_DeviceConnectMainPage_ConnectClingHela);
        tap(R.id.Btn_BindDeviceLightupScreenOrGetBlueToothId_Next);
        ListView list = top().findViewById(R.id.Lstv_BindDeviceShowDeviceListAndSelect_IdandSignalList);
        // The scan fills the list asynchronously, so waiting for at least one row lets pair()
        // click row 0 without an empty list.
        await(() -> list.getCount() > 0);
        return list;
    }

    /** Pairs the band in range from the menu as a user does (the app's band, the list, the first row, the success page's Next once the band is told its settings). */
    protected Activity pair() throws Exception {
        ListView list = bandList();
        // Row 0 is clicked on the list itself with no row view, which is enough to start the app's
        // binding of that band.
        list.performItemClick(null, 0, 0);
        // the success page's own work done (its language sent, the profile fetched, the band told its settings), as a user who stays there sees it
        await(() -> page() == 5 && ShadowClingBleControl.bindingState == 3 && ShadowClingBleControl.received.contains("setupDevice"));
        return tap(R.id.Btn_BindDeviceConnectSuccess_Next);
    }

    /** The page the pairing screen or the device page shows. */
    protected int page() {
        // The pairing screen's pager is tried first; when it is not in the top layout, the device
        // page's pager is read instead.
        View pager = top().findViewById(R.id.Vpger_DeviceConnectViewPagerV2_BindPager);
        return ((ViewPager) (pager != null ? pager : top().findViewById(R.id.cling_connectclingviewpagermain_pager))).getCurrentItem();
    }
}
