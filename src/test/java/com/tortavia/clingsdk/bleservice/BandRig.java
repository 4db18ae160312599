/*
 * Builds the shared fixture for band tests on Robolectric's main looper. The constructor first
 * resets the static session, preference and link state that earlier tests leave behind. It then
 * installs the band, signs in through Cloud's login, and creates, starts and binds
 * ClingCommunicatorService, handing it this object as its callback and Cloud's net as its network
 * service. Each callback appends a name to calls, which pair and the tests poll through
 * Cloud.await while idle and idleFor drive queued main-looper work. Call close after every test so
 * the service is destroyed before the next rig is built.
 */
package com.tortavia.clingsdk.bleservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tortavia.clingsdk.SdkConfig;
import com.tortavia.clingsdk.db.gps.MedicineHistoryDao;
import com.tortavia.clingsdk.db.gps.MedicineRemindDao;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.Cloud;
import com.tortavia.clingsdk.util.ClingBindDao;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.SessionState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import band.Band;
import band.ShadowClingBleControl;

/**
 * The band tests' setup: Cloud's, signed in (the server stand-in, ClingNetWorkService),
 * ClingCommunicatorService started and bound as HelaBleBaseActivity does it and joined as
 * MainActivity joins it, and the band stand-in in range. Records the CommCallback calls.
 */
public class BandRig extends Cloud implements ClingCommunicatorService.CommCallback {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<ClingCommunicatorService> controller;
    final ClingCommunicatorService service;
    /**
     * Copy-on-write, so a test can stream or call contains over the list while a callback appends
     * to it without a ConcurrentModificationException.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Read after login has stored the signed-in id; pair checks the local bind store for this id.
     */
    final int userId;

    /**
     * The steps run in a fixed order: resets first, then the band and the login, with the DAOs
     * initialised after the login and the service built last, so that its onCreate and
     * onStartCommand run with a signed-in session.
     */
    public BandRig() throws Exception {
        SessionState.getInstance().mode = 17; // the app's band
        SessionState.getInstance().setCurrentDevice(null); // no call or message yet
        SdkConfig.runMode = 2; // no 11 s watch thread
        ClingSharedPreferenceUtil.getInstance().setClingId("null"); // the store outlives a test
        resetLink(); // the link state is static and outlives a test too
        Band.install(app, Band.NAME);
        SessionState.getInstance().getHealthInfo().username = user; // as LogInActivity's fields give them
        SessionState.getInstance().getHealthInfo().password = "secret12";
        login();
        userId = SessionState.getInstance().getCachedInfo().userId;
        MedicineRemindDao.setupTableName().init(); // the DAOs outlive a test's store; their tables are the user's
        MedicineHistoryDao.setupTableName().init();

        Intent intent = new Intent(app, ClingCommunicatorService.class);
        // create then startCommand(0, 1) call onCreate and onStartCommand with flags 0 and start
        // id 1, as a started service would get them.
        controller = Robolectric.buildService(ClingCommunicatorService.class, intent).create().startCommand(0, 1);
        // onBind is called on the instance itself, so no ServiceConnection is involved; the cast
        // holds only while the service returns its LocalBinder.
        service = ((ClingCommunicatorService.LocalBinder) controller.get().onBind(intent)).getService();
        // Stored in the session so that code reaching the service through SessionState finds this
        // same instance.
        SessionState.getInstance().communicatorService = service;
        service.SetCommCallback(this);
        // This is the same ClingNetWorkService the login requests went through.
        service.setNetworkService(net);
    }

    /** Scans and connects the service to the band as the pairing pages do. */
    public static void connect(ClingCommunicatorService service) {
        service.resetConnectionState();
        // With no registered device ID the phone holds no band, as before a first pairing.
        service.setRegisteredDeviceID(null);
        service.scanLeDevice(300000);
        service.connectBleDevice(Band.MAC);
    }

    /** Connects and binds the band to the account, up to the server's answer. */
    public void pair() throws Exception {
        // Pairing waits in two stages, and each await fails after about 10 s: the device info
        // callback comes first, then every part of the binding.
        connect(service);
        await(() -> calls.contains("deviceInfo"));
        // All four must hold at once: the shadow's binding state, a registrationEnd whose done
        // flag is true, no pending local clingId for the user, and a bind request seen by the
        // server.
        await(() -> ShadowClingBleControl.bindingState == 3 && calls.contains("registrationEnd true")
                && ClingBindDao.getInstance().getClingId(userId) == null && userBound());
    }

    boolean userBound() {
        // Only checks that the request reached the server, not what it answered.
        return server.requests().stream().anyMatch(r -> r.path().equals("user/quick/bind"));
    }

    boolean sent(String action) {
        // Sees every broadcast since the application's list was last cleared, including those from
        // earlier steps of the same test.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    /** Ends the test's link as the service's own onDestroy does. */
    public void close() {
        controller.destroy();
        // Idling after destroy lets work posted during onDestroy run before the next test builds
        // its rig.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        // Advances the looper clock by the given seconds and runs the tasks due within it;
        // BandRulesTest uses this to pass the 1 s delay before a rescan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // ---- CommCallback: each call recorded by name ----

    @Override public void onCommitDone() { calls.add("commitDone"); }
    /**
     * The double is concatenated as Java prints it, so 0.5 is recorded as "progress 0.5".
     */
    @Override public void onProgress(double progress) { calls.add("progress " + progress); }
    @Override public void onErrorCode(int code) { calls.add("error " + code); }
    @Override public void onDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT info) { calls.add("deviceInfo"); }
    @Override public void onMinuteData(MinuteData data) { calls.add("minute"); }
    /**
     * Only done is recorded and bound is dropped, so pair's "registrationEnd true" matches on done
     * alone.
     */
    @Override public void onRegistrationEnd(boolean bound, boolean done) { calls.add("registrationEnd " + done); }
    @Override public void onDeviceDisconnected() { calls.add("disconnected"); }
    /**
     * Both flags are recorded in order, for example "deregistered true false".
     */
    @Override public void onDeregistered(boolean net, boolean band) { calls.add("deregistered " + net + " " + band); }
    @Override public void onStreamingProgress() { calls.add("streamingProgress"); }
    @Override public void onCommitActivities() { calls.add("commitActivities"); }
    @Override public void onFirmwareUpdated() { calls.add("firmwareUpdated"); }
    @Override public void onUnbound() { calls.add("unbound"); }
    @Override public void onFirmwareUpgradeTimeout() { calls.add("firmwareTimeout"); }
    @Override public void onAuthorizationRequired() { calls.add("authorizationRequired"); }
    @Override public void onAlreadyBound() { calls.add("alreadyBound"); }

    /** Drops the static link state an earlier test left, as the constructor does, for the app's own start of the service. */
    public static void resetLink() {
        // These fields are static and keep their values between tests in the same class loader, so
        // each is set back to null, 0 or false; the shadow's own reset follows.
        ClingBleService.mBluetoothManager = null;
        ClingBleService.mBluetoothGatt = null;
        ClingBleService.mBluetoothDevice = null;
        ClingBleService.mBluetoothDeviceAddress = null;
        ClingBleService.mstrTriedToConnectDeviceName = null;
        ClingBleService.connectionState = 0;
        ClingBleService.characteristicsReady = false;
        ClingBleService.mScanning = false;
        ShadowClingBleControl.reset();
    }

    /** Minutes from epoch as the band streams them (count of them), each with the steps and heart rate given. */
    public static PERIPHERAL_STREAMING_DATA minutes(long epoch, int count, int steps, int heartRate) {
        // Builds one record covering count minutes, for example steps 100 gives a distance of 70.0
        // and calories 4, while steps 0 gives calories 1.
        PERIPHERAL_STREAMING_DATA m = new PERIPHERAL_STREAMING_DATA();
        m.epoch = epoch;
        m.entries = count;
        m.walking = steps;
        m.distance = steps * 0.7;
        m.calories = steps > 0 ? 4 : 1;
        m.heartRate = heartRate;
        m.skinTouch = 1;
        m.skinTemperature = 33.5;
        return m;
    }
}
