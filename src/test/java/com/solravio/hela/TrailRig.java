/*
 * Gives the trail tests shared steps and data: an account logged in to home, optionally with a
 * band paired before, and the location service and band service run the way the system runs
 * started services. Static helpers write workouts into the phone's stores in the shapes the
 * location service and the band import produce, with fixed 10 s and 30 m steps so distances and
 * times are predictable. openList() and open() then walk from the home screen to the workout list
 * and a workout's map. Places replaces Geocoder so address lookups answer from a list each test
 * fills.
 */
package com.solravio.hela;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.solravio.hela.baseview.HelaMain2PersonInfoV2View;
import com.solravio.hela.map.HelaLocationService;
import com.solravio.hela.map.MyTrailRecordListV3Activity;
import com.solravio.hela.map.TrailRecordPagerActivity;
import com.solravio.hela.util.HelaDataRequest;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.db.gps.TrailRecordDao;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;
import com.tortavia.clingsdk.model.LocationPoint;
import com.tortavia.clingsdk.model.SportRecord;
import com.tortavia.clingsdk.db.gps.GpsDataDb;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.SessionState;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import band.ShadowClingBleControl;

/**
 * The trail tests' start (tests in com.solravio.hela.map): AppRig's run of the app, reachable from
 * there, with an account logged in up to the home screen, and the location service the home
 * screen starts run as the system runs a started service.
 */
@Config(shadows = {AppRig.TextToast.class, TrailRig.Places.class})
public abstract class TrailRig extends AppRig {
    // Set by startLocation(); null until that method has run.
    protected HelaLocationService location;

    /** A new account, logged in on the log-in screen up to the home screen. */
    protected Activity home() throws Exception {
        signUpAndLogIn();
        GpsDataDb.getInstance().init(); // the DAO outlives the store of an earlier test
        return top();
    }

    /**
     * An account whose band was paired on this phone before (through the SDK, as the pairing pages
     * do), with the Google map setting stored as given, logged in up to the home screen; the band
     * service runs as the system runs it once the app started it.
     */
    protected Activity pairedHome(boolean googleMap) throws Exception {
        pairedBand();
        // Only commands the band receives after this point count toward the "streaming" wait
        // below.
        int sent = ShadowClingBleControl.received.size();
        // The Google map choice is stored per user, under a key that ends in userId.
        ClingSharedPreferenceUtil.getInstance().putBoolean2("google_map_setting_key_" + userId, googleMap);
        home();
        startedBandService();
        await(() -> SessionState.getInstance().communicatorService != null
                && ShadowClingBleControl.received.subList(sent, ShadowClingBleControl.received.size()).contains("streaming"));
        return follow();
    }

    /** Runs the location service the home screen started, as the system runs a started service. */
    protected HelaLocationService startLocation() throws Exception {
        // Drains every started-service intent and builds only the location service's; any other
        // intents are dropped. If there are several, the last one is kept.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(HelaLocationService.class.getName())) {
                // Flags 0 and start id 1, as for a first start.
                location = Robolectric.buildService(HelaLocationService.class, i).create().startCommand(0, 1).get();
            }
        }
        follow();
        return location;
    }

    /** The user leaves the top screen for a while and comes back to it. */
    protected Activity reopen() throws Exception {
        // Pauses and then resumes the most recently built activity, leaving the activity stack
        // unchanged.
        stack.get(stack.size() - 1).pause().stop().restart().start().resume();
        return follow();
    }

    // ---- workouts: on the server, recorded on the phone or on the band; the list and the map ----

    protected static final long NOW = System.currentTimeMillis() / 1000;

    protected HelaDataRequest api() {
        return new HelaDataRequest(SessionState.getInstance().networkService);
    }

    /** A workout as data/addtrail carries it. */
    protected static Map<String, Object> trail(long start, long seconds, int gpsId, int type, int distance) {
        Map<String, Object> trail = new HashMap<>();
        for (Object[] kv : new Object[][] {{"starttime", start}, {"endtime", start + seconds}, {"totaldistance", distance},
                {"rundistance", distance}, {"totalcalories", distance / 20}, {"runtime", seconds}, {"gpsid", gpsId}, {"trailtype", type}}) {
            trail.put((String) kv[0], String.valueOf(kv[1]));
        }
        return trail;
    }

    // isTracking is set, so the point counts as part of an active recording.
    protected static LocationPoint point(long time, double latitude, double longitude, int heartRate) {
        LocationPoint point = new LocationPoint();
        point.timestamp = time;
        point.latitude = latitude;
        point.longitude = longitude;
        point.heartRate = heartRate;
        point.isTracking = true;
        return point;
    }

    /** A run of n fixes 10 s and 30 m apart that the location service recorded and has not sent. */
    protected static void phoneTrail(long start, int n) {
        phoneTrailRecord(start, n);
        for (int i = 0; i < n; i++) {
            // Point times are in milliseconds, (start + 10 i) × 1000. Each point sits 0.00027° of
            // latitude further north, about 30 m.
            ClingDatabase.getInstance().saveGpsPoint(-1, start, point((start + 10 * i) * 1000, 31.2 + i * 0.00027, 121.4, 0));
        }
    }

    /** The record of such a run alone, as when none of its fixes was kept. */
    protected static void phoneTrailRecord(long start, int n) {
        SportRecord record = new SportRecord();
        // The gps id is the start time cast to int, so each start time gives its own record.
        record.gpsId = (int) start;
        record.startTime = start;
        record.endTime = start + 10 * n;
        // n fixes give n − 1 gaps of 30 m: n = 5 gives 120 m over 50 s of runtime.
        record.distance = record.runDistance = 30 * (n - 1);
        record.runTime = 10 * n;
        record.trailType = 2000;
        TrailRecordDao.saveRecord(record, true);
    }

    /**
     * A workout the band recorded (type 4000) as its import stores it: n samples 10 s and 30 m to
     * the north apart, zigzag degrees to either side, heart rates 120 to 149.
     */
    protected static void bandTrail(long start, int n, double zigzag) {
        for (int i = 0; i < n; i++) {
            PERIPHERAL_GOGPS_UPSTREAMDATA sample = new PERIPHERAL_GOGPS_UPSTREAMDATA();
            sample.timestamp = start;
            sample.secondindex = 10 * i;
            sample.latitude = 31.2 + i * 0.00027;
            // Even samples sit east by zigzag and odd ones west, so a zigzag of 0 gives a straight
            // line north.
            sample.longitude = 121.4 + (i % 2 == 0 ? zigzag : -zigzag);
            sample.deltadis = 30;
            // i % 30 makes the heart rate cycle through 120 to 149 and start again at 120 from the
            // 31st sample.
            sample.heartrate = (short) (120 + i % 30);
            GpsDataDb.getInstance().saveUpstreamData(ClingDatabase.getInstance().getWritableDatabase(), sample, 30);
        }
        GpsDataDb.getInstance().saveTrailRecord(4000, start, start + 10 * n, 10 * n, 30 * (n - 1), 300, 1, 1);
    }

    /** The user comes back to the home screen and taps the workout totals: the workout list. */
    protected RecyclerView openList() throws Exception {
        reopen();
        // Waits for the ranking request and for the tappable person view, then notes how many
        // data/trail requests there were, so the wait after the tap can tell a new one.
        await(() -> sent("data/extend").stream().anyMatch(r -> r.params().toString().contains("rank_type")) && personView() != null);
        int pages = sent("data/trail").size();
        personView().performClick();
        follow();
        await(() -> top() instanceof MyTrailRecordListV3Activity && sent("data/trail").size() > pages);
        return top().findViewById(R.id.recyclerview_mytrailrecordlistv3_content);
    }

    // Searches the whole window depth first; when several views match, the last one visited wins.
    private View personView() {
        View[] found = {null};
        find(top().getWindow().getDecorView(), found);
        return found[0];
    }

    private static void find(View view, View[] found) {
        if (view instanceof HelaMain2PersonInfoV2View && view.hasOnClickListeners()) {
            found[0] = view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** Taps the list's row at position: the workout on its map. */
    protected TrailRecordPagerActivity open(RecyclerView list, int position) throws Exception {
        // Scrolling first lays out the row; findViewHolderForAdapterPosition returns null for a
        // row that is not laid out.
        list.scrollToPosition(position);
        follow();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        follow();
        return (TrailRecordPagerActivity) top();
    }

    /** The markers the map screen placed, in the order it placed them. */
    protected static List<?> markers(TrailRecordPagerActivity screen) {
        // Read by reflection from the screen's "overlays" field; null, before anything is placed,
        // becomes an empty list.
        List<?> placed = ReflectionHelpers.getField(screen, "overlays");
        return placed == null ? new ArrayList<>() : placed;
    }

    /** The band has sent no pace message for the given seconds: the service's last-signal time moved back. */
    protected static void silence(HelaLocationService service, long seconds) {
        // Moving the last-signal time back by seconds has the same effect as that much time
        // passing with no pace message.
        long last = ReflectionHelpers.getField(service, "lastSignalTime");
        ReflectionHelpers.setField(service, "lastSignalTime", last - seconds);
    }

    /** The platform's geocoding service: the addresses of the places it knows, nearest first. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Shared and static: tests fill it, and it stays filled until a test changes it.
         */
        public static final List<Address> known = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // A copy, so sorting never reorders the shared list.
            List<Address> found = new ArrayList<>(known);
            // Distance is taken in plain degrees of latitude and longitude, which is enough to
            // decide which place is nearest.
            found.sort((a, b) -> Double.compare(Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude),
                    Math.hypot(b.getLatitude() - latitude, b.getLongitude() - longitude)));
            // Returns at most maxResults entries and returns an empty list when no places are
            // known.
            return found.subList(0, Math.min(maxResults, found.size()));
        }
    }
}
