/*
 * Callbacks for health data loads: one Loaded method per page or chart, and Failed variants that
 * carry an error text.
 */
package com.tortavia.clingsdk;

/**
 * Health data requests reported by ClingSdkManager.
 */
public interface HealthDataListener {
    void onChallengeLevelChanged();

    void onSportLoaded();

    void onChartLoaded();

    void onHealthPagerLoaded();

    void onHealthDetailLoaded();

    void onSportFailed(String error);

    void onHealthPagerFailed(String error);

    void onHealthDetailFailed(String error);
}
