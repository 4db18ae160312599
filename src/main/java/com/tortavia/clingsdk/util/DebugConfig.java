/*
 * Holds a process-wide on/off flag set through setEnabled; passing a null Boolean throws
 * NullPointerException when it is unboxed.
 */
package com.tortavia.clingsdk.util;

public class DebugConfig {
    private static final String TAG = "q";
    private static boolean enabled = false;

    private DebugConfig() {
        Logger.enableTag(TAG);
    }

    public static void setEnabled(Boolean enabled) {
        DebugConfig.enabled = enabled;
    }
}
