/*
 * Runs as an Android service that listens for incoming SMS and phone-state broadcasts and turns
 * each one into a CallNotification. It stores that notification as the SessionState current device
 * and forwards it as an app-local broadcast through SmsBroadcastUtil. The receiver is registered
 * in onCreate and unregistered in onDestroy, so events arrive while the service is alive. Call
 * handling is a small state machine that spans several broadcasts: the ringing flag and
 * incomingNumber carry what the ringing state saw into the later offhook or idle state, and that
 * decides between a missed-call broadcast and an offhook broadcast. Sender numbers are replaced by
 * contact names where AppUtils resolves them.
 */
package com.tortavia.clingsdk.systembroadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.tortavia.clingsdk.model.CallNotification;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.ClingBaseService;
import com.tortavia.clingsdk.util.Logger;
import com.tortavia.clingsdk.util.SessionState;
import com.tortavia.clingsdk.util.badge.BadgeUtil;

public final class ClingSystemBroadcastService extends ClingBaseService {
    private static String TAG = "ClingSystemBroadcastService";
    private String smsReceivedAction;
    private String phoneStateAction;
    /**
     * True from a ringing state that has a known number until the next offhook or idle state. An
     * idle state while it is still true means the call was never answered.
     */
    private boolean ringing;
    /**
     * Holds the caller's resolved display name from the ringing state, not the raw number. It is
     * cleared on every idle, and the missed-call notification copies it as its title.
     */
    private String incomingNumber;
    private final IBinder binder;
    /**
     * One receiver handles both the SMS action and the phone-state action, and it dispatches on
     * the intent's action.
     */
    protected final BroadcastReceiver phoneReceiver;
    /**
     * Action strings for the app-local broadcasts sent through SmsBroadcastUtil. In this class
     * only the SMS, missed-call, incoming-call and offhook actions are sent.
     */
    public static String ACTION_CLING_SN_MSG_SMS = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_SMS";
    public static String ACTION_CLING_SN_MSG_EMAIL = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_EMAIL";
    public static String ACTION_CLING_SN_MSG_NEWS = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_NEWS";
    public static String ACTION_CLING_SN_MSG_CALENDAR = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_CALENDAR";
    public static String ACTION_CLING_SN_MSG_LOCATION = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_LOCATION";
    public static String ACTION_CLING_SN_MSG_ENTERTAINMENT = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_ENTERTAINMENT";
    public static String ACTION_CLING_SN_MSG_FITNESS_HEALTH = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_FITNESS_HEALTH";
    public static String ACTION_CLING_SN_MSG_BUSSNESS_FINANCE = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_BUSSNESS_FINANCE";
    public static String ACTION_CLING_SN_MSG_VOICE_MAIL = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_VOICE_MAIL";
    public static String ACTION_CLING_SN_MSG_MISSED_CALL = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_MISSED_CALL";
    public static String ACTION_CLING_SN_MSG_INCOMING_CALL = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL";
    public static String ACTION_CLING_SN_MSG_INCOMING_CALL_OFFHOOK = "com.tortavia.cling.systemboradcast.ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL_OFFHOOK";

    /**
     * Sends a fixed SMS-type notification down the same path a real SMS takes, so listeners can be
     * exercised without a phone event. Type 4 matches the type the receiver uses for SMS.
     */
    public static void testSmsNotification() {
        CallNotification local_notification = new CallNotification();

        local_notification.type = 4;
        local_notification.title = resolveDisplayName("5550100");
        local_notification.text = "SOS";


        SessionState.getInstance().setCurrentDevice(local_notification);
        Logger.debug(TAG, "SNS Test: from(%s): %s", local_notification.title, local_notification.text);
        SmsBroadcastUtil.sendMessageBroadcast(ACTION_CLING_SN_MSG_SMS, local_notification);

    }

    /**
     * Returns the contact name when the lookup gives a non-empty name, the number itself
     * otherwise, and "unknown" for null. For example, a number with no saved contact comes back
     * unchanged.
     */
    private static String resolveDisplayName(String paramString) {
        if (paramString != null) {
            String local_displayName = AppUtils.getContactName(paramString);
            if ((local_displayName != null) && (local_displayName.length() > 0)) {
                return local_displayName;
            }
            return paramString;
        }
        return "unknown";
    }

    /**
     * Both actions share one filter, so a single receiver handles them; onCreate calls this.
     */
    void registerPhoneReceiver() {
        IntentFilter local_filter = new IntentFilter();
        local_filter.addAction(this.phoneStateAction);
        local_filter.addAction(this.smsReceivedAction);
        registerReceiver(this.phoneReceiver, local_filter);
    }

    /**
     * Must follow registerPhoneReceiver, because Android throws IllegalArgumentException when
     * unregistering a receiver that is not registered.
     */
    void unregisterPhoneReceiver() {
        unregisterReceiver(this.phoneReceiver);
    }

    /**
     * The receiver and binder are built here, so they exist before onCreate registers the
     * receiver.
     */
    public ClingSystemBroadcastService() {
        this.smsReceivedAction = "android.provider.Telephony.SMS_RECEIVED";
        this.phoneStateAction = "android.intent.action.PHONE_STATE";

        this.ringing = false;

        this.incomingNumber = null;


        this.binder = new LocalBinder();

        this.phoneReceiver = new BroadcastReceiver() {
            public void onReceive(Context paramContext, Intent paramIntent) {
                int i;
                if (paramIntent != null) {
                    i = 0;
                    String local_action = paramIntent.getAction();
                    Logger.debug(ClingSystemBroadcastService.TAG, "got system broadcast: " + local_action);

                    String broadcastAction;
                    CallNotification local_n;
                    broadcastAction = null;
                    // An SMS can arrive split into several PDUs. Each one is decoded, the title
                    // comes from the first sender that resolves, and the bodies are appended in
                    // order into one text.
                    if (local_action.equals(smsReceivedAction)) {
                        Bundle local_bundle = paramIntent.getExtras();
                        Object[] local_localObjects = (Object[]) (Object[]) local_bundle.get("pdus");
                        // Without PDUs there is nothing to report, so no notification is stored or
                        // sent.
                        if (local_localObjects == null) {
                            return;
                        }
                        local_n = new CallNotification();
                        local_n.type = 4;

                        // Starting from an empty string keeps the first concatenation from
                        // producing the text "null".
                        local_n.text = "";

                        SmsMessage[] local_localSmsMessages = new SmsMessage[local_localObjects.length];

                        for (i = 0; i < 0 + local_localObjects.length; i++) {
                            local_localSmsMessages[i] = SmsMessage.createFromPdu((byte[]) (byte[]) local_localObjects[i]);

                            // isEmpty covers both null and empty, so the first part sets the title
                            // and later parts keep it.
                            if (TextUtils.isEmpty(local_n.title)) {
                                local_n.title = resolveDisplayName(local_localSmsMessages[i].getOriginatingAddress());
                            }

                            CallNotification smsNotification = local_n;
                            smsNotification.text = (smsNotification.text + local_localSmsMessages[i].getMessageBody());
                        }

                        Logger.debug(ClingSystemBroadcastService.TAG, "SNS: from(%s): %s", new Object[]{local_n.title, local_n.text});

                        SessionState.getInstance().setCurrentDevice(local_n);
                        // The broadcast itself is sent after the if/else, on a path shared with
                        // the offhook case.
                        broadcastAction = ACTION_CLING_SN_MSG_SMS;
                    } else {
                        if (local_action.equals(phoneStateAction)) {
                            // The call state is read from TelephonyManager rather than from the
                            // intent; 0, 1 and 2 are the platform's idle, ringing and offhook
                            // states.
                            TelephonyManager local_telephony = (TelephonyManager) paramContext.getSystemService("phone");
                            CallNotification local_notification = new CallNotification();
                            switch (local_telephony.getCallState()) {
                                default:
                                    Logger.debug(ClingSystemBroadcastService.TAG, "got unknown phone state: " + local_telephony.getCallState());
                                    return;
                                case 0:
                                    Logger.debug(ClingSystemBroadcastService.TAG, "got phone idle");
                                    // If ringing is still set at idle, no offhook came in between,
                                    // so the call counts as missed. After an answered call the
                                    // flag was already cleared at offhook, and the else branch
                                    // sends an offhook broadcast with the stored notification
                                    // instead.
                                    if (ringing) {
                                        if (incomingNumber != null) {
                                            local_notification.type = 2;
                                            local_notification.text = CallNotification.MISSED_LABEL;
                                            local_notification.title = new String(incomingNumber);
                                            SessionState.getInstance().setCurrentDevice(local_notification);
                                            SmsBroadcastUtil.sendMessageBroadcast(ACTION_CLING_SN_MSG_MISSED_CALL, local_notification);
                                            BadgeUtil.clearBadge(getApplicationContext());
                                        }
                                        ringing = false;
                                    } else {
                                        SmsBroadcastUtil.sendMessageBroadcast(ACTION_CLING_SN_MSG_INCOMING_CALL_OFFHOOK, SessionState.getInstance().getCurrentDevice());
                                    }
                                    // Clearing the number on every idle keeps a later call from
                                    // reusing it.
                                    incomingNumber = null;
                                    return;
                                case 1:
                                    Logger.debug(ClingSystemBroadcastService.TAG, "got phone ringing");
                                    AppUtils.setCallAlertState(3);
                                    String local_strIncomingNum = paramIntent.getStringExtra("incoming_number");
                                    Log.d(ClingSystemBroadcastService.TAG, "onReceive: strIncomingNum" + local_strIncomingNum);
                                    // A ring without a number leaves ringing and incomingNumber
                                    // untouched and sends nothing.
                                    if ((local_strIncomingNum != null) && (local_strIncomingNum.length() > 0)) {
                                        incomingNumber = local_strIncomingNum;
                                        local_notification.type = 1;
                                        local_notification.text = CallNotification.INCOMING_LABEL;
                                        // The title is assigned below on this same object, so the
                                        // stored notification also ends up with the name.
                                        SessionState.getInstance().setCurrentDevice(local_notification);
                                        ringing = true;

                                        // Example: a ring from a number saved as a contact sets
                                        // incomingNumber to that contact's name, and a later
                                        // unanswered idle sends that name as the missed-call
                                        // title.
                                        incomingNumber = resolveDisplayName(incomingNumber);
                                        local_notification.title = incomingNumber;
                                        SmsBroadcastUtil.sendMessageBroadcast(ACTION_CLING_SN_MSG_INCOMING_CALL, local_notification);
                                    }
                                    return;
                                // State 2 has no body, so control leaves the switch and runs the
                                // offhook handling below.
                                case 2:
                            }
                            Logger.debug(ClingSystemBroadcastService.TAG, "got phone offhook");
                            // Answering clears ringing, so the idle that follows is not reported
                            // as missed.
                            if (ringing) {
                                ringing = false;
                                BadgeUtil.clearBadge(getApplicationContext());
                            }

                            broadcastAction = ACTION_CLING_SN_MSG_INCOMING_CALL_OFFHOOK;
                            // This is whatever was stored last, normally the incoming-call
                            // notification from the ringing state. If it is null, SmsBroadcastUtil
                            // sends the action without extras.
                            local_n = SessionState.getInstance().getCurrentDevice();
                        } else {
                            // Any other action is ignored.
                            return;
                        }
                    }
                    SmsBroadcastUtil.sendMessageBroadcast(broadcastAction, local_n);
                }
            }
        };
    }

    /**
     * Hands out the local binder, which has no methods of its own.
     */
    public IBinder onBind(Intent paramIntent) {
        return this.binder;
    }

    public void onCreate() {
        super.onCreate();

        Logger.enableTag(TAG);
        Logger.debug(TAG, "ClingSystemBroadcastService onCreate");

        // This registration pairs with the unregister in onDestroy.
        registerPhoneReceiver();
    }

    public void onDestroy() {
        // The receiver is unregistered first, so it stops handling broadcasts before the base
        // class teardown runs.
        unregisterPhoneReceiver();

        Logger.debug(TAG, "ClingSystemBroadcastService onDestroy");
        super.onDestroy();
    }

    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        Logger.debug(TAG, "ClingSystemBroadcastService onStartCommand");
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }

    public boolean onUnbind(Intent paramIntent) {
        return super.onUnbind(paramIntent);
    }

    /**
     * Empty binder: clients that bind get a handle but no access to the service instance.
     */
    public class LocalBinder extends Binder {
        public LocalBinder() {
        }
    }
}
