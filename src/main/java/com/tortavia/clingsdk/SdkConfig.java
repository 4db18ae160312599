/*
 * Holds one mutable static, the run mode, which starts in normal app mode.
 */
package com.tortavia.clingsdk;

public final class SdkConfig {
    // 0: normal app mode; 2: no BLE watch loop (ClingBleService)
    public static int runMode = 0;

    private SdkConfig() {
    }
}
