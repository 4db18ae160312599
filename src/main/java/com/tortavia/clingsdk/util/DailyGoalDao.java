/*
 * Persists per-day goal values keyed by a daytime column, in a table described to DbUtilBase
 * through defineColumns. The constructor passes false to the base class and calls init. insertGoal
 * relies on genericReplaceSql, which is only set in buildInsertSql. saveGoals writes a whole list
 * inside one transaction on the writable database. countBetween reports how many rows fall in a
 * daytime range. The single instance is created on the first getInstance call.
 */
package com.tortavia.clingsdk.util;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.database.DbUtilBase;
import com.tortavia.clingsdk.model.ColumnDef;
import com.tortavia.clingsdk.model.DailyGoals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DailyGoalDao extends DbUtilBase {
    private static final String TAG = "f";
    private String updateGoalSql = null;
    private String replaceGoalSql = null;
    private String genericReplaceSql = null;

    private DailyGoalDao() {
        super(false);
        Logger.enableTag(TAG);
        this.init();
    }

    public static DailyGoalDao getInstance() {
        return DailyGoalHolder.getInstance();
    }

    public int countBetween(long dayFrom, long dayTo) {
        int count = 0;
        if (this.hasTable()) {
            // SQL BETWEEN includes both bounds, so dayFrom 100 and dayTo 200 count rows at exactly
            // 100 and 200; the longs are concatenated straight into the statement.
            String sql = "Select Count(1) from " + this.tableName + " where " + "daytime" + " Between " + dayFrom + " And " + dayTo;
            ClingDatabase clingdb = ClingDatabase.getInstance();
            SQLiteDatabase db = clingdb.getWritableDatabase();

            try {
                Cursor cusor = db.rawQuery(sql, null);
                if (cusor != null) {
                    if (cusor.moveToFirst()) {
                        // Count(1) returns a single row, so column 0 holds the total; count stays
                        // 0 when the table is missing or the query throws.
                        count = cusor.getInt(0);
                    }

                    cusor.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return count;
    }

    /**
     * The caller passes in the database so that saveGoals can run every insert inside its own open
     * transaction.
     */
    public void insertGoal(SQLiteDatabase db, DailyGoals goal) {
        if (goal != null && this.hasTable()) {
            try {
                // Values bind positionally against the columns string given to buildInsertSql, so
                // they must follow the defineColumns order: daytime first, and extraGoal in the
                // slot of restHrGoal.
                db.execSQL(this.genericReplaceSql, new Object[]{goal.dayBeginTime, goal.sleepGoal, goal.stepsGoal, goal.caloriesGoal, goal.extraGoal});
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void buildInsertSql(String columns, String tokens) {
        this.genericReplaceSql = "REPLACE INTO " + this.tableName + " (" + columns + ") VALUES(" + tokens + ");";
        // These two statements put daytime last, unlike genericReplaceSql, so their arguments must
        // be ordered with daytime at the end.
        this.replaceGoalSql = "REPLACE INTO " + this.tableName + " (sleepgoal, stepsgoal, caloriesgoal, restHrGoal, daytime)  VALUES(?,?,?,?,?)";
        this.updateGoalSql = "UPDATE " + this.tableName + " set sleepgoal=?, stepsgoal=?, caloriesgoal=?, restHrGoal=?  where daytime=?";
    }

    @Override
    protected void defineColumns(ArrayList<ColumnDef> columns) {
        // daytime is listed first and alone takes the extra arguments with default "0", matching
        // the dayBeginTime value that insertGoal binds first.
        columns.add(new ColumnDef("daytime", 0, true, false, "0"));
        columns.add(new ColumnDef("sleepgoal", 0, "0"));
        columns.add(new ColumnDef("stepsgoal", 0));
        columns.add(new ColumnDef("caloriesgoal", 0));
        columns.add(new ColumnDef("restHrGoal", 0));
    }

    public void saveGoals(List<DailyGoals> goals) {
        if (goals != null && goals.size() > 0) {
            ClingDatabase clingdb = ClingDatabase.getInstance();
            SQLiteDatabase db = clingdb.getWritableDatabase();

            try {
                // One transaction covers all rows. insertGoal catches its own SQLException, so a
                // failing row is skipped. Any other exception skips setTransactionSuccessful, and
                // endTransaction then rolls back every row.
                db.beginTransaction();
                Iterator<DailyGoals> iterator = goals.iterator();

                while (iterator.hasNext()) {
                    DailyGoals goal = iterator.next();
                    this.insertGoal(db, goal);
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

        }
    }

    @Override
    protected String getBaseTableName() {
        return "cling_daily_goal_";
    }

    private static class DailyGoalHolder {
        static DailyGoalDao instance;

        static DailyGoalDao getInstance() {
            // Builds the instance on the first call; later calls return the same object.
            if (instance == null) {
                instance = new DailyGoalDao();
            }

            return instance;
        }
    }
}
