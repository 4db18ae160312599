/*
 * Parses a server's location answer: an IP, whether it is in China, country, province and city,
 * plus an optional suggested server parsed into the inner SuggestServer.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.AppUtils;
import java.util.Map;

public class ServerInfo {
    /**
     * An inner, non-static class, so each instance needs an enclosing ServerInfo; fromMap creates
     * it that way.
     */
    public class SuggestServer {
        public boolean https;
        public String domain;
        public String ip;

        public SuggestServer(Map<String, Object> map) {
            fromMap(map);
        }

        public void fromMap(Map<String, Object> map) {
            if (map!=null) {
                // Only an ishttps value of exactly 1 selects HTTPS; a null map leaves the fields
                // at their defaults.
                https = AppUtils.getInteger(map, "ishttps") == 1;
                domain = AppUtils.getString(map, "domain");
                ip = AppUtils.getString(map, "ip");
            }
        }
    }

    public String ip;
    public boolean inChina;
    public String country;
    public String province;
    public String city;
    public SuggestServer suggestServer;

    public ServerInfo(Map<String, Object> map) {
        fromMap(map);
    }

    public void fromMap(Map<String, Object> map) {
        // A null or empty map changes nothing; without a "suggest_server" entry, an earlier
        // suggestServer is kept.
        if (map!=null&& map.size()>0) {
            ip = AppUtils.getString(map, "ip");
            inChina = (AppUtils.getInteger(map, "ischina") == 1);
            country = AppUtils.getString(map, "country");
            province = AppUtils.getString(map, "province");
            city = AppUtils.getString(map, "city");
            Map<String, Object> mapServer = AppUtils.getMap(map, "suggest_server");
            if (null!= mapServer) {
                suggestServer = new SuggestServer(mapServer);
            }
        }
    }
}
