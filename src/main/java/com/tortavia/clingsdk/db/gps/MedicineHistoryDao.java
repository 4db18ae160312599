/*
 * Stores medication-taking records in the MedecineHistory table and reads them back as
 * PillHistoryModel objects. save flattens each record's list of PillInfoStructureModel entries
 * into one comma-separated pillsdetail string of four values per pill, and parseRow splits that
 * string back into groups of four. findHistory looks up a record by timestampnew, reminder id and
 * user id. markFinished combines findHistory with save to rewrite the same record with isfinished
 * set. Writes use the REPLACE statement that buildInsertSql stores in the static insertSql, so
 * that method must have run before save. setupTableName hands out the single instance.
 */
package com.tortavia.clingsdk.db.gps;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.database.DbUtilBase;
import com.tortavia.clingsdk.model.ColumnDef;
import com.tortavia.clingsdk.model.PillHistoryModel;
import com.tortavia.clingsdk.model.PillInfoStructureModel;
import com.tortavia.clingsdk.util.DateUtil;
import com.tortavia.clingsdk.util.Logger;

import java.util.ArrayList;
import java.util.Locale;

public class MedicineHistoryDao extends DbUtilBase {
    private final static String TAG = MedicineHistoryDao.class.getSimpleName();
    /**
     * Only buildInsertSql sets this, and every save call shares it; it stays null until that
     * method runs.
     */
    private static String insertSql = null;

    /**
     * The constructor is private, so the only instance is the one SingletonHolder creates; it also
     * turns on logging for this class's tag.
     */
    private MedicineHistoryDao() {
        Logger.enableTag(TAG);
    }

    /**
     * The JVM initialises this holder class the first time setupTableName reads instance, which
     * makes construction lazy, thread-safe and one-time.
     */
    private static class SingletonHolder {

        public static MedicineHistoryDao instance = new MedicineHistoryDao();
    }


    @Override
    protected String getBaseTableName() {
        return "MedecineHistory";
    }

    @Override
    protected void buildInsertSql(String columnNames, String paramQuestionMarks) {
        // REPLACE INTO is SQLite's INSERT OR REPLACE: a row that collides with an existing unique
        // constraint is replaced instead of causing an error.
        insertSql = "REPLACE INTO " + tableName + " (" + columnNames + ") VALUES(" +
                paramQuestionMarks + ");";
        if (insertSql != null) {
            Logger.debug(TAG, "ClingDbMedecineHisUtil SQL_INSERT_OR_REPLACE_TO_TABLE != null");
            Logger.debug(TAG, "ClingDbMedecineHisUtil SQL_INSERT_OR_REPLACE_TO_TABLE is " + insertSql);
        }
    }


    @Override
    protected void defineColumns(ArrayList<ColumnDef> paramArrayList) {
        // save binds its seven values in this same column order: timestamp, daybegintime,
        // remindid, isfinished, pillsdetail, userid, timestampnew.
        paramArrayList.add(new ColumnDef("timestamp", 1, true, false));
        paramArrayList.add(new ColumnDef("daybegintime", 1));
        paramArrayList.add(new ColumnDef("remindid", 0, false, false));
        paramArrayList.add(new ColumnDef("isfinished", 0, "0"));
        paramArrayList.add(new ColumnDef("pillsdetail", 4, "0"));
        paramArrayList.add(new ColumnDef("userid", 0, "0"));
        paramArrayList.add(new ColumnDef("timestampnew", 1, "0"));
    }

    /**
     * Builds one PillHistoryModel from the cursor's current row and returns null only when the
     * cursor is null.
     */
    private PillHistoryModel parseRow(Cursor paramCursor) {
        PillHistoryModel localPillHistoryModel = null;

        if (paramCursor != null) {
            localPillHistoryModel = new PillHistoryModel();
            localPillHistoryModel.setStartTime(paramCursor.getLong(paramCursor.getColumnIndex("timestamp")));
            // The timestamp column maps to the start time, while timestampnew maps to the pill
            // timestamp that findHistory matches on.
            localPillHistoryModel.setPillTimeStamp(paramCursor.getLong(paramCursor.getColumnIndex("timestampnew")));
            localPillHistoryModel.setReminderId(paramCursor.getInt(paramCursor.getColumnIndex("remindid")));
            localPillHistoryModel.setFinished(paramCursor.getInt(paramCursor.getColumnIndex("isfinished")) > 0 ? true : false);
            // pillsdetail 每 4 个值为一组：药品 id 和三个浮点数
            String[] arrayOfString = paramCursor.getString(paramCursor.getColumnIndex("pillsdetail")).split(",");
            // pillsDetail is set only when the piece count is a positive multiple of four. An
            // empty pillsdetail string splits into one empty piece, so the model is left without a
            // detail list.
            if (arrayOfString != null && arrayOfString.length > 0 && arrayOfString.length % 4 == 0) {
                ArrayList<PillInfoStructureModel> localArrayList = new ArrayList<PillInfoStructureModel>();
                // For example, "3,2.000000,30.000000,28.000000" gives one entry with pill id 3,
                // times 2, total 30 and remaining 28; eight pieces would give two entries.
                for (int i = 0; i < arrayOfString.length; i += 4) {
                    PillInfoStructureModel localPillInfoStructureModel = new PillInfoStructureModel();
                    // The id piece must be an integer string, as save writes it with %d;
                    // Integer.valueOf throws NumberFormatException on a decimal.
                    localPillInfoStructureModel.setPillId(Integer.valueOf(arrayOfString[(i + 0)]).intValue());
                    localPillInfoStructureModel.setTimes(Float.valueOf(arrayOfString[(i + 1)]).floatValue());
                    localPillInfoStructureModel.setTotalNumber(Float.valueOf(arrayOfString[(i + 2)]).floatValue());
                    localPillInfoStructureModel.setRemainNumber(Float.valueOf(arrayOfString[(i + 3)]).floatValue());
                    localArrayList.add(localPillInfoStructureModel);
                }
                localPillHistoryModel.setPillsDetail(localArrayList);
            }
        }
        return localPillHistoryModel;
    }

    /**
     * Despite its name, this only returns the shared instance and does no table work itself.
     */
    public static MedicineHistoryDao setupTableName() {
        return SingletonHolder.instance;
    }

    /**
     * Returns null when the table is missing, no row matches, or the query throws an SQLException.
     */
    public PillHistoryModel findHistory(long timpStamp, int reminderId, int userId) {
        PillHistoryModel localPillHistoryModel = null;
        if (hasTable() == true) {
            SQLiteDatabase db = ClingDatabase.getInstance().getReadableDatabase();

            // Locale.US keeps the %d values as plain ASCII digits in the SQL text.
            String querySql = String.format(Locale.US, "SELECT * FROM %s WHERE ( timestampnew=%d AND remindid=%d AND userid=%d)", tableName, timpStamp, reminderId, userId);
            try {
                Cursor localCursor = db.rawQuery(querySql, null);
                if (localCursor != null) {
                    if (localCursor.moveToFirst()) {
                        // Each matching row is parsed in turn, so when several rows match, the
                        // last row the cursor returns is the result.
                        do {
                            localPillHistoryModel = parseRow(localCursor);
                        } while (localCursor.moveToNext());
                    }
                    localCursor.close();
                }
            } catch (SQLException err) {
                err.printStackTrace();
            }
        }

        return localPillHistoryModel;
    }

    // 外部调用的接口

    /***
     * 保存一条服药记录，药品明细以逗号分隔存储
     */
    public void save(PillHistoryModel pillHistoryModel, int userid) {
        // A null model, or a reminder id of zero or less, is silently ignored and nothing is
        // written.
        if (hasTable() == true && (pillHistoryModel != null) && (pillHistoryModel.getReminderId() > 0)) {
            SQLiteDatabase db = ClingDatabase.getInstance().getWritableDatabase();

            StringBuilder localStringBuilder = new StringBuilder();
            // Each pill becomes four values: id, times, total and remaining. Groups are joined by
            // commas, with no trailing comma after the last group. For example, two pills give
            // "1,1.000000,10.000000,9.000000,2,0.500000,20.000000,19.500000", eight pieces that
            // parseRow reads back as two entries.
            if (pillHistoryModel.getPillsDetail() != null) {
                if (pillHistoryModel.getPillsDetail().size() > 0) {
                    for (int i = 0; i < pillHistoryModel.getPillsDetail().size(); i++) {
                        PillInfoStructureModel localPillInfoStructureModel = pillHistoryModel.getPillsDetail().get(i);
                        if (i == (pillHistoryModel.getPillsDetail().size() - 1)) {
                            localStringBuilder.append(String.format(Locale.US, "%d,", Integer.valueOf(localPillInfoStructureModel.getPillId())));
                            // %f writes six decimal places, and Locale.US forces a dot as the
                            // separator, so Float.valueOf in parseRow can parse the value back.
                            localStringBuilder.append(String.format(Locale.US, "%f,", Float.valueOf(localPillInfoStructureModel.getTimes())));
                            localStringBuilder.append(String.format(Locale.US, "%f,", Float.valueOf(localPillInfoStructureModel.getTotalNumber())));
                            localStringBuilder.append(String.format(Locale.US, "%f", Float.valueOf(localPillInfoStructureModel.getRemainNumber())));
                        } else {
                            localStringBuilder.append(String.format(Locale.US, "%d,", Integer.valueOf(localPillInfoStructureModel.getPillId())));
                            localStringBuilder.append(String.format(Locale.US, "%f,", Float.valueOf(localPillInfoStructureModel.getTimes())));
                            localStringBuilder.append(String.format(Locale.US, "%f,", Float.valueOf(localPillInfoStructureModel.getTotalNumber())));
                            localStringBuilder.append(String.format(Locale.US, "%f,", Float.valueOf(localPillInfoStructureModel.getRemainNumber())));
                        }
                    }
                }
            }

            try {
                // A null or empty detail list stores an empty pillsdetail string. daybegintime is
                // not read from the model; DateUtil.getDayBeginTime derives it from the pill
                // timestamp. SQL errors are printed and swallowed, so the caller gets no failure
                // signal.
                db.execSQL(insertSql, new Object[]{
                        Long.valueOf(pillHistoryModel.getStartTime()),
                        Long.valueOf(DateUtil.getDayBeginTime(pillHistoryModel.getPillTimeStamp())),
                        Integer.valueOf(pillHistoryModel.getReminderId()),
                        Integer.valueOf(pillHistoryModel.isFinished() == true ? 1 : 0),
                        localStringBuilder.toString(),
                        Integer.valueOf(userid),
                        Long.valueOf(pillHistoryModel.getPillTimeStamp())}
                );
            } catch (SQLException err) {
                err.printStackTrace();
            }
        }
    }

    // 将指定的记录标记为已完成并重新保存
    public boolean markFinished(long timpStamp, int reminderId, int userId) {
        // true only means a matching row was found; it does not confirm the rewrite, because save
        // drops SQL errors without reporting them.
        boolean isSuccess = false;

        PillHistoryModel pillHistoryModel = findHistory(timpStamp, reminderId, userId);
        if (pillHistoryModel != null) {
            isSuccess = true;

            // 修改模型 并且调用 save接口 实现覆盖存储
              pillHistoryModel.setFinished(true);
              // The model keeps the timestamps and reminder id read from the row, so the REPLACE
              // writes those same values back with only isfinished changed.
              save(pillHistoryModel, userId);
        }

        return isSuccess;
    }
}
