/*
 * Turns a numeric sport type into one of 29 fixed name strings, such as the names ActivitySummary
 * prints in its log text.
 */
package com.tortavia.clingsdk.model;

public class SportsTypeNames {

    /**
     * Index 0 gives "sportsType_sleep" and 5 gives "sportsType_action_run"; the table is built
     * again on each call.
     */
    public static String getSportsTypeName(int toIndex){
        String[] sportsNames = new String[]{"sportsType_sleep",
                "sportsType_action_walk",
                "sportsType_mood",
                "sportsType_remind",
                "sportsType_map",
                "sportsType_action_run",
                "sportsType_manual_action_walk",
                "sportsType_manual_action_run",
                "sportsType_manual_action_cycling",
                "sportsType_manual_action_elliptical",
                "sportsType_manual_action_stairs",
                "sportsType_manual_action_aerobic",
                "sportsType_manual_action_rowing",
                "sportsType_manual_action_piloxing",
                "sportsType_manual_action_misc",
                "sportsType_action_quiet",
                "sportsType_action_active",
                "sportsType_manual_action_road_cycling",
                "sportsType_action_unwear",
                "sportsType_leap_manual_action_walk",
                "sportsType_leap_manual_outdoor_run",
                "sportsType_leap_manual_action_cycling",
                "sportsType_leap_manual_action_elliptical",
                "sportsType_leap_manual_action_stairs",
                "sportsType_leap_manual_action_aerobic",
                "sportsType_leap_manual_action_rowing",
                "sportsType_leap_manual_action_piloxing",
                "sportsType_leap_manual_action_misc",
                "sportsType_leap_manual_outdoor_cycling",};
        // Only indexes below the table length of 29 get a name; 29 and above return null, which
        // String.format prints as "null".
        if (toIndex < sportsNames.length) {
            return sportsNames[toIndex];
        }
        return null;
    }

}
