/*
 * Carries one sighting of a lost device, read from a server map with fromMap and written back with
 * toMap; the two use different key sets.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.AppUtils;
import java.util.HashMap;
import java.util.Map;

public class FoundDevice extends ClingAddressExtendedModel {
    private static final String TAG = "h";

    public int category;
    public int id = 0;
    public long foundTime = 0;

    public FoundDevice() {
    }

    public FoundDevice(Map<String, Object> map) {
        fromMap(map);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = null;
        // No map is produced unless startOffset, the "lostid", is positive; userid, lat and lng go
        // in only when above zero, so a negative coordinate is left out, and address goes in only
        // when non-empty.
        if (startOffset > 0) {
            map = new HashMap<>();
            map.put("lostid", startOffset);
            if (flags > 0) {
                map.put("userid", flags);
            }
            if (latitude > 0) {
                map.put("lat", latitude);
            }
            if (longitude > 0) {
                map.put("lng", longitude);
            }
            if (address != null && address.length() > 0) {
                map.put("address", address);
            }
        }
        return map;
    }

    public void fromMap(Map<String, Object> map) {
        // id and foundtime are read here but never written by toMap.
        id = AppUtils.getInteger(map, "id");
        foundTime = AppUtils.getLong(map, "foundtime");
        latitude = AppUtils.getDouble(map, "lat");
        longitude = AppUtils.getDouble(map, "lng");
        address = AppUtils.getString(map, "address");
        startOffset = AppUtils.getLong(map, "lostid");
        flags = AppUtils.getInteger(map, "userid");
        category = AppUtils.getInteger(map, "");
    }

}
