/*
 * Public fields with an order by time of day and a one-line toString.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * A reminder or o'clock alarm; weekday is a bit mask (127 = every day). Reminders are identified
 * by hour and minute, which is also their natural order.
 */
public class PERIPHERAL_USER_REMINDER_CONTEXT implements Comparable<PERIPHERAL_USER_REMINDER_CONTEXT> {
    public int hour;
    public int minute;
    public int weekday;
    public String name;
    public boolean bRepeatDaily;
    public boolean isOclockAlarm;
    // On unless set otherwise, so reminders read from preferences stay active.
    public boolean isEnable = true;

    @Override
    public int compareTo(PERIPHERAL_USER_REMINDER_CONTEXT other) {
        // The key is minutes since midnight: 7:30 gives 450 and sorts before 8:05 at 485. Name and
        // weekday are ignored, so two reminders at the same time compare as equal, and a sorted
        // set keeps only one of them.
        return Integer.compare(hour * 60 + minute, other.hour * 60 + other.minute);
    }

    public String toString() {
        // Minutes are zero-padded and weekday is shown in hex: 7:05 every day prints as "[7:05,
        // ... weekday: 0x7f ...".
        return String.format("[%d:%02d, name: %s, weekday: 0x%x, repeatDaily: %b, oclock: %b, enable: %b]",
                hour, minute, name, weekday, bRepeatDaily, isOclockAlarm, isEnable);
    }
}
