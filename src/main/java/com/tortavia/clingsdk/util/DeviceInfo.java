/*
 * Classifies the device by matching prefixes of Build.MODEL, ignoring case, and combines those
 * checks with BleFeatures platform flags to decide whether the device gets legacy or special
 * handling. Every check reads the model again and returns false for a null or empty model.
 */
package com.tortavia.clingsdk.util;

import android.os.Build;
import android.text.TextUtils;

public class DeviceInfo {
    private static final String TAG = "s";

    private static String cachedModel = null;

    private DeviceInfo() {
        Logger.enableTag(TAG);
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static boolean isHuaweiMt7() {
        boolean result = false;

        String model = getModel();
        if (!TextUtils.isEmpty(model)) {
            result = model.toUpperCase().startsWith("HUAWEI MT7");
        }

        return result;
    }

    public static boolean isHuawei() {
        boolean result = false;

        String model = getModel();
        if (!TextUtils.isEmpty(model)) {
            // Any of three prefixes is enough, so a model such as "VTR-X1" passes isHuawei without
            // the brand word; calling toUpperCase on the upper-case literals changes nothing.
            result = model.toUpperCase().startsWith("HUAWEI".toUpperCase());
            result |= model.toUpperCase().startsWith("STF-".toUpperCase());
            result |= model.toUpperCase().startsWith("VTR-".toUpperCase());
        }
        return result;
    }

    public static boolean isMx5() {
        boolean result = false;

        String model = getModel();
        if (!TextUtils.isEmpty(model)) {
            result = model.toUpperCase().startsWith("MX5");
        }

        return result;
    }

    public static boolean isSamsung() {
        boolean result = false;

        String model = getModel();
        if (!TextUtils.isEmpty(model)) {
            result = model.toUpperCase().startsWith("SM");
        }

        return result;
    }

    public static boolean isLegacyDevice() {
        // isHuaweiMt7 excludes a device outright. Otherwise a legacy platform always qualifies,
        // and a special platform qualifies only for an isMx5 or isSamsung model: "SM-X100" on a
        // special, non-legacy platform yields true.
        boolean result = !isHuaweiMt7();
        return result && (BleFeatures.isLegacyPlatform()
                || (BleFeatures.isSpecialPlatform() && (isMx5() || isSamsung())));
    }

    public static boolean isSpecialDevice() {
        return BleFeatures.isSpecialPlatform();
    }
}
