/*
 * Mutable record of a device's identity strings, counters and MAC bytes, filled in field by field
 * by its users. setDevInfo copies another instance into this one, and toString renders the fields
 * for logs; neither checks the values.
 */
package com.tortavia.clingsdk.devicemodel;

public final class PERIPHERAL_DEVICE_INFO_CONTEXT {
    public String touchVersion;
    public String softwareVersion;
    public String radioVersion;
    public String clingId;
    public String modelNumber;
    public int batteryLevel = 0;
    public int memoryAvailable = 0;
    public int fileAvailable = 0;
    public int bondUserID = 0;
    public int bondEpoch = 0;
    public int resetCount = 0;
    public int clkfaceIndex0 = 0;
    public int clkfaceIndex1 = 0;
    /**
     * This is the only counter that starts at 1 rather than 0 before any copy.
     */
    public int gpsBlockCnt = 1;
    public int minuteFileNum = 0;
    public byte[] mac;
    public int valid_mac;

    /**
     * Copies every field except mac and valid_mac, which keep this instance's values. Each of the
     * five source strings must be non-null, because new String(String) throws NullPointerException
     * on null. The copies are new String objects with equal content.
     */
    public void setDevInfo(PERIPHERAL_DEVICE_INFO_CONTEXT devInfo) {
        this.touchVersion = new String(devInfo.touchVersion);
        this.softwareVersion = new String(devInfo.softwareVersion);
        this.radioVersion = new String(devInfo.radioVersion);
        this.clingId = new String(devInfo.clingId);
        this.modelNumber = new String(devInfo.modelNumber);

        this.batteryLevel = devInfo.batteryLevel;
        this.memoryAvailable = devInfo.memoryAvailable;
        this.fileAvailable = devInfo.fileAvailable;
        this.bondUserID = devInfo.bondUserID;
        this.bondEpoch = devInfo.bondEpoch;
        this.resetCount = devInfo.resetCount;
        this.clkfaceIndex0 = devInfo.clkfaceIndex0;
        this.clkfaceIndex1 = devInfo.clkfaceIndex1;
        this.gpsBlockCnt = devInfo.gpsBlockCnt;
        this.minuteFileNum = devInfo.minuteFileNum;
    }

    /**
     * Builds a bracketed, comma-separated list such as [touchVersion: x, softwareVersion: y, ...].
     * gpsBlockCnt, mac and valid_mac are left out, and a null string prints as null.
     */
    public String toString() {
        String str = "[";
        str += String.format("touchVersion: " + this.touchVersion);
        str += String.format(", softwareVersion: " + this.softwareVersion);
        str += String.format(", radioVersion: " + this.radioVersion);
        str += String.format(", clingId: " + this.clingId);
        str += String.format(", modelNumber: " + this.modelNumber);
        str += String.format(", batteryLevel: " + this.batteryLevel);
        str += String.format(", memoryAvailable: " + this.memoryAvailable);
        str += String.format(", fileAvailable: " + this.fileAvailable);
        str += String.format(", minuteFileNum: " + this.minuteFileNum);
        str += String.format(", bondUserID: " + this.bondUserID);
        str += String.format(", bondEpoch: " + this.bondEpoch);
        str += String.format(", resetCount: " + this.resetCount);
        str += String.format(", clkfaceIndex0: " + this.clkfaceIndex0);
        str += String.format(", clkfaceIndex1: " + this.clkfaceIndex1);
        str += "]";
        return str;
    }
}
