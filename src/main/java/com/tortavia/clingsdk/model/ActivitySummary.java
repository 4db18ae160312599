/*
 * Holds the totals for one activity span (start and end time, sport type, steps, calories, sleep,
 * distance, heart rate, weather) and moves them between a positional constructor, a string-keyed
 * map and log text. loadFromMap pulls typed values out of a map through AppUtils and, for any
 * sport type other than 0, cuts the end time back to the last second of the start's day. toMap
 * writes the fields back as strings under keys that loadFromMap also reads. compareTo orders
 * summaries by start time and then end time, and the two text methods use SportsTypeNames and
 * DateUtil to render the record for logs.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.DateUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Natural order compares start time first and end time second; because of the raw
 * Comparable<Object> type, compareTo casts its argument and throws ClassCastException on anything
 * that is not an ActivitySummary.
 */
public class ActivitySummary implements Comparable<Object>{
    // start time
    public long startTime;
    // end time
    public long endTime;
    // summary hours
    public float totalHours;
    // sport type
    public int sportType;
    // total walking steps
    public int totalWSteps;
    // total running steps
    public int totalRSteps;
    // total steps
    public int totalSteps;
    // total wake up times
    public int wakeUpTimes;
    // total calories
    public float totalCalories;
    // average skin temperature
    public float avgSkinTemperature;
    // total sleep time
    public float totalSleepTime;
    // total distance
    public float totalDistance;
    // activity comment
    public String comment;
    // activity image url
    public String imageUrl;
    // GPS ID
    public int gpsId;
    // Summary uv index
    public int uvIndex;
    // Average heart rate
    public int avgHeartRate;
    // Extra data
    Map<String, String> extras;
    // Trail type
    public int trailType;
    // Weather
    public int weather;

    //High temperature
    public int highTemp;
    // Low temperature
    public int lowTemp;

    /**
     * Leaves every number at 0 and every string, and the extras map, at null until loadFromMap or
     * direct field writes fill them.
     */
    public ActivitySummary() {

    }

    /**
     * The hour count h arrives as a long and is widened to the float totalHours; weather, highTemp
     * and lowTemp have no parameter here and stay 0, and the map e is kept by reference as extras.
     */
    public ActivitySummary(long st, long et, long h, int spt, int ws, int rs, int stp, int wut, float tc,
                           float ast, float tst, float td, Map<String, String> e, String c, String img,
                           int uv, int ahr, int gpsId, int ttype) {
        startTime = st;
        endTime = et;
        totalHours = h;
        sportType = spt;
        totalWSteps = ws;
        totalRSteps = rs;
        totalSteps = stp;
        wakeUpTimes = wut;
        totalCalories = tc;
        avgSkinTemperature = ast;
        totalSleepTime = tst;
        totalDistance = td;
        extras = e;
        comment = c;
        imageUrl = img;
        uvIndex = uv;
        avgHeartRate = ahr;
        this.gpsId = gpsId;
        trailType = ttype;
    }

    /**
     * Same as the no-argument constructor followed by loadFromMap, so a null map yields an
     * all-default summary.
     */
    public ActivitySummary(Map<String, Object> m) {
        loadFromMap(m);
    }

    /**
     * Short log line: the start as date and minute, the end as a clock reading, and endTime minus
     * startTime as a duration, followed by the raw times and the average heart rate.
     */
    public String toSummaryString() {
        StringBuilder sb = new StringBuilder();
        String fmt = "TAM: miSporttype=%d(%s), (%s-%s), (%s), mfStartTime=%d, mfEndTime=%d, hr=%d";
        sb.append(String.format(Locale.US, fmt,
                sportType,
                SportsTypeNames.getSportsTypeName(sportType),
                DateUtil.formatDateTimeMinute(startTime),
                DateUtil.formatClock(endTime),
                DateUtil.formatDuration(endTime - startTime),
                startTime,
                endTime,
                avgHeartRate));
        return sb.toString();
    }

    /**
     * A null map is ignored and leaves every field as it was; otherwise each field is overwritten
     * from its lowercase key, and fields with no key here (totalHours, imageUrl, extras) are left
     * untouched.
     */
    public void loadFromMap(Map<String, Object> m) {
        if (m != null) {
            startTime = AppUtils.getLong(m, "starttime");
            endTime = AppUtils.getLong(m, "endtime");
            // sportType has to be read before the end-time check below, since type 0 is exempt
            // from the clamp.
            sportType = AppUtils.getInteger(m, "acttype");
            // clamp the end time to the last second of the start day
            if(sportType != 0 && endTime > DateUtil.getDayBeginTime(startTime)+86400L-1){
                // For a start inside a day beginning at D, an endTime of D + 90000 becomes D +
                // 86399, while D + 50000 is kept; the day begin is computed again here rather than
                // stored.
                endTime = DateUtil.getDayBeginTime(startTime)+86400L-1;
            }
            totalWSteps = AppUtils.getInteger(m, "totalwsteps");
            totalRSteps = AppUtils.getInteger(m, "totalrsteps");
            totalSteps = AppUtils.getInteger(m, "totalsteps");
            totalCalories = AppUtils.getInteger(m, "totalcalories");
            avgSkinTemperature = AppUtils.getFloat(m, "avgskintemperature");
            totalDistance = AppUtils.getInteger(m, "totaldistance");
            wakeUpTimes = AppUtils.getInteger(m, "wakeuptimes");
            totalSleepTime = AppUtils.getInteger(m, "totalsleeptime");
            comment = AppUtils.getString(m, "activitycomment");
            uvIndex = AppUtils.getInteger(m, "uv");
            avgHeartRate = AppUtils.getInteger(m, "avgheartrate");
            gpsId = AppUtils.getInteger(m, "gpsid");
            trailType = AppUtils.getInteger(m, "trailtype");
            weather = AppUtils.getInteger(m, "weather");
            highTemp = AppUtils.getInteger(m, "hightemp");
            lowTemp = AppUtils.getInteger(m, "lowtemp");
        }
    }

    /**
     * Every value goes in as a String, not a boxed number; times use String.valueOf and the rest
     * use Locale.US formatting, so digits do not change with the device locale.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("starttime", String.valueOf(startTime));
        map.put("endtime", String.valueOf(endTime));
        map.put("acttype", String.format(Locale.US, "%d", sportType));
        map.put("totalwsteps", String.format(Locale.US, "%d", totalWSteps));
        map.put("totalrsteps", String.format(Locale.US, "%d", totalRSteps));
        map.put("totalsteps", String.format(Locale.US, "%d", totalSteps));
        // %.0f rounds the float to a whole number, so 152.6 calories is stored as "153" and 152.4
        // as "152"; skin temperature, distance and sleep time below are rounded the same way.
        map.put("totalcalories", String.format(Locale.US, "%.0f", totalCalories));
        map.put("avgskintemperature", String.format(Locale.US, "%.0f", avgSkinTemperature));
        map.put("avgheartrate", String.format(Locale.US, "%d", avgHeartRate));
        map.put("totaldistance", String.format(Locale.US, "%.0f", totalDistance));
        map.put("wakeuptimes", String.format(Locale.US, "%d", wakeUpTimes));
        map.put("totalsleeptime", String.format(Locale.US, "%.0f", totalSleepTime));
        // The comment string goes in unchanged and may be null.
        map.put("activitycomment", comment);
        map.put("gpsid", String.format(Locale.US, "%d", gpsId));
        map.put("trailtype", String.format(Locale.US, "%d", trailType));
        map.put("weather", String.format(Locale.US, "%d", weather));
        map.put("hightemp", String.format(Locale.US, "%d", highTemp));
        map.put("lowtemp", String.format(Locale.US, "%d", lowTemp));
        return map;
    }

    /**
     * Example: start 100 and end 200 against start 100 and end 300 returns -1, and equal start and
     * end pairs return 0 whatever the other fields hold.
     */
    @Override
    public int compareTo(Object o) {
        ActivitySummary summ = (ActivitySummary) o;

        if(this.startTime > summ.startTime){
            return 1;
        }else if(this.startTime == summ.startTime){
            if(this.endTime > summ.endTime) {
                return 1;
            }else if(this.endTime == summ.endTime){
                return 0;
            }else {
                return - 1;
            }
        }


        // Reached only when this summary starts earlier than the other one.
        return -1;
    }

    /**
     * Fuller log dump of every field; unlike toSummaryString, its second bracket shows the
     * duration and not the end clock time, and an unset comment or imageUrl prints as "null".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String fmt = "TAM: miSporttype=%d(%s), (%s), (%s), mfStartTime=%d, mfEndTime=%d, " +
                "mfHours=%.3f, miTotalWSteps=%d, miTotalRSteps=%d, miTotalSteps=%d, miWakeUpTimes=%d, " +
                "mfTotalCalories=%.1f, mfAvgSkinTemperature=%.1f, mfTotalSleepTime=%.1f, " +
                "mfTotalDistance=%.1f, mstrActivityComment=%s, mstrImageURL=%s, miUV=%d, miAvgHr=%d," +
                "miGPSID=%d, mnTrailType=%d, mnWeatherType=%d, mnHighTemp=%d, mnLowTemp=%d";
        sb.append(String.format(Locale.US, fmt,
                sportType,
                SportsTypeNames.getSportsTypeName(sportType),
                DateUtil.formatDateTimeMinute(startTime),
                DateUtil.formatDuration(endTime - startTime),
                startTime,
                endTime,
                totalHours,
                totalWSteps,
                totalRSteps,
                totalSteps,
                wakeUpTimes,
                totalCalories,
                avgSkinTemperature,
                totalSleepTime,
                totalDistance,
                comment,
                imageUrl,
                uvIndex,
                avgHeartRate,
                gpsId,
                trailType,
                weather,
                highTemp,
                lowTemp));
        return sb.toString();
    }
}
