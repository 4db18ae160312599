/*
 * Parses a firmware update description from a map and stamps the moment it was parsed.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.DateUtil;
import java.util.Locale;
import java.util.Map;

public class FirmwareInfo {
    public String version;
    public String url;
    public String desc;
    public int size;
    public long fetchedTime;
    private final String tag = FirmwareInfo.class.getSimpleName();

    public FirmwareInfo() {
    }

    public FirmwareInfo(Map<String, Object> map) {
        fromMap(map);
    }

    public void fromMap(Map<String, Object> map) {
        // A null map leaves every field unchanged, including fetchedTime.
        if (map!=null) {
            version = AppUtils.getString(map, "version");
            url = AppUtils.getString(map, "url");
            desc = AppUtils.getString(map, "desc");
            size = AppUtils.getInteger(map, "size");
            // fetchedTime is the local clock in seconds at parse time, not a value from the map.
            fetchedTime = DateUtil.currentTimeSeconds();
        }
    }

    public String toString() {
        // Locale.US keeps the size digits ASCII; desc and fetchedTime are not printed.
        String ret = String.format(Locale.US, "Version: %s, Url: %s, size: %d", version, url,
                size);
        return ret;
    }
}
