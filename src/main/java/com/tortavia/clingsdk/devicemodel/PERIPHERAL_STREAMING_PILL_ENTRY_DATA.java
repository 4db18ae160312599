/*
 * Pairs a reminder id with its timestamp; toString prints both, plus the timestamp formatted to
 * the minute by DateUtil.
 */
package com.tortavia.clingsdk.devicemodel;

import com.tortavia.clingsdk.util.DateUtil;

public class PERIPHERAL_STREAMING_PILL_ENTRY_DATA {

    public int reminderId;
    public long timestamp;
    public String toString() {

        String mSB=new String();
        mSB += "reminderId="+reminderId;
        mSB += ", timestamp="+timestamp+","+DateUtil.formatDateTimeMinute(timestamp);
        return  mSB;
    }
}
