/*
 * Holds one day of health totals, blood-pressure readings and body-scale readings as public
 * fields, and moves them between a flat key map and this object. loadFromMap, also used by the map
 * constructor, reads the map and pulls BP and BS values from nested maps. toMap writes the same
 * key names back and adds the update time, timezone offset and the session's device id.
 * toUploadMap wraps that result with the session value for sending. hasData tells an empty day
 * from one with readings, and compareTo orders days by beginTime.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.DateUtil;
import com.tortavia.clingsdk.util.SessionState;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DailyHealthData implements Comparable<Object> {
   private static final String TAG = "q";
   /**
    * beginTime is passed through DateUtil.getDayBeginTime when loaded from a map, but assign
    * stores it as given; compareTo orders on it.
    */
   public long beginTime = 0L;
   /**
    * zoneBeginTime is filled only by loadFromMap and is not written by toMap.
    */
   public long zoneBeginTime = 0L;
   public double caloriesTotal = 0.0D;
   public int distanceTotal = 0;
   public int heartRate = 0;
   public int rstepTotal = 0;
   public int sleepTotal = 0;
   public int wstepTotal = 0;
   public int stepTotal = 0;
   public float skinTemperature = 0.0F;
   public int wakeupTimes = 0;
   public float sleepEfficiency = 0.0F;
   public double caloriesSport = 0.0D;
   public double caloriesMetabolism = 0.0D;
   public int sportsTimeTotal = 0;
   public int uvIndex = 0;
   public int activityCount = 0;
   public int rawIndex = -1;
   public int bpLow = 0;
   public int bpHigh = 0;
   public int bpHeartRate = 0;
   public long bpTime = 0L;
   public int bpCount = 0;
   public double weight = 0.0D;
   public double bodyFat = 0.0D;
   public int isManual = 0;
   public long bsTime = 0L;
   public int bsCount = 0;
   public String clingId;
   public double wristTemperature;
   public double spareC = 0.0D;
   public double spareD = 0.0D;
   public double spareE = 0.0D;

   public DailyHealthData() {
   }

   /**
    * Calories arrive as an int and assign widens them into the double field; zoneBeginTime keeps 0
    * because assign does not set it.
    */
   public DailyHealthData(long beginTime, int caloriesTotal, int distanceTotal, int heartRate, int rstepTotal, int sleepTotal, int wstepTotal, int stepTotal, float skinTemperature, int wakeupTimes, float sleepEfficiency, double caloriesSport, double caloriesMetabolism, int sportsTimeTotal, int activityCount, int uvIndex, int bpLow, int bpHigh, int bpHeartRate, long bpTime,
	   int bpCount, double weight, double bodyFat, int isManual, long bsTime, int bsCount, String clingId, double wristTemperature) {
      this.assign(beginTime, caloriesTotal, distanceTotal, heartRate, rstepTotal, sleepTotal, wstepTotal, stepTotal, skinTemperature, wakeupTimes, sleepEfficiency, caloriesSport, caloriesMetabolism, sportsTimeTotal, activityCount, uvIndex, bpLow, bpHigh, bpHeartRate, bpTime, bpCount, weight, bodyFat, isManual, bsTime, bsCount, clingId, wristTemperature);
   }

   /**
    * Delegates to loadFromMap, so the BP and BS fields stay 0 unless the map holds nested BP or BS
    * maps.
    */
   public DailyHealthData(Map<String, Object> map) {
      this.loadFromMap(map);
   }

   /**
    * Returns null when the session value is 0 or less, so callers must check the result before
    * sending it. Otherwise the toMap result goes under data, with type day and that value as
    * userid.
    */
   public Map<String, Object> toUploadMap() {
      int userId = SessionState.getInstance().getSettingValue();
      if (userId > 0) {
         HashMap<String, Object> request = new HashMap<>();
         request.put("userid", userId);
         request.put("type", "day");
         request.put("data", this.toMap());
         return request;
      } else {
         return null;
      }
   }

   /**
    * Copies every argument into its field without checks; caloriesTotal widens from int to double,
    * so 250 becomes 250.0.
    */
   public void assign(long beginTime, int caloriesTotal, int distanceTotal, int heartRate, int rstepTotal, int sleepTotal, int wstepTotal, int stepTotal, float skinTemperature, int wakeupTimes, float sleepEfficiency, double caloriesSport, double caloriesMetabolism, int sportsTimeTotal, int activityCount, int uvIndex, int bpLow, 
int bpHigh, int bpHeartRate, long bpTime, int bpCount, double weight, double bodyFat, int isManual, long bsTime, int bsCount, String clingId, double wristTemperature) {
      this.beginTime = beginTime;
      this.caloriesTotal = caloriesTotal;
      this.distanceTotal = distanceTotal;
      this.heartRate = heartRate;
      this.rstepTotal = rstepTotal;
      this.sleepTotal = sleepTotal;
      this.wstepTotal = wstepTotal;
      this.stepTotal = stepTotal;
      this.skinTemperature = skinTemperature;
      this.wakeupTimes = wakeupTimes;
      this.sleepEfficiency = sleepEfficiency;
      this.caloriesSport = caloriesSport;
      this.caloriesMetabolism = caloriesMetabolism;
      this.sportsTimeTotal = sportsTimeTotal;
      this.activityCount = activityCount;
      this.uvIndex = uvIndex;
      this.bpLow = bpLow;
      this.bpHigh = bpHigh;
      this.bpHeartRate = bpHeartRate;
      this.bpTime = bpTime;
      this.bpCount = bpCount;
      this.weight = weight;
      this.bodyFat = bodyFat;
      this.isManual = isManual;
      this.bsTime = bsTime;
      this.bsCount = bsCount;
      this.clingId = clingId;
      this.wristTemperature = wristTemperature;
   }

   public void loadFromMap(Map<String, Object> map) {
      this.beginTime = AppUtils.getLong(map, "beginTime");
      // Storing the result of DateUtil.getDayBeginTime means a map written by toMap and loaded
      // back passes through that method again.
      this.beginTime = DateUtil.getDayBeginTime(this.beginTime);
      this.caloriesTotal = AppUtils.getInteger(map, "caloriesTotal").intValue();
      this.distanceTotal = AppUtils.getInteger(map, "distanceTotal");
      this.heartRate = AppUtils.getInteger(map, "heartRate");
      this.rstepTotal = AppUtils.getInteger(map, "rstepTotal");
      this.sleepTotal = AppUtils.getInteger(map, "sleepTotal");
      this.wstepTotal = AppUtils.getInteger(map, "wstepTotal");
      this.stepTotal = AppUtils.getInteger(map, "stepTotal");
      this.skinTemperature = AppUtils.getFloat(map, "skinTemperature");
      this.wakeupTimes = AppUtils.getInteger(map, "wakeupTimes");
      this.sleepEfficiency = AppUtils.getFloat(map, "sleepEfficent");
      this.caloriesSport = AppUtils.getInteger(map, "caloriesSport").intValue();
      this.caloriesMetabolism = AppUtils.getInteger(map, "caloriesMetablism").intValue();
      this.sportsTimeTotal = AppUtils.getInteger(map, "sportsTimeTotal");
      // These keys differ from the field names: uv feeds uvIndex and actnm feeds activityCount.
      // toMap writes the same keys.
      this.uvIndex = AppUtils.getInteger(map, "uv");
      this.activityCount = AppUtils.getInteger(map, "actnm");
      this.zoneBeginTime = AppUtils.getLong(map, "zoneBeginTime");
      // BP is read only when it is a nested Map. If it is missing or of another type, the five BP
      // fields keep their current values, so an object loaded a second time keeps the earlier
      // readings.
      Object bp = map.get("BP");
      if (bp instanceof Map) {
         Map bpData = (Map)bp;
         this.bpLow = AppUtils.getInteger(bpData, "lbp");
         this.bpHigh = AppUtils.getInteger(bpData, "hbp");
         this.bpHeartRate = AppUtils.getInteger(bpData, "hr");
         this.bpTime = AppUtils.getLong(bpData, "time");
         this.bpCount = AppUtils.getInteger(bpData, "count");
      }

      // BS follows the same rule: a missing or non-Map BS leaves weight, body fat, the manual
      // flag, time and count unchanged.
      Object bs = map.get("BS");
      if (bs instanceof Map) {
         Map bsData = (Map)bs;
         this.weight = AppUtils.getDouble(bsData, "weight");
         this.bodyFat = AppUtils.getDouble(bsData, "bodyfat");
         this.isManual = AppUtils.getInteger(bsData, "ismanual");
         this.bsTime = AppUtils.getLong(bsData, "time");
         this.bsCount = AppUtils.getInteger(bsData, "count");
      }

      this.clingId = AppUtils.getString(map, "clingid");
      this.wristTemperature = AppUtils.getDouble(map, "wristTemperature");
   }

   public Map<String, Object> toMap() {
      // Builds a new map on each call, using the key names loadFromMap reads, so the output can be
      // loaded back.
      HashMap<String, Object> map = new HashMap<>();
      map.put("beginTime", this.beginTime);
      map.put("caloriesTotal", this.caloriesTotal);
      map.put("distanceTotal", this.distanceTotal);
      map.put("wstepTotal", this.wstepTotal);
      map.put("rstepTotal", this.rstepTotal);
      map.put("stepTotal", this.stepTotal);
      map.put("heartRate", this.heartRate);
      map.put("skinTemperature", this.skinTemperature);
      map.put("wristTemperature", this.wristTemperature);
      map.put("sleepTotal", this.sleepTotal);
      map.put("wakeupTimes", "0");
      map.put("sleepEfficent", "0");
      map.put("caloriesSport", this.caloriesSport);
      map.put("caloriesMetablism", this.caloriesMetabolism);
      map.put("sportsTimeTotal", this.sportsTimeTotal);
      map.put("actnm", this.activityCount);
      map.put("uv", this.uvIndex);
      // updatetime is the current time from DateUtil.currentTimeSeconds, written as a decimal
      // string rather than a number.
      map.put("updatetime", String.format("%d", DateUtil.currentTimeSeconds()));
      map.put("tz", DateUtil.getOffsetFromUtc8());
      // clingid is taken from the session's device info, not from this object's clingId field.
      map.put("clingid", SessionState.getInstance().getDeviceInfoContext().clingId);
      // BP and BS are written as nested maps of five entries each, in the shape loadFromMap
      // expects.
      HashMap bpMap = new HashMap(5);
      bpMap.put("lbp", this.bpLow);
      bpMap.put("hbp", this.bpHigh);
      bpMap.put("hr", this.bpHeartRate);
      bpMap.put("time", this.bpTime);
      bpMap.put("count", this.bpCount);
      map.put("BP", bpMap);
      HashMap bsMap = new HashMap(5);
      bsMap.put("weight", this.weight);
      bsMap.put("bodyfat", this.bodyFat);
      bsMap.put("ismanual", this.isManual);
      bsMap.put("time", this.bsTime);
      bsMap.put("count", this.bsCount);
      map.put("BS", bsMap);
      return map;
   }

   // true when the summed daily values are non-zero
   public boolean hasData() {
      // The fields are summed as a double. Blood-pressure, body-scale, sleepEfficiency and
      // activityCount values are left out, so a day holding only a BP reading counts as empty. For
      // example, stepTotal 1 with everything else 0 gives 1.0 > 0.01, which is true, while
      // skinTemperature 0.005 alone gives false.
      double sum = this.caloriesTotal + 0.0D + this.distanceTotal + this.heartRate + this.rstepTotal + this.sleepTotal + this.wstepTotal + this.stepTotal + this.skinTemperature + this.wristTemperature + this.wakeupTimes + this.caloriesSport + this.caloriesMetabolism + this.sportsTimeTotal + this.uvIndex;
      return sum > 0.01D;
   }

   @Override
   public int compareTo(Object other) {
      // The cast means comparing against any other type throws ClassCastException. Explicit
      // comparisons on the long beginTime avoid the overflow that casting a subtraction to int
      // could give, and equal begin times return 0.
      DailyHealthData data = (DailyHealthData)other;
      return this.beginTime > data.beginTime ? 1 : (this.beginTime < data.beginTime ? -1 : 0);
   }

   @Override
   public String toString() {
      // Locale.US fixes the decimal separator whatever the default locale is. The bphp label
      // carries bpHigh and bplp carries bpLow.
      return String.format(
         Locale.US,
         "day=%d, (%s), cal=%.3f, dist=%d, sleep=%d, step=%d, hr =%d, temp=%f, uv=%d, bphp=%d, bplp=%d, bphr=%d, bptime=%d, bpcount=%d, mdWeight=%.3f, mdBodyFat=%.3f, mnIsmanual=%d, mlTime=%d, mnCount=%d, mBodyTemp=%f",
         this.beginTime,
         DateUtil.formatDateTimeMinute(this.beginTime),
         this.caloriesTotal,
         this.distanceTotal,
         this.sleepTotal,
         this.stepTotal,
         this.heartRate,
         this.skinTemperature,
         this.uvIndex,
         this.bpHigh,
         this.bpLow,
         this.bpHeartRate,
         this.bpTime,
         this.bpCount,
         this.weight,
         this.bodyFat,
         this.isManual,
         this.bsTime,
         this.bsCount,
         this.wristTemperature
      );
   }
}
