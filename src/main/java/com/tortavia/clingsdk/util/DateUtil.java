/*
 * Static date helpers built on a default-zone Calendar and on SimpleDateFormat. Timestamp
 * parameters are Unix seconds, converted to milliseconds with *1000 for Date and back with /1000;
 * currentTimeMillis is the one helper that returns milliseconds. Range starts for a day, week,
 * month or year are found by zeroing hour, minute and second on a Calendar and then setting the
 * day field. Several helpers build on getDayBeginTime, getWeekBegin and getMonthBegin. Results
 * follow the device's default time zone and locale, so the same timestamp can map to different
 * days on different devices.
 */
package com.tortavia.clingsdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateUtil {
    private static String TAG = "a";


    protected DateUtil() {

    }

    public static int getDayOfMonth(long time) {

        Calendar c = Calendar.getInstance();

        c.setTime(new Date(time * 1000));

        return c.get(Calendar.DAY_OF_MONTH);

    }

    /**
     * Calendar months are zero-based, hence the +1; a time in the first month returns 1.
     */
    public static int getMonth(long time) {

        Calendar c = Calendar.getInstance();

        c.setTime(new Date(time * 1000));

        return c.get(Calendar.MONTH) + 1;

    }

    /**
     * For a time in the current month or later, returns today's day of month. For an earlier time,
     * returns the last day of that time's month, for example 28 for a February outside a leap
     * year.
     */
    public static int getDayOfMonthOrToday(long time) {

        int res;

        long now = currentTimeMillis();

        if (time >= getMonthBegin(now / 1000)) {

            Calendar c = Calendar.getInstance();

            c.setTime(new Date(now));

            res = c.get(Calendar.DAY_OF_MONTH);

        } else {

            res = getLastDayOfMonth(time);

        }

        return res;

    }

    /**
     * Returns today's Calendar weekday, 1 for Sunday through 7 for Saturday, when time falls in
     * the current week; otherwise returns 7.
     */
    public static int getWeekdayOfCurrentWeek(long time) {

        long now = currentTimeSeconds();

        int res;

        if (time >= getWeekBegin(now)) {

            res = getDayOfWeek(now);

        } else {

            res = 7;

        }

        return res;

    }

    /**
     * Milliseconds are not reset, but the /1000 drops them for times after the epoch.
     */
    public static long getYearBegin(long timeStamp) {

        Calendar c = Calendar.getInstance();

        c.setTime(new Date(timeStamp * 1000));

        c.set(Calendar.HOUR_OF_DAY, 0);

        c.set(Calendar.MINUTE, 0);

        c.set(Calendar.SECOND, 0);

        c.set(Calendar.DAY_OF_YEAR, 1);

        return c.getTime().getTime() / 1000;

    }

    public static int getDayOfWeek(long time) {

        Calendar c = Calendar.getInstance();

        c.setTime(new Date(time * 1000));

        return c.get(Calendar.DAY_OF_WEEK);

    }

    /**
     * Counts whole days between time and now, truncated toward zero. For example, 90000 seconds
     * ago gives 1, and a future time gives 0 or a negative count.
     */
    public static int getDaysAgo(long time) {

        return (int) ((currentTimeSeconds() - time) / 24 / 3600);

    }

    public static int getAgeFromBirthday(String birthDate) {

        Calendar c = Calendar.getInstance();

        int currentYear = c.get(Calendar.YEAR);

        int currentMonth = c.get(Calendar.MONTH);

        int currentDay = c.get(Calendar.DAY_OF_MONTH);

        Date birthday = DateUtil.parseDate(birthDate, new SimpleDateFormat("yyyy-MM-dd", Locale.US));
        // An unparsable date returns 0.
        if (birthday == null) {
            return 0;
        }
        c.setTime(birthday);

        int birthYear = c.get(Calendar.YEAR);

        int birthMonth = c.get(Calendar.MONTH);

        int birthDay = c.get(Calendar.DAY_OF_MONTH);

        // Subtracts one when this year's birthday has not come yet. For example, born on day 20 of
        // a month and today is day 10 of that same month, so the result is currentYear - birthYear
        // - 1.
        if (currentMonth - birthMonth < 0 || (currentMonth - birthMonth == 0 && currentDay - birthDay < 0)) {

            return currentYear - birthYear - 1;

        }

        return currentYear - birthYear;

    }

    /**
     * Returns milliseconds, unlike the other time values here.
     */
    public static long currentTimeMillis() {

        return System.currentTimeMillis();

    }

    public static String formatMonthDay(long time, String joiner) {

        Calendar c = Calendar.getInstance();

        c.setTime(new Date(time * 1000));

        int m = c.get(Calendar.MONTH) + 1;

        int d = c.get(Calendar.DAY_OF_MONTH);

        // A null joiner falls back to a space. The month is 1-based and unpadded, so month 3, day
        // 7 with "/" gives 3/7.
        if (joiner == null) {

            joiner = " ";

        }

        return String.format("%d%s%d", m, joiner, d);

    }

    /**
     * Converts seconds to milliseconds, then formats with the caller's pattern and that
     * formatter's own time zone.
     */
    public static String formatTimestamp(long t, SimpleDateFormat sdf) {

        Long timestamp = new Date(t * 1000).getTime();

        return sdf.format(new Date(timestamp));

    }

    public static String formatDate(Date d, SimpleDateFormat sdf) {

        Long timestamp = d.getTime();

        return sdf.format(new Date(timestamp));

    }

    public static String formatDateInZone(Date d, SimpleDateFormat sdf, TimeZone tz) {

        Long timestamp = d.getTime();

        // Works on a clone, so the caller's formatter keeps its time zone.
        SimpleDateFormat zoned = (SimpleDateFormat) sdf.clone();

        zoned.setTimeZone(tz);

        return zoned.format(new Date(timestamp));

    }

    /**
     * Returns null after printing the stack trace when parsing fails, so callers must check for
     * null.
     */
    public static Date parseDate(String str, SimpleDateFormat sdf) {

        try {

            return sdf.parse(str);

        } catch (ParseException e) {

            e.printStackTrace();

            return null;

        }

    }

    /**
     * Compares the local-midnight starts, so two times on the same local calendar day match even
     * if they are hours apart.
     */
    public static boolean isSameDay(long t1, long t2) {

        return getDayBeginTime(t1) == getDayBeginTime(t2);

    }

    public static long currentTimeSeconds() {

        return System.currentTimeMillis() / 1000;

    }

    /**
     * Returns year, month 1-12 and day. When birthday is null or does not parse, the Calendar
     * keeps the current time, so today's date comes back instead.
     */
    public static int[] getBirthdayParts(String birthday) {

        int[] result = new int[3];

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        Calendar calendar = Calendar.getInstance();

        try {

            Logger.debug(TAG, "Birthday is " + birthday);

            if (birthday != null) {

                calendar.setTime(simpleDateFormat.parse(birthday));

            }

        } catch (ParseException e1) {

            e1.printStackTrace();

        }

        result[0] = calendar.get(Calendar.YEAR);

        result[1] = calendar.get(Calendar.MONTH) + 1;

        result[2] = calendar.get(Calendar.DAY_OF_MONTH);

        Logger.debug(TAG, "UserBirthdayYear is " + result[0]);

        Logger.debug(TAG, "UserBirthdayMonth is " + result[1]);

        Logger.debug(TAG, "UserBirthdayDay is " + result[2]);

        return result;

    }

    public static long getDayBeginNow() {

        return getDayBeginTime(currentTimeSeconds());

    }

    /**
     * Standard offset only, in seconds; getUtcOffsetWithDst adds the DST part.
     */
    public static int getTimeZoneOffset() {

        return TimeZone.getDefault().getRawOffset() / 1000;

    }

    public static int getUtcOffsetWithDst() {

        return getTimeZoneOffset() + getDstOffset();

    }

    /**
     * Offset relative to UTC+8, which is 28800 seconds. In UTC+1 without DST this gives 3600 -
     * 28800 = -25200.
     */
    public static int getOffsetFromUtc8() {

        return getUtcOffsetWithDst() - 28800;

    }

    public static boolean isBeforeNoonNow() {

        return isBeforeNoon(currentTimeSeconds());

    }

    /**
     * Computes the same value as getWeekBegin(currentTimeSeconds()), but directly from the current
     * Date.
     */
    public static long getWeekBeginNow() {

        Calendar calendar = Calendar.getInstance();

        calendar.setTime(new Date());

        calendar.set(Calendar.HOUR_OF_DAY, 0); // Set zero hour daily

        calendar.set(Calendar.MINUTE, 0); // Start from zero minutes

        calendar.set(Calendar.SECOND, 0); // Set down to zero seconds

        calendar.set(Calendar.DAY_OF_WEEK, 1);

        return calendar.getTimeInMillis() / 1000; // Returns the beginning of the week, in seconds

    }

    /**
     * DST is checked for the current moment only, not for any given timestamp. Returns the zone's
     * DST savings in seconds, or 0 outside DST.
     */
    public static int getDstOffset() {

        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(currentTimeMillis());

        // Get the default time zone

        TimeZone timeZone = cal.getTimeZone();

        boolean isDst = timeZone.inDaylightTime(new Date());

        int dstOffset = 0;

        // Whether it is daylight saving time

        if (isDst) {

            dstOffset = timeZone.getDSTSavings() / 1000;

            Logger.debug(TAG, "daylight saving %d", dstOffset);

        } else {

            Logger.debug(TAG, "NOT daylight saving %d", dstOffset);

        }

        return dstOffset;

    }

    /**
     * True when t is less than 12 * 3600 seconds past local midnight, so exactly noon does not
     * count as before noon.
     */
    public static boolean isBeforeNoon(long t) {

        return t < getDayBeginTime(t) + 12 * 3600;

    }

    public static String formatDateSlash(long time) {

        return formatDate(new Date(time * 1000), new SimpleDateFormat("yyyy/MM/dd", Locale.US));

    }

    public static String formatDateTimeMinute(long time) {

        return formatDate(new Date(time * 1000), new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US));

    }

    public static String formatDateTimeDash(long time) {

        return formatDate(new Date(time * 1000), new SimpleDateFormat("yyyy/MM/dd - HH:mm", Locale.US));

    }

    public static String formatDateTimeSeconds(long time) {

        return formatDate(new Date(time * 1000), new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US));

    }

    public static String formatTimeHm(long time) {

        return formatDate(new Date(time * 1000), new SimpleDateFormat("HH:mm", Locale.US));

    }

    /**
     * Splits the absolute value into hours, minutes and seconds, and prefixes a minus for negative
     * input; hours appear only when nonzero. For example, -3725 gives -01:02:05 and 65 gives
     * 01:05.
     */
    public static String formatDuration(long seconds) {

        long abs = Math.abs(seconds);

        long h = abs / 3600;

        long m = (abs - h * 3600) / 60;

        long s = abs % 60;

        String prefix = seconds < 0 ? "-" : "";

        if (h > 0) {

            return String.format(Locale.US, prefix + "%02d:%02d:%02d", h, m, s);

        }

        return String.format(Locale.US, prefix + "%02d:%02d", m, s);

    }

    /**
     * Formats as 24-hour HH:mm in the default time zone.
     */
    public static String formatClock(long time) {

        Calendar c = Calendar.getInstance();

        c.setTime(new Date(time * 1000));

        int h = c.get(Calendar.HOUR_OF_DAY);

        int m = c.get(Calendar.MINUTE);

        return String.format(Locale.US, "%02d:%02d", h, m);

    }

    /**
     * Returns local midnight of time's day, in seconds; leftover milliseconds vanish in the
     * division for times after the epoch.
     */
    public static long getDayBeginTime(long time) {

        Calendar c = Calendar.getInstance();

        c.setTime(new Date(time * 1000));

        c.set(Calendar.HOUR_OF_DAY, 0); // Set zero hour daily

        c.set(Calendar.MINUTE, 0); // Start from zero minutes

        c.set(Calendar.SECOND, 0); // Set down to zero seconds

        long y = c.getTime().getTime() / 1000;

        Logger.debug(TAG, "getDayBeginTimeWithTime: time:%d, begin:%d", time, y);

        return y;

    }

    /**
     * DAY_OF_WEEK 1 is Sunday. Calendar picks the Sunday inside the week defined by the locale's
     * first day of week, so when weeks start on Monday the result can fall after time.
     */
    public static long getWeekBegin(long time) {

        Calendar calendar = Calendar.getInstance();

        calendar.setTime(new Date(time * 1000));

        calendar.set(Calendar.HOUR_OF_DAY, 0); // Set zero hour daily

        calendar.set(Calendar.MINUTE, 0); // Start from zero minutes

        calendar.set(Calendar.SECOND, 0); // Set down to zero seconds

        calendar.set(Calendar.DAY_OF_WEEK, 1);

        return calendar.getTimeInMillis() / 1000; // Returns the beginning of the week, in seconds

    }

    /**
     * Returns midnight on day 1 of time's month in the default zone, in seconds.
     */
    public static long getMonthBegin(long timeStamp) {

        Calendar calendar = Calendar.getInstance();

        calendar.setTime(new Date(timeStamp * 1000));

        calendar.set(Calendar.HOUR_OF_DAY, 0); // Set zero hour daily

        calendar.set(Calendar.MINUTE, 0); // Start from zero minutes

        calendar.set(Calendar.SECOND, 0); // Set down to zero seconds

        calendar.set(Calendar.DAY_OF_MONTH, 1);

        return calendar.getTimeInMillis() / 1000; // Returns the beginning of the month, in seconds

    }

    /**
     * Rolling day 1 back by one wraps within the same month without changing the month, so it
     * lands on the month's last day; for April this gives 30.
     */
    public static int getLastDayOfMonth(long time) {

        Calendar calendar = Calendar.getInstance();

        calendar.setTime(new Date(time * 1000));

        calendar.set(Calendar.DATE, 1);// Set the current time to 1 day of the month

        calendar.roll(Calendar.DATE, -1);// Minus a day to get the last day of the month.

        return calendar.get(Calendar.DATE);

    }

}
