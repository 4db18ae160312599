/*
 * Header record for a version-2 upstream track block, normalised by check after its raw fields are
 * set. setByModel and the copy constructor copy another header and then run check, so the copy is
 * normalised too.
 */
package com.tortavia.clingsdk.devicemodel;

import com.tortavia.clingsdk.util.DateUtil;

public class PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 {
    public int workoutType;
    public int blkIndex;
    public long timestamp;
    public double longitude;
    public double latitude;

    public PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2(){

    }

    public PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 model) {
        setByModel(model);
    }

    /**
     * Keeps the low 8 bits of workoutType and the low 16 bits of blkIndex, e.g. blkIndex 0x10005
     * becomes 5. Repeated calls change nothing further, because masked values stay masked and
     * converted coordinates are already below the threshold.
     */
    public void check(){
        this.workoutType = this.workoutType & 0xFF;
        this.blkIndex = this.blkIndex & 0xFFFF;
        this.timestamp = this.timestamp & 0xFFFFFFFF;

        // coordinates arrive as unsigned 32-bit values; map the upper half to negatives
        if (this.longitude > 2147483648.0f) this.longitude = -(4294967296.0f - this.longitude);
        // For example, a raw latitude of 4294967196 becomes -(4294967296 - 4294967196) = -100,
        // while values at or below 2147483648 are left as they are.
        if (this.latitude > 2147483648.0f) this.latitude = -(4294967296.0f - this.latitude);
    }

    public void setByModel(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 model) {
        this.workoutType = model.workoutType & 0xFF;
        this.blkIndex = model.blkIndex & 0xFFFF;
        this.timestamp = model.timestamp & 0xFFFFFFFF;
        this.longitude = model.longitude;
        this.latitude = model.latitude;
        this.check();
    }

    public String toString() {
        StringBuilder mSB = new StringBuilder();
        mSB.append(String.format("timestamp:%d(%s), ",timestamp, DateUtil.formatDateTimeSeconds(timestamp)));
        mSB.append(String.format(", workoutType:%d, ",workoutType));
        mSB.append(String.format("blkIndex:%d, ",blkIndex));
        mSB.append(String.format("longitude:%f, ",longitude));
        mSB.append(String.format("latitude:%f, ",latitude));
        return mSB.toString();
    }
}
