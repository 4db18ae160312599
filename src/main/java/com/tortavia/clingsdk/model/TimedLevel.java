/*
 * Pairs a time with a health level and index, built either from a HealthIndexModel or from a map.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.DateUtil;
import java.util.Map;

public class TimedLevel {
   public long time;
   public int level;
   public int index;

   public TimedLevel() {
   }

   public TimedLevel(HealthIndexModel healthIndexModel) {
      // A null model leaves time, level and index at 0.
      if (healthIndexModel != null) {
         this.time = DateUtil.getDayBeginTime(healthIndexModel.time);
         this.level = healthIndexModel.level;
         this.index = healthIndexModel.healthIndex;
      }
   }

   public TimedLevel(Map<String, Object> map) {
      this.loadFromMap(map);
   }

   public void loadFromMap(Map<String, Object> map) {
      // The map time is shifted by DateUtil.getOffsetFromUtc8(): for example, 1000 minus an offset
      // of 100 stores 900.
      this.time = AppUtils.getLong(map, "time") - DateUtil.getOffsetFromUtc8();
      this.level = AppUtils.getInteger(map, "level");
      this.index = AppUtils.getInteger(map, "index");
   }
}
