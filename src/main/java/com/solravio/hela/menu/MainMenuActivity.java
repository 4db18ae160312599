/*
 * Main menu screen that shows the paired device's icon, name, firmware version, last sync time,
 * connection or sync state and battery level, and routes taps to the device, health-data, settings
 * and logout flows. refreshDeviceStatus is the hub. It is reached from onResume, from connection
 * of the BLE service, from GATT disconnect, from the minute-data-committed broadcast and from
 * three communicator callbacks. It posts to the UI thread and then either shows the no-device
 * state or runs each per-widget update method. onResume binds the communicator service and
 * registers the broadcast receiver, and onPause clears the callback, unbinds and unregisters. One
 * network callback serves both the latest-firmware query and the sign-out request.
 */
package com.solravio.hela.menu;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.baseview.NavigationBarView;
import com.solravio.hela.menu.device.DeviceConnectViewPagerV2Activity;
import com.solravio.hela.menu.device.DeviceDetailViewPagerV2Activity;
import com.solravio.hela.menu.healthanalysis.NewTodayHealthInfoMainActivity;
import com.solravio.hela.menu.setting.SettingMainActivity;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.baseactivity.HelaBleBaseActivity;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.util.SessionState;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;

public class MainMenuActivity extends HelaBleBaseActivity {
    private String tag = MainMenuActivity.class.getSimpleName();
    private String language;
    /**
     * Maximum age, in seconds, of the cached user profile before onNetworkReady queries the server
     * again.
     */
    private final long cacheTimeoutSeconds = 300*1L;
    private int retryCount=0;
    private boolean firstLoad=false;
    private final long cacheValidMillis = 1000*60*1;
    /**
     * Formatted yyyy-MM-dd HH:mm:ss text of the stored last sync time, rewritten by
     * updateLastSyncTime each time a valid stored time exists.
     */
    private String lastSyncTime;

    @Override
    protected void rebindServices() {
        // Inflates the menu layout; every findViewById in this class looks up ids from this
        // layout.
        this.setContentView(R.layout.activity_menu);
    }

    @Override
    protected void handleBack() {
        /*do nothing*/
    }

    /**
     * query server if the latest firmware is modified
     */
    private NetworkCallback firmwareVersionCallback = new NetworkCallback() {
        // Serves both the latest-version request sent by createTipPostedFilter and the signOut
        // request sent from the logout dialog, so each handler tells them apart by the request's
        // url or filePath. Every failure shows the error and removes the dim overlay that the
        // logout dialog adds.
        @Override
        public void onFailure(NetworkRequest request, Object result) {
            MainMenuActivity.this.showError(result);
            MainMenuActivity.this.removeDimOverlay();
            // A failed request whose url is the literal "signOutRequest" still ends the session
            // locally: the logout flag is stored and the app goes back to startup.
            if (request != null
                    && request.url != null
                    && request.url.equals("signOutRequest")) {
                ClingSharedPreferenceUtil.getInstance().setLogoutFlag();
                MainMenuActivity.this.logoutToStartup();
            } else if (request != null
                    && request.filePath != null
                    && request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "file/updatecling")) {

            }
        }

        @Override
        public void onStringResult(NetworkRequest request, String result) {

        }

        @Override
        public void onBytesResult(NetworkRequest request, Object result) {
        }

        @Override
        public boolean onMapResult(NetworkRequest request,
                         HashMap<String, Object> map) {

            // Responses to the update-file path re-evaluate the upgrade hint against the session
            // profile. Responses to the logout path only remove the dim overlay. The method
            // returns true for these and for any other path.
            if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "file/updatecling")) {
                LogUtil.debug(tag, "file/updatecling map is " + map.toString());
                MainMenuActivity.this.updateFirmwareUpgradeHint();
            } else if (request.filePath.startsWith(ClingNetWorkService
                    .mServerBaseUrl
                    + "auth/logout")) {
                MainMenuActivity.this.removeDimOverlay();
            }
            return true;
        }

        @Override
        public boolean onHttpResponse(NetworkRequest request,
                         HttpResponse response) {
            return false;
        }
    };

    /**
     * Installed in onBleServiceConnected2 and cleared in onPause. Only onDeviceInfo,
     * onStreamingProgress and onCommitDone refresh the screen; the other events are ignored or
     * only logged.
     */
    private ClingCommunicatorService.CommCallback bleCommCallback = new ClingCommunicatorService.CommCallback() {
        @Override
        public void onUnbound() {}

        @Override
        public void onFirmwareUpdated() {}

        @Override
        public void onDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo) {
            LogUtil.debug(tag, "onDeviceInfoAvailable()");
            // A new device-info report can change the firmware version, battery level and
            // connection state, so the whole status block is redrawn.
            MainMenuActivity.this.refreshDeviceStatus();
        }

        @Override
        public void onRegistrationEnd(boolean isSucceed, boolean unbindFailed) {}


        @Override
        public void onMinuteData(MinuteData minData) {}

        @Override
        public void onProgress(double percentage) {}

        @Override
        public void onErrorCode(int errorCode) {}

        @Override
        public void onDeviceDisconnected() {
            LogUtil.debug(tag, "onDeviceDisconnected()");
        }

        @Override
        public void onDeregistered(boolean isSucceed, boolean connectionLost) {}

        @Override
        public void onStreamingProgress() {
            LogUtil.debug(tag, "onStreamingProgressUpdate()");
            // Redraws on each streaming step so the syncing percentage shown by
            // updateBleConnectState follows the session's syncState.
            MainMenuActivity.this.refreshDeviceStatus();
        }

        @Override
        public void onCommitActivities() {
            LogUtil.debug(tag, "onStreamingCommitted()");
        }

        @Override
        public void onCommitDone() {
            LogUtil.debug(tag, "onDeviceConnected()");
            MainMenuActivity.this.refreshDeviceStatus();
        }

        @Override
        public void onAuthorizationRequired() {

        }

        @Override
        public void onAlreadyBound() {

        }

        @Override
        public void onFirmwareUpgradeTimeout() {

        }
    };
    /**
     * Can be reached from network and BLE callbacks, so the view change is posted to the UI
     * thread. It also returns early once the activity is destroyed, because no views remain to
     * update.
     */
    private void updateFirmwareUpgradeHint() {
        if(MainMenuActivity.this.isDestroyed()) return;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                View upgrade_hint = findViewById
                        (R.id.Txtv_MainMenu_FmUpgradeHint);

                // This only logs; the combined condition below already treats a null profile as
                // "no upgrade".
                if (SessionState.getInstance().userProfile == null) {
                    LogUtil.debug(tag,
                            "ClingData.getInstance().mCfim == null");
                }

                // The hint shows only if all of these hold: a profile exists, its url is
                // non-empty, its version and the device's software version are both non-null, and
                // compareVersion(server version, device version) is positive. Any missing piece
                // hides the hint.
                if (SessionState.getInstance().userProfile != null &&
                        !TextUtils.isEmpty(SessionState.getInstance()
                                .userProfile.url) && SessionState.getInstance().userProfile
                        .version != null && SessionState.getInstance().getDeviceInfoContext() != null &&
                        SessionState.getInstance().getDeviceInfoContext().softwareVersion != null &&
                        HelaCommonUtil.compareVersion(SessionState.getInstance().userProfile.version, SessionState.getInstance
                                ().getDeviceInfoContext().softwareVersion) > 0) {
                    upgrade_hint.setVisibility(View.VISIBLE);
                } else {
                    upgrade_hint.setVisibility(View.GONE);
                }
            }
        });
    }


    @Override
    protected void onNetworkReady() {
        // The firmware query runs only when there is no cached profile, when the cached profile is
        // older than cacheTimeoutSeconds (300 s), or when the stored app language index is not 0.
        // Example: fetchedTime 1000 and now 1301 gives 301 > 300, so the query is sent; at now 1300
        // it is not.
        if (SessionState.getInstance().userProfile == null
                || DateFormatUtil.currentTimeSeconds() - SessionState.getInstance().userProfile.fetchedTime > cacheTimeoutSeconds
                || ClingSharedPreferenceUtil.getInstance().getAppLanguage() != 0) {
            createTipPostedFilter();
        }
    }

    @Override
    protected void onBleServiceConnected2() {
        LogUtil.debug(tag, "onBleServiceConnected()");
        // The status is redrawn before the callback is attached, so the screen already reflects
        // the service's current state when events start arriving.
        refreshDeviceStatus();
        if (communicatorService != null) {
            communicatorService.SetCommCallback(bleCommCallback);
        }
    }

    @Override
    protected void onBleServiceDisconnected2() {
        LogUtil.debug(tag, "onBleServiceDisconnected()");
    }
    @Override
    protected void onGattDisconnected() {
        LogUtil.debug(tag, "onGattDisconnectedReceived()");
        // After a disconnect the firmware text falls back to N/A, so the upgrade hint is also
        // re-evaluated against the device info still held in the session.
        refreshDeviceStatus();
        updateFirmwareUpgradeHint();
    }
    @Override
    protected void findNavigationBar() {
        navigationBar = (NavigationBarView) findViewById(R.id.Nbar_MainMenu_Navbar);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(tag);

        // The right-side home image is a 44 dp square with a 10 dp right margin, and the back
        // control is hidden; the back key closes the page through onKeyDown instead.
        navigationBar.setNavTitle(R.string.Text_Menu_Title);
        navigationBar.setNavTitleTxtColor(getResources().getColor(R.color
                .tortavia_font_black));
        navigationBar.setNavRightImage(R.drawable.menu_home_3x);
        navigationBar.setRightImageSize(HelaCommonUtil.dpToPx(44.0F),
                HelaCommonUtil.dpToPx(44.0F));
        navigationBar.setNavRightImagePadding(8);
        navigationBar.setNavRightImageRightMargin(HelaCommonUtil.dpToPx(10.0F));
        navigationBar.setBackVisible(false);
        navigationBar.setNavRightImageVisible(true);

        // Any RuntimeException while the views are wired is printed and swallowed, so the steps
        // after the failing one are skipped but onCreate still returns.
        try {

            Locale sysLocale = Locale.getDefault();
            language = sysLocale.getLanguage();
            LogUtil.debug(tag, "sysLanguage is " + language);

            shouldBindNetwork = true;

            TextView fw = (TextView) findViewById(R.id.Txtv_MainMenu_FirmwareVersion);
            String fwString = getString(R.string.Text_Menu_FirmwareVersion);
            // The label starts at N/A until updateFirmwareVersionText fills in a connected
            // device's version.
            fw.setText(fwString + "N/A");

            RelativeLayout deviceArea = (RelativeLayout) findViewById(R.id.Rlay_MainMenu_DeviceArea);
            deviceArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // Without a stored device id the tap opens the connect flow, and with one it
                    // opens the device detail pages.
                    if (!ClingSharedPreferenceUtil.getInstance().hasClingId()) {
                        MainMenuActivity.this.openPage(DeviceConnectViewPagerV2Activity.class);
                    } else {
                        MainMenuActivity.this.openPage(DeviceDetailViewPagerV2Activity.class);
                    }
                }
            });


            //More Data Chart
            findViewById(R.id.Rlay_MainMenu_TableChart).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainMenuActivity.this.openPage(NewTodayHealthInfoMainActivity.class);
                }
            });
            findViewById(R.id.Rlay_MainMenu_TableSetting).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View paramView) {
                    MainMenuActivity.this.openPage(SettingMainActivity.class);
                }
            });
            findViewById(R.id.Rlay_MainMenu_Logout).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View paramView) {
                            AlertDialog dialog = null;
                            // The logout confirmation gets only a positive button, whose listener
                            // handles the choice below.
                            dialog = MainMenuActivity.this.createAlertDialog(
                                    MainMenuActivity.this,
                                    2,
                                    getString(R.string.Text_cling_app_logout_confirm_title),
                                    getString(R.string.Text_cling_app_logout_confirm_msg));
                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string
                                            .TEXT_OK),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                            switch (paramInt) {
                                                case AlertDialog.BUTTON_POSITIVE:
                                                    // The overlay is added first so that the sign-out
                                                    // callback's success or failure path has something
                                                    // to remove. Pending minute data is then committed,
                                                    // the server sign-out is sent, and logout() runs at
                                                    // once without waiting for the server's reply.
                                                    MainMenuActivity.this.addDimOverlay();
                                                    if (communicatorService != null) {
                                                        communicatorService.commitAllMinData(10);
                                                    }
                                                    if (requestManager != null) {
                                                        requestManager.signOut(firmwareVersionCallback);
                                                    }
                                                    logout();
                                                    break;
                                                case AlertDialog.BUTTON_NEGATIVE:
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                            );
                            dialog.show();
                        }
                    });
            Button LogoutDisconnectButton = (Button) findViewById(R.id.Btn_MainMenu_DisConnect);
            // The disconnect button in the layout is always hidden on this screen.
            LogoutDisconnectButton.setVisibility(View.GONE);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void buildActionFilter() {
        // Building the action filter here just closes the page through onPageReady; the broadcast
        // filter actually used comes from makeBleCommunicatorInterFilter.
        onPageReady();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed (returns true) and closes the page with the left animation. Every other
        // key goes to the default handling.
        switch(keyCode) {
            case (KeyEvent.KEYCODE_BACK):
                MainMenuActivity.this.onPageReady();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        LogUtil.debug(tag, "onResume() entered");
        // With no stored device id, the device type is reset to 0 before the screen is drawn.
        if (!ClingSharedPreferenceUtil.getInstance().hasClingId()) {
            AppUtils.setClingDeviceType(0);
        }
        ImageView iconImg = (ImageView) ((RelativeLayout) findViewById(R.id.Rlay_MainMenu_DeviceArea)).findViewById(R.id.Imgv_MainMenu_Icon);

        LogUtil.debug(tag, "ClingData.getInstance().mClingDeviceType is " + SessionState.getInstance().mode);
        LogUtil.debug(tag, "ClingConst.CLING_DEVICE_TYPE_WATCH_GOGPS is 10");
        LogUtil.debug(tag, "isClingWatch_GOGPS() is "+AppUtils.isGoGpsDevice());

        // Binding and receiver registration here are undone in reverse in onPause, so each
        // resume/pause cycle registers the receiver exactly once.
        bindClingService();
        registerReceiver(minuteDataReceiver, makeBleCommunicatorInterFilter());

        // Redraws right away from stored and session state, without waiting for the service
        // connection.
        refreshDeviceStatus();
    }

    @Override
    protected void onPause() {
        LogUtil.debug(tag, "onPause() entered");
        // The callback is cleared before unbinding, undoing what onBleServiceConnected2 installed.
        if (communicatorService != null) {
            communicatorService.SetCommCallback(null);
        }
        unbindClingService();

        if (minuteDataReceiver != null) {
            try {
                // Android throws IllegalArgumentException when unregistering a receiver that is
                // not registered, so the call is guarded and the exception only printed.
                unregisterReceiver(minuteDataReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onPageReady() {
        // Shared exit path for the back key and buildActionFilter: finish this page, then play the
        // left-slide transition.
        MainMenuActivity.this.closeActivity();
        MainMenuActivity.this.pageAnimateToLeft();
    }

    /**
     * Matches only the minute-data-committed action that minuteDataReceiver checks. The method is
     * static because it uses no instance state.
     */
    public static IntentFilter makeBleCommunicatorInterFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_COMMITED");
        return intentFilter;
    }

    /**
     * Shows N/A when there is no service, no BLE connection, or no software version in the
     * session's device info. Otherwise the label is the version string the session's device info
     * holds.
     */
    void updateFirmwareVersionText() {
        if (isDestroyed()) return;
        TextView fw = (TextView) findViewById(R.id.Txtv_MainMenu_FirmwareVersion);
        String fwVersion;
        if (communicatorService == null || !communicatorService.isBleConnected()) {
            fwVersion = "N/A";
        } else if ((fwVersion = SessionState.getInstance().getDeviceInfoContext().softwareVersion) == null) {
            fwVersion = "N/A";
        }
        String fwString = getString(R.string.Text_Menu_FirmwareVersion);
        fw.setText(fwString + fwVersion);
    }
    /**
     * Stored times of 100000 or less count as never synced and show N/A. Example: a stored 0 gives
     * the label formatted with "N/A". A larger value is read as epoch milliseconds and formatted
     * in US locale. If formatting yields null, the label keeps its previous text.
     */
    void updateLastSyncTime() {
        if (isDestroyed()) return;
        TextView updateLastDeviceSync = (TextView) findViewById(R.id.Txtv_MainMenu_LastSyncTime);
        String lastSync = getString(R.string.Text_Menu_LastSyncTime);
        long mLastSync = ClingSharedPreferenceUtil.getInstance().getLastSyncTime();
        if (mLastSync > 100000) {
            lastSyncTime = DateUtil.formatDate(new Date(mLastSync),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US));

            if (lastSyncTime != null) {
                lastSync = String.format(lastSync, lastSyncTime);
            } else {
                return;
            }
        } else {
            lastSync = String.format(lastSync, "N/A");
        }
        updateLastDeviceSync.setText(lastSync);
    }


    /**
     * The bar width is the 18 dp maximum converted to pixels, scaled by the battery level capped
     * at 100, and truncated by the int cast. Example: a maximum of 36 px at level 55 gives
     * 36*55/100 = 19.8, which becomes 19 px. The width is 0 with no stored device id, no service,
     * or no BLE connection.
     */
    void updateBatteryLevel() {
        if (isDestroyed()) return;
        ImageView img = (ImageView) findViewById(R.id.Imgv_MainMenu_BatteryLevel);
        img.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) img.getLayoutParams();
        int maxWidth = HelaCommonUtil.dpToPx(18);

        if (!ClingSharedPreferenceUtil.getInstance().hasClingId() || communicatorService == null || !communicatorService.isBleConnected()) {
            params.width = 0;
        } else {
            int batteryLevel = SessionState.getInstance().getDeviceInfoContext().batteryLevel;
            if (batteryLevel > 100){
                batteryLevel = 100;
            }
            params.width = (int) (maxWidth * ((float) batteryLevel) / 100) ;
        }

        img.setBackgroundColor(Color.BLACK);
        img.setLayoutParams(params);

        TextView batt = (TextView) findViewById(R.id.Txtv_MainMenu_BatteryDetail);
        String lastSync = getString(R.string.Text_Menu_Battery_level);
        // The percentage text shows 0 with no device id or no connection. With no service it is
        // left unchanged. Otherwise it shows the same capped level used for the bar.
        if (!ClingSharedPreferenceUtil.getInstance().hasClingId()) {
            String b = String.format(lastSync, Integer.valueOf(0));
            batt.setText(b);
            return;
        }
        if (communicatorService == null) {
            return;
        }
        if (!communicatorService.isBleConnected()) {

            String b = String.format(lastSync, Integer.valueOf(0));
            batt.setText(b);
            return;
        }
        int batteryLevel = SessionState.getInstance().getDeviceInfoContext().batteryLevel;
        if (batteryLevel > 100) {
            batteryLevel = 100;
        }

        String b = String.format(lastSync, Integer.valueOf(batteryLevel));
        batt.setText(b);
    }

    /**
     * The label follows a fixed order. No device id shows red "connect" text. No service leaves
     * the label unchanged. Not connected shows red. A syncState of 100 or more shows green
     * "synced". Any positive value shows green "syncing" with the number. Otherwise it shows black
     * "connected". Example: syncState 42 gives the syncing format filled with "42".
     */
    void updateBleConnectState() {
        if (isDestroyed()) return;
        TextView bleConnectState = (TextView) findViewById(R.id.Txtv_MainMenu_BlueToothConnectState);
        int i = SessionState.getInstance().syncState;
        LogUtil.debug(tag, "sync progress: " + i);
        if (!ClingSharedPreferenceUtil.getInstance().hasClingId()) {
            bleConnectState.setTextColor(Color.RED);
            bleConnectState.setText(R.string.Text_Menu_BlueToothConnectState);
            return;
        }
        if (communicatorService == null) {
            return;
        }
        if (!communicatorService.isBleConnected()) {
            bleConnectState.setTextColor(Color.RED);
            bleConnectState.setText(R.string.Text_Menu_Ble_Status_Not_Connected);
            return;
        }
        if (i >= 100) {
            bleConnectState.setTextColor(Color.GREEN);
            bleConnectState.setText(R.string.Text_Menu_Ble_Status_Synced);
            return;
        }
        if (i > 0) {
            bleConnectState.setTextColor(Color.GREEN);
            bleConnectState.setText(String.format(getString(R.string.Text_Menu_Ble_Status_Syncing), String.valueOf(i)));
            return;
        }
        if (!communicatorService.isBleConnected()) return;
        bleConnectState.setTextColor(Color.BLACK);
        bleConnectState.setText(R.string.Text_Menu_Ble_Status_Connected);
    }

    void refreshDeviceData() {
        if (isDestroyed()) return;
    }
    /**
     * Reached from BLE callbacks, the broadcast receiver and lifecycle methods, so the work is
     * posted to the UI thread and skipped once the activity is destroyed.
     */
    private void refreshDeviceStatus() {
        if (isDestroyed()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!ClingSharedPreferenceUtil.getInstance().hasClingId()) {
                    MainMenuActivity.this.showNoDeviceState();
                    return;
                } else {
                    //device icon
                    ImageView iconImage = (ImageView) findViewById(R.id.Imgv_MainMenu_Icon);
                    iconImage.setImageResource(R.drawable.mainmenu_icon);
                    RelativeLayout deviceInfo = (RelativeLayout) findViewById(R.id.Rlay_MainMenu_DeviceInfo);
                    deviceInfo.setVisibility(View.VISIBLE);
                    TextView disconnectText = (TextView) findViewById(R.id.Txtv_MainMenu_NoDevice);
                    disconnectText.setVisibility(View.GONE);

                    //last sync time
                    updateLastSyncTime();
                    TextView deviceName = (TextView) findViewById(R.id.Txtv_MainMenu_DeviceName);
                    // The device name is the prefix, a space, then the stored id suffix, or "N/A"
                    // when the suffix is null.
                    String clingIdSuffix = ClingSharedPreferenceUtil.getInstance().getClingIdSuffix();


                    deviceName.setTextSize(22.0F);
                    deviceName.setText(clingIdSuffix == null ? "N/A" : AppUtils.getDeviceNamePrefix() + " " + clingIdSuffix);


                    //update stuff
                    updateFirmwareVersionText();
                    updateFirmwareUpgradeHint();
                    refreshDeviceData();
                    updateBleConnectState();
                    updateBatteryLevel();
                }
            }
        });

    }

    /**
     * The no-device layout swaps the icon, hides the device-info group, shows the no-device text
     * and resets the last-sync label to N/A.
     */
    private void showNoDeviceState() {
        ImageView iconImage = (ImageView) findViewById(R.id.Imgv_MainMenu_Icon);
        iconImage.setImageResource(R.drawable.menu_nodevice);

        RelativeLayout deviceInfo = (RelativeLayout) findViewById(R.id.Rlay_MainMenu_DeviceInfo);
        deviceInfo.setVisibility(View.GONE);

        TextView disconnectText = (TextView) findViewById(R.id.Txtv_MainMenu_NoDevice);
        disconnectText.setVisibility(View.VISIBLE);

        TextView lastSyncTime_ = (TextView) findViewById((R.id.Txtv_MainMenu_LastSyncTime));
        lastSyncTime_.setText(String.format(getString(R.string.Text_Menu_LastSyncTime), "N/A"));
    }
    /**
     * Sends the latest-version request with the stored app language index, and the reply goes to
     * firmwareVersionCallback. Nothing is sent while requestManager is null.
     */
    void createTipPostedFilter() {
        if(requestManager!=null){
            int nLanguageIndex = ClingSharedPreferenceUtil.getInstance().getAppLanguage();
            LogUtil.debug(tag,"MainMenuActivity requestLatestFirmwareVersion nLanguageIndex is " + nLanguageIndex);
            requestManager.getLatestVersion(nLanguageIndex,firmwareVersionCallback);
        }
    }
    /**
     * ble communication broadcast action
     */

    protected final BroadcastReceiver minuteDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent) {
            // The action is checked again even though the registered filter holds only this
            // action. Each committed minute-data batch redraws the status block, which updates the
            // last sync time and battery level.
            if ("com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_COMMITED".equals(paramAnonymousIntent.getAction())) {
                LogUtil.debug(tag, "got the ACTION_CLING_MINUTE_DATA_COMMITED broadcast ");
                refreshDeviceStatus();
            }
        }
    };


}
