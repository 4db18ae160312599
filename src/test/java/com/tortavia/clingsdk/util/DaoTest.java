/*
 * Exercises the SDK's DAO classes on a fresh database per test: per-user bindings, daily goals,
 * weights, trail records with their upload state, medicine info, reminders and history, lost
 * devices, and saved logins with their token-age rules. createDaoTables first re-creates every
 * table, because the DAO singletons built theirs in an earlier test's file. The map helper builds
 * the key-value maps that several model constructors take.
 */
package com.tortavia.clingsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.tortavia.clingsdk.SdkTestBase;
import com.tortavia.clingsdk.database.DbUtilBase;
import com.tortavia.clingsdk.db.gps.MedicineHistoryDao;
import com.tortavia.clingsdk.db.gps.MedicineInfoDao;
import com.tortavia.clingsdk.db.gps.MedicineRemindDao;
import com.tortavia.clingsdk.db.gps.TrailRecordDao;
import com.tortavia.clingsdk.db.gps.WeightRecordDao;
import com.tortavia.clingsdk.model.ClingDevice;
import com.tortavia.clingsdk.model.DailyGoals;
import com.tortavia.clingsdk.model.LoginSession;
import com.tortavia.clingsdk.model.PillHistoryModel;
import com.tortavia.clingsdk.model.PillInfoStructureModel;
import com.tortavia.clingsdk.model.PillReminderModel;
import com.tortavia.clingsdk.model.SportRecord;
import com.tortavia.clingsdk.model.WeightParaModel;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DaoTest extends SdkTestBase {
    /**
     * Read once per test instance; the timestamps below are offsets in seconds from it.
     */
    private final long now = DateUtil.currentTimeSeconds();

    @Before
    public void createDaoTables() {
        // each test has a new database file; the DAO singletons made their tables in an earlier one
        for (DbUtilBase dao : new DbUtilBase[]{ClingBindDao.getInstance(), DailyGoalDao.getInstance(),
                WeightRecordDao.getInstance(), MedicineInfoDao.setupTableName(), MedicineRemindDao.setupTableName(),
                MedicineHistoryDao.setupTableName(), LostDeviceTable.getInstance()}) {
            dao.init();
        }
        // These two DAOs are set up through static calls instead of the loop.
        UserLoginDao.init();
        TrailRecordDao.updateTableNames();
    }

    /**
     * Pairs arguments as key, value, key, value; an odd count throws on the missing value, and a
     * non-String key fails its cast.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void boundDeviceIsKeptPerUser() {
        ClingBindDao dao = ClingBindDao.getInstance();
        dao.saveBinding(42, "CLING1234", "AA:BB:CC:DD:EE:01");
        dao.saveBinding(43, "CLING9999", "AA:BB:CC:DD:EE:09");
        // A second save for user 42 replaces its binding, so id and mac read back as the latest;
        // deleting 42 leaves 43's row alone.
        dao.saveBinding(42, "CLING5678", "AA:BB:CC:DD:EE:02");
        assertEquals("CLING5678", dao.getClingId(42));
        assertEquals("AA:BB:CC:DD:EE:02", dao.getMac(42));
        dao.deleteByUserId(42);
        assertNull(dao.getClingId(42));
        assertEquals("CLING9999", dao.getClingId(43));
    }

    @Test
    public void dailyGoalsAreCountedByDay() {
        long day = DateUtil.getDayBeginNow();
        DailyGoals again = new DailyGoals(day, 480, 9000, 400);
        // Two goals share today; countBetween gives 2 over both days and 1 for today alone, so a
        // repeated day counts once.
        DailyGoalDao.getInstance().saveGoals(Arrays.asList(new DailyGoals(day - 86400, 420, 8000, 300),
                new DailyGoals(day, 420, 8000, 300), again));
        assertEquals(2, DailyGoalDao.getInstance().countBetween(day - 86400, day + 86399));
        assertEquals(1, DailyGoalDao.getInstance().countBetween(day, day + 86399));
    }

    @Test
    public void weightsAreReadNewestFirstAndByRange() {
        WeightRecordDao dao = WeightRecordDao.getInstance();
        for (int i = 0; i < 3; i++) {
            // Three weights 1000 seconds apart; i = 2 gives time now - 1000, weight 72.5 and bmi
            // 25.0, and the trailing 1 reads back as the uploaded flag.
            dao.insertWeight(new WeightParaModel(map("time", now - 3000 + i * 1000, "weight", 70.5 + i,
                    "height", 175.0, "bmi", 23.0 + i, "bone", 2.8, "bone_type", 3, "protein", 17.5, "protein_type", 2), 1));
        }
        // getRecentWeights(1) returns only the newest, the i = 2 record.
        WeightParaModel last = dao.getRecentWeights(1).get(0);
        assertEquals(now - 1000, last.getTime());
        assertEquals(72.5, last.getWeight(), 0.001);
        assertEquals(25.0, last.getBmi(), 0.001);
        assertEquals(2.8, last.getBone(), 0.001);
        assertEquals(3, last.getBoneType());
        assertEquals(2, last.getProteinType());
        assertEquals(1, last.getHasUploaded());
        // Both ends of the range are included, giving the records at now - 3000 and now - 2000,
        // the older first.
        ArrayList<WeightParaModel> range = dao.getWeightsBetween(now - 3000, now - 2000);
        assertEquals(2, range.size());
        assertEquals(70.5, range.get(0).getWeight(), 0.001);
    }

    /**
     * Builds a half-hour trail whose gpsId starts as its start time, with distance equal to
     * runDistance.
     */
    private static SportRecord trail(long start, int type, float runDistance, float calories) {
        SportRecord r = new SportRecord();
        r.gpsId = (int) start;
        r.startTime = start;
        r.endTime = start + 1800;
        r.trailType = type;
        r.distance = runDistance;
        r.runDistance = runDistance;
        r.calories = calories;
        r.runTime = 1800;
        return r;
    }

    @Test
    public void trailRecordsFollowTheirUploadAndAreCountedWhenQualified() {
        long start = now - 7200;
        // a run recorded here, a yoga session and a too-short walk from the server
        TrailRecordDao.saveRecord(trail(start, 1000, 5000, 300), true);
        TrailRecordDao.saveRecord(trail(start - 86400, 4003, 0, 0.5f), false);
        TrailRecordDao.saveRecord(trail(start - 2 * 86400, 2000, 9.8f, 20), false);
        ArrayList<long[]> pending = new ArrayList<>();
        // Only the run is listed, leaving out the yoga session and the short walk. The record
        // saved with true adds one pending entry, holding 0 in slot 0 and its start time in slot
        // 1.
        ArrayList<SportRecord> all = TrailRecordDao.getAllTrailRecords(pending);
        assertEquals(1, all.size());
        assertEquals(5000, all.get(0).runDistance, 0);
        assertEquals(1, pending.size());
        assertEquals(start, pending.get(0)[1]);
        assertEquals(0, pending.get(0)[0]);

        // Only the run qualifies; pace 360 matches its 1800 seconds over 5000 distance, 1800 / 5
        // per thousand.
        TrailRecordDao.TrailStats stats = TrailRecordDao.getQualifiedStats();
        assertEquals(1, stats.count);
        assertEquals(360, stats.pace);
        // Reaching back one day takes in the run and the yoga session but not the walk: 1800 +
        // 1800 = 3600 seconds and 300 + 0.5 calories, while distance stays 5000 because yoga's is
        // 0.
        stats = TrailRecordDao.getStatsBetween(start - 86400, start + 1800);
        assertEquals(2, stats.count);
        assertEquals(3600, stats.durationSeconds);
        assertEquals(300.5f, stats.calories, 0.01);
        assertEquals(5000, stats.distance, 0);

        // the server gives the trail its id, then the upload finishes
        assertTrue(TrailRecordDao.hasRecord(777, start));
        // After hasRecord(777, start) the record found by start time reports gpsId 777 in place of
        // its start time.
        assertEquals(777, TrailRecordDao.getTrailRecord(start, 0).gpsId);
        // Deleting by start time also drops the pending upload entry.
        TrailRecordDao.deleteTrailRecord(start);
        pending.clear();
        TrailRecordDao.getAllTrailRecords(pending);
        assertEquals(0, pending.size());
    }

    @Test
    public void medicineInfoRemindersAndHistory() {
        PillInfoStructureModel pill = new PillInfoStructureModel();
        pill.setPillId(5);
        pill.setName("Aspirin");
        pill.setTimes(2);
        pill.setRemainNumber(12.5f);
        MedicineInfoDao.setupTableName().save(pill, 42);
        // The table name ends in the user id passed to save.
        Cursor c = DbUtilBase.readableDatabase().rawQuery("SELECT * FROM MedecineInfo42", null);
        assertTrue(c.moveToFirst());
        assertEquals("Aspirin", c.getString(c.getColumnIndex("name")));
        assertEquals(12.5, c.getDouble(c.getColumnIndex("remainnumber")), 0.001);
        assertEquals(42, c.getInt(c.getColumnIndex("userid")));
        // threshold was never set on the model, yet the row holds 14 after save.
        assertEquals(14, c.getInt(c.getColumnIndex("threshold")));
        c.close();

        MedicineRemindDao reminds = MedicineRemindDao.setupTableName();
        // Each row is reminder id, local id, hour and weekday; three are saved, but findAll
        // returns only two, the 08:30 one first.
        int[][] rows = {{11, 1, 20, 0x7F}, {12, 2, 8, 0x7F}, {13, 3, 12, 0}};
        for (int[] row : rows) {
            PillReminderModel m = new PillReminderModel();
            m.setReminderId(row[0]);
            m.setLocalId(row[1]);
            m.setHour(row[2]);
            m.setMinute(30);
            m.setWeekday(row[3]);
            m.setPillIds("5");
            reminds.save(m);
        }
        ArrayList<PillReminderModel> all = reminds.findAll();
        assertEquals(2, all.size());
        assertEquals(8, all.get(0).getHour());
        PillReminderModel morning = reminds.findByLocalId(2);
        assertEquals(12, morning.getReminderId());
        assertEquals("5", morning.getPillIds());

        // the band reports the 08:30 pill taken
        long taken = DateUtil.getDayBeginNow() + 8 * 3600 + 30 * 60;
        // The same pill twice in the detail list, to check both entries survive.
        PillHistoryModel h = new PillHistoryModel();
        h.setReminderId(12);
        h.setStartTime(taken - 600);
        h.setPillTimeStamp(taken);
        h.setPillsDetail(new ArrayList<>(Arrays.asList(pill, pill)));
        MedicineHistoryDao history = MedicineHistoryDao.setupTableName();
        history.save(h, 42);
        // A saved history starts unfinished. markFinished finds it by pill time, reminder id and
        // user id, and returns false when nothing matches, as for reminder 11.
        assertFalse(history.findHistory(taken, 12, 42).isFinished());
        assertTrue(history.markFinished(taken, 12, 42));
        PillHistoryModel done = history.findHistory(taken, 12, 42);
        assertTrue(done.isFinished());
        assertEquals(2, done.getPillsDetail().size());
        // The detail list comes back whole, each pill keeping its remaining count.
        assertEquals(12.5f, done.getPillsDetail().get(1).getRemainNumber(), 0.001);
        assertFalse(history.markFinished(taken, 11, 42));

        reminds.deleteAll();
        // An empty table reads back as null, not an empty list.
        assertNull(reminds.findAll());
    }

    /**
     * Builds a lost-device row for user 42 whose clingid is CLING000 followed by the id.
     */
    private static ClingDevice lost(long id, long time, int status, String mac) {
        return new ClingDevice(map("lostid", id, "losttime", time, "clingid", "CLING000" + id,
                "mac", mac, "userid", 42, "status", status));
    }

    @Test
    public void lostDevicesAreListedNewestFirstAndKeepTheirRecord() {
        LostDeviceTable table = LostDeviceTable.getInstance();
        table.saveLostDevices(new ArrayList<>(Arrays.asList(lost(1, now - 500, 0, "AA:01"), lost(2, now - 100, 0, "AA:02"))));
        // a known device only takes the new status
        table.saveLostDevices(new ArrayList<>(Arrays.asList(lost(1, now, 2, "FF:FF"))));
        // The fields read back under other names: startOffset holds the lost id, status the
        // clingid, label the mac, endOffset the lost time, typeCode the status and flags the user
        // id.
        ArrayList<ClingDevice> all = table.getAllLostDevices();
        assertEquals(2, all.size());
        // Newest lost time first: device 2 at now - 100 leads, because device 1 keeps its first
        // time, now - 500.
        assertEquals(2, all.get(0).startOffset);
        ClingDevice first = all.get(1);
        assertEquals("CLING0001", first.status);
        // The second save's mac FF:FF and time now were ignored; only status 2 was taken.
        assertEquals("AA:01", first.label);
        assertEquals(now - 500, first.endOffset);
        assertEquals(2, first.typeCode);
        assertEquals(42, first.flags);
        table.removeLostDeviceById(2);
        assertEquals(1, table.getAllLostDevices().size());
        table.removeAllLostDevices();
        // Null once the table is empty.
        assertNull(table.getAllLostDevices());
    }

    @Test
    public void loginUsersAreKeptAndFollowTheFourDayRule() {
        // The first user is saved as default and an hour old; the second as not default, stamped
        // now.
        UserLoginDao.saveUserFields("ann@example.com", "pw", now - 3600, "req", 42, "acc", "CLING0042", "{}", true);
        UserLoginDao.saveUserFields("bob@example.com", "pw2", now, "req2", 43, "acc2", "CLING0043", "{}", false);
        // a later save with only some fields keeps the others
        LoginSession partial = new LoginSession();
        partial.username = "ann@example.com";
        partial.isDefault = 1;
        UserLoginDao.saveUser(partial);
        // isDefault 1 keeps the first user default, and the fields the partial save left unset
        // still read back.
        LoginSession ann = UserLoginDao.getDefaultUser();
        assertEquals("ann@example.com", ann.username);
        assertEquals("pw", ann.password);
        assertEquals(42, ann.userId);
        assertEquals(now - 3600, ann.lastTimestamp);
        assertEquals(2, UserLoginDao.getUsernames().length);
        // An hour-old login needs neither refresh nor a new token.
        assertFalse(UserLoginDao.needsRefresh(ann));
        assertFalse(UserLoginDao.isTokenExpired(ann));

        // The limit is four days (345600 s): 60 seconds short of it is still valid, while exactly
        // four days is expired and also needs refresh.
        ann.lastTimestamp = now - 4 * 86400 + 60;
        assertFalse(UserLoginDao.isTokenExpired(ann));
        ann.lastTimestamp = now - 4 * 86400;
        assertTrue(UserLoginDao.isTokenExpired(ann));
        assertTrue(UserLoginDao.needsRefresh(ann));

        // Clearing only the cling id triggers needsRefresh without expiring the token; clearing
        // the tokens is what makes isTokenExpired true.
        UserLoginDao.clearClingId("ann@example.com");
        ann = UserLoginDao.getUser("ann@example.com");
        assertTrue(UserLoginDao.needsRefresh(ann));
        assertFalse(UserLoginDao.isTokenExpired(ann));
        UserLoginDao.clearTokens("ann@example.com");
        assertTrue(UserLoginDao.isTokenExpired(UserLoginDao.getUser("ann@example.com")));
        // The current default is cleared first, then the second user becomes the default.
        UserLoginDao.clearDefaultUser();
        UserLoginDao.setDefaultUser("bob@example.com");
        assertEquals(43, UserLoginDao.getDefaultUser().userId);
    }
}
