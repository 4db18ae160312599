/*
 * Answers connectivity questions from the ConnectivityManager's active network: whether it is
 * Wi-Fi, and whether any network is both connected and available. Both return false for a null
 * context, no active network or a disconnected one.
 */
package com.tortavia.clingsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    protected static Context appContext;
    private static final String TAG = "u";

    public static boolean isWifi(Context mContext) {
        if (mContext != null) {
            ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // Only a connected active network is classified; mobile and every other type count as
            // not Wi-Fi.
            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return false;
                } else {
                    String strNetworkType = "";
                    Logger.debug(TAG, "strNetworkType is " + strNetworkType);
                    return false;
                }
            }
        }
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            // Registers the tag on each call, because without it Logger's tag filter would drop
            // the debug lines below.
            Logger.enableTag(TAG);
            if (context != null) {
                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) {
                    Logger.debug(TAG, "active network: no connectivity service");
                    return false;
                } else {
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    Logger.debug(TAG, "active network: " + activeNetwork);
                    // Requires both isConnected and isAvailable; any exception raised along the
                    // way is printed and reported as no network.
                    if (activeNetwork != null &&
                            activeNetwork.isConnected() &&
                            activeNetwork.isAvailable()) {
                        Logger.debug(TAG, "connected network: " + activeNetwork);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
