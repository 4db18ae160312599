/*
 * Checks the rules beneath the health jobs by driving the app's screens under Robolectric through
 * the HealthRig base: which analysis tiles a band's type admits, how a statistics screen refuses a
 * bad type or date and which week ranges it downloads, how often a week's goals are fetched, and
 * which time window each chart asks for. Each test starts from home(...), puts data in the local
 * store or on the rig's server, opens a screen by tap or open(), then waits with await() until the
 * sent requests or the views reach the expected state. Requests are read back with sent(...), so
 * counts are compared against a baseline taken before the action.
 */
package com.solravio.hela.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solravio.hela.HealthRig;
import com.solravio.hela.MainActivity;
import com.solravio.hela.R;
import com.solravio.hela.basictiles.SportChartsV2Activity;
import com.solravio.hela.basictiles.SportsStatisticsActivity;
import com.solravio.hela.basictiles.SportsStatsCellData;
import com.solravio.hela.util.HelaCommonUtil;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.model.DailyHealthData;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.DateUtil;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

/** The rules the health jobs rest on: the tiles a band allows, the checks and week ranges of the statistics, goals, chart windows. */
public class HealthRulesTest extends HealthRig {
    static final long DAY = 86400;
    static final long JAN_8_2020 = 1578484800; // a Wednesday, noon (UTC)

    /** Opens a screen with the extras the app gives it, from the screen on top. */
    void open(Class<?> type, int sportType, long daytime) throws Exception {
        top().startActivity(new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("sportType", sportType).putExtra("daytime", daytime));
        idle(0);
    }

    /**
     * Counts goal downloads by their time parameter. Below, last week's request is found by the
     * current week's start and this week's by the next week's start, so one value picks out one
     * week.
     */
    static long goalRequests(long time) {
        return sent("data/getgoal").stream().filter(r -> r.params().get("time").getAsLong() == time).count();
    }

    @Test
    public void tilesFollowTheBandsPrivileges() throws Exception {
        home(2); // UV, skin temperature, no blood pressure
        DailyHealthData band = HealthJobsTest.day(DateUtil.getDayBeginNow(), 0, 0);
        band.skinTemperature = 33.46f;
        band.uvIndex = 3;
        ClingDatabase.getInstance().saveDayTotals(new ArrayList<>(Arrays.asList(band)));
        MinuteData voc = new MinuteData();
        voc.vocIndex = 40;
        minutes(DateUtil.currentTimeSeconds() - 600, DateUtil.currentTimeSeconds(), voc);
        tap(R.id.Imgv_Main_VitalSignsNav2Detail);
        // The preference holds the tile types in the order the screen created them, and value()
        // relies on the grid's children being in that same order.
        List<Integer> order = ClingSharedPreferenceUtil.getInstance().getTodayHealthInfoOrder();
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 6, 16), order);
        View grid = top().findViewById(R.id.Rlay_new_todayhealthinfo_all);
        // The day total's 33.46 shows on tile 1 rounded to one decimal, and tile 6 shows the day's
        // uvIndex of 3.
        assertEquals("33.5", value(grid, order, 1));
        assertEquals("3", value(grid, order, 6));

        top().onBackPressed();
        idle(0);
        AppUtils.setClingDeviceName("HL004 WXYZ"); // another band paired, one with the VOC sensor
        AppUtils.setClingDeviceType(4);
        tap(R.id.Imgv_Main_VitalSignsNav2Detail);
        order = ClingSharedPreferenceUtil.getInstance().getTodayHealthInfoOrder();
        // The order is rebuilt when the screen opens again for the new device type: tile 9 is
        // added and tile 6 is dropped.
        assertTrue(order.contains(9));
        assertFalse(order.contains(6));
        assertEquals("40", value(top().findViewById(R.id.Rlay_new_todayhealthinfo_all), order, 9)); // the highest of the last 15 minutes
    }

    /**
     * Picks the child at the position of the type in order; for a type not in order, indexOf gives
     * -1, getChildAt then returns null and the findViewById call throws.
     */
    static String value(View grid, List<Integer> order, int type) {
        View tile = ((android.view.ViewGroup) grid).getChildAt(order.indexOf(type));
        return ((TextView) tile.findViewById(R.id.Txtv_new_todayhealthinfo_Num)).getText().toString();
    }

    @Test
    public void statisticsCheckTheirTypeAndDateAndStopBloodPressureAt2020() throws Exception {
        home(17);
        // Baseline of all requests so far, so the two refused openings can be shown to add none.
        int requests = server.requests().size();
        // Type 21 is refused: the screen finishes at once and the main screen stays on top.
        open(SportsStatisticsActivity.class, 21, DateUtil.currentTimeSeconds());
        assertTrue(top() instanceof MainActivity); // closed, nothing asked
        // A steps screen (type 3, accepted at the end of this test) is also refused when its date
        // lies three days before this constant.
        open(SportsStatisticsActivity.class, 3, 1388505600 - 3 * DAY);
        assertTrue(top() instanceof MainActivity);
        // The pause lets any delayed request arrive before the count is compared.
        pause(700);
        assertEquals(requests, server.requests().size());

        // JAN_8_2020 is a Wednesday, so week0 is the Sunday before it; week0 - 7 DAY starts the
        // week that holds the first of January 2020, and week0 - 14 DAY starts a week wholly in
        // 2019.
        long week0 = DateUtil.getWeekBegin(JAN_8_2020);
        DailyHealthData a = HealthJobsTest.day(week0 - 7 * DAY, 0, 0);
        DailyHealthData b = HealthJobsTest.day(week0 - 5 * DAY, 0, 0);
        // Two days of the week before, with 2 and 3 readings; that week's header later holds their
        // sum, 5.
        a.bpCount = 2;
        b.bpCount = 3;
        uploadDay(a);
        uploadDay(b);
        open(SportsStatisticsActivity.class, 15, JAN_8_2020);
        ListView list = (ListView) top().findViewById(R.id.cling_social_xlist_refresh_view);
        // The list is scrolled on each check so the week before gets requested; the wait ends once
        // that week's totals are loaded and the cell for week0 - 5 DAY, a row or else the header,
        // shows a value.
        await(() -> HealthJobsTest.scrolled(list) && HealthJobsTest.loaded(week0 - 7 * DAY) > 0 && position(list, week0 - 5 * DAY) > 0
                && !HealthJobsTest.cell(list, position(list, week0 - 5 * DAY)).isEmpty());
        // The extra pause gives the list time to ask for one more week, so the 0 expected below
        // means nothing was asked, not that it had not yet been asked.
        pause(1500);
        // The current week is loaded only to the end of the chosen day, the Wednesday: week0 + 4
        // DAY - 1.
        assertEquals(week0 + 4 * DAY - 1, HealthJobsTest.loaded(week0)); // Sunday to Wednesday
        assertEquals(0, HealthJobsTest.loaded(week0 - 14 * DAY)); // no blood pressure before 2020
        int header = HealthJobsTest.position(list, week0 - 7 * DAY, true);
        list.getAdapter().getView(header, null, list);
        assertEquals(5, ((SportsStatsCellData) list.getItemAtPosition(header)).value, 0); // the week's measurements

        top().onBackPressed();
        idle(0);
        open(SportsStatisticsActivity.class, 3, JAN_8_2020); // steps page on
        ListView steps = (ListView) top().findViewById(R.id.cling_social_xlist_refresh_view);
        // From the same date the steps screen keeps going back: the wait ends when the wholly-2019
        // week is loaded up to the second before the following week begins.
        await(() -> HealthJobsTest.scrolled(steps) && HealthJobsTest.loaded(week0 - 14 * DAY) == week0 - 7 * DAY - 1);
    }

    /**
     * Prefers the day row and falls back to the week header; returns -1 when the list holds
     * neither.
     */
    static int position(ListView list, long day) {
        int p = HealthJobsTest.position(list, day, false);
        return p >= 0 ? p : HealthJobsTest.position(list, day, true);
    }

    @Test
    public void goalsOfAWeekAreAskedForOnce() throws Exception {
        home(17);
        long week = DateUtil.getWeekBegin(DateUtil.currentTimeSeconds());
        long asked = goalRequests(week + 7 * DAY); // other tests of this server may have asked
        for (int i = 1; i <= 7; i++) {
            // Seven goals, one for each day of last week.
            server.addGoal(userId, week - i * DAY, 8 * 3600, 10000, 2000);
        }
        tap(R.id.Rlay_Main_ControlPanelSport);
        ListView list = (ListView) top().findViewById(R.id.cling_social_xlist_refresh_view);
        await(() -> HealthJobsTest.scrolled(list) && goalRequests(week) == 1 && HealthJobsTest.loaded(week - 7 * DAY) > 0); // last week's goals, then its days
        // Waits until all seven goals are in the local store; the second opening below relies on
        // them being there to skip asking again.
        await(() -> com.tortavia.clingsdk.util.DailyGoalDao.getInstance().countBetween(week - 7 * DAY, week - 1) == 7);
        top().onBackPressed();
        idle(0);
        // Counts chart loads so the second opening can be seen to have started its downloads
        // before the goal requests are counted.
        int loads = sent("data/chart/get").size();
        tap(R.id.Rlay_Main_ControlPanelSport);
        await(() -> sent("data/chart/get").size() > loads);
        // The pause lets any late goal request arrive before the counts are checked.
        pause(1500);
        assertEquals(1, goalRequests(week)); // its goals are kept
        assertEquals(2, goalRequests(week + 7 * DAY) - asked); // this week has none: asked each time
    }

    @Test
    public void todaysGoalFromTheServerIsTheChartsGoalLine() throws Exception {
        home(17);
        long today = DateUtil.getDayBeginNow();
        // A goal of 12000 steps for today, stored on the server before the screen asks.
        server.addGoal(userId, today, 8 * 3600, 12000, 2000);
        tap(R.id.Rlay_Main_ControlPanelSport); // the week's goals asked for
        ListView list = (ListView) top().findViewById(R.id.cling_social_xlist_refresh_view);
        await(() -> HealthJobsTest.position(list, today, false) > 0);
        int row = HealthJobsTest.position(list, today, false);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        follow();
        ViewGroup chart = top().findViewById(R.id.SportChart_SportCharts_BPView).findViewById(R.id.Layout_cling_charts_fit_chart_view);
        await(() -> {
            // The drawn chart view keeps its dataset in the private mDataset field, read by
            // reflection; an empty container or a missing dataset keeps the wait going.
            XYMultipleSeriesDataset drawn = chart.getChildCount() > 0 ? ReflectionHelpers.getField(chart.getChildAt(0), "mDataset") : null;
            XYSeries goal = drawn != null && drawn.getSeriesCount() == 3 ? drawn.getSeriesAt(2) : null; // bars, bars, the goal line
            // Every point of the third series must equal 12000; doubles are compared within 1e-6.
            return goal != null && IntStream.range(0, goal.getItemCount()).allMatch(i -> Math.abs(goal.getY(i) - 12000) < 1e-6);
        });
    }

    @Test
    public void eachChartLoadsItsWindow() throws Exception {
        home(17);
        long now = DateUtil.currentTimeSeconds();
        long today = DateUtil.getDayBeginNow();
        long week = DateUtil.getWeekBegin(now);
        MinuteData hr = new MinuteData();
        hr.heartRate = 70;
        minutes(Math.max(today, now - 3600), now, hr);

        int base = sent("data/activityStats2").size(); // the home screen's sync asks too
        // Type 15 asks for one day's minutes: from today's begin to the next day's begin.
        open(SportChartsV2Activity.class, 15, now); // a day's minutes
        await(() -> sent("data/activityStats2").size() == base + 1);
        assertEquals(today + DAY, sent("data/activityStats2").get(base).params().get("endutcminute").getAsLong());
        assertEquals(today, sent("data/activityStats2").get(base).params().get("startutcminute").getAsLong());
        top().onBackPressed();
        open(SportChartsV2Activity.class, 2, now); // a week's minutes
        await(() -> sent("data/activityStats2").size() == base + 2);
        assertEquals(week, sent("data/activityStats2").get(base + 1).params().get("startutcminute").getAsLong());
        assertEquals(week + 7 * DAY, sent("data/activityStats2").get(base + 1).params().get("endutcminute").getAsLong());
        top().onBackPressed();
        open(SportChartsV2Activity.class, 0, now); // the week's day totals, the day's heart rate drawn
        TextView peak = (TextView) top().findViewById(R.id.Chart_SportCharts_HrChart).findViewById(R.id.TextView_cling_charts_peak_value);
        // The day totals are requested from noon before the week's Sunday to the last second of
        // the week, and the heart-rate chart's peak shows the 70 saved for the last hour.
        await(() -> HealthJobsTest.loaded(week - 12 * 3600) == week - 12 * 3600 + 7 * DAY - 1
                && HelaCommonUtil.formatValueByType(0, 70).equals(peak.getText().toString()));
    }
}
