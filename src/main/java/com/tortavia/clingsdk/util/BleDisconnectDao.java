/*
 * Records BLE disconnect sessions in the ClingBleDisconnectTable SQLite table, with one row per
 * connection start time. ensureTable must run before the save methods so that the table and its
 * statuscode column exist. It creates the table if missing, then adds the column when an existing
 * table lacks it. saveRecord unpacks a TimeSpan and hands it to saveDisconnect, which writes with
 * REPLACE. A later save with the same connect time therefore overwrites the earlier row. Both save
 * paths do nothing while AppUtils.saveDisabled is set, and database errors are swallowed.
 */
package com.tortavia.clingsdk.util;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.model.TimeSpan;

public class BleDisconnectDao {
    private static final String TAG = "d";

    private BleDisconnectDao() {
    }

    public static void ensureTable() {
        Logger.enableTag(TAG);
        ClingDatabase clingdb = ClingDatabase.getInstance();
        SQLiteDatabase db = clingdb.getWritableDatabase();
        createTable(db);
        // A table that exists without statuscode gets the column added here; the existence check
        // keeps repeated calls from adding it twice.
        if (!clingdb.columnExists(db, "ClingBleDisconnectTable", "statuscode")) {
            clingdb.addVarcharColumn(db, "ClingBleDisconnectTable", "statuscode");
        }

    }

    private static void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS lets ensureTable run on every start, and a failing CREATE is caught so the
        // column check still runs.
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS ClingBleDisconnectTable(connecttime Long PRIMARY KEY,losttime Long default 0,devname Varchar" + ("statuscode") + " Varchar)");
        } catch (SQLiteException ignored) {
            ;
        }

    }

    public static void saveRecord(TimeSpan ts) {
        // A null span, or one whose startTime is not greater than 1388505600, is dropped without a
        // write.
        if (!AppUtils.saveDisabled && ts != null && ts.startTime > 1388505600L) {
            // A null label becomes an empty string here, so saveDisconnect's "N/A" fallback never
            // applies to records coming through this path.
            if (ts.label == null) {
                ts.label = "";
            }

            saveDisconnect(ts.label, ts.startTime, ts.endTime, ts.detail);
        }
    }

    public static void saveDisconnect(String deviceName, long startTime, long lastRecvTime, String strStatus) {
        if (!AppUtils.saveDisabled) {
            if (deviceName == null) {
                deviceName = "N/A";
            }

            Logger.debug(TAG, "Disconnect: save: " + deviceName + ", start:" + startTime + ", lost: " + lastRecvTime);
            if (strStatus != null) {
                Logger.debug(TAG, "strStatus is " + strStatus);
            }

            ClingDatabase clingdb = ClingDatabase.getInstance();
            SQLiteDatabase db = clingdb.getWritableDatabase();

            try {
                // Without a status the statuscode column is left out of the REPLACE; because
                // REPLACE removes the conflicting row before inserting, an earlier status for the
                // same connect time is not kept.
                if (strStatus != null) {
                    db.execSQL("REPLACE INTO ClingBleDisconnectTable (connecttime, losttime, devname, statuscode) VALUES(?,?,?,?);", new Object[]{startTime, lastRecvTime, deviceName, strStatus});
                } else {
                    db.execSQL("REPLACE INTO ClingBleDisconnectTable (connecttime, losttime, devname) VALUES(?,?,?);", new Object[]{startTime, lastRecvTime, deviceName});
                }
            } catch (SQLException ignored) {
                ;
            }

        }
    }
}
