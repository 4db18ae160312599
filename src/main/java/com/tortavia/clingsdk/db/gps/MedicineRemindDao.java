/*
 * Keeps medication reminder entries in the MedecineRemind table: reminder id, local id, hour,
 * minute, weekday value and a pillids string. save writes one PillReminderModel through the
 * REPLACE statement that buildInsertSql stores in the static insertSql, so that method must run
 * before any save. findAll and findByLocalId read rows back through parseRow, and deleteAll
 * empties the table. setupTableName returns the single shared instance.
 */
package com.tortavia.clingsdk.db.gps;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.database.DbUtilBase;
import com.tortavia.clingsdk.model.ColumnDef;
import com.tortavia.clingsdk.model.PillReminderModel;
import com.tortavia.clingsdk.util.Logger;

import java.util.ArrayList;
import java.util.Locale;

public class MedicineRemindDao extends DbUtilBase {
    private final static String TAG = MedicineRemindDao.class.getSimpleName();
    /**
     * Only buildInsertSql sets this, and it stays null until that method has run; save passes it
     * directly to execSQL.
     */
    private static String insertSql = null;

    /**
     * The constructor is private, so the holder's instance is the only one; it also enables
     * logging for this class's tag.
     */
    private MedicineRemindDao() {
        Logger.enableTag(TAG);
    }

    /**
     * The JVM initialises this class when setupTableName first reads instance, which makes
     * construction lazy and thread-safe.
     */
    private static class SingletonHolder {

        public static MedicineRemindDao instance = new MedicineRemindDao();
    }


    @Override
    protected String getBaseTableName() {
        return "MedecineRemind";
    }

    @Override
    protected void buildInsertSql(String columnNames, String paramQuestionMarks) {
        // REPLACE INTO replaces any existing row that collides on a unique constraint instead of
        // failing.
        insertSql = "REPLACE INTO " + tableName + " (" + columnNames + ") VALUES(" +
                paramQuestionMarks + ");";
        if (insertSql != null) {
            Logger.debug(TAG, "ClingDbMedecineRemindUtil SQL_INSERT_OR_REPLACE_TO_TABLE != null");
            Logger.debug(TAG, "ClingDbMedecineRemindUtil SQL_INSERT_OR_REPLACE_TO_TABLE is " + insertSql);
        }
    }


    @Override
    protected void defineColumns(ArrayList<ColumnDef> paramArrayList) {
        // save binds its six values in this column order: reminder id, local id, hour, minute,
        // weekday, pillids.
        paramArrayList.add(new ColumnDef("medecineremindid", 0, true, false));
        paramArrayList.add(new ColumnDef("medecinelocalid", 0));
        paramArrayList.add(new ColumnDef("hour", 0, "0"));
        paramArrayList.add(new ColumnDef("minute", 0, "0"));
        paramArrayList.add(new ColumnDef("weekday", 0, "0"));
        paramArrayList.add(new ColumnDef("pillids", 4, "0"));
    }

    /**
     * Copies the current row into a PillReminderModel and keeps pillids as the raw stored string.
     * Returns null only when the cursor is null.
     */
    private PillReminderModel parseRow(Cursor paramCursor) {
        PillReminderModel localPillReminderModel = null;
        if (paramCursor != null) {
            localPillReminderModel = new PillReminderModel();
            localPillReminderModel.setReminderId(paramCursor.getInt(paramCursor.getColumnIndex("medecineremindid")));
            localPillReminderModel.setLocalId(paramCursor.getInt(paramCursor.getColumnIndex("medecinelocalid")));
            localPillReminderModel.setHour(paramCursor.getInt(paramCursor.getColumnIndex("hour")));
            localPillReminderModel.setMinute(paramCursor.getInt(paramCursor.getColumnIndex("minute")));
            localPillReminderModel.setWeekday(paramCursor.getInt(paramCursor.getColumnIndex("weekday")));
            localPillReminderModel.setPillIds(paramCursor.getString(paramCursor.getColumnIndex("pillids")));
        }
        return localPillReminderModel;
    }

    /**
     * Returns the shared instance; it creates no table.
     */
    public static MedicineRemindDao setupTableName() {
        return SingletonHolder.instance;
    }

    /***
     * 查询所有有效的提醒项，按小时、分钟升序排列
     */
    public ArrayList<PillReminderModel> findAll() {
        // This stays null unless at least one row matches, so callers get null, not an empty list,
        // when there are no reminders, the table is missing, or the query fails.
        ArrayList<PillReminderModel> localArrayList = null;
        if (hasTable() == true) {
            SQLiteDatabase db = ClingDatabase.getInstance().getReadableDatabase();

            // Only rows whose reminder id, local id and weekday are all above zero are returned,
            // sorted by hour and then by minute, both ascending. Unlike the other queries, this
            // format call uses the default locale.
            String querySql = String.format("SELECT * FROM %s WHERE " +
                    "(medecineremindid >0 AND medecinelocalid>0 AND weekday >0) Order by hour, minute ASC", tableName);
            try {
                Cursor localCursor = db.rawQuery(querySql, null);
                if (localCursor != null) {
                    if (localCursor.moveToFirst()) {
                        do {
                            PillReminderModel localPillReminderModel = parseRow(localCursor);
                            if (localArrayList == null)
                                localArrayList = new ArrayList<PillReminderModel>();
                            localArrayList.add(localPillReminderModel);
                        } while (localCursor.moveToNext());
                    }
                    localCursor.close();
                }
            } catch (SQLException err) {
                err.printStackTrace();
            }
        }

        return localArrayList;
    }

    /**
     * Returns the row with this local id, or null when localId is zero or less, nothing matches,
     * or any exception is thrown.
     */
    public PillReminderModel findByLocalId(int localId) {
        PillReminderModel localPillReminderModel = null;
        if ((hasTable() == true) && (localId > 0)) {
            SQLiteDatabase db = ClingDatabase.getInstance().getReadableDatabase();
            try {
                Cursor localCursor = db.rawQuery(String.format(Locale.US,
                        "SELECT * FROM %s WHERE medecinelocalid = %d ;", tableName, localId), null);
                if (localCursor != null) {
                    // Only the first matching row is read; any further matches are ignored.
                    if (localCursor.moveToFirst()) {
                        localPillReminderModel = parseRow(localCursor);
                    }
                    localCursor.close();
                }
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
        return localPillReminderModel;
    }

    /***
     *  每次存储一项提醒
     */
    public void save(PillReminderModel remindModel) {
        // A null model, or a reminder id of zero or less, writes nothing.
        if (hasTable() == true && (remindModel != null) && (remindModel.getReminderId() > 0)) {
            SQLiteDatabase db = ClingDatabase.getInstance().getWritableDatabase();
            try {
                Object[] bindArgs = new Object[]{
                        Integer.valueOf(remindModel.getReminderId()),
                        Integer.valueOf(remindModel.getLocalId()),
                        Integer.valueOf(remindModel.getHour()),
                        Integer.valueOf(remindModel.getMinute()),
                        Integer.valueOf(remindModel.getWeekday()),
                        remindModel.getPillIds()};

                // SQL errors are printed and swallowed, so the caller cannot tell whether the
                // reminder was stored.
                db.execSQL(insertSql, bindArgs);
            } catch (SQLException err) {
                err.printStackTrace();
            }
        }
    }

    /***
     * 删除表中所有提醒
     */
    public void deleteAll() {
        // Deletes every row with no condition, and does nothing when the table is missing.
        if (hasTable()) {
            try {
                SQLiteDatabase db = ClingDatabase.getInstance().getWritableDatabase();
                db.execSQL(String.format(Locale.US, "DELETE FROM %s  ;", tableName));
            } catch (SQLException err) {
                err.printStackTrace();
            }
        }
    }
}
