/*
 * Tests the workout list, the upload of workouts recorded on the phone, a workout's map pager and
 * the location service, all through the TrailRig base. Workouts are put on the rig's server,
 * recorded on the phone or sent from the band shadow, and each test then reads back the list, the
 * pager's views and the requests the app sent. In the list's expected counts, the RecyclerView
 * holds one leading item, one header per month and one row per workout. The location tests send
 * GPS fixes with fix(), which moves the main looper on five seconds each time, and check what
 * reaches the band shadow, the preferences and the server.
 */
package com.solravio.hela.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solravio.hela.R;
import com.solravio.hela.util.DateFormatUtil;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.db.gps.TrailRecordDao;
import com.tortavia.clingsdk.model.ClingAddressModel;
import com.tortavia.clingsdk.model.Contact;
import com.tortavia.clingsdk.model.LocationPoint;
import com.tortavia.clingsdk.model.SportRecord;
import com.tortavia.clingsdk.network.Cloud;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.SessionState;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import band.ShadowClingBleControl;
import com.solravio.hela.TrailRig;

/** The workout list, the upload of recorded workouts, a workout on its map, the location service. */
public class TrailJobsTest extends TrailRig {
    @Test
    public void serverWorkoutsListedByMonthAndPagedAsTheListScrolls() throws Exception {
        home();
        ArrayList<Map<String, Object>> trails = new ArrayList<>();
        ArrayList<String> months = new ArrayList<>();
        // 110 workouts two days apart going back from NOW. months gets each month once, newest
        // first, and the "first page" marker goes in after the month of the 100th workout, so its
        // index is the number of month headers the first 100-row page produces.
        for (int i = 0; i < 110; i++) { // a workout every other day, the newest first
            long start = NOW - 2 * 86400L * (i + 1);
            trails.add(trail(start, 1800, 900000 + i, 2000, 5000));
            String month = new SimpleDateFormat("yyyy/MM", Locale.US).format(new Date(start * 1000));
            if (!months.contains(month)) {
                months.add(month);
            }
            if (i == 99) {
                months.add("first page");
            }
        }
        Map<String, Object> upload = new HashMap<>();
        upload.put("trails", trails);
        // Sends all 110 through the app's own API so the server holds them before the list opens;
        // the wait confirms one data/addtrail request.
        api().postRequest("newUploadSportsTrailData", upload, null);
        await(() -> sent("data/addtrail").size() == 1);

        RecyclerView list = openList();
        int firstPage = months.indexOf("first page");
        // First page: the leading item, one header per month of the first 100 workouts, and 100
        // rows.
        await(() -> list.getAdapter().getItemCount() == 1 + firstPage + 100);
        // Scrolling to position 1 and running the queued work creates its view holder before it is
        // read.
        list.scrollToPosition(1);
        follow();
        View header = list.findViewHolderForAdapterPosition(1).itemView; // the newest month: its workouts
        assertEquals(months.get(0), text(header, R.id.txtv_headerlistview_header_date));
        // The expected count is worked out again from the start times the test sent: the number of
        // workouts whose start falls in the newest month.
        assertEquals(String.valueOf(trails.stream().filter(t -> months.get(0).equals(new SimpleDateFormat("yyyy/MM", Locale.US)
                .format(new Date(Long.parseLong((String) t.get("starttime")) * 1000)))).count()), text(header, R.id.txtv_headerlistview_header_totalCount));

        // Each scroll to the last item asks for the next page. The first two scrolls wait for a
        // new data/trail request; the third is not waited on, and the check below shows it asked
        // for no fourth page.
        for (int k = 0; k < 3; k++) { // the user scrolls to the end of the list, three times
            int pages = sent("data/trail").size();
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            boolean last = k == 2;
            await(() -> last || sent("data/trail").size() > pages);
        }
        // After paging, all 110 workouts are listed with one header per month; the - 1 takes the
        // marker out of months.
        assertEquals(1 + months.size() - 1 + 110, list.getAdapter().getItemCount());
        // Only requests with pagesize 100 are kept, and they asked for pages 1, 2 and 3 in that
        // order, each once.
        assertEquals(Arrays.asList("1", "2", "3"), sent("data/trail").stream().filter(r -> r.params().get("pagesize").getAsInt() == 100)
                .map(r -> r.params().get("pageindex").getAsString()).collect(Collectors.toList()));
    }

    @Test
    public void recordedWorkoutsUploadedOneAfterTheOther() throws Exception {
        home();
        phoneTrail(NOW - 86400, 40);
        phoneTrail(NOW - 2 * 86400, 40);
        RecyclerView list = openList();
        // Keeps the upload requests after the rig's mark and drops the data/trail requests before
        // the first upload, so the sequence starts with that upload.
        Supplier<List<String>> uploads = () -> server.requests().stream().skip(mark).map(r -> r.path())
                .filter(p -> p.matches("data/(gps/set|addtrail|trail)")).dropWhile(p -> p.equals("data/trail")).collect(Collectors.toList());
        // Waits for both rows, both records sent, and a page reload as the latest of these
        // requests.
        await(() -> list.getAdapter().getItemCount() == 4 && sent("data/addtrail").size() == 2
                && uploads.get().get(uploads.get().size() - 1).equals("data/trail")); // the page reloaded once they are up
        // Without page reloads, each workout's points (data/gps/set) come before its record
        // (data/addtrail), and the second workout's points follow the first record.
        assertEquals(Arrays.asList("data/gps/set", "data/addtrail", "data/gps/set", "data/addtrail"), // the rows' paging may ask in between
                uploads.get().stream().filter(p -> !p.equals("data/trail")).collect(Collectors.toList()));
        assertTrue(pending().isEmpty());
        ArrayList<SportRecord> local = TrailRecordDao.getAllTrailRecords(null);
        // The second condition means a gpsId that only equals the start time cut to int does not
        // count.
        for (SportRecord record : local) { // each went up under the id the server gave its points
            assertTrue(sent("data/addtrail").stream().anyMatch(r -> r.params().getAsJsonArray("trails").get(0).getAsJsonObject()
                    .get("gpsid").getAsInt() == record.gpsId && record.gpsId != (int) record.startTime));
        }
    }

    @Test
    public void workoutWithoutPointsIsPassedOverAndTheListLoads() throws Exception {
        home();
        phoneTrailRecord(NOW - 86400, 40); // none of its points kept
        // Counts only requests for page 1 of size 100, measured against the count before the list
        // opens.
        Supplier<Long> firstPages = () -> sent("data/trail").stream().filter(r -> r.params().get("pagesize").getAsInt() == 100
                && r.params().get("pageindex").getAsInt() == 1).count();
        long before = firstPages.get();
        openList();
        await(() -> firstPages.get() > before); // the list's first page asked for all the same
    }

    @Test
    public void tappedWorkoutOpensOnItsMapWithThePointsFromTheServer() throws Exception {
        home();
        long start = NOW - 3600;
        ArrayList<LocationPoint> points = new ArrayList<>();
        // 70 points ten seconds apart, each 0.00027 degrees of latitude north of the one before.
        for (int i = 0; i < 70; i++) {
            points.add(point(start + 10 * i, 31.2 + i * 0.00027, 121.4, 0));
        }
        Cloud.Reply reply = new Cloud.Reply(); // recorded on another phone: its points and its record on the server
        api().uploadGpsInfo(SessionState.getInstance().getSettingValue(), start, start + 700, points, reply);
        await(() -> reply.map != null);
        // The server's id for the points is read from the data object of the reply and passed when
        // the record is built, which ties the record to its points.
        int gpsId = ((Number) ((Map<?, ?>) reply.map.get("data")).get("id")).intValue();
        api().buildSportsTrail(start, start + 700, gpsId, 2000, 2070, 2070, 700, 150, 0, -99, -99, null);
        await(() -> sent("data/addtrail").size() == 1);

        RecyclerView list = openList();
        // One workout: the leading item, its month header, and its row at position 2.
        await(() -> list.getAdapter().getItemCount() == 3);
        TrailRecordPagerActivity pager = open(list, 2);
        Intent intent = pager.getIntent();
        // The pager receives start, end and type through these extras: start + 700 and 2000 as
        // given when building the record.
        assertEquals(start, intent.getLongExtra("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_DAYTIME", 0));
        assertEquals(start + 700, intent.getLongExtra("com.tortavia.cling.util.ClingConst.STRING_BUNDLE_MAP_DETAIL_ENDTIME", 0));
        assertEquals(2000, intent.getIntExtra("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_TRAIL_TYPE", 0));
        // The points are fetched by their id through data/gps/get after the pager opens; the wait
        // also needs the map's four markers.
        await(() -> pager.gpsPoints != null && pager.gpsPoints.size() == 70 && markers(pager).size() == 4);
        assertEquals(String.valueOf(gpsId), sent("data/gps/get").get(0).params().get("id").getAsString());
        // The downloaded points are kept under the workout's start time.
        assertEquals(70, ClingDatabase.getInstance().getGpsPoints(start).size()); // kept in the local store
        // The 2070 given when building the record shows as 2.07.
        assertEquals("2.07", text(R.id.Txtv_Map_Statistics_RecordDetailTotalDisNum));
    }

    @Test
    public void bandWorkoutOnItsMapWithMarkersStatisticsDetailsPacesAndHeartRate() throws Exception {
        home();
        long start = NOW - 7200;
        bandTrail(start, 140, 0); // 140 samples 10 s and 30 m apart: 4.17 km
        RecyclerView list = openList();
        await(() -> list.getAdapter().getItemCount() == 3);
        TrailRecordPagerActivity pager = open(list, 2);
        // With 4.17 km the map gets six markers: the start, one per full kilometre, and the end.
        await(() -> markers(pager).size() == 6);

        ArrayList<ClingAddressModel> km = pager.milestones; // start, each kilometre, end
        for (int k = 1; k < 5; k++) {
            assertEquals(k, km.get(k).milestoneNum);
            // Samples lie 30 m apart, so the first sample at or past each kilometre is less than
            // 30 m beyond it; the bound of 31 allows for rounding.
            assertTrue(km.get(k).distanceFromStart >= 1000 * k && km.get(k).distanceFromStart < 1000 * k + 31);
            // Each kilometre marker sits 5e-05 degrees of latitude south of its milestone.
            assertEquals(km.get(k).latitude - 5e-05, ((Marker) markers(pager).get(k)).getPosition().latitude, 1e-6);
        }
        // The end milestone holds the whole distance, 139 gaps of 30 m, within 10 m.
        assertEquals(4170, km.get(5).distanceFromStart, 10);
        assertEquals(4f, ((Marker) markers(pager).get(0)).getZIndex(), 0); // start and end above the numbers
        assertEquals(4f, ((Marker) markers(pager).get(5)).getZIndex(), 0);
        assertEquals(3f, ((Marker) markers(pager).get(2)).getZIndex(), 0);
        // The slowest and fastest paces are taken over milestones 1 to 5, so the shorter last
        // stretch counts too.
        long slowest = 0, fastest = Long.MAX_VALUE;
        for (int k = 1; k < 6; k++) {
            slowest = Math.max(slowest, km.get(k).pace);
            fastest = Math.min(fastest, km.get(k).pace);
        }
        assertEquals("4.17", text(R.id.Txtv_Map_Statistics_RecordDetailTotalDisNum));
        assertEquals(DateFormatUtil.formatSignedDuration(1400), text(R.id.Txtv_Map_Statistics_RecordDetailTimeNum));
        assertEquals(DateFormatUtil.formatMinSec(slowest), text(R.id.Txtv_Map_Statistics_Minimum_Pace_Value));
        assertEquals(DateFormatUtil.formatMinSec(fastest), text(R.id.Txtv_Map_Statistics_Maximum_Pace_Value));

        // Each pager tab is clicked and follow() runs the queued work so that page's views are
        // filled before they are read.
        pager.findViewById(R.id.Rlay_mapdetailpager_pagertitle_details).performClick();
        follow();
        // The expected mean takes heart rates of 120 + i % 30 over the 140 samples and divides as
        // integers; 149, the top value checked at the end, is that series' highest, 120 + 29.
        String meanHr = String.valueOf(IntStream.range(0, 140).map(i -> 120 + i % 30).sum() / 140);
        assertEquals(meanHr, text(R.id.Txtv_trailrecordpager_recorddetails_DataHrNum));
        pager.findViewById(R.id.Rlay_mapdetailpager_pagertitle_pace).performClick();
        follow();
        ListView paces = pager.findViewById(R.id.xlistview_trailrecord_pacelist);
        assertEquals(5, paces.getAdapter().getCount()); // each kilometre and the last stretch
        pager.findViewById(R.id.Rlay_mapdetailpager_pagertitle_trend).performClick();
        follow();
        assertEquals(meanHr, text(R.id.Txtv_trailrecordtrend_AvgHrValue));
        assertEquals("149", text(R.id.Txtv_trailrecordtrend_TopHrValue));
    }

    @Test
    public void locationServiceSavesAddressSendsPositionWeatherAndSos() throws Exception {
        pairedHome(true); // the Google map setting: the platform's locations and geocoder
        Address address = new Address(Locale.US);
        address.setLatitude(31.2);
        address.setLongitude(121.4);
        address.setAddressLine(0, "1 Bund Road, Shanghai");
        // The fix below lands 0.0001 degrees from this address, which is then expected as the last
        // address and in the SOS message.
        Places.known.add(address);
        JsonArray days = new JsonArray();
        JsonObject day = new JsonObject();
        // One forecast day dated today, in Fahrenheit: the high of 77 comes back as 25, since (77
        // - 32) * 5 / 9 = 25.
        day.addProperty("code", "32");
        day.addProperty("date", new SimpleDateFormat("d MMM yyyy", Locale.US).format(new Date()));
        day.addProperty("high", "77");
        day.addProperty("low", "59");
        days.add(day);
        server.setForecast(days);
        server.setAirQuality("Shanghai", 42, "good");
        ClingSharedPreferenceUtil.getInstance().setLastCityName("Shanghai"); // the city AMap's geocoder stores on a phone
        startLocation();
        fix(31.2001, 121.4001, System.currentTimeMillis());
        // One fix is expected to lead to three results: the position on the server, a weather
        // setting sent to the band, and the air quality kept in the preferences.
        await(() -> server.position(SessionState.getInstance().getSettingValue()) != null && ShadowClingBleControl.settings.containsKey("weather")
                && ClingSharedPreferenceUtil.getInstance().getWeatherAqi() != null);
        assertTrue(ClingSharedPreferenceUtil.getInstance().getWeatherAqi().contains("\"aqi\":42")); // the city's air quality, kept
        assertEquals(31.2001, server.position(SessionState.getInstance().getSettingValue()).get("lat").getAsDouble(), 1e-9);
        assertEquals("1 Bund Road, Shanghai", ClingSharedPreferenceUtil.getInstance().getLastAddress());
        assertEquals(31.2001f, ClingSharedPreferenceUtil.getInstance().getLastLatitude(), 1e-4);
        assertEquals(25, SessionState.getInstance().weatherList.get(0).temperature_high); // 77 F

        Contact mum = new Contact();
        mum.id = 1;
        mum.name = "Mum";
        mum.number = "123";
        mum.onOff = true;
        ClingDatabase.getInstance().saveContact(mum);
        int before = server.sosMessages().size();
        // The band shadow raises an SOS; the message holds the saved contact's name and number and
        // the last address.
        ShadowClingBleControl.sos();
        await(() -> server.sosMessages().size() == before + 1);
        JsonObject sos = server.sosMessages().get(before);
        assertEquals("Mum", sos.get("name").getAsString());
        assertEquals("1 Bund Road, Shanghai", sos.get("address").getAsString());
        assertEquals("123", sos.getAsJsonArray("contact").get(0).getAsJsonObject().get("number").getAsString());
        ShadowClingBleControl.sos(); // pressed again at once: within 10 s nothing more is sent
        // About half a second of real time and queued work, well inside the 10 s window, before
        // checking that no second message came.
        for (int i = 0; i < 10; i++) {
            follow();
            Thread.sleep(50);
        }
        assertEquals(before + 1, server.sosMessages().size());
    }

    @Test
    public void paceRunRecordedFromTheBandAndUploadedWhenItsMessagesStop() throws Exception {
        pairedHome(true);
        HelaLocationService service = startLocation();
        // The run id is the current time in seconds; the fixes below are timed from it in
        // milliseconds.
        long paceId = System.currentTimeMillis() / 1000;
        ShadowClingBleControl.paceRun(paceId, 2, 0);
        follow();
        for (int i = 0; i < 30; i++) { // a fix every 5 s, 11 m apart
            // Fixes 0.0001 degrees of latitude apart; fix() moves the looper on five seconds after
            // each one.
            fix(31.2 + i * 0.0001, 121.4, paceId * 1000 + 5000L * i);
        }
        // Waits until the band gets a workout update whose first value passes 300; its second
        // value is the fixes' speed in metres per hour, 2.22 * 3600 = 7992, within 10 of 8000.
        await(() -> ShadowClingBleControl.settings.get("workout") != null && ((int[]) ShadowClingBleControl.settings.get("workout"))[0] > 300);
        assertEquals(0, ShadowClingBleControl.settings.get("gpsStatus"));
        assertEquals(8000, ((int[]) ShadowClingBleControl.settings.get("workout"))[1], 10); // 2.22 m/s in m/h
        // Of the 30 fixes, 29 points are kept, and the stored record holds 322 m.
        assertEquals(29, ClingDatabase.getInstance().getGpsPoints(paceId).size());
        assertEquals(322, TrailRecordDao.getTrailRecord(paceId, 0).runDistance, 1);
        long runTime = TrailRecordDao.getTrailRecord(paceId, 0).runTime; // in seconds, as the trail list reads a workout's runtime
        assertTrue(sent("data/gps/set").isEmpty()); // messages came within 125 s: the run goes on

        // Lets 126 seconds pass without a band message, one more than the 125 s the run tolerates,
        // which ends the run and starts its upload.
        silence(service, 126);
        await(() -> sent("data/addtrail").size() == 1 && pending().isEmpty()); // sent, then marked as sent
        // The points go up with the run id as their start time, all 29 of them, then the record
        // with type 2000 and the distance and run time stored on the phone.
        assertEquals(String.valueOf(paceId), sent("data/gps/set").get(0).params().get("starttime").getAsString());
        assertEquals(29, sent("data/gps/set").get(0).params().getAsJsonArray("gps").size());
        JsonObject trail = sent("data/addtrail").get(0).params().getAsJsonArray("trails").get(0).getAsJsonObject();
        assertEquals("2000", trail.get("trailtype").getAsString());
        assertEquals("322", trail.get("rundistance").getAsString());
        assertEquals(String.valueOf(runTime), trail.get("runtime").getAsString());
    }

    /** Stopped while its binding to the band service still waits for that service to run: the binding goes too. */
    @Test
    public void locationServiceStoppedBeforeTheBandServiceRunsLetsItsBindingGo() throws Exception {
        home();
        HelaLocationService service = startLocation();
        // onDestroy is called right after the start, before the band service runs.
        service.onDestroy();
        // The connection held in the private field must no longer be among the application's bound
        // connections.
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(ReflectionHelpers.getField(service, "communicatorConnection")));
    }

    /**
     * The list the DAO fills is read as the records still waiting to be sent: it is empty once the
     * uploads have finished.
     */
    static ArrayList<long[]> pending() {
        ArrayList<long[]> pending = new ArrayList<>();
        TrailRecordDao.getAllTrailRecords(pending);
        return pending;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Builds a GPS fix with 5 m accuracy and 2.22 m/s speed at the given wall time, stamped with
     * the current elapsed realtime. It hands the fix to the shadow LocationManager's listeners,
     * then moves the main looper on five seconds, so fixes sent one after another are five seconds
     * apart on the looper clock.
     */
    void fix(double latitude, double longitude, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setSpeed(2.22f);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
    }
}
