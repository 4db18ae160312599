package com.solravio.hela.model;

import com.solravio.hela.util.HelaCommonUtil;
import com.tortavia.clingsdk.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Wraps one response map. retData may arrive as a single map or as a list, of which only the first
 * element is kept.
 */
public class WeatherResponse {

    /**
     * error number.
     */
    public int errNum = -1;

    /**
     * error message.
     */
    public String retMsg;

    /**
     * array of weather datas.
     */
    public AirQualityInfo retData;

    /**
     * A null map leaves errNum at -1 and retData null.
     */
    public WeatherResponse(Map<String, Object> map) {

        parse(map);

    }

    /**
     * get datas time.datetimestring(UTC format): " yyyy-MM-dd'T'HH:mm:ss'Z' ", in seconds (unix timestamp).
     * @param datetimestring   : the datetimestring.
     * @return datetimestring time value.
     */
    public static long parseTime(String datetimestring) {
        // Returns 0 for a null string.
        long milliseconds = 0;

        if (null != datetimestring) {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date datetime = DateUtil.parseDate(datetimestring, sdf);
            cal.setTime(datetime);
            // Integer division drops the milliseconds: 1,500 ms gives 1 s.
            milliseconds = cal.getTimeInMillis() / 1000; // change millisecond to unix timestamp.

        }
        return milliseconds;
    }

    /**
     * get datas time.datetimestring(UTC format): " yyyy-MM-dd'T'HH:mm:ss'Z' ", in seconds (unix timestamp).
     * @return time value.
     */
    public long getTime() {
        // 0 when no data or no time was received.
        if (retData != null && retData.time != null) {
            return parseTime(retData.time);
        }
        return 0;
    }

    /**
     * parse the weather data from the map.
     * @param map: the weather datas map info.
     */
    public void parse(Map<String, Object> map) {

        if (map != null) {

            errNum = HelaCommonUtil.getInt(map, "errNum");
            retMsg = HelaCommonUtil.getString(map, "retMsg");
            Object retData_list = map.get("retData");
            if (retData_list != null) {

                // Other value types, including List types that are not ArrayList, leave retData
                // null.
                if (retData_list instanceof Map) {
                    Map<String,Object> fieldMap = (Map<String,Object>)HelaCommonUtil.convert(retData_list);
                    AirQualityInfo info = new AirQualityInfo(fieldMap);
                    retData = info;
                } else if (retData_list instanceof ArrayList) {
                    ArrayList<Map<String,Object>> retData_array = (ArrayList<Map<String,Object>>)HelaCommonUtil.convert(retData_list);
                    // An empty list leaves retData null; elements after the first are ignored.
                    if (retData_array != null && retData_array.size() > 0) {
                        Map<String,Object> fieldMap = (Map<String,Object>)retData_array.get(0);
                        AirQualityInfo info = new AirQualityInfo(fieldMap);
                        retData = info;
                    }
                }
            }

        }

    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("errNum" + ":" + errNum);
        sb.append(", ");
        sb.append("retMsg" + ":" +retMsg);

        // retData is left out of the text when absent.
        if (retData != null) {
            sb.append(", ");
            sb.append("retData" + ":" +retData.toString());
        }
        sb.append("}");

        return sb.toString();
    }

    /**
     * define the air quality status.
     */
    public class AirQualityInfo {

        /**
         *city：The city name.
        time:datetime(UTC),yyyy-MM-dd'T'HH:mm:ss'Z'.
        aqi:The air quality index.
        level:The air quality level.
        core:The detail information.
         */

        /**
         * city name.
         */
        public String city;

        /**
         * time.
         */
        public String time;

        /**
         * air quality index.
         */
        public int aqi = -1;

        /**
         * air quality level.
         */
        public String level;

        /**
         * the detail information.
         */
        public String core;

        /**
         * construct function.
         * @param map: the info map.
         */
        public AirQualityInfo(Map<String, Object> map) {

            // Being a non-static inner class, this needs an enclosing WeatherResponse instance.
            parse(map);

        }

        /**
         * parse the datas.
         * @param map: the datas map info.
         */
        public void parse(Map<String, Object> map) {

            // A null map keeps aqi at -1 and the strings null.
            if (map != null) {

                city = HelaCommonUtil.getString(map, "city");
                time = HelaCommonUtil.getString(map, "time");
                aqi = HelaCommonUtil.getInt(map, "aqi");
                level = HelaCommonUtil.getString(map, "level");
                core = HelaCommonUtil.getString(map, "core");
            }

        }

        @Override
        public String toString() {
            String res = "{city:" + city;
            res += ", time:" + time;
            res += ", aqi:" + aqi;
            res += ", level:" + level;
            res += ", core:" + core;
            res += "}";
            return res;
        }

    }


}
