package com.tortavia.clingsdk.database;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.tortavia.clingsdk.model.DailyHealthData;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.DateUtil;
import com.tortavia.clingsdk.util.SessionState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ClingDatabaseTest {
    private ClingDatabase db;

    @Before
    public void setUp() {
        AppUtils.initContext(RuntimeEnvironment.getApplication());
        SessionState.getInstance().reset();
        SessionState.getInstance().getCachedInfo().userId = 42;
        ClingDatabase.getInstance().resetInstance();
        db = ClingDatabase.getInstance();
        db.createTables(db.getWritableDatabase());
    }

    @Test
    public void minuteDataIsReadBackByDay() {
        long day = DateUtil.getDayBeginNow() - 86400;
        ArrayList<MinuteData> minutes = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            MinuteData md = new MinuteData();
            md.timestamp = day + 8 * 3600 + i * 60;
            md.walkSteps = 10;
            md.heartRate = 70;
            minutes.add(md);
        }
        db.saveMinuteDataNoSleep(minutes);
        ArrayList<MinuteData> back = db.getMinuteDataRange(day, day + 86399, false);
        // empty minutes pad the gap from the day's start to the first stored one
        assertEquals(8 * 60 + 10, back.size());
        assertEquals(10, back.get(8 * 60).walkSteps);
        assertEquals(10, db.countMinutesOfDay(day));
    }
}
