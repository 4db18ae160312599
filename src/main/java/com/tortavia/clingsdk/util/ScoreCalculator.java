/*
 * Turns a member's raw activity figures into 0–100 scores, using a group level (0–3), a gender
 * index (0 or 1) and an age to pick reference limits and coefficients from fixed four-dimensional
 * tables. The per-metric calculators for duration, intensity, energy and recovery call lookupLimit
 * and lookupCoefficient and write the chosen limit into the shared
 * SessionState.getInstance().scoreLimits, so each call replaces the limit left by the previous
 * one. lookupLimit switches between two limit tables through isNewFirmware, which reads device
 * info from SessionState and caches its verdict in ClingSharedPreferenceUtil. Composite, overall
 * and weighted scores combine these scores with group-specific weights, and the MemberDetail
 * overloads take level, gender and age from the member.
 */
package com.tortavia.clingsdk.util;

import com.tortavia.clingsdk.model.MemberDetail;

/**
 * Every method is static, so creating an instance matters only for the constructor's side effect
 * of enabling logTag in Logger.
 */
public class ScoreCalculator {

    /**
     * Holds the class's simple name, "ScoreCalculator", as the tag switched on by the constructor.
     */
    private static final String logTag = ScoreCalculator.class.getSimpleName();

    public ScoreCalculator() {
        Logger.enableTag(logTag);
    }

    /**
     * Each hasFlagN tests the single bit whose value is N, so hasFlag16 tests 0x10 and hasFlag1024
     * tests 0x400. The mask is one positive bit, so the AND yields either 0 or that bit, and the >
     * 0L comparison acts as a plain bit test.
     */
    public static boolean hasFlag1(long flag)
    {
        return (flag & 1) > 0L;
    }

    public static boolean hasFlag2(long flag)
    {
        return (flag & 2) > 0L;
    }

    public static boolean hasFlag4(long flag)
    {
        return (flag & 4) > 0L;
    }

    public static boolean hasFlag8(long flag)
    {
        return (flag & 8) > 0L;
    }

    public static boolean hasFlag16(long flag)
    {
        return (flag&0x10) > 0L;
    }

    public static boolean hasFlag64(long flag)
    {
        return (flag&0x40) > 0L;
    }

    public static boolean hasFlag128(long flag)
    {
        return (flag&0x80) > 0L;
    }

    public static boolean hasFlag1024(long flag)
    {
        return (flag&0x400) > 0L;
    }

    public static boolean hasFlag2048(long flag)
    {
        return (flag&0x800) > 0L;
    }

    // Decides from the device's firmware version whether the alternative limit table applies; the result is cached in preferences
    public static boolean isNewFirmware(){
        // Starts from the stored verdict, so that verdict is returned unchanged when there is no
        // device info or the version string is null or empty.
        boolean isNewFirmware = ClingSharedPreferenceUtil.getInstance().getNewFirmwareFlag();

        if (SessionState.getInstance().getDeviceInfoContext() != null) {

            String softwareVer = SessionState.getInstance().getDeviceInfoContext().softwareVersion;
            if (softwareVer!=null && softwareVer.length()>0) {
                // The version is parsed as a decimal number, so "1.2" becomes 1.2f and passes the
                // 1.11f bar. A version string that is not numeric makes Float.valueOf throw
                // NumberFormatException, which is not caught here.
                float firmwareVer = Float.valueOf(SessionState.getInstance().getDeviceInfoContext().softwareVersion);
                // The two gated model families need a minimum version. The three new-formula
                // models qualify at any version, and every other model is set to false.
                if ((AppUtils.isFirmwareGatedModel() && firmwareVer >= 1.11f) ||
                        (AppUtils.isLateFirmwareGatedModel() && firmwareVer >= 1.282f) ||
                        AppUtils.isNewFormulaModel() || AppUtils.isNewFormulaModelVariant() || AppUtils.isNewFormulaModelRevision()
                        ) {
                    isNewFirmware = true;
                } else {
                    isNewFirmware = false;
                }

                // Writes the fresh verdict back, so later calls made without device info reuse it.
                ClingSharedPreferenceUtil.getInstance().setNewFirmwareFlag(isNewFirmware);
            }
        }

        return isNewFirmware;
    }

    /**
     * Group 0 scales linearly against the limit. The other groups use a piecewise curve: a slow
     * ramp, a flat 10 (or a 15–30 ramp for the last group), then a rise to 100 at the limit. For
     * example, group 1, gender 0, age 30 gives a limit of 10000 in both tables, and a duration of
     * 6250 scores 10 + 90·3750/7500 = 55.
     */
    public static float calcDurationScore(int group, int gender, int age, float duration)
    {
        // Index 0 selects the duration column, which is the same in both limit tables.
        float maxDuration = lookupLimit(group, gender, age, 0);
        float score;
        if ( group == 0) {
            score = 100.0f * duration / maxDuration;
        }
        else if ( group == 1) {
            // Below 1000 the score is 10·duration/2500, so it reaches only about 4 before jumping
            // to the flat 10 band.
            if (duration < 1000.0f) {
                score = 10.0f * duration / 2500.0f;
            }
            else if (duration < 2500.0f) {
                score = 10.0f;
            }
            else {
                score = 10.0f + 90.0f * (duration - 2500.0f) / (maxDuration - 2500.0f);
            }
        }
        else if ( group == 2) {
            if (duration < 2500.0f) {
                score = 10.0f * duration / 5000.0f;
            }
            else if (duration < 5000.0f) {
                score = 10.0f;
            }
            else {
                score = 10.0f + 90.0f * (duration - 5000.0f) / (maxDuration - 5000.0f);
            }
        }
        else {
            if (duration < 5000.0f) {
                score = 10.0f * duration / 10000.0f;
            }
            else if (duration < 10000.0f) {
                // Between 5000 and 10000 the score climbs from 15 to 30, which meets the 30 that
                // starts the last segment.
                score = (float) (duration * 0.003);
            }
            else {
                score = 30.0f + 70.0f * (duration - 10000.0f) / (maxDuration - 10000.0f);
            }
        }

        // This floor comes after the score is computed, so it only affects the limit stored below
        // and not the divisions above.
        if (maxDuration < 1.0f)
            maxDuration = 1.0f;

        // Only the upper end is capped; the score has no lower bound here.
        if (score > 100.0f)
            score = 100.0f;

        // Truncates the limit to int and publishes it in shared session state, replacing whatever
        // value the previous call stored.
        SessionState.getInstance().scoreLimits.durationLimit = (int) maxDuration;

        return score;
    }

    /**
     * Index 2 is the one column in which the two limit tables differ. For group 1, gender 0, age
     * 30 the old limit is 1400 and the new one is 485, so an energy of 485 scores 100 under new
     * firmware but about 34.6 otherwise.
     */
    public static float calcEnergyScore(int group, int gender, int age, float energy)
    {
        float maxEnergy = lookupLimit(group, gender, age, 2);
        lookupCoefficient(group, gender, age, 2);
        float score = 100.0f * energy / maxEnergy;

        SessionState.getInstance().scoreLimits.energyLimit = (int) maxEnergy;

        if (score > 100.0f)
            score = 100.0f;

        return score;
    }
    /**
     * Values below 35 score 0, values from 35 up to the limit score 100, and values above the
     * limit lose coeff points per unit. For example, group 0, gender 0, age 30 gives a limit of 73
     * and a coefficient of 3.702, so 83 scores 100 − 10·3.702 ≈ 62.98.
     */
    public static float calcRecoveryScore(int group, int gender, int age, float recovery)
    {
        float maxRecovery = lookupLimit(group, gender, age, 3);
        float coeff = lookupCoefficient(group, gender, age, 3);
        float score;
        if (recovery < 35.0f)
            score = 0.0f;
        else if ( recovery <= maxRecovery)
            score = 100.0f;
        else
            score = 100.0f - (recovery - maxRecovery) * coeff;

        SessionState.getInstance().scoreLimits.recoveryLimit = (int) maxRecovery;

        // Clamps to the 0–100 range. For example, 110 in the case above would give about −36.97
        // and becomes 0.
        if (score > 100.0f)
            score = 100.0f;
        else if (score < 0.0f)
            score = 0.0f;

        return score;
    }

    /**
     * hundredRatio is the raw ratio that earns exactly 100, and under-18s face the higher bar. For
     * example, an adult in group 2 with a ratio of 40 scores 100·40/80 = 50.
     */
    public static float calcRatioScore(int group, int gender, int age, float ratio)
    {
        float hundredRatio = 0.0f;
        if ( group == 0) {
            hundredRatio = age < 18 ? 40.0f : 30.0f;
        }
        else if ( group == 1) {
            hundredRatio = age < 18 ? 75.0f : 50.0f;
        }
        else if ( group == 2) {
            hundredRatio = age < 18 ? 100.0f : 80.0f;
        }
        else {
            hundredRatio = age < 18 ? 150.0f : 120.0f;
        }
        // Only the top is capped, so a negative ratio yields a negative score.
        float score = 100.0f * ratio / hundredRatio;
        if (score > 100.0f)
            score = 100.0f;

        return score;
    }
    /**
     * Works like calcRatioScore with different bars. For example, a 16-year-old in group 1 with a
     * threshold of 10 scores 100·10/40 = 25.
     */
    public static float calcThresholdScore(int group, int gender, int age, float threshold)
    {
        float hundredThreshold = 0.0f;
        if ( group == 0) {
            hundredThreshold = age < 18 ? 20.0f : 15.0f;
        }
        else if ( group == 1) {
            hundredThreshold = age < 18 ? 40.0f : 25.0f;
        }
        else if ( group == 2) {
            hundredThreshold = age < 18 ? 55.0f : 40.0f;
        }
        else {
            hundredThreshold = age < 18 ? 75.0f : 60.0f;
        }
        float score = 100.0f * threshold / hundredThreshold;
        if (score > 100.0f)
            score = 100.0f;

        return score;
    }

    /**
     * Every branch sets hundredWeek, the weekly value worth 100. For example, an adult in group 0
     * with scoreWeek 4 scores 40.
     */
    public static float calcShortTermScore(int group, int gender, int age, float scoreWeek)
    {
        float score = 0.0f;

        float hundredWeek = 30.0f;
        if ( group == 0) {
            hundredWeek = age < 18 ? 15.0f : 10.0f;
        }
        else if ( group == 1) {
            hundredWeek = age < 18 ? 20.0f : 15.0f;
        }
        else if ( group == 2) {
            hundredWeek = age < 18 ? 30.0f : 20.0f;
        }
        else {
            hundredWeek = age < 18 ? 40.0f : 30.0f;
        }

        score = 100.0f * scoreWeek / hundredWeek;

        if (score > 100.0f)
            score = 100.0f;

        return score;
    }

    /**
     * Uses the same bars as calcShortTermScore, so the same inputs give the same result.
     */
    public static float calcLongTermScore(int group, int gender, int age, float scoreWeek)
    {
        float score = 0.0f;

        float hundredWeek = 30.0f;
        if ( group == 0) {
            hundredWeek = age < 18 ? 15.0f : 10.0f;
        }
        else if ( group == 1) {
            hundredWeek = age < 18 ? 20.0f : 15.0f;
        }
        else if ( group == 2) {
            hundredWeek = age < 18 ? 30.0f : 20.0f;
        }
        else {
            hundredWeek = age < 18 ? 40.0f : 30.0f;
        }

        score = 100.0f * scoreWeek / hundredWeek;

        if (score > 100.0f)
            score = 100.0f;

        return score;
    }

    /**
     * Takes raw values, converts each one through its own calculator, then weights the results.
     */
    public static float calcCompositeScore(int group, int gender, int age, float ratioScore, float thresholdScore, float shortScore, float longScore)
    {
        // The sum is built in double and narrowed to float only when returned.
        double score = 0.0f;
        float scoreRatio = calcRatioScore(group, gender, age, ratioScore);
        float scoreThreshold = calcThresholdScore(group, gender, age, thresholdScore);
        float scoreShort = calcShortTermScore(group, gender, age, shortScore);
        float scoreLong = calcLongTermScore(group, gender, age, longScore);

        // The four weights in every branch add up to 0.8, so the composite peaks at 80 when all
        // four scores are 100.
        if ( group == 0) {
            score = 0.5 * scoreRatio + 0.1 * scoreThreshold + 0.1 * scoreShort + 0.1 * scoreLong;
        }
        else if ( group == 1) {
            score = 0.4 * scoreRatio + 0.2 * scoreThreshold + 0.1 * scoreShort + 0.1 * scoreLong;
        }
        else if ( group == 2) {
            score = 0.2 * scoreRatio + 0.3 * scoreThreshold + 0.2 * scoreShort + 0.1 * scoreLong;
        }
        else {
            score = 0.1 * scoreRatio + 0.2 * scoreThreshold + 0.3 * scoreShort + 0.2 * scoreLong;
        }

        return (float)score;
    }

    /**
     * Adds 0.2 of the recovery score to the composite, whose maximum is 80, so the two parts
     * together top out at 100. For example, a composite of 60 with a recovery score of 62.98 gives
     * about 72.6.
     */
    public static float calcOverallScore(int group, int gender, int age, float recoveryScore, float ratioScore, float thresholdScore, float shortScore, float longScore)
    {
        float scoreComposite = calcCompositeScore(group, gender, age, ratioScore, thresholdScore, shortScore, longScore);
        float scoreRecovery = calcRecoveryScore(group, gender, age, recoveryScore);
        float overallScore = (float)(0.2d * scoreRecovery + scoreComposite);

        // Catches any excess over 100 left by float rounding of the weighted sum.
        if (overallScore>100)
            overallScore = 100.0f;

        return overallScore;
    }

    /**
     * This overload and the ones below use mb.healthScore.level as the group, so mb and its
     * healthScore must be non-null, or a NullPointerException is thrown.
     */
    public static float calcCompositeScore(MemberDetail mb, float ratioScore, float thresholdScore, float shortScore, float longScore)
    {
        float score = calcCompositeScore(mb.healthScore.level, mb.gender, mb.age, ratioScore, thresholdScore, shortScore, longScore);
        return score;
    }

    public static float calcOverallScore(MemberDetail mb, float recoveryScore, float ratioScore, float thresholdScore, float shortScore, float longScore)
    {
        float score = calcOverallScore(mb.healthScore.level, mb.gender, mb.age, recoveryScore, ratioScore, thresholdScore, shortScore, longScore);
        return score;
    }
    public static float calcIntensityScore(MemberDetail mb, float intensity)
    {
        float score = calcIntensityScore(mb.healthScore.level, mb.gender, mb.age, intensity);
        return score;
    }
    public static float calcDurationScore(MemberDetail mb, float activeTime)
    {
        float score = calcDurationScore(mb.healthScore.level, mb.gender, mb.age, activeTime);
        return score;
    }
    public static float calcEnergyScore(MemberDetail mb, float energy)
    {
        float score = calcEnergyScore(mb.healthScore.level, mb.gender, mb.age, energy);
        return score;
    }
    public static float calcRecoveryScore(MemberDetail mb, float recovery)
    {
        float score = calcRecoveryScore(mb.healthScore.level, mb.gender, mb.age, recovery);
        return score;
    }

    /**
     * Unlike the other MemberDetail overloads, this one passes no gender or age; only the level
     * and the flag word reach the five-way weighting.
     */
    public static float calcWeightedScore(MemberDetail mb, float ratioScore, float thresholdScore, float shortScore, float longScore, float recoveryScore)
    {
        long activeTime = mb.activeFlags;

        // mb.activeFlags is passed as the flag word, so its low five bits decide which inputs take
        // part.
        float weightedScore = calcWeightedScore(mb.healthScore.level, activeTime, ratioScore, thresholdScore, shortScore, longScore, recoveryScore);

        return weightedScore;
    }

    /**
     * Returns the cached member's activeFlags only when its totalTime is positive, and 0
     * otherwise. A 0 sets no flags, so calcWeightedScore would return 0.
     */
    public static long getActiveSessionTime () {
        long activeTime = 0L;
        MemberDetail memberDetail = SessionState.getInstance().getCachedInfo();
        if (memberDetail !=null) {
            int totalTime = memberDetail.totalTime;
            if (totalTime > 0) {
                activeTime = memberDetail.activeFlags;
            }
        }

        return activeTime;
    }

    /**
     * The score is simply intensity times the coefficient; the limit is only stored. For example,
     * group 1, gender 0, age 30 gives a coefficient of 0.2222, so an intensity of 300 scores about
     * 66.7.
     */
    public static float calcIntensityScore(int group, int gender, int age, float intensity)
    {
        float maxIntensity = lookupLimit(group, gender, age, 1);
        float coeff = lookupCoefficient(group, gender, age, 1);

        // The floor applies only to the limit that is published.
        if (maxIntensity < 1.0f)
            maxIntensity = 1.0f;

        // The cast binds before the multiplication, so a limit of 450.0f is stored as 450·60 =
        // 27000.
        SessionState.getInstance().scoreLimits.intensityLimit = (int) maxIntensity * 60;

        float score = intensity * coeff;

        if (score > 100.0f)
            score = 100.0f;

        return score;
    }

    /**
     * Mixes five scores, using a weight set chosen by group and counting only the inputs whose
     * flag bit is set in the flag word.
     */
    public static float calcWeightedScore(int group, long activeTime, float ratioScore, float thresholdScore, float shortScore, float longScore, float recoveryScore) {

        float weight_time = 0.0f;
        float weight_energy = 0.0f;
        float weight_distance = 0.0f;
        float weight_step = 0.0f;
        float weight_recovery = 0.0f;

        float[] b_flip_param = new float[5];
        float[] in_scores = new float[5];

        /* rule engine */
        if( hasFlag1(activeTime) )
            b_flip_param[0] = 1.0f;
        if( hasFlag4(activeTime) )
            b_flip_param[1] = 1.0f;
        if( hasFlag2(activeTime) )
            b_flip_param[2] = 1.0f;
        if( hasFlag8(activeTime) )
            b_flip_param[3] = 1.0f;
        if( hasFlag16(activeTime) )
            b_flip_param[4] = 1.0f;


        /* mapping inputs */
        if( group == 1){
            weight_distance = 0.2f;
            weight_time = 0.2f;
            weight_step = 0.2f;
            weight_energy = 0.2f;
            weight_recovery = 0.2f;
        } else if( group == 2){
            weight_distance = 0.25f;
            weight_time = 0.15f;
            weight_step =0.2f;
            weight_energy = 0.25f;
            weight_recovery = 0.15f;
        } else if( group == 3 ){
            weight_distance = 0.2f;
            weight_time = 0.1f;
            weight_step =0.3f;
            weight_energy = 0.3f;
            weight_recovery = 0.1f;
        }
        else {
            weight_distance = 0.2f;
            weight_time = 0.3f;
            weight_step =0.15f;
            weight_energy = 0.15f;
            weight_recovery = 0.2f;
        }

        float[] weights = {weight_distance, weight_time, weight_step, weight_energy, weight_recovery};

        // The order here fixes which score each weights entry multiplies: slot 0 is recovery, 1
        // short-term, 2 long-term, 3 ratio and 4 threshold.
        in_scores[0] = recoveryScore;
        in_scores[1] = shortScore;
        in_scores[2] = longScore;
        in_scores[3] = ratioScore;
        in_scores[4] = thresholdScore;

        /* reweight */
        float[] W = new float[5];
        float sum_flip = 0.0f;

        for ( int i = 0; i < 5; i++ )
            sum_flip += b_flip_param[i];

        // An active slot keeps its own weight and gains an equal share of every inactive slot's
        // weight. For an active i and an inactive j, the denominator reduces to sum_flip; for an
        // active j, the numerator is 0. The active weights therefore sum to 1. For example, in
        // group 1 with only slots 0 and 2 active, each gets 0.2 + 0.6/2 = 0.5.
        for ( int i = 0; i < 5; i++ ) {
            W[i] = 0.0f;
            // Inactive slots keep W = 0. With no flags set, every W is 0 and the total is 0.
            if ( b_flip_param[i] > 0.0f ) {
                // contribution of own value;
                W[i] = weights[i];
                // contribution of others
                for ( int j = 0; j < 5; j++) {
                    if(j!=i)
                    {
                        // This line runs only when slot i is active, and the denominator is then
                        // at least 1, so it never divides by zero.
                        W[i] += weights[j] * (1.0f-b_flip_param[j])/(sum_flip+1.0f-b_flip_param[i]-b_flip_param[j]); //equal reallocation/redistribution principle
                    }
                }
            }
        }

        float total_score = 0.0f;

        for(int i=0;i<5;i++){
            total_score += W[i]*in_scores[i];
        }

        // Weights that should sum to 1 can leave the total just short of 100 after float rounding,
        // so values above 99.999 snap to exactly 100.
        if (total_score > 99.999f)
            total_score = 100.0f;

        return total_score;
    }


    // indexed by [group][age band: <18, 18-34, 35-49, 50+][gender][score type]
    public static float lookupCoefficient(int group, int gender, int age, int indexType)
    {
        // The table is built anew on every call. Callers use index 0 for duration, 1 for
        // intensity, 2 for energy and 3 for recovery.
        float coeffs[][][][] = new float[][][][] {
                {
                        {
                                {0.1f, 0.2083f, 0.0625f, 3.5710f},
                                {0.1f, 0.2083f, 0.0667f, 4.3500f}
                        },
                        {
                                {0.1f, 0.2380f, 0.0714f, 3.7020f},
                                {0.1f, 0.2380f, 0.0741f, 4.5400f}
                        },
                        {
                                {0.1f, 0.2500f, 0.0769f, 4.0010f},
                                {0.1f, 0.2500f, 0.0833f, 4.5400f}
                        },
                        {
                                {0.1f, 0.2632f, 0.0830f, 4.1670f},
                                {0.1f, 0.2632f, 0.0952f, 4.3500f}
                        }
                },
                {
                        {
                                {0.1f, 0.2041f, 0.045f, 2.78f},
                                {0.1f, 0.2041f, 0.048f, 3.125f}
                        },
                        {
                                {0.1f, 0.2222f, 0.050f, 2.86f},
                                {0.1f, 0.2222f, 0.051f, 3.23f}
                        },
                        {
                                {0.1f, 0.2326f, 0.0530f, 2.9400f},
                                {0.1f, 0.2326f, 0.0560f, 3.2300f}
                        },
                        {
                                {0.1f, 0.2500f, 0.0560f, 3.0300f},
                                {0.1f, 0.2500f, 0.0670f, 3.2300f}
                        }
                },
                {
                        {
                                {0.1f, 0.1961f, 0.0330f, 2.5000f},
                                {0.1f, 0.1961f, 0.0340f, 2.8600f}
                        },
                        {
                                {0.1f, 0.2151f, 0.0400f, 2.5600f},
                                {0.1f, 0.2151f, 0.0410f, 2.8600f}
                        },
                        {
                                {0.1f, 0.2222f, 0.0420f, 2.6300f},
                                {0.1f, 0.2222f, 0.0430f, 2.7800f}
                        },
                        {
                                {0.1f, 0.2326f, 0.0480f, 2.7000f},
                                {0.1f, 0.2326f, 0.0500f, 2.8600f}
                        }
                },
                {
                        {
                                {0.1f, 0.1905f, 0.0250f, 2.1700f},
                                {0.1f, 0.1905f, 0.0256f, 2.4400f}
                        },
                        {
                                {0.1f, 0.2000f, 0.0270f, 2.2200f},
                                {0.1f, 0.2000f, 0.0282f, 2.5100f}
                        },
                        {
                                {0.1f, 0.2083f, 0.0294f, 2.2700f},
                                {0.1f, 0.2083f, 0.0313f, 2.4400f}
                        },
                        {
                                {0.1f, 0.2222f, 0.0323f, 2.3300f},
                                {0.1f, 0.2222f, 0.0333f, 2.5000f}
                        }
                }
        };

        // Returned unchanged when the group, gender or index type is out of range. Age is never
        // rejected, because every int falls into some band.
        float coeff = 0.1f;

        if (group>=0 && group<4 && gender>=0 && gender<2 && indexType>=0 && indexType<4 ) {
            // The bands are <18 → 0, 18–34 → 1, 35–49 → 2 and 50+ → 3. For example, age 35 gives
            // band 2 and a negative age gives band 0.
            int age_group = 2;
            if (age < 18)
                age_group = 0;
            else if (age < 35)
                age_group = 1;
            else if (age < 50)
                age_group = 2;
            else
                age_group = 3;

            coeff = coeffs[group][age_group][gender][indexType];
        }
        return coeff;
    }

    // indexed by [group][age band: <18, 18-34, 35-49, 50+][gender][score type]
    public static float lookupLimit(int group, int gender, int age, int indexType)
    {
        // The firmware-independent table; it matches limitsM everywhere except the energy column
        // at index 2.
        float limits[][][][] = new float[][][][] {
                {
                        {
                                {9000.0f, 480.0f, 1100.0f, 72.0f},
                                {7000.0f, 480.0f, 1100.0f, 77.0f}
                        },
                        {
                                {7500.0f, 420.0f, 1000.0f, 73.0f},
                                {7500.0f, 420.0f,  900.0f, 78.0f}
                        },
                        {
                                {7500.0f, 400.0f, 900.0f,   75.0f},
                                {7500.0f, 400.0f, 800.0f,   78.0f}
                        },
                        {
                                {6000.0f, 380.0f, 800.0f,   76.0f},
                                {5000.0f, 380.0f, 700.0f,   79.0f}
                        }
                },
                {
                        {
                                {13000.0f, 490.0f, 1500.0f, 64.0f},
                                {11000.0f, 490.0f, 1500.0f, 68.0f}
                        },
                        {
                                {10000.0f, 450.0f, 1400.0f, 65.0f},
                                {10000.0f, 450.0f, 1400.0f, 69.0f}
                        },
                        {
                                {10000.0f, 430.0f, 1300.0f, 66.0f},
                                {10000.0f, 430.0f, 1300.0f, 69.0f}
                        },
                        {
                                {9000.0f, 400.0f, 1300.0f, 67.0f},
                                {8000.0f, 400.0f, 1100.0f, 69.0f}
                        }
                },
                {
                        {
                                {17000.0f, 510.0f, 2100.0f, 60.0f},
                                {15000.0f, 510.0f, 2000.0f, 65.0f}
                        },
                        {
                                {14000.0f, 465.0f, 1800.0f, 61.0f},
                                {12000.0f, 465.0f, 1700.0f, 65.0f}
                        },
                        {
                                {14000.0f, 450.0f, 1700.0f, 62.0f},
                                {12000.0f, 450.0f, 1600.0f, 64.0f}
                        },
                        {
                                {12000.0f, 430.0f, 1500.0f, 63.0f},
                                {10000.0f, 430.0f, 1400.0f, 65.0f}
                        }
                },
                {
                        {
                                {23000.0f, 525.0f, 2800.0f, 54.0f},
                                {21000.0f, 525.0f, 2700.0f, 59.0f}
                        },
                        {
                                {21000.0f, 500.0f, 2600.0f, 55.0f},
                                {20000.0f, 500.0f, 2500.0f, 60.0f}
                        },
                        {
                                {21000.0f, 480.0f, 2400.0f, 56.0f},
                                {20000.0f, 480.0f, 2200.0f, 59.0f}
                        },
                        {
                                {18000.0f, 450.0f, 2200.0f, 57.0f},
                                {16000.0f, 450.0f, 2100.0f, 60.0f}
                        }
                }
        };

        // limits used when the firmware supports the new calculation
        float limitsM[][][][] = new float[][][][] {
                {
                        {
                                {9000.0f, 480.0f, 428.0f, 72.0f},
                                {7000.0f, 480.0f, 428.0f, 77.0f}
                        },
                        {
                                {7500.0f, 420.0f, 389.0f, 73.0f},
                                {7500.0f, 420.0f, 350.0f, 78.0f}
                        },
                        {
                                {7500.0f, 400.0f, 350.0f, 75.0f},
                                {7500.0f, 400.0f, 311.0f, 78.0f}
                        },
                        {
                                {6000.0f, 380.0f, 311.0f, 76.0f},
                                {5000.0f, 380.0f, 272.0f, 79.0f}
                        }
                },
                {
                        {
                                {13000.0f, 490.0f, 519.0f, 64.0f},
                                {11000.0f, 490.0f, 519.0f, 68.0f}
                        },
                        {
                                {10000.0f, 450.0f, 485.0f, 65.0f},
                                {10000.0f, 450.0f, 485.0f, 69.0f}
                        },
                        {
                                {10000.0f, 430.0f, 450.0f, 66.0f},
                                {10000.0f, 430.0f, 450.0f, 69.0f}
                        },
                        {
                                {9000.0f, 400.0f, 450.0f, 67.0f},
                                {8000.0f, 400.0f, 381.0f, 69.0f}
                        }
                },
                {
                        {
                                {17000.0f, 510.0f, 778.0f, 60.0f},
                                {15000.0f, 510.0f, 741.0f, 65.0f}
                        },
                        {
                                {14000.0f, 465.0f, 667.0f, 61.0f},
                                {12000.0f, 465.0f, 630.0f, 65.0f}
                        },
                        {
                                {14000.0f, 450.0f, 630.0f, 62.0f},
                                {12000.0f, 450.0f, 593.0f, 64.0f}
                        },
                        {
                                {12000.0f, 430.0f, 556.0f, 63.0f},
                                {10000.0f, 430.0f, 519.0f, 65.0f}
                        }
                },
                {
                        {
                                {23000.0f, 525.0f, 1108.0f, 54.0f},
                                {21000.0f, 525.0f, 1069.0f, 59.0f}
                        },
                        {
                                {21000.0f, 500.0f, 1029.0f, 55.0f},
                                {20000.0f, 500.0f, 990.0f, 60.0f}
                        },
                        {
                                {21000.0f, 480.0f, 950.0f, 56.0f},
                                {20000.0f, 480.0f, 871.0f, 59.0f}
                        },
                        {
                                {18000.0f, 450.0f, 871.0f, 57.0f},
                                {16000.0f, 450.0f, 831.0f, 60.0f}
                        }
                }
        };

        // Out-of-range group, gender or index type returns 1.0, which is still a nonzero divisor
        // for the callers.
        float slimit = 1.0f;

        if (group>=0 && group<4 && gender>=0 && gender<2 && indexType>=0 && indexType<4 ) {
            int age_group = 2;
            if (age < 18)
                age_group = 0;
            else if (age < 35)
                age_group = 1;
            else if (age < 50)
                age_group = 2;
            else
                age_group = 3;

            // isNewFirmware runs on every in-range lookup, so each lookup reads SessionState and
            // may also rewrite the preference flag.
            if (isNewFirmware())
                slimit = limitsM[group][age_group][gender][indexType];
            else
                slimit = limits[group][age_group][gender][indexType];
        }
        return slimit;
    }
}
