/*
 * Stores one location sample with its connection state and converts it to and from a server map.
 * userId and timezone are taken from SessionState and DateUtil when the object is built, and
 * readFromMap does not overwrite them.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.DateUtil;
import com.tortavia.clingsdk.util.SessionState;
import java.util.HashMap;
import java.util.Map;

public class LocationRecord extends ClingAddressModel {

    public int userId = SessionState.getInstance().getSettingValue();
    public boolean loaded;
    public long timezone = DateUtil.getOffsetFromUtc8();
    public String label = "Unknown";
    // state values, not referenced in this class
    private final int stateZero = 0;
    private final int stateOne = 1;
    private final int stateTwo = 2;
    private final int stateThree = 3;
    public LocationRecord() {
        loaded = false;
    }

    public LocationRecord(Map<String, Object> map) {
        // readFromMap sets loaded to true, so only records built empty start out unloaded.
        loaded = false;
        readFromMap(map);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("userid", userId);
        map.put("tz", timezone);
        map.put("time", timestamp);
        map.put("lng", longitude);
        map.put("lat", latitude);
        map.put("isconn", (connected ? 1 : 0));
        map.put("period", duration);
        // A null address is sent as "N/A"; durationServer is not written.
        String address = this.address != null?this.address:"N/A";
        map.put("address", address);
        return map;
    }

    public void readFromMap(Map<String, Object> map) {
        loaded = true;
        timestamp = AppUtils.getLong(map, "time");
        int isConnected = AppUtils.getInteger(map, "isconn");
        // isconn values 0 and 2 both mean disconnected; 1, 3 or any other value mean connected,
        // and toMap writes the state back as 1 or 0.
        connected = (isConnected != 0 && isConnected != 2);
        address = AppUtils.getString(map, "address");
        latitude = AppUtils.getDouble(map, "lat");
        longitude = AppUtils.getDouble(map, "lng");
        duration = AppUtils.getLong(map, "period");
        durationServer = AppUtils.getLong(map, "duration");
    }

    public String toString() {
        return this.toMap().toString();
    }
}
