/*
 * Turns a nested map of health-index results into public fields. load reads the top-level user id,
 * then takes scalar scores from the "detail" map and passes five of its sub-maps to the inner
 * detail classes. The no-argument constructor creates all five detail objects first, so load
 * normally refreshes them in place through their own load methods rather than building new ones.
 * Several scores fall back to older keys when the newer key yields zero or less. The inner classes
 * are non-static, so they can only be created through an outer instance, which is how this class
 * builds them.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.AppUtils;

import java.util.Map;

public class HealthIndexModel
{
    public int userId;

    public long time;
    public int level;
    public int gender;
    public int age;
    public int healthIndex;
    public int heartRate;
    public int temperature;
    public int sleep;
    public int steps;
    public int calories;

    public HeartRateDetail heartRateDetail = null;
    public TemperatureDetail temperatureDetail = null;
    public SleepDetail sleepDetail = null;
    public SpeedDetail speedDetail = null;
    public CycleDetail cycleDetail = null;

    public HealthIndexModel()
    {
        heartRateDetail = new HeartRateDetail();
        temperatureDetail = new TemperatureDetail();
        sleepDetail = new SleepDetail();
        speedDetail = new SpeedDetail();
        cycleDetail = new CycleDetail();
    }

    public HealthIndexModel(Map<String, Object> info)
    {
        this();
        load(info);
    }

    /**
     * Expects info to hold "userid" and a "detail" map, and reads every other key from that inner
     * map. The scalar fields are overwritten on every call. A detail object is only touched when
     * its sub-map is present, so a missing sub-map leaves the earlier values in place, except for
     * temperature (see below).
     */
    public void load(Map<String, Object> info)
    {
        userId = AppUtils.getInt(info, "userid");

        Map<String, Object> details = (Map<String, Object>)info.get("detail");
        time = AppUtils.getLong(details, "Time");
        level = AppUtils.getInt(details, "Level");
        gender = AppUtils.getInt(details, "Gender");
        age = AppUtils.getInt(details, "Age");

        // Prefers Index3, then Index2, then Index, moving on whenever the value read is zero or
        // less. With Index3 = 0, Index2 = 72 and Index = 65 the result is 72.
        healthIndex = AppUtils.getInt(details, "Index3");
        if (healthIndex <= 0) {
            healthIndex = AppUtils.getInt(details, "Index2");
            if (healthIndex <= 0) {
                healthIndex = AppUtils.getInt(details, "Index");
            }
        }
        heartRate = AppUtils.getInt(details, "Heart");
        // Temperature uses the same fallback: Temp2 when it is positive, otherwise Temp.
        temperature = AppUtils.getInt(details, "Temp2");
        if (temperature <= 0) {
            temperature = AppUtils.getInt(details, "Temp");
        }
        sleep = AppUtils.getInt(details, "Sleep");
        steps = AppUtils.getInt(details, "Step");
        calories = AppUtils.getInt(details, "Cal");

        Map<String, Object> map = null;
        map = (Map<String, Object>)details.get("HRD");
        // Reuses the existing HeartRateDetail, so its fields are updated in place. A new one is
        // built only if the public field was set to null elsewhere.
        if (map != null && map instanceof Map) {
            if (heartRateDetail == null) {
                heartRateDetail = new HeartRateDetail(map);
            } else {
                heartRateDetail.load(map);
            }
        }

        // TD2 is fetched as a plain Object and its type is checked before the cast.
        Object obs = details.get("TD2");
        if (obs != null && obs instanceof Map) {
            map = (Map<String, Object>) obs;
            if (map != null && map instanceof Map) {
                if (temperatureDetail == null) {
                    temperatureDetail = new TemperatureDetail(map);
                } else {
                    temperatureDetail.load(map);
                }
            }
        }else{
            // When TD2 is missing or is not a map, the temperature detail is replaced by a fresh
            // one with a zero average and all bins zero, so temperature data from an earlier load
            // is dropped. The other detail objects keep their old values in the same situation.
            temperatureDetail = new TemperatureDetail();
        }

        map = null;
        // Sleep, speed and cycle details follow the heart-rate pattern: they are updated in place
        // when their sub-map is present and left as they are otherwise.
        map = (Map<String, Object>)details.get("SLD");
        if (map != null && map instanceof Map) {
            if (sleepDetail == null) {
                sleepDetail = new SleepDetail(map);
            } else {
                sleepDetail.load(map);
            }
        }
        map = null;
        map = (Map<String, Object>)details.get("SPD");
        if (map != null && map instanceof Map) {
            if (speedDetail == null) {
                speedDetail = new SpeedDetail(map);
            } else {
                speedDetail.load(map);
            }
        }
        map = null;
        map = (Map<String, Object>)details.get("CD");
        if (map != null && map instanceof Map) {
            if (cycleDetail == null) {
                cycleDetail = new CycleDetail(map);
            } else {
                cycleDetail.load(map);
            }
        }
    }

    /**
     * Shows only the six headline scores. The detail objects, user id, time, level, gender and age
     * are left out.
     */
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("mnHealthIndex: " + this.healthIndex)
                .append(",mnIndexHeartrate: " + this.heartRate)
                .append(",mnIndexTemp: " + this.temperature)
                .append(",mnIndexSleep: " + this.sleep)
                .append(",mnIndexStep: " + this.steps)
                .append(",mnIndexCalories: " + this.calories);
        return sb.toString();
    }

    /**
     * 心率各维度数据
     */
    public class HeartRateDetail
    {
        public int sportHrIndex;

        public int restingHr;
        public int restingHrIndex;
        public int restingHrGrade;

        public int fatBurnHr;
        public int fatBurnHrIndex;
        public int fatBurnHrGrade;

        public int baseHr;
        public int baseHrIndex;
        public int baseHrGrade;

        public int sleepHr;
        public int sleepHrIndex;
        public int sleepHrGrade;

        public int maxHr;
        public int maxHrIndex;
        public int maxHrGrade;

        public HeartRateDetail()
        {
        }

        public HeartRateDetail(Map<String, Object> info)
        {
            load(info);
        }

        public void load(Map<String, Object> info)
        {
            if( info == null || !(info instanceof Map))
            {
                return ;
            }

            // 运动状态下心率维度数据

            sportHrIndex = AppUtils.getInt(info, "SPHRI");

            // 静息心率维度数据
            restingHr = AppUtils.getInt(info, "RHR");
            restingHrIndex = AppUtils.getInt(info, "RHRI");
            restingHrGrade = AppUtils.getInt(info, "RHRG");

            // 脂肪燃烧心率区间心率维度数据
            fatBurnHr = AppUtils.getInt(info, "FHRM");
            fatBurnHrIndex = AppUtils.getInt(info, "FHRI");
            fatBurnHrGrade = AppUtils.getInt(info, "FHRG");

            // 有氧代谢性运动心率区间心率维度数据
            baseHr = AppUtils.getInt(info, "BHRM");
            baseHrIndex = AppUtils.getInt(info, "BHRI");
            baseHrGrade = AppUtils.getInt(info, "BHRG");

            // 睡眠状态下心率维度数据
            sleepHr = AppUtils.getInt(info, "SHRM");
            sleepHrIndex = AppUtils.getInt(info, "SHRI");
            sleepHrGrade = AppUtils.getInt(info, "SHRG");

            maxHr = AppUtils.getInt(info, "MHRM");
            maxHrIndex = AppUtils.getInt(info, "MHRI");
            maxHrGrade = AppUtils.getInt(info, "MHRG");
        }
    }

    /**
     * 睡眠各维度数据
     */
    public class SleepDetail
    {
        // 当天睡眠时间
        public long sleepTime;

        // 目标睡眠时间
        public long sleepGoal;

        // 浅睡时间
        public long lightSleep;

        // 深睡时间
        public long deepSleep;

        public SleepDetail()
        {
        }

        public SleepDetail(Map<String, Object> info)
        {
            load(info);
        }

        /**
         * A null map returns and keeps the previous values. Otherwise all four durations are read
         * as longs and overwritten.
         */
        public void load(Map<String, Object> info)
        {
            if( info == null || !(info instanceof Map))
            {
                return ;
            }

            sleepTime = AppUtils.getLong(info, "SLT");
            sleepGoal = AppUtils.getLong(info,"SLG");
            lightSleep = AppUtils.getLong(info, "LSL");
            deepSleep = AppUtils.getLong(info,"DSL");
        }
    }

    /**
     * 体温各维度数据
     */
    public class TemperatureDetail
    {
        // 平均温度
        public float averageTemp;
        /**
         * tempLabels and tempBins are parallel arrays: bin j holds the value read under
         * tempLabels[j], so both must keep the same order and length. The 11 labels give 11 bins.
         */
        public final String[] tempLabels = {"TLt27H", "T27_28H", "T28_29H", "T29_30H", "T30_31H",
                                            "T31_34H", "T34_35H", "T35_36H", "T36_37H", "T37_38H", "TGt38H"};
        public final int tempLabelCount = tempLabels.length;
        public float[] tempBins;

        public TemperatureDetail()
        {
            tempBins = new float[tempLabelCount];
        }

        /**
         * Unlike the no-argument constructor, this one does not allocate tempBins up front. load
         * allocates it, so passing a null map leaves tempBins null.
         */
        public TemperatureDetail(Map<String, Object> info)
        {
            load(info);
        }

        public void load(Map<String, Object> info)
        {
            if( info == null || !(info instanceof Map))
            {
                return ;
            }

            averageTemp = AppUtils.getFloat(info, "AVGT");
            if(tempBins == null){
                tempBins = new float[tempLabelCount];
            }

            // Every bin is rewritten on each load. A label absent from the map therefore gets
            // whatever AppUtils.getFloat returns for it, not its previous value.
            for (int j = 0; j < tempLabelCount; j++) {
                tempBins[j] = AppUtils.getFloat(info,tempLabels[j]);
            }
        }
    }

    /**
     * 运动/速度各维度数据
     */
    public class SpeedDetail
    {
        // 步伐值
        public int speedPace;

        // 目标步伐值
        public int speedPaceGoal;

        public SpeedDetail()
        {
        }

        public SpeedDetail(Map<String, Object> info)
        {
            load(info);
        }

        /**
         * Reads SP and SPG into the two pace fields. A null map leaves both unchanged.
         */
        public void load(Map<String, Object> info)
        {
            if( info == null || !(info instanceof Map))
            {
                return ;
            }
            speedPace = AppUtils.getInt(info,"SP");
            speedPaceGoal = AppUtils.getInt(info,"SPG");
        }
    }

    /**
     * 生理周期各维度数据
     */
    public class CycleDetail
    {
        // 生理周期模式
        public int cycleMode;

        // 生理状态
        public int cycleStatus;

        // 生理阶段标志
        public int cycleStage;

        public CycleDetail()
        {
        }

        public CycleDetail(Map<String, Object> info)
        {
            load(info);
        }

        /**
         * Reads CM, CS and CSG into the cycle fields. A null map leaves all three unchanged.
         */
        public void load(Map<String, Object> info)
        {
            if( info == null || !(info instanceof Map))
            {
                return ;
            }
            cycleMode = AppUtils.getInt(info,"CM");
            cycleStatus = AppUtils.getInt(info,"CS");
            cycleStage = AppUtils.getInt(info,"CSG");
        }
    }
}
