/*
 * check normalizes the block in place. toString prints the timestamp both raw and as a date, then
 * both entries.
 */
package com.tortavia.clingsdk.devicemodel;

import com.tortavia.clingsdk.util.DateUtil;

/**
 * One GPS body block: a timestamp and two point entries.
 */
public class PERIPHERAL_GOGPS_UP_STREAM_BODY_V2 {
    public long timestamp;
    /**
     * Both entries exist from construction, so check and toString can index 0 and 1 without a null
     * test.
     */
    public PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2[] gpsdata = new PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2[] {
            new PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2(), new PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2()
    };

    /**
     * Masks the timestamp to 32 bits and normalizes both entries.
     */
    public void check() {
        // The mask reads the value as an unsigned 32-bit number: -1 becomes 4294967295.
        this.timestamp = this.timestamp & 0xFFFFFFFFL;
        for (PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2 entry : gpsdata) {
            entry.check();
        }
    }

    public String toString() {
        StringBuilder mSB = new StringBuilder();
        mSB.append(String.format("timestamp:%d(%s), ", timestamp, DateUtil.formatDateTimeSeconds(timestamp)));
        mSB.append("gpsdata:").append(gpsdata[0]).append(gpsdata[1]);
        return mSB.toString();
    }
}
