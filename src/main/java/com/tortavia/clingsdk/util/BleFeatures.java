/*
 * Answers, from Build.VERSION.SDK_INT alone, which Android API levels the SDK's Bluetooth,
 * permission, notification and file-sharing code may rely on. Each method is an independent
 * comparison with no shared state, so callers may ask in any order and as often as they like.
 */
package com.tortavia.clingsdk.util;

import android.os.Build;

/**
 * Platform gates: each tells whether the running Android level has what its caller uses.
 */
public final class BleFeatures {
    private BleFeatures() {
    }

    // BluetoothLeScanner and requestConnectionPriority
    public static boolean supportsBleScanner() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    // connectGatt with a transport argument
    public static boolean supportsLeTransport() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    // the BLE stack before LE scanner support
    public static boolean isLegacyPlatform() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    // the Android 5 BLE stack
    public static boolean isSpecialPlatform() {
        // True only on API levels 21 and 22, since LOLLIPOP is included and M is not. It never
        // overlaps isLegacyPlatform and is false whenever supportsLeTransport is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    // ACCESS_BACKGROUND_LOCATION
    public static boolean needsBackgroundLocation() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    // ANSWER_PHONE_CALLS
    public static boolean supportsAnswerPhoneCalls() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    // BLE scanning needs location switched on
    public static boolean isLocationRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    // Notification.extras
    public static boolean isNotificationExtrasSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    // file:// uris may not leave the app, a FileProvider content uri is needed
    public static boolean useFileProvider() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Gives the same answer as useFileProvider, true from API 24 (N).
     */
    public static boolean needsFileProvider() {
        return useFileProvider();
    }

    // runtime permissions
    public static boolean isSupported() {
        // Uses the same API 23 (M) threshold as supportsLeTransport and isLocationRequired, so the
        // three always agree.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
