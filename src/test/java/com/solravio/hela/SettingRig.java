/*
 * Gives the settings tests a shared start: an account logged in to the home screen, the band
 * service it starts run the way the system runs it, and the menu's settings row opened. pairBand()
 * then pairs the band the way the pairing pages do and waits until the binding has finished and a
 * band id is known.
 */
package com.solravio.hela;

import android.app.Activity;

import com.tortavia.clingsdk.bleservice.BandRig;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.SessionState;

import band.ShadowClingBleControl;

/**
 * The settings tests' start (tests in com.solravio.hela.setting): AppRig's run of the app with an
 * account logged in up to the home screen, the menu's settings page, and the steps a user takes there.
 */
public abstract class SettingRig extends AppRig {
    /**
     * A new account logged in up to the home screen, the band service it starts run as the system
     * runs it (created, kept running, given its start command), then the menu and its settings row.
     */
    protected Activity settings() throws Exception {
        signUpAndLogIn();
        startedBandService();
        tap(R.id.Imgv_Main_NavLeft);
        // tap() returns the screen the row opens, which becomes the settings activity the tests
        // work on.
        return tap(R.id.Rlay_MainMenu_TableSetting);
    }

    /** Pairs the band with the bound band service as the pairing pages do: the app's band, scan, connect, bind. */
    protected void pairBand() throws Exception {
        // Sets the SDK's device type before connecting, as the pairing pages do before they scan.
        AppUtils.setClingDeviceType(17);
        BandRig.connect(band);
        // Returns only once the shadow's binding state reads 3 and the session holds a clingId, so
        // callers never act on a half-made pairing.
        await(() -> ShadowClingBleControl.bindingState == 3 && SessionState.getInstance().getDeviceInfoContext().clingId != null);
    }
}
