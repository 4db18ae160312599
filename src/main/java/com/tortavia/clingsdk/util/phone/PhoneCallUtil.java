/*
 * Ends the current phone call through TelecomManager after checking the API level and the runtime
 * permission. When either is missing it logs and reports false instead of making the call.
 */
package com.tortavia.clingsdk.util.phone;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telecom.TelecomManager;

import com.tortavia.clingsdk.util.Logger;

public final class PhoneCallUtil {
    private static final String TAG = "PhoneCallUtil";

    private PhoneCallUtil() {
    }

    /**
     * Rejects the ringing or ongoing call. Needs Android 9 and the ANSWER_PHONE_CALLS permission;
     * returns false otherwise.
     */
    public static boolean endCall(Context context) {
        // The API check comes first, so checkSelfPermission is never reached below Android 9.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                || context.checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
            Logger.debug(TAG, "endCall: not supported or not permitted");
            return false;
        }
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        // Also returns false when no TelecomManager is available or when endCall itself reports
        // failure.
        return telecomManager != null && telecomManager.endCall();
    }
}
