/*
 * Fills version, url, time, size and desc from a map through the AppUtils getters, under keys of
 * the same names. A null map leaves all fields unset.
 */
package com.solravio.hela.model;

import com.tortavia.clingsdk.util.AppUtils;

import java.util.Map;

public class VersionInfo {

    private static final String TAG = "f";

    public String version;
    public String url;
    public float time;
    public long size;
    public String desc;

    public VersionInfo(Map<String, Object> map) {

        parse(map);

    }

    public void parse(Map<String, Object> map) {

        if (map != null) {

            url = AppUtils.getString(map, "url");
            version = AppUtils.getString(map, "version");
            time = AppUtils.getFloat(map, "time");
            size = AppUtils.getLong(map, "size");
            desc = AppUtils.getString(map, "desc");

        }

    }

}
