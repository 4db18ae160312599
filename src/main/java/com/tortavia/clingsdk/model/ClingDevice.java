/*
 * Builds a device record from a server map, storing its keys in fields inherited from
 * ClingAddressExtendedModel, deriving a display name from the id, and turning each "founds" entry
 * into a FoundDevice.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.Logger;
import java.util.ArrayList;
import java.util.Map;

public class ClingDevice extends ClingAddressExtendedModel {
    private static final String TAG = "k";
    public String note;
    public ArrayList<FoundDevice> foundDevices;

    public ClingDevice() {
    }

    public ClingDevice(Map<String, Object> map) {
        fromMap(map);
    }

    /**
     * Keys land on fields as named: "clingid" in status, "losttime" in endOffset, "lostid" in
     * startOffset, "mac" in label, "userid" in flags, "status" in typeCode; remark is derived from
     * status, so it must be set after status is read.
     */
    public void fromMap(Map<String, Object> map) {
        status = AppUtils.getString(map, "clingid");
        endOffset = AppUtils.getLong(map, "losttime");
        startOffset = AppUtils.getLong(map, "lostid");
        label = AppUtils.getString(map, "mac");
        flags = AppUtils.getInteger(map, "userid");
        typeCode = AppUtils.getInteger(map, "status");
        remark = AppUtils.getDeviceName(status);
        Logger.debug(TAG,"mstrDeviceName is " + remark);
        note = AppUtils.getString(map, "");
        ArrayList<Map<String, Object>> devs = AppUtils.getMapList(map, "founds");
        if (null!=devs&& devs.size()>0) {
            // The list is created on first use and only appended to, so a second fromMap on the
            // same object repeats entries; with no "founds" the list keeps its previous value,
            // which is null on a fresh object.
            if (null==foundDevices) {
                foundDevices = new ArrayList<>();
            }
            for (Map<String, Object> devMap : devs) {
                FoundDevice dev = new FoundDevice(devMap);
                foundDevices.add(dev);
            }
        }
    }

    public String toString() {
        String text = "{clingid:" + status;
        text += ", losttime:" + endOffset;
        text += ", lostid:" + startOffset;
        text += ", mac:" + label;
        text += ", userid:" + flags;
        text += "}";
        return text;
    }
}
