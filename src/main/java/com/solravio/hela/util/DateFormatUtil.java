/*
 * Static helpers that turn second-based timestamps and durations into localized text. They produce
 * weekday and month names from string resources, relative "ago" or "in" phrases, clock and
 * duration strings, and month/day labels. Timestamps are multiplied by 1000 before reaching
 * Calendar or Date, and Calendar.getInstance() uses the device's default time zone, so calendar
 * fields are local. The timestamp methods feed Calendar field values into getWeekdayName and
 * getMonthName for the name lookups.
 */
package com.solravio.hela.util;

import android.content.Context;
import android.content.res.Resources;

import com.solravio.hela.R;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Abstract with only a private constructor, so it can be neither instantiated nor extended from
 * outside; callers use it statically, also to reach inherited DateUtil helpers such as
 * currentTimeMillis and formatDate.
 */
public abstract class DateFormatUtil extends DateUtil {
    // 用于LOG
    private static String TAG = "j";

    private DateFormatUtil() {
        // so util class cannot be instantiated.
    }

    /**
     * 获取星期几
     * @param weekdayOfTime 星期序号(1为星期日, 7为星期六)
     * @return 星期几
     */
    public static String getWeekdayName(int weekdayOfTime){
        String weekday = null;
        Context context = HelaCommonUtil.getAppContext();
        // Numbering matches Calendar.DAY_OF_WEEK, where Sunday is 1; any value outside 1 to 7
        // returns null.
        switch(weekdayOfTime) {
            case 1:
                weekday = context.getString(R.string.TEXT_Week_Sunday);
                break;
            case 2:
                weekday = context.getString(R.string.TEXT_Week_Monday);
                break;
            case 3:
                weekday = context.getString(R.string.TEXT_Week_Tuesday);
                break;
            case 4:
                weekday = context.getString(R.string.TEXT_Week_Wednesday);
                break;
            case 5:
                weekday = context.getString(R.string.TEXT_Week_Thursday);
                break;
            case 6:
                weekday = context.getString(R.string.TEXT_Week_Friday);
                break;
            case 7:
                weekday = context.getString(R.string.TEXT_Week_Saturday);
                break;
        }
        return weekday;
    }

    /**
     * 获取距离现在已经过去的时间
     * @param timestamp GMT时间(秒)
     * @return 距离时间，不到1分钟显示刚刚
     */
    public static String getTimeAgo(long timestamp) {
        String strCost = null;
        // Unlike the name helpers this takes its context from AppUtils; when that is null no
        // string is formatted and the method returns null.
        Context context = AppUtils.getContext();
        int unityAndFormat;
        long unity  = 0;

        // cost is seconds from timestamp to now, positive for the past and negative for the
        // future. Each band is picked by the first integer division that reaches zero: 90 gives 1
        // minute, 7200 gives 2 hours, 259200 gives 3 days. Months count as 2592000 seconds (30
        // days) and years as 31536000 (365 days).
        long cost = DateFormatUtil.currentTimeMillis()/1000 - timestamp;
        if (cost >= 0) {
            if (cost/60 != 0) {
                if (cost/3600 == 0) {
                    // 分钟前
                    unity = cost/60;
                    unityAndFormat = R.string.TEXT_Time_Elapsed_Minutes;
                }

                else if (cost/86400 == 0) {
                    // 小时前
                    unity = cost/3600;
                    unityAndFormat = R.string.TEXT_Time_Elapsed_Hours;
                }

                else if (cost/2592000 == 0) {
                    // 天前
                    unity = cost/86400;
                    unityAndFormat = R.string.TEXT_Time_Elapsed_Days;
                }

                else if (cost/31536000 == 0) {
                    // 月前
                    unity = cost/2592000;
                    unityAndFormat = R.string.TEXT_Time_Elapsed_Months;
                }

                else {
                    // 年前
                    unity = cost/31536000;
                    unityAndFormat = R.string.TEXT_Time_Elapsed_Years;
                }
            }
            else {
                // 刚刚
                unity = 0;
                // Under 60 seconds the value handed to the format is 0.
                unityAndFormat = R.string.TEXT_Time_Elapsed_JustNow;
            }
        } else {
            // Future timestamps flip the sign and use the Cost string set with the same bands, so
            // 3600 seconds ahead gives 1 in the hours string.
            cost = -cost;
            unity = cost/60;
            if (cost/60 != 0) {
                if (cost/3600 == 0) {
                    // 分钟
                    unity = cost/60;
                    unityAndFormat = R.string.TEXT_Time_Cost_Minutes;
                }

                else if (cost/86400 == 0) {
                    // 小时
                    unity = cost/3600;
                    unityAndFormat = R.string.TEXT_Time_Cost_Hours;
                }

                else if (cost/2592000 == 0) {
                    // 天
                    unity = cost/86400;
                    unityAndFormat = R.string.TEXT_Time_Cost_Days;
                }

                else if (cost/31536000 == 0) {
                    // 月
                    unity = cost/2592000;
                    unityAndFormat = R.string.TEXT_Time_Cost_Months;
                }

                else {
                    // 年
                    unity = cost/31536000;
                    unityAndFormat = R.string.TEXT_Time_Cost_Years;
                }
            }
            else {
                // 刚刚
                unity = 0;
                unityAndFormat = R.string.TEXT_Time_Cost_JustNow;
            }
        }

        // 格式化
        if (context != null)
            strCost = String.format(context.getString(unityAndFormat), unity);

        // 返回结果
        return strCost;
    }

    /**
     * 该时间所在月的月初距当年元旦的天数
     * @param timestamp 时间戳
     * @return 天数
     */
    public static int getDayDifference(long timestamp) {
        long yearBegin = getYearBegin(timestamp);
        long monthBegin = getMonthBegin(timestamp);

        // The difference between the inherited year-start and month-start values is divided by
        // 86400 and truncated, so both must be in seconds; a month starting 59 days after the year
        // start yields 59.
        return (int)((monthBegin - yearBegin)/(3600*24));
    }

    /**
     * 从数字到月份名
     * @param intMonth 从0(元月)~11(十二月)
     * @return 月份
     */
    public static String getMonthName(int intMonth){
        Resources res = HelaCommonUtil.getAppContext().getResources();
        String month = null;

        // Takes Calendar.MONTH values, 0 for January; anything outside 0 to 11 returns null.
        switch (intMonth) {
            case 0:
                month = res.getString(R.string.TEXT_Month_January);
                break;
            case 1:
                month = res.getString(R.string.TEXT_Month_February);
                break;
            case 2:
                month = res.getString(R.string.TEXT_Month_March);
                break;
            case 3:
                month = res.getString(R.string.TEXT_Month_April);
                break;
            case 4:
                month = res.getString(R.string.TEXT_Month_May);
                break;
            case 5:
                month = res.getString(R.string.TEXT_Month_June);
                break;
            case 6:
                month = res.getString(R.string.TEXT_Month_July);
                break;
            case 7:
                month = res.getString(R.string.TEXT_Month_August);
                break;
            case 8:
                month = res.getString(R.string.TEXT_Month_September);
                break;
            case 9:
                month = res.getString(R.string.TEXT_Month_October);
                break;
            case 10:
                month = res.getString(R.string.TEXT_Month_November);
                break;
            case 11:
                month = res.getString(R.string.TEXT_Month_December);
                break;
        }

        return month;
    }

    /**
     * Get the weekday of timestamp.
     * @param timestamp GMT时间(精确到秒)
     * @return 星期几
     */
    public static String getWeekdayOfTimestamp(long timestamp) {
        Calendar cal = Calendar.getInstance();
        // Seconds to milliseconds; DAY_OF_WEEK already uses the 1-based numbering getWeekdayName
        // expects.
        cal.setTimeInMillis(timestamp * 1000);
        int weekday = cal.get(Calendar.DAY_OF_WEEK);

        return getWeekdayName(weekday);
    }

    /**
     * Get the month of timestamp.
     * @param timestamp GMT时间(精确到秒)
     * @return 月份["一月"--"十二月"]
     */
    public static String getMonthOfTimestamp(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(timestamp * 1000));
        int month = cal.get(Calendar.MONTH);

        return getMonthName(month);
    }

    /**
     * 获取年月
     * @param timestamp 时间单位秒
     * @return "年 月"
     */
    public static String getYearMonth(long timestamp) {
        String year = null;
        String month = null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(timestamp * 1000));
        int intYear = cal.get(Calendar.YEAR);
        int intMonth = cal.get(Calendar.MONTH);

        year = String.valueOf(intYear);
        month = getMonthName(intMonth);
        // Year number, one space, then the localized month name; formatted with the default
        // locale.
        return String.format("%s %s", year, month);
    }

    /** 时间换算
     * @param seconds seconds
     * @return 由秒转换为时分格式
     */
    public static String formatDurationHm (long seconds) {
        // Leftover seconds are dropped. Example: 3725 gives hour 1 and minute 2, printed as "1",
        // hour unit, "02", minute unit; 125 takes the else branch and prints "2" with the minute
        // unit.
        long hour = seconds/3600;
        long minute = (seconds % 3600) / 60;
        StringBuilder durationBuilder = null;
        String duration = null;
        Context context = HelaCommonUtil.getAppContext();

        if (hour > 0) {
            durationBuilder = new StringBuilder("%d%s%02d%s");
            // Locale.US keeps the digits in ASCII whatever the device locale; only the unit
            // strings are localized.
            duration = String.format(Locale.US,
                    durationBuilder.toString(),
                    hour,
                    context.getResources().getString(R.string.TEXT_Unit_Hour),
                    minute,
                    context.getResources().getString(R.string.TEXT_Unit_Minute));
        }
        else {
            durationBuilder = new StringBuilder("%d%s");
            duration = String.format(Locale.US,
                    durationBuilder.toString(),
                    minute,
                    context.getResources().getString(R.string.TEXT_Unit_Minute));
        }

        return duration;
    }

    /** 时间换算
     * @param seconds seconds
     * @return 由秒转换为时分格式
     */
    public static String formatDurationHm2(long seconds) {
        long hour = seconds/3600;
        long minute = (seconds % 3600) / 60;
        StringBuilder durationBuilder = null;
        String duration = null;
        Context context = HelaCommonUtil.getAppContext();

        if (hour > 0) {
            // Same split as formatDurationHm, but minutes are not zero-padded (3725 gives 1, unit,
            // 2, unit), and under an hour the TEXT_Unit_Minute2 string is used instead.
            durationBuilder = new StringBuilder("%d%s%d%s");
            duration = String.format(Locale.US,
                    durationBuilder.toString(),
                    hour,
                    context.getResources().getString(R.string.TEXT_Unit_Hour),
                    minute,
                    context.getResources().getString(R.string.TEXT_Unit_Minute));
        }
        else {
            durationBuilder = new StringBuilder("%d%s");
            duration = String.format(Locale.US,
                    durationBuilder.toString(),
                    minute,
                    context.getResources().getString(R.string.TEXT_Unit_Minute2));
        }

        return duration;
    }

    /**
     * 格式化为时钟格式, "%02d:%02d"
     * @param seconds seconds
     * @return 时间字符串
     */
    public static String formatClock2(long seconds){
        long hour = seconds / 3600;
        long minute = (seconds % 3600) / 60;

        // Hours are not wrapped at 24 and seconds are dropped: 90000 gives "25:00", 59 gives
        // "00:00".
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    /**
     * MM月dd日
     * @param timestamps 时间单位秒
     * @return MM月dd日
     */
    public static String getMonthDay(long timestamps) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(timestamps * 1000));
        int intMonth = cal.get(Calendar.MONTH);
        int intDay = cal.get(Calendar.DATE);
        // The resource format receives the localized month name and the day of month as its two
        // arguments.
        String out = String.format(HelaCommonUtil.getAppContext().getResources().getString(R.string.TEXT_Month_Day_Format), getMonthName(intMonth), intDay);
        return out;
    }

    /**
     * MM/dd
     * @param timestamps 时间单位秒
     * @return MM/dd
     */
    public static String getMonthDayNumeric(long timestamps) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(timestamps * 1000));
        // Calendar.MONTH is 0-based, so 1 is added for the numeric label.
        int intMonth = cal.get(Calendar.MONTH) + 1;
        int intDay = cal.get(Calendar.DATE);

        return String.format("%02d/%02d", intMonth, intDay);
    }


    /** 时间换算
     * @param seconds 单位：秒
     * @return 时间字符串
     */
    public static String formatSignedDuration(long seconds) {
        // The magnitude is formatted and the sign prefixed once: -3725 gives "-01:02:05", 65 gives
        // "01:05"; the hour field appears only from 3600 seconds up.
        long positive = Math.abs(seconds);

        long hour = positive/3600;
        long minute = (positive - hour*3600) / 60;
        long second = positive % 60;

        StringBuilder durationBuilder = null;
        String duration = null;
        String sign = "";

        if(seconds < 0) {
            sign = "-";
        }

        if (hour > 0) {
            durationBuilder = new StringBuilder(sign + "%02d:%02d:%02d");
            duration = String.format(Locale.US,
                    durationBuilder.toString(),
                    hour, minute, second);
        }
        else {
            durationBuilder = new StringBuilder(sign + "%02d:%02d");
            duration = String.format(Locale.US,
                    durationBuilder.toString(),
                    minute, second);
        }

        return duration;
    }

    /** 时间换算
     * @param seconds 单位：秒
     * @return 时间字符串
     */
    public static String formatMinSec(long seconds) {
        long positive = Math.abs(seconds);
        // Minutes are not folded into hours, so 3725 gives 62'05" and -65 gives -01'05".
        long minute = (positive) / 60;
        long second = positive % 60;

        String duration = null;
        String sign = "";

        if(seconds < 0) {
            sign = "-";
        }

        duration = String.format(Locale.US,
                sign + "%02d'%02d\"",
                minute, second);

        return duration;
    }

    /** 时间换算
     * @param seconds 单位：秒
     * @return 时间字符串
     */
    public static String formatSignedTime(long seconds) {
        // Same computation as formatSignedDuration, giving identical output for every input.
        long positive = Math.abs(seconds);

        long hour = positive/3600;
        long minute = (positive - hour*3600) / 60;
        long second = positive % 60;

        StringBuilder durationBuilder = null;
        String duration = null;
        String sign = "";

        if(seconds < 0) {
            sign = "-";
        }

        if (hour > 0) {
            durationBuilder = new StringBuilder(sign + "%02d:%02d:%02d");
            duration = String.format(Locale.US,
                    durationBuilder.toString(),
                    hour, minute, second);
        }
        else {
            durationBuilder = new StringBuilder(sign + "%02d:%02d");
            duration = String.format(Locale.US,
                    durationBuilder.toString(),
                    minute, second);
        }

        return duration;
    }

    public static String formatDate(long seconds) {
        // Seconds to milliseconds, then the inherited formatDate applies a fixed yyyy.MM.dd
        // pattern under Locale.US.
        return formatDate(new Date(seconds * 1000), new SimpleDateFormat("yyyy.MM.dd", Locale.US));
    }
}
