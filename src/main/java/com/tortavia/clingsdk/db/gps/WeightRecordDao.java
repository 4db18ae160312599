/*
 * Singleton store for body-composition weight records, built on DbUtilBase: the subclass supplies
 * the base table name and column list, and buildInsertSql receives column and placeholder strings
 * and keeps a REPLACE statement for later inserts. Reads map each row through readWeight into a
 * WeightParaModel, while insertWeight binds values by position in the order defineColumns adds its
 * 34 columns. Every public read or write first checks hasTable and otherwise returns an empty list
 * or does nothing.
 */
package com.tortavia.clingsdk.db.gps;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.database.DbUtilBase;
import com.tortavia.clingsdk.model.ColumnDef;
import com.tortavia.clingsdk.model.WeightParaModel;
import com.tortavia.clingsdk.util.Logger;

import java.util.ArrayList;

public class WeightRecordDao extends DbUtilBase {

    private static final String TAG = "g";

    /**
     * Static, written by buildInsertSql and bound against by insertWeight, so inserts need
     * buildInsertSql to have run first.
     */
    private static String insertSql;

    /**
     * Private so only InstanceHolder creates the instance.
     */
    private WeightRecordDao() {

        Logger.enableTag(TAG);
    }

    /**
     * The holder class is initialised on first access, and the JVM initialises a class once, so
     * every caller gets the same instance.
     */
    public static WeightRecordDao getInstance() {
        return WeightRecordDao.InstanceHolder.INSTANCE;
    }

    @Override
    protected void buildInsertSql(String column, String values) {
        // Example: columns "a, b" and values "?, ?" give REPLACE INTO <table> (a, b) VALUES(?, ?);
        // with tableName from DbUtilBase.
        insertSql = "REPLACE INTO " + tableName + " (" + column + ") VALUES(" + values + ");";
        if (insertSql != null) {
            Logger.debug(TAG, "ClingWeightUtil SQL_INSERT_OR_REPLACE_TO_TABLE != null");
            Logger.debug(TAG, "ClingWeightUtil SQL_INSERT_OR_REPLACE_TO_TABLE is " + insertSql);
        }
    }

    @Override
    protected String getBaseTableName() {
        // Returned to DbUtilBase as the base table name.
        return "WeightRecord";
    }

    @Override
    protected void defineColumns(ArrayList<ColumnDef> columnsToSet) {
        // The order of these calls must match the argument order in insertWeight, which binds all
        // 34 values by position; a new column needs a matching entry at the same position there.
        // timestamp is the only entry built with the four-argument ColumnDef constructor.
        columnsToSet.add(new ColumnDef("hasUploaded", 0));
        columnsToSet.add(new ColumnDef("timestamp", 1, true, false));
        columnsToSet.add(new ColumnDef("heightcm", 3));
        columnsToSet.add(new ColumnDef("age", 0));
        columnsToSet.add(new ColumnDef("ismanual", 0));
        columnsToSet.add(new ColumnDef("impedance", 0));
        columnsToSet.add(new ColumnDef("version", 4));
        columnsToSet.add(new ColumnDef("weightkg", 3));

        columnsToSet.add(new ColumnDef("bmi", 3));
        columnsToSet.add(new ColumnDef("bmi_type", 0));
        columnsToSet.add(new ColumnDef("bodyfat", 3));
        columnsToSet.add(new ColumnDef("bodyfat_type", 0));
        columnsToSet.add(new ColumnDef("visceralfat", 3));
        columnsToSet.add(new ColumnDef("visceralfat_type", 0));
        columnsToSet.add(new ColumnDef("skinfat", 3));
        columnsToSet.add(new ColumnDef("skinfat_type", 0));
        columnsToSet.add(new ColumnDef("calorie", 3));
        columnsToSet.add(new ColumnDef("calorie_type", 0));
        columnsToSet.add(new ColumnDef("water", 3));
        columnsToSet.add(new ColumnDef("water_type", 0));
        columnsToSet.add(new ColumnDef("skeletal_muscle", 3));

        columnsToSet.add(new ColumnDef("skeletal_muscle_type", 0));
        columnsToSet.add(new ColumnDef("bone", 3));
        columnsToSet.add(new ColumnDef("bone_type", 0));
        columnsToSet.add(new ColumnDef("protein", 3));
        columnsToSet.add(new ColumnDef("protein_type", 0));

        columnsToSet.add(new ColumnDef("body_age", 3));
        columnsToSet.add(new ColumnDef("muscle", 3));
        columnsToSet.add(new ColumnDef("muscle_type", 0));
        columnsToSet.add(new ColumnDef("nofat_weight", 3));
        columnsToSet.add(new ColumnDef("body_type", 0));
        columnsToSet.add(new ColumnDef("heart", 3));
        columnsToSet.add(new ColumnDef("heart_type", 0));
        columnsToSet.add(new ColumnDef("health", 3));
    }

    /**
     * Copies the row the cursor currently points at, so callers must have moved it onto a row
     * first; columns are looked up by name, so query column order does not matter. Returns null
     * only for a null cursor.
     */
    private WeightParaModel readWeight(Cursor cursor) {
        WeightParaModel lastWeight = null;
        if(cursor != null){
            lastWeight = new WeightParaModel();
            lastWeight.setTime(cursor.getLong(cursor.getColumnIndex("timestamp")));
            lastWeight.setWeight(cursor.getDouble(cursor.getColumnIndex("weightkg")));
            lastWeight.setAge(cursor.getInt(cursor.getColumnIndex("age")));
            lastWeight.setHeight(cursor.getDouble(cursor.getColumnIndex("heightcm")));

            lastWeight.setHasUploaded(cursor.getInt(cursor.getColumnIndex("hasUploaded")));
            lastWeight.setIsManual(cursor.getInt(cursor.getColumnIndex("ismanual")));
            // version is read as text, unlike the numeric columns around it.
            lastWeight.setVersion(cursor.getString(cursor.getColumnIndex("version")));
            lastWeight.setImpedance(cursor.getInt(cursor.getColumnIndex("impedance")));

            lastWeight.setBmi(cursor.getDouble(cursor.getColumnIndex("bmi")));
            lastWeight.setBmiType(cursor.getInt(cursor.getColumnIndex("bmi_type")));
            lastWeight.setBodyFat(cursor.getDouble(cursor.getColumnIndex("bodyfat")));
            lastWeight.setBodyFatType(cursor.getInt(cursor.getColumnIndex("bodyfat_type")));

            lastWeight.setBodyAge(cursor.getDouble(cursor.getColumnIndex("body_age")));
            lastWeight.setBodyType(cursor.getInt(cursor.getColumnIndex("body_type")));

            lastWeight.setBone(cursor.getDouble(cursor.getColumnIndex("bone")));
            lastWeight.setBoneType(cursor.getInt(cursor.getColumnIndex("bone_type")));

            lastWeight.setCalorie(cursor.getDouble(cursor.getColumnIndex("calorie")));
            lastWeight.setCalorieType(cursor.getInt(cursor.getColumnIndex("calorie_type")));

            lastWeight.setHeart(cursor.getDouble(cursor.getColumnIndex("heart")));
            lastWeight.setHeartType(cursor.getInt(cursor.getColumnIndex("heart_type")));
            lastWeight.setHealth(cursor.getDouble(cursor.getColumnIndex("health")));

            lastWeight.setMuscle(cursor.getDouble(cursor.getColumnIndex("muscle")));
            lastWeight.setMuscleType(cursor.getInt(cursor.getColumnIndex("muscle_type")));

            lastWeight.setSkinFat(cursor.getDouble(cursor.getColumnIndex("skinfat")));
            lastWeight.setSkinFatType(cursor.getInt(cursor.getColumnIndex("skinfat_type")));

            lastWeight.setNofatWeight(cursor.getDouble(cursor.getColumnIndex("nofat_weight")));

            lastWeight.setProtein(cursor.getDouble(cursor.getColumnIndex("protein")));
            lastWeight.setProteinType(cursor.getInt(cursor.getColumnIndex("protein_type")));

            lastWeight.setSkeletalMuscle(
                    cursor.getDouble(cursor.getColumnIndex("skeletal_muscle")));
            lastWeight.setSkeletalMuscleType(
                    cursor.getInt(cursor.getColumnIndex("skeletal_muscle_type")));

            lastWeight.setVisceralFat(cursor.getDouble(cursor.getColumnIndex("visceralfat")));
            lastWeight.setVisceralFatType(cursor.getInt(cursor.getColumnIndex("visceralfat_type")));

            lastWeight.setWater(cursor.getDouble(cursor.getColumnIndex("water")));
            lastWeight.setWaterType(cursor.getInt(cursor.getColumnIndex("water_type")));

        }
        return lastWeight;
    }

    /**
     * Get recent weight.
     *
     *@param count Getting recent "count" records
     * @return a ArrayList of  Weight
     */
    public ArrayList<WeightParaModel> getRecentWeights(int count) {
        // Returns up to count rows, newest timestamp first; an empty list rather than null when
        // there is no table, no rows or an SQLException.
        ArrayList<WeightParaModel> weights = new ArrayList<>();
        if (hasTable()) {
            SQLiteDatabase sqlDb = ClingDatabase.getInstance().getReadableDatabase();
            // Example: count 5 adds LIMIT 5 to the query.
            String selectSql =
                    String.format(
                            "SELECT * FROM %s order by timestamp DESC limit %d ", tableName, count);
            try {
                Cursor cursor = sqlDb.rawQuery(selectSql, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            WeightParaModel lastWeight = readWeight(cursor);
                            weights.add(lastWeight);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return weights;
    }

    /**
     * Both bounds are inclusive and rows come back oldest first; empty list on no table, no match
     * or an SQLException.
     */
    public ArrayList<WeightParaModel> getWeightsBetween(long startTimeStamp, long endTimeStamp) {
        ArrayList<WeightParaModel> weights = new ArrayList<>();
        if (hasTable()) {
            SQLiteDatabase sqlDb = ClingDatabase.getInstance().getReadableDatabase();
            String selectSql =
                    String.format(
                            "SELECT * FROM %s WHERE ( timestamp >=%d AND timestamp"
                                    + " <= %d) Order by  timestamp asc",
                            tableName, startTimeStamp, endTimeStamp);
            try {
                Cursor cursor = sqlDb.rawQuery(selectSql, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            WeightParaModel lastWeight = readWeight(cursor);
                            weights.add(lastWeight);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return weights;
    }

    /**
     * Uses REPLACE, so a row that clashes with an existing one on a unique constraint overwrites
     * it instead of failing. A null model or missing table writes nothing.
     */
    public void insertWeight(WeightParaModel modelPara) {
        if (hasTable()) {
            if (modelPara != null) {
                SQLiteDatabase sqlDb = ClingDatabase.getInstance().getWritableDatabase();
                try {
                    // insert data
                    sqlDb.execSQL(
                            insertSql,
                            new Object[]{
                                    modelPara.getHasUploaded(),
                                    modelPara.getTime(),
                                    modelPara.getHeight(),
                                    modelPara.getAge(),
                                    modelPara.getIsManual(),
                                    modelPara.getImpedance(),
                                    modelPara.getVersion(),
                                    modelPara.getWeight(),
                                    modelPara.getBmi(),
                                    modelPara.getBmiType(),
                                    modelPara.getBodyFat(),
                                    modelPara.getBodyFatType(),
                                    modelPara.getVisceralFat(),
                                    modelPara.getVisceralFatType(),
                                    modelPara.getSkinFat(),
                                    modelPara.getSkinFatType(),
                                    modelPara.getCalorie(),
                                    modelPara.getCalorieType(),
                                    modelPara.getWater(),
                                    modelPara.getWaterType(),

                                    modelPara.getSkeletalMuscle(),
                                    modelPara.getSkeletalMuscleType(),
                                    modelPara.getBone(),
                                    modelPara.getBoneType(),
                                    modelPara.getProtein(),

                                    modelPara.getProteinType(),
                                    modelPara.getBodyAge(),
                                    modelPara.getMuscle(),
                                    modelPara.getMuscleType(),
                                    modelPara.getNofatWeight(),

                                    modelPara.getBodyType(),
                                    modelPara.getHeart(),
                                    modelPara.getHeartType(),
                                    modelPara.getHealth(),
                            });

                } catch (SQLException e1) {
                    // Failures are printed and swallowed, so callers get no signal that the insert
                    // did not happen.
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Holder for the lazily created singleton returned by getInstance.
     */
    private static class InstanceHolder {
        public static WeightRecordDao INSTANCE;

        static {
            INSTANCE = new WeightRecordDao();
        }
    }
}
