/*
 * Checks ScoreCalculator's part scores and the limits it leaves in SessionState.scoreLimits, and
 * how band mode and firmware version change the energy table. Also checks how
 * ClingSharedPreferenceUtil keeps settings per user id, limits upload times, and stores device,
 * login and location values. setUpMember gives each test a level-1 member of gender 0 and age 30,
 * and clears the new-firmware flag.
 */
package com.tortavia.clingsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tortavia.clingsdk.SdkTestBase;
import com.tortavia.clingsdk.model.DailyHealthData;
import com.tortavia.clingsdk.model.MemberDetail;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class ScoreAndSettingsTest extends SdkTestBase {
    private ClingSharedPreferenceUtil prefs;
    private MemberDetail member;

    @Before
    public void setUpMember() {
        prefs = ClingSharedPreferenceUtil.getInstance();
        prefs.setNewFirmwareFlag(false);
        member = SessionState.getInstance().getCachedInfo();
        member.healthScore.level = 1;
        member.gender = 0;
        member.age = 30;
    }

    @Test
    public void aDaysDataIsScoredAgainstTheMembersLimits() {
        DailyHealthData day = new DailyHealthData();
        day.stepTotal = 6250;
        day.caloriesSport = 700;
        day.heartRate = 75;
        day.sportsTimeTotal = 225;
        SessionState.ScoreLimits limits = SessionState.getInstance().scoreLimits;
        // Each calc call leaves the limit it used in scoreLimits, read on the next line; 6250
        // steps against 10000 score 55.
        assertEquals(55, ScoreCalculator.calcDurationScore(member, day.stepTotal), 0.01);
        assertEquals(10000, limits.durationLimit);
        // 700 against an energy limit of 1400 scores exactly half.
        assertEquals(50, ScoreCalculator.calcEnergyScore(member, (float) day.caloriesSport), 0.01);
        assertEquals(1400, limits.energyLimit);
        // Heart rate 60 scores 100, 30 scores 0, and 75 falls between at 71.4.
        assertEquals(71.4, ScoreCalculator.calcRecoveryScore(member, day.heartRate), 0.01);
        assertEquals(100, ScoreCalculator.calcRecoveryScore(member, 60), 0.01);
        assertEquals(0, ScoreCalculator.calcRecoveryScore(member, 30), 0.01);
        // 225 scores 50 against a limit of 450 minutes, kept in seconds.
        assertEquals(50, ScoreCalculator.calcIntensityScore(member, day.sportsTimeTotal), 0.01);
        assertEquals(450 * 60, limits.intensityLimit);
        // every part at the value that earns 100
        assertEquals(100, ScoreCalculator.calcOverallScore(member, 60, 50, 25, 15, 15), 0.01);
        // only recovery (bit 1) and the short term (bit 4) take part, sharing the others' weight
        member.activeFlags = 1 | 4;
        assertEquals(70, ScoreCalculator.calcWeightedScore(member, 10, 10, 60, 10, 80), 0.01);
        member.activeFlags = 0;
        // With no flags set, no part takes part and the score is 0.
        assertEquals(0, ScoreCalculator.calcWeightedScore(member, 10, 10, 60, 10, 80), 0.01);
    }

    @Test
    public void scoreRulesFollowGroupAgeAndFirmware() {
        // The bare form takes three leading values in place of a member, then the amount to score.
        assertEquals(2, ScoreCalculator.calcDurationScore(1, 0, 30, 500), 0.01);
        assertEquals(10, ScoreCalculator.calcDurationScore(1, 0, 30, 2000), 0.01);
        assertEquals(24, ScoreCalculator.calcDurationScore(3, 0, 30, 8000), 0.01);
        assertEquals(100, ScoreCalculator.calcDurationScore(0, 1, 10, 9000), 0.01);
        // lookupLimit with these arguments gives exactly 1.0.
        assertEquals(1.0f, ScoreCalculator.lookupLimit(4, 0, 30, 0), 0);
        // a gated band model on firmware 1.2 scores energy against the new table, and the
        // answer is kept for when no device is known
        SessionState session = SessionState.getInstance();
        session.mode = 9;
        session.getDeviceInfoContext().softwareVersion = "1.2";
        // Under the new table 700 already reaches 100, against a limit of 485.
        assertEquals(100, ScoreCalculator.calcEnergyScore(member, 700), 0.01);
        assertEquals(485, session.scoreLimits.energyLimit);
        // With device info cleared, isNewFirmware still answers true from the kept flag; on 1.05
        // the old table gives 50 again and the flag is stored false.
        session.clearDeviceInfoContext();
        assertTrue(ScoreCalculator.isNewFirmware());
        session.getDeviceInfoContext().softwareVersion = "1.05";
        assertEquals(50, ScoreCalculator.calcEnergyScore(member, 700), 0.01);
        assertFalse(prefs.getNewFirmwareFlag());
    }

    @Test
    public void settingsAreKeptPerUser() {
        // The second call, with 31, leaves the earlier 15 in place.
        prefs.setSleepLeadBedtime(15);
        prefs.setSleepLeadBedtime(31);
        prefs.setAppLanguage(2);
        prefs.setOclockEnabled(true);
        prefs.setLastSyncTime(1600000000L);
        // Changing the cached member's user id switches every setting: user 43 sees defaults (0,
        // 0, false, -1), and 42's values return when switched back.
        member.userId = 43;
        assertEquals(0, prefs.getSleepLeadBedtime());
        assertEquals(0, prefs.getAppLanguage());
        assertFalse(prefs.isOclockEnabled());
        assertEquals(-1, prefs.getLastSyncTime());
        assertEquals(43, prefs.getUserId());
        member.userId = 42;
        assertEquals(15, prefs.getSleepLeadBedtime());
        assertEquals(2, prefs.getAppLanguage());
        assertTrue(prefs.isOclockEnabled());
        assertEquals(1600000000L, prefs.getLastSyncTime());
        // The range was never set here, so 9 and 17 are its defaults.
        int[] range = prefs.getOclockTimeRange();
        assertEquals(9, range[0]);
        assertEquals(17, range[1]);
    }

    @Test
    public void uploadTimesOnlyMoveBack() {
        long now = DateUtil.currentTimeSeconds();
        // A time an hour ahead is capped to the present, hence the one-second tolerance.
        prefs.setLastUploadTimeCapped(now + 3600);
        assertEquals(now, prefs.getLastUploadTime(), 1);
        // Neither now - 50 nor 1000 replaces now - 100, so it stays.
        prefs.setLastUploadTime(now - 100);
        prefs.setLastUploadTime(now - 50);
        prefs.setLastUploadTime(1000);
        assertEquals(now - 100, prefs.getLastUploadTime());
        // The day total is kept in milliseconds: the valid setter takes seconds and stores them
        // times 1000, and of now - 86400 and now only the earlier is kept.
        prefs.setLastUploadDayTotalTime(now * 1000);
        prefs.setDayTotalTimeIfValid(now - 86400);
        prefs.setDayTotalTimeIfValid(now);
        assertEquals((now - 86400) * 1000, prefs.getLastUploadDayTotalTime());
    }

    @Test
    public void deviceAndLoginSettings() {
        SessionState session = SessionState.getInstance();
        // hasClingId answers from the session's deviceName.
        session.deviceName = "CLING0042";
        assertTrue(prefs.hasClingId());
        prefs.saveTodayHealthInfoOrder(new ArrayList<>(Arrays.asList(3, 1, 2)));
        assertEquals(Arrays.asList(3, 1, 2), prefs.getTodayHealthInfoOrder());
        prefs.clearTodayHealthInfoOrder();
        assertTrue(prefs.getTodayHealthInfoOrder().isEmpty());

        prefs.addBleDeviceAddress("CLING0042", "AA:BB:CC:DD:EE:42");
        prefs.addBleDeviceAddress("CLING0042", "AA:BB:CC:DD:EE:99");
        // A second address for the same id keeps the first, and the lookup finds it by 0042 alone.
        assertEquals("AA:BB:CC:DD:EE:42", prefs.findBleDeviceAddress("0042"));
        // The string null reads back as no bound device.
        prefs.setClingId("null");
        assertNull(prefs.getBoundDeviceId());
        AppUtils.saveClingId("CLING0042");
        assertEquals("CLING0042", prefs.getBoundDeviceId());

        prefs.setLoginFlag(true);
        session.paused = false;
        // Loading a true login flag also sets the session's paused field.
        assertTrue(prefs.loadLoginFlag());
        assertTrue(session.paused);
        prefs.setLoginFlag(false);
        assertFalse(prefs.loadLoginFlag());

        prefs.saveLastAddress("1 Main St");
        // A saved address stays dirty until a location is saved.
        assertTrue(prefs.isLastAddressDirty());
        prefs.saveLastLocation(31.5f, 121.25f);
        assertFalse(prefs.isLastAddressDirty());
        assertEquals(121.25f, prefs.getLastLongitude(), 0);
    }
}
