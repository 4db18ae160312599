/*
 * A start and end time with optional label and detail text.
 */
package com.tortavia.clingsdk.model;

public class TimeSpan {
    public long startTime;
    public long endTime;
    public String label = null;
    public String detail = null;
}
