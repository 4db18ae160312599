/*
 * Public-field record of one streamed sensor reading: an epoch plus temperature, step, calorie,
 * distance, sleep, heart-rate and other sensor values. The class has no logic beyond toString and
 * no setters, so callers write the fields directly.
 */
package com.tortavia.clingsdk.devicemodel;

public final class PERIPHERAL_STREAMING_DATA {
    public static final int SKINTEMP_MIN = 20;
    public static final int SKINTEMP_MAX = 43;

    public long epoch;
    public double skinTemperature;
    public int walking;
    public int running;
    public double calories;
    public double distance;
    public int sleepSeconds;
    public int sleepState;
    public int heartRate;
    public int skinTouch;
    public int bphp;
    public int bplp;
    public int voc;

    public int activity_data;
    public int acttype;
    public int uv;
    public int alcohol;
    public int newstate;
    public double wristtemp;
    public double bodytemp;
    public int entries;

    /**
     * Builds the text by repeated String concatenation. Integers use %d, skinTemperature,
     * wristtemp and bodytemp get one decimal, and calories and distance get three. bphp, bplp and
     * entries are not printed.
     */
    public String toString() {
        String str = "[";
        str += String.format("epoch:%d, ", epoch);
        str += String.format("skinTemperature:%.1f, ", skinTemperature);
        str += String.format("walking:%d, ", walking);
        str += String.format("running:%d, ", running);
        str += String.format("calories:%.3f, ", calories);
        str += String.format("distance:%.3f, ", distance);
        str += String.format("sleepSeconds:%d, ", sleepSeconds);
        str += String.format("sleepState:%d, ", sleepState);
        str += String.format("heartRate:%d, ", heartRate);
        str += String.format("skinTouch:%d, ", skinTouch);
        str += String.format("act_data:%d, ", activity_data);
        str += String.format("acttype:%d, ", acttype);
        str += String.format("uv:%d, ", uv);
        str += String.format("voc:%d, ", voc);
        str += String.format("alcohol:%d, ", alcohol);
        str += String.format("newstate:%d", newstate);
        str += "]";
		str += String.format("wristtemp:%.1f, ", wristtemp);
        str += String.format("bodytemp:%.1f, ", bodytemp);

        return str;
    }
}
