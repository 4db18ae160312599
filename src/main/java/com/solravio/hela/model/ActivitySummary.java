/*
 * Holds one activity's start and end times, total calories, total distance and image, read from a
 * map under fixed lowercase keys through the HelaCommonUtil getters.
 */
package com.solravio.hela.model;

import com.solravio.hela.util.HelaCommonUtil;

import java.util.Map;

public class ActivitySummary {

    private final String tag = ActivitySummary.class.getSimpleName();

    public long startTime;
    public long endTime;
    public int calories;
    public int distance;

    /**
     * The activityimage
     */
    public String image;

    public ActivitySummary() {

    }

    /**
     * construct function.
     *
     * @param map: the activity summary map info.
     */
    public ActivitySummary(Map<String, Object> map) {

        parse(map);

    }

    /**
     * parse the datas.
     *
     * @param map: the datas map info.
     **/
    public void parse(Map<String, Object> map) {

        // A null map leaves every field as it was, which is zeros and a null image after the
        // no-argument constructor. A repeat call overwrites all five fields.
        if (map != null) {
            startTime = HelaCommonUtil.getLong(map, "starttime");
            endTime = HelaCommonUtil.getLong(map, "endtime");
            calories = HelaCommonUtil.getInt(map, "totalcalories");
            distance = HelaCommonUtil.getInt(map, "totaldistance");

            image = HelaCommonUtil.getString(map, "activityimage");

        }

    }

}
