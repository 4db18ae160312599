/*
 * A medication record: pill id, dose count, total and remaining amounts, prescription, pharmacy,
 * pharmacist and doctor details. A few fields have setters and the rest can only be read. equals
 * and hashCode both use the name, times, total amount and pill id, so two records that differ only
 * in remaining amount, URL or prescription details count as equal in sets and maps.
 */
package com.tortavia.clingsdk.model;

import java.util.Objects;

public class PillInfoStructureModel {
    private int pillId;
    private float times;
    private float totalNumber;
    private float remainNumber;
    private String url;
    private String name;
    private String prescription;
    private String medNo;
    private String medBrand;
    private float takeDays;
    private int refillCount;
    private float approveCount;
    private String refillDate;
    private String advice;
    private String pharmacyName;
    private String pharmacistName;
    private String doctorName;
    /**
     * The three id fields start at -1 and threshold starts at 14; no method in this class changes
     * them.
     */
    private int phid = -1;
    private int phsid = -1;
    private int doctorId = -1;
    private int threshold = 14;
    //pillid
    public int getPillId() {
        return pillId;
    }

    public void setTimes(float times){this.times = times;}

    public void setPillId(int pillId){this.pillId = pillId;}

    public void setUrl(String url){this.url = url;}

    public float getTimes(){return times;}

    public void setName(String name){this.name = name;}

    public void setTotalNumber(float totalNumber){
        this.totalNumber = totalNumber;
    }

    public float getTotalNumber(){
        return totalNumber;
    }

    /**
     * remainNumber takes no part in equals or hashCode, so changing it keeps a record's place in a
     * HashSet.
     */
    public void setRemainNumber(float remainNumber){
        this.remainNumber = remainNumber;
    }

    public float getRemainNumber(){
        return remainNumber;
    }

    public String getUrl(){return url;}

    /**
     * Matches on name, times, totalNumber and pillId; the floats compare with ==, so 10.0f matches
     * 10.0f but not 10.000001f, and a null or non-pill argument gives false.
     */
    @Override
    public boolean equals(Object obj) {
        boolean isSame = false;
        if( obj instanceof PillInfoStructureModel){
            PillInfoStructureModel pillModel = (PillInfoStructureModel)obj;
            if (getName().equals(pillModel.getName()) && getTimes() == pillModel.getTimes()
                    && getTotalNumber() == pillModel.getTotalNumber() && getPillId() == pillModel.getPillId()){
                isSame = true;
            }
        }

        return isSame;
    }

    public String getName(){return  name;}

    public String getPrescription(){return prescription;}

    public String getPharmacyName(){return pharmacyName;}

    /**
     * Hashes exactly the four fields equals compares, so equal records always get the same hash.
     */
    @Override
    public int hashCode() {
        // Objects.hash accepts a null name.
        return Objects.hash(pillId, times, totalNumber, name);
    }

    public String getMedNo(){return medNo;}

    public String getMedBrand(){return medBrand;}

    public float getTakeDays(){return takeDays;}

    public int getRefillCount(){return refillCount;}

    public float getApproveCount(){return approveCount;}

    public String getRefillDate(){return refillDate;}

    public  String getAdvice(){return advice;}

    public int getPhid(){
        return phid;
    }

    public int getPhsid(){return phsid;}

    public int getDoctorId(){return doctorId;}

    public String getPharmacistName(){return pharmacistName;}

    public String getDoctorName(){return doctorName;}
    /**
     * Lists every field, threshold included, quoting the string ones.
     */
    @Override
    public String toString() {
        return "PillinfoStructureModel{" +
                "pillID=" + pillId +
                ", times=" + times +
                ", totalNumber=" + totalNumber +
                ", remainNumber=" + remainNumber +
                ", url='" + url + '\'' +
                ", name='" + name + '\'' +
                ", prescription='" + prescription + '\'' +
                ", med_no='" + medNo + '\'' +
                ", med_brand='" + medBrand + '\'' +
                ", take_days=" + takeDays +
                ", refill_count=" + refillCount +
                ", approve_count=" + approveCount +
                ", refill_date='" + refillDate + '\'' +
                ", advice='" + advice + '\'' +
                ", phid=" + phid +
                ", phsid=" + phsid +
                ", doctorid=" + doctorId +
                ", pharmacyName='" + pharmacyName + '\'' +
                ", pharmacistName='" + pharmacistName + '\'' +
                ", doctorName='" + doctorName + '\'' +
                ", threshold=" + threshold +
                '}';
    }

    public int getThreshold(){
        return threshold;
    }
}
