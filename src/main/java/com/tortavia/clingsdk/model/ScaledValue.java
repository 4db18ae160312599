package com.tortavia.clingsdk.model;

/**
 * Model class to capture scalable float value
 */

public class ScaledValue {
    /**
     * Raw value stored with its scale; no scaling is applied here.
     */
    public float value;
    public int scale;
}
