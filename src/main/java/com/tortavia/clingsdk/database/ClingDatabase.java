/*
 * Stores and reads a wearable's per-minute readings, sport and trail records, GPS points, daily
 * totals, health indexes, reminders, contacts and connection-state records in one SQLite file,
 * through a single shared helper reached by getInstance. Table names carry a device number taken
 * from the session setting, or 1000 when sdkType is 2. They sit in static fields together with
 * prebuilt REPLACE and UPDATE statements, and most public methods first check that every name is
 * set, returning zero, null or an empty result otherwise. Writes go through executeSql, which
 * catches SQL errors and reports them as false, and bulk saves wrap rows in transactions. Schema
 * creation adds columns missing from older layouts, while a version change drops every table and
 * recreates it.
 */
package com.tortavia.clingsdk.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.tortavia.clingsdk.ClingSdkManager;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.model.ActivitySummary;
import com.tortavia.clingsdk.model.ClingAddressModel;
import com.tortavia.clingsdk.model.Contact;
import com.tortavia.clingsdk.model.DailyHealthData;
import com.tortavia.clingsdk.model.HealthIndexModel;
import com.tortavia.clingsdk.model.LocationPoint;
import com.tortavia.clingsdk.model.LocationRecord;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.TimedLevel;
import com.tortavia.clingsdk.model.ValueStamp;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.DateUtil;
import com.tortavia.clingsdk.util.Logger;
import com.tortavia.clingsdk.util.SessionState;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Every table name and SQL string is static, so a new instance built by resetInstance rewrites
 * them for all references, including older instances that callers still hold.
 */
@SuppressLint("DefaultLocale")
public class ClingDatabase extends SQLiteOpenHelper {

    /**
     * The instance is built when this nested class is first initialised, which happens on the
     * first getInstance or resetInstance call; the JVM runs that initialisation once and
     * thread-safely.
     */
    private static class ClingDatabaseHolder {
        public static ClingDatabase instance = new ClingDatabase(AppUtils.getAppContext());

        /**
         * Builds a fresh helper whose constructor reruns setupTableNames, so table names pick up
         * whatever device number the session holds at that moment. The previous instance is simply
         * replaced.
         */
        public static void resetDatabase() {
            instance = new ClingDatabase(AppUtils.getAppContext());
        }
    }

    /**
     * Synchronized only around the read of the holder field; the returned helper is shared by all
     * callers.
     */
    public static synchronized ClingDatabase getInstance() {
        return ClingDatabaseHolder.instance;
    }

    /**
     * Set by each constructor call; static, so the latest instance's context wins.
     */
    private static Context appContext;

    /**
     * Minute-aligned timestamp of the previous row written by saveMinuteData within the current
     * batch; a later row with a bad timestamp is placed 60 seconds after it. 0 means no usable
     * previous row, and saveMinuteDataList resets it to 0 after every batch.
     */
    private long lastMinuteTimestamp = 0;
    /**
     * Next substitute timestamp for GPS points whose own timestamp is below 1388505600. It starts
     * at 0, saveGpsPoints sets it to 1483200000 before each list, and each use adds 1, so
     * consecutive bad points get distinct keys in the GPS table.
     */
    private long fallbackTimestamp;

    /**
     * Table names hold the device number as a suffix, for example "MinuteData" plus the number;
     * null or empty means setupTableNames has not configured them yet.
     */
    private static String minuteTable;
    private static String minuteRowTable;
    private static String sportTable;
    private static String dayTotalTable;
    private static String contactTable;
    private static String trailRecordTable;
    private static String gpsTable;
    private static String healthIndexTable;
    private static String healthIndexListTable;
    private static String reminderTable;
    private static String bleStateTable;

    private final int maxRunSteps = 165;
    /**
     * Lower bound on rSteps for a minute to count in getRunningMinutes.
     */
    private final int minRunSteps = 150;
    private final int maxRunHeartRate = 179;

    private static String replaceBleStateSql;

    /**
     * Statements below are built by setupTableNames from the current table names, with
     * placeholders in a fixed column order that the write methods must follow when passing their
     * argument arrays.
     */
    private static String replaceMinuteSql;
    private static String updateMinuteSql;

    private static String replaceMinuteNoSleepSql;
    private static String updateMinuteNoSleepSql;

    private static String updateSleepSql;
    private static String replaceSleepSql;
    private static String replaceSportSql;
    private static String replaceDayTotalSql;
    private static String replaceContactSql;
    private static String replaceTrailSql;
    private static String replaceGpsSql;
    private static String replaceHealthIndexSql;
    private static String replaceHealthIndexListSql;
    private static String replaceReminderSql;

    private static Object lockObject = new Object();

    // lock guarding minute data writes
    private static String minDataLockName = "mindata_lock";

    /**
     * Logger tag, enabled inside setupTableNames.
     */
    private static final String TAG = "a";

    /**
     * Opens the file cling_db.db at schema version 3; SQLiteOpenHelper calls onCreate for a new
     * file and onUpgrade when the stored version is lower. Table names are computed here, before
     * any query runs.
     */
    private ClingDatabase(Context context) {
        super(context, "cling_db.db", null, 3);
        appContext = context;
        setupTableNames();
    }

    /**
     * Counts rows with exactly this minute key in the minute table. It returns false for a null
     * database, a timestamp at or below 1388505600, an unconfigured helper, a null cursor or an
     * SQL error, so callers then take their insert path.
     */
    public boolean hasMinuteData(SQLiteDatabase _db, long lTimestamp) {
        boolean ret = false;
        if (_db == null || lTimestamp <= 1388505600L || !isDbConfigured()) {
            return ret;
        }
        String sql = "Select COUNT(*) from " + minuteTable + " where minuteTimeStamp = " + lTimestamp;
        try {

            if (_db != null) {
                Cursor cursor = _db.rawQuery(sql, null);
                if (cursor == null) {
                    return ret;
                }
                if (cursor.moveToNext() && cursor.getInt(0) > 0) {
                    ret = true;
                }
                cursor.close();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * Normalises one minute record and writes it inside the caller's transaction. bSaveSleep
     * writes only the two sleep columns, bNoSleep writes every column except those two, and
     * neither writes the full row. The return value is true on success, and also true for a row
     * skipped because no valid timestamp can be given to it.
     */
    private boolean saveMinuteData(SQLiteDatabase database, MinuteData minuteData, boolean bSaveSleep, boolean bNoSleep) {
        ClingSharedPreferenceUtil pref = ClingSharedPreferenceUtil.getInstance();
        boolean ret = false;

        ensureTableNames();
        if (minuteData != null && hasTableSuffix()) {
            long lTime = DateUtil.currentTimeSeconds();

            // A timestamp in the future or at or below the lower bound is replaced by the previous
            // saved minute plus 60. For example, with lastMinuteTimestamp 1500000000 and a current
            // time past that, a reading stamped 0 becomes 1500000060. If there is no valid
            // previous minute, the row is dropped and counted as success.
            if ((minuteData.timestamp > lTime || minuteData.timestamp < 1388505600L)) {
                if (lastMinuteTimestamp > lTime || (lastMinuteTimestamp < 1388505600L)) {
                    return true;
                } else {
                    minuteData.timestamp = 60 + lastMinuteTimestamp;
                }
            }
            // Checked again because the substitute from the previous step can itself lie in the
            // future.
            if (minuteData.timestamp > lTime || (minuteData.timestamp < 1388505600L)) {
                return ret;
            }

            // Rounds to the nearest minute for the shared state, but only rewrites the record when
            // rounding up. For 1500000031, 1500000031 % 60 is 31, so both become 1500000060. For
            // 1500000020, lastMinuteTimestamp becomes 1500000000 while the record keeps
            // 1500000020.
            lastMinuteTimestamp = (minuteData.timestamp / 60) * 60;
            if (minuteData.timestamp % 60 > 30) {
                lastMinuteTimestamp += 60;
                minuteData.timestamp = lastMinuteTimestamp;
            }

            // a minute in a sleep state counts as a full sleep minute
            if (minuteData.sleepState == 2 || minuteData.sleepState == 3 || minuteData.sleepState == 4) {
                minuteData.sleepSeconds = 60;
            } else {
                minuteData.sleepSeconds = 0;
            }

            // Skin temperature is clamped to the range 20 to 43 only on the paths that write it;
            // the sleep-only path never writes that column.
            if (!bSaveSleep) {
                if (minuteData.skinTemperature <= 20.0f) {
                    minuteData.skinTemperature = 20.0f;
                } else if (minuteData.skinTemperature >= 43.0f) {
                    minuteData.skinTemperature = 43.0f;
                }
            }

            // The sleep-only path never inserts. When no row exists for the minute, ret stays
            // false, and the list save reports failure.
            if (bSaveSleep) {
                //only need update sleep info
                if (hasMinuteData(database, minuteData.timestamp)) {
                    ret = executeSql(database, updateSleepSql, new Object[]{minuteData.sleepSeconds, minuteData.sleepState,
                            minuteData.timestamp
                    });
                }
            } else {
                // An existing row is updated rather than replaced. REPLACE deletes the old row and
                // inserts a new one, so the sleep columns left out of this statement would fall
                // back to their defaults.
                if (bNoSleep) {
                    String sql = ClingDatabase.replaceMinuteNoSleepSql;
                    if (hasMinuteData(database, minuteData.timestamp)) {
                        sql = ClingDatabase.updateMinuteNoSleepSql;
                    }
                    // The order follows replaceMinuteNoSleepSql and updateMinuteNoSleepSql.
                    // minuteData.count fills the calories column, minuteData.calories fills
                    // dcalories, and the timestamp must stay last because it is the key in both
                    // statements.
                    ret = executeSql(database, sql, new Object[]{minuteData.walkSteps, minuteData.runSteps,
                            minuteData.distance, minuteData.count, minuteData.calories, minuteData.skinTemperature, minuteData.heartRate,
                            minuteData.isWear, minuteData.skinTouch, minuteData.activityType, minuteData.uvIndex,
                            minuteData.vocIndex, minuteData.alcohol, minuteData.activityData, minuteData.bloodPressureHigh, minuteData.bloodPressureLow, minuteData.bodyTemperature,
                            minuteData.timestamp
                    });

                } else {
                    // Full-row path: update when the minute exists, otherwise insert with REPLACE.
                    // Only a new minute advances the stored upload and day-total times in
                    // preferences.
                    String sql = updateMinuteSql;
                    if (!hasMinuteData(database, minuteData.timestamp)) {
                        sql = ClingDatabase.replaceMinuteSql;

                        //need to update last sync time:
                        pref.setLastUploadTime(minuteData.timestamp);
                        pref.setDayTotalTimeIfValid(minuteData.timestamp);
                    }
                    // There are 20 values in the column order of replaceMinuteSql and
                    // updateMinuteSql. sleepSeconds and sleepState come after distance, count goes
                    // to calories and calories to dcalories, and the timestamp comes last as the
                    // key.
                    ret = executeSql(database, sql, new Object[]{minuteData.walkSteps, minuteData.runSteps,
                            minuteData.distance, minuteData.sleepSeconds, minuteData.sleepState, minuteData.count,
                            minuteData.calories, minuteData.skinTemperature, minuteData.heartRate, minuteData.isWear,
                            minuteData.skinTouch, minuteData.activityType, minuteData.uvIndex,
                            minuteData.vocIndex, minuteData.alcohol, minuteData.activityData, minuteData.bloodPressureHigh, minuteData.bloodPressureLow, minuteData.bodyTemperature,
                            minuteData.timestamp
                    });
                }
            }
        }

        return ret;
    }

    /**
     * Runs one statement, binding oParams when given. It returns false for a null database or any
     * SQLException, after printing the stack trace, so a failed write never throws to the caller.
     */
    private boolean executeSql(SQLiteDatabase database, String sql, Object[] oParams) {
        boolean ret = false;
        if (database != null) {
            try {
                if (oParams == null) {
                    database.execSQL(sql);
                } else {
                    database.execSQL(sql, oParams);
                }
                ret = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Builds a MinuteData from the current cursor row by column name; the caller supplies the
     * timestamp so it can pass a rounded value. Every column read here must exist in the row,
     * which holds for SELECT * on the minute table after createTables has added the later columns.
     */
    private MinuteData toMinuteData(Cursor cursor, long lTimestamp) {
        if (cursor == null) {
            return null;
        }
        return new MinuteData(lTimestamp,
                cursor.getInt(cursor.getColumnIndex("wSteps")),
                cursor.getInt(cursor.getColumnIndex("rSteps")),
                cursor.getInt(cursor.getColumnIndex("distance")),
                cursor.getInt(cursor.getColumnIndex("sleepSecond")),
                cursor.getInt(cursor.getColumnIndex("sleepState")),
                cursor.getInt(cursor.getColumnIndex("calories")),
                cursor.getDouble(cursor.getColumnIndex("dcalories")),
                cursor.getDouble(cursor.getColumnIndex("skinTemperature")),
                cursor.getInt(cursor.getColumnIndex("heartRate")),
                cursor.getInt(cursor.getColumnIndex("isWear")),
                cursor.getInt(cursor.getColumnIndex("skin_touch")),
                cursor.getInt(cursor.getColumnIndex("acttype")),
                cursor.getInt(cursor.getColumnIndex("uv")),
                cursor.getInt(cursor.getColumnIndex("voc")),
                cursor.getInt(cursor.getColumnIndex("alcohol")),
                cursor.getInt(cursor.getColumnIndex("activitydata")),
                cursor.getInt(cursor.getColumnIndex("bphp")),
                cursor.getInt(cursor.getColumnIndex("bplp")),
                cursor.getDouble(cursor.getColumnIndex("bodytemp")));
    }

    /**
     * Same as toMinuteData but takes the timestamp as stored in the row.
     */
    private MinuteData cursorToMinuteData(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        long lTimestamp = cursor.getLong(cursor.getColumnIndex("minuteTimeStamp"));

        return toMinuteData(cursor, lTimestamp);
    }

    //force check if gps tables need transferring
    private void migrateOldGpsTable(SQLiteDatabase db) {
        Logger.debug(TAG, "checkOldGpsTable entered");
        // Moves GPS rows from a per-device table named "GPSData" plus the setting value into the
        // current GPS table, then drops the old table. The copy uses SELECT *, so it relies on the
        // old table's columns lining up in the same order as the new table's.
        int devId = SessionState.getInstance().getSettingValue();
        if (devId > 0) {
            try {
                String strOldTable = "GPSData" + devId;
                if (tableExists(db, strOldTable)) {
                    Logger.debug(TAG, "%s table existing, transferring now...", strOldTable);
                    // Copied timestamps below 1388505600000 are multiplied by 1000, so the copied
                    // rows use milliseconds like newly written points.
                    executeWithoutArgs(db, "INSERT INTO " + gpsTable + " SELECT * FROM " + strOldTable + ";");
                    Logger.debug(TAG, "zouqi update timestamp");
                    executeWithoutArgs(db, "UPDATE " + gpsTable + " SET timestamp=timestamp*1000 where timestamp < 1388505600000");
                    Logger.debug(TAG, "drop old table");
                    executeWithoutArgs(db, "DROP TABLE IF EXISTS " + strOldTable);
                }
            } catch (SQLException ex) {
            }

        }
    }

    /**
     * Convenience for statements with no bound values; failures are reported only through the
     * false result.
     */
    private boolean executeWithoutArgs(SQLiteDatabase db, String strSql) {
        return executeSql(db, strSql, null);
    }

    /**
     * Builds a LocationPoint from the current GPS row. Stored timestamps above 1388505600000 are
     * treated as milliseconds and divided by 1000, so 1500000000000 becomes 1500000000. Negative
     * distances read as 0 and a nonzero isTracking reads as true.
     */
    private LocationPoint cursorToGps(Cursor cursor) {
        LocationPoint gpsPoint = null;
        if (cursor != null) {
            gpsPoint = new LocationPoint();
            gpsPoint.latitude = cursor.getDouble(cursor.getColumnIndex("lat"));
            gpsPoint.longitude = cursor.getDouble(cursor.getColumnIndex("lng"));
            gpsPoint.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            if (gpsPoint.timestamp > 1388505600000L) {
                gpsPoint.timestamp = gpsPoint.timestamp / 1000;
            }
            gpsPoint.distance = cursor.getFloat(cursor.getColumnIndex("dis"));
            if (gpsPoint.distance < 0) {
                gpsPoint.distance = 0;
            }
            gpsPoint.isTracking = cursor.getInt(cursor.getColumnIndex("isTracking")) > 0;
            gpsPoint.gpsType = cursor.getInt(cursor.getColumnIndex("gpstype"));
            gpsPoint.heartRate = cursor.getInt(cursor.getColumnIndex("gogpsup_heartrate"));
        }
        return gpsPoint;
    }

    //this function should only be called internally
    private boolean hasMinuteRecord(SQLiteDatabase db, long lTimet) {
        // Looks in the GPS table, not the minute table, for a point stored under this time in
        // seconds or in milliseconds. It starts from true, so an unconfigured helper, a null
        // cursor or an SQL error all report that a record exists, which sends
        // saveGpsPointWithTrail to its update path.
        boolean ret = true;

        if (!isDbConfigured()) {
            return ret;
        }

        String sql = "select count(*) from " + gpsTable + " where timestamp = " + lTimet + " OR timestamp = " + lTimet * 1000;

        try {
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor == null) {
                return ret;
            }
            // an empty result is treated as an existing record
            ret = !cursor.moveToFirst() || cursor.getInt(0) > 0;
            cursor.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * Maps one reminder row. Integer flag columns become booleans when greater than 0, and weekday
     * is returned as the raw stored integer.
     */
    private PERIPHERAL_USER_REMINDER_CONTEXT cursorToReminder(Cursor cursor) {
        PERIPHERAL_USER_REMINDER_CONTEXT reminderData = null;
        if (cursor != null) {
            reminderData = new PERIPHERAL_USER_REMINDER_CONTEXT();

            reminderData.hour = cursor.getInt(cursor.getColumnIndex("hour"));
            reminderData.minute = cursor.getInt(cursor.getColumnIndex("minute"));
            reminderData.name = cursor.getString(cursor.getColumnIndex("name"));
            reminderData.bRepeatDaily = cursor.getInt(cursor.getColumnIndex("repeatdaily")) > 0;
            reminderData.isOclockAlarm = cursor.getInt(cursor.getColumnIndex("isoclock")) > 0;
            reminderData.weekday = cursor.getInt(cursor.getColumnIndex("weekday"));
            reminderData.isEnable = cursor.getInt(cursor.getColumnIndex("isEnable")) > 0;
        }
        return reminderData;
    }

    /**
     * Returns the first reminder stored at this hour and minute, or null. The reminder table has
     * no key, so saveReminder relies on this lookup to avoid adding a second row for the same
     * time.
     */
    private PERIPHERAL_USER_REMINDER_CONTEXT findReminder(int hour, int minute) {

        PERIPHERAL_USER_REMINDER_CONTEXT reminder = null;

        if (!isDbConfigured()) {
            return reminder;
        }

        try {
            Cursor cursor = getReadableDatabase().rawQuery(String.format(Locale.US, "SELECT * FROM %s where hour = %d AND minute = %d;", reminderTable, hour, minute), null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    reminder = cursorToReminder(cursor);
                }
                cursor.close();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return reminder;
    }

    /**
     * Wraps the base call and swallows every exception, returning null when the file cannot be
     * opened; callers here that skip a null check would then throw on first use.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = null;
        try {
            db = super.getReadableDatabase();
        } catch (SQLiteDatabaseLockedException e) {
            e.printStackTrace();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return db;
    }

    /**
     * Opens the writable database, then sleeps in 1 ms steps while the current thread holds the
     * database lock. As with the readable variant, any failure yields null instead of an
     * exception. Synchronized so only one thread at a time runs this wait.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = null;
        try {
            db = super.getWritableDatabase();
            while (db.isDbLockedByCurrentThread() == true) {
                Thread.sleep(1);
            }
        } catch (SQLiteDatabaseLockedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return db;
    }

    /**
     * Maps one connection-state row: period becomes duration, durationWeb becomes durationServer,
     * lon becomes longitude and clingid becomes label. The uploaded column is not read.
     */
    private LocationRecord cursorToBleState(Cursor cursor) {
        LocationRecord gBleStateModel = null;

        if (cursor != null) {
            gBleStateModel = new LocationRecord();
            gBleStateModel.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            gBleStateModel.userId = cursor.getInt(cursor.getColumnIndex("userid"));
            gBleStateModel.connected = cursor.getInt(cursor.getColumnIndex("connected")) != 0;
            gBleStateModel.address = cursor.getString(cursor.getColumnIndex("address"));
            gBleStateModel.duration = cursor.getLong(cursor.getColumnIndex("period"));
            gBleStateModel.durationServer = cursor.getLong(cursor.getColumnIndex("durationWeb"));
            gBleStateModel.latitude = cursor.getDouble(cursor.getColumnIndex("lat"));
            gBleStateModel.longitude = cursor.getDouble(cursor.getColumnIndex("lon"));
            gBleStateModel.timezone = cursor.getLong(cursor.getColumnIndex("timezone"));
            gBleStateModel.label = cursor.getString(cursor.getColumnIndex("clingid"));
        }
        return gBleStateModel;
    }

    /**
     * True only when all eleven table names are non-empty. setupTableNames sets them together and
     * only for a positive device number, so either all are set or none from that call.
     */
    private boolean isDbConfigured() {
        if (TextUtils.isEmpty(minuteTable)
                || TextUtils.isEmpty(minuteRowTable)
                || TextUtils.isEmpty(sportTable)
                || TextUtils.isEmpty(dayTotalTable)
                || TextUtils.isEmpty(contactTable)
                || TextUtils.isEmpty(trailRecordTable)
                || TextUtils.isEmpty(gpsTable)
                || TextUtils.isEmpty(healthIndexTable)
                || TextUtils.isEmpty(healthIndexListTable)
                || TextUtils.isEmpty(reminderTable)
                || TextUtils.isEmpty(bleStateTable)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks only the minute table name, which is all that saveMinuteData needs to decide whether
     * to proceed.
     */
    private boolean hasTableSuffix() {
        return !TextUtils.isEmpty(minuteTable);
    }

    /**
     * Names only the minute table when it is still empty, with the same device-number rule as
     * setupTableNames but without its positive check. A setting value of 0 therefore gives
     * "MinuteData0". The other tables and the SQL strings stay unset.
     */
    private void ensureTableNames() {
        if (!hasTableSuffix()) {
            int nDevId;
            if (ClingSdkManager.sdkType == 2) {
                nDevId = 1000;
            } else {
                nDevId = SessionState.getInstance().getSettingValue();
            }
            ClingDatabase.minuteTable = "MinuteData" + nDevId;
        }
    }

    /**
     * Returns the highest uv value among minutes in the window from now minus nMinute*60 seconds,
     * exclusive, up to now, inclusive. For nMinute 10 that is the last 600 seconds. It returns 0
     * when no row matches or any exception occurs.
     */
    public int getMaxUvInLastMinutes(int nMinute) {
        int ret = 0;
        if (!isDbConfigured()) {
            return ret;
        }
        try {
            SQLiteDatabase db = getReadableDatabase();
            long lCurrentTime = DateUtil.currentTimeSeconds();
            //uv
            String sql = String.format(Locale.US, "SELECT uv FROM %s where minuteTimeStamp > %d And minuteTimeStamp <= %d Order By uv Desc Limit ?;",
                    ClingDatabase.minuteTable,
                    lCurrentTime - nMinute * 60,
                    lCurrentTime);

            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(1)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = cursor.getInt(cursor.getColumnIndex("uv"));
                }
                cursor.close();
            }

        } catch (Exception ex) {
        } finally {
        }


        return ret;
    }

    /**
     * Maps lDay to its day start and covers that day through day start plus 86399. The count comes
     * from getSkinTempRangeDuration, so it covers minutes whose skinTemperature lies in the given
     * range and whose combined steps are under 50.
     */
    public long getHeartRateRangeDurationOfDay(long lDay, double dHeartRateLow, double dHeartRateHigh) {
        long ret = 0;

        long lBeginTime = DateUtil.getDayBeginTime(lDay);

        ret = getSkinTempRangeDuration(lBeginTime, lBeginTime + 24 * 3600 - 1, dHeartRateLow, dHeartRateHigh);

        return ret;
    }

    /**
     * Day-wide form of getHeartRateRangeDuration: the int bounds widen to doubles and the window
     * runs from day start to 86399 seconds later.
     */
    public long getHeartRateRangeDurationByInt(long lDay, int nTemperatureLow, int nTemperatureHigh) {
        long ret = 0;

        long lBeginTime = DateUtil.getDayBeginTime(lDay);

        ret = getHeartRateRangeDuration(lBeginTime, lBeginTime + 24 * 3600 - 1, nTemperatureLow, nTemperatureHigh);

        return ret;
    }

    /**
     * Counts minutes in [lBegin, lEnd] whose heartRate is at least the low bound and below the
     * high bound, and returns the count times 60 as seconds. For example, 45 matching minutes give
     * 2700. Bounds are written into the SQL with %f, so 60.0 becomes "60.000000".
     */
    public long getHeartRateRangeDuration(long lBegin, long lEnd, double temperatureLow, double temperatureHigh) {
        long ret = 0;

        if (!isDbConfigured()) {
            return ret;
        }
        try {
            SQLiteDatabase db = getReadableDatabase();
            String strTempHighLimit = String.format(Locale.US, "%f", temperatureHigh);
            String strTempLowLimit = String.format(Locale.US, "%f", temperatureLow);
            String sql = String.format(Locale.US, "SELECT COUNT(*) FROM %s WHERE (minuteTimeStamp BETWEEN ? AND ?) AND (heartRate >= %s AND heartRate < %s);",
                    ClingDatabase.minuteTable, strTempLowLimit, strTempHighLimit);

            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(lBegin), String.valueOf(lEnd)});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = 60 * cursor.getInt(0);
                }
                cursor.close();
            }

        } catch (Exception ex) {
        } finally {
        }
        return ret;
    }

    /**
     * Returns the first minute with sleepState above 1 in the window, or the last one when
     * bForward is false, with the end capped at the current time. It returns 0 when none is found
     * or on error.
     */
    public long getFirstSleepTimestamp(long lBegin, long lEnd, boolean bForward) {
        long ret = 0;

        if (!isDbConfigured()) {
            return ret;
        }
        String strOrder = "ASC";
        if (!bForward) {
            strOrder = "DESC";
        }

        try {
            SQLiteDatabase db = getReadableDatabase();
            long currentTime = DateUtil.currentTimeSeconds();
            if (lEnd > currentTime) {
                lEnd = currentTime;
            }
            String strLimitBegin = String.valueOf(lBegin);
            String strLimitEnd = String.valueOf(lEnd);
            String sql = String.format(Locale.US, "SELECT minuteTimeStamp FROM %s WHERE ( minuteTimeStamp BETWEEN ? AND ? ) AND (sleepState > 1) Order by minuteTimeStamp %s limit 1;",
                    ClingDatabase.minuteTable, strOrder);
            Cursor cursor = db.rawQuery(sql, new String[]{strLimitBegin, strLimitEnd});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = cursor.getInt(cursor.getColumnIndex("minuteTimeStamp"));
                }
                cursor.close();
            }
        } catch (Exception ex) {
        } finally {
        }

        return ret;
    }

    /**
     * Maps one sport row to an ActivitySummary. Arguments not stored in the table are passed as
     * fixed values (0, null and an empty string) in their constructor positions.
     */
    public ActivitySummary cursorToSportRecord(Cursor cursor) {
        ActivitySummary sportRecord = null;
        if (cursor != null) {
            sportRecord = new ActivitySummary(
                    cursor.getLong(cursor.getColumnIndex("startTime")),
                    cursor.getLong(cursor.getColumnIndex("endTime")),
                    0,
                    cursor.getInt(cursor.getColumnIndex("sporttype")),
                    cursor.getInt(cursor.getColumnIndex("totalWSteps")),
                    cursor.getInt(cursor.getColumnIndex("totalRSteps")),
                    cursor.getInt(cursor.getColumnIndex("totalSteps")),
                    cursor.getInt(cursor.getColumnIndex("wakeUpTimes")),
                    cursor.getFloat(cursor.getColumnIndex("totalCalories")),
                    cursor.getFloat(cursor.getColumnIndex("avgSkinTemperature")),
                    cursor.getInt(cursor.getColumnIndex("totalSleepTime")),
                    cursor.getInt(cursor.getColumnIndex("totalDistance")),
                    null,
                    cursor.getString(cursor.getColumnIndex("activityComment")),
                    "",
                    cursor.getInt(cursor.getColumnIndex("uv")),
                    cursor.getInt(cursor.getColumnIndex("avghr")),
                    cursor.getInt(cursor.getColumnIndex("gpsid")),
                    cursor.getInt(cursor.getColumnIndex("trailtype"))
            );
        }
        return sportRecord;
    }

    /**
     * Returns one DailyHealthData holding the averages of every day-total column over the month
     * containing lDay, labelled with the month start. An aggregate query without GROUP BY always
     * yields exactly one row, so the loop runs once and a month with no stored days still produces
     * an object.
     */
    public synchronized DailyHealthData getDayTotal(long lDay) {
        DailyHealthData dayTotal = null;

        if (!isDbConfigured()) {
            return dayTotal;
        }

        SQLiteDatabase db = getReadableDatabase();

        // averages over the whole month containing lDay
        long lBeginTime = DateUtil.getMonthBegin(lDay);
        // The window ends one second before the next month. If getLastDayOfMonth yields 30,
        // lEndTime is lBeginTime + 30 * 86400 - 1, which is lBeginTime + 2591999.
        long lEndTime = DateUtil.getLastDayOfMonth(lDay) * 24 * 3600 + lBeginTime - 1;

        String sql = String.format(Locale.US, "SELECT AVG(caloriesTotal), AVG(distanceTotal), AVG(heartRate), AVG(rstepTotal), AVG(wstepTotal), AVG(stepTotal), AVG(sleepTotal), AVG(skinTemperature), AVG(wakeupTimes), AVG(sleepEfficent), AVG(caloriesSport), AVG(caloriesMetablism), AVG(sportsTimeTotal), AVG(acttype), AVG(uv), AVG(bplp), AVG(bphp), AVG(bphr), AVG(bsweight), AVG(bsbodyfat), AVG(bodytemp) FROM %s WHERE daybeginTime BETWEEN ? AND ?;", ClingDatabase.dayTotalTable);
        try {
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(lBeginTime), String.valueOf(lEndTime)});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {

                        // Columns are read by their aggregate expression names, such as
                        // "AVG(caloriesTotal)". Fields with no average here (the blood-pressure
                        // time and count, manual flag, scale time and count, id) are passed as 0
                        // or an empty string.
                        DailyHealthData dayTotalTemp = new DailyHealthData((int) lBeginTime,
                                cursor.getInt(cursor.getColumnIndex("AVG(caloriesTotal)")),
                                cursor.getInt(cursor.getColumnIndex("AVG(distanceTotal)")),
                                cursor.getInt(cursor.getColumnIndex("AVG(heartRate)")),
                                cursor.getInt(cursor.getColumnIndex("AVG(rstepTotal)")),
                                cursor.getInt(cursor.getColumnIndex("AVG(sleepTotal)")),
                                cursor.getInt(cursor.getColumnIndex("AVG(wstepTotal)")),
                                cursor.getInt(cursor.getColumnIndex("AVG(stepTotal)")),
                                cursor.getFloat(cursor.getColumnIndex("AVG(skinTemperature)")),
                                cursor.getInt(cursor.getColumnIndex("AVG(wakeupTimes)")),
                                cursor.getInt(cursor.getColumnIndex("AVG(sleepEfficent)")),
                                cursor.getInt(cursor.getColumnIndex("AVG(caloriesSport)")),
                                cursor.getInt(cursor.getColumnIndex("AVG(caloriesMetablism)")),
                                cursor.getInt(cursor.getColumnIndex("AVG(sportsTimeTotal)")),
                                cursor.getInt(cursor.getColumnIndex("AVG(acttype)")),
                                cursor.getInt(cursor.getColumnIndex("AVG(uv)")),
                                cursor.getInt(cursor.getColumnIndex("AVG(bplp)")),
                                cursor.getInt(cursor.getColumnIndex("AVG(bphp)")),
                                cursor.getInt(cursor.getColumnIndex("AVG(bphr)")),
                                0,
                                0,
                                cursor.getDouble(cursor.getColumnIndex("AVG(bsweight)")),
                                cursor.getDouble(cursor.getColumnIndex("AVG(bsbodyfat)")),
                                0,
                                0,
                                0,
                                "",
                                cursor.getDouble(cursor.getColumnIndex("AVG(bodytemp)"))
                        );
                        dayTotal = dayTotalTemp;
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception ex) {

        } finally {
        }

        return dayTotal;
    }

    /**
     * Returns up to nLimit minutes starting at lBegin, in ascending time order, each fully mapped
     * by toMinuteData. The result is empty rather than null when nothing matches.
     */
    public ArrayList<MinuteData> getMinuteDataSince(long lBegin, int nLimit) {
        ArrayList<MinuteData> minuteDataList = new ArrayList<MinuteData>();

        if (!isDbConfigured()) {
            return minuteDataList;
        }

        try {
            SQLiteDatabase db = getReadableDatabase();
            String strLimitTime = String.valueOf(lBegin);

            String sql = String.format(Locale.US, "SELECT * FROM %s WHERE minuteTimeStamp >= ? Order By minuteTimeStamp limit ?;", ClingDatabase.minuteTable);
            Cursor cursor = db.rawQuery(sql, new String[]{strLimitTime, Integer.toString(nLimit)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        long lTimestamp = cursor.getLong(cursor.getColumnIndex("minuteTimeStamp"));
                        minuteDataList.add(toMinuteData(cursor, lTimestamp));

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception ex) {
        } finally {
        }
        return minuteDataList;
    }

    /**
     * With includeAlarm the filter is isoclock <= 1, otherwise isoclock <= 0, sorted by time of
     * day. It returns null rather than an empty list when the helper is unconfigured or no row
     * matches.
     */
    public ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT> getAllReminders(boolean includeAlarm) {

        ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT> reminderlist = null;

        if (!isDbConfigured()) {
            return reminderlist;
        }

        try {
            Cursor cursor = getReadableDatabase().rawQuery(String.format(Locale.US, "SELECT * FROM %s where isoclock <= %d Order By hour ASC, minute ASC;", reminderTable, includeAlarm ? 1 : 0), null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        PERIPHERAL_USER_REMINDER_CONTEXT reminder = cursorToReminder(cursor);
                        if (reminder != null) {
                            if (reminderlist == null) {
                                reminderlist = new ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT>();
                            }

                            reminderlist.add(reminder);
                            Logger.debug(TAG, "REMINDER: getAllReminders: " + reminder.toString());
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return reminderlist;
    }

    /**
     * With a positive GPS id, only the trail matching both the id and the start time is removed;
     * otherwise every trail with that start time is. It calls execSQL directly, so SQL errors
     * reach the caller.
     */
    public void deleteTrailRecord(int nGPSID, long lStartTime) {
        SQLiteDatabase db;
        String sql;

        if (!isDbConfigured()) {
            return;
        }
        db = getWritableDatabase();
        if (nGPSID > 0) {
            sql = String.format(Locale.US, "DELETE FROM %s WHERE nGpsId = %d AND lStartTime = %d;", ClingDatabase.trailRecordTable, nGPSID, lStartTime);
        } else {
            sql = String.format(Locale.US, "DELETE FROM %s WHERE lStartTime = %d;", ClingDatabase.trailRecordTable, lStartTime);
        }
        db.execSQL(sql);
    }

    /**
     * Saves one point outside any transaction. A too-small timestamp takes whatever
     * fallbackTimestamp holds at that moment, which is 0 unless saveGpsPoints has already run.
     */
    public void saveGpsPoint(int nGpsId, long lStartTime, LocationPoint gpsPoint) {

        if (gpsPoint == null || !isDbConfigured()) {
            return;
        }

        SQLiteDatabase database = getWritableDatabase();

        saveGpsPointWithTrail(database, nGpsId, lStartTime, gpsPoint);
        Logger.debug(TAG, "track gps saving: gpsid=%d, localid=%d", nGpsId, lStartTime);
    }

    /**
     * Saves a list of points for one trail in a single transaction. executeSql catches each
     * statement's SQL error, so one failed point does not stop the others and the transaction is
     * still committed.
     */
    public void saveGpsPoints(int nGpsId, long lStartTime, ArrayList<? extends ClingAddressModel> gpsList) {
        SQLiteDatabase db;

        if (!isDbConfigured() || gpsList == null || gpsList.size() <= 0) {
            return;
        }

        db = getWritableDatabase();
        // Restarts the substitute timestamps for this list, so bad points within it get
        // 1483200000, 1483200001 and so on.
        fallbackTimestamp = 1483200000L;
        try {
            db.beginTransaction();
            for (ClingAddressModel gpsModel : gpsList) {
                // secondIndex is the point's offset from the trail start in timestamp units; a
                // point at 1500000090 in a trail starting at 1500000000 gets 90.
                gpsModel.secondIndex = (int) (gpsModel.timestamp - lStartTime);
                if (gpsModel != null && gpsModel instanceof LocationPoint) {
                    saveGpsPointWithTrail(db, nGpsId, lStartTime, (LocationPoint) gpsModel);
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes every sport record that overlaps [startTime, endTime], meaning it ends at or after
     * the start and starts at or before the end. The call is ignored unless the start is above
     * 1388505600, the end is not in the future and the end is after the start.
     */
    public void deleteSportsInRange(long startTime, long endTime) {
        SQLiteDatabase db;
        if (!isDbConfigured()) {
            return;
        }

        if (startTime > 1388505600L && endTime <= DateUtil.currentTimeSeconds() && endTime > startTime) {

            try {
                db = getWritableDatabase();
                String sql = String.format(Locale.US, "DELETE FROM %s WHERE endTime >= %d AND startTime <= %d;", ClingDatabase.sportTable, startTime, endTime);
                db.execSQL(sql);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same overlap rule and guards as deleteSportsInRange, limited to one sporttype.
     */
    public void deleteSportsInRangeByType(long startTime, long endTime, int activityCode2) {
        SQLiteDatabase db;
        String sql;

        if (!isDbConfigured()) {
            return;
        }

        if (startTime > 1388505600L && endTime <= DateUtil.currentTimeSeconds() && endTime > startTime) {
            try {
                db = getWritableDatabase();
                sql = String.format(Locale.US, "DELETE FROM %s WHERE endTime >= %d AND startTime <= %d AND sporttype = %d;", ClingDatabase.sportTable, startTime, endTime, activityCode2);
                db.execSQL(sql);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Creates every table that is missing, then adds columns missing from tables created by older
     * layouts, then migrates the old GPS table. Nothing happens when table names are unset, which
     * leaves a new file without tables.
     */
    public void createTables(SQLiteDatabase db) {

        if (!isDbConfigured()) {
            return;
        }

        // minuteTimeStamp is the primary key, so each minute has at most one row, which the
        // REPLACE and UPDATE statements rely on.
        String createMinuteData = "CREATE TABLE IF NOT EXISTS " + ClingDatabase.minuteTable + "(" +
                "minuteTimeStamp INTEGER  NOT NULL  PRIMARY KEY DEFAULT 0," +
                "wSteps INTEGER DEFAULT 0," +
                "rSteps integer  DEFAULT 0," +
                "distance integer  DEFAULT 0," +
                "sleepSecond integer  DEFAULT 0," +
                "sleepState integer DEFAULT 0," +
                "calories integer  DEFAULT 0," +
                "dcalories double  DEFAULT 0," +
                "skinTemperature Double," +
                "heartRate integer," +
                "isWear integer," +
                "skin_touch integer DEFAULT 0," +
                "acttype integer DEFAULT 0," +
                "uv integer DEFAULT 0," +
                "voc integer DEFAULT 0," +
                "alcohol integer DEFAULT 0," +
                "activitydata integer DEFAULT 0," +
                "bphp integer DEFAULT 0," +
                "bplp integer DEFAULT 0," +
                "bodytemp Double" +
                ")";
        String createMinuteRowData = "CREATE TABLE IF NOT EXISTS " + ClingDatabase.minuteRowTable + "(" +
                "minuteTimeStamp INTEGER  NOT NULL  PRIMARY KEY DEFAULT 0," +
                "wSteps INTEGER DEFAULT 0," +
                "rSteps integer  DEFAULT 0," +
                "distance integer  DEFAULT 0," +
                "sleepSecond integer  DEFAULT 0," +
                "sleepState integer DEFAULT 0," +
                "calories integer  DEFAULT 0," +
                "dcalories double  DEFAULT 0," +
                "skinTemperature Double," +
                "heartRate integer," +
                "isWear integer," +
                "skin_touch integer DEFAULT 0," +
                "acttype integer DEFAULT 0," +
                "uv integer DEFAULT 0," +
                "activitydata integer DEFAULT 0" +
                ")";
        // The key is (startTime, sporttype), so REPLACE in updateSport overwrites a record of the
        // same type and start, and deleteSport removes by that pair.
        String createSportData = "CREATE TABLE IF NOT EXISTS " + ClingDatabase.sportTable + "(" +
                "startTime integer  NOT NULL  DEFAULT 0," +
                "endTime integer  NOT NULL  DEFAULT 0," +
                "sporttype integer  NOT NULL  DEFAULT 0," +
                "totalWSteps integer  DEFAULT 0," +
                "totalRSteps integer DEFAULT 0," +
                "totalSteps integer  DEFAULT 0," +
                "wakeUpTimes integer DEFAULT 0," +
                "totalCalories integer  DEFAULT 0," +
                "avgSkinTemperature Float  DEFAULT 0," +
                "totalSleepTime integer  DEFAULT 0," +
                "totalDistance integer  DEFAULT 0," +
                "activityComment Varchar DEFAULT NO," +
                "uv integer DEFAULT 0," +
                "avghr integer DEFAULT 0," +
                "gpsid integer DEFAULT 0," +
                "trailtype INTEGER DEFAULT 0," +
                "Primary Key(startTime, sporttype)" +
                ")";
        // daybeginTime is the key, so saveDayTotal keeps one row per day start.
        String createDayTotalData = "CREATE TABLE IF NOT EXISTS " + ClingDatabase.dayTotalTable + "(" +
                "daybeginTime integer  NOT NULL  PRIMARY KEY DEFAULT 0," +
                "caloriesTotal integer DEFAULT 0," +
                "distanceTotal integer  DEFAULT 0," +
                "heartRate integer  DEFAULT 0," +
                "rstepTotal integer  DEFAULT 0," +
                "wstepTotal integer  DEFAULT 0," +
                "stepTotal integer DEFAULT 0," +
                "sleepTotal integer  DEFAULT 0," +
                "skinTemperature Float  DEFAULT 0," +
                "wakeupTimes integer  DEFAULT 0," +
                "sleepEfficent Float DEFAULT 0," +
                "caloriesSport integer  DEFAULT 0," +
                "caloriesMetablism integer  DEFAULT 0," +
                "acttype integer DEFAULT 0," +
                "uv integer DEFAULT 0," +
                "sportsTimeTotal integer  DEFAULT 0," +
                "bplp integer  DEFAULT 0," +
                "bphp integer  DEFAULT 0," +
                "bphr integer  DEFAULT 0," +
                "bptime integer  DEFAULT 0," +
                "bpcount integer  DEFAULT 0," +
                "bsweight double DEFAULT 0," +
                "bsbodyfat double DEFAULT 0," +
                "bsismanual integer DEFAULT 0," +
                "bstime long DEFAULT 0," +
                "bscount integer DEFAULT 0," +
                "clingid Varchar DEFAULT null," +
                "bodytemp double DEFAULT 0" +
                ")";

        String createContactData = "CREATE TABLE IF NOT EXISTS " + ClingDatabase.contactTable + "(" +
                "id integer NOT NULL PRIMARY KEY DEFAULT 1," +
                "avatar Varchar DEFAULT null," +
                "phone Varchar  DEFAULT null," +
                "relation Varchar  DEFAULT null," +
                "myname Varchar  DEFAULT null," +
                "contact Varchar  DEFAULT null," +
                "onoff integer  DEFAULT 0" +
                ")";


        // nGpsId is the primary key, so every trail needs a distinct GPS id, and updateTrailGpsId
        // fails if it sets an id already used by another trail.
        String strCreateTrailRecord = "CREATE TABLE IF NOT EXISTS " + ClingDatabase.trailRecordTable + "(" +
                "nGpsId INTEGER NOT NULL PRIMARY KEY DEFAULT 0," +
                "lStartTime INTEGER DEFAULT 0," +
                "lEndTime INTEGER  DEFAULT 0," +
                "fCalories Float  DEFAULT 0," +
                "fDistance Float  DEFAULT 0," +
                "nRunDis INTEGER  DEFAULT 0," +
                "lRunTime Long  DEFAULT 0," +
                "fPace Float  DEFAULT 0," +
                "bUploadFlag Boolean DEFAULT false," +
                "bGPSUploadFlag Boolean DEFAULT false," +
                "nTrailType INTEGER DEFAULT 0," +
                "nWeatherType INTEGER DEFAULT 0," +
                "nHighTemp INTEGER DEFAULT -99," +
                "nLowTemp INTEGER DEFAULT -99," +
                "nWorkoutId INTEGER DEFAULT 0," +
                "nGOGPSBodyState INTEGER DEFAULT 1," +
                "nGOGPSBreathState INTEGER DEFAULT 1" +
                ")";


        // Points are keyed by (timestamp, localid), so the same instant may appear once per trail.
        String strCreateGPSData = "CREATE TABLE IF NOT EXISTS " + ClingDatabase.gpsTable + "(" +
                "timestamp LONG NOT NULL DEFAULT 0," +
                "gpsid LONG  DEFAULT 0," +
                "localid LONG NOT NULL DEFAULT 0," +
                "lng DOUBLE  DEFAULT 0," +
                "lat DOUBLE  DEFAULT 0," +
                "dis Float  DEFAULT 0," +
                "isTracking INTEGER DEFAULT 1," +
                "gpstype INTEGER DEFAULT 0," +
                "Primary Key(timestamp, localid)" +
                ")";


        String strCreateHealthIndex = "CREATE TABLE IF NOT EXISTS " + ClingDatabase.healthIndexTable + " (" +
                "Time integer NOT NULL  PRIMARY KEY DEFAULT 0," +
                "Level integer DEFAULT 0," +
                "Gender integer DEFAULT 0," +
                "Age integer DEFAULT 0," +
                "HealthIndex integer DEFAULT 0," +
                "Heart integer DEFAULT 0," +
                "SPHRI integer DEFAULT 0," +
                "RHR integer DEFAULT 0," +
                "RHRI integer DEFAULT 0," +
                "RHRG integer DEFAULT 0," +
                "FHRM integer DEFAULT 0," +
                "FHRI integer DEFAULT 0," +
                "FHRG integer DEFAULT 0," +
                "BHRM integer DEFAULT 0," +
                "BHRI integer DEFAULT 0," +
                "BHRG integer DEFAULT 0," +
                "SHRM integer DEFAULT 0," +
                "SHRI integer DEFAULT 0," +
                "SHRG integer DEFAULT 0," +
                "MHRM integer DEFAULT 0," +
                "MHRI integer DEFAULT 0," +
                "MHRG integer DEFAULT 0," +
                "Temp2 integer DEFAULT 0," +
                "AVGT Float DEFAULT 0," +
                "TLt27H Float DEFAULT 0," +
                "T27_28H Float DEFAULT 0," +
                "T28_29H Float DEFAULT 0," +
                "T29_30H Float DEFAULT 0," +
                "T30_31H Float DEFAULT 0," +
                "T31_34H Float DEFAULT 0," +
                "T34_35H Float DEFAULT 0," +
                "T35_36H Float DEFAULT 0," +
                "T36_37H Float DEFAULT 0," +
                "T37_38H Float DEFAULT 0," +
                "TGt38H Float DEFAULT 0," +
                "Sleep Integer DEFAULT 0," +
                "SLT Long DEFAULT 0," +
                "SLG Long DEFAULT 0," +
                "LSL Long DEFAULT 0," +
                "DSL Long DEFAULT 0," +
                "Step Integer DEFAULT 0," +
                "SP Integer DEFAULT 0," +
                "SPG Integer DEFAULT 0," +
                "Cal Integer DEFAULT 0," +
                "CM Integer DEFAULT 0," +
                "CS Integer DEFAULT 0," +
                "CSG Integer DEFAULT 0" +
                ")";


        String strCreateHealthIndexList = "CREATE TABLE IF NOT EXISTS " + ClingDatabase.healthIndexListTable + " (" +
                "Time integer NOT NULL  PRIMARY KEY DEFAULT 0," +
                "Level integer DEFAULT 0," +
                "HealthIndex integer DEFAULT 0" +
                ")";

        // The reminder table has no key or unique constraint, so duplicate times are prevented
        // only by saveReminder's lookup before inserting.
        String strCreateReminderData = "CREATE TABLE IF NOT EXISTS " + ClingDatabase.reminderTable + " (" +
                "hour integer DEFAULT 0," +
                "minute integer DEFAULT 0," +
                "name Varchar," +
                "repeatdaily Integer DEFAULT 1," +
                "isoclock Integer DEFAULT 0," +
                "weekday Integer DEFAULT 0," +
                "isEnable Integer DEFAULT 1" +
                ")";


        // Connection-state rows are keyed by timestamp, so saving the same timestamp again
        // replaces the row.
        String strCreateBleStateData = "CREATE TABLE IF NOT EXISTS " + ClingDatabase.bleStateTable + " (" +
                "timestamp long PRIMARY KEY DEFAULT 0," +
                "userid integer DEFAULT 0," +
                "connected long DEFAULT 0," +
                "address Varchar DEFAULT NULL," +
                "period Integer DEFAULT 0," +
                "durationWeb Integer DEFAULT 0," +
                "lat double DEFAULT 0," +
                "lon double DEFAULT 0," +
                "clingid Varchar DEFAULT NULL," +
                "timezone long DEFAULT 0," +
                "uploaded Integer DEFAULT 0" +
                ")";

        // Each CREATE runs separately; executeSql catches failures, so one failing statement does
        // not prevent the later ones.
        try {
            executeWithoutArgs(db, createMinuteData);
            executeWithoutArgs(db, createMinuteRowData);
            executeWithoutArgs(db, createSportData);
            executeWithoutArgs(db, createDayTotalData);
            executeWithoutArgs(db, createContactData);
            executeWithoutArgs(db, strCreateTrailRecord);
            executeWithoutArgs(db, strCreateGPSData);
            executeWithoutArgs(db, strCreateHealthIndex);
            executeWithoutArgs(db, strCreateHealthIndexList);
            executeWithoutArgs(db, strCreateReminderData);
            executeWithoutArgs(db, strCreateBleStateData);

            // Each check adds a column only when a table created by an older layout lacks it. For
            // a table just created by the statements above, the column is already present and
            // nothing changes.
            if (!columnExists(db, ClingDatabase.minuteTable, "activitydata")) {
                addIntColumnZero(db, ClingDatabase.minuteTable, "activitydata");
            }

            if (!columnExists(db, ClingDatabase.minuteTable, "acttype")) {
                addIntColumnZero(db, ClingDatabase.minuteTable, "acttype");
            }

            if (!columnExists(db, ClingDatabase.minuteTable, "dcalories")) {
                addDoubleColumn(db, ClingDatabase.minuteTable, "dcalories");
            }

            if (!columnExists(db, ClingDatabase.minuteRowTable, "acttype")) {
                addIntColumnZero(db, ClingDatabase.minuteRowTable, "acttype");
            }

            if (!columnExists(db, ClingDatabase.minuteRowTable, "dcalories")) {
                addDoubleColumn(db, ClingDatabase.minuteRowTable, "dcalories");
            }

            if (!columnExists(db, ClingDatabase.dayTotalTable, "acttype")) {
                addIntColumnZero(db, ClingDatabase.dayTotalTable, "acttype");
            }

            if (!columnExists(db, ClingDatabase.dayTotalTable, "bodytemp")) {
                addDoubleColumn(db, ClingDatabase.dayTotalTable, "bodytemp");
            }

            if (!columnExists(db, ClingDatabase.minuteTable, "uv")) {
                addIntColumnZero(db, ClingDatabase.minuteTable, "uv");
            }
            if (!columnExists(db, ClingDatabase.minuteRowTable, "uv")) {
                addIntColumnZero(db, ClingDatabase.minuteRowTable, "uv");
            }

            if (!columnExists(db, ClingDatabase.dayTotalTable, "uv")) {
                addIntColumnZero(db, ClingDatabase.dayTotalTable, "uv");
            }

            if (!columnExists(db, ClingDatabase.dayTotalTable, "bphp")) {
                addIntColumnZero(db, ClingDatabase.dayTotalTable, "bphp");
            }

            if (!columnExists(db, ClingDatabase.dayTotalTable, "bplp")) {
                addIntColumnZero(db, ClingDatabase.dayTotalTable, "bplp");
            }
            if (!columnExists(db, ClingDatabase.dayTotalTable, "bphr")) {
                addIntColumnZero(db, ClingDatabase.dayTotalTable, "bphr");
            }

            if (!columnExists(db, ClingDatabase.dayTotalTable, "bptime")) {
                addIntColumnZero(db, ClingDatabase.dayTotalTable, "bptime");
            }

            if (!columnExists(db, ClingDatabase.dayTotalTable, "bsweight")) {
                addDoubleColumn(db, ClingDatabase.dayTotalTable, "bsweight");
            }

            if (!columnExists(db, ClingDatabase.dayTotalTable, "clingid")) {
                addVarcharColumn(db, ClingDatabase.dayTotalTable, "clingid");
            }

            if (!columnExists(db, ClingDatabase.dayTotalTable, "bsbodyfat")) {
                addDoubleColumn(db, ClingDatabase.dayTotalTable, "bsbodyfat");
            }

            if (!columnExists(db, ClingDatabase.dayTotalTable, "bsismanual")) {
                addIntColumnZero(db, ClingDatabase.dayTotalTable, "bsismanual");
            }

            if (!columnExists(db, ClingDatabase.dayTotalTable, "bstime")) {
                addLongColumn(db, ClingDatabase.dayTotalTable, "bstime");
            }

            if (!columnExists(db, ClingDatabase.dayTotalTable, "bscount")) {
                addIntColumnZero(db, ClingDatabase.dayTotalTable, "bscount");
            }

            if (!columnExists(db, ClingDatabase.dayTotalTable, "bpcount")) {
                addIntColumnZero(db, ClingDatabase.dayTotalTable, "bpcount");
            }

            if (!columnExists(db, ClingDatabase.sportTable, "uv")) {
                addIntColumnZero(db, ClingDatabase.sportTable, "uv");
            }

            if (!columnExists(db, ClingDatabase.sportTable, "avghr")) {
                addIntColumnZero(db, ClingDatabase.sportTable, "avghr");
            }

            if (!columnExists(db, ClingDatabase.sportTable, "gpsid")) {
                addIntColumnZero(db, ClingDatabase.sportTable, "gpsid");
            }

            if (!columnExists(db, ClingDatabase.sportTable, "trailtype")) {
                addIntColumnZero(db, ClingDatabase.sportTable, "trailtype");
            }
            if (!columnExists(db, ClingDatabase.gpsTable, "dis")) {
                addFloatColumn(db, ClingDatabase.gpsTable, "dis");
            }
            if (!columnExists(db, ClingDatabase.gpsTable, "isTracking")) {
                addIntColumnWithDefault(db, ClingDatabase.gpsTable, "isTracking", 1);
            }
            if (!columnExists(db, ClingDatabase.gpsTable, "gpstype")) {
                addIntColumnZero(db, ClingDatabase.gpsTable, "gpstype");
            }
            if (!columnExists(db, ClingDatabase.trailRecordTable, "bUploadFlag")) {
                addBooleanColumn(db, ClingDatabase.trailRecordTable, "bUploadFlag");
            }
            if (!columnExists(db, ClingDatabase.trailRecordTable, "bGPSUploadFlag")) {
                addBooleanColumn(db, ClingDatabase.trailRecordTable, "bGPSUploadFlag");
            }
            if (!columnExists(db, ClingDatabase.trailRecordTable, "nRunDis")) {
                addIntColumnZero(db, ClingDatabase.trailRecordTable, "nRunDis");
            }
            if (!columnExists(db, ClingDatabase.trailRecordTable, "lRunTime")) {
                addLongColumn(db, ClingDatabase.trailRecordTable, "lRunTime");
            }
            if (!columnExists(db, ClingDatabase.trailRecordTable, "nTrailType")) {
                addLongColumn(db, ClingDatabase.trailRecordTable, "nTrailType");
            }
            if (!columnExists(db, ClingDatabase.trailRecordTable, "nWeatherType")) {
                addLongColumn(db, ClingDatabase.trailRecordTable, "nWeatherType");
            }
            if (!columnExists(db, ClingDatabase.trailRecordTable, "nHighTemp")) {
                addLongColumn(db, ClingDatabase.trailRecordTable, "nHighTemp");
            }
            if (!columnExists(db, ClingDatabase.trailRecordTable, "nLowTemp")) {
                addLongColumn(db, ClingDatabase.trailRecordTable, "nLowTemp");
            }
            if (!columnExists(db, ClingDatabase.trailRecordTable, "nWorkoutId")) {
                addIntColumnZero(db, ClingDatabase.trailRecordTable, "nWorkoutId");
            }
            if (!columnExists(db, ClingDatabase.trailRecordTable, "nGOGPSBodyState")) {
                addIntColumnZero(db, ClingDatabase.trailRecordTable, "nGOGPSBodyState");
            }
            if (!columnExists(db, ClingDatabase.trailRecordTable, "nGOGPSBreathState")) {
                addIntColumnZero(db, ClingDatabase.trailRecordTable, "nGOGPSBreathState");
            }

            if (!columnExists(db, ClingDatabase.minuteTable, "voc")) {
                addIntColumnZero(db, ClingDatabase.minuteTable, "voc");
            }

            if (!columnExists(db, ClingDatabase.minuteTable, "bphp")) {
                addIntColumnZero(db, ClingDatabase.minuteTable, "bphp");
            }
            if (!columnExists(db, ClingDatabase.minuteTable, "bplp")) {
                addIntColumnZero(db, ClingDatabase.minuteTable, "bplp");
            }

            if (!columnExists(db, ClingDatabase.minuteTable, "alcohol")) {
                addIntColumnZero(db, ClingDatabase.minuteTable, "alcohol");
            }

            if (!columnExists(db, ClingDatabase.minuteTable, "bodytemp")) {
                addDoubleColumn(db, ClingDatabase.minuteTable, "bodytemp");
            }

            if (!columnExists(db, ClingDatabase.reminderTable, "weekday")) {
                addIntColumnZero(db, ClingDatabase.reminderTable, "weekday");
            }

            if (!columnExists(db, ClingDatabase.bleStateTable, "clingid")) {
                addVarcharColumn(db, ClingDatabase.bleStateTable, "clingid");
            }

            if (!columnExists(db, ClingDatabase.bleStateTable, "uploaded")) {
                addIntColumnZero(db, ClingDatabase.bleStateTable, "uploaded");
            }

            if (!columnExists(db, ClingDatabase.bleStateTable, "durationWeb")) {
                addIntColumnZero(db, ClingDatabase.bleStateTable, "durationWeb");
            }

            if (!columnExists(db, ClingDatabase.reminderTable, "isEnable")) {
                addIntColumnWithDefault(db, ClingDatabase.reminderTable, "isEnable", 1);
            }

            // Runs last so the target GPS table is guaranteed to exist before rows are copied into
            // it.
            migrateOldGpsTable(db);
        } catch (SQLiteException e) {
        }
    }

    /**
     * Writes or updates one point with the caller's database, so it can run inside a caller's
     * transaction. A timestamp below 1388505600 is replaced with the next fallback value first.
     */
    public void saveGpsPointWithTrail(SQLiteDatabase db, int nGpsId, long lStartTime, LocationPoint gpsPoint) {
        if (gpsPoint == null || !isDbConfigured()) {
            return;
        }

        // invalid timestamps get a running fallback value
        if (gpsPoint.timestamp < 1388505600L) {
            gpsPoint.timestamp = fallbackTimestamp;
            fallbackTimestamp = fallbackTimestamp + 1;
        }

        long lTime = gpsPoint.timestamp;

        // When hasMinuteRecord reports a row at this time in seconds or milliseconds, the existing
        // point is overwritten through updateGpsPoint.
        if (hasMinuteRecord(db, lTime)) {
            updateGpsPoint(db, nGpsId, lStartTime, gpsPoint);
        } else {
            // Values below 138850560000 are taken as seconds and stored as milliseconds, so
            // 1500000000 is written as 1500000000000. Readers divide by 1000 again in cursorToGps.
            if (lTime < 138850560000L) {
                //convert sec to msec
                lTime = lTime * 1000;
            }

            // There are ten values in the column order of replaceGpsSql, with localid taking the
            // trail start time. A failure is only logged.
            if (!executeSql(db, replaceGpsSql, new Object[]{
                            lTime, nGpsId, lStartTime, gpsPoint.longitude, gpsPoint.latitude, gpsPoint.distance, gpsPoint.isTracking ? 1 : 0, gpsPoint.gpsType,
                            gpsPoint.heartRate, gpsPoint.secondIndex
                    }
            )) {
                Logger.warn(TAG, "saveGPSInfoWithModel FAILED");
            }
        }
    }

    /**
     * Sets or clears the uploaded flag of the row with this timestamp; timestamps at or below
     * 1388505600 are ignored. It uses the caller's database so markBleUploaded can group many
     * calls in one transaction.
     */
    public void updateBleUploaded(SQLiteDatabase db, long lBleTime, boolean bUploaded) {
        if (lBleTime > 1388505600L) {

            String sql = String.format(Locale.US, "UPDATE %s set uploaded = %d where timestamp = %d;", ClingDatabase.bleStateTable, bUploaded ? 1 : 0, lBleTime);
            try {
                executeWithoutArgs(db, sql);

            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Saves with the uploaded flag cleared.
     */
    public void saveBleState(SQLiteDatabase db, LocationRecord gBleStateModel) {
        saveBleStateWithFlag(db, gBleStateModel, false);
    }

    /**
     * Replaces the row keyed by the record's timestamp. A null address or label is stored as an
     * empty string, and the boolean fields are stored as 1 or 0.
     */
    public void saveBleStateWithFlag(SQLiteDatabase database, LocationRecord gBleStateModel, boolean bUploaded) {
        if (!isDbConfigured() || database == null || gBleStateModel == null) {
            return;
        }

        try {
            executeSql(database, replaceBleStateSql, new Object[]{gBleStateModel.timestamp, gBleStateModel.userId,
                    gBleStateModel.connected ? 1 : 0, gBleStateModel.address != null ? gBleStateModel.address : "", gBleStateModel.duration,
                    gBleStateModel.durationServer, gBleStateModel.latitude, gBleStateModel.longitude, gBleStateModel.timezone, gBleStateModel.label != null ? gBleStateModel.label : "", bUploaded? 1 : 0
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the row for the record's day start using the caller's database. The 28 values
     * follow replaceDayTotalSql; activityCount goes into the acttype column, and the time and two
     * calorie fields are cast to int.
     */
    public void saveDayTotal(SQLiteDatabase database, DailyHealthData dayTotal) {
        if (dayTotal == null || !isDbConfigured()) {
            return;
        }

        Logger.debug(TAG, replaceDayTotalSql);

        executeSql(database, replaceDayTotalSql,
                new Object[]{(int) dayTotal.beginTime,
                        dayTotal.caloriesTotal,
                        dayTotal.distanceTotal, dayTotal.heartRate,
                        dayTotal.rstepTotal, dayTotal.wstepTotal,
                        dayTotal.stepTotal, dayTotal.sleepTotal, dayTotal.skinTemperature,
                        dayTotal.wakeupTimes, dayTotal.sleepEfficiency,
                        (int) dayTotal.caloriesSport, (int) dayTotal.caloriesMetabolism,
                        dayTotal.sportsTimeTotal, dayTotal.activityCount,
                        dayTotal.uvIndex, dayTotal.bpLow,
                        dayTotal.bpHigh, dayTotal.bpHeartRate,
                        dayTotal.bpTime, dayTotal.bpCount,
                        dayTotal.weight, dayTotal.bodyFat,
                        dayTotal.isManual, dayTotal.bsTime,
                        dayTotal.bsCount, dayTotal.clingId,
                        dayTotal.wristTemperature
        });
    }

    /**
     * Adds an integer column with a default. An error such as a duplicate column name is swallowed
     * by executeSql, so callers check columnExists first.
     */
    public void addIntColumnWithDefault(SQLiteDatabase db, String strTable, String strColumn, int nDefault) {
        String strSql = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s integer DEFAULT %d;", strTable, strColumn, nDefault);
        executeWithoutArgs(db, strSql);
    }

    /**
     * Removes every reminder at the record's hour and minute; no other field is matched.
     */
    public void deleteReminder(PERIPHERAL_USER_REMINDER_CONTEXT reminderData) {

        SQLiteDatabase db;

        if (reminderData == null || !isDbConfigured()) {
            return;
        }

        db = getWritableDatabase();
        String sql = String.format(Locale.US, "DELETE FROM %s WHERE hour = %d AND minute = %d", reminderTable, reminderData.hour, reminderData.minute);
        executeWithoutArgs(db, sql);
    }

    /**
     * Deletes by the sport table's key, start time plus type. It calls execSQL directly, so SQL
     * errors reach the caller.
     */
    public void deleteSport(ActivitySummary activitySummary) {
        SQLiteDatabase db;

        if (activitySummary == null || !isDbConfigured()) {
            return;
        }
        db = getWritableDatabase();
        Logger.debug(TAG, "delete bubble: %s, %s", AppUtils.getSportName(activitySummary.sportType), DateUtil.formatClock(activitySummary.startTime));
        String sql = String.format(Locale.US, "DELETE FROM %s WHERE startTime = %d AND sporttype = %d;", ClingDatabase.sportTable, activitySummary.startTime, activitySummary.sportType);
        db.execSQL(sql);
    }

    /**
     * Replaces the contact row with the same id; onOff is stored as 1 or 0.
     */
    public void saveContact(Contact contact) {
        SQLiteDatabase db;
        if (contact == null || !isDbConfigured()) {
            return;
        }
        db = getReadableDatabase();
        executeSql(db, replaceContactSql,
                new Object[]{contact.id,
                        contact.avatar,
                        contact.number,
                        contact.related,
                        contact.name,
                        contact.comment,
                        contact.onOff ? 1 : 0
        });
    }

    /**
     * Stored under the day begin of time, so a second save on the same day replaces the first.
     * temperatureDetail.tempBins needs at least 11 entries, in the order of the TLt27H..TGt38H
     * columns. Times at or below 1388505600 are ignored.
     */
    public void saveHealthIndex(HealthIndexModel healthIndexModel) {
        if (healthIndexModel == null || healthIndexModel.time <= 1388505600L || !isDbConfigured()) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        long lTimeDayBegin = DateUtil.getDayBeginTime(healthIndexModel.time);
        // heartRateDetail, temperatureDetail, sleepDetail, speedDetail and cycleDetail are all
        // dereferenced, so each must be non-null. The 47 values follow the column list of
        // replaceHealthIndexSql, with the three cycle fields going into CM, CS and CSG.
        executeSql(db, replaceHealthIndexSql, new Object[]{
                lTimeDayBegin,
                healthIndexModel.level,
                healthIndexModel.gender,
                healthIndexModel.age,
                healthIndexModel.healthIndex,
                healthIndexModel.heartRate,
                healthIndexModel.heartRateDetail.sportHrIndex,
                healthIndexModel.heartRateDetail.restingHr,
                healthIndexModel.heartRateDetail.restingHrIndex,
                healthIndexModel.heartRateDetail.restingHrGrade,
                healthIndexModel.heartRateDetail.fatBurnHr,
                healthIndexModel.heartRateDetail.fatBurnHrIndex,
                healthIndexModel.heartRateDetail.fatBurnHrGrade,
                healthIndexModel.heartRateDetail.baseHr,
                healthIndexModel.heartRateDetail.baseHrIndex,
                healthIndexModel.heartRateDetail.baseHrGrade,
                healthIndexModel.heartRateDetail.sleepHr,
                healthIndexModel.heartRateDetail.sleepHrIndex,
                healthIndexModel.heartRateDetail.sleepHrGrade,
                healthIndexModel.heartRateDetail.maxHr,
                healthIndexModel.heartRateDetail.maxHrIndex,
                healthIndexModel.heartRateDetail.maxHrGrade,
                healthIndexModel.temperature,
                healthIndexModel.temperatureDetail.averageTemp,
                healthIndexModel.temperatureDetail.tempBins[0],
                healthIndexModel.temperatureDetail.tempBins[1],
                healthIndexModel.temperatureDetail.tempBins[2],
                healthIndexModel.temperatureDetail.tempBins[3],
                healthIndexModel.temperatureDetail.tempBins[4],
                healthIndexModel.temperatureDetail.tempBins[5],
                healthIndexModel.temperatureDetail.tempBins[6],
                healthIndexModel.temperatureDetail.tempBins[7],
                healthIndexModel.temperatureDetail.tempBins[8],
                healthIndexModel.temperatureDetail.tempBins[9],
                healthIndexModel.temperatureDetail.tempBins[10],
                healthIndexModel.sleep,
                healthIndexModel.sleepDetail.sleepTime,
                healthIndexModel.sleepDetail.sleepGoal,
                healthIndexModel.sleepDetail.lightSleep,
                healthIndexModel.sleepDetail.deepSleep,
                healthIndexModel.steps,
                healthIndexModel.speedDetail.speedPace,
                healthIndexModel.speedDetail.speedPaceGoal,
                healthIndexModel.calories,
                healthIndexModel.cycleDetail.cycleMode,
                healthIndexModel.cycleDetail.cycleStatus,
                healthIndexModel.cycleDetail.cycleStage
        });
    }

    /**
     * Passes the caller's array straight to replaceTrailSql, so it must hold 17 values in the
     * order nGpsId through nGOGPSBreathState. The trail is keyed by nGpsId.
     */
    public void saveRawValues(Object[] oValues) {

        if (oValues == null || !isDbConfigured()) {
            return;
        }

        SQLiteDatabase db = getReadableDatabase();
        executeSql(db, ClingDatabase.replaceTrailSql, oValues);
    }

    /**
     * Replaces the row for the record's day start. It returns true without writing for a null
     * record, a time at or below 1388505600 or an unconfigured helper, so only an SQL failure
     * yields false.
     */
    public boolean saveHealthIndexList(SQLiteDatabase db, TimedLevel healthlist) {
        boolean ret = true;
        if (healthlist != null && healthlist.time > 1388505600L && isDbConfigured()) {
            long lTimeDayBegin = DateUtil.getDayBeginTime(healthlist.time);
            ret = executeSql(db, replaceHealthIndexListSql, new Object[]{lTimeDayBegin, healthlist.level, healthlist.index});
        }
        return ret;
    }

    /**
     * Looks the trimmed name up in sqlite_master with a bound parameter. It returns false for a
     * null name or any error.
     */
    public boolean tableExists(SQLiteDatabase db, String tableName) {
        boolean ret = false;
        Logger.debug(TAG, "check table existing for (%s)", tableName);
        if (tableName == null) {
            return false;
        }
        try {
            Cursor cursor = db.rawQuery("select count(*) as c from sqlite_master where type ='table' and name = ?",
                    new String[]{tableName.trim()});
            if (cursor != null) {
                if (cursor.moveToNext() && cursor.getInt(0) > 0) {
                    ret = true;
                }
                cursor.close();
            }
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * A SELECT with LIMIT 0 returns no rows but still carries the table's column names, which
     * getColumnIndex can search. Any error, including a missing table, gives false.
     */
    public boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        boolean ret = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            if (cursor != null && cursor.getColumnIndex(columnName) != -1) {
                ret = true;
            }
        } catch (Exception ex) {
            Logger.error(TAG, "checkColumnExists1..." + ex.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Saves without the sleep columns while holding the minute-data lock, then wakes one thread
     * waiting on that lock. The lock object is the interned string literal, so any code
     * synchronizing on the same literal shares it.
     */
    public boolean saveMinuteDataNoSleep(ArrayList<MinuteData> minuteDataList) {
        boolean ret = false;
        synchronized (minDataLockName) {
            ret = saveMinuteDataList(minuteDataList, false, true);
            minDataLockName.notify();
        }
        return ret;
    }

    /**
     * Full-row or sleep-only save without the minute-data lock; saveMinuteDataNoFlag and
     * saveSleepMinuteData add the locking.
     */
    public boolean saveMinuteDataList(ArrayList<MinuteData> minuteDataList, boolean bSaveSleep) {
        return saveMinuteDataList(minuteDataList, bSaveSleep, false);
    }

    /**
     * Saves each record through saveMinuteData in grouped transactions. It returns false if any
     * record failed, but each batch is still committed because individual SQL errors are already
     * caught.
     */
    public boolean saveMinuteDataList(ArrayList<MinuteData> minuteDataList, boolean bSaveSleep, boolean bNoSleep) {
        boolean ret = true;
        if (minuteDataList != null && minuteDataList.size() > 0) {
            SQLiteDatabase db = getWritableDatabase();
            // write in transactions of at most 2000 rows
            int nBatchCount = minuteDataList.size() / 2000 + 1;
            // For 4500 records this gives 4500 / 2000 + 1 = 3 batches covering indexes 0–1999,
            // 2000–3999 and 4000–4499. For exactly 2000 records the second batch breaks at once
            // and commits an empty transaction.
            for (int nBatch = 0; nBatch < nBatchCount; nBatch++) {
                db.beginTransaction();
                try {
                    for (int nIndex = 0; nIndex < 2000; nIndex++) {
                        int nPos = nBatch * 2000 + nIndex;
                        if (nPos >= minuteDataList.size()) {
                            break;
                        }
                        if (!saveMinuteData(db, minuteDataList.get(nPos), bSaveSleep, bNoSleep)) {
                            ret = false;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    // Clearing the shared previous minute after each batch means a bad timestamp
                    // at the start of the next batch is dropped rather than placed after a minute
                    // from the earlier batch.
                    lastMinuteTimestamp = 0;
                }
            }
        }
        return ret;
    }

    /**
     * Replaces the shared singleton; later getInstance calls return the new helper, while this
     * object stays usable by whoever holds it.
     */
    public void resetInstance() {
        ClingDatabaseHolder.resetDatabase();
    }

    /**
     * Assigns the server GPS id to every point of the trail whose localid is the given start time.
     */
    public void updateGpsIdForLocalId(int nGpsId, long lStartTime) {
        SQLiteDatabase db;
        String strTemp;
        Logger.debug(TAG, "updateGPSInfoWithGPSID entered.");
        if (isDbConfigured()) {
            try {
                db = getWritableDatabase();
                strTemp = String.format(Locale.US, "UPDATE %s set gpsid = %d where localid = %d;", gpsTable, nGpsId, lStartTime);
                executeWithoutArgs(db, strTemp);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        Logger.debug(TAG, "updateGPSInfoWithGPSID exit.");
    }

    /**
     * Overwrites the point stored at this timestamp, converted to milliseconds when below
     * 138850560000. The match is on timestamp alone, so a point of another trail at the same
     * instant would also be rewritten. Bad timestamps take the next fallback value, as on the
     * insert path.
     */
    public void updateGpsPoint(SQLiteDatabase _db, int nGpsId, long lLocalID, LocationPoint gpsPoint) {
        if (gpsPoint == null || !isDbConfigured()) {
            return;
        }

        // invalid timestamps get a running fallback value
        if (gpsPoint.timestamp < 1388505600L) {
            gpsPoint.timestamp = fallbackTimestamp;
            fallbackTimestamp = fallbackTimestamp + 1;
        }

        long lTime = gpsPoint.timestamp;
        if (lTime < 138850560000L) {
            //convert sec to msec
            lTime = lTime * 1000;
        }

        if (!executeSql(_db, "Update " + gpsTable + " set " +
                        "gpsid=?, localid=?, lng=?, lat=?,dis=?,isTracking=?,gpstype=?,gogpsup_heartrate=?,gogpsup_secondindex=?" +
                        " where timestamp=?",
                new Object[]{nGpsId,
                        lLocalID,
                        gpsPoint.longitude,
                        gpsPoint.latitude,
                        gpsPoint.distance,
                        gpsPoint.isTracking ? 1 : 0,
                        gpsPoint.gpsType,
                        gpsPoint.heartRate,
                        gpsPoint.secondIndex,
                        lTime
                }
        )) {
            Logger.warn(TAG, "saveGPSInfoWithModel FAILED");
        }
    }

    /**
     * Finds the most recent minute whose high and low blood pressure both lie in 1–255. By default
     * the search covers the nHistoryRange seconds before the latest stored minute; with bDayBegin
     * it covers today's start up to now. The array holds {high, low}, or {0, 0} when nothing is
     * found.
     */
    public int[] getBloodPressureRange(int nHistoryRange, boolean bDayBegin) {
        int[] ret = new int[2];
        long lTime = getLastMinuteTimestamp();
        long lCurrentTime;
        if (lTime <= 1388505600L || !isDbConfigured()) {
            return ret;
        }
        String sql;

        try {

            SQLiteDatabase db = getReadableDatabase();
            long lBeginTime;

            lBeginTime = lTime - nHistoryRange;
            lCurrentTime = lTime;

            // Switching to the day window ignores nHistoryRange entirely.
            if (bDayBegin) {
                lTime = DateUtil.getDayBeginNow();
                lBeginTime = lTime;
                lCurrentTime = DateUtil.currentTimeSeconds();
            }

            sql = String.format(Locale.US, "SELECT * FROM %s where minuteTimeStamp > %d And minuteTimeStamp <= %d And bphp >0 And bphp <=255 And bplp >0 And bplp <=255 Order By minuteTimeStamp Desc Limit 1;",
                    ClingDatabase.minuteTable,
                    lBeginTime,
                    lCurrentTime);

            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret[0] = cursor.getInt(cursor.getColumnIndex("bphp"));
                    ret[1] = cursor.getInt(cursor.getColumnIndex("bplp"));
                }

                cursor.close();
            }


        } catch (Exception ex) {
        } finally {
        }


        return ret;
    }

    /**
     * Returns the highest voc value in the window ending at the latest stored minute. nMinute is
     * subtracted directly as seconds, so nMinute 600 covers the 600 seconds before that minute. It
     * returns 0 when there is no valid stored minute.
     */
    public int getMaxVocSince(int nMinute) {
        long lTime = getLastMinuteTimestamp();
        int ret = 0;
        if (lTime <= 1388505600L || !isDbConfigured()) {
            return ret;
        }

        try {
            SQLiteDatabase db = getReadableDatabase();

            //voc
            String sql = String.format(Locale.US, "SELECT voc FROM %s where minuteTimeStamp > %d And minuteTimeStamp <= %d Order By voc Desc Limit 1;",
                    ClingDatabase.minuteTable,
                    lTime - nMinute,
                    lTime);
            Cursor cursor = db.rawQuery(sql, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = cursor.getInt(0);
                }
                cursor.close();
            }

        } catch (Exception ex) {
        } finally {
        }


        return ret;
    }

    /**
     * Counts minutes in [lBegin, lEnd] whose skinTemperature is at least the low bound and below
     * the high bound and whose walk plus run steps are under 50. It returns the count times 60;
     * for example, 30 minutes give 1800.
     */
    public long getSkinTempRangeDuration(long lBegin, long lEnd, double temperatureLow, double temperatureHigh) {
        long ret = 0;

        if (!isDbConfigured()) {
            return ret;
        }
        try {
            SQLiteDatabase db = getReadableDatabase();
            String strTempHighLimit = String.format(Locale.US, "%f", temperatureHigh);
            String strTempLowLimit = String.format(Locale.US, "%f", temperatureLow);
            String sql = String.format(Locale.US, "SELECT COUNT(*) FROM %s WHERE (minuteTimeStamp BETWEEN ? AND ?) AND (skinTemperature >= %s AND skinTemperature < %s) AND (wSteps + rSteps < 50);",
                    ClingDatabase.minuteTable, strTempLowLimit, strTempHighLimit);

            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(lBegin), String.valueOf(lEnd)});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = 60 * cursor.getInt(0);
                }
                cursor.close();
            }

        } catch (Exception ex) {
        } finally {
        }
        return ret;
    }


    /**
     * Returns the stored totals for the single day containing lTime, matched exactly on its day
     * start, or null. The day key is unique, so at most one row is read.
     */
    public synchronized DailyHealthData getDayTotalStrict(long lTime) {
        DailyHealthData dayTotal = null;

        if (!isDbConfigured()) {
            return dayTotal;
        }
        try {
            SQLiteDatabase db = getReadableDatabase();
            long lDay = DateUtil.getDayBeginTime(lTime);
            String sql = String.format(Locale.US, "SELECT * FROM %s WHERE daybeginTime = ?;", ClingDatabase.dayTotalTable);
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(lDay)});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {

                        DailyHealthData dayTotalTemp = new DailyHealthData(cursor.getInt(cursor.getColumnIndex("daybeginTime")),
                                cursor.getInt(cursor.getColumnIndex("caloriesTotal")),
                                cursor.getInt(cursor.getColumnIndex("distanceTotal")),
                                cursor.getInt(cursor.getColumnIndex("heartRate")),
                                cursor.getInt(cursor.getColumnIndex("rstepTotal")),
                                cursor.getInt(cursor.getColumnIndex("sleepTotal")),
                                cursor.getInt(cursor.getColumnIndex("wstepTotal")),
                                cursor.getInt(cursor.getColumnIndex("stepTotal")),
                                cursor.getFloat(cursor.getColumnIndex("skinTemperature")),
                                cursor.getInt(cursor.getColumnIndex("wakeupTimes")),
                                cursor.getInt(cursor.getColumnIndex("sleepEfficent")),
                                cursor.getInt(cursor.getColumnIndex("caloriesSport")),
                                cursor.getInt(cursor.getColumnIndex("caloriesMetablism")),
                                cursor.getInt(cursor.getColumnIndex("sportsTimeTotal")),
                                cursor.getInt(cursor.getColumnIndex("acttype")),
                                cursor.getInt(cursor.getColumnIndex("uv")),
                                cursor.getInt(cursor.getColumnIndex("bplp")),
                                cursor.getInt(cursor.getColumnIndex("bphp")),
                                cursor.getInt(cursor.getColumnIndex("bphr")),
                                cursor.getLong(cursor.getColumnIndex("bptime")),
                                cursor.getInt(cursor.getColumnIndex("bpcount")),
                                cursor.getDouble(cursor.getColumnIndex("bsweight")),
                                cursor.getDouble(cursor.getColumnIndex("bsbodyfat")),
                                cursor.getInt(cursor.getColumnIndex("bsismanual")),
                                cursor.getLong(cursor.getColumnIndex("bstime")),
                                cursor.getInt(cursor.getColumnIndex("bscount")),
                                cursor.getString(cursor.getColumnIndex("clingid")),
                                cursor.getDouble(cursor.getColumnIndex("bodytemp"))
                        );
                        dayTotal = dayTotalTemp;
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception ex) {
        } finally {
        }
        return dayTotal;
    }

    /**
     * Returns minutes in [lBegin, lEnd], with the end capped at now, skipping future rows and rows
     * at or below 1388505600. Missing minutes are filled with empty MinuteData objects so the list
     * runs minute by minute. The query has no ORDER BY, so the gap filling assumes rows come back
     * in key order.
     */
    public ArrayList<MinuteData> getMinuteDataRange(long lBegin, long lEnd, boolean bIncludeSleep) {
        ArrayList<MinuteData> minuteDataList = new ArrayList<MinuteData>();

        if (!isDbConfigured()) {
            return minuteDataList;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String strBeginTime = String.valueOf(lBegin);
            long lCurrentTime = DateUtil.currentTimeSeconds();
            if (lEnd > lCurrentTime) {
                lEnd = lCurrentTime;
            }
            String strEndTime = String.valueOf(lEnd);
            String sql = String.format(Locale.US, "SELECT * FROM %s WHERE  minuteTimeStamp BETWEEN ? AND ?;", ClingDatabase.minuteTable);

            cursor = db.rawQuery(sql, new String[]{strBeginTime, strEndTime});
            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    // Starting 40 seconds before lBegin lets a first row at lBegin itself pass
                    // without a filler, because 40 is within the 90-second gap limit.
                    long lLastMinute = lBegin - 40;
                    do {
                        long lTimestamp = cursor.getLong(cursor.getColumnIndex("minuteTimeStamp"));

                        if (lTimestamp >= DateUtil.currentTimeSeconds() || lTimestamp <= 1388505600L) {
                            continue;
                        }
                        // Floored to the minute so that two rows inside the same minute compare
                        // equal and the second is skipped below.
                        lTimestamp = (lTimestamp / 60L) * 60;
                        // fill gaps with empty minute records
                        while ((lTimestamp - lLastMinute) > 90) {
                            // Adds one filler per missing minute after lLastMinute. For
                            // lLastMinute 6000 and a row at 6240, ((6240 + 30) - 6000) / 60 - 1 =
                            // 3, giving fillers at 6060, 6120 and 6180. The loop body runs at most
                            // once because of the break.
                            for (int nIndex = 0; nIndex < (((lTimestamp + 30) - lLastMinute) / 60) - 1; nIndex++) {
                                MinuteData minData = new MinuteData();
                                minData.timestamp = lLastMinute + (nIndex + 1) * 60;
                                minuteDataList.add(minData);
                            }
                            break;
                        }
                        if (lLastMinute == lTimestamp) {
                            continue;
                        }
                        lLastMinute = lTimestamp;
                        MinuteData minuteData = null;
                        // The sleep variant fills only sleep, step, heart-rate and activity fields
                        // and keeps the stored, unrounded timestamp; the default variant maps
                        // every column with the rounded one.
                        if (bIncludeSleep) {
                            minuteData = new MinuteData();
                            minuteData.sleepState = cursor.getInt(cursor.getColumnIndex("sleepState"));
                            minuteData.sleepSeconds = cursor.getInt(cursor.getColumnIndex("sleepSecond"));
                            minuteData.timestamp = cursor.getLong(cursor.getColumnIndex("minuteTimeStamp"));

                            minuteData.walkSteps = cursor.getInt(cursor.getColumnIndex("wSteps"));
                            minuteData.runSteps = cursor.getInt(cursor.getColumnIndex("rSteps"));
                            minuteData.heartRate = cursor.getInt(cursor.getColumnIndex("heartRate"));
                            minuteData.activityData = cursor.getInt(cursor.getColumnIndex("activitydata"));
                            minuteData.activityType = cursor.getInt(cursor.getColumnIndex("acttype"));
                        } else {
                            minuteData = toMinuteData(cursor, lTimestamp);
                        }

                        if (minuteData != null) {
                            minuteDataList.add(minuteData);
                        }
                    } while (cursor.moveToNext());
                }
            }

        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return minuteDataList;
    }

    /**
     * Returns the trail's points in ascending time order, with timestamps converted to seconds by
     * cursorToGps. A local id of 0 or less gives an empty list.
     */
    public ArrayList<LocationPoint> getGpsPointsByLocalId(SQLiteDatabase _db, long lLocalId) {
        ArrayList<LocationPoint> gpsPoints = new ArrayList<LocationPoint>();
        Cursor cursor = null;
        if (lLocalId <= 0 || !isDbConfigured()) {
            return gpsPoints;
        }
        try {
            String strSQL = String.format(Locale.US, "SELECT * FROM %s WHERE localid = %d ORDER BY timestamp ASC;", ClingDatabase.gpsTable, lLocalId);
            cursor = _db.rawQuery(strSQL, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        LocationPoint currentPoint = cursorToGps(cursor);
                        // With AppUtils.strictTimeFilter on, points at or below 1388505600 or in
                        // the future are left out; with it off, every point is kept.
                        if (!AppUtils.strictTimeFilter || (currentPoint.timestamp > 1388505600L && currentPoint.timestamp <= DateUtil.currentTimeSeconds())) {
                            gpsPoints.add(currentPoint);
                        }

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return gpsPoints;
    }

    /**
     * Without bOClockAlarm, the result is enabled reminders that are not o'clock alarms. With it,
     * the result is every o'clock alarm plus every enabled reminder. The result is sorted by time
     * of day, and null when nothing matches.
     */
    public ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT> getActiveReminders(boolean bOClockAlarm) {
        ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT> reminderlist = null;

        if (!isDbConfigured()) {
            return reminderlist;
        }

        try {
            Cursor cursor = getReadableDatabase().rawQuery(
                    !bOClockAlarm ?
                            String.format(Locale.US, "SELECT * FROM %s where isoclock <= 0 AND isEnable > 0 Order By hour ASC, minute ASC;", reminderTable)
                            :
                            String.format(Locale.US, "SELECT * FROM %s where isoclock > 0 OR isEnable > 0 Order By hour ASC, minute ASC;", reminderTable)
                    , null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        PERIPHERAL_USER_REMINDER_CONTEXT reminder = cursorToReminder(cursor);
                        if (reminder != null) {
                            if (reminderlist == null) {
                                reminderlist = new ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT>();
                            }

                            reminderlist.add(reminder);
                            Logger.debug(TAG, "REMINDER: getAllReminders: " + reminder.toString());
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return reminderlist;
    }

    /**
     * Returns sport records whose end time lies in [startTime, endTime]. The TreeSet orders the
     * records and drops those that ActivitySummary's own comparison treats as equal.
     */
    public TreeSet<ActivitySummary> getSportsInRange(long startTime, long endTime) {
        TreeSet<ActivitySummary> activityList = new TreeSet<ActivitySummary>();

        if (!isDbConfigured()) {
            return activityList;
        }
        SQLiteDatabase database = getReadableDatabase();
        String strStartTime = String.valueOf(startTime);
        String strEndTime = String.valueOf(endTime);
        String sql = String.format(Locale.US, "SELECT * FROM %s WHERE endTime BETWEEN ? AND ?;", ClingDatabase.sportTable);

        Cursor cursor = null;

        try {
            // The transaction wraps only the query call; rows are read after it is marked
            // successful and before it ends in the finally block.
            database.beginTransaction();
            cursor = database.rawQuery(sql, new String[]{strStartTime, strEndTime});
            database.setTransactionSuccessful();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ActivitySummary activity = cursorToSportRecord(cursor);
                        activityList.add(activity);
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
        } catch (Exception ex) {
        } finally {
            database.endTransaction();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return activityList;
    }

    /**
     * Closes the helper's open database; the next get call on this helper reopens it.
     */
    public void closeDatabase() {
        close();
    }

    /**
     * Replaces the record keyed by start time and type. Times, calories, sleep time and distance
     * are cast to int before binding, in the column order of replaceSportSql.
     */
    public void updateSport(ActivitySummary activitySummary) {
        SQLiteDatabase db;
        if (activitySummary == null || !isDbConfigured()) {
            return;
        }

        db = getWritableDatabase();
        //save sport
        executeSql(db, replaceSportSql, new Object[]{(int) activitySummary.startTime,
                (int) activitySummary.endTime,
                activitySummary.sportType,
                activitySummary.totalWSteps,
                activitySummary.totalRSteps,
                activitySummary.totalSteps,
                activitySummary.wakeUpTimes,
                (int) activitySummary.totalCalories,
                activitySummary.avgSkinTemperature,
                (int) activitySummary.totalSleepTime,
                (int) activitySummary.totalDistance,
                activitySummary.comment,
                activitySummary.uvIndex,
                activitySummary.avgHeartRate,
                activitySummary.gpsId,
                activitySummary.trailType
        });
    }

    /**
     * Merges each incoming record with the stored row at the same timestamp, then saves all of
     * them in one transaction with the uploaded flag set to immediately.
     */
    public void saveBleStates(ArrayList<LocationRecord> gBleStateModels, boolean immediately) {
        if (gBleStateModels == null || gBleStateModels.size() <= 0) {
            return;
        }
        ArrayList<LocationRecord> bleStates = new ArrayList<LocationRecord>();
        for (LocationRecord gBleStateModel : gBleStateModels) {
            LocationRecord bleState = getBleStateByTimestamp(gBleStateModel.timestamp);
            if (bleState != null) {
                // An existing row keeps its own fields except as listed: durationServer always
                // comes from the incoming record, and address and userId are filled only when
                // missing, with userId falling back to the session setting value.
                bleState.durationServer = gBleStateModel.durationServer;
                if (bleState.address == null) {
                    bleState.address = gBleStateModel.address;
                }
                if (bleState.userId <= 0) {
                    bleState.userId = gBleStateModel.userId > 0 ? gBleStateModel.userId : SessionState.getInstance().getSettingValue();
                }
                // Duration is taken from the incoming record unless that record is loaded and not
                // longer. For example, stored 300 with a loaded incoming 200 keeps 300, while an
                // incoming 500 gives 500.
                if (!gBleStateModel.loaded || bleState.duration < gBleStateModel.duration) {
                    bleState.duration = gBleStateModel.duration;
                }
                gBleStateModel = bleState;
            }
            bleStates.add(gBleStateModel);
        }
        // Lookups above use the readable database before this handle is opened, so all reads
        // finish before the write transaction starts.
        SQLiteDatabase database = getWritableDatabase();
        if (database == null) {
            return;
        }
        try {
            database.beginTransaction();
            for (LocationRecord gBleStateModel : bleStates) {
                saveBleStateWithFlag(database, gBleStateModel, immediately);
            }
            database.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Gives the trail starting at lStartTime the server GPS id and sets bGPSUploadFlag to 1, which
     * markGpsUploaded requires later. It returns false when the statement fails, for example when
     * another trail already uses that id as its key.
     */
    public boolean updateTrailGpsId(long lStartTime, int nGpsId) {
        boolean ret = false;
        Logger.debug(TAG, "updateTrailRecordWithGPSID entered.");
        if (!isDbConfigured()) {
            return ret;
        }
        try {
            SQLiteDatabase db = getWritableDatabase();
            String strTemp = String.format(Locale.US, "UPDATE %s set nGpsId = %d, bGPSUploadFlag = %d where lStartTime = %d;", ClingDatabase.trailRecordTable, nGpsId, 1, lStartTime);
            ret = executeWithoutArgs(db, strTemp);
        } catch (SQLException ex) {
            boolean bConstraint = ex instanceof SQLiteConstraintException;
        }

        return ret;
    }

    /**
     * Full-row minute save under the minute-data lock, waking one waiter when done.
     */
    public boolean saveMinuteDataNoFlag(ArrayList<MinuteData> minuteDataList) {
        boolean ret = false;
        synchronized (minDataLockName) {
            ret = saveMinuteDataList(minuteDataList, false);
            minDataLockName.notify();
        }
        return ret;
    }

    /**
     * Number of stored minutes from the day start of lDay through 86399 seconds later.
     */
    public int countMinutesOfDay(long lDay) {
        long lBeginTime = DateUtil.getDayBeginTime(lDay);
        return countMinutesBetween(lBeginTime, lBeginTime + 24 * 3600 - 1);
    }

    /**
     * Sums the period column over connection rows with timestamps in [lBegin, lEnd]. bConnected
     * selects rows whose connected value is nonzero, otherwise rows where it is 0.
     */
    public long sumPeriodByConnection(long lBegin, long lEnd, boolean bConnected) {
        long ret = 0;

        if (!isDbConfigured()) {
            return ret;
        }

        String strFlag = "=";

        if (bConnected) {
            strFlag = "<>";
        }

        String sql = String.format(Locale.US, "SELECT SUM(period) FROM %s WHERE connected %s 0 AND timestamp BETWEEN %d AND %d;", ClingDatabase.bleStateTable, strFlag, lBegin, lEnd);


        try {
            SQLiteDatabase database = getReadableDatabase();
            if (database != null) {
                Cursor cursor = database.rawQuery(sql, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        ret = cursor.getLong(cursor.getColumnIndex("SUM(period)"));
                    }
                    cursor.close();
                }
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns an open cursor the caller must close. A start time above 1388505600 selects by start
     * time; anything else selects by GPS id. It returns null when unconfigured or on error.
     */
    public Cursor queryTrailRecord(long lStartTime, int nGpsId) {
        Cursor cursor = null;
        if (!isDbConfigured()) {
            return cursor;
        }
        try {
            SQLiteDatabase db = getReadableDatabase();

            if (lStartTime > 1388505600L) {
                String sql = String.format(Locale.US, "SELECT * FROM %s WHERE lStartTime = %d;", ClingDatabase.trailRecordTable, lStartTime);
                cursor = db.rawQuery(sql, null);
            } else {
                String sql = String.format(Locale.US, "SELECT * FROM %s WHERE nGpsId = %d;", ClingDatabase.trailRecordTable, nGpsId);
                cursor = db.rawQuery(sql, null);
            }
        } catch (Exception ex) {
        }
        return cursor;
    }

    /**
     * Returns up to nCnt connection rows not yet uploaded, oldest first, or null when there are
     * none or the database cannot be opened.
     */
    public ArrayList<LocationRecord> getUnuploadedBleStates(int nCnt) {
        ArrayList<LocationRecord> gBleStateModels = null;
        if (!isDbConfigured()) {
            return gBleStateModels;
        }
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            return gBleStateModels;
        }
        String strSQL = String.format(Locale.US, "SELECT * FROM %s where uploaded = 0 Order By timestamp Limit %d;", ClingDatabase.bleStateTable, nCnt);
        try {
            Cursor cursor = db.rawQuery(strSQL, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    gBleStateModels = new ArrayList<LocationRecord>();
                    do {
                        gBleStateModels.add(cursorToBleState(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return gBleStateModels;
    }

    /**
     * Returns the stored day totals in [lBegin, lEnd] as a sorted set, or null when there are
     * none. Each begin time is shifted by DateUtil.getOffsetFromUtc8(), unlike getDayTotalStrict,
     * which keeps the stored value.
     */
    public synchronized TreeSet<DailyHealthData> getDayTotalsInRange(long lBegin, long lEnd) {
        TreeSet<DailyHealthData> dayTotalsList = null;

        Logger.debug(TAG, ClingDatabase.dayTotalTable);
        if (!isDbConfigured()) {
            return dayTotalsList;
        }
        try {
            SQLiteDatabase db = getReadableDatabase();
            String strTimeBegin = String.valueOf(lBegin);
            String strEndTime = String.valueOf(lEnd);
            String sql = String.format(Locale.US, "SELECT * FROM %s WHERE daybeginTime BETWEEN ? AND ?;", ClingDatabase.dayTotalTable);
            Cursor cursor = db.rawQuery(sql, new String[]{strTimeBegin, strEndTime});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {

                        DailyHealthData dayTotal = new DailyHealthData(cursor.getInt(cursor.getColumnIndex("daybeginTime")) - DateUtil.getOffsetFromUtc8(),
                                cursor.getInt(cursor.getColumnIndex("caloriesTotal")),
                                cursor.getInt(cursor.getColumnIndex("distanceTotal")),
                                cursor.getInt(cursor.getColumnIndex("heartRate")),
                                cursor.getInt(cursor.getColumnIndex("rstepTotal")),
                                cursor.getInt(cursor.getColumnIndex("sleepTotal")),
                                cursor.getInt(cursor.getColumnIndex("wstepTotal")),
                                cursor.getInt(cursor.getColumnIndex("stepTotal")),
                                cursor.getFloat(cursor.getColumnIndex("skinTemperature")),
                                cursor.getInt(cursor.getColumnIndex("wakeupTimes")),
                                cursor.getInt(cursor.getColumnIndex("sleepEfficent")),
                                cursor.getInt(cursor.getColumnIndex("caloriesSport")),
                                cursor.getInt(cursor.getColumnIndex("caloriesMetablism")),
                                cursor.getInt(cursor.getColumnIndex("sportsTimeTotal")),
                                cursor.getInt(cursor.getColumnIndex("acttype")),
                                cursor.getInt(cursor.getColumnIndex("uv")),
                                cursor.getInt(cursor.getColumnIndex("bplp")),
                                cursor.getInt(cursor.getColumnIndex("bphp")),
                                cursor.getInt(cursor.getColumnIndex("bphr")),
                                cursor.getLong(cursor.getColumnIndex("bptime")),
                                cursor.getInt(cursor.getColumnIndex("bpcount")),
                                cursor.getDouble(cursor.getColumnIndex("bsweight")),
                                cursor.getDouble(cursor.getColumnIndex("bsbodyfat")),
                                cursor.getInt(cursor.getColumnIndex("bsismanual")),
                                cursor.getLong(cursor.getColumnIndex("bstime")),
                                cursor.getInt(cursor.getColumnIndex("bscount")),
                                cursor.getString(cursor.getColumnIndex("clingid")),
                                cursor.getDouble(cursor.getColumnIndex("bodytemp"))
                        );

                        if (dayTotalsList == null) {
                            dayTotalsList = new TreeSet<DailyHealthData>();
                        }
                        dayTotalsList.add(dayTotal);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception ex) {
        } finally {
        }

        return dayTotalsList;
    }

    /**
     * Adds a Long column defaulting to 0; errors are swallowed by executeSql.
     */
    public void addLongColumn(SQLiteDatabase db, String tableName, String columnName) {
        String sql = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s Long DEFAULT 0;", tableName, columnName);
        executeWithoutArgs(db, sql);
    }

    public void addFloatColumn(SQLiteDatabase db, String tableName, String columnName) {
        String sql = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s float DEFAULT 0;", tableName, columnName);
        executeWithoutArgs(db, sql);
    }

    /**
     * Updates the reminder at the same hour and minute if one exists, otherwise inserts one. The
     * reminder table has no unique constraint, so INSERT OR REPLACE never finds a conflict and
     * always adds a row, and this lookup is what prevents duplicates.
     */
    public void saveReminder(PERIPHERAL_USER_REMINDER_CONTEXT reminderData) {
        if (reminderData == null || !isDbConfigured()) {
            return;
        }

        Logger.debug(TAG, "REMINDER: addReminder: " + reminderData.toString());

        PERIPHERAL_USER_REMINDER_CONTEXT existingReminder = findReminder(reminderData.hour, reminderData.minute);
        if (existingReminder != null) {
            //update
            Logger.debug(TAG, "REMINDER: updateReminder: " + reminderData.toString());
            updateReminder(reminderData);
        } else {
            //insert new
            Logger.debug(TAG, "REMINDER: addReminder(new): " + reminderData.toString());
            SQLiteDatabase db = getWritableDatabase();
            // A null name is stored as an empty string, and the flags are stored as 1 or 0, in the
            // column order of replaceReminderSql.
            executeSql(db, ClingDatabase.replaceReminderSql, new Object[]
                    {
                            reminderData.hour,
                            reminderData.minute,
                            reminderData.name == null ? "" : reminderData.name,
                            reminderData.bRepeatDaily ? 1 : 0,
                            reminderData.isOclockAlarm ? 1 : 0,
                            reminderData.weekday,
                            reminderData.isEnable ? 1 : 0
                    });
        }
    }

    /**
     * Updates the uploaded flag for each timestamp inside one transaction. Each statement's SQL
     * error is caught inside, so the transaction commits even if some updates fail.
     */
    public void markBleUploaded(ArrayList<Long> leStampList, boolean bUploaded) {
        if (leStampList == null || leStampList.size() <= 0) {
            return;
        }
        SQLiteDatabase database = getWritableDatabase();
        try {
            database.beginTransaction();
            for (long leStamp : leStampList) {
                updateBleUploaded(database, leStamp, bUploaded);
            }
            database.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            database.endTransaction();
        }

    }

    /**
     * Sleep-only save under the minute-data lock. Rows are only updated, never inserted, and no
     * waiter is notified.
     */
    public boolean saveSleepMinuteData(ArrayList<MinuteData> minuteDataList) {
        synchronized (minDataLockName) {
            return saveMinuteDataList(minuteDataList, true);
        }
    }

    /**
     * Sums sleepSecond over minutes in [lStart, lEnd], counting only values from 0 to 60. For
     * example, 90 sleeping minutes at 60 each give 5400.
     */
    public int getSleepSecondsSum(long lStart, long lEnd) {

        int ret = 0;
        if (!isDbConfigured()) {
            return ret;
        }
        try {
            SQLiteDatabase db = getReadableDatabase();
            String strTimeBegin = String.valueOf(lStart);
            String strEndTime = String.valueOf(lEnd);
            String sql = String.format(Locale.US, "SELECT SUM(sleepSecond) FROM %s WHERE sleepSecond <= 60 And sleepSecond >= 0 AND  minuteTimeStamp BETWEEN ? AND ?;", ClingDatabase.minuteTable);
            Cursor cursor = db.rawQuery(sql, new String[]{strTimeBegin, strEndTime});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = cursor.getInt(0);
                }
                cursor.close();
            }
        } catch (Exception ex) {
        } finally {
        }
        return ret;
    }

    /**
     * Returns the newest trail of this type longer than 500 in fDistance, or null. nRunDis is
     * carried in totalSleepTime and lRunTime in wakeUpTimes, cast to int.
     */
    public ActivitySummary getLatestTrailOfType(int nTrailType) {
        ActivitySummary trail = null;
        if (!isDbConfigured()) {
            return trail;
        }
        try {
            String sql = String.format(Locale.US, "SELECT * FROM %s where nTrailType == %d and fDistance > 500 Order By lStartTime Desc Limit 1;",
                    ClingDatabase.trailRecordTable, nTrailType);
            Cursor cursor = getReadableDatabase().rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        if (trail == null) {
                            trail = new ActivitySummary();
                        }
                        trail.gpsId = cursor.getInt(cursor.getColumnIndex("nGpsId"));
                        trail.startTime = cursor.getLong(cursor.getColumnIndex("lStartTime"));
                        trail.endTime = cursor.getLong(cursor.getColumnIndex("lEndTime"));
                        trail.totalDistance = cursor.getFloat(cursor.getColumnIndex("fDistance"));
                        trail.totalCalories = cursor.getFloat(cursor.getColumnIndex("fCalories"));
                        trail.totalSleepTime = cursor.getInt(cursor.getColumnIndex("nRunDis"));
                        trail.wakeUpTimes = (int) cursor.getLong(cursor.getColumnIndex("lRunTime"));
                        trail.trailType = cursor.getInt(cursor.getColumnIndex("nTrailType"));
                        trail.weather = cursor.getInt(cursor.getColumnIndex("nWeatherType"));
                        trail.highTemp = cursor.getInt(cursor.getColumnIndex("nHighTemp"));
                        trail.lowTemp = cursor.getInt(cursor.getColumnIndex("nLowTemp"));
                        Logger.debug(TAG, "pace running type tam is: " + trail.toString());
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return trail;
    }

    /**
     * Over minutes in [lBegin, lEnd] with more than 42 combined steps, it returns the average
     * heart rate in value, the step sum in total and the minute count in timestampMs. Unlike most
     * readers here, it has no try block, so SQL errors reach the caller.
     */
    public ValueStamp getSleepSummary(long lBegin, long lEnd) {
        ValueStamp ret = null;
        if (!isDbConfigured()) {
            return ret;
        }

        SQLiteDatabase db = getReadableDatabase();
        String sql = String.format(Locale.US, "select count(*), sum(rSteps + wSteps), avg(heartRate) from %s where minuteTimestamp between %d and %d AND wSteps+rSteps>42",
                ClingDatabase.minuteTable, lBegin, lEnd);

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = new ValueStamp();
                ret.value = cursor.getInt(cursor.getColumnIndex("avg(heartRate)"));
                ret.total = cursor.getInt(cursor.getColumnIndex("sum(rSteps + wSteps)"));
                ret.timestampMs = cursor.getLong(cursor.getColumnIndex("count(*)"));

                Logger.debug(TAG, "avghr=%d, ttlstep=%d, min=%d", ret.value, ret.total, ret.timestampMs);
            }

            cursor.close();
        }


        return ret;
    }

    /**
     * Returns minutes of the activity type coded for 7 with at least minRunSteps run steps and no
     * walk steps in [lBegin, lEnd], or null when none match.
     */
    public ArrayList<MinuteData> getRunningMinutes(long lBegin, long lEnd) {
        ArrayList<MinuteData> ret = null;
        if (!isDbConfigured()) {
            return ret;
        }
        SQLiteDatabase db = getReadableDatabase();
        String strSQL = String.format(Locale.US, "SELECT * FROM %s WHERE acttype = %d AND rSteps >= %d AND wSteps = 0 AND minuteTimeStamp BETWEEN ? AND ?;",
                ClingDatabase.minuteTable, AppUtils.getActivityTypeCode(7), minRunSteps);
        try {
            Cursor cursor = db.rawQuery(strSQL, new String[]{String.valueOf(lBegin), String.valueOf(lEnd)});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (ret == null) {
                        ret = new ArrayList<MinuteData>();
                    }
                    MinuteData minData = cursorToMinuteData(cursor);
                    Logger.debug(TAG, "pace running: minData: " + minData.toString());
                    ret.add(minData);
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * Full-column variant of getMinuteDataRange.
     */
    public ArrayList<MinuteData> getMinuteDataRangeDefault(long lStartTime, long lEndTime) {
        return getMinuteDataRange(lStartTime, lEndTime, false);
    }

    /**
     * Removes every reminder, o'clock alarms included.
     */
    public void clearReminders() {
        if (!isDbConfigured()) {
            return;
        }

        String sql = String.format(Locale.US, "DELETE FROM %s", reminderTable);
        executeWithoutArgs(getWritableDatabase(), sql);
    }

    /**
     * Sums sleepSecond, counted from 0 to 60, over minutes in [lStart, lEnd] whose sleepState is
     * 2. getAvgHeartRate uses a positive result to choose its sleep-based average.
     */
    public int getDeepSleepSeconds(long lStart, long lEnd) {
        int ret = 0;
        if (!isDbConfigured()) {
            return ret;
        }
        try {
            SQLiteDatabase db = getReadableDatabase();
            String strTimeBegin = String.valueOf(lStart);
            String strEndTime = String.valueOf(lEnd);
            String sql = String.format(Locale.US, "SELECT SUM(sleepSecond) FROM %s WHERE " +
                            " sleepSecond <= 60 " +
                            " And sleepSecond >= 0 AND sleepState = 2 AND minuteTimeStamp BETWEEN " +
                            "? AND ?;",
                    ClingDatabase.minuteTable);
            Cursor cursor = db.rawQuery(sql, new String[]{strTimeBegin, strEndTime});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = cursor.getInt(0);
                }
                cursor.close();
            }

        } catch (Exception ex) {

        } finally {
        }

        return ret;
    }

    /**
     * Counts stored minutes with keys in [lTimeStart, lTimeEnd], both inclusive; it returns 0 on
     * error.
     */
    public int countMinutesBetween(long lTimeStart, long lTimeEnd) {
        int ret = 0;
        if (!isDbConfigured()) {
            return ret;
        }
        try {
            SQLiteDatabase db = getReadableDatabase();

            String strTimeBegin = String.valueOf(lTimeStart);
            String strEndTime = String.valueOf(lTimeEnd);
            String sql = String.format(Locale.US, "SELECT COUNT(*) FROM %s WHERE minuteTimeStamp BETWEEN ? AND ? ;", ClingDatabase.minuteTable);
            Cursor cursor = db.rawQuery(sql, new String[]{strTimeBegin, strEndTime});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = cursor.getInt(0);
                }
                cursor.close();
            }

        } catch (Exception ex) {
        } finally {
        }
        return ret;
    }

    /**
     * Removes only reminders whose isoclock flag is positive.
     */
    public void deleteOclockReminders() {
        if (!isDbConfigured()) {
            return;
        }

        String sql = String.format(Locale.US, "DELETE FROM %s WHERE isoclock > 0", reminderTable);
        executeWithoutArgs(getWritableDatabase(), sql);
    }

    /**
     * Counts stored day rows whose day start lies in [lBegin, lEnd].
     */
    public int countDayTotalsBetween(long lBegin, long lEnd) {
        if (!isDbConfigured()) {
            return 0;
        }
        int ret = 0;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String strTimeBegin = String.valueOf(lBegin);
            String strEndTime = String.valueOf(lEnd);
            String sql = String.format(Locale.US, "SELECT COUNT(*) FROM %s WHERE daybeginTime BETWEEN ? AND ? ;", ClingDatabase.dayTotalTable);
            Cursor cursor = db.rawQuery(sql, new String[]{strTimeBegin, strEndTime});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = cursor.getInt(0);
                }
                cursor.close();
            }

        } catch (Exception ex) {
        } finally {
        }
        return ret;
    }

    /**
     * Averages the connected time per day, counting only days with a positive sum. For daily sums
     * of 3600, 0 and 1800, the result is 5400 / 2 = 2700. If no day has a positive sum, lTotal is
     * still 0 and that is returned.
     */
    public long getAvgConnectedPeriod(long lStartTime, long lEndTime) {
        long ret = 0;
        if (!isDbConfigured()) {
            return ret;
        }
        if (lStartTime <= 1388505600L || lEndTime <= lStartTime) {
            return ret;
        }
        SQLiteDatabase database = getReadableDatabase();
        if (database == null) {
            return ret;
        }
        long lTotal = 0;
        long lTotalDays = 0;
        // Walks in 86400-second steps from lStartTime, so each window is lStartTime plus a whole
        // number of days, not calendar days.
        while (lStartTime <= lEndTime) {
            String sql = String.format(Locale.US, "SELECT SUM(period) FROM %s WHERE connected <> 0 AND timestamp BETWEEN %d AND %d;", ClingDatabase.bleStateTable, lStartTime, (lStartTime + 24 * 3600 - 1));
            try {
                Cursor cursor = database.rawQuery(sql, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        long lPeriod = cursor.getLong(cursor.getColumnIndex("SUM(period)"));
                        if (lPeriod > 0) {
                            lTotal += lPeriod;
                            lTotalDays++;
                        }
                    }
                    cursor.close();
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            lStartTime += 24 * 3600;
        }
        ret = lTotalDays > 0 ? (lTotal / lTotalDays) : lTotal;
        return ret;
    }

    /**
     * Returns the newest stored minute above 1388505600 and not in the future, or 0.
     * getBloodPressureRange and getMaxVocSince anchor their windows on it.
     */
    public long getLastMinuteTimestamp() {
        long lReturn = 0;
        if (!isDbConfigured()) {
            return lReturn;
        }
        try {
            SQLiteDatabase db = getReadableDatabase();

            String sql = String.format(Locale.US, "SELECT * FROM %s where minuteTimeStamp > %d And minuteTimeStamp <= %d Order By minuteTimeStamp Desc Limit ?;",
                    ClingDatabase.minuteTable,
                    1388505600L, DateUtil.currentTimeMillis() / 1000);
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(1)});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    lReturn = cursor.getLong(cursor.getColumnIndex("minuteTimeStamp"));

                }

                cursor.close();
            }


        } catch (Exception ex) {
        } finally {
        }
        return lReturn;
    }

    /**
     * Adds the integer calories sum to the dcalories sum and truncates. For example, 120 plus 3.7
     * gives 123. It returns 0 on error.
     */
    public int getCaloriesSum(long lTimeStart, long lTimeEnd) {
        if (!isDbConfigured()) {
            return 0;
        }
        int ret = 0;
        int nRet = 0;

        double dTet = 0;

        try {
            SQLiteDatabase db = getReadableDatabase();

            String strTimeBegin = String.valueOf(lTimeStart);
            String strEndTime = String.valueOf(lTimeEnd);
            String sql = String.format(Locale.US, "SELECT SUM(calories), SUM(dcalories) FROM %s WHERE minuteTimeStamp BETWEEN ? AND ?;", ClingDatabase.minuteTable);
            Cursor cursor = db.rawQuery(sql, new String[]{strTimeBegin, strEndTime});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    nRet = cursor.getInt(0);
                    dTet = cursor.getDouble(1);
                }
                cursor.close();
            }

        } catch (Exception ex) {

        } finally {
        }

        ret = (int) (nRet + dTet);

        return ret;
    }

    /**
     * Returns the average heart rate for the day containing lDay, from its start through 86399
     * seconds later, computed by getAvgHeartRate.
     */
    public float getAvgHeartRateOfDay(long lDay) {
        float ret = 0;

        long lBeginTime = DateUtil.getDayBeginTime(lDay);
        if (isDbConfigured()) {
            ret = getAvgHeartRate(lBeginTime, lBeginTime + 24 * 3600 - 1);
        }

        return ret;
    }

    /**
     * Same as getCaloriesSum, but only over minutes with more than 42 combined walk and run steps.
     */
    public int getCaloriesSumActive(long lTimeStart, long lTimeEnd) {
        if (!isDbConfigured()) {
            return 0;
        }
        int ret = 0;
        int nRet = 0;

        double dTet = 0;

        try {
            SQLiteDatabase db = getReadableDatabase();

            String strTimeBegin = String.valueOf(lTimeStart);
            String strEndTime = String.valueOf(lTimeEnd);
            String sql = String.format(Locale.US, "SELECT SUM(calories), SUM(dcalories) FROM %s WHERE (minuteTimeStamp BETWEEN ? AND ?) AND (rSteps + wSteps > 42);", ClingDatabase.minuteTable);
            Cursor cursor = db.rawQuery(sql, new String[]{strTimeBegin, strEndTime});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    nRet = cursor.getInt(0);
                    dTet = cursor.getDouble(1);
                }
                cursor.close();
            }

        } catch (Exception ex) {

        } finally {
        }
        ret = (int) (nRet + dTet);


        return ret;

    }

    /**
     * Averages heart rates from 40 to 95 in the window, truncated to int. When the window holds
     * any deep sleep, only minutes with sleepState 2 or 3 count; otherwise only minutes without
     * steps count.
     */
    public int getAvgHeartRate(long lTimeStart, long lTimeEnd) {
        if (!isDbConfigured()) {
            return 0;
        }
        int ret = 0;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String strTimeBegin = String.valueOf(lTimeStart);
            String strEndTime = String.valueOf(lTimeEnd);
            String sql;

            long lSleepSum = getDeepSleepSeconds(lTimeStart, lTimeEnd);
            if (lSleepSum > 0) {

                sql = String.format(Locale.US, "SELECT AVG(heartRate) FROM %s WHERE (minuteTimeStamp BETWEEN ? AND ?)  AND ( heartRate >= 40 AND heartRate <= 95 ) AND (sleepState = 2 OR sleepState = 3);",
                        ClingDatabase.minuteTable);
            } else {

                sql = String.format(Locale.US, "SELECT AVG(heartRate) FROM %s WHERE (minuteTimeStamp BETWEEN ? AND ?)  AND ( heartRate >= 40 AND heartRate <= 95 ) AND (wSteps + rSteps < 1);",
                        ClingDatabase.minuteTable);
            }

            Cursor cursor = db.rawQuery(sql, new String[]{strTimeBegin, strEndTime});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = cursor.getInt(0);
                }
                cursor.close();
            }

        } catch (Exception ex) {

        } finally {
        }

        return ret;
    }

    /**
     * Returns the health index stored for the day containing lTimestamp, or null for times at or
     * below 1388505600, in the future, or with no row. It fills the nested detail objects in
     * place, so the HealthIndexModel constructor must create them and tempBins must have at least
     * 11 slots.
     */
    public HealthIndexModel getHealthIndex(long lTimestamp) {
        HealthIndexModel healthIndexModel = null;
        long lCurrentTime = DateUtil.currentTimeMillis() / 1000;
        if (lTimestamp <= 1388505600L || lTimestamp > lCurrentTime || !isDbConfigured()) {
            return healthIndexModel;
        }
        try {
            SQLiteDatabase db = getReadableDatabase();
            String strSQL;
            long lDay = DateUtil.getDayBeginTime(lTimestamp);
            strSQL = String.format(Locale.US, "SELECT * FROM %s where Time = %d;",
                    ClingDatabase.healthIndexTable,
                    lDay);

            Cursor cursor = db.rawQuery(strSQL, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    healthIndexModel = new HealthIndexModel();
                    healthIndexModel.time = cursor.getLong(cursor.getColumnIndex("Time"));
                    healthIndexModel.level = cursor.getInt(cursor.getColumnIndex("Level"));
                    healthIndexModel.gender = cursor.getInt(cursor.getColumnIndex("Gender"));
                    healthIndexModel.age = cursor.getInt(cursor.getColumnIndex("Age"));
                    healthIndexModel.healthIndex = cursor.getInt(cursor.getColumnIndex("HealthIndex"));
                    healthIndexModel.heartRate = cursor.getInt(cursor.getColumnIndex("Heart"));
                    healthIndexModel.heartRateDetail.sportHrIndex = cursor.getInt(cursor.getColumnIndex("SPHRI"));
                    healthIndexModel.heartRateDetail.restingHr = cursor.getInt(cursor.getColumnIndex("RHR"));
                    healthIndexModel.heartRateDetail.restingHrIndex = cursor.getInt(cursor.getColumnIndex("RHRI"));
                    healthIndexModel.heartRateDetail.restingHrGrade = cursor.getInt(cursor.getColumnIndex("RHRG"));
                    healthIndexModel.heartRateDetail.fatBurnHr = cursor.getInt(cursor.getColumnIndex("FHRM"));
                    healthIndexModel.heartRateDetail.fatBurnHrIndex = cursor.getInt(cursor.getColumnIndex("FHRI"));
                    healthIndexModel.heartRateDetail.fatBurnHrGrade = cursor.getInt(cursor.getColumnIndex("FHRG"));
                    healthIndexModel.heartRateDetail.baseHr = cursor.getInt(cursor.getColumnIndex("BHRM"));
                    healthIndexModel.heartRateDetail.baseHrIndex = cursor.getInt(cursor.getColumnIndex("BHRI"));
                    healthIndexModel.heartRateDetail.baseHrGrade = cursor.getInt(cursor.getColumnIndex("BHRG"));
                    healthIndexModel.heartRateDetail.sleepHr = cursor.getInt(cursor.getColumnIndex("SHRM"));
                    healthIndexModel.heartRateDetail.sleepHrIndex = cursor.getInt(cursor.getColumnIndex("SHRI"));
                    healthIndexModel.heartRateDetail.sleepHrGrade = cursor.getInt(cursor.getColumnIndex("SHRG"));
                    healthIndexModel.heartRateDetail.maxHr = cursor.getInt(cursor.getColumnIndex("MHRM"));
                    healthIndexModel.heartRateDetail.maxHrIndex = cursor.getInt(cursor.getColumnIndex("MHRI"));
                    healthIndexModel.heartRateDetail.maxHrGrade = cursor.getInt(cursor.getColumnIndex("MHRG"));
                    healthIndexModel.temperature = cursor.getInt(cursor.getColumnIndex("Temp2"));
                    healthIndexModel.temperatureDetail.averageTemp = cursor.getFloat(cursor.getColumnIndex("AVGT"));
                    healthIndexModel.temperatureDetail.tempBins[0] = cursor.getFloat(cursor.getColumnIndex("TLt27H"));
                    healthIndexModel.temperatureDetail.tempBins[1] = cursor.getFloat(cursor.getColumnIndex("T27_28H"));
                    healthIndexModel.temperatureDetail.tempBins[2] = cursor.getFloat(cursor.getColumnIndex("T28_29H"));
                    healthIndexModel.temperatureDetail.tempBins[3] = cursor.getFloat(cursor.getColumnIndex("T29_30H"));
                    healthIndexModel.temperatureDetail.tempBins[4] = cursor.getFloat(cursor.getColumnIndex("T30_31H"));
                    healthIndexModel.temperatureDetail.tempBins[5] = cursor.getFloat(cursor.getColumnIndex("T31_34H"));
                    healthIndexModel.temperatureDetail.tempBins[6] = cursor.getFloat(cursor.getColumnIndex("T34_35H"));
                    healthIndexModel.temperatureDetail.tempBins[7] = cursor.getFloat(cursor.getColumnIndex("T35_36H"));
                    healthIndexModel.temperatureDetail.tempBins[8] = cursor.getFloat(cursor.getColumnIndex("T36_37H"));
                    healthIndexModel.temperatureDetail.tempBins[9] = cursor.getFloat(cursor.getColumnIndex("T37_38H"));
                    healthIndexModel.temperatureDetail.tempBins[10] = cursor.getFloat(cursor.getColumnIndex("TGt38H"));
                    healthIndexModel.sleep = cursor.getInt(cursor.getColumnIndex("Sleep"));
                    healthIndexModel.sleepDetail.sleepTime = cursor.getLong(cursor.getColumnIndex("SLT"));
                    healthIndexModel.sleepDetail.sleepGoal = cursor.getLong(cursor.getColumnIndex("SLG"));
                    healthIndexModel.sleepDetail.lightSleep = cursor.getLong(cursor.getColumnIndex("LSL"));
                    healthIndexModel.sleepDetail.deepSleep = cursor.getLong(cursor.getColumnIndex("DSL"));
                    healthIndexModel.steps = cursor.getInt(cursor.getColumnIndex("Step"));
                    healthIndexModel.speedDetail.speedPace = cursor.getInt(cursor.getColumnIndex("SP"));
                    healthIndexModel.speedDetail.speedPaceGoal = cursor.getInt(cursor.getColumnIndex("SPG"));
                    healthIndexModel.calories = cursor.getInt(cursor.getColumnIndex("Cal"));
                    healthIndexModel.cycleDetail.cycleMode = cursor.getInt(cursor.getColumnIndex("CM"));
                    healthIndexModel.cycleDetail.cycleStatus = cursor.getInt(cursor.getColumnIndex("CS"));
                    healthIndexModel.cycleDetail.cycleStage = cursor.getInt(cursor.getColumnIndex("CSG"));
                }

                cursor.close();
            }

        } catch (Exception ex) {
        } finally {
        }

        return healthIndexModel;
    }

    /**
     * Returns all contacts ordered by id, or null when there are none. A nonzero onoff value reads
     * as true.
     */
    public ArrayList<Contact> getContacts() {

        ArrayList<Contact> contactList = null;

        if (!isDbConfigured()) {
            return contactList;
        }

        try {
            Cursor cursor = getReadableDatabase().rawQuery(String.format(Locale.US, "SELECT * FROM %s Order by id;", ClingDatabase.contactTable), null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Contact contact = new Contact();
                        contact.id = cursor.getInt(cursor.getColumnIndex("id"));
                        contact.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
                        contact.number = cursor.getString(cursor.getColumnIndex("phone"));
                        contact.related = cursor.getString(cursor.getColumnIndex("relation"));
                        contact.name = cursor.getString(cursor.getColumnIndex("myname"));
                        contact.comment = cursor.getString(cursor.getColumnIndex("contact"));
                        contact.onOff = cursor.getInt(cursor.getColumnIndex("onoff")) != 0;

                        if (contactList == null) {
                            contactList = new ArrayList<Contact>();
                        }

                        contactList.add(contact);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception ex) {
        } finally {
        }
        return contactList;
    }

    /**
     * Returns the level row for the day containing lTimestamp, or null for times outside the valid
     * range or with no row.
     */
    public TimedLevel getHealthIndexList(long lTimestamp) {
        TimedLevel healthlist = null;
        long lCurrentTime = DateUtil.currentTimeMillis() / 1000;
        if (lTimestamp <= 1388505600L || lTimestamp > lCurrentTime || !isDbConfigured()) {
            return healthlist;
        }
        try {
            SQLiteDatabase db = getReadableDatabase();
            String strSQL;
            long lTimeDayBegin = DateUtil.getDayBeginTime(lTimestamp);
            strSQL = String.format(Locale.US, "SELECT * FROM %s where Time = %d;",
                    ClingDatabase.healthIndexListTable,
                    lTimeDayBegin);

            Cursor cursor = db.rawQuery(strSQL, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    healthlist = new TimedLevel();
                    healthlist.time = cursor.getLong(cursor.getColumnIndex("Time"));
                    healthlist.level = cursor.getInt(cursor.getColumnIndex("Level"));
                    healthlist.index = cursor.getInt(cursor.getColumnIndex("HealthIndex"));
                }
                cursor.close();
            }

        } catch (Exception ex) {
        } finally {
        }

        return healthlist;
    }

    /**
     * Deletes every contact with execSQL directly, so SQL errors reach the caller.
     */
    public void clearContacts() {
        String sql;

        if (!isDbConfigured()) {
            return;
        }

        sql = String.format(Locale.US, "DELETE FROM %s;", ClingDatabase.contactTable);
        getWritableDatabase().execSQL(sql);
    }

    /**
     * Replaces each day's row inside one transaction; rows that fail are skipped by executeSql and
     * the transaction still commits.
     */
    public void saveDayTotals(ArrayList<DailyHealthData> dayTotalList) {
        if (dayTotalList == null || dayTotalList.size() <= 0 || !isDbConfigured()) {
            return;
        }

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (DailyHealthData dayTotal : dayTotalList) {
                saveDayTotal(db, dayTotal);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same batching as saveMinuteDataList with 500 rows per transaction. For 1200 rows, 1200 / 500
     * + 1 = 3 batches hold 500, 500 and 200 rows. It returns false if any row's write failed.
     */
    public boolean saveHealthIndexLists(ArrayList<TimedLevel> healthlists) {
        boolean ret = true;
        if (isDbConfigured() && healthlists != null && healthlists.size() > 0) {
            SQLiteDatabase db = getWritableDatabase();
            // write in transactions of at most 500 rows
            int nBatchCount = healthlists.size() / 500 + 1;
            for (int nBatch = 0; nBatch < nBatchCount; nBatch++) {
                db.beginTransaction();
                try {
                    for (int nIndex = 0; nIndex < 500; nIndex++) {
                        int nPos = nBatch * 500 + nIndex;
                        if (nPos >= healthlists.size()) {
                            break;
                        }
                        if (!saveHealthIndexList(db, healthlists.get(nPos))) {
                            ret = false;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }
        return ret;
    }

    /**
     * Adds a double column defaulting to 0; errors are swallowed by executeSql.
     */
    public void addDoubleColumn(SQLiteDatabase db, String tableName, String columnName) {
        String sql = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s double DEFAULT 0;", tableName, columnName);
        executeWithoutArgs(db, sql);
    }

    /**
     * Returns the name of the lowest-id contact whose name is not null, or null.
     */
    public String getFirstContactName() {

        ArrayList<Contact> contacts = getContacts();
        if (contacts != null && contacts.size() > 0) {
            for (Contact contact : contacts) {
                if (contact.name != null) {
                    return contact.name;
                }
            }
        }
        return null;
    }

    /**
     * Returns the connection row stored at exactly this timestamp, or null when not found,
     * unconfigured, or for timestamps at or below 1388505600.
     */
    public LocationRecord getBleStateByTimestamp(long timestamp) {
        LocationRecord reBleStateModel = null;

        if (!isDbConfigured() || timestamp <= 1388505600L) {
            return reBleStateModel;
        }

        SQLiteDatabase db = getReadableDatabase();

        String strSQL = String.format(Locale.US, "SELECT * FROM %s where timestamp = %d;",
                ClingDatabase.bleStateTable,
                timestamp);
        try {
            Cursor cursor = db.rawQuery(strSQL, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    reBleStateModel = cursorToBleState(cursor);
                }

                cursor.close();
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return reBleStateModel;
    }

    /**
     * Sums the distance column over minutes in [lTimeStart, lTimeEnd]; it returns 0 on error.
     */
    public int getDistanceSum(long lTimeStart, long lTimeEnd) {
        int ret = 0;

        if (!isDbConfigured()) {
            return ret;
        }
        try {
            SQLiteDatabase db = getReadableDatabase();

            String strTimeBegin = String.valueOf(lTimeStart);
            String strEndTime = String.valueOf(lTimeEnd);
            String sql = String.format(Locale.US, "SELECT SUM(distance) FROM %s WHERE minuteTimeStamp BETWEEN ? AND ?;", ClingDatabase.minuteTable);
            Cursor cursor = db.rawQuery(sql, new String[]{strTimeBegin, strEndTime});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = cursor.getInt(cursor.getColumnIndex("SUM(distance)"));
                }
                cursor.close();
            }

        } catch (Exception ex) {

        } finally {
        }

        return ret;
    }

    /**
     * Returns an open cursor over every trail, newest start first, which the caller must close;
     * null when unconfigured or on error.
     */
    public Cursor queryAllTrails() {
        Cursor cursor = null;
        if (!isDbConfigured()) {
            return cursor;
        }
        try {
            SQLiteDatabase db = getReadableDatabase();

            String sql = String.format(Locale.US, "SELECT DISTINCT * FROM %s ORDER BY lStartTime Desc;", ClingDatabase.trailRecordTable);
            cursor = db.rawQuery(sql, null);
        } catch (Exception ex) {
        }
        return cursor;
    }

    /**
     * Returns the newest connection row with a timestamp strictly after the given one, or null.
     */
    public LocationRecord getLatestBleStateAfter(long timestamp) {
        LocationRecord reBleStateModel = null;

        if (!isDbConfigured()) {
            return null;
        }

        SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            return null;
        }

        String strSQL = String.format(Locale.US, "SELECT * FROM %s where timestamp > %d Order By timestamp Desc Limit 1;",
                ClingDatabase.bleStateTable,
                timestamp);
        try {
            Cursor cursor = db.rawQuery(strSQL, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    reBleStateModel = cursorToBleState(cursor);
                }

                cursor.close();
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return reBleStateModel;
    }

    /**
     * Scales the distance covered by GPS points within one minute to a 60-second rate. The query
     * bounds are in milliseconds because points are stored that way. For example, 120 of
     * calcDistance's units between points 30 seconds apart gives 120 * 60 / 30 = 240.
     */
    public float getPaceOfMinute(long minuteTimestamp) {

        float distance = 0;
        long pace = 0;
        long minuteTimestampNext = minuteTimestamp + 60;
        long first_timestamp = 0;
        LocationPoint temp_gpsData = null;
        if (!isDbConfigured()) {
            return (float) distance;
        }
        SQLiteDatabase db = getReadableDatabase();


        String strTimeBegin = String.valueOf(minuteTimestamp * 1000);
        String strEndTime = String.valueOf(minuteTimestampNext * 1000);

        String strSQL = String.format(Locale.US, "SELECT * FROM %s WHERE timestamp BETWEEN ? AND ? Order by timestamp ASC;",
                ClingDatabase.gpsTable);
        try {
            Cursor cursor = db.rawQuery(strSQL, new String[]{strTimeBegin, strEndTime});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        LocationPoint gpsData = cursorToGps(cursor);
                        Logger.debug(TAG, "pace running GPSData is :" + gpsData.toString());
                        // first_timestamp starts at 0, so only the first point sets it; later
                        // points have valid timestamps and leave it unchanged.
                        if (first_timestamp < 1388505600L) {
                            first_timestamp = gpsData.timestamp;
                        }
                        if (null != temp_gpsData) {
                            float distance_temp = AppUtils.calcDistance(temp_gpsData.latitude, temp_gpsData.longitude, gpsData.latitude, gpsData.longitude);
                            Logger.debug(TAG, "pace running two point distance is :" + distance_temp);
                            distance += distance_temp;
                        }
                        temp_gpsData = gpsData;
                        pace = gpsData.timestamp;

                    } while (cursor.moveToNext());
                    // With a single point, or all points at the same second, no scaling happens:
                    // the raw sum is returned, which is 0 for one point.
                    if (first_timestamp < pace) {
                        distance = ((float) distance * 60) / (pace - first_timestamp);
                    }
                }
                cursor.close();
            }

        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return distance;
    }

    /**
     * Updates the reminder at the record's hour and minute. For an o'clock alarm, only repeatdaily
     * and weekday change. Otherwise the name, repeat, weekday and enabled values are written and
     * isoclock is forced to 0.
     */
    public void updateReminder(PERIPHERAL_USER_REMINDER_CONTEXT reminderData) {
        String sql;
        Object[] oParams = null;
        if (reminderData == null || !isDbConfigured()) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();

        if (reminderData.isOclockAlarm) {
            Logger.debug(TAG, "REMINDER: addReminder(update oclock): " + reminderData.toString());
            sql = String.format(Locale.US, "UPDATE %s set repeatdaily = %d, weekday= %d WHERE hour = %d AND minute = %d",
                    reminderTable,
                    reminderData.bRepeatDaily ? 1 : 0,
                    reminderData.weekday,
                    reminderData.hour,
                    reminderData.minute);
        } else {
            Logger.debug(TAG, "REMINDER: addReminder(update smart): " + reminderData.toString());
            sql = String.format(Locale.US, "UPDATE %s set \"name\" = ?, repeatdaily = %d, isoclock = %d, weekday = %d, isEnable = %d WHERE hour = %d AND minute = %d",
                    reminderTable,
                    reminderData.bRepeatDaily ? 1 : 0,
                    0,
                    reminderData.weekday,
                    reminderData.isEnable ? 1 : 0,
                    reminderData.hour,
                    reminderData.minute);
            // The name is bound as a parameter rather than formatted into the SQL. String.valueOf
            // turns a null name into the text "null".
            oParams = new Object[]{String.valueOf(reminderData.name)};
        }
        Logger.debug(TAG, "REMINDER: addReminder(update smart): " + reminderData.toString());
        executeSql(db, sql, oParams);
    }

    /**
     * Returns the oldest stored minute above 1388505600 and not in the future, or 0. The query has
     * no lower bound at today's start, so it can return an earlier day.
     */
    public long getFirstMinuteTimestampToday() {

        long lReturn = 0;
        if (!isDbConfigured()) {
            return lReturn;
        }
        try {
            SQLiteDatabase db = getReadableDatabase();

            String sql = String.format(Locale.US, "SELECT * FROM %s where minuteTimeStamp > %d And minuteTimeStamp <= %d Order By minuteTimeStamp Limit ?;",
                    ClingDatabase.minuteTable,
                    1388505600L, DateUtil.currentTimeMillis() / 1000);
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(1)});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    lReturn = cursor.getLong(cursor.getColumnIndex("minuteTimeStamp"));

                }

                cursor.close();
            }


        } catch (Exception ex) {
        } finally {
        }
        return lReturn;
    }

    /**
     * Sets bUploadFlag only for the trail with this start time whose bGPSUploadFlag is already
     * positive, so it has effect only after updateTrailGpsId has run for that trail.
     */
    public void markGpsUploaded(long lStartTime) {
        if (!isDbConfigured()) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        String sql = String.format(Locale.US, "UPDATE %s set bUploadFlag = %d where (lStartTime = %d) AND (bGPSUploadFlag > 0);",
                ClingDatabase.trailRecordTable,
                1,
                lStartTime
        );

        executeWithoutArgs(db, sql);
    }

    /**
     * Reads the trail's points with the helper's readable database.
     */
    public ArrayList<LocationPoint> getGpsPoints(long lLocalId) {
        return getGpsPointsByLocalId(getReadableDatabase(), lLocalId);
    }

    /**
     * Adds a Varchar column with no default; errors are swallowed by executeSql.
     */
    public void addVarcharColumn(SQLiteDatabase db, String tableName, String columnName) {

        String str = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s Varchar;", tableName, columnName);

        executeWithoutArgs(db, str);
    }

    /**
     * Adds an integer column defaulting to 0.
     */
    public void addIntColumnZero(SQLiteDatabase db, String tableName, String columnName) {
        addIntColumnWithDefault(db, tableName, columnName, 0);
    }

    /**
     * Derives every table name and prebuilt statement from the device number; the statements embed
     * the names, so both must be rebuilt together. With a number of 0 or less, nothing is assigned
     * and earlier values stay.
     */
    public void setupTableNames() {
        int nDevId;
        Logger.enableTag(TAG);
        Logger.debug(TAG, "setupTableName entered");
        if (ClingSdkManager.sdkType == 2) {
            nDevId = 1000;
        } else {
            nDevId = SessionState.getInstance().getSettingValue();
        }
        if (nDevId > 0) {
            ClingDatabase.minuteTable = "MinuteData" + nDevId;
            ClingDatabase.minuteRowTable = "MinuteRowData" + nDevId;
            ClingDatabase.sportTable = "SportData" + nDevId;
            ClingDatabase.dayTotalTable = "DayTotalData" + nDevId;
            ClingDatabase.contactTable = "ContactData" + nDevId;
            ClingDatabase.trailRecordTable = "TrailRecord" + nDevId;
            ClingDatabase.gpsTable = "GPSDataInfo" + nDevId;
            ClingDatabase.healthIndexTable = "HealthIndex" + nDevId;
            ClingDatabase.healthIndexListTable = "HealthIndexList" + nDevId;
            ClingDatabase.reminderTable = "ReminderList" + nDevId;
            ClingDatabase.bleStateTable = "ClingBleAlarmConnectionStateTable" + nDevId;


            // The full-row statements take 20 values with minuteTimeStamp last, so the same
            // argument array fits both REPLACE and UPDATE.
            ClingDatabase.replaceMinuteSql = "REPLACE INTO " + ClingDatabase.minuteTable
                    + " (wSteps,rSteps,distance,sleepSecond,sleepState,calories,dcalories,skinTemperature," +
                    "heartRate,isWear,skin_touch,acttype,uv,voc,alcohol,activitydata,bphp,bplp,bodytemp,minuteTimeStamp) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
            ClingDatabase.updateMinuteSql = "UPDATE " + ClingDatabase.minuteTable
                    + " set wSteps=?,rSteps=?,distance=?,sleepSecond=?,sleepState=?, calories=?,dcalories=?,skinTemperature=?,heartRate=?,isWear=?,skin_touch=?, " +
                    "acttype=?,uv=?,voc=?,alcohol=?,activitydata=?,bphp=?,bplp=?,bodytemp=?  where minuteTimeStamp=?";

            // These no-sleep statements omit sleepSecond and sleepState and take 18 values, again
            // with the key last.
            ClingDatabase.replaceMinuteNoSleepSql = "REPLACE INTO " + ClingDatabase.minuteTable
                    + " (wSteps,rSteps,distance,calories,dcalories,skinTemperature,heartRate,isWear,skin_touch,acttype,uv,voc,alcohol,activitydata,bphp,bplp,bodytemp,minuteTimeStamp) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
            ClingDatabase.updateMinuteNoSleepSql = "UPDATE " + ClingDatabase.minuteTable
                    + " set wSteps=?,rSteps=?,distance=?, calories=?,dcalories=?,skinTemperature=?,heartRate=?,isWear=?,skin_touch=?, acttype=?,uv=?,voc=?,alcohol=?,activitydata=?,bphp=?,bplp=?,bodytemp=?  where minuteTimeStamp=?";

            ClingDatabase.replaceSleepSql = "REPLACE INTO " + ClingDatabase.minuteTable
                    + " (sleepSecond,sleepState,minuteTimeStamp) VALUES(?,?,?);";
            ClingDatabase.updateSleepSql = "UPDATE " + ClingDatabase.minuteTable
                    + " set sleepSecond=?,sleepState=? where minuteTimeStamp=?";
            ClingDatabase.replaceSportSql = "REPLACE INTO " + ClingDatabase.sportTable
                    + " (startTime,endTime,sporttype,totalWSteps,totalRSteps,totalSteps,wakeUpTimes,totalCalories,avgSkinTemperature,totalSleepTime,totalDistance,activityComment,uv,avghr,gpsid,trailtype)"
                    + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            ClingDatabase.replaceDayTotalSql = "REPLACE INTO " + ClingDatabase.dayTotalTable
                    + " (daybeginTime, caloriesTotal, distanceTotal, heartRate, rstepTotal, wstepTotal, " +
                    "stepTotal, sleepTotal, skinTemperature, wakeupTimes, sleepEfficent, caloriesSport, caloriesMetablism, sportsTimeTotal,acttype,uv,bplp,bphp,bphr,bptime,bpcount,bsweight,bsbodyfat,bsismanual,bstime,bscount,clingid,bodytemp)" +
                    "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            ClingDatabase.replaceContactSql = "REPLACE INTO " + ClingDatabase.contactTable
                    + " (id, avatar, phone, relation, myname, contact, onoff)"
                    + "VALUES(?,?,?,?,?,?,?)";
            ClingDatabase.replaceTrailSql = "REPLACE INTO " + ClingDatabase.trailRecordTable
                    + " (nGpsId, lStartTime, lEndTime, fCalories, fDistance, nRunDis, lRunTime, fPace, bUploadFlag, bGPSUploadFlag, nTrailType, nWeatherType, nHighTemp, nLowTemp, nWorkoutId, nGOGPSBodyState,nGOGPSBreathState)"
                    + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            ClingDatabase.replaceGpsSql = "REPLACE INTO " + ClingDatabase.gpsTable
                    + " (timestamp, gpsid, localid, lng, lat,dis,isTracking,gpstype,gogpsup_heartrate,gogpsup_secondindex)" +
                    "VALUES(?,?,?,?,?,?,?,?,?,?)";
            ClingDatabase.replaceHealthIndexSql = "REPLACE INTO " + ClingDatabase.healthIndexTable
                    + " (Time,Level,Gender,Age,HealthIndex,Heart,SPHRI,RHR,RHRI,RHRG,FHRM,FHRI,FHRG,BHRM,BHRI,BHRG,SHRM,SHRI,SHRG,MHRM,MHRI,MHRG," +
                    "Temp2,AVGT,TLt27H,T27_28H,T28_29H,T29_30H,T30_31H,T31_34H,T34_35H,T35_36H,T36_37H,T37_38H,TGt38H,Sleep,SLT,SLG,LSL,DSL,Step,SP,SPG,Cal,CM,CS,CSG)" +
                    "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            ClingDatabase.replaceHealthIndexListSql = "REPLACE INTO " + ClingDatabase.healthIndexListTable
                    + " (Time,Level,HealthIndex)" +
                    "VALUES(?,?,?)";
            // Hour and minute come first, matching the argument order used by saveReminder.
            ClingDatabase.replaceReminderSql = "INSERT OR REPLACE INTO " + ClingDatabase.reminderTable + " (hour,minute,\"name\",repeatdaily,isoclock,weekday,isEnable) " +
                    "VALUES(?,?,?,?,?,?,?)";
            ClingDatabase.replaceBleStateSql = "REPLACE INTO " + ClingDatabase.bleStateTable + " (timestamp, userid, connected, \"address\", period, durationWeb, lat, lon, timezone, \"clingid\", uploaded) " +
                    "VALUES(?,?,?,?,?,?,?,?,?,?,?)";

        }
    }

    /**
     * Adds a Boolean column defaulting to false; errors are swallowed by executeSql.
     */
    public void addBooleanColumn(SQLiteDatabase db, String tableName, String columnName) {
        String sql = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s Boolean DEFAULT false;", tableName, columnName);
        executeWithoutArgs(db, sql);
    }

    /**
     * Names are recomputed first because createTables does nothing while they are unset.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        setupTableNames();
        createTables(db);
    }

    /**
     * Any upgrade drops all eleven tables, discarding their rows, and rebuilds them through
     * onCreate. Old-named GPS tables are not dropped here, so migrateOldGpsTable can still copy
     * them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (!isDbConfigured()) {
            return;
        }

        try {
            executeWithoutArgs(db, "DROP TABLE IF EXISTS " + ClingDatabase.minuteTable);
            executeWithoutArgs(db, "DROP TABLE IF EXISTS " + ClingDatabase.minuteRowTable);
            executeWithoutArgs(db, "DROP TABLE IF EXISTS " + ClingDatabase.sportTable);
            executeWithoutArgs(db, "DROP TABLE IF EXISTS " + ClingDatabase.dayTotalTable);
            executeWithoutArgs(db, "DROP TABLE IF EXISTS " + ClingDatabase.trailRecordTable);
            executeWithoutArgs(db, "DROP TABLE IF EXISTS " + ClingDatabase.gpsTable);
            executeWithoutArgs(db, "DROP TABLE IF EXISTS " + ClingDatabase.contactTable);
            executeWithoutArgs(db, "DROP TABLE IF EXISTS " + ClingDatabase.healthIndexTable);
            executeWithoutArgs(db, "DROP TABLE IF EXISTS " + ClingDatabase.healthIndexListTable);
            executeWithoutArgs(db, "DROP TABLE IF EXISTS " + ClingDatabase.reminderTable);
            executeWithoutArgs(db, "DROP TABLE IF EXISTS " + ClingDatabase.bleStateTable);
        } catch (SQLiteException ex) {
            return;
        } finally {
        }

        // Runs only after the drop block; executeSql catches its own SQL errors, so a failed drop
        // still reaches the rebuild.
        onCreate(db);
    }

    /**
     * Counts minutes in [lStart, lEnd] with sleepState 2 or 3 and a sleepSecond value from 0 to
     * 60.
     */
    public int getSleepCountInRange(long lStart, long lEnd) {
        int ret = 0;
        if (!isDbConfigured()) {
            return ret;
        }
        try {
            SQLiteDatabase db = getReadableDatabase();
            String strTimeBegin = String.valueOf(lStart);
            String strEndTime = String.valueOf(lEnd);
            String sql = String.format(Locale.US, "SELECT COUNT(*) FROM %s WHERE " +
                            " sleepSecond <= 60 " +
                            " And sleepSecond >= 0 AND (sleepState = 2 OR sleepState = 3) AND minuteTimeStamp BETWEEN " +
                            "? AND ?;",
                    ClingDatabase.minuteTable);
            Cursor cursor = db.rawQuery(sql, new String[]{strTimeBegin, strEndTime});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = cursor.getInt(0);
                }
                cursor.close();
            }

        } catch (Exception ex) {

        } finally {
        }

        return ret;
    }

}
