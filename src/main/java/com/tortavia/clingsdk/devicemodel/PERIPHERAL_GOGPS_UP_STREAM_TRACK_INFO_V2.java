/*
 * Public numeric fields with no behaviour; toString prints all five as plain integers inside one
 * pair of brackets.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * Summary of one GoGPS track; type is the workout type of the track's header.
 */
public class PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 {
    public long timestamp;
    public long totalTime;
    public long totalDistance;
    public long totalCal;
    public int type;

    public String toString() {
        return String.format("[timestamp:%d, totalTime:%d, totalDistance:%d, totalCal:%d, type:%d]",
                timestamp, totalTime, totalDistance, totalCal, type);
    }
}
