/*
 * Turns notifications posted by other apps into a CallNotification and broadcasts it through the
 * SDK's SMS message action. onNotificationPosted drops null and ongoing notifications. It then
 * fills title and text either from the notification extras or, when extras are not supported, by
 * splitting the ticker text at its first colon. A notification with no text, or with text equal to
 * "cling", is dropped. Otherwise the result is stored on SessionState and broadcast; the remaining
 * callbacks only log.
 */
package com.solravio.hela.notification;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.solravio.hela.util.LogUtil;
import com.tortavia.clingsdk.model.CallNotification;
import com.tortavia.clingsdk.systembroadcast.ClingSystemBroadcastService;
import com.tortavia.clingsdk.systembroadcast.SmsBroadcastUtil;
import com.tortavia.clingsdk.util.BleFeatures;
import com.tortavia.clingsdk.util.SessionState;

/**
 * Receives notifications posted by other apps and forwards their title and text
 * as a smart notification message.
 */
public class HelaNotificationListenerService extends NotificationListenerService {
    private static String logTag = "HelaNotificationListenerService";
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.trace(logTag);
        LogUtil.debug(logTag, "ClingNotificationListenerService onCreate.");
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        LogUtil.debug(logTag, "ClingNotificationListenerService onListenerConnected.");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        LogUtil.debug(logTag, "ClingNotificationListenerService onNotificationPosted.");
        if (sbn == null)
            return;

        // Used only in the log line of the ticker path.
        String pack = sbn.getPackageName();
        LogUtil.debug(logTag, "got notification from sbn: " + sbn.toString());
        // ignore on going notification
        if ((sbn.getNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0)
            return;

        Notification notificationObj = sbn.getNotification();
        if ( notificationObj == null )
            return;
        // The type is fixed to 4 for every forwarded notification; title and text start null and
        // stay null unless one of the branches below fills them.
        CallNotification sn = new CallNotification();
        sn.type = 4;
        String tickerMsg = null;


        // Extras carry separate title and text fields; without extras support only the single
        // ticker string is available, so it is split instead.
        if ( BleFeatures.isNotificationExtrasSupported()) {
            Bundle extras;
            extras = notificationObj.extras;
            if (extras != null) {
                    try {
                        CharSequence titleSeq = extras.getCharSequence(Notification.EXTRA_TITLE);
                        String title = titleSeq != null ? titleSeq.toString() : null;
                        String description = null;
                        if (extras.getCharSequence(Notification.EXTRA_TEXT) != null)
                            description = extras.getCharSequence(Notification.EXTRA_TEXT).toString();

                        // When the notification has text but no title, the text doubles as the
                        // title, e.g. text "Hi" gives title "Hi" and text "Hi".
                        if (title == null)
                            sn.title = description;
                        else
                            sn.title = title;
                        sn.text = description;
                        LogUtil.debug(logTag, "got notification: title(%s), text(%s)", title, description);
                    } catch (Exception e) {}
            }
        }
        else {
            if ( notificationObj.tickerText != null ) {
                tickerMsg = notificationObj.tickerText.toString();
                LogUtil.debug(logTag, "got notification from: " + pack + ", msg: " + tickerMsg);
                if (tickerMsg != null && tickerMsg.length() > 0) {
                    // Split at the first colon: "Ann: see you" gives title "Ann" and text " see
                    // you", with the leading space kept, while "Ann:" gives empty text, which is
                    // still sent. No colon, or a colon at index 0, leaves the whole ticker as the
                    // title with null text, which the text check below then drops.
                    int mi = tickerMsg.indexOf(':');
                    sn.text = null;
                    if (mi <= 0) {
                        sn.title = tickerMsg;
                    } else {
                        sn.title = tickerMsg.substring(0, mi);
                        if (tickerMsg.length() > mi)
                            sn.text = tickerMsg.substring(mi+1, tickerMsg.length());
                    }
                }
            }
        }

        if(sn.text ==null && sn.title == null){
            return;
        }

        // Text is required: a title-only result stops here, and so does text exactly equal to
        // "cling".
        if (sn.text == null || sn.text.equals("cling")){
            return;
        }
        // Stored on SessionState before the broadcast goes out.
        SessionState.getInstance().setCurrentDevice(sn);
        LogUtil.debug(logTag, "SNS: from(%s): %s", sn.title, sn.text);
        SmsBroadcastUtil.sendMessageBroadcast(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_SMS, sn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Removal is only logged; nothing is sent for a notification that goes away.
        LogUtil.debug(logTag, "remove notification from: " + sbn.getPackageName());
    }
}
