/*
 * Reads, writes and totals trail (sport) records kept in a per-session table whose name comes from
 * the current session setting. updateTableNames, which the constructor also calls, sets the shared
 * static tableName and insertSql; until it has seen a positive session value, tableName stays null
 * and hasTable makes the list and stats methods return null. Single-row reads, deletes and inserts
 * go through ClingDatabase helper methods, while both stats methods run raw SQL on the readable
 * database. Trail types 4003–4007 and 5003–5007 are judged by calories and every other type by run
 * distance, both in the getAllTrailRecords filter and in getQualifiedStats.
 */
package com.tortavia.clingsdk.db.gps;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.model.SportRecord;
import com.tortavia.clingsdk.model.ValueStamp;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.Logger;
import com.tortavia.clingsdk.util.SessionState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class TrailRecordDao {

    private static final String TAG = "f";

    /**
     * Shared by every instance and static method; null until updateTableNames sees a positive
     * session value, which is exactly what hasTable tests.
     */
    private static String tableName;

    /**
     * REPLACE statement with 17 placeholders whose column order matches the value array
     * insertRecord builds.
     */
    private static String insertSql;

    private ClingDatabase dbHelper;

    /**
     * Creating an instance refreshes the static names, so a DAO made after the session changes
     * points every static method at the new table.
     */
    public TrailRecordDao() {
        dbHelper = ClingDatabase.getInstance();
        updateTableNames();
    }

    /**
     * Totals records lying fully inside [start, end]; count, duration and calories come from every
     * matching row, but distance comes from a second query that leaves out the calorie-judged
     * types, so pace is duration over that narrower distance.
     */
    public static TrailStats getStatsBetween(long start, long end) {
        TrailStats result = null;
        if (hasTable()) {
            try {
                ClingDatabase dbUtil = ClingDatabase.getInstance();
                // Locale.US keeps the %d values formatted as plain ASCII digits inside the SQL
                // text.
                String stats = String.format(Locale.US, "SELECT COUNT(*), SUM(lEndTime - " +
                        "lStartTime), SUM(nRunDis), SUM(fCalories) FROM %s " +
                        "where lStartTime >= %d And lEndTime <=" + " %d;", tableName, start, end);

                String disres = String.format(Locale.US, "SELECT COUNT(*), SUM(nRunDis) FROM %s "
                        + "where " + "lStartTime >= %d And lEndTime <=" + " %d  And nTrailType NOT "
                        + "IN (4003,4004,4005,4006,4007,5003,5004,5005,"
                        + "5006,5007);", tableName, start, end);

                SQLiteDatabase sqlDbHandle = dbUtil.getReadableDatabase();
                Cursor c = sqlDbHandle.rawQuery(stats, null);
                if (c != null && c.moveToFirst()) {
                    result = new TrailStats();
                    // Columns are found by the exact expression text in the SELECT list, so the
                    // query strings and these lookups must change together.
                    result.count = c.getInt(c.getColumnIndex("COUNT(*)"));
                    result.calories = c.getFloat(c.getColumnIndex("SUM(fCalories)"));
                    result.durationSeconds = c.getLong(c.getColumnIndex("SUM(lEndTime - lStartTime)"));
                    c.close();
                } else {
                    result = null;
                }
                c = sqlDbHandle.rawQuery(disres, null);
                if (c != null && c.moveToFirst()) {
                    result.distance = c.getFloat(c.getColumnIndex("SUM(nRunDis)"));
                    if (result.distance > 0) {
                        // Example: 1800 summed duration over 5000 distance units gives 1800 * 1000
                        // / 5000 = 360 per 1000 units; the distance > 0 check avoids dividing by
                        // zero.
                        result.pace = (long) (result.durationSeconds * 1000L / result.distance);
                    }
                    c.close();
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns the first row ClingDatabase.queryTrailRecord finds for the start time and gpsId, or
     * null when none matches or an SQLException is thrown.
     */
    public static SportRecord getTrailRecord(long startTime, int gpsId) {
        SportRecord sr = null;
        try {
            ClingDatabase dbUtil = ClingDatabase.getInstance();
            Cursor c = dbUtil.queryTrailRecord(startTime, gpsId);

            if (c != null && c.moveToFirst()) {
                boolean isDataUploaded = (c.getInt(c.getColumnIndex("bUploadFlag"))) > 0;
                sr = new SportRecord();
                sr.gpsId = c.getInt(c.getColumnIndex("nGpsId"));
                sr.startTime = c.getLong(c.getColumnIndex("lStartTime"));
                sr.endTime = c.getLong(c.getColumnIndex("lEndTime"));
                sr.distance = c.getFloat(c.getColumnIndex("fDistance"));
                sr.calories = c.getFloat(c.getColumnIndex("fCalories"));
                sr.runDistance = c.getInt(c.getColumnIndex("nRunDis"));
                // lRunTime is read as a long and truncated to int for this field.
                sr.runTime = (int) c.getLong(c.getColumnIndex("lRunTime"));
                sr.trailType = c.getInt(c.getColumnIndex("nTrailType"));
                sr.pace = c.getFloat(c.getColumnIndex("fPace"));
                sr.weatherType = c.getInt(c.getColumnIndex("nWeatherType"));
                sr.highTemp = c.getInt(c.getColumnIndex("nHighTemp"));
                sr.lowTemp = c.getInt(c.getColumnIndex("nLowTemp"));
                sr.workoutId = c.getInt(c.getColumnIndex("nWorkoutId"));
                sr.bodyState = c.getInt(c.getColumnIndex("nGOGPSBodyState"));
                sr.breathState = c.getInt(c.getColumnIndex("nGOGPSBreathState"));
                c.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return sr;
    }

    /**
     * Walks every trail row, drops rows under their type's threshold and returns the rest, or null
     * when there is no table. When a list is passed in, it also gathers {GPS uploaded as 1 or 0,
     * startTime} pairs for rows whose upload flag is clear and whose start time is at least
     * 1420041600.
     */
    public static ArrayList<SportRecord> getAllTrailRecords(ArrayList<long[]> nonUploadedGpsIdList) {
        Logger.enableTag(TAG);
        ArrayList<SportRecord> allTrailRecordsList = null;

        if ((hasTable())) {
            try {
                ClingDatabase dbUtil = ClingDatabase.getInstance();
                Cursor c = dbUtil.queryAllTrails();

                if (c != null && c.moveToFirst()) {
                    do {
                        boolean isDataUploaded = (c.getInt(c.getColumnIndex("bUploadFlag"))) > 0;
                        boolean isGPSDataUploaded = (c.getInt(c.getColumnIndex("bGPSUploadFlag")))
                                > 0;

                        SportRecord sportRecord = new SportRecord();
                        sportRecord.gpsId = c.getInt(c.getColumnIndex("nGpsId"));
                        sportRecord.startTime = c.getLong(c.getColumnIndex("lStartTime"));
                        sportRecord.endTime = c.getLong(c.getColumnIndex("lEndTime"));
                        sportRecord.calories = c.getFloat(c.getColumnIndex("fCalories"));
                        sportRecord.distance = c.getFloat(c.getColumnIndex("fDistance"));
                        sportRecord.runDistance = c.getFloat(c.getColumnIndex("nRunDis"));
                        sportRecord.runTime = c.getLong(c.getColumnIndex("lRunTime"));
                        sportRecord.pace = c.getFloat(c.getColumnIndex("fPace"));
                        sportRecord.trailType = c.getInt(c.getColumnIndex("nTrailType"));
                        // skip records below the calorie or distance threshold of their type
                        float limit = 10;
                        // Example: a type 4005 row with 0.5 calories is skipped, while a row of
                        // any other type is skipped when runDistance is below 10 and kept at 10.
                        if ((sportRecord.trailType >= 4003 && sportRecord.trailType <= 4007) ||
                                (sportRecord.trailType >= 5003 && sportRecord.trailType <= 5007)) {
                            limit = 1;
                            if (sportRecord.calories < limit) {
                                // continue in a do/while jumps to the moveToNext test, so the
                                // cursor still advances past a skipped row.
                                continue;
                            }
                        } else if (sportRecord.runDistance < limit) {
                            continue;
                        }

                        sportRecord.weatherType = c.getInt(c.getColumnIndex("nWeatherType"));
                        sportRecord.highTemp = c.getInt(c.getColumnIndex("nHighTemp"));
                        sportRecord.lowTemp = c.getInt(c.getColumnIndex("nLowTemp"));
                        sportRecord.workoutId = c.getInt(c.getColumnIndex("nWorkoutId"));

                        sportRecord.bodyState = c.getInt(c.getColumnIndex("nGOGPSBodyState"));
                        sportRecord.breathState = c.getInt(c.getColumnIndex("nGOGPSBreathState"));

                        if (nonUploadedGpsIdList != null) {
                            // Pairs are collected before the legacy start-time check below, so a
                            // record can be listed for upload yet left out of the returned list.
                            if (isDataUploaded == false && sportRecord.startTime >= 1420041600) {
                                nonUploadedGpsIdList.add(new long[]{isGPSDataUploaded ? 1 : 0,
                                        sportRecord.startTime});
                            }
                        }
                        // Created on the first row that clears the thresholds, so the result is
                        // null when no row does and empty when the legacy check drops every such
                        // row.
                        if (allTrailRecordsList == null) {
                            allTrailRecordsList = new ArrayList<SportRecord>();
                        }
                        Logger.debug(TAG, "zouqi trailrecord is " + sportRecord.toString());
                        // With AppUtils.isLegacyEnabled set, records starting before 1388505600
                        // are left out; otherwise every row that passed the thresholds is kept.
                        if (!AppUtils.isLegacyEnabled || sportRecord.startTime >= 1388505600) {
                            allTrailRecordsList.add(sportRecord);
                        }
                    } while (c.moveToNext());
                    c.close();
                }
                if (nonUploadedGpsIdList != null) {
                    // Reversed after the loop, so the pairs end up opposite to cursor order.
                    Collections.reverse(nonUploadedGpsIdList);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return allTrailRecordsList;
    }

    /**
     * Example: a session value of 42 gives TrailRecord42; zero or below leaves both statics
     * unchanged, so a table set earlier stays in use.
     */
    public static void updateTableNames() {
        int currentSessionId = SessionState.getInstance().getSettingValue();

        if (currentSessionId > 0) {

            tableName = "TrailRecord" + currentSessionId;
            insertSql =
                    "REPLACE INTO "
                            + tableName
                            + " (nGpsId, lStartTime, lEndTime, fCalories, "
                            + "fDistance, nRunDis,lRunTime,fPace, bUploadFlag, "
                            + "bGPSUploadFlag, nTrailType, nWeatherType, nHighTemp, "
                            + "nLowTemp, nWorkoutId, nGOGPSBodyState,nGOGPSBreathState)VALUES(?,?,?,"
                            + "?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        }
    }

    /**
     * Only forwards the start time to ClingDatabase.markGpsUploaded.
     */
    public static void deleteTrailRecord(long startTime) {
        ClingDatabase dbUtil = ClingDatabase.getInstance();
        dbUtil.markGpsUploaded(startTime);
    }

    /**
     * Deletes any row for this gpsId and startTime before saving, so the pair ends up with one row
     * holding the 17 values in insertSql's column order. Both upload flags store the inverse of
     * hasToUpload, so passing true writes false, which getAllTrailRecords then reads as not
     * uploaded.
     */
    public static void insertRecord(SportRecord record, int dist, long durationSeconds, boolean
            hasToUpload) {
        ClingDatabase dbUtil = ClingDatabase.getInstance();
        boolean hasToSync = !hasToUpload;
        dbUtil.deleteTrailRecord(record.gpsId, record.startTime);
        dbUtil.saveRawValues(new Object[]{record.gpsId, record.startTime, record.endTime, record.calories,
                record.distance, dist, durationSeconds, record.pace, hasToSync, hasToSync,
                record.trailType, record.weatherType, record.highTemp, record.lowTemp, record
                        .workoutId, record.bodyState, record.breathState});
    }

    /**
     * Save given record.
     *
     * @param record Given sport record
     * @param hasToUpload A boolean to determine if we should upload the record.
     */
    public static void saveRecord(SportRecord record, boolean hasToUpload) {
        // save record into sport record database.
        if (record != null) {
            // runDistance is truncated to int and runTime becomes the durationSeconds argument.
            insertRecord(record, (int) record.runDistance, record.runTime, hasToUpload);
        }
    }

    /**
     * Returns whatever ClingDatabase.updateTrailGpsId returns for this start time and gpsId.
     */
    public static boolean hasRecord(int gpsId, long startTime) {
        ClingDatabase dbUtil = ClingDatabase.getInstance();
        return dbUtil.updateTrailGpsId(startTime, gpsId);
    }

    /**
     * Returns getTrailRecord's result, filled with summary values when both the record and a
     * summary exist; null when the record is missing.
     */
    public static SportRecord getTrailRecordDetail(long startTime, int gpsId) {
        SportRecord rec = getTrailRecord(startTime, gpsId);
        if (rec != null) {
            // summary over the record's time range, widened by 59 seconds on each side
            ClingDatabase dbUtil = ClingDatabase.getInstance();
            // Example: start 1000 and end 2000 query 941 to 2059. The summary's value, total and
            // timestampMs fill avgHeartRate, totalSteps and activeMinutes.
            ValueStamp hr = dbUtil.getSleepSummary(startTime - 59, rec.endTime + 59);
            if (hr != null) {
                rec.avgHeartRate = hr.value;
                rec.totalSteps = hr.total;
                rec.activeMinutes = hr.timestampMs;
            }
        }
        return rec;
    }

    static boolean hasTable() {
        return (tableName != null);
    }

    /**
     * Retrieve the stats information from database. To avoid some unaccepted data in the
     * calculation, we filter out some invalid data in SQL. The filter will filter by distance,
     * calories and sport type.
     *
     * @return {@link TrailStats}
     */
    public static TrailStats getQualifiedStats() {
        // Unlike getStatsBetween, all four totals come from a single query over all time using the
        // same thresholds getAllTrailRecords applies in code, calories >= 1 for the two type
        // ranges and nRunDis >= 10 otherwise.
        TrailStats result = null;
        if (TrailRecordDao.hasTable()) {
            try {
                ClingDatabase dbUtil = ClingDatabase.getInstance();
                String stats = "SELECT COUNT(*), SUM(lEndTime - lStartTime), SUM(nRunDis), " +
                        "SUM(fCalories) FROM " + TrailRecordDao.tableName + " WHERE (nTrailType " +
                        "BETWEEN 4003 AND 4007 AND fCalories>=1.0) OR (nTrailType BETWEEN 5003 " +
                        "AND 5007 AND fCalories>=1.0) OR ((nTrailType NOT BETWEEN 4003 AND 4007)" +
                        " AND (nTrailType NOT BETWEEN 5003 AND 5007) AND nRunDis >=10);";
                SQLiteDatabase sqlDbHandle = dbUtil.getReadableDatabase();
                Cursor c = sqlDbHandle.rawQuery(stats, null);
                if (c != null && c.moveToFirst()) {
                    result = new TrailStats();
                    result.distance = c.getFloat(c.getColumnIndex("SUM(nRunDis)"));
                    result.count = c.getInt(c.getColumnIndex("COUNT(*)"));
                    result.calories = c.getFloat(c.getColumnIndex("SUM(fCalories)"));
                    result.durationSeconds = c.getLong(c.getColumnIndex("SUM(lEndTime - lStartTime)"));
                    if (result.distance > 0) {
                        // Same formula as getStatsBetween, but distance here includes every
                        // qualifying type.
                        result.pace = (long) (result.durationSeconds * 1000L / result.distance);
                    }
                    c.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Class to hold stats summary.
     */
    public static class TrailStats {
        public float distance;
        public int count; // how many exercises selected in this method
        public float calories;
        /**
         * Sum of lEndTime - lStartTime over the selected rows.
         */
        public long durationSeconds;
        public long pace = 0; // duration per 1000 distance units
    }

}
