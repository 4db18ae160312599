/*
 * Holds one call notification and renders it for logging: toString always prints the type code and
 * adds title and text only when each is non-null and non-empty, while clingId and the static
 * labels are never printed.
 */
package com.tortavia.clingsdk.model;

import android.text.TextUtils;

public class CallNotification {
    static public String INCOMING_LABEL = "incoming call";
    static public String MISSED_LABEL = "missed call";
    static public String VOICE_LABEL = "voice call";

    public int type;
    private String tag = CallNotification.class.getSimpleName();
    public String title = null;
    public String text;
    public String clingId;

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append("type=" + type);
        if (!TextUtils.isEmpty(title))
            ret.append(", title=" + title);
        if (!TextUtils.isEmpty(text))
            ret.append(", text=" + text);
        return ret.toString();
    }
}
