/*
 * Tests ClingDatabase through the db inherited from SdkTestBase: minute rows, sleep states, day
 * totals and reminders are written, then read back by day, range and month. Times are anchored at
 * the start of yesterday, so every minute used lies in the past, within one whole day.
 */
package com.tortavia.clingsdk.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tortavia.clingsdk.SdkTestBase;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.model.DailyHealthData;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.ValueStamp;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.DateUtil;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class ClingDatabaseTest extends SdkTestBase {
    /**
     * Yesterday's start in epoch seconds: today's start minus 86400.
     */
    private final long day = DateUtil.getDayBeginNow() - 86400;

    private static MinuteData minute(long timestamp, int walkSteps, int heartRate, int sleepState) {
        MinuteData md = new MinuteData();
        md.timestamp = timestamp;
        md.walkSteps = walkSteps;
        md.heartRate = heartRate;
        md.sleepState = sleepState;
        return md;
    }

    /**
     * Copies the varargs into an ArrayList, the type the save methods take.
     */
    private static ArrayList<MinuteData> list(MinuteData... minutes) {
        ArrayList<MinuteData> list = new ArrayList<>();
        for (MinuteData md : minutes) {
            list.add(md);
        }
        return list;
    }

    @Test
    public void aDaysMinutesSleepAndTotalsAreReadBackByDay() {
        long night = day + 3600;
        long walk = day + 8 * 3600;
        ArrayList<MinuteData> band = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            band.add(minute(night + i * 60, 0, 55, 0));
        }
        for (int i = 0; i < 5; i++) {
            band.add(minute(walk + i * 60, 50, 90, 0));
        }
        // Ten resting minutes from 01:00 at heart rate 55, then five walking minutes from 08:00
        // with 50 steps each at heart rate 90.
        assertTrue(db.saveMinuteDataNoSleep(band));
        // the sleep algorithm's states for the night: 4 deep, 4 light, 2 awake; a minute the
        // band never sent gets no row
        ArrayList<MinuteData> sleep = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // i < 4 gives state 2, i < 8 gives 3, and the last two get 1.
            sleep.add(minute(night + i * 60, 0, 55, i < 4 ? 2 : i < 8 ? 3 : 1));
        }
        // A sleep row for 03:00, a minute the band never sent; the minute count below stays at 15.
        sleep.add(minute(day + 3 * 3600, 0, 0, 2));
        db.saveSleepMinuteData(sleep);

        // 10 night minutes plus 5 walking minutes gives 15; any time inside the day selects it.
        assertEquals(15, db.countMinutesOfDay(day + 5000));
        // 480 seconds: the eight minutes in states 2 and 3, at 60 s each; the two state-1 minutes
        // add nothing.
        assertEquals(8 * 60, db.getSleepSecondsSum(day, day + 86399));
        // Only the four state-2 minutes count here.
        assertEquals(4 * 60, db.getDeepSleepSeconds(day, day + 86399));
        // The range starts at the day's start, so 60 empty minutes come before the night.
        ArrayList<MinuteData> back = db.getMinuteDataRange(day, day + 86399, true);
        // empty minutes pad the gaps from the day's start and between the night and the walk
        assertEquals(8 * 60 + 5, back.size());
        // Index 60 is the first night minute, after the 60 padded minutes from 00:00.
        assertEquals(night, back.get(60).timestamp);
        assertEquals(2, back.get(60).sleepState);
        assertEquals(60, back.get(60).sleepSeconds);
        // 08:00 lies 480 minutes into the day, so index 480 is the first walking minute, and 480 +
        // 5 rows gives the size above.
        assertEquals(50, back.get(8 * 60).walkSteps);
        ValueStamp active = db.getSleepSummary(day, day + 86399);
        // The expected 90 is the walking minutes' heart rate, 250 is 5 × 50 steps, and 5 is the
        // number of walking minutes.
        assertEquals(90, active.value);
        assertEquals(250, active.total);
        assertEquals(5, active.timestampMs);

        DailyHealthData total = AppUtils.loadDailyHealth(day + 5000);
        assertEquals(250, total.stepTotal);
        // The read relies on the day's row stored by the loadDailyHealth call above; any time
        // inside the day finds the row keyed by the day's start.
        DailyHealthData stored = db.getDayTotalStrict(day + 40000);
        assertEquals(day, stored.beginTime);
        assertEquals(250, stored.stepTotal);
        assertEquals(250, stored.wstepTotal);
        assertEquals(8 * 60, stored.sleepTotal);
        assertEquals(total.heartRate, stored.heartRate);
    }

    private static Map<String, Object> serverDay(long beginTime, int steps, int sleep, double wristTemperature) {
        Map<String, Object> map = new HashMap<>();
        // Set one hour past the day's start; the read-back below shows beginTime stored as the
        // day's start.
        map.put("beginTime", beginTime + 3600);
        map.put("caloriesTotal", 2100);
        // Integer arithmetic: 9000 * 7 / 10 gives 6300.
        map.put("distanceTotal", steps * 7 / 10);
        map.put("heartRate", 66);
        map.put("stepTotal", steps);
        map.put("sleepTotal", sleep);
        map.put("clingid", "CLING0042");
        map.put("wristTemperature", wristTemperature);
        Map<String, Object> bp = new HashMap<>();
        bp.put("hbp", 120);
        bp.put("lbp", 80);
        map.put("BP", bp);
        return map;
    }

    @Test
    public void serverDayTotalsAreReadBackByDayRangeAndMonth() {
        long before = day - 86400;
        ArrayList<DailyHealthData> days = new ArrayList<>();
        days.add(new DailyHealthData(serverDay(before, 4000, 400, 35.5)));
        days.add(new DailyHealthData(serverDay(day, 9000, 300, 36.5)));
        db.saveDayTotals(days);
        // the same day again replaces its row
        days.remove(0);
        days.get(0).stepTotal = 8000;
        // Only the day's record is saved again, now with 8000 steps, so its row is replaced while
        // yesterday's row is kept.
        db.saveDayTotals(days);

        DailyHealthData d = db.getDayTotalStrict(day + 7200);
        assertEquals(day, d.beginTime);
        assertEquals(2100, d.caloriesTotal, 0);
        assertEquals(6300, d.distanceTotal);
        assertEquals(66, d.heartRate);
        assertEquals(8000, d.stepTotal);
        assertEquals(300, d.sleepTotal);
        assertEquals(120, d.bpHigh);
        assertEquals(80, d.bpLow);
        assertEquals("CLING0042", d.clingId);
        assertEquals(36.5, d.wristTemperature, 0.001);
        // The next day has no row, so the strict read gives null rather than an empty total.
        assertNull(db.getDayTotalStrict(day + 86400 + 7200));
        // Both ends are included: yesterday and the day before give 2.
        assertEquals(2, db.countDayTotalsBetween(before, day));

        TreeSet<DailyHealthData> range = db.getDayTotalsInRange(before, day);
        assertEquals(2, range.size());
        // The range read shifts beginTime by getOffsetFromUtc8, unlike getDayTotalStrict above.
        assertEquals(before - DateUtil.getOffsetFromUtc8(), range.first().beginTime);
        assertEquals(4000, range.first().stepTotal);
        assertEquals(400, range.first().sleepTotal);

        DailyHealthData month = db.getDayTotal(day);
        boolean sameMonth = DateUtil.getMonthBegin(before) == DateUtil.getMonthBegin(day);
        assertEquals(DateUtil.getMonthBegin(day), month.beginTime);
        // The month value is the average over the days with rows: (4000 + 8000) / 2 = 6000 steps
        // and (400 + 300) / 2 = 350 of sleep; if the two days lie in different months, only the
        // 8000 remains.
        assertEquals(sameMonth ? 6000 : 8000, month.stepTotal);
        assertEquals(sameMonth ? 350 : 300, month.sleepTotal);
    }

    @Test
    public void minuteTimestampsAreRoundedDerivedAndPadded() {
        long t = day + 10 * 3600;
        // a bad time first in a batch is skipped; later it follows the previous minute
        ArrayList<MinuteData> batch = list(minute(0, 1, 0, 0), minute(t + 45, 2, 0, 0),
                minute(0, 3, 0, 0), minute(t + 200, 4, 0, 0), minute(t + 420, 5, 0, 0));
        // The leading zero time is skipped; t + 45 is stored as t + 60, the later zero follows it
        // at t + 120, and t + 200 is stored as t + 180, so times go to the nearest minute.
        assertTrue(db.saveMinuteDataNoSleep(batch));
        // Four rows: the skipped first record adds none.
        assertEquals(4, db.countMinutesBetween(t, t + 420));
        // A range with equal ends counts nothing, even though a row sits at t + 180.
        assertEquals(0, db.countMinutesBetween(t + 180, t + 180));
        // Padding fills only the gap between stored rows: t + 240 to t + 360 come back with 0
        // steps, and nothing follows the last row at t + 420 up to t + 500.
        ArrayList<MinuteData> back = db.getMinuteDataRange(t + 60, t + 500, false);
        long[] stamps = {t + 60, t + 120, t + 180, t + 240, t + 300, t + 360, t + 420};
        int[] steps = {2, 3, 4, 0, 0, 0, 5};
        assertEquals(stamps.length, back.size());
        for (int i = 0; i < stamps.length; i++) {
            assertEquals(stamps[i], back.get(i).timestamp);
            assertEquals(steps[i], back.get(i).walkSteps);
        }
    }

    @Test
    public void sleepStatesCountFullMinutesAndSurviveAResync() {
        long t = day + 2 * 3600;
        db.saveMinuteDataNoSleep(list(minute(t, 0, 50, 0), minute(t + 60, 0, 50, 0), minute(t + 120, 0, 50, 0)));
        MinuteData deep = minute(t, 0, 0, 4);
        deep.sleepSeconds = 5;
        MinuteData awake = minute(t + 60, 0, 0, 1);
        awake.sleepSeconds = 60;
        // The save reports false here, and it creates no row for t + 180, which has no band
        // minute.
        assertFalse(db.saveSleepMinuteData(list(deep, awake, minute(t + 120, 0, 0, 3), minute(t + 180, 0, 0, 2))));
        assertEquals(3, db.countMinutesBetween(t, t + 180));
        // 120 is two full minutes: the state-4 row, stored as 60 s despite its 5, and the state-3
        // row; the state-1 row adds nothing.
        assertEquals(120, db.getSleepSecondsSum(t, t + 180));
        // getDeepSleepSeconds counts none of the states used here.
        assertEquals(0, db.getDeepSleepSeconds(t, t + 180));
        // the band sends the minute again without sleep: its sleep values stay
        db.saveMinuteDataNoSleep(list(minute(t, 7, 60, 0)));
        MinuteData first = db.getMinuteDataRange(t, t + 120, true).get(0);
        // The steps are updated to 7, while sleepState 4 and its 60 s are kept from the earlier
        // save.
        assertEquals(7, first.walkSteps);
        assertEquals(4, first.sleepState);
        assertEquals(60, first.sleepSeconds);
        // a full save takes the record's own sleep state
        db.saveMinuteDataNoFlag(list(minute(t, 7, 60, 0)));
        // The record's state 0 replaces the stored 4, so the sum drops from 120 to 60.
        assertEquals(60, db.getSleepSecondsSum(t, t + 180));
    }

    private static PERIPHERAL_USER_REMINDER_CONTEXT reminder(int hour, String name, boolean oclock, boolean enabled) {
        PERIPHERAL_USER_REMINDER_CONTEXT r = new PERIPHERAL_USER_REMINDER_CONTEXT();
        r.hour = hour;
        // Every reminder here shares minute 30, so only the hour tells two apart.
        r.minute = 30;
        r.name = name;
        r.isOclockAlarm = oclock;
        r.isEnable = enabled;
        r.weekday = 0x7F;
        return r;
    }

    private static String names(List<PERIPHERAL_USER_REMINDER_CONTEXT> reminders) {
        StringBuilder sb = new StringBuilder();
        for (PERIPHERAL_USER_REMINDER_CONTEXT r : reminders) {
            // Hour then name, for example "7Run"; an empty name leaves the hour alone, as in "9".
            sb.append(r.hour).append(r.name).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void remindersAreKeptByTimeAndFilteredForTheBand() {
        // An empty table gives null, not an empty list.
        assertNull(db.getAllReminders(true));
        db.saveReminder(reminder(22, "Sleep", false, false));
        db.saveReminder(reminder(7, "Pill", false, true));
        db.saveReminder(reminder(9, "", true, false));
        // the same time again updates that reminder
        db.saveReminder(reminder(7, "Run", false, true));
        // Sorted by hour; with false the o'clock reminder at 9 is left out, and with true it is
        // included.
        assertEquals("7Run 22Sleep", names(db.getAllReminders(false)));
        assertEquals("7Run 9 22Sleep", names(db.getAllReminders(true)));
        // The disabled 22 o'clock reminder is dropped, while the o'clock one at 9 passes even
        // though it is not enabled.
        assertEquals("7Run", names(db.getActiveReminders(false)));
        assertEquals("7Run 9", names(db.getActiveReminders(true)));
        assertEquals(0x7F, db.getAllReminders(false).get(0).weekday);
        db.deleteOclockReminders();
        // Only the o'clock reminder is removed, leaving 7 and 22.
        assertEquals(2, db.getAllReminders(true).size());
    }
}
