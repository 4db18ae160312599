/*
 * Holds one Bluetooth LE scan hit: the device, its signal strength, the raw advertisement bytes
 * and a display name. All of these are filled through setters after construction.
 */
package com.tortavia.clingsdk.bleservice;

import android.bluetooth.BluetoothDevice;

public class ScannedDevice {
    private BluetoothDevice device;
    private int rssi;
    private byte[] advertisementData;
    private String deviceName;

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setAdvertisementData(byte[] scanRecord) {
        this.advertisementData = scanRecord;
    }

    /**
     * Compares using BluetoothDevice.equals, which matches on address. setDevice must be called
     * first, or this throws NullPointerException.
     */
    public boolean matchesDevice(BluetoothDevice device) {
        return this.device.equals(device);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public String toString() {
        // A name that was never set prints as "null".
        return "" + String.format("Device: %s, rssi: %d", this.deviceName, this.rssi);
    }
}
