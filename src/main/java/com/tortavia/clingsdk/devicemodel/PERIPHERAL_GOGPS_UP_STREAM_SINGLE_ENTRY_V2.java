/*
 * One entry of a version-2 track block, holding a second index, a heart rate and latitude and
 * longitude deltas. check trims each field to 8 or 16 bits and turns the upper half of the delta
 * range negative. setByModel and the copy constructor copy another entry and then call check.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2 {
    public int secIndex;
    public int heartrate;
    public int latDelta;
    public int lonDelta;

    public PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2() {
    }

    public PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2(PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2 model) {
        setByModel(model);
    }

    /**
     * heartrate keeps its low 8 bits and the other three fields keep their low 16, so secIndex
     * 70000 becomes 70000 - 65536 = 4464.
     */
    public void check(){
        this.secIndex = this.secIndex & 0xFFFF;
        this.heartrate = this.heartrate & 0xFF;
        this.latDelta = this.latDelta & 0xFFFF;
        this.lonDelta = this.lonDelta & 0xFFFF;

        // deltas arrive as unsigned 16-bit values; map the upper half to negatives
        if (this.latDelta > (1<<15)) this.latDelta -= (1<<16);
        // For example, 0xFFFF (65535) becomes -1 and 0xFFF0 becomes -16, while 32768 and below
        // stay positive.
        if (this.lonDelta > (1<<15)) this.lonDelta -= (1<<16);
    }

    public void setByModel(PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2 model) {
        this.heartrate = model.heartrate & 0xFF;
        this.secIndex = model.secIndex & 0xFFFF;
        this.latDelta = model.latDelta & 0xFFFF;
        this.lonDelta = model.lonDelta & 0xFFFF;
        this.check();
    }

    public String toString() {
        StringBuilder mSB = new StringBuilder();
        mSB.append("[");
        mSB.append(String.format("secIndex:%d, ",secIndex));
        mSB.append(String.format("heartrate:%d, ",heartrate));
        mSB.append(String.format("latDelta:%d, ",latDelta));
        mSB.append(String.format("lonDelta:%d",lonDelta));
        mSB.append("]");
        return mSB.toString();
    }
}
