/*
 * Packs a CallNotification's type, title and text into the extras of an intent limited to this
 * app's package, then broadcasts it. parseMessage unpacks such an intent back into a
 * CallNotification on the receiving side. Both directions use the EXTRA_TYPE, EXTRA_TITLE and
 * EXTRA_CONTENT keys, so the sender and the parser must stay in step.
 */
package com.tortavia.clingsdk.systembroadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tortavia.clingsdk.model.CallNotification;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.Logger;

public class SmsBroadcastUtil {

    public static String EXTRA_MSG = "com.tortavia.clingsdk.systembroadcast.CLING_SMS_UTIL_BUNDLE_NAME_MSG";
    /**
     * These keys are shared by sendMessageBroadcast and parseMessage; renaming one on only one
     * side breaks the round trip.
     */
    public static String EXTRA_TYPE = "com.tortavia.clingsdk.systembroadcast.CLING_SMS_UTIL_BUNDLE_NAME_TYPE";
    public static String EXTRA_TITLE = "com.tortavia.clingsdk.systembroadcast.CLING_SMS_UTIL_BUNDLE_NAME_TITLE";
    public static String EXTRA_CONTENT = "com.tortavia.clingsdk.systembroadcast.CLING_SMS_UTIL_BUNDLE_NAME_CONTENT";

    private static final String LOG_TAG;

    /**
     * Nothing is sent for an empty action or when AppUtils has no context, while a null
     * notification still sends the bare action. An empty title or text is left out, so
     * parseMessage later returns null for it rather than an empty string. setPackage limits
     * delivery to receivers in this app.
     */
    public static void sendMessageBroadcast(final String action, final CallNotification ccsm) {
        Logger.enableTag(SmsBroadcastUtil.LOG_TAG);

        if (!TextUtils.isEmpty((CharSequence) action)) {
            final Intent intent = new Intent(action);
            final Context context = AppUtils.getAppContext();
            if (ccsm != null) {
                final Bundle bundle = new Bundle();
                bundle.putInt(SmsBroadcastUtil.EXTRA_TYPE, ccsm.type);
                if (!TextUtils.isEmpty((CharSequence) ccsm.title)) {
                    bundle.putString(SmsBroadcastUtil.EXTRA_TITLE, ccsm.title);
                }
                if (!TextUtils.isEmpty((CharSequence) ccsm.text)) {
                    bundle.putString(SmsBroadcastUtil.EXTRA_CONTENT, ccsm.text);
                }
                intent.putExtras(bundle);
            }
            if (context != null) {
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Returns null for a null intent, and a fresh CallNotification with its default fields when
     * the intent has no extras. Otherwise a missing type becomes 0 and a missing title or text
     * becomes null.
     */
    public static CallNotification parseMessage(final Intent intent) {
        CallNotification ccsm = null;
        if (intent != null) {
            ccsm = new CallNotification();
            final Bundle extras = intent.getExtras();
            if (extras != null && extras.size() > 0) {
                ccsm.type = extras.getInt(SmsBroadcastUtil.EXTRA_TYPE, 0);
                ccsm.title = extras.getString(SmsBroadcastUtil.EXTRA_TITLE, (String) null);
                ccsm.text = extras.getString(SmsBroadcastUtil.EXTRA_CONTENT, (String) null);
                Logger.debug(SmsBroadcastUtil.LOG_TAG, "got ccsm: " + ccsm);
            }
        }
        return ccsm;
    }

    static {
        LOG_TAG = "a";
    }
}
