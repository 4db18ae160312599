/*
 * Pairs a value and a total with a millisecond timestamp.
 */
package com.tortavia.clingsdk.model;

public class ValueStamp {
    public long timestampMs;
    public int value;
    public int total;
}
