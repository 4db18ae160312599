/*
 * Single-method listener that receives one distance value as a float.
 */
package com.tortavia.clingsdk.callback;

public interface DistanceCallback {
    void onDistance(float distance);
}
