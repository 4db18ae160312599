/*
 * Four int fields with no behaviour or range checks.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_PILL_REMINDER_CONTEXT {
    public int hour;
    public int minute;
    public int weekday;
    public int reminderId;
}
