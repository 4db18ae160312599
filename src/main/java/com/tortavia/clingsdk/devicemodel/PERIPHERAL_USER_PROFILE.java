/*
 * Holds the user settings for a device: body measurements, strides, unit and display flags, a
 * sleep schedule, alarm thresholds, and option bitmasks built from the constants below. The
 * no-argument constructor keeps the defaults. The MemberDetail constructor copies and converts
 * that object's values, moving the sleep times earlier and scaling temperatures to tenths.
 * toString renders the settings for logging and decodes the flag bits.
 */
package com.tortavia.clingsdk.devicemodel;

import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.util.DateUtil;
import com.tortavia.clingsdk.util.Logger;

public class PERIPHERAL_USER_PROFILE {
    private final static String logTag = "PERIPHERAL_USER_PROFILE";

    /**
     * These are the values of bit 0 of units_type; toString also reads bit 1 as the temperature
     * unit and bit 2 as 12-hour or 24-hour time.
     */
    public static final int PERIPHERAL_PROFILE_METRICS_INTERNATIONAL = 0;
    public static final int PERIPHERAL_PROFILE_METRICS_ENGLISH = 1;

    public static final int PERIPHERAL_PROFILE_CLOCK_ORIENTATION_VERTICAL = 0;
    public static final int PERIPHERAL_PROFILE_CLOCK_ORIENTATION_HORIZONTAL = 1;

    /**
     * Single-bit page flags for screen_display_option. They are OR-ed together, so each must keep
     * a distinct power of two.
     */
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_STEP = 1;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_CALORIES = 4;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DISTANCE = 2;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_HEART_RATE = 16;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_WEATHER = 32;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_START_RUNNING = 256;
    /**
     * Steps, heart rate and start-running pages: 1 | 16 | 256 = 273 (0x111).
     */
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DEFAULT_VALUE_PACE = (PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_STEP | PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_HEART_RATE) | PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_START_RUNNING;

    /**
     * Steps and heart rate only: 1 | 16 = 17 (0x11).
     */
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DEFAULT_VALUE_LEMON2 = (PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_STEP | PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_HEART_RATE) ;

    /**
     * Steps, distance, calories, active time, heart rate, skin temperature and UV:
     * 1+2+4+8+16+1024+2048 = 3103 (0xC1F). The three constants declared further down are named
     * through the class, because Java forbids a simple-name forward reference in an initializer.
     * As compile-time constants, they already hold their values.
     */
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DEFAULT_VALUE_UV = (PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_STEP | PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_CALORIES | PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DISTANCE | PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_HEART_RATE | PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_ACTIVE_TIME | PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_SKIN_TEMP | PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_UV);

    /**
     * The UV default with the UV bit cleared: 3103 & ~2048 = 1055 (0x41F).
     */
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DEFAULT_VALUE_NFC = (PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DEFAULT_VALUE_UV &  ~PERIPHERAL_USER_PROFILE.PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_UV);

    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_DISTANCE = 1;
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_TIME = 2;
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_PACE = 4;
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_STRIDE = 8;
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_CADENCE = 16;
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_HEART_RATE = 32;
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_CALORIES = 64;
    /**
     * Every training page except stride (8): 1+2+4+16+32+64 = 119 (0x77); this is also the default
     * of training_display_option.
     */
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_DEFAULT_VALUE = (PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_DISTANCE | PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_TIME | PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_PACE | PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_CADENCE | PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_HEART_RATE | PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_CALORIES);


    public static final int PERIPHERAL_PROFILE_TOUCH_VIRBRATION_OFF = 0;
    public static final int PERIPHERAL_PROFILE_TOUCH_VIRBRATION_ON = 1;

    /**
     * These are more screen page bits, declared after the defaults that use some of them. PM2P5
     * takes 64, which no earlier page constant uses.
     */
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_ACTIVE_TIME = 8;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_ANALYSIS = 512; // bit9
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_SKIN_TEMP = 1024;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_UV = 2048;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_BP = 4096;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_PM2P5 = 64; // bit6


    /**
     * The MemberDetail constructor writes this value to app_setting whenever upm is non-null.
     */
    public final static int CLING_USER_PROFILE_APP_SETTING_DISTANCE_NORMALIZATION = 1;

    public int height_in_cm;
    public int weight_in_kg;
    /**
     * These stride and step-rate defaults stay in force only when no MemberDetail is applied,
     * because a non-null upm overwrites them.
     */
    public int stride_length_in_cm = 75;
    public int stride_length_run_in_cm = 105;
    public int stepRateForRunLength = 172;
    public int units_type; /* Bit0: IF == 1, English Metric, otherwise International Metric */
    public int nickname_len;
    public String nickname;
    public int clock_orientation; /* 0- Vertical; 1- Horizontal. */
    public int sleep_alarm_day_of_week;
    public int bed_hr;
    public int bed_min;
    public int wakeup_hr;
    public int wakeup_min;
    /**
     * 0xFFFF sets all 16 low bits, so every page constant defined here, up to BP at 4096, starts
     * enabled.
     */
    public int screen_display_option = 0xFFFF; /* Bitmask of PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_* pages */
    public int touch_virbration;
    public int daily_goal;
    public int training_display_option = PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_DEFAULT_VALUE;
    public int age;
    public int sex; /* 0 - male, 1-female */
    public int stride_length_run_indoor_in_cm = 100;
    public int hr_alarm_rate = 75;
    /**
     * Both defaults are in tenths of a degree: 0x175 = 373 and 0x111 = 273.
     */
    public short st_alarm_value = 0x175; // 37.3C by default
    public short st_min_alarm_value = 0x111; // 27.3C by default
    /**
     * toString treats bit 7 (0x80) of pace_alarm_zone as the enable flag; the pace default 0x80 |
     * 6 = 134 (0x86) has that bit set.
     */
    public static final int PERIPHERAL_PROFILE_HR_ALARM_ENABLE = 0x80;
    public static final int PERIPHERAL_PROFILE_PACE_ALARM_ENABLE = 0x80;
    public static final int PERIPHERAL_PROFILE_PACE_ALARM_DEFAULT_VALUE = (PERIPHERAL_PROFILE_PACE_ALARM_ENABLE | 6);
    public int pace_alarm_zone;

    public int app_setting;
	public int healthinfolevel;
    public int caloryDisplayType = 0;
    public int calAlarmEn;
    public int calAlarmValue = 1000;

    public int stepAlarmEn;
    public int stepAlarmValue = 10000;


    /**
     * Keeps every field default. Only stepAlarmEn changes from its initializer, to 1; the other
     * three assignments repeat their initial values.
     */
    public PERIPHERAL_USER_PROFILE(){
        calAlarmEn = 0;
        calAlarmValue = 1000;
        stepAlarmEn = 1;
        stepAlarmValue = 10000;
    }
    /**
     * Converts a MemberDetail into device settings. With a null upm, only the display type and
     * alarm defaults above the null check are set, and every other field keeps its initializer.
     */
    public PERIPHERAL_USER_PROFILE(MemberDetail upm) {
        this.caloryDisplayType = 0;
        this.calAlarmEn = 0;
        this.calAlarmValue = 1000;
        this.stepAlarmEn = 1;
        this.stepAlarmValue = 10000;

        if (upm != null) {
            Logger.enableTag(logTag);

            // The int casts drop any fractional part, so a height of 172.9 becomes 172.
            this.height_in_cm = (int)upm.height;
            this.weight_in_kg = (int)upm.weight;
            this.stride_length_in_cm = (int)upm.strideLength;
            this.stride_length_run_in_cm = upm.runLength;
            this.stepRateForRunLength = upm.runStepRate;
            this.units_type = upm.units;
            // Nickname, sleep schedule, page options and age are taken only when paceConfig is
            // present; otherwise they keep their defaults.
            if (upm.paceConfig != null) {
                Logger.debug(logTag, "upm.paceConfig is:" + upm.paceConfig.toString());
                this.nickname = upm.paceConfig.name;
                // Counts bytes from getBytes() in the platform default charset, not characters; a
                // null name gives 0.
                this.nickname_len = (this.nickname != null) ? this.nickname.getBytes().length : 0;
                this.clock_orientation = upm.paceConfig.screen;
                this.sleep_alarm_day_of_week = upm.paceConfig.weekChoice;
                // bed and wake-up times are moved earlier by their advance minutes, wrapping across hours and days
                this.bed_hr = upm.paceConfig.sleepHourBegin;
                // For example, a begin time of 0:10 with a 30-minute advance gives -20 minutes.
                // Adding 60 gives 40 and drops the hour to -1, which wraps to 23, giving 23:40.
                // Only one hour is borrowed, so the minute lands in 0..59 only when the advance is
                // at most the begin minute plus 60.
                this.bed_min = upm.paceConfig.sleepMinBegin - upm.paceConfig.paceFirstSetting;
                if (this.bed_min < 0) {this.bed_min += 60; this.bed_hr -= 1;}
                if (this.bed_hr < 0) {this.bed_hr += 24;}

                this.wakeup_hr = upm.paceConfig.sleepHourEnd;
                // The wake-up time is moved the same way, so 7:05 with a 15-minute advance becomes
                // 6:50.
                this.wakeup_min = upm.paceConfig.sleepMinEnd - upm.paceConfig.paceSecondSetting;
                if (this.wakeup_min < 0) {this.wakeup_min += 60; this.wakeup_hr -= 1;}
                if (this.wakeup_hr < 0) {this.wakeup_hr += 24;}

                this.screen_display_option = upm.paceConfig.page;
                this.touch_virbration = upm.paceConfig.touchVibration;
                this.daily_goal = upm.paceConfig.reserved;
                this.training_display_option = upm.paceConfig.runPage;

                // An age below 10 is recomputed from birthDate when one exists. The result is
                // written back into the caller's MemberDetail as well as into this profile.
                if ((upm.age < 10) && (null != upm.birthDate)) {
                    upm.age = DateUtil.getAgeFromBirthday(upm.birthDate);
                }

                this.age = upm.age;
            }
            // From here on, fields are copied whether or not paceConfig was present.
            this.sex = upm.gender;
            this.stride_length_run_indoor_in_cm = upm.runIndoorLength;
            this.hr_alarm_rate =  upm.hrAlarm;
            // Temperatures become tenths of a degree, truncated toward zero by the int cast, so
            // 36.55 gives 365. The short cast then keeps only the low 16 bits.
            this.st_alarm_value = (short)((int)(upm.tempAlarmValue * 10));
            this.st_min_alarm_value = (short)((int)(upm.lowTempAlarmValue * 10));

            this.pace_alarm_zone = upm.pcAlarm;
            this.calAlarmEn = upm.calmEnable;
            this.calAlarmValue = upm.calmValue;
			this.stepAlarmEn = upm.salmEnable;
            this.stepAlarmValue = upm.salmValue;
            // app_setting is fixed at distance normalization (1) for any non-null MemberDetail,
            // while healthinfolevel changes only when healthScore is present.
            this.app_setting = CLING_USER_PROFILE_APP_SETTING_DISTANCE_NORMALIZATION;
            if (upm.healthScore != null) this.healthinfolevel = upm.healthScore.level;
        }
    }

    /**
     * Builds one log line and decodes the flag bits: bit 0 of units_type reads as International or
     * English, bit 1 as cel or fah, and bit 2 as 24 or 12, so units_type 5 reads English, cel, 12.
     * Orientation shows Landscape only for 1, sex shows Male only for 0, and the option masks
     * print in hex.
     */
    public String toString() {
        StringBuilder mSB = new StringBuilder()
                .append("height: " + height_in_cm + "cm;")
                .append(" weight: " + weight_in_kg + "kg;")
                .append(" walk stride: " + stride_length_in_cm + "cm;")
                .append(" run stride: " + stride_length_run_in_cm + "cm;")
                .append(" run step rate: " + stepRateForRunLength + "steps;")
                .append(" metric: " + (((units_type & 1) == 0) ? "International" : "English"))
                .append(" tempunit: "+ (((units_type & 2) == 0) ? "cel" : "fah"))
                .append(" timeunit: "+ (((units_type & 4) == 0) ? "24" : "12"))
                .append("; nickname: "+ nickname + ", length: " + nickname_len)
                .append("; Orientation: " + ((clock_orientation == PERIPHERAL_PROFILE_CLOCK_ORIENTATION_HORIZONTAL) ? "Landscape" : "Portait"))
                .append(String.format("; sleep_alarm_day_of_week: 0x%x", sleep_alarm_day_of_week))
                .append("; bed time: " + bed_hr + ":" + bed_min)
                .append("; wakeup time: " + wakeup_hr + ":" + wakeup_min)
                .append(String.format("; screen page: 0x%x", screen_display_option))
                .append("; touch virbration: " + (touch_virbration == PERIPHERAL_PROFILE_TOUCH_VIRBRATION_ON) )
                .append("; daily goal: " + daily_goal)
                .append(String.format("; training page: 0x%x", training_display_option))
                .append("; age: " + age)
                .append("; sex: " + ((sex == 0) ? "Male": "Female"))
                .append("; indoor stride: " + stride_length_run_indoor_in_cm)
                .append("; hr alarm: " + hr_alarm_rate + "%")
                .append("; st alarm: " + st_alarm_value)
                .append("; st min alarm: " + st_min_alarm_value)
                .append(String.format("; pace alarm(%s): 0x%x", ((pace_alarm_zone & PERIPHERAL_PROFILE_PACE_ALARM_ENABLE) > 0) ? "Enabled" : "Disabled", pace_alarm_zone))
                .append("; app_setting: " + app_setting)
                .append("; caloryDisplayType: " + caloryDisplayType)
                .append("; calAlarmEn: " + calAlarmEn)
                .append("; calAlarmValue: " + calAlarmValue)
                .append("; stepAlarmEn: " + stepAlarmEn)
                .append("; stepAlarmValue: " + stepAlarmValue);
        return mSB.toString();
    }
}
