/*
 * Chooses which set of runtime permissions the app requests and checks, based on BleFeatures.
 * updatePermissions stores the choice in the shared currentPermissions field. Both
 * requestPermissions and hasAllPermissions call it first, so each call uses the set for the
 * current device features.
 */
package com.tortavia.clingsdk.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {
    private static String[] fullPermissions = {
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.WAKE_LOCK,
        Manifest.permission.ANSWER_PHONE_CALLS};

    private static String[] reducedPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WAKE_LOCK};

    private static String[] backgroundPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.ANSWER_PHONE_CALLS
    };

    private static String[] currentPermissions = reducedPermissions;

    /**
     * needsBackgroundLocation takes priority. Otherwise ANSWER_PHONE_CALLS is left out only when
     * BleFeatures reports it unsupported. The background set is the only one with
     * ACCESS_BACKGROUND_LOCATION, and it has no READ_PHONE_STATE.
     */
    private static void updatePermissions() {
        if (BleFeatures.needsBackgroundLocation()) {
            currentPermissions = backgroundPermissions;
        }
        else if (!BleFeatures.supportsAnswerPhoneCalls()) {
            currentPermissions = reducedPermissions;
        } else {
            currentPermissions = fullPermissions;
        }
    }

    public static void requestPhonePermission(Activity activity) {
        requestPermissions(activity, Manifest.permission.READ_PHONE_STATE, 0);
    }

    /**
     * Asks for the whole current set at once under req_code; the outcome reaches the activity's
     * onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity activity, String perm, int req_code) {
        updatePermissions();
        ActivityCompat.requestPermissions(activity, currentPermissions, req_code);
    }

    /**
     * check if all permissions is granted
     */
    public static boolean hasAllPermissions(Activity activity)
    {
        Logger.enableTag("ClingPermissionUtil");
        boolean hasAllPermissions = true;
        updatePermissions();
        // Keeps looping after a denied permission. Null entries are skipped rather than counted as
        // denied.
        for (int i=0; i<currentPermissions.length; ++i)
        {
            if (currentPermissions[i] == null)
            {
                continue;
            }

            if (ContextCompat.checkSelfPermission(activity,
                    currentPermissions[i]) != PackageManager.PERMISSION_GRANTED)
            {
                hasAllPermissions = false;
            }
        }

        return hasAllPermissions;
    }
}
