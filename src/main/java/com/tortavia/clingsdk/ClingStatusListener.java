/*
 * Callback set for the SDK's events: the band's connection state and scan results, firmware offers
 * and upgrade progress, sync streaming and minute data, and the results of sign-up, login and
 * profile requests. An implementer receives each event through its matching method; the interface
 * holds no state and fixes no call order.
 */
package com.tortavia.clingsdk;

import com.tortavia.clingsdk.bleservice.ScannedDevice;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.model.MinuteData;

import java.util.ArrayList;

/**
 * Device, sync, firmware and account events reported by ClingSdkManager.
 */
public interface ClingStatusListener {
    void onFirmwareInfo(String version, int size);

    void onGattConnected();

    void onGattDisconnected();

    void onDeviceFound(ArrayList<ScannedDevice> devices);

    void onSosMessage();

    void onFirmwareUpgradeBegin();

    void onFirmwareUpgradeProgress(double progress);

    void onFirmwareUpgradeFailed(int errorCode);

    void onFirmwareUpgradeSucceeded();

    void onActivitiesCommitted();

    void onStreamingProgress(float progress);

    void onMinuteData(MinuteData minuteData);

    void onInitialized();

    void onSignUpFailed(String message);

    void onLoggedIn();

    void onLoggedOut();

    void onProfileReceived(MemberDetail memberDetail);

    void onProfileUpdated();

    void onMinuteDataDownloaded(ArrayList<MinuteData> minuteData);
}
