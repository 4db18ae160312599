/*
 * Holds one day's sleep, calorie and step targets keyed by the day's start time and formats them
 * for logging.
 */
package com.tortavia.clingsdk.model;

public class DailyGoals {
    public long dayBeginTime;
    public int sleepGoal;
    public int caloriesGoal;
    public int stepsGoal;
    public int extraGoal;

    public DailyGoals() {
    }

    /**
     * Parameter order is sleep, steps, calories, unlike the field order; extraGoal is left at 0,
     * and toString does not print it.
     */
    public DailyGoals(long dayBeginTime, int sleepGoal, int stepsGoal, int caloriesGoal) {
        this.dayBeginTime = dayBeginTime;
        this.sleepGoal = sleepGoal;
        this.caloriesGoal = caloriesGoal;
        this.stepsGoal = stepsGoal;
    }

    public String toString() {
        String strRet = "";
        strRet += String.format("daybegintime:%d, ",dayBeginTime);
        strRet += String.format("sleepgoal:%d, ",sleepGoal);
        strRet += String.format("stepsgoal:%d, ",stepsGoal);
        strRet += String.format("caloriesgoal:%d", caloriesGoal);
        return strRet;
    }
}
