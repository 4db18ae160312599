/*
 * Stores medicine details in the MedecineInfo table: dose counts, name and image URL, prescription
 * and refill data, pharmacy and doctor ids and names, a threshold, and the owning user id. The
 * class offers only a write path. save binds twenty-two values from a PillInfoStructureModel to
 * the REPLACE statement that buildInsertSql stores in the static insertSql, so that method must
 * have run before any save. setupTableName hands out the one shared instance.
 */
package com.tortavia.clingsdk.db.gps;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.database.DbUtilBase;
import com.tortavia.clingsdk.model.ColumnDef;
import com.tortavia.clingsdk.model.PillInfoStructureModel;
import com.tortavia.clingsdk.util.Logger;

import java.util.ArrayList;

public class MedicineInfoDao extends DbUtilBase {
    private final static String TAG = MedicineInfoDao.class.getSimpleName();
    /**
     * Only buildInsertSql sets this; it is null until then, and save passes it straight to
     * execSQL.
     */
    private static String insertSql = null;

    /**
     * The constructor is private, so the SingletonHolder instance is the only one; it also enables
     * logging for this class's tag.
     */
    private MedicineInfoDao() {
        Logger.enableTag(TAG);
    }

    /**
     * The JVM initialises this class on first use by setupTableName, giving lazy, thread-safe
     * one-time construction.
     */
    private static class SingletonHolder {
        public static MedicineInfoDao instance = new MedicineInfoDao();
    }

    @Override
    protected String getBaseTableName() {
        return "MedecineInfo";
    }

    @Override
    protected void buildInsertSql(String columnNames, String paramQuestionMarks) {
        // This is an INSERT OR REPLACE, so saving a medicine that collides with an existing row's
        // unique constraint replaces that row instead of failing.
        insertSql = "REPLACE INTO " + tableName + " (" + columnNames + ") VALUES(" +
                paramQuestionMarks + ");";
        if (insertSql != null) {
            Logger.debug(TAG, "ClingDbMedecineInfoUtil SQL_INSERT_OR_REPLACE_TO_TABLE != null");
            Logger.debug(TAG, "ClingDbMedecineInfoUtil SQL_INSERT_OR_REPLACE_TO_TABLE is " + insertSql);
        }
    }

    @Override
    protected void defineColumns(ArrayList<ColumnDef> paramArrayList) {
        // There are twenty-two columns, and save binds its values in exactly this order. Adding,
        // removing or reordering a column here needs a matching change to the bindArgs array.
        paramArrayList.add(new ColumnDef("pillid", 0, true, false));
        paramArrayList.add(new ColumnDef("times", 2, "0"));
        paramArrayList.add(new ColumnDef("totalnumber", 2, "0"));
        paramArrayList.add(new ColumnDef("remainnumber", 2, "0"));
        paramArrayList.add(new ColumnDef("url", 4, "0"));
        paramArrayList.add(new ColumnDef("name", 4, "0"));
        paramArrayList.add(new ColumnDef("userid", 0, "0"));

        paramArrayList.add(new ColumnDef("prescription", 4, "0"));
        paramArrayList.add(new ColumnDef("med_no", 4, "0"));
        paramArrayList.add(new ColumnDef("med_brand", 4, "0"));
        paramArrayList.add(new ColumnDef("take_days", 2, "0"));
        paramArrayList.add(new ColumnDef("refill_count", 0, "0"));
        paramArrayList.add(new ColumnDef("approve_count", 2, "0"));
        paramArrayList.add(new ColumnDef("refill_date", 4, "0"));
        paramArrayList.add(new ColumnDef("advice", 4, "0"));
        paramArrayList.add(new ColumnDef("phid", 0, "0"));
        paramArrayList.add(new ColumnDef("phsid", 0, "0"));
        paramArrayList.add(new ColumnDef("doctorid", 0, "0"));
        paramArrayList.add(new ColumnDef("pharmacyName", 4, "0"));
        paramArrayList.add(new ColumnDef("pharmacistName", 4, "0"));
        paramArrayList.add(new ColumnDef("doctorName", 4, "0"));
        paramArrayList.add(new ColumnDef("threshold", 0));
    }

    /**
     * Returns the shared instance; no table work happens here.
     */
    public static MedicineInfoDao setupTableName() {
        return SingletonHolder.instance;
    }

    public void save(PillInfoStructureModel pillInfoStructureModel, int userid) {
        // Skips a null model, or a pill id of zero or less, without writing anything.
        if (hasTable() == true && (pillInfoStructureModel != null) && (pillInfoStructureModel.getPillId() > 0)) {
            SQLiteDatabase db = ClingDatabase.getInstance().getWritableDatabase();

            try {
                // The argument order mirrors defineColumns. takeDays and approveCount are bound as
                // Float and refillCount as Integer; String fields go in exactly as the model
                // returns them.
                Object[] bindArgs = new Object[]{
                        Integer.valueOf(pillInfoStructureModel.getPillId()),
                        Float.valueOf(pillInfoStructureModel.getTimes()),
                        Float.valueOf(pillInfoStructureModel.getTotalNumber()),
                        Float.valueOf(pillInfoStructureModel.getRemainNumber()),
                        pillInfoStructureModel.getUrl(),
                        pillInfoStructureModel.getName(),
                        Integer.valueOf(userid),
                        pillInfoStructureModel.getPrescription(),
                        pillInfoStructureModel.getMedNo(),
                        pillInfoStructureModel.getMedBrand(),
                        Float.valueOf(pillInfoStructureModel.getTakeDays()),
                        Integer.valueOf(pillInfoStructureModel.getRefillCount()),
                        Float.valueOf(pillInfoStructureModel.getApproveCount()),
                        pillInfoStructureModel.getRefillDate(),
                        pillInfoStructureModel.getAdvice(),
                        Integer.valueOf(pillInfoStructureModel.getPhid()),
                        Integer.valueOf(pillInfoStructureModel.getPhsid()),
                        Integer.valueOf(pillInfoStructureModel.getDoctorId()),
                        pillInfoStructureModel.getPharmacyName(),
                        pillInfoStructureModel.getPharmacistName(),
                        pillInfoStructureModel.getDoctorName(),
                        Integer.valueOf(pillInfoStructureModel.getThreshold())};

                // SQL errors are printed and swallowed, so the caller gets no signal that the
                // write failed.
                db.execSQL(insertSql, bindArgs);
            } catch (SQLException err) {
                err.printStackTrace();
            }
        }
    }
}
