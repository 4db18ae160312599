/*
 * Holds one body-composition measurement from a weight scale: weight, height, age and impedance
 * plus a set of derived figures, most paired with an int type field. parseMap fills the fields
 * from a string-keyed map, reading each paired figure from its key and its type from the same key
 * with "_type" appended, while the upload flag comes from a separate argument. The getters and
 * setters give plain access to the private fields, and toString dumps them all for logging.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.AppUtils;
import java.util.Map;

public class WeightParaModel {
    /**
     * Raw "time" value from the map; parseMap does no unit conversion.
     */
    public long getTime() { return time; }

    /**
     * Setters only store the value; nothing in this class recomputes bmi or any type field when
     * weight or height changes.
     */
    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setAge(int age) {
        this.age = age;
    }

    /**
     * Height as read from the "height" key; toString labels it heightcm.
     */
    public double getHeight() { return height; }

    public void setBmi(double bmi) {
        this.bmi = bmi;
    }

    public void setIsManual(int isManual) {
        this.isManual = isManual;
    }

    public int getAge() {
        return age;
    }

    public void setBodyFat(double bodyFat) {
        this.bodyFat = bodyFat;
    }

    /**
     * Takes an int, whereas parseMap reads a double and truncates it.
     */
    public void setImpedance(int impedance) {
        this.impedance = impedance;
    }

    /**
     * Int flag from "ismanual", returned as stored, not narrowed to 0 or 1.
     */
    public int getIsManual() {
        return isManual;
    }

    public void setVisceralFat(double visceralFat) {
        this.visceralFat = visceralFat;
    }

    public void setBmiType(int bmiType) {
        this.bmiType = bmiType;
    }

    /**
     * Whole-number impedance: a map value of 512.7 is stored as 512 by the cast in parseMap.
     */
    public int getImpedance() {
        return impedance;
    }

    public void setSkinFat(double skinFat) {
        this.skinFat = skinFat;
    }

    public void setBodyFatType(int bodyFatType) {
        this.bodyFatType = bodyFatType;
    }

    /**
     * Null until parseMap or setVersion assigns it.
     */
    public String getVersion() { return version; }

    /**
     * Accepts fractions, unlike parseMap, which reads calorie through getInteger.
     */
    public void setCalorie(double calorie) { this.calorie = calorie; }

    public void setVisceralFatType(int visceralFatType) {
        this.visceralFatType = visceralFatType;
    }

    /**
     * toString labels this weightkg while the map key is "weight".
     */
    public double getWeight() {
        return weight;
    }

    public void setWater(double water) {
        this.water = water;
    }

    public void setSkinFatType(int skinFatType) {
        this.skinFatType = skinFatType;
    }

    public double getBmi() {
        return bmi;
    }

    public void setSkeletalMuscle(double skeletalMuscle) {
        this.skeletalMuscle = skeletalMuscle;
    }

    public void setCalorieType(int calorieType) {
        this.calorieType = calorieType;
    }

    public int getBmiType() {
        return bmiType;
    }

    public void setBone(double bone) {
        this.bone = bone;
    }

    public void setWaterType(int waterType) {
        this.waterType = waterType;
    }

    public double getBodyFat() {
        return bodyFat;
    }

    public void setProtein(double protein) {
        this.protein = protein;
    }

    public void setSkeletalMuscleType(int skeletalMuscleType) {
        this.skeletalMuscleType = skeletalMuscleType;
    }

    public int getBodyFatType() {
        return bodyFatType;
    }

    /**
     * bodyAge has no matching type field, unlike most figures.
     */
    public void setBodyAge(double bodyAge) {
        this.bodyAge = bodyAge;
    }

    public void setBoneType(int boneType) {
        this.boneType = boneType;
    }

    public int getBoneType() {
        return boneType;
    }

    public double getVisceralFat() {
        return visceralFat;
    }

    public void setMuscle(double muscle) {
        this.muscle = muscle;
    }

    public void setProteinType(int proteinType) {
        this.proteinType = proteinType;
    }

    /**
     * Read from "visceralfat_type", with no underscore inside visceralfat.
     */
    public int getVisceralFatType() {
        return visceralFatType;
    }

    public void setNofatWeight(double nofatWeight) {
        this.nofatWeight = nofatWeight;
    }

    public void setMuscleType(int muscleType) {
        this.muscleType = muscleType;
    }

    public double getSkinFat() {
        return skinFat;
    }

    public void setHeart(double heart) {
        this.heart = heart;
    }

    public void setBodyType(int bodyType) {
        this.bodyType = bodyType;
    }

    public int getSkinFatType() {
        return skinFatType;
    }

    public void setHealth(double health) {
        this.health = health;
    }

    public void setHeartType(int heartType) {
        this.heartType = heartType;
    }

    public double getCalorie() {
        return calorie;
    }

    public int getCalorieType() {
        return calorieType;
    }

    public double getWater() {
        return water;
    }

    public int getWaterType() {
        return waterType;
    }

    public double getMuscle() {
        return muscle;
    }

    public int getMuscleType() {
        return muscleType;
    }

    /**
     * No type partner, as with bodyAge and health.
     */
    public double getNofatWeight() {
        return nofatWeight;
    }

    public int getBodyType() {
        return bodyType;
    }

    public double getHeart() {
        return heart;
    }

    public int getHeartType() {
        return heartType;
    }

    public double getHealth() {
        return health;
    }

    /**
     * Comes from the uploaded argument of the constructor or parseMap, never from the map; 0 by
     * default.
     */
    public int getHasUploaded() {
        return hasUploaded;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    /**
     * Lets a caller mark the record uploaded after parsing; a later parseMap with a non-null map
     * overwrites it with its argument.
     */
    public void setHasUploaded(int hasUploaded) {
        this.hasUploaded = hasUploaded;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    //***** people weight balance unified data class*****//
    private int hasUploaded = 0;
    /**
     * From bmi onward, each figure that has a type field is declared directly before it; all
     * fields stay at zero or null when built with the no-arg constructor.
     */
    private long time;
    private double weight;
    private int age;
    private double height;
    private int isManual;
    private int impedance;
    private String version;
    private double bmi;
    private int bmiType;
    private double bodyFat;
    private int bodyFatType;
    private double visceralFat;
    private int visceralFatType;
    private double skinFat;
    private int skinFatType;
    private double calorie;
    private int calorieType;
    private double water;
    private int waterType;
    private double skeletalMuscle;
    private int skeletalMuscleType;
    private double bone;
    private int boneType;
    private double protein;
    private int proteinType;
    private double bodyAge;
    private double muscle;
    private int muscleType;
    private double nofatWeight;
    private int bodyType;
    private double heart;
    private int heartType;
    private double health;

    public WeightParaModel() {

    }

    /**
     * Equivalent to the no-arg constructor followed by parseMap with the same arguments.
     */
    public WeightParaModel(Map<String, Object> map,int uploaded) {
        parseMap(map,uploaded);
    }

    public void parseMap(Map<String, Object> map, int uploaded) {

        // A null map leaves every field, including hasUploaded, untouched, and the uploaded
        // argument is then ignored.
        if (null!=map) {
            time =  AppUtils.getLong(map, "time");
            weight = AppUtils.getDouble(map, "weight");
            age = AppUtils.getInteger(map, "age");
            height = AppUtils.getDouble(map, "height");
            // hasUploaded is the only field not taken from the map.
            hasUploaded = uploaded;
            isManual = AppUtils.getInteger(map, "ismanual");
            version = AppUtils.getString(map, "version");

            // Impedance is read as a double and cast, which truncates toward zero.
            impedance = (int)AppUtils.getDouble(map, "impedance");
            bmi = AppUtils.getDouble(map, "bmi");
            bmiType = AppUtils.getInteger(map, "bmi_type");
            bodyFat = AppUtils.getDouble(map, "bodyfat");
            bodyFatType = AppUtils.getInteger(map, "bodyfat_type");
            bodyAge = AppUtils.getDouble(map, "body_age");
            bodyType = AppUtils.getInteger(map, "body_type");
            bone = AppUtils.getDouble(map, "bone");
            boneType = AppUtils.getInteger(map, "bone_type");
            // Read with getInteger rather than getDouble, so after parsing calorie holds a whole
            // number even though the field is a double.
            calorie = AppUtils.getInteger(map, "calorie");
            calorieType = AppUtils.getInteger(map, "calorie_type");
            heart = AppUtils.getDouble(map, "heart");
            heartType = AppUtils.getInteger(map, "heart_type");
            health = AppUtils.getDouble(map, "health");
            muscle = AppUtils.getDouble(map, "muscle");
            muscleType = AppUtils.getInteger(map, "muscle_type");

            skinFat = AppUtils.getDouble(map, "skinfat");
            skinFatType = AppUtils.getInteger(map, "skinfat_type");
            nofatWeight = AppUtils.getDouble(map, "nofat_weight");
            protein = AppUtils.getDouble(map, "protein");
            proteinType = AppUtils.getInteger(map, "protein_type");
            skeletalMuscle = AppUtils.getDouble(map, "skeletal_muscle");
            skeletalMuscleType = AppUtils.getInteger(map, "skeletal_muscle_type");
            // Key spelling is mixed: bodyfat, skinfat and visceralfat have no underscore while
            // skeletal_muscle, body_age and nofat_weight do, so a map built for this parser must
            // use these exact forms.
            visceralFat = AppUtils.getDouble(map, "visceralfat");
            visceralFatType = AppUtils.getInteger(map, "visceralfat_type");
            water = AppUtils.getDouble(map, "water");
            waterType = AppUtils.getInteger(map, "water_type");
        }
    }

    @Override
    public String toString() {
        // Labels follow the parseMap keys except time, height and weight, which print as
        // timestamp, heightcm and weightkg; version is wrapped in single quotes.
        return "WeightParaModel{" +
                "hasUploaded=" + hasUploaded +
                ", timestamp=" + time +
                ", heightcm=" + height +
                ", age=" + age +
                ", ismanual=" + isManual +
                ", impedance=" + impedance +
                ", version='" + version + '\'' +
                ", weightkg=" + weight +
                ", bmi=" + bmi +
                ", bmi_type=" + bmiType +
                ", bodyfat=" + bodyFat +
                ", bodyfat_type=" + bodyFatType +
                ", visceralfat=" + visceralFat +
                ", visceralfat_type=" + visceralFatType +
                ", skinfat=" + skinFat +
                ", skinfat_type=" + skinFatType +
                ", calorie=" + calorie +
                ", calorie_type=" + calorieType +
                ", water=" + water +
                ", water_type=" + waterType +
                ", skeletal_muscle=" + skeletalMuscle +
                ", skeletal_muscle_type=" + skeletalMuscleType +
                ", bone=" + bone +
                ", bone_type=" + boneType +
                ", protein=" + protein +
                ", protein_type=" + proteinType +
                ", body_age=" + bodyAge +
                ", muscle=" + muscle +
                ", muscle_type=" + muscleType +
                ", nofat_weight=" + nofatWeight +
                ", body_type=" + bodyType +
                ", heart=" + heart +
                ", heart_type=" + heartType +
                ", health=" + health +
                '}';
    }

    /**
     * Read from "skeletal_muscle"; its type comes from "skeletal_muscle_type".
     */
    public double getSkeletalMuscle() {
        return skeletalMuscle;
    }

    public int getSkeletalMuscleType() {
        return skeletalMuscleType;
    }

    /**
     * From "bone"; its type is held in boneType and read through getBoneType.
     */
    public double getBone() {
        return bone;
    }

    /**
     * From "protein"; paired with getProteinType.
     */
    public double getProtein() {
        return protein;
    }

    public int getProteinType() {
        return proteinType;
    }

    /**
     * Read from "body_age"; there is no body age type to go with it.
     */
    public double getBodyAge() {
        return bodyAge;
    }
}
