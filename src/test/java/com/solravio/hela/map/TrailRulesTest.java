/*
 * Tests the rules that the workout jobs depend on, using the same TrailRig helpers as
 * TrailJobsTest. A failed point upload must leave that workout queued while the next one still
 * goes up. A zigzag band track must be smoothed before distances and kilometre milestones are
 * measured. Kilometre markers must be hidden or shown according to the locate button. visible()
 * turns the pager's marker list into the indices of the markers that are currently shown.
 */
package com.solravio.hela.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.amap.api.maps.model.Marker;
import com.solravio.hela.R;
import com.solravio.hela.TrailRig;
import com.tortavia.clingsdk.model.ClingAddressModel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import server.CloudServer;

/** The rules the trail jobs rest on: the upload queue, smoothing and distances, marker spacing. */
public class TrailRulesTest extends TrailRig {
    @Test
    public void failedUploadLeavesTheWorkoutUnsentAndTheQueueGoesOn() throws Exception {
        home();
        phoneTrail(NOW - 86400, 40);
        phoneTrail(NOW - 2 * 86400, 40);
        // Only the first gps/set fails with BAD_REQUEST; later ones succeed.
        server.failNext("data/gps/set", CloudServer.BAD_REQUEST, 1);
        openList();
        await(() -> sent("data/addtrail").size() == 1 && TrailJobsTest.pending().size() == 1); // one kept for the next visit
        // Two gps/set requests show that the queue moved on to the second workout after the first
        // one failed.
        assertEquals(2, sent("data/gps/set").size());
        ArrayList<long[]> pending = TrailJobsTest.pending();
        // Entry [1] of the pending row is the start time of the workout whose upload failed, the
        // first one sent.
        assertEquals(sent("data/gps/set").get(0).params().get("starttime").getAsLong(), pending.get(0)[1]);
    }

    @Test
    public void zigzagSmoothedAwayAndKilometreMarkersThinnedByZoom() throws Exception {
        home();
        long start = NOW - 7200;
        bandTrail(start, 401, 0.0003); // 12 km north, 28 m to either side at every sample
        RecyclerView list = openList();
        await(() -> list.getAdapter().getItemCount() == 3);
        TrailRecordPagerActivity pager = open(list, 2);
        // About 12 km gives start, twelve kilometre markers and end: 14 markers.
        await(() -> markers(pager).size() == 14);

        ArrayList<ClingAddressModel> km = pager.milestones;
        assertEquals(12000, km.get(13).distanceFromStart, 300); // not the 25 km the zigzag measures
        List<ClingAddressModel> smoothed;
        synchronized ("adapter_lock") { // the pager's interned data lock: not while the server's answer is added to the points
            smoothed = new ArrayList<>(pager.gpsPoints.subList(0, 400)); // the last is in no window of five
        }
        double west = smoothed.stream().mapToDouble(p -> p.longitude).min().getAsDouble();
        double east = smoothed.stream().mapToDouble(p -> p.longitude).max().getAsDouble();
        // After smoothing, the points span less than half of the raw 0.0006° east-west spread.
        assertTrue(east - west < 0.0003); // the samples span 0.0006
        for (int k = 1; k < 13; k++) {
            assertEquals(k, km.get(k).milestoneNum);
        }

        // locate off: start and end only; on at the map's zoom (10): every fifth; off again
        assertEquals(List.of(0, 13), visible(pager));
        pager.findViewById(R.id.imgv_Map_Statistics_content_locateIcon).performClick();
        // With locate on, only every fifth kilometre marker shows, plus start and end.
        assertEquals(List.of(0, 5, 10, 13), visible(pager));
        pager.findViewById(R.id.imgv_Map_Statistics_content_locateIcon).performClick();
        assertEquals(List.of(0, 13), visible(pager));
    }

    /**
     * Returns the indices of the visible markers in the pager's marker order, so 0 is start and
     * the last is end.
     */
    static List<Integer> visible(TrailRecordPagerActivity pager) {
        List<?> markers = markers(pager);
        return IntStream.range(0, markers.size()).filter(i -> ((Marker) markers.get(i)).isVisible()).boxed().collect(Collectors.toList());
    }
}
