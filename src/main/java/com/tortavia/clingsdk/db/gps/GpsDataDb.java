/*
 * Stores per-second GPS samples received as PERIPHERAL_GOGPS_UPSTREAMDATA and reads them back
 * grouped by localid. For a group it gives the latest sample and the summed distance, and over a
 * time window the average heart rate; it also builds a SportRecord from a trail's totals and saves
 * it through TrailRecordDao. The single instance is created on first getInstance(), whose super()
 * call runs init(): the table is named GPSDataInfo plus the setting value, and buildInsertSql
 * stores the REPLACE statement whose parameter order saveUpstreamData follows. Reads return 0,
 * null or an empty list when there is no table, the id is not positive or the query fails.
 */
package com.tortavia.clingsdk.db.gps;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.database.DbUtilBase;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;
import com.tortavia.clingsdk.model.ColumnDef;
import com.tortavia.clingsdk.model.SportRecord;
import com.tortavia.clingsdk.util.Logger;
import com.tortavia.clingsdk.util.SessionState;

import java.util.ArrayList;
import java.util.Locale;

public class GpsDataDb extends DbUtilBase {

    private final static    String  logTag        = "a";

    /**
     * Static, set by buildInsertSql during init(); holds one "?" per entry from defineColumns.
     */
    private static          String  insertSql;

    /**
     * Timestamp of the last non-null sample passed to saveUpstreamData, updated even when no table
     * exists and no row is written.
     */
    public                  long    lastTimestamp   = 0;

    private GpsDataDb() {
        super();
        Logger.enableTag(logTag);
    }

    /**
     * Copies the cursor's current row by column name without moving the cursor. The timestamp read
     * here is the stored millisecond value, not the sample's original second, and the dis, gpsid,
     * localid, isTracking and gpstype columns are not copied.
     */
    private PERIPHERAL_GOGPS_UPSTREAMDATA readUpstreamData (Cursor cursor) {
        PERIPHERAL_GOGPS_UPSTREAMDATA data = null;

        if (cursor != null) {
            data = new PERIPHERAL_GOGPS_UPSTREAMDATA();
            data.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            data.secondindex = cursor.getInt(cursor.getColumnIndex("gogpsup_secondindex"));
            data.speed = cursor.getInt(cursor.getColumnIndex("gogpsup_speed"));
            data.longitude = cursor.getDouble(cursor.getColumnIndex("lng"));
            data.latitude = cursor.getDouble(cursor.getColumnIndex("lat"));
            data.altitude = cursor.getDouble(cursor.getColumnIndex("gogpsup_altitude"));
            data.distance_km = cursor.getInt(cursor.getColumnIndex("gogpsup_distance_km"));
            data.distance_km_max = cursor.getInt(cursor.getColumnIndex("gogpsup_distance_km_max"));
            data.heartrate = cursor.getShort(cursor.getColumnIndex("gogpsup_heartrate"));
            data.stamina = cursor.getShort(cursor.getColumnIndex("gogpsup_stamina"));
            data.stamina_aerobic = cursor.getShort(cursor.getColumnIndex("gogpsup_stamina_aerobic"));
            data.stamina_anerobic = cursor.getShort(cursor.getColumnIndex("gogpsup_stamina_anerobic"));
            data.kcal = cursor.getInt(cursor.getColumnIndex("gogpsup_kcal"));
            data.kcal_max = cursor.getInt(cursor.getColumnIndex("gogpsup_kcal_max"));
            data.cadance = cursor.getShort(cursor.getColumnIndex("gogpsup_cadance"));
        }

        return data;
    }

    /**
     * The holder class is loaded on the first getInstance() call, so table creation happens then,
     * and the JVM runs that initialization once.
     */
    private static class GpsDataDbHolder {
        public static GpsDataDb INSTANCE = new GpsDataDb();
    }

    public static GpsDataDb getInstance() {
        return GpsDataDbHolder.INSTANCE;
    }

    /**
     * Find the avg. Heartrate within a given time period
     * @param startTimestamp The period starting time (second)
     * @param endTimestamp The period ending time (second)
     * @return The avg. Heartrate
     */
    public int getAvgHeartrate(long startTimestamp, long endTimestamp) {
        int avgHeartrate = 0;
        // Example: 100 and 160 select timestamps in 100..160 or 100000..160000; saveUpstreamData
        // stores (second + secondindex) * 1000, so its rows fall in the second range. Rows with
        // heart rate 0 or below are left out, and getInt drops any fraction of the average.
        if (hasTable()) {
            // rows may be stored with second or millisecond timestamps
            String sql = String.format(Locale.US,
                    "SELECT AVG(gogpsup_heartrate) FROM %s where ((timestamp BETWEEN %d AND %d) or " +
                            "(timestamp BETWEEN %d AND %d)) and gogpsup_heartrate > 0;",
                    tableName, startTimestamp, endTimestamp, startTimestamp * 1000L, endTimestamp * 1000L);
            SQLiteDatabase db = DbUtilBase.readableDatabase();
            if (db != null) {
                try {
                    // The result stays 0 when the database is null or the query throws an
                    // SQLException; endTransaction in finally closes the transaction either way.
                    db.beginTransaction();
                    Cursor cursor = db.rawQuery(sql, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                // AVG yields a single row, so this loop body runs once.
                                avgHeartrate = cursor.getInt(0);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        }
        return avgHeartrate;
    }

    /**
     * Uses the caller's database. A sample with timestamp 1000 and secondindex 5 is stored with
     * localid 1000 and timestamp 1005000, so ascending timestamp order is secondindex order within
     * the group.
     */
    public ArrayList<PERIPHERAL_GOGPS_UPSTREAMDATA> listByLocalId(SQLiteDatabase db, long localId) {
        ArrayList<PERIPHERAL_GOGPS_UPSTREAMDATA> items = new ArrayList<>();
        if (localId > 0 && hasTable()) {
            try {
                String sql = String.format(Locale.US,
                        "SELECT * FROM %s WHERE localid = %d ORDER BY timestamp ASC;",
                        tableName, localId
                );
                Cursor cursor = db.rawQuery(sql, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            PERIPHERAL_GOGPS_UPSTREAMDATA data = readUpstreamData(cursor);
                            if (data != null) {
                                items.add(data);
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return items;
    }

    /**
     * Touches only the trail record store, not the GPS sample table; synchronized, so two saves on
     * this instance cannot interleave their delete and save.
     */
    public synchronized void saveTrailRecord(
            int     trail_type,
            long    start_timestamp,
            long    end_timestamp,
            long    run_time,
            float   fRunDist,
            float   fRunCal,
            int     iBodyState,
            int     iCalcEffect)
    {
        Logger.debug(logTag, "zouqi saveGoGPSTrailRecordToDatabase fRunDist = " + fRunDist);
        Logger.debug(logTag, "zouqi track record: saving cal = " + fRunCal + ", type = " + trail_type);

        SportRecord record      = new SportRecord();

        // The start timestamp is narrowed to int for gpsId, and the distance is truncated to int
        // for runDistance.
        record.gpsId            = (int)start_timestamp;
        record.startTime        = start_timestamp;
        record.endTime          = end_timestamp;
        record.calories         = fRunCal;
        record.distance         = fRunDist;
        record.trailType        = trail_type;
        record.runDistance      = (int)fRunDist;
        record.runTime          = run_time;

        // Example: run_time 600 and fRunDist 2000 give pace 600 * 1000 / 2000 = 300; a distance of
        // zero or less gives pace 0 instead of dividing by it.
        if (fRunDist > 0)
            record.pace = run_time * 1000L / fRunDist;
        else
            record.pace = 0;

        // Only the first entry of the session's weather list is applied, and only when the list is
        // non-empty.
        if (SessionState.getInstance().weatherList != null && SessionState.getInstance().weatherList.size() > 0)
            record.applyWeather(SessionState.getInstance().weatherList.get(0));

        record.bodyState = iBodyState;
        record.breathState = iCalcEffect;

        // deleteTrailRecord receives 0 and the record's start time and runs before saveRecord, so
        // whatever it removes is gone before the new record is written.
        ClingDatabase.getInstance().deleteTrailRecord(0, record.startTime);
        TrailRecordDao.saveRecord(record, true);

    }

    /**
     * Writes one sample through the caller's database with no transaction of its own; errors are
     * printed, not thrown.
     */
    public void saveUpstreamData(SQLiteDatabase db, PERIPHERAL_GOGPS_UPSTREAMDATA data, float d) {
        if (data != null) {
            lastTimestamp = data.timestamp;
        }
        if (data != null && hasTable()) {
            try {
                Logger.debug(logTag, "zouqi savaGOGPSDataToDBByModelFromWatch do saving");
                // Values are bound in defineColumns order, so localid gets the sample second and
                // dis gets deltadis, which sumDistance adds up; REPLACE INTO makes a row that
                // clashes on a unique key replace the old one instead of failing.
                db.execSQL(insertSql, new Object[] {
                        (data.timestamp + data.secondindex) * 1000L, // time: second * 1000
                        -1, // gpsId
                        data.timestamp, // localId: second
                        data.longitude, // longitude
                        data.latitude,  // latitude
                        data.deltadis,  // deltadis
                        1,              // isTracking
                        1,              // gpstype
                        data.secondindex, // secondIndex
                        data.speed, // speed
                        data.altitude, // altitude
                        data.distance_km, // distance_km
                        data.distance_km_max, // distance_km_max
                        data.heartrate, // heartrate
                        data.stamina, // stamina
                        data.stamina_aerobic, // stamina_aerobic
                        data.stamina_anerobic, // stamina_anerobic
                        data.kcal, // kcal
                        data.kcal_max, // kcal_max
                        data.cadance // cadance
                });
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected String getBaseTableName() {
        return "GPSDataInfo";
    }

    @Override
    protected void buildInsertSql(String commaSeparatedColumnNames, String commaSeparatedPlaceholderStr) {
        // Example for setting value 3: "REPLACE INTO GPSDataInfo3
        // (timestamp,gpsid,...,gogpsup_cadance) VALUES(?,?,...,?);" with 20 placeholders, kept in
        // the static field for saveUpstreamData to reuse on every row.
        insertSql = "REPLACE INTO " + tableName + " (" + commaSeparatedColumnNames + ") VALUES(" + commaSeparatedPlaceholderStr + ");";
        if (insertSql != null)
        {
            Logger.debug(logTag, "zouqi savaGOGPSDataToDBByModelFromWatch SQL_INSERT_OR_REPLACE_TO_TABLE != null");
            Logger.debug(logTag, "zouqi SQL_INSERT_OR_REPLACE_TO_TABLE is " + insertSql);
        }
    }

    @Override
    protected void defineColumns(ArrayList<ColumnDef> columns) {
        // This order sets the column order of CREATE TABLE and insertSql, and saveUpstreamData's
        // 20-value array follows it entry for entry; a new column needs its value at the same
        // position there, and addMissingColumns adds it to tables that already exist.
        columns.add(new ColumnDef("timestamp", 1, true, false, "0"));
        columns.add(new ColumnDef("gpsid", 1, "0"));
        columns.add(new ColumnDef("localid", 1, true, false, "0"));
        columns.add(new ColumnDef("lng", 3, "0"));
        columns.add(new ColumnDef("lat", 3, "0"));
        columns.add(new ColumnDef("dis", 2, "0"));
        columns.add(new ColumnDef("isTracking", 0, "1"));
        columns.add(new ColumnDef("gpstype", 0, "1"));
        columns.add(new ColumnDef("gogpsup_secondindex", 0, "1"));
        columns.add(new ColumnDef("gogpsup_speed", 0, "0"));
        columns.add(new ColumnDef("gogpsup_altitude", 3, "0"));
        columns.add(new ColumnDef("gogpsup_distance_km", 0, "0"));
        columns.add(new ColumnDef("gogpsup_distance_km_max", 0, "0"));
        columns.add(new ColumnDef("gogpsup_heartrate", 0, "0"));
        columns.add(new ColumnDef("gogpsup_stamina", 0, "0"));
        columns.add(new ColumnDef("gogpsup_stamina_aerobic", 0, "0"));
        columns.add(new ColumnDef("gogpsup_stamina_anerobic", 0, "0"));
        columns.add(new ColumnDef("gogpsup_kcal", 0, "0"));
        columns.add(new ColumnDef("gogpsup_kcal_max", 0, "0"));
        columns.add(new ColumnDef("gogpsup_cadance", 0, "0"));
    }

    /**
     * Descending timestamp with limit 1 picks the row with the highest secondindex in the group.
     */
    public PERIPHERAL_GOGPS_UPSTREAMDATA getLatestUpstreamData(SQLiteDatabase db, long localId) {
        PERIPHERAL_GOGPS_UPSTREAMDATA data = null;
        if (localId > 0 && hasTable()) {
            try {
                String sql = String.format(Locale.US,
                        "SELECT * FROM %s WHERE localid = %d ORDER BY timestamp DESC limit 1;",
                        tableName, localId
                );
                Cursor cursor = db.rawQuery(sql, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        data = readUpstreamData(cursor);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;

    }

    /**
     * Adds up the dis column, which holds each sample's deltadis, for one localid.
     */
    public float sumDistance(SQLiteDatabase db, long localId) {
        float totalDistance = 0;
        if (localId > 0 && hasTable()) {
            try {
                String sql = String.format(Locale.US,
                        "SELECT sum(dis) FROM %s WHERE localid = %d;",
                        tableName, localId
                );
                Cursor cursor = db.rawQuery(sql, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        totalDistance = cursor.getFloat(0);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return totalDistance;
    }
}
