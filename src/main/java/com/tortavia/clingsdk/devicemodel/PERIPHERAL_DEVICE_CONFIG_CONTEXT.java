/*
 * Carries one full set of band settings as public fields, filled by the caller. Nothing here
 * checks ranges or keeps the fields consistent with each other. toString gives a compact one-line
 * summary for logs.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * Device settings sent to the band; intervals are in milliseconds.
 */
public class PERIPHERAL_DEVICE_CONFIG_CONTEXT {
    public int PPGDayIntervalMilliSec;
    public int PPGNightIntervalMilliSec;
    public int SkinTempDayIntervalMilliSec;
    public int SkinTempNightIntervalMilliSec;
    public boolean bUIScreenActivateWristFlip;
    public boolean bUIScreenActivatePressHold1s;
    public boolean bUIScreenActivatePressHold3s;
    public boolean bUIScreenTapping;
    public boolean bUINavigationTapping;
    public boolean bUINavigationWristShaking;
    public int idleAlertTimeInMinutes;
    public int idleAlertTimeStart;
    public int idleAlertTimeEnd;
    public int screenOnTimeGeneral;
    public int screenOnTimeHeartRate;
    public int sleepSensitivity;
    public int stepSensitivity;
    public boolean bReminderOffWeekends;
    public int vocSampleRate;
    public int alcoholSensitivity;
    public String cityname;
    public int cityname_len;
    public int hrbroadcast;

    /**
     * Labels are shortened and grouped; booleans print as true or false, and a null cityname
     * prints as "null".
     */
    public String toString() {
        StringBuilder mSB = new StringBuilder();
        mSB.append("[");
        mSB.append(String.format("PPGDay:%d, PPGNight:%d, ", PPGDayIntervalMilliSec, PPGNightIntervalMilliSec));
        mSB.append(String.format("skinDay:%d, skinNight:%d, ", SkinTempDayIntervalMilliSec, SkinTempNightIntervalMilliSec));
        mSB.append(String.format("wristFlip:%b, hold1s:%b, hold3s:%b, ", bUIScreenActivateWristFlip, bUIScreenActivatePressHold1s, bUIScreenActivatePressHold3s));
        mSB.append(String.format("tap:%b, navTap:%b, navShake:%b, ", bUIScreenTapping, bUINavigationTapping, bUINavigationWristShaking));
        // Prints the idle alert minutes, then the start and end in brackets, such as
        // "idleAlert:60(9-18)".
        mSB.append(String.format("idleAlert:%d(%d-%d), ", idleAlertTimeInMinutes, idleAlertTimeStart, idleAlertTimeEnd));
        mSB.append(String.format("screenOn:%d/%d, ", screenOnTimeGeneral, screenOnTimeHeartRate));
        mSB.append(String.format("sleepSens:%d, stepSens:%d, offWeekends:%b, ", sleepSensitivity, stepSensitivity, bReminderOffWeekends));
        mSB.append(String.format("voc:%d, alcohol:%d, ", vocSampleRate, alcoholSensitivity));
        // cityname_len is set on its own and printed as stored; nothing here keeps it equal to
        // cityname.length().
        mSB.append(String.format("cityname:%s(%d), hrbroadcast:%d", cityname, cityname_len, hrbroadcast));
        mSB.append("]");
        return mSB.toString();
    }
}
