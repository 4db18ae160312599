/*
 * Stores one binding per user id, pairing a cling id with a MAC, in a table managed through
 * DbUtilBase. The base class supplies tableName and hasTable, and this class feeds it a table
 * name, column definitions and an insert statement. saveBinding uses the static insertSql, which
 * is only assigned in buildInsertSql. Every public operation does nothing for a user id of zero or
 * below, or when the table is absent. SQL errors are swallowed or printed rather than thrown. A
 * single instance is created lazily through the holder class.
 */
package com.tortavia.clingsdk.util;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.database.DbUtilBase;
import com.tortavia.clingsdk.model.ColumnDef;

import java.util.ArrayList;
import java.util.Locale;

public class ClingBindDao extends DbUtilBase {
    private final String tag = ClingBindDao.class.getSimpleName();
    /**
     * The order here is the order in which defineColumns hands the columns to the base class;
     * userid alone carries the extra arguments and the "0" default.
     */
    private static final ColumnDef[] defaultColumns = {new ColumnDef("userid", 0, true, false, "0"), new ColumnDef("clingid", 4), new ColumnDef("mac", 4)};
    private static String insertSql;

    private ClingBindDao() {
        Logger.enableTag(tag);
    }

    public static ClingBindDao getInstance() {
        return BindDaoHolder.instance;
    }

    public void deleteByUserId(int userid) {
        if (hasTable() && userid > 0) {
            ClingDatabase clingDb = ClingDatabase.getInstance();
            SQLiteDatabase db = clingDb.getWritableDatabase();

            try {
                // The int is formatted with %d under Locale.US, so the digits stay ASCII whatever
                // the device locale is.
                db.execSQL(String.format(Locale.US, "DELETE FROM %s where userid = %d;", tableName, userid));
            } catch (SQLException ignored) {
                ;
            }

        }
    }

    public void saveBinding(int userid, String clingid, String mac) {
        if (hasTable() && userid > 0) {
            ClingDatabase clingDb = ClingDatabase.getInstance();
            SQLiteDatabase db = clingDb.getWritableDatabase();

            try {
                // Values bind positionally as userid, clingid, mac, matching the fixed column list
                // in insertSql; REPLACE replaces a row that conflicts on a unique key instead of
                // failing.
                db.execSQL(insertSql, new Object[]{userid, clingid, mac});
            } catch (SQLException ignored) {
                ;
            }

        }
    }

    @Override
    protected void buildInsertSql(String columns, String tokens) {
        // The columns and tokens passed by the base class are ignored, so this column list must be
        // kept in step with defaultColumns by hand.
        insertSql = "REPLACE INTO " + tableName + " (userid, clingid, mac) VALUES(?,?,?);";

    }


    @Override
    protected void defineColumns(ArrayList<ColumnDef> columns) {
        // Copies each default definition into the caller's list in array order.
        ColumnDef[] columnDefs = defaultColumns;
        int count = columnDefs.length;

        for (int i = 0; i < count; ++i) {
            ColumnDef colDef = columnDefs[i];
            columns.add(colDef);
        }

    }

    /**
     * Returns the clingid of the first matching row, or null when the table is missing, the id is
     * not positive, no row matches or the query throws.
     */
    public String getClingId(int userid) {
        ClingDatabase clingDb = null;
        String mac = null;
        SQLiteDatabase db = null;
        String sql = null;
        Cursor cursor = null;
        if (hasTable() && userid > 0) {
            clingDb = ClingDatabase.getInstance();
            db = clingDb.getReadableDatabase();
            sql = String.format(Locale.US, "SELECT clingid FROM %s WHERE userid = %d", tableName, userid);

            try {
                cursor = db.rawQuery(sql, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // The column index is looked up by name in the one-column result.
                        mac = cursor.getString(cursor.getColumnIndex("clingid"));
                    }

                    cursor.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return mac;
    }

    /**
     * Same lookup as getClingId, but it reads the mac column.
     */
    public String getMac(int userid) {
        ClingDatabase clingDb = null;
        String mac = null;
        SQLiteDatabase db = null;
        String sql = null;
        Cursor cursor = null;
        if (hasTable() && userid > 0) {
            clingDb = ClingDatabase.getInstance();
            db = clingDb.getReadableDatabase();
            sql = String.format(Locale.US, "SELECT mac FROM %s WHERE userid = %d", tableName, userid);

            try {
                cursor = db.rawQuery(sql, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        mac = cursor.getString(cursor.getColumnIndex("mac"));
                    }

                    cursor.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return mac;
    }


    @Override
    protected String getBaseTableName() {
        // The name DbUtilBase asks for; the queries in this class use the base's tableName field
        // instead.
        return "ClingBindClingidAndMacTable";
    }

    /**
     * Holder idiom: the JVM initializes instance when getInstance first touches BindDaoHolder,
     * which gives lazy, thread-safe creation.
     */
    private static class BindDaoHolder {
        public static ClingBindDao instance = new ClingBindDao();
    }
}
