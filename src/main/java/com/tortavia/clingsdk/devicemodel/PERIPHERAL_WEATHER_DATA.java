/*
 * Five int fields with no behaviour; nothing here checks that month or day is in range.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * One day of forecast for the band; temperatures in degrees Celsius, month 1 to 12.
 */
public class PERIPHERAL_WEATHER_DATA {
    public int type;
    public int temperature_high;
    public int temperature_low;
    public int day;
    public int month;
}
