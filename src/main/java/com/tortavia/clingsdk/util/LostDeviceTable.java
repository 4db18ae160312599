/*
 * Stores lost-device records in one SQLite table through the DbUtilBase hooks: defineColumns
 * supplies the columns, buildInsertSql prepares the REPLACE and UPDATE statements, and
 * getBaseTableName gives the base table name. Records travel as ClingDevice objects whose
 * general-purpose fields carry the table columns, mapped the same way in cursorToLostDevice and
 * saveLostDevice. saveLostDevices writes a batch in one transaction, updating only status for
 * lostids already present and writing full rows for new ones. A single shared instance comes from
 * getInstance, and the static statements stay null until buildInsertSql runs.
 */
package com.tortavia.clingsdk.util;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.database.DbUtilBase;
import com.tortavia.clingsdk.model.ClingDevice;
import com.tortavia.clingsdk.model.ColumnDef;

import java.util.ArrayList;
import java.util.Locale;

public class LostDeviceTable extends DbUtilBase {
    /**
     * Column names here must match those used in the SQL strings and in cursorToLostDevice.
     */
    private static final ColumnDef[] columns2 = new ColumnDef[] {new ColumnDef("lostid", 1, true, false, "0"),
            new ColumnDef("clingid", 4),
            new ColumnDef("mac", 4),
            new ColumnDef("deviceName", 4),
            new ColumnDef("userid", 0),
            new ColumnDef("phone", 4),
            new ColumnDef("lat", 3),
            new ColumnDef("lng", 3),
            new ColumnDef("address", 4),
            new ColumnDef("losttime", 1),
            new ColumnDef("status", 0, "0")
    };


    /**
     * Shared statics set only by buildInsertSql; until then saveLostDevice finds no statement and
     * writes nothing.
     */
    private static String replaceSql;
    private static String insertFullSql;
    private static String updateStatusSql;

    private final String tag = LostDeviceTable.class.getSimpleName();

    private LostDeviceTable(){
        super();
        Logger.enableTag(tag);
    }
    /**
     * True when a row with this lostid exists. False when the table is missing, no database is
     * returned, or the query throws. The id is a long, so putting it into the SQL as text is
     * exact.
     */
    private boolean hasLostDevice(long lostid) {
        boolean bExist = false;
        do {
            if (!hasTable()) {
                break;
            }

            try {
                ClingDatabase dbContr = ClingDatabase.getInstance();
                SQLiteDatabase sqliteDb = dbContr.getReadableDatabase();
                if (sqliteDb != null) {
                    String sql = "Select COUNT(*) from " + tableName +
                            " where lostid= " + lostid;
                    if (sql != null) {
                        Cursor cursor = sqliteDb.rawQuery(sql, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                int count = cursor.getInt(0);

                                if (count > 0) {
                                    bExist = true;
                                }
                            }
                            cursor.close();
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } while (false);

        return bExist;
    }

    public static LostDeviceTable getInstance(){
        return LostDeviceHolder.INSTANCE;
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialisation makes that happen once even across threads.
     */
    private static class LostDeviceHolder {
        public static LostDeviceTable INSTANCE = new LostDeviceTable();
    }


    /**
     * Reads the cursor's current row using this column-to-field map: lostid to startOffset,
     * clingid to status, mac to label, deviceName to remark, userid to flags, phone to note, lat
     * and lng to latitude and longitude, address to address, losttime to endOffset, status to
     * typeCode. Keep it in step with saveLostDevice. Returns null for a null cursor and a partly
     * filled object if a read throws.
     */
    public ClingDevice cursorToLostDevice(Cursor cursor) {
        ClingDevice ldm = null;
        if (cursor != null){
            try{
                ldm = new ClingDevice();

                ldm.startOffset = cursor.getLong(cursor.getColumnIndex("lostid"));
                ldm.status = cursor.getString(cursor.getColumnIndex("clingid"));
                ldm.label = cursor.getString(cursor.getColumnIndex("mac"));
                ldm.remark = cursor.getString(cursor.getColumnIndex("deviceName"));
                ldm.flags = cursor.getInt(cursor.getColumnIndex("userid"));
                ldm.note = cursor.getString(cursor.getColumnIndex("phone"));
                ldm.latitude = cursor.getDouble(cursor.getColumnIndex("lat"));
                ldm.longitude = cursor.getDouble(cursor.getColumnIndex("lng"));
                ldm.address = cursor.getString(cursor.getColumnIndex("address"));
                ldm.endOffset = cursor.getLong(cursor.getColumnIndex("losttime"));
                ldm.typeCode = cursor.getInt(cursor.getColumnIndex("status"));
            }catch (SQLException ex){
                ex.printStackTrace();
            }

        }
        return ldm;
    }

    /**
     * Deletes the row with this lostid. Ids of zero or below, or a missing table, are ignored.
     */
    public void removeLostDeviceById(long lostid) {
        if (hasTable() && lostid > 0) {
            SQLiteDatabase sqliteDb = ClingDatabase.getInstance().getWritableDatabase();
            try{
                String sql = String.format(Locale.US, "DELETE FROM %s where lostid = %d;",
                        tableName, lostid);
                sqliteDb.execSQL(sql);
                Logger.debug(tag, " removeLostDeviceByLostId is done " + tableName);
            }catch (SQLException ex){
                ex.printStackTrace();
            }

        }
    }

    /**
     * Writes one record with the caller's database so the write can join a transaction. An
     * existing lostid gets only its status updated from typeCode, and its other stored fields are
     * kept; a new one gets a full row. The argument order follows the column list in
     * insertFullSql, not the table definition.
     */
    public void saveLostDevice(SQLiteDatabase sqliteDb, ClingDevice ldm) {
        if (ldm != null) {
            Logger.debug(tag, "saveLostedClingDevice: table name " + tableName);
            if (hasTable() && sqliteDb != null) {
                try{
                    if (hasLostDevice(ldm.startOffset)) {
                        if (updateStatusSql != null) {
                            sqliteDb.execSQL(updateStatusSql, new Object[]{
                                    ldm.typeCode,
                                    ldm.startOffset

                            });
                            Logger.debug(tag, "saveLostedClingDevice: update done");
                        }
                    }else {
                        if (insertFullSql != null) {
                            sqliteDb.execSQL(insertFullSql,
                                    new Object[]{ldm.typeCode,
                                            ldm.endOffset,
                                            ldm.note,
                                            ldm.address,
                                            ldm.flags,
                                            ldm.latitude,
                                            ldm.longitude,
                                            ldm.status,
                                            ldm.label,
                                            ldm.remark,
                                            ldm.startOffset
                                    });
                            Logger.debug(tag, "saveLostedClingDevice: replace done");
                        }
                    }
                }catch (SQLException ex){
                    ex.printStackTrace();
                }
            }
        }

    }

    @Override
    protected void buildInsertSql(String s, String s2) {
        // Built from the column and placeholder lists the base class passes in.
        replaceSql =    "REPLACE INTO "+ tableName +" ("+s+") VALUES("+s2+");";

        // SQLite REPLACE deletes any row that conflicts on a unique key before inserting, so a
        // full write does not fail on a duplicate key.
        insertFullSql = "REPLACE INTO " + tableName +
                " ("+
                "  status, losttime,  \"phone\", \"address\", userid,  lat, lng,  " +
                "\"clingid\", \"mac\", \"deviceName\", lostid" +
                ")  VALUES(?,?,?,?,?,?,?,?,?,?,?)";
        updateStatusSql = "Update " + tableName + " set status=?  where lostid=?";

    }

    @Override
    protected void defineColumns(ArrayList<ColumnDef> columns) {
        for (ColumnDef col:columns2) {
            columns.add(col);
        }
    }

    /**
     * Saves a batch inside one transaction. saveLostDevice catches its own SQL errors, so a
     * failing record is skipped and the rest still commit. endTransaction in finally commits only
     * if setTransactionSuccessful was reached. A null or empty list does nothing.
     */
    public void saveLostDevices(ArrayList<ClingDevice> arrlistCldm) {
        Logger.enableTag(tag);
        if (arrlistCldm != null && arrlistCldm.size() > 0) {
            Logger.debug(tag, "arrlistCldm is " + arrlistCldm.toString());

            SQLiteDatabase sqliteDb = ClingDatabase.getInstance().getWritableDatabase();

            try{
                sqliteDb.beginTransaction();
                for (ClingDevice ldm :  arrlistCldm) {
                    saveLostDevice(sqliteDb, ldm);
                    Logger.debug(tag, "cldm is " + ldm.toString());
                }
                sqliteDb.setTransactionSuccessful();
            }catch (SQLException ex){
                ex.printStackTrace();
            } finally {
                sqliteDb.endTransaction();
            }

        }
    }
    @Override
    protected String getBaseTableName() {
        return "ClingLostedDevicesDbTable";
    }



    /**
     * Empties the table but keeps it; does nothing when hasTable is false.
     */
    public void removeAllLostDevices() {
        if (hasTable()) {
            SQLiteDatabase sqliteDb = ClingDatabase.getInstance().getWritableDatabase();
            try {
                String sql = String.format(Locale.US, "DELETE FROM %s;",
                        tableName);
                sqliteDb.execSQL(sql);
                Logger.debug(tag, " removeAllLostDevicesList is done " + tableName);


            }catch (SQLException ex){
                ex.printStackTrace();
            }
        }
    }


    /**
     * Returns every stored record, newest losttime first, with fully identical rows collapsed by
     * DISTINCT. Returns null, not an empty list, when the table is missing or has no rows, so
     * callers must check for null.
     */
    public ArrayList<ClingDevice> getAllLostDevices() {
        ArrayList<ClingDevice> list = null;
        do {
            if (!hasTable()) {
                break;
            }

            try {
                String sql = "SELECT DISTINCT * FROM " + tableName
                        + " ORDER BY losttime DESC";

                SQLiteDatabase sqliteDb = ClingDatabase.getInstance().getReadableDatabase();
                if (sqliteDb != null) {

                    Cursor cursor = sqliteDb.rawQuery(sql, null);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            Logger.debug(tag, "getAllLostDevice: found lost device entry");
                            do {
                                ClingDevice ldm = cursorToLostDevice(cursor);

                                if (list == null) {
                                    list = new ArrayList<ClingDevice>();
                                }
                                list.add(ldm);

                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } while (false);
        return list;
    }
}
