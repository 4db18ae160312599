package com.solravio.hela.model;

import com.solravio.hela.util.HelaCommonUtil;

import java.util.Map;

public class UserRankInfo {

    private final String  tag = UserRankInfo.class.getSimpleName();

    /**
     * integer The user ID
     */
    public int userId;

    /**
     * integer The user ranking
     */
    public int rank;

    /**
     *integer The map_totaldistance
     */
    public int totalDistance;

    /**
     * integer The map_totaltime
     */
    public int totalTime;

    /**
     * integer The map_totalcount
     */
    public int totalCount;

    /**
     * The activity summary parsed from the "map" entry.
     */
    public ActivitySummary activity;

    /**
     * construct function.
     *
     * @param map : the user rank map info.
     */
    public UserRankInfo(Map<String, Object> map) {

        parse(map);

    }

    /**
     * parse the datas.
     *
     * @param map : the datas map info.
     */
    public void parse(Map<String, Object> map) {

        if (map != null) {

            userId = HelaCommonUtil.getInt(map, "userid");
            rank = HelaCommonUtil.getInt(map, "rank");
            // Field names drop the "map_" prefix of their keys, e.g. totalDistance from
            // "map_totaldistance".
            totalDistance = HelaCommonUtil.getInt(map, "map_totaldistance");
            totalTime = HelaCommonUtil.getInt(map, "map_totaltime");
            totalCount = HelaCommonUtil.getInt(map, "map_totalcount");

            // The "map" value must be a Map or absent; any other type throws ClassCastException.
            // When absent, activity is still created, with default fields.
            Map<String, Object> activityMap = (Map<String, Object>) map.get("map");
            activity = new ActivitySummary(activityMap);

        }

    }

}
