/*
 * Lets the user switch three smart-notification alerts on or off: incoming call, missed call and
 * social. Switch states are read from the cached session profile into deviceSettings and then
 * copied into editedSettings. Each toggle writes 1 or 0 into editedSettings and uploads all three
 * values as the devicepush profile field through requestManager. requestCallback tells replies
 * apart by request path: an edit reply cancels pending requests, and a get reply pushes the
 * settings to the device when communicatorService exists and redraws the switches. A failure
 * redraws the switches from the cache.
 */
package com.solravio.hela.menu.setting;

import android.os.Bundle;

import com.solravio.hela.R;
import com.solravio.hela.baseview.HelaSwitchButton;
import com.solravio.hela.baseview.NavigationBarView;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.baseactivity.HelaBleBaseActivity;
import com.tortavia.clingsdk.model.NotificationConfig;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.util.SessionState;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class SettingSmartNotificationActivity extends HelaBleBaseActivity {

    /**
     * Values last read from the session cache; the switches are drawn from these.
     */
    private NotificationConfig deviceSettings = null;
    /**
     * Working copy that the switch listener writes into and uploadNotificationSettings sends.
     */
    private NotificationConfig editedSettings = null;

    private HelaSwitchButton callInSwitch = null;
    private HelaSwitchButton callMissedSwitch = null;
    private HelaSwitchButton socialSwitch = null;

    @Override
    protected void onNetworkReady() {
    }

    @Override
    protected void onBleServiceConnected2() {
    }

    @Override
    protected void findNavigationBar() {
        navigationBar = (NavigationBarView) findViewById(R.id.NavigationBar_SettingSmartNotification_navigationbarview);
        navigationBar.setNavTitleTxtColor(this.getResources().getColor(R.color.tortavia_font_black));
    }

    @Override
    protected void rebindServices() {
        setContentView(R.layout.activity_settingsmartnotification);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.trace(logTag);
        bindOnResume = true;
        shouldBindNetwork = true;

        navigationBar.setNavTitle(R.string.Text_SettingSmartNotification_Navigationbar);

        callInSwitch = (HelaSwitchButton) findViewById(R.id.SBtn_SettingSmartNotification_CallIn);
        callMissedSwitch = (HelaSwitchButton) findViewById(R.id.SBtn_SettingSmartNotification_CallMissed);
        socialSwitch = (HelaSwitchButton) findViewById(R.id.SBtn_SettingSmartNotification_Social);

        // refreshSwitchStates must run first because it loads deviceSettings, which
        // copySettingsForEdit copies. The listeners are attached only after the initial
        // setSwitchState calls, so those calls cannot reach switchChangeListener.
        refreshSwitchStates();
        copySettingsForEdit();

        callInSwitch.setOnChangeListener(switchChangeListener);
        callMissedSwitch.setOnChangeListener(switchChangeListener);
        socialSwitch.setOnChangeListener(switchChangeListener);
    }

    private HelaSwitchButton.OnSwitchChangeListener switchChangeListener = new HelaSwitchButton.OnSwitchChangeListener() {
        @Override
        public void onSwitchChanged(HelaSwitchButton switchButton, boolean state) {
            // Maps the switch to its field, storing 1 for on and 0 for off; an unmatched id
            // changes nothing but still leads to an upload.
            switch (switchButton.getId()) {
                case R.id.SBtn_SettingSmartNotification_CallIn:
                    editedSettings.incomingCall = state ? 1 : 0;
                    break;
                case R.id.SBtn_SettingSmartNotification_CallMissed:
                    editedSettings.missedCall = state ? 1 : 0;
                    break;
                case R.id.SBtn_SettingSmartNotification_Social:
                    editedSettings.social = state ? 1 : 0;
                    break;
            }

            // All three values are sent on every toggle, not only the one that changed.
            uploadNotificationSettings();
        }
    };



    private void uploadNotificationSettings() {
        showProgress();
        if (requestManager != null) {
            Map<String, Integer> notificationmap = new HashMap<String, Integer>();
            notificationmap.put("incomingcall", editedSettings.incomingCall);
            notificationmap.put("missedcall", editedSettings.missedCall);
            notificationmap.put("social", editedSettings.social);

            LogUtil.log(logTag,"notificationmap: "+notificationmap.toString());

            // Nests the flags under devicepush. For example, with incoming call on and the rest
            // off, the payload is devicepush -> {incomingcall=1, missedcall=0, social=0}.
            Map<String,Object> notificationMap = new HashMap<>();
            notificationMap.put("devicepush",notificationmap);
            requestManager.setUserProfile(notificationMap,requestCallback);
        }

    }

    /**
     * Cancels whatever request is pending on requestCallback; it is called when a profile edit
     * reply arrives.
     */
    private void refreshProfile() {
        if (requestManager != null) {
            cancelRequest(requestCallback);
        }
    }

    NetworkCallback requestCallback = new NetworkCallback() {
        @Override
        public void onBytesResult(final NetworkRequest networkRequest, Object requestId) {

        }

        @Override
        public void onFailure(NetworkRequest networkRequest, Object requestId) {
            dismissProgress();

            // Redraws the switches from the cached profile, so after a failed upload they show the
            // stored values again rather than the user's toggle.
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    refreshSwitchStates();
                }
            });

            showToast(R.string.TEXT_UpdateSettingFailed);
        }

        @Override
        public boolean onHttpResponse(NetworkRequest networkRequest, HttpResponse response) {
            return false;
        }

        @Override
        public boolean onMapResult(NetworkRequest request, HashMap<String, Object> map) {
            // Replies are told apart by the prefix of their full address, which is the server base
            // plus the endpoint path.
            if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit")) {
                LogUtil.log(logTag,"onResponse user/profile/edit map is "+map.toString());
                refreshProfile();
            }else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
                dismissProgress();
                LogUtil.log(logTag,"onResponse user/profile/get map is "+map.toString());
                // With a service present, the settings are also sent to the device and the
                // switches redrawn. Without one, the server update still counts as done and only
                // the toast differs.
                if (communicatorService!=null){
                    communicatorService.setSmartNotificationCapability();
                    communicatorService.setSmartNotificationDirectly();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshSwitchStates();
                        }
                    });
                    showToast(R.string.TEXT_UpdateSettingSuccess);
                }else {
                    showToast(R.string.TEXT_UpdateSettingSuccessButDeviceUnconnected);
                }
            }
            // Returns true for every map result, whether or not its path matched.
            return true;
        }

        @Override
        public void onStringResult(NetworkRequest request, String s) {

        }
    };

    private void refreshSwitchStates() {
        // Reads devicePush from the session cache on each call, replacing deviceSettings; any
        // nonzero value shows the switch as on.
        deviceSettings = SessionState.getInstance().getCachedInfo().devicePush;
        callInSwitch.setSwitchState(deviceSettings.incomingCall != 0);
        callMissedSwitch.setSwitchState(deviceSettings.missedCall != 0);
        socialSwitch.setSwitchState(deviceSettings.social != 0);
    }

    private void copySettingsForEdit() {
        try {
            // Any exception from copy is printed and swallowed, leaving editedSettings as it was.
            editedSettings = deviceSettings.copy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
