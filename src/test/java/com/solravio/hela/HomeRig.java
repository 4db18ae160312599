/*
 * Helpers for the home-screen tests that read or set state outside the app's views: the calls
 * ShadowClingBleControl received, the JVM's exit, Robolectric's shown dialogs, the connectivity
 * manager and the package manager's signatures. The dialog helpers filter ShadowDialog's list to
 * dialogs still showing and return null when nothing matches, which lets tests poll them with
 * await. exits() and signedLikeThisApp() change process-wide state: the security manager, restored
 * in finally, and FileProvider's static cache.
 */
package com.solravio.hela;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;


import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import band.ShadowClingBleControl;

/** The home screen's tests' steps: the band's link, the app's exit, its dialogs, Wi-Fi, a downloaded update's package. */
public abstract class HomeRig extends AppRig {
    /** The app's band service has linked to the band since its pairing (the band took its connect). */
    static boolean bandLinked() {
        List<String> got = ShadowClingBleControl.received;
        // indexOf finds the first finishBinding, and only calls after it count: [connect,
        // finishBinding, connect] gives true. Without finishBinding, indexOf is -1 and the whole
        // list is searched.
        return got.subList(got.indexOf("finishBinding") + 1, got.size()).contains("connect");
    }

    /** Runs what ends in the app's System.exit, the exit stopped as the process's end (a SecurityException). */
    static void exits(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        // checkPermission does nothing, so every other check passes; only checkExit throws,
        // turning System.exit into a SecurityException caught below.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission permission) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            action.run();
            // Idling runs what the action posted to the main looper, so an exit from a posted task
            // is caught too; reaching the throw means no exit happened.
            shadowOf(Looper.getMainLooper()).idle();
            throw new AssertionError("the app did not exit");
        } catch (SecurityException exited) {
            // the process ends here
        } finally {
            // The previous manager is restored even when the action throws something else, such as
            // an AssertionError.
            System.setSecurityManager(before);
        }
    }

    static List<Dialog> showing() {
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).collect(Collectors.toList());
    }

    String item(int id) {
        // The numerator label is looked up inside the given tile, since every tile reuses the same
        // child id.
        return ((TextView) top().findViewById(id).findViewById(R.id.Txtv_Main_Healthitemnumerator)).getText().toString();
    }

    Dialog dialogSaying(int text) {
        String wanted = app.getString(text);
        // Matches on the content label of the app's warning-pop layout; dialogs without that label
        // are skipped.
        return showing().stream().filter(d -> {
            TextView content = d.findViewById(R.id.Txtv_UnsaveWarningPop_Content);
            return content != null && wanted.equals(content.getText().toString());
        }).findFirst().orElse(null);
    }

    void onWifi() {
        // A connected Wi-Fi network becomes the active one, so code that checks the network type
        // sees Wi-Fi.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The package the system reads from the archive: this app's name, and this app's signature or another's. */
    void signedLikeThisApp(File apk, boolean same) throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache"); // outlives the test's app and its folders
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Signature ours = new Signature("c0ffee");
        // The installed package gets the same signature value, so the two compare equal exactly
        // when same is true.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { ours };
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] { same ? ours : new Signature("0badc0de") };
        // Bound to the file's path, so the package manager answers with this info for that
        // archive.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
    }

    Button dialogButton(int which) {
        // Only AlertDialogs whose button of that kind exists and is visible count; the first such
        // button is returned, or null.
        return showing().stream().filter(d -> d instanceof AlertDialog && ((AlertDialog) d).getButton(which) != null
                && ((AlertDialog) d).getButton(which).getVisibility() == View.VISIBLE).map(d -> ((AlertDialog) d).getButton(which)).findFirst().orElse(null);
    }
}
