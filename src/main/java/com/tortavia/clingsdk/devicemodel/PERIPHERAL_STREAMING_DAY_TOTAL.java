/*
 * Holds one day's totals as public fields; calories, distance and skin temperature are doubles,
 * and the rest are ints.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * Day totals streamed by the device.
 */
public class PERIPHERAL_STREAMING_DAY_TOTAL {
    public long epoch;
    public double calories;
    public double distance;
    public int heartRate;
    public int sleepSeconds;
    public int steps;
    public double skinTemperature;
    public int acttype;
    public int uv;
    public int bplp;
    public int bphp;

    public String toString() {
        // String.format uses the default locale, so the decimal separator may be a comma. Calories
        // and distance show three decimals and skinTemperature one: 36.25 prints as "36.3".
        String str = "[";
        str += String.format("epoch:%d, ", epoch);
        str += String.format("calories:%.3f, ", calories);
        str += String.format("distance:%.3f, ", distance);
        str += String.format("heartRate:%d, ", heartRate);
        str += String.format("sleepSeconds:%d, ", sleepSeconds);
        str += String.format("steps:%d, ", steps);
        str += String.format("skinTemperature:%.1f, ", skinTemperature);
        str += String.format("acttype:%d, ", acttype);
        str += String.format("uv:%d, ", uv);
        str += String.format("bplp:%d, ", bplp);
        str += String.format("bphp:%d", bphp);
        str += "]";
        return str;
    }
}
