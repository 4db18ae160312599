/*
 * One minute of tracker readings: step counts, distance, sleep state, calories, temperatures,
 * heart rate, wear state and extra sensor values. A record is filled from a
 * PERIPHERAL_STREAMING_DATA sample, from a short-key map through loadFromMap, or from a Parcel
 * through CREATOR, and leaves again through toMap, writeToParcel or the two text formats. The
 * Parcel writer and reader must keep the same field order, since each value is read back by
 * position. compareTo sorts minutes by timestamp, and MinuteDataRunStepsComparator gives a second
 * order by how far runSteps is from 172.
 */
package com.tortavia.clingsdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.DateUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is defined for each minute's steps count/sleep state.
 *
 */
public class MinuteData implements Parcelable, Comparable {

    // data version
    public String dataVersion;
    // minute time stamp
    public long timestamp;
    // counting steps (walking)
    public int walkSteps;
    // counting steps (running)
    public int runSteps;
    // counting distance
    public int distance;
    // sleep status
    public int sleepState;
    // time of sleep
    public int sleepSeconds;
    // count of aggregated minute data
    public int count = 0;
    // calories of movement
    public double calories = 0;
    // start time
    public long startTime;
    // end time
    public long endTime;
    // skin temperature
    public double skinTemperature;
    // heart rate
    public int heartRate;
    // whether the device is worn
    public int isWear;
    // skin touch
    public int skinTouch;
    // activity type
    public int activityType;
    // activity data
    public int activityData;
    // UV index
    public int uvIndex;
    // VOC index
    public int vocIndex;
    // alcohol
    public int alcohol;
    // blood pressure high level
    public int bloodPressureHigh;
    // blood pressure low level
    public int bloodPressureLow;
    // body temperature
    public double bodyTemperature;

    /**
     * All fields keep their defaults (0, and null for dataVersion); the Parcel reader starts from
     * this constructor and fills fields afterwards.
     */
    public MinuteData() {

    }

    /**
     * Tags the record as "v2.0" and copies each argument in; note that sleepTime comes before
     * sleepStatus and maps to sleepSeconds, dataPoints maps to count, and startTime and endTime
     * are not set and stay 0.
     */
    public MinuteData(long minuteTimeStamp, int walkSteps, int runSteps, int distance, int sleepTime,
                      int sleepStatus, int dataPoints, double calories, double skinTemperature, int heartRate, int isWear,
                      int skin_touch, int activity_type, int uv, int voc, int alcohol, int activity_data,
                      int bphp, int bplp, double bodytemp) {
        dataVersion = "v2.0";
        this.timestamp = minuteTimeStamp;
        this.walkSteps = walkSteps;
        this.runSteps = runSteps;
        this.distance = distance;
        this.sleepSeconds = sleepTime;
        this.sleepState = sleepStatus;
        this.count = dataPoints;
        this.calories = calories;
        this.skinTemperature = skinTemperature;
        this.heartRate = heartRate;
        this.isWear = isWear;
        this.skinTouch = skin_touch;
        this.activityType = activity_type;
        this.uvIndex = uv;
        this.vocIndex = voc;
        this.alcohol = alcohol;
        this.activityData = activity_data;
        this.bloodPressureHigh = bphp;
        this.bloodPressureLow = bplp;
        this.bodyTemperature = bodytemp;
    }

    /**
     * A null record leaves an all-default minute with dataVersion still null; otherwise fields are
     * copied from the device record with the conversions below, and startTime and endTime are left
     * at 0.
     */
    public MinuteData(PERIPHERAL_STREAMING_DATA psd) {
        if (psd != null) {
            dataVersion = "v2.0";
            timestamp = psd.epoch;
            walkSteps = psd.walking;
            runSteps = psd.running;
            // The cast narrows the device distance to int.
            distance = (int) psd.distance;
            sleepSeconds = psd.sleepSeconds;
            sleepState = psd.sleepState;
            count = 0;
            calories = psd.calories;
            skinTemperature = psd.skinTemperature;
            // When this AppUtils setting is on, the wrist reading replaces the skin reading copied
            // just above.
            if(AppUtils.useWristTemperature()){
                skinTemperature = psd.wristtemp;
            }
            heartRate = psd.heartRate;
            // isWear is derived: 1 for any positive skinTouch and 0 for zero or below, while
            // skinTouch keeps the raw value.
            isWear = (psd.skinTouch > 0) ? 1 : 0;
            skinTouch = psd.skinTouch;
            activityType = psd.acttype;
            uvIndex = psd.uv;
            activityData = psd.activity_data;
            // The & 0xff mask keeps the low eight bits, so both pressures always land in 0 to 255;
            // a raw value of -120 becomes 136.
            bloodPressureHigh = psd.bphp & 0xff;
            bloodPressureLow = psd.bplp & 0xff;
            bodyTemperature = psd.bodytemp;
            // Without VOC and alcohol support these two are forced to 0 instead of copying what
            // the record holds.
            if(AppUtils.supportsVocAndAlcohol()) {
                vocIndex = psd.voc;
                alcohol = psd.alcohol;
            }else {
                vocIndex = 0;
                alcohol = 0;
            }
            
            // sleep states 2 and 3 count as a full minute of sleep
            if ((sleepState == 2)
                    || (sleepState == 3)) {
                // This overrides the psd.sleepSeconds copied above, so after this constructor
                // sleepSeconds is always 60 or 0 and never the device's own count.
                sleepSeconds = 60;
            } else {
                sleepSeconds = 0;
            }
            
        }
    }

    /**
     * Equivalent to the default constructor plus loadFromMap; a null map gives an all-default
     * record.
     */
    public MinuteData(Map<String, Object> m) {
        loadFromMap(m);
    }

    /**
     * Returns the timestamp difference cast to int: a null argument sorts as smaller (result 1),
     * and timestamps 120 and 60 give 60; compareTo uses only the sign.
     */
    public int compareTimestamp(MinuteData obj) {
        if (obj == null) {
            return 1;
        } else {
            return (int) (this.timestamp - obj.timestamp);
        }
    }

    /**
     * Keys are short codes that loadFromMap reads back, and the numbers go in boxed, not as
     * strings; skinTouch has no key of its own.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("dv", dataVersion);
        map.put("u", timestamp);
        map.put("at", startTime);
        map.put("yt", endTime);
        map.put("pt", sleepSeconds);
        map.put("iw", isWear);
        map.put("ps", sleepState);
        map.put("ws", walkSteps);
        map.put("rs", runSteps);
        // Written as the constant 0 whatever count holds, so a reload through loadFromMap sets
        // count to 0.
        map.put("c", 0);
        map.put("dc", calories);
        map.put("d", distance);
        map.put("h", heartRate);
        map.put("t", skinTemperature);
        map.put("wt", bodyTemperature);
        map.put("an", activityType);
        map.put("uv", uvIndex);
        map.put("v", vocIndex);
        map.put("al", alcohol);
        map.put("ad", activityData);
        map.put("lp", bloodPressureLow);
        map.put("hp", bloodPressureHigh);
        return map;
    }

    /**
     * A null map is ignored; otherwise fields come from the same short keys toMap writes, read
     * through the typed AppUtils getters.
     */
    public void loadFromMap(Map<String, Object> m) {
        if (m != null) {
            dataVersion = AppUtils.getString(m, "dv");
            timestamp = AppUtils.getLong(m, "u");
            startTime = AppUtils.getLong(m, "at");
            endTime = AppUtils.getLong(m, "yt");
            walkSteps = AppUtils.getInteger(m, "ws");
            runSteps = AppUtils.getInteger(m, "rs");
            distance = AppUtils.getInteger(m, "d");
            sleepSeconds = AppUtils.getInteger(m, "pt");
            sleepState = AppUtils.getInteger(m, "ps");
            count = AppUtils.getInteger(m, "c");
            calories = AppUtils.getDouble(m, "dc");
            skinTemperature = AppUtils.getDouble(m, "t");
            bodyTemperature = AppUtils.getDouble(m, "wt");
            heartRate = AppUtils.getInteger(m, "h");
            isWear = AppUtils.getInteger(m, "iw");
            activityType = AppUtils.getInteger(m, "an");
            uvIndex = AppUtils.getInteger(m, "uv");
            vocIndex = AppUtils.getInteger(m, "v");
            alcohol = AppUtils.getInteger(m, "al");
            // skinTouch is rebuilt from the wear flag, 2 when worn and 0 when not, so the device's
            // raw touch value is not restored.
            skinTouch = (isWear > 0) ? 2 : 0;
            activityData = AppUtils.getInteger(m, "ad");
            bloodPressureHigh = AppUtils.getInteger(m, "hp");
            bloodPressureLow = AppUtils.getInteger(m, "lp");
        }
    }

    /**
     * One tab-separated row for dumps, with fields padded to fixed widths using the default
     * locale's formatting.
     */
    public String toTabString() {
        // Bit 0x8000 of activityData is cleared before printing, so 0x8005 prints as 5; toString
        // shows the full value in hex.
        return DateUtil.formatDateTimeMinute(timestamp) + "\t" +
                String.format("%d", timestamp) + "\t" + String.format("%3d", walkSteps) + "\t" +
                String.format("%3d", runSteps) + "\t" + String.format("%3d", distance) + "\t" +
                String.format("%2d", sleepSeconds) + "\t" + String.format("%d", sleepState) +
                "\t" + String.format("%.2f", calories) + "\t" + String.format("%2.1f", skinTemperature) + "\t" +
                String.format("%3d", heartRate) + "\t" + String.format("%d", isWear) + "\t" +
                String.format("%d", skinTouch) + "\t" + String.format("%2d", activityType) + "\t" +
                String.format("%2d", uvIndex) + "\t" + String.format("%2d", vocIndex) + "\t" +
                String.format("%2d", alcohol) + "\t" + String.format("%2d", activityData & ~0x8000) + "\t" +
                String.format("%d", bloodPressureHigh) + "\t" + String.format("%d", bloodPressureLow) + "\t" +
                String.format("%2.1f", bodyTemperature);
    }

    /**
     * Orders minutes by how close runSteps is to 172, closest first: 170 (off by 2) sorts before
     * 180 (off by 8) since 2 - 8 = -6, and 168 and 176 tie at 4.
     */
    static public class MinuteDataRunStepsComparator implements Comparator {
        public int compareRunSteps(MinuteData mdX, MinuteData mdY) {
            return Math.abs(mdX.runSteps - 172) - Math.abs(mdY.runSteps - 172);
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareRunSteps((MinuteData) lhs, (MinuteData) rhs);
        }

    }

    /**
     * Natural order is by timestamp through compareTimestamp; the cast throws ClassCastException
     * for any other type.
     */
    @Override
    public int compareTo(Object another) {
        MinuteData md = (MinuteData) another;
        return compareTimestamp(md);
    }

    /**
     * 0 tells Android the parcel holds no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Human-readable dump with a slash date and an hour-minute time, formatted in the default
     * locale and ending in a comma.
     */
    @Override
    public String toString() {
        String sb = "Minute Data: " + DateUtil.formatDateSlash(timestamp) + ","
                + DateUtil.formatTimeHm(timestamp)
                + String.format(",minuteTimeStamp:%d,", timestamp)
                + String.format("wSteps:%3d,", walkSteps)
                + String.format("rSteps:%3d,", runSteps)
                + String.format("distance:%3d,", distance)
                + String.format("sleepSecond:%2d,", sleepSeconds)
                + String.format("sleepState:%d,", sleepState)
                + String.format("calories:%.2f,", calories)
                + String.format("skinTemperature:%2.1f,", skinTemperature)
                + String.format("heartRate:%3d,", heartRate)
                + String.format("isWear:%d,", isWear)
                + String.format("skin_touch:%d,", skinTouch)
                + String.format("acttype:%2d,", activityType)
                + String.format("uv:%2d,", uvIndex)
                + String.format("voc:%2d,", vocIndex)
                + String.format("alcohol:%2d,", alcohol)
                + String.format("activity_data:0x%x,", activityData)
                + String.format("bphp: %d,", bloodPressureHigh)
                + String.format("bplp: %d,", bloodPressureLow)
                + String.format("bodytemp:%2.1f,", bodyTemperature);
        return sb;
    }

    /**
     * Android looks up this static CREATOR to rebuild MinuteData objects from a Parcel and to size
     * arrays of them.
     */
    public static final Creator<MinuteData> CREATOR = new Creator<MinuteData>() {

        @Override
        public MinuteData createFromParcel(Parcel source) {
            return readMinuteData(source);
        }

        public MinuteData[] createMinuteDataArray(int size) {
            return new MinuteData[size];
        }

        @Override
        public MinuteData[] newArray(int size) {
            return createMinuteDataArray(size);
        }

        // Reads in the exact order writeToParcel writes; dataVersion, startTime, endTime and
        // activityData are not in the parcel and come back as null or 0.
        public MinuteData readMinuteData(Parcel in) {
            MinuteData md = new MinuteData();
            md.timestamp = in.readLong();
            md.walkSteps = in.readInt();
            md.runSteps = in.readInt();
            md.distance = in.readInt();
            md.sleepSeconds = in.readInt();
            md.sleepState = in.readInt();
            md.count = in.readInt();
            md.calories = in.readDouble();
            md.skinTemperature = in.readDouble();
            md.heartRate = in.readInt();
            md.isWear = in.readInt();
            md.skinTouch = in.readInt();
            md.activityType = in.readInt();
            md.uvIndex = in.readInt();
            md.vocIndex = in.readInt();
            md.alcohol = in.readInt();
            md.bloodPressureHigh = in.readInt();
            md.bloodPressureLow = in.readInt();
            md.bodyTemperature = in.readDouble();

            return md;
        }
    };

    /**
     * A field added here needs its matching read at the same position in readMinuteData, or every
     * later value is read out of place.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeInt(walkSteps);
        dest.writeInt(runSteps);
        dest.writeInt(distance);
        dest.writeInt(sleepSeconds);
        dest.writeInt(sleepState);
        dest.writeInt(count);
        dest.writeDouble(calories);
        dest.writeDouble(skinTemperature);
        dest.writeInt(heartRate);
        dest.writeInt(isWear);
        dest.writeInt(skinTouch);
        dest.writeInt(activityType);
        dest.writeInt(uvIndex);
        dest.writeInt(vocIndex);
        dest.writeInt(alcohol);
        dest.writeInt(bloodPressureHigh);
        dest.writeInt(bloodPressureLow);
        dest.writeDouble(bodyTemperature);
        
    }
}
