/*
 * Gives each subclass one SQLite table, named by its base name plus the session setting value, and
 * creates the table or adds any defined columns it lacks. init() runs setupTableName, which asks
 * the subclass for its base name and column list and passes the joined column names and "?"
 * placeholders to buildInsertSql; createTable then creates the table and adds absent columns one
 * by one. The default constructor runs init(), so the three abstract methods are called from
 * inside the base constructor, before a subclass's own field initializers have run.
 */
package com.tortavia.clingsdk.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.tortavia.clingsdk.model.ColumnDef;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.Logger;
import com.tortavia.clingsdk.util.SessionState;

import java.util.ArrayList;
import java.util.Locale;

public abstract class DbUtilBase {

    /**
     * Full table name, e.g. "GPSDataInfo3"; null until setupTableName sees a positive setting
     * value and a non-empty base name, and not reset when a later init() sees neither.
     */
    protected      String               tableName     = null;
    protected      String               baseTableName;
    /**
     * Refilled by defineColumns on each setupTableName; its order fixes the column order of CREATE
     * TABLE and of the insert statement.
     */
    private        ArrayList<ColumnDef> columns       = null;
    private final  String               logTag        = DbUtilBase.class.getSimpleName();
    
    protected DbUtilBase() {
        this(true);
    }
    
    /**
     * Passing false skips init(), leaving tableName null and hasTable() false until init() is
     * called.
     */
    protected DbUtilBase(boolean initializeTables) {
        Logger.enableTag(logTag);
        AppUtils.register(this);
        if (initializeTables) {
            this.init();
        }
    }
    
    /**
     * A failure, such as a column that already exists, is printed and not thrown.
     */
    private void addColumn(SQLiteDatabase db, ColumnDef column, String tblName) {
        String sql = String.format(Locale.US,
                "ALTER TABLE %s ADD COLUMN %s;",
                tblName, column.toSql()
        );
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    private void addMissingColumns(SQLiteDatabase db, String table) {
        if (columns != null && columns.size() > 0) {
            for (ColumnDef col : columns) {
                if (!columnExists(db, table, col.name)) {
                    // columns missing, need to add
                    addColumn(db, col, table);
                }
            }
        }
    }
    
    private boolean columnExists(SQLiteDatabase db, String table, String column) {
        boolean res = false;
        Cursor cursor = null;
        try {
            // LIMIT 0 returns no rows, but the cursor still carries the table's column names,
            // which is all getColumnIndex needs; any error counts as absent.
            cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
            if (cursor != null && cursor.getColumnIndex(column) != -1) {
                res = true;
            }
        } catch (Exception e) {
            Logger.error(logTag, "checkColumnExists1..." + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return res;
    }

    public static SQLiteDatabase readableDatabase() {
        return ClingDatabase.getInstance().getReadableDatabase();
    }

    public static SQLiteDatabase writableDatabase() {
        return ClingDatabase.getInstance().getWritableDatabase();
    }

    /**
     * Example: setting value 3, base name "GPSDataInfo" and columns a, b, c give table
     * "GPSDataInfo3", "a,b,c" and "?,?,?", one placeholder per column in the same order; a setting
     * value of zero or less sets nothing up.
     */
    private void setupTableName() {
        int settingValue = SessionState.getInstance().getSettingValue();
        Logger.debug(logTag, "ClingDbUtilBase: setupTableName entered.");
        if (settingValue > 0) {
            baseTableName = getBaseTableName();
            if (baseTableName != null && baseTableName.length() > 0) {
                tableName = baseTableName + settingValue;
                if (columns == null) {
                    columns = new ArrayList<ColumnDef>();
                }
                // Clearing first keeps a repeated init() from doubling the column list.
                columns.clear();
                defineColumns(columns);

                StringBuilder colNames = new StringBuilder();
                StringBuilder valStr   = new StringBuilder();

                for (int i=0; i<columns.size(); ++i) {
                    colNames.append(columns.get(i).name);
                    valStr.append("?");
                    if (i < columns.size() -1) {
                        colNames.append(",");
                        valStr.append(",");
                    }
                }

                buildInsertSql(colNames.toString(), valStr.toString());
            }
        }
    }
    
    /**
     * Calling it again re-derives the table name from the current setting value and makes sure
     * that table exists.
     */
    public void init() {
        Logger.enableTag(logTag);
        this.setupTableName();
        SQLiteDatabase db = ClingDatabase.getInstance().getWritableDatabase();
        this.createTable(db);
    }
    
    protected void createTable(SQLiteDatabase db) {
        if (this.hasTable()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < columns.size(); i++) {
                sb.append(columns.get(i).toSql());
                if (i < columns.size() - 1) {
                    sb.append(",");
                }
            }
            // IF NOT EXISTS leaves an existing table untouched, so addMissingColumns runs next,
            // whether this statement succeeds or fails.
            String sql = "CREATE TABLE IF NOT EXISTS " + this.tableName + " (" + sb.toString() + ")";
            Logger.debug(logTag, "create table sql: " + sql);
            try {
                db.execSQL(sql);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            this.addMissingColumns(db, this.tableName);
        }
    }

    protected boolean hasTable() {
        return this.tableName != null;
    }

    protected abstract String getBaseTableName();
    protected abstract void defineColumns(ArrayList<ColumnDef> columns);
    protected abstract void buildInsertSql(String commaSeparatedColumnNames, String commaSeparatedPlaceholderStr);
}
