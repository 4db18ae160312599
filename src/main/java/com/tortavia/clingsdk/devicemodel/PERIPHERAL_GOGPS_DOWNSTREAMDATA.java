/*
 * Holder of a single int, checksumsize, with no behaviour.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_DOWNSTREAMDATA {
    public int checksumsize;
}
