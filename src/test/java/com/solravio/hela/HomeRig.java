package com.solravio.hela;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solravio.hela.util.baseactivity.HelaBleBaseActivity;
import com.tortavia.clingsdk.bleservice.BandRig;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.SessionState;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import band.ShadowClingBleControl;
import server.CloudServer;

/**
 * The home screen's setup: an account made on the server stand-in (another phone's SDK signed in
 * to it), its band paired on this phone before, the app logged in up to the home screen, and the
 * band service run as the system runs a service the app started.
 */
public abstract class HomeRig extends AppRig {
    String user;
    int userId;

    /** A new account, signed in through the SDK as on another phone; close the rig when done with it. */
    BandRig account() throws Exception {
        if (server == null) {
            server = new CloudServer();
            server.start(0);
        }
        BandRig.server = server;
        BandRig phone = new BandRig();
        user = SessionState.getInstance().getHealthInfo().username;
        userId = SessionState.getInstance().getCachedInfo().userId;
        return phone;
    }

    /** A new account whose band was paired on this phone (the kind chosen as the pairing page does). */
    void pairedBand() throws Exception {
        BandRig phone = account();
        AppUtils.setClingDeviceType(17);
        phone.pair();
        phone.close();
    }

    /** From the launcher, the privacy policy and the log-in screen to the home screen. */
    MainActivity home() throws Exception {
        launch();
        accept();
        logIn(user, "secret");
        await(() -> top() instanceof MainActivity);
        return (MainActivity) top();
    }

    /**
     * The band service once the app has started it (StartBleService marks SessionState.connecting),
     * as the system runs it: created, the home screen's earlier binding (made without
     * BIND_AUTO_CREATE) connected, the start delivered; started, it outlives the app's unbinding.
     */
    void runBandService() throws Exception {
        await(() -> SessionState.getInstance().connecting);
        Field field = HelaBleBaseActivity.class.getDeclaredField("bleServiceConnection");
        field.setAccessible(true);
        ServiceConnection waiting = (ServiceConnection) field.get(top());
        Intent start = new Intent(app, ClingCommunicatorService.class);
        app.bindService(start, new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                waiting.onServiceConnected(name, binder);
                ((ClingCommunicatorService.LocalBinder) binder).getService().onStartCommand(start, 0, 1);
            }
            @Override public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        follow();
    }

    @After
    public void quiet() throws Exception {
        settle(); // nothing of this run is left for a later one
    }

    /** The app's band service has linked to the band since its pairing (the band took its connect). */
    static boolean bandLinked() {
        List<String> got = ShadowClingBleControl.received;
        return got.subList(got.indexOf("finishBinding") + 1, got.size()).contains("connect");
    }

    /** The user presses back: the top screen takes the key; if it closes, the one below comes to the front. */
    void back() throws Exception {
        Activity shown = top();
        shown.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        if (follow() != shown) {
            stack.get(stack.size() - 1).restart().resume();
            follow();
        }
    }

    /** Runs what ends in the app's System.exit, the exit stopped as the process's end (a SecurityException). */
    static void exits(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission permission) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            action.run();
            shadowOf(Looper.getMainLooper()).idle();
            throw new AssertionError("the app did not exit");
        } catch (SecurityException exited) {
            // the process ends here
        } finally {
            System.setSecurityManager(before);
        }
    }

    static List<Dialog> showing() {
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).collect(Collectors.toList());
    }

    String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    String item(int id) {
        return ((TextView) top().findViewById(id).findViewById(R.id.Txtv_Main_Healthitemnumerator)).getText().toString();
    }

    Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    Dialog dialogSaying(int text) {
        String wanted = app.getString(text);
        return showing().stream().filter(d -> {
            TextView content = d.findViewById(R.id.Txtv_UnsaveWarningPop_Content);
            return content != null && wanted.equals(content.getText().toString());
        }).findFirst().orElse(null);
    }

    void onWifi() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The package the system reads from the archive: this app's name, and this app's signature or another's. */
    void signedLikeThisApp(File apk, boolean same) throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache"); // outlives the test's app and its folders
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Signature ours = new Signature("c0ffee");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { ours };
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] { same ? ours : new Signature("0badc0de") };
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
    }

    Button dialogButton(int which) {
        return showing().stream().filter(d -> d instanceof AlertDialog && ((AlertDialog) d).getButton(which) != null
                && ((AlertDialog) d).getButton(which).getVisibility() == View.VISIBLE).map(d -> ((AlertDialog) d).getButton(which)).findFirst().orElse(null);
    }
}
