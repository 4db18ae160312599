/*
 * Public int fields with no behaviour, each 0 until filled. skinTempeature needs dividing by ten,
 * so 365 means 36.5 degrees.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * Today's totals as the device reports them; skinTempeature is in tenths of a degree.
 */
public class PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT {
    public int caloriesIdle;
    public int caloriesActive;
    public int distance;
    public int heartRate;
    public int sleepLightSeconds;
    public int sleepRemSeconds;
    public int sleepSoundSeconds;
    public int steps;
    public int skinTempeature;
    public int acttype;
    public int uv;
    public int bplp;
    public int bphp;
}
