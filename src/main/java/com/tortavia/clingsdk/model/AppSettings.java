/*
 * trackingDelaySeconds is static and shared across the process. Each AppSettings carries its own
 * BleTracking, whose threshold starts at 60 seconds.
 */
package com.tortavia.clingsdk.model;

/**
 * Anti-loss tracking settings of the BLE watch loop, in seconds.
 */
public class AppSettings {
    // how far the tracking clock is pushed ahead while tracking is off
    public static long trackingDelaySeconds = 600;

    public BleTracking bleTracking = new BleTracking();

    public static class BleTracking {
        // how long the band may stay disconnected before tracking ends
        public long disconnectThreshold = 60;
    }
}
