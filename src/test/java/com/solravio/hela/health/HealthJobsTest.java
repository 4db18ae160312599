package com.solravio.hela.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solravio.hela.HealthRig;
import com.solravio.hela.R;
import com.solravio.hela.basictiles.SportChartsV2Activity;
import com.solravio.hela.basictiles.SportsStatisticsActivity;
import com.solravio.hela.basictiles.SportsStatsCellData;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.HelaCommonUtil;
import com.tortavia.clingsdk.bleservice.BandRig;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.model.DailyHealthData;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.DateUtil;
import com.tortavia.clingsdk.util.SessionState;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The health jobs: today's analysis, its tiles' history and edit mode, the weekly statistics, a day's chart. */
public class HealthJobsTest extends HealthRig {
    static final long DAY = 86400;
    final long now = DateUtil.currentTimeSeconds();
    final long today = DateUtil.getDayBeginNow();
    final long week = DateUtil.getWeekBegin(now);
    List<Integer> shown;

    static MinuteData minute(int steps, int heartRate, int bpHigh, int bpLow) {
        MinuteData md = new MinuteData();
        md.walkSteps = steps;
        md.heartRate = heartRate;
        md.sleepSeconds = 60;
        md.bloodPressureHigh = bpHigh;
        md.bloodPressureLow = bpLow;
        return md;
    }

    static DailyHealthData day(long begin, int steps, int heartRate) {
        DailyHealthData d = new DailyHealthData();
        d.beginTime = begin;
        d.stepTotal = steps;
        d.heartRate = heartRate;
        return d;
    }

    /** The analysis screen's tiles, in the order it created them (the order it keeps). */
    void analysis(int openedBy) throws Exception {
        tap(openedBy);
        shown = ClingSharedPreferenceUtil.getInstance().getTodayHealthInfoOrder();
    }

    View tile(int type) {
        return ((ViewGroup) top().findViewById(R.id.Rlay_new_todayhealthinfo_all)).getChildAt(shown.indexOf(type));
    }

    String value(int type) {
        return ((TextView) tile(type).findViewById(R.id.Txtv_new_todayhealthinfo_Num)).getText().toString();
    }

    View cancel(int type) {
        return tile(type).findViewById(R.id.imgv_new_todayhealthinfo_cancel);
    }

    /** The list position of a statistics cell (header or day) of the day, -1 if none. */
    static int position(ListView list, long day, boolean header) {
        for (int p = 0; p < list.getCount(); p++) {
            Object item = list.getItemAtPosition(p);
            if (item instanceof SportsStatsCellData && ((SportsStatsCellData) item).dayTimestamp == day
                    && ((SportsStatsCellData) item).isHeader == header) {
                return p;
            }
        }
        return -1;
    }

    /** The end of the day totals downloaded from begin on, 0 if none were asked for. */
    static long loaded(long begin) {
        return sent("data/chart/get").stream().filter(r -> r.params().get("beginTime").getAsLong() == begin)
                .findFirst().map(r -> r.params().get("endTime").getAsLong()).orElse(0L);
    }

    /** Scrolls the statistics list to its end as a user would, so the week before is asked for. */
    static boolean scrolled(ListView list) {
        list.setSelection(list.getCount() - 1);
        return true;
    }

    /** The value a statistics row shows, bound afresh. */
    static String cell(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.Text_Sports_Stats_Cell_Value)).getText().toString();
    }

    @Test
    public void analysisShowsTodayFromLocalData() throws Exception {
        home(17);
        int n = minutes(Math.max(today, now - 3600), now, minute(20, 70, 120, 80));
        DailyHealthData band = day(today, 0, 0); // the band's day total: the night's sleep
        band.sleepTotal = 7 * 3600;
        ClingDatabase.getInstance().saveDayTotals(new ArrayList<>(Arrays.asList(band)));
        analysis(R.id.Imgv_Main_VitalSignsNav2Detail);
        assertEquals(Arrays.asList(0, 2, 3, 4, 15, 16), shown); // an HL017: no skin temperature, UV or VOC
        assertEquals("70", value(0));
        assertEquals(DateFormatUtil.formatDurationHm2(7 * 3600), value(2));
        assertEquals(HelaCommonUtil.formatThousands(20 * n), value(3));
        assertEquals("120/80", value(15));

        tap(tile(15)); // its history: this week's readings counted
        assertTrue(top() instanceof SportsStatisticsActivity);
        assertEquals(15, top().getIntent().getIntExtra("sportType", -1));
        ListView list = (ListView) top().findViewById(R.id.cling_social_xlist_refresh_view);
        await(() -> position(list, week, true) >= 0);
        list.getAdapter().getView(position(list, week, true), null, list);
        assertEquals(n, ((SportsStatsCellData) list.getItemAtPosition(position(list, week, true))).value, 1e-9);
    }

    /** A finger on the tile, held, moved onto the other tile's place and lifted. */
    void drag(View tile, View onto) throws Exception {
        int[] at = new int[2];
        tile.getLocationInWindow(at);
        float x = at[0] + tile.getWidth() / 2f, y = at[1] + tile.getHeight() / 2f;
        float dx = onto.getLeft() - tile.getLeft(), dy = onto.getTop() - tile.getTop();
        long down = SystemClock.uptimeMillis();
        top().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        for (int step = 1; step <= 4; step++) {
            top().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4, 0));
        }
        top().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle(500);
    }

    /** A new account whose band's minutes reached the server (from another phone): its profile counts their time. */
    void accountWithBandMinutes() throws Exception {
        BandRig phone = account();
        minutes(now - 600, now, minute(20, 70, 120, 80));
        phone.net.doMinuteDatasUpload();
        BandRig.await(() -> !sent("data/activity2").isEmpty());
        phone.close();
    }

    static float alpha(View tile) {
        return ((ViewGroup) tile).getChildAt(0).getAlpha();
    }

    @Test
    public void tilesOfAnAccountWithBandMinutesAreOpenAndMoveInEditMode() throws Exception {
        accountWithBandMinutes();
        home(17);
        tap(R.id.Imgv_Main_NavLeft);
        analysis(R.id.Rlay_MainMenu_TableChart);
        assertEquals(Arrays.asList(0, 2, 3, 4, 15, 16), shown);
        assertEquals(1f, alpha(tile(3)), 0); // open
        tap(R.id.Navbar_TextView_Navigation_Right); // Edit
        drag(tile(3), tile(0)); // steps to the first cell
        tap(R.id.Navbar_TextView_Navigation_Right); // Done: sent, and kept once the server took it
        List<Integer> order = Arrays.asList(3, 0, 2, 4, 15, 16);
        await(() -> order.equals(ClingSharedPreferenceUtil.getInstance().getTodayHealthInfoOrder()));

        restarted();
        tap(R.id.Imgv_Main_NavLeft);
        analysis(R.id.Rlay_MainMenu_TableChart);
        assertEquals(order, shown);
    }

    @Test
    public void editModeClosesAndOpensTilesKeptOnServerAndPhone() throws Exception {
        accountWithBandMinutes();
        home(17);
        tap(R.id.Imgv_Main_NavLeft);
        analysis(R.id.Rlay_MainMenu_TableChart); // all open
        tap(R.id.Navbar_TextView_Navigation_Right); // Edit
        for (int type : new int[] {3, 0, 2, 4, 15}) { // each closed to the end
            tap(cancel(type));
            idle(500);
        }
        assertEquals(View.GONE, cancel(16).getVisibility()); // the last open tile can't be closed
        tap(cancel(2)); // opened again: after the open one
        idle(500);
        tap(R.id.Navbar_ImageView_Navigation_Back); // unsaved: asked, and saved
        dialog().findViewById(R.id.Txtv_UnsaveWarningPop_SaveIt).performClick();
        List<Integer> order = Arrays.asList(16, 2, 3, 0, 4, 15);
        await(() -> order.equals(ClingSharedPreferenceUtil.getInstance().getTodayHealthInfoOrder())); // once the server took it
        assertEquals(SessionState.getInstance().getCachedInfo().applyCapabilityMask(0x800 | 0x4), last("user/profile/edit").params().get("hib").getAsLong()); // the open tiles' flags

        restarted(); // the flags come back with the profile
        tap(R.id.Imgv_Main_NavLeft);
        analysis(R.id.Rlay_MainMenu_TableChart);
        assertEquals(order, shown);
        assertEquals(1f, alpha(tile(2)), 0); // open
        assertEquals(0.5f, alpha(tile(3)), 0); // closed
    }

    @Test
    public void statisticsShowWeeksFromPhoneAndServer() throws Exception {
        home(17);
        minutes(Math.max(today, now - 3600), now, minute(20, 70, 0, 0));
        for (int i = 1; i <= 14; i++) {
            uploadDay(day(week - i * DAY, 1000 * i, i == 7 ? 0 : 60 + i)); // an earlier phone's days
        }
        tap(R.id.Rlay_Main_ControlPanelHr);
        assertEquals(0, top().getIntent().getIntExtra("sportType", -1));
        // older weeks come as the list reaches its end
        ListView list = (ListView) top().findViewById(R.id.cling_social_xlist_refresh_view);
        String saturday = HelaCommonUtil.formatValueByType(0, 61); // last week's, from the server
        await(() -> {
            list.setSelection(list.getCount() - 1); // scrolled to its end as a user would
            return loaded(week - 14 * DAY) > 0 && saturday.equals(cell(list, position(list, week - DAY, false)));
        });
        assertEquals(today + DAY - 1, loaded(week)); // this week's days so far, then whole weeks
        assertEquals(week - 1, loaded(week - 7 * DAY));
        assertEquals(week - 7 * DAY - 1, loaded(week - 14 * DAY));
        int header = position(list, week - 7 * DAY, true);
        list.getAdapter().getView(header, null, list);
        assertEquals((61 + 62 + 63 + 64 + 65 + 66) / 6.0, ((SportsStatsCellData) list.getItemAtPosition(header)).value, 1e-9); // the day without a value left out
        header = position(list, week, true);
        list.getAdapter().getView(header, null, list);
        assertEquals(70, ((SportsStatsCellData) list.getItemAtPosition(header)).value, 1e-9);
    }

    @Test
    public void weightStatisticsFromTheScale() throws Exception {
        home(17);
        server.addWeight(userId, week - 3 * DAY + 3600, 70.46, 175); // last Thursday
        server.addWeight(userId, week - 2 * DAY + 3600, 70.2, 175);
        analysis(R.id.Imgv_Main_VitalSignsNav2Detail);
        tap(tile(16)); // its history
        assertEquals(16, top().getIntent().getIntExtra("sportType", -1));
        ListView list = (ListView) top().findViewById(R.id.cling_social_xlist_refresh_view);
        await(() -> scrolled(list) && sent("data/getweight").stream().anyMatch(r -> r.params().get("starttime").getAsLong() == week - 7 * DAY
                && r.params().get("endtime").getAsLong() == week - 1) && cell(list, position(list, week - 3 * DAY, false)).startsWith("70.5"));
        int header = position(list, week - 7 * DAY, true);
        list.getAdapter().getView(header, null, list);
        assertEquals(2, ((SportsStatsCellData) list.getItemAtPosition(header)).value, 0); // the week's weighings
    }

    @Test
    public void weekRowOpensItsChart() throws Exception {
        home(17);
        for (int i = 1; i <= 7; i++) {
            uploadDay(day(week - i * DAY, 1000 * i, 60));
        }
        tap(R.id.Rlay_Main_ControlPanelSport);
        ListView list = (ListView) top().findViewById(R.id.cling_social_xlist_refresh_view);
        await(() -> scrolled(list) && position(list, week - DAY, false) > 0);
        int saturday = position(list, week - DAY, false);
        list.performItemClick(list.getAdapter().getView(saturday, null, list), saturday, saturday);
        idle(0);
        assertTrue(top() instanceof SportChartsV2Activity);
        assertEquals(week - DAY, top().getIntent().getLongExtra("daytime", 0));
        // the week's days downloaded (from noon before it), then drawn: the axis reaches over the highest day (7000)
        View chart = top().findViewById(R.id.SportChart_SportCharts_BPView);
        String axis = HelaCommonUtil.formatValueByType(3, HelaCommonUtil.computeChartAxisMax(3, 1, 7000, 0));
        TextView max = (TextView) chart.findViewById(R.id.Txtv_sports_chart_max_lable);
        await(() -> axis.equals(max.getText().toString()));
        assertEquals(week - 7 * DAY + 7 * DAY - 12 * 3600 - 1, loaded(week - 7 * DAY - 12 * 3600));
        assertEquals(View.VISIBLE, chart.getVisibility());
    }
}
