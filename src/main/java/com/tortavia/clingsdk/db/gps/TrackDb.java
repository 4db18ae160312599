/*
 * Keeps one totals row per track timestamp (period, distance, calories) in a table named
 * GoGPSTrackTotalInfo plus the session setting value, and reads it back by exact timestamp. The
 * single instance is created on first getInstance(), whose super() call runs init() to create the
 * table and set the static REPLACE statement. saveTrackInfo binds its four values in the column
 * order given in defineColumns, and the overloads without a database argument use the shared
 * writable database.
 */
package com.tortavia.clingsdk.db.gps;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tortavia.clingsdk.database.DbUtilBase;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2;
import com.tortavia.clingsdk.model.ColumnDef;
import com.tortavia.clingsdk.util.Logger;

import java.util.ArrayList;
import java.util.Locale;

public class TrackDb extends DbUtilBase {

    private final static String logTag = "b";
    /**
     * Set by buildInsertSql during init(); four placeholders for timestamp, period, distance and
     * calories.
     */
    private static       String insertSql;

    private TrackDb() {
        super();
        Logger.enableTag(logTag);
    }

    /**
     * Maps period to totalTime, distance to totalDistance and calories to totalCal from the
     * current row, without moving the cursor.
     */
    private PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 readTrackInfo (Cursor cursor) {
        PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 trackInfo = null;
        if (cursor != null) {
            trackInfo = new PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2();
            trackInfo.timestamp     = cursor.getLong(cursor.getColumnIndex("timestamp"));
            trackInfo.totalTime     = cursor.getLong(cursor.getColumnIndex("period"));
            trackInfo.totalDistance = cursor.getLong(cursor.getColumnIndex("distance"));
            trackInfo.totalCal      = cursor.getLong(cursor.getColumnIndex("calories"));
        }
        return trackInfo;
    }

    private static class TrackDbHolder {
        public static TrackDb INSTANCE = new TrackDb();
    }

    public static TrackDb getInstance() {
        return TrackDbHolder.INSTANCE;
    }

    /**
     * Reads through the writable database handle.
     */
    public PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 getTrackInfo(long timestamp) {
        SQLiteDatabase db = writableDatabase();
        return queryTrackInfo(db, timestamp);
    }

    /**
     * Matches the timestamp exactly and returns only the first row; null when the timestamp is not
     * positive, there is no table, no row matches or the query fails.
     */
    public PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 queryTrackInfo(SQLiteDatabase db, long timestamp) {
        PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 trackInfo = null;
        if (timestamp > 0 && hasTable()) {
            try {
                String sql = String.format(Locale.US,
                        "SELECT * FROM %s WHERE timestamp = %d ORDER BY timestamp ASC;",
                        tableName, timestamp
                );
                Cursor cursor = db.rawQuery(sql, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        trackInfo = readTrackInfo(cursor);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return trackInfo;
    }

    /**
     * With REPLACE INTO, a row that clashes on a unique key is replaced, so saving the same track
     * again can overwrite its totals instead of failing; errors are printed, not thrown.
     */
    public void saveTrackInfo(SQLiteDatabase db, PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 trackInfo) {
        if (trackInfo != null && hasTable()) {
            try {
                db.execSQL(insertSql, new Object[] {
                        trackInfo.timestamp,
                        trackInfo.totalTime,
                        trackInfo.totalDistance,
                        trackInfo.totalCal
                });
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public void saveTrackInfo(PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 trackInfo) {
        SQLiteDatabase db = DbUtilBase.writableDatabase();
        saveTrackInfo(db, trackInfo);
    }

    @Override
    protected String getBaseTableName() {
        return "GoGPSTrackTotalInfo";
    }

    @Override
    protected void buildInsertSql(String commaSeparatedColumnNames, String commaSeparatedPlaceholderStr) {
        insertSql = "REPLACE INTO " + tableName + " (" + commaSeparatedColumnNames + ") VALUES(" + commaSeparatedPlaceholderStr + ");";
    }

    @Override
    protected void defineColumns(ArrayList<ColumnDef> columns) {
        // This order must match the four values saveTrackInfo binds, and readTrackInfo reads these
        // same names.
        columns.add(new ColumnDef("timestamp", 1, true, false, "0"));
        columns.add(new ColumnDef("period", 1, "0"));
        columns.add(new ColumnDef("distance", 1, "0"));
        columns.add(new ColumnDef("calories", 1, "0"));
    }
}
