/*
 * Orders MinuteData ascending by timestamp using comparisons rather than subtraction, which cannot
 * overflow; the raw compare casts both arguments, so any other type throws ClassCastException.
 */
package com.tortavia.clingsdk.util;

import com.tortavia.clingsdk.model.MinuteData;

import java.util.Comparator;

public class MinuteDataComparator implements Comparator {
    public int compareMinutes(MinuteData o1, MinuteData o2) {
        if (o1.timestamp > o2.timestamp) {
            return 1;
        }
        return o1.timestamp < o2.timestamp ? -1 : 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareMinutes((MinuteData)o1, (MinuteData)o2);
    }
}
