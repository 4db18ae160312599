/*
 * Runs a three-page screen for the bound BLE peripheral: an info and control page, a device detail
 * page and a firmware upgrade page, held in a pager that does not swipe and is moved only by
 * switchPage. Firmware metadata comes from the SessionState cache or from the server through
 * profileCallback. downloadFirmware fetches the image and checks its CRC on a worker thread, and
 * sendFirmware hands the image to the communicator service. The CommCallback installed in
 * onBleServiceConnected2 then reports progress, disconnects, errors and completion. pageIndex,
 * progressBar and firmwareUpgrading are shared state that these callbacks read to decide whether
 * an upgrade page is live, and loadViewIds must run before a page's init method looks up its
 * views.
 */
package com.solravio.hela.menu.device;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.adapter.RefreshablePagerAdapter;
import com.solravio.hela.baseview.DeviceInfoDetailView;
import com.solravio.hela.baseview.HelaViewPager;
import com.solravio.hela.baseview.NavigationBarView;
import com.solravio.hela.menu.setting.DeviceSettingViewPagerActivity;
import com.solravio.hela.menu.setting.SettingSmartAndReminderActivity;
import com.solravio.hela.menu.setting.SettingUserManualActivity;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.baseactivity.HelaBleBaseActivity;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.model.DeviceConfig;
import com.tortavia.clingsdk.model.FirmwareInfo;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.FileDownloader;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.SessionState;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Fields and helpers this class uses but does not declare, such as communicatorService,
 * navigationBar, requestManager, gattConnected, showProgress and showToast, are inherited from
 * HelaBleBaseActivity.
 */
public class DeviceDetailViewPagerV2Activity extends HelaBleBaseActivity {

    /**
     * Written only in sendFirmware, where it becomes true once the user agrees to format the
     * device after an upload returns result 3.
     */
    private boolean diskFormatPending = false;

    /**
     * Created in initViewPager over mViewList; onCreate also hands it the list through setViews
     * before the first page switch.
     */
    private RefreshablePagerAdapter viewPagerAdapter = null;

    /**
     * Stays null until onBleServiceConnected2 copies communicatorService into it, so every path
     * that uses it either checks for null or is reached only through a path that already did.
     */
    private ClingCommunicatorService clingService = null;

    /**
     * The only value assigned in this class is 0, and switchPage, loadViewIds and handleBack act
     * only in that mode.
     */
    private int pageMode = 0;
    /**
     * Both counters are recomputed from preferences each time initDeviceInfoPage runs, so they
     * never hold stale values across page switches.
     */
    int deviceCount = 0;
    int otherDeviceCount = 0;

    private int maxRetryCount = 10;


    /**
     * Page constants double as indices into mViewList and ViewsInfoResourceID; ViewPageHrmInfo has
     * no layout in the array and is only compared against in handleBack.
     */
    public final static int ViewPageResType_Info = 0;
    public final static int ViewPageDeviceInfo = 0;
    public final static int ViewPageDeviceInfov2 = 1;
    public final static int ViewPageUpgradeFW = 2;
    public final static int ViewPageHrmInfo = 3;

    /**
     * The order of these layouts must match the page index constants, because loadViewList
     * inflates them in array order and every lookup uses mViewList.get(pageIndex).
     */
    public final static int[] ViewsInfoResourceID = {
            R.layout.view_connectclingdeviceinfopagenew,
            R.layout.view_connectclingdeviceinfopagenewv2,
            R.layout.device_upgrade,
    };


    /**
     * Holds the inflated page roots at index 0, 1 and 2; all findViewById lookups for the pages go
     * through this list rather than the activity.
     */
    private List<View> mViewList = null;
    private HelaViewPager mViewPager;

    /**
     * Each resource ID field below starts at 0 and is filled by loadViewIds for its page, and the
     * matching view field is then looked up from it by the page's init code.
     */
    private int newVersionBgID = 0;
    private RelativeLayout newVersionBG = null;
    private int defaultTextID = 0;
    private TextView defaultText = null;
    private int closeButtonID = 0;
    private ImageView closeButton = null;
    private int progressBarID = 0;
    private ProgressBar progressBar = null;
    private int progressTextID = 0;
    private TextView progressText = null;

    private int currentVersionNumID = 0;
    private TextView currentVersionNum = null;
    private int newVersionLayoutID = 0;
    private LinearLayout newVersionLayout = null;
    private int newVersionNumID = 0;
    private TextView newVersionNum = null;
    private int updateHintID = 0;
    private TextView updateHint = null;
    private int deviceFuncID = 0;
    private RelativeLayout deviceFuncLayout = null;
    private int smartNotificationID = 0;
    private RelativeLayout smartNotificationLayout = null;
    private int sportParamID = 0;
    private RelativeLayout sportParamLayout = null;
    private int userManualID = 0;
    private RelativeLayout userManualLayout = null;
    private int deviceInfoID = 0;
    private RelativeLayout deviceInfoLayout = null;

    private int iconID = 0;
    private ImageView iconView = null;
    private int v2StatusID = 0;
    private TextView v2StatusText = null;
    private int v2StatusTextID = 0;
    private TextView v2SecondaryText = null;
    private int deviceNameID = 0;
    private TextView deviceName = null;
    private int deviceInfoDetailID = 0;
    private DeviceInfoDetailView deviceInfoDetail = null;
    private int removeDeviceID = 0;
    private TextView removeDevice = null;


    /**
     * Both stay null until onCreate copies them from the cached SessionState profile or the
     * updatecling response sets them. A null version makes isFirmwareUpdateAvailable return false,
     * so no upgrade is offered.
     */
    private String latestFirmwareVersion = null;
    private String firmwareUrl = null;

    /**
     * onAlreadyBound increments firmwareDisconnectCount on each reconnect during an upgrade; at 3
     * it stops resending and reports error 8 instead. The count is reset to 0 each time the user
     * starts an upgrade.
     */
    private final int maxDisconnectRetries = 3;
    private int firmwareDisconnectCount = 0;
    /**
     * Holds the whole downloaded image including its two trailing CRC bytes, which is why senders
     * pass length - 2. It is set to null by hideProgressView2 when an upgrade ends.
     */
    private byte[] firmwareData = null;
    /**
     * Becomes true only after updatePeripheralFirmware returns 0 and the upgrade page is shown. It
     * is false again after hideProgressView2.
     */
    private boolean firmwareUpgrading = false;
    /**
     * A fixed version compared with latestFirmwareVersion in downloadFirmware's legacy check, not
     * the version reported by the device.
     */
    private String currentFirmwareVersion = "1.319";

    /**
     * Tracks the page on screen; device callbacks read it to decide which page, if any, to
     * refresh.
     */
    private int pageIndex = 0;


    private boolean registrationDone = false;
    private Thread unusedThread = null;
    private boolean deregisterPending = false;
    private String logTag = DeviceDetailViewPagerV2Activity.class.getSimpleName();
    /**
     * upgradeProgress holds the latest fraction from onProgress (0 to 1) and drives the handleBack
     * and disconnect checks, while lastProgress only throttles logging. Both are reset to 0 when
     * the upgrade page opens and when it closes.
     */
    private double lastProgress = 0;
    private double upgradeProgress = 0;
    /**
     * Created in onCreate on the main thread, so tasks posted to it with postDelayed run on the UI
     * thread.
     */
    private Handler uiHandler = null;

    /**
     * The delay in milliseconds, 15 seconds, between progress reaching 1 and the check that forces
     * a BLE disconnect if the upgrade page is still active.
     */
    private long progressCheckDelay = 15000;
    private boolean progressCheckScheduled = false;


    /**
     * Opens a web page in an external viewer, passing a language code plus the user id and
     * bindingCode from SessionState as query parameters.
     */
    private View.OnClickListener openWebClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            String language = Locale.getDefault().getLanguage();
            LogUtil.debug(logTag, "sysLanguage is " + language);

            String queryLanguage = "en-us";

            // Only the language code "zh" switches the parameter to "zh-cn"; any other language,
            // including regional Chinese variants reported under other codes, keeps "en-us".
            if (language != null && language.length() > 0) {
                if (language.equals("zh")) {
                    queryLanguage = "zh-cn";
                }
            }

            //open h5 web page
            final String strHttpUrl = String.format(Locale.US, "%s?lang=%s&userid=%d&access_token=%s",
                    "http://m.app.example/global/init",
                    queryLanguage,
                    SessionState.getInstance().getSettingValue(),
                    SessionState.getInstance().bindingCode);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strHttpUrl));
            startActivity(intent);
        }
    };

    /**
     * Converts a fraction into a percentage and posts it to the UI thread, because onProgress can
     * be called from the service's thread.
     */
    private void updateUpgradeProgress(final double progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // For example 0.4567 becomes 45.67, which the bar receives as 45 through the int
                // cast while the text gets the unrounded float through the format string.
                float percentage = (float) (progress * 100);
                if (progressBar != null) {
                    progressBar.setProgress((int) percentage);
                }
                if (progressText != null) {
                    // At or above 0.9992 the label shows a literal "100%", so the text reads
                    // complete even when the final fraction stops just short of 1.
                    if (progress < 0.9992) {
                        final String progressFormatString = getString(R.string.Text_device_upgrade_progress_format);
                        progressText.setText(String.format(progressFormatString, percentage));
                    } else {
                        progressText.setText("100%");
                    }
                }
            }
        });
    }

    /**
     * Sizes a black bar whose full width is 18dp in proportion to the battery level, then writes
     * the level into the detail text. Both parts fall back to zero when no device id is stored or
     * BLE is down.
     */
    private void updateBatteryViews(ImageView batteryLevelImage, TextView batteryDetail) {
        final float batteryViewMaxWidthDP = 18.0F;
        batteryLevelImage.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) batteryLevelImage
                .getLayoutParams();

        int widthPX = HelaCommonUtil.dpToPx(batteryViewMaxWidthDP);

        boolean hasDevice = ClingSharedPreferenceUtil.getInstance().hasClingId();
        // With no stored device, no service or no BLE link, the bar width is set to 0 so no charge
        // is drawn.
        if (!hasDevice || communicatorService == null || !communicatorService.isBleConnected()) {
            lp.width = 0;
        } else {
            int batteryLevel = SessionState.getInstance().getDeviceInfoContext().batteryLevel;
            // Levels above 100 are clamped so the bar never exceeds its maximum width.
            if (batteryLevel > 100) {
                batteryLevel = 100;
            }
            // Example: with widthPX of 36 and a level of 50, the width is 50 * 36 / 100 = 18 px.
            lp.width = (int) (batteryLevel * (float) widthPX / 100);
        }

        batteryLevelImage.setBackgroundColor(Color.BLACK);
        batteryLevelImage.setLayoutParams(lp);

        String batteryDetailStrID = getString(R.string.Text_Menu_Battery_level);
        int batteryLevel = 0;
        String batteryDetailStr;
        if (!ClingSharedPreferenceUtil.getInstance().hasClingId()) {
            batteryDetailStr = String.format(batteryDetailStrID, 0);
        } else {
            // Returning here leaves the detail text unchanged, although the bar width above has
            // already been applied.
            if (communicatorService == null) {
                return;
            }
            if (!communicatorService.isBleConnected()) {
                batteryDetailStr = String.format(batteryDetailStrID, 0);
            } else {
                batteryLevel = SessionState.getInstance().getDeviceInfoContext().batteryLevel;
                if (batteryLevel > 100) {
                    batteryLevel = 100;
                }
                batteryDetailStr = String.format(batteryDetailStrID, batteryLevel);
            }
        }
        batteryDetail.setText(batteryDetailStr);
    }

    /**
     * Picks the status text and colour from the stored device id, the service link state and
     * SessionState.syncState, checked in that order, so a lack of connection outranks any sync
     * percentage.
     */
    private void updateBleStatus(TextView bleStatus) {
        int progress = SessionState.getInstance().syncState;

        LogUtil.debug(logTag, "sync progress: " + progress);

        if (!ClingSharedPreferenceUtil.getInstance().hasClingId()) {
            bleStatus.setTextColor(Color.RED);
            bleStatus.setText(R.string.Text_Menu_BlueToothConnectState);
        } else {
            if (communicatorService == null) {
                // With a device id but no service yet, the text is left as it was rather than
                // guessed.
                return;
            } else if (!communicatorService.isBleConnected()) {
                bleStatus.setTextColor(Color.RED);
                bleStatus.setText(R.string.Text_Menu_Ble_Status_Not_Connected);
            } else if (progress >= 100) {
                bleStatus.setTextColor(Color.GREEN);
                bleStatus.setText(R.string.Text_Menu_Ble_Status_Synced);
            } else if (progress > 0) {
                bleStatus.setTextColor(Color.GREEN);
                bleStatus.setText(String.format(
                        getString(R.string.Text_Menu_Ble_Status_Syncing),
                        String.valueOf(progress)));
            } else if (communicatorService.isBleConnected()) {
                bleStatus.setTextColor(Color.BLACK);
                bleStatus.setText(R.string.Text_Menu_Ble_Status_Connected);
            }
        }
    }

    /**
     * Rebuilds the list by inflating every layout in ViewsInfoResourceID in order. Later code
     * indexes this list by the page constants, so it relies on all three layouts inflating;
     * failures are only printed.
     */
    private void loadViewList(List<View> viewList, int pageMode) {
        try {
            LogUtil.debug(logTag, "mViewList is changed to info");
            viewList.clear();
            for (int index = 0; index < ViewsInfoResourceID.length; index++) {
                viewList.add(LayoutInflater.from(this).inflate(ViewsInfoResourceID[index], null));
            }
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the download thread, so the service work is posted to the UI thread. Scanning is
     * stopped first, and the image is handed over only while BLE is connected; with no link
     * nothing happens.
     */
    private void sendFirmware(final byte[] data, final int length) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (clingService != null) {
                    clingService.stopLeScanDevice();
                    if (clingService.isBleConnected()) {
                        int res = clingService.updatePeripheralFirmware(data, length);
                        // Result 0 means the service accepted the image, so the upgrade page is
                        // shown and firmwareUpgrading is set so that later callbacks and
                        // handleBack treat the upgrade as running.
                        if (res == 0) {
                            pageIndex = ViewPageUpgradeFW;
                            switchPage(pageIndex);
                            navigationBar.setNavTitle(R.string.Text_Device_Upgrade_Title);
                            firmwareUpgrading = true;
                        } else if (3 == res) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFinishing()) {
                                        final AlertDialog dialog = createAlertDialog(DeviceDetailViewPagerV2Activity.this, 2,
                                                getString(R.string.TEXT_WARNING),
                                                getString(R.string.Text_DeviceDetail_Upgrade_device_memory_full_warning));
                                        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                                getString(R.string.TEXT_OK), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        switch (which) {
                                                            case DialogInterface.BUTTON_POSITIVE:
                                                                if (clingService != null) {
                                                                    // After the user confirms, the disk is formatted and
                                                                    // device info is reloaded, with a progress indicator
                                                                    // shown while that runs; the upload itself is not
                                                                    // restarted here.
                                                                    diskFormatPending = true;
                                                                    showProgress();
                                                                    clingService.formatDisk();
                                                                    clingService.loadDeviceInfo();
                                                                }
                                                                break;
                                                        }
                                                    }
                                                });
                                        dialog.show();
                                    }
                                }
                            });
                        }

                    }
                }
            }
        });
    }

    /**
     * Skips the update once the activity is destroyed, because service callbacks and broadcasts
     * can still arrive afterwards and mViewList views would be stale.
     */
    private void refreshBatteryViews() {
        if (!this.isDestroyed()) {
            View infoPage = mViewList.get(ViewPageDeviceInfo);

            updateBatteryViews(
                    (ImageView) infoPage.findViewById(R.id.Imgv_ConnectClingDeviceInfoNew_BatteryLevel),
                    (TextView) infoPage.findViewById(R.id.Txtv_ConnectClingDeviceInfoNew_BatteryDetail));

            View infoPage2 = mViewList.get(ViewPageDeviceInfov2);
            updateBatteryViews(
                    (ImageView) infoPage2.findViewById(R.id.Imgv_ConnectClingDeviceInfoV2_BatteryLevel),
                    (TextView) infoPage2.findViewById(R.id.Txtv_ConnectClingDeviceInfoV2_BatteryDetail));
        }
    }

    /**
     * Updates the BLE status label on both info pages so that switching pages never shows an old
     * state.
     */
    private void refreshBleStatusViews() {
        if (!this.isDestroyed()) {
            updateBleStatus((TextView) mViewList.get(ViewPageDeviceInfo).findViewById(
                    R.id.Txtv_ConnectClingDeviceInfoNew_BlueToothConnectState));
            updateBleStatus((TextView) mViewList.get(ViewPageDeviceInfov2).findViewById(
                    R.id.Txtv_ConnectClingDeviceInfoV2_BlueToothConnectState));
        }
    }

    /**
     * Posts downloadFirmware to the UI thread because the callback that triggers it may run on
     * another thread.
     */
    private void retryFirmwareDownload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadFirmware();
            }
        });
    }

    /**
     * Scrolling is disabled so pages change only through switchPage, which also loads IDs and
     * initialises the target page.
     */
    private void initViewPager() {
        mViewPager = (HelaViewPager) this
                .findViewById(R.id.cling_connectclingviewpagermain_pager);
        mViewPager.removeAllViews();
        mViewPager.setScrollable(false);
        viewPagerAdapter = new RefreshablePagerAdapter(mViewList);
        mViewPager.setAdapter(viewPagerAdapter);
    }

    /**
     * Shows the new-version overlay on the info page, filled from the cached firmware info in
     * SessionState.userProfile. Does nothing when no firmware info has been received yet.
     */
    private void showNewVersionDialog() {
        if (SessionState.getInstance().userProfile != null) {

            View firstPage = mViewList.get(ViewPageDeviceInfo);
            final View newVersionBGView = firstPage
                    .findViewById(R.id.Rlay_ConnectClingDeviceInfoNew_NewVersionBG);
            newVersionBGView.setVisibility(View.VISIBLE);
            // The empty listener makes the overlay clickable, so taps on it are consumed instead
            // of reaching the controls underneath.
            newVersionBGView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                }
            });
            if (SessionState.getInstance().userProfile.desc != null) {
                ((TextView) mViewList
                        .get(ViewPageDeviceInfo)
                        .findViewById(
                                R.id.Txtv_ConnectClingDeviceInfoNew_NewVersionUpgradeInfo))
                        .setText(SessionState.getInstance().userProfile.desc);
            }
            TextView textDeviceType = (TextView) mViewList
                    .get(ViewPageDeviceInfo)
                    .findViewById(
                            R.id.Txtv_ConnectClingDeviceInfoNew_NewVersionDeviceType);
            if (textDeviceType != null && AppUtils.getDeviceNamePrefix() != null) {
                textDeviceType.setText(AppUtils.getDeviceNamePrefix());
            }
            TextView textDeviceNum = (TextView) mViewList
                    .get(ViewPageDeviceInfo)
                    .findViewById(
                            R.id.Txtv_ConnectClingDeviceInfoNew_NewVersionDeviceNum);
            if (textDeviceNum != null) {
                // A missing device id suffix shows "N/A" instead of an empty label.
                String deviceID = ClingSharedPreferenceUtil.getInstance().getClingIdSuffix();
                if (deviceID == null) {
                    deviceID = "N/A";
                }
                textDeviceNum.setText(deviceID);
            }
            ImageView close = (ImageView) firstPage
                    .findViewById(R.id.Imgv_ConnectClingDeviceInfoNew_Close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    newVersionBGView.setVisibility(View.GONE);
                    setPageBusy(true);
                }
            });

            TextView startButton = (TextView) firstPage
                    .findViewById(R.id.Txtv_ConnectClingDeviceInfoNew_NewVersionUpgradeButton);
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    newVersionBGView.setVisibility(View.GONE);

                    // clingService is not null-checked here; the only path that shows this overlay
                    // is the version click listener in refreshDeviceVersion, which returns early
                    // when the service is null.
                    PERIPHERAL_DEVICE_INFO_CONTEXT devInfo = clingService.getmRegDeviceInfo();

                    // With no registered device info the upgrade cannot start, so only an
                    // informational dialog is shown.
                    if (devInfo == null) {
                        final AlertDialog dialog = createAlertDialog(DeviceDetailViewPagerV2Activity.this,
                                1,
                                DeviceDetailViewPagerV2Activity.this.getString(R.string.TEXT_MESSAGE),
                                DeviceDetailViewPagerV2Activity.this.getString(R.string.Text_upgrade_when_cling_not_connected));
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, DeviceDetailViewPagerV2Activity.this.getString(R.string.TEXT_OK),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        dialog.dismiss();

                                    }
                                });
                        dialog.show();

                    } else if (devInfo.batteryLevel > 15) {
                        setPageBusy(false);
                        // The disconnect counter restarts for each new upgrade so earlier attempts
                        // do not count toward the limit of 3 in onAlreadyBound.
                        firmwareDisconnectCount = 0;
                        LogUtil.debug(logTag, "startUpgradeFirmware(), mnFirmwareUpgradeDisconnectCnt=" + firmwareDisconnectCount);
                        downloadFirmware();

                    } else {
                        final AlertDialog dialog = createAlertDialog(DeviceDetailViewPagerV2Activity.this,
                                2,
                                DeviceDetailViewPagerV2Activity.this.getString(R.string.Text_DeviceDetail_Upgrade_device_battery_warning_title),
                                DeviceDetailViewPagerV2Activity.this.getString(R.string.Text_DeviceDetail_Upgrade_device_battery_warning));
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, DeviceDetailViewPagerV2Activity.this.getString(R.string.TEXT_OK),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        switch (arg1) {
                                            case DialogInterface.BUTTON_POSITIVE: {
                                                setPageBusy(false);
                                                firmwareDisconnectCount = 0;

                                                LogUtil.debug(logTag, "startUpgradeFirmware(), mnFirmwareUpgradeDisconnectCnt=" + firmwareDisconnectCount);
                                                downloadFirmware();
                                            }
                                            break;
                                            default:
                                                break;
                                        }

                                    }
                                });
                        dialog.show();
                    }
                }
            });
        }
    }

    /**
     * Loads the info page: device name, current and new firmware version, and click targets for
     * the detail page, settings screens and factory reset. Expects loadViewIds(ViewPageDeviceInfo)
     * to have run so the ID fields are set.
     */
    private void initDeviceInfoPage() {

        newVersionBG = (RelativeLayout) mViewList.get(ViewPageDeviceInfo).findViewById(
                newVersionBgID);

        RelativeLayout oneDevice = (RelativeLayout) mViewList.get(ViewPageDeviceInfo).findViewById(
                R.id.Rlay_ConnectClingDeviceInfoNew_OneDevice);

        // Example: a stored device id without a session gives 1 + 0 = 1, so the single-device
        // block is shown; with both present the sum is 2 and the block keeps its layout
        // visibility.
        deviceCount = 0;
        otherDeviceCount = 0;
        if (ClingSharedPreferenceUtil.getInstance().hasClingId()) {
            deviceCount = 1;
        }
        if (ClingSharedPreferenceUtil.getInstance().hasSession()) {
            otherDeviceCount = 1;
        }

        if (deviceCount + otherDeviceCount == 1) {
            if (deviceCount == 1) {
                oneDevice.setVisibility(View.VISIBLE);
            }
        }

        TextView device = (TextView) mViewList
                .get(ViewPageDeviceInfo)
                .findViewById(R.id.Txtv_ConnectClingDeviceInfoNew_Device);
        String deviceType = AppUtils.getDeviceNamePrefix();
        String deviceNum = ClingSharedPreferenceUtil.getInstance()
                .getClingIdSuffix();

        // The name is shown as prefix, a space, then the id suffix only when both parts exist;
        // otherwise the label reads "N/A".
        if (device != null && deviceType != null && deviceNum != null) {
            device.setText(deviceType + " " + deviceNum);
        } else {
            device.setText("N/A");
        }

        currentVersionNum = (TextView) mViewList.get(ViewPageDeviceInfo).findViewById(
                currentVersionNumID);
        newVersionLayout = (LinearLayout) mViewList.get(ViewPageDeviceInfo).findViewById(
                newVersionLayoutID);
        newVersionNum = (TextView) mViewList.get(ViewPageDeviceInfo)
                .findViewById(newVersionNumID);
        updateHint = (TextView) mViewList.get(ViewPageDeviceInfo).findViewById(updateHintID);

        // The version row depends on currentVersionNum, newVersionLayout, newVersionNum and
        // updateHint, so it must run after those four lookups.
        refreshDeviceVersion();


        // device info
        refreshDeviceViews();
        deviceInfoLayout = (RelativeLayout) mViewList.get(ViewPageDeviceInfo)
                .findViewById(deviceInfoID);
        deviceInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Opens the detail page in the same pager instead of starting a new activity.
                pageIndex = ViewPageDeviceInfov2;
                switchPage(pageIndex);
            }
        });

        // device Control Panel
        deviceFuncLayout = (RelativeLayout) mViewList.get(ViewPageDeviceInfo).findViewById(
                deviceFuncID);
        deviceFuncLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DeviceDetailViewPagerV2Activity.this.openPage(DeviceSettingViewPagerActivity.class);
            }
        });


        // smart notification
        smartNotificationLayout = (RelativeLayout) mViewList.get(ViewPageDeviceInfo).findViewById(
                smartNotificationID);
        smartNotificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DeviceDetailViewPagerV2Activity.this.openPage(SettingSmartAndReminderActivity.class);
            }
        });

        // sport perf
        sportParamLayout = (RelativeLayout) mViewList.get(ViewPageDeviceInfo).findViewById(
                sportParamID);
        sportParamLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            }
        });

        // manual
        userManualLayout = (RelativeLayout) mViewList.get(ViewPageDeviceInfo).findViewById(
                userManualID);
        // The manual entry and the reset-to-default entry below are hidden on lite device types.
        if (HelaCommonUtil.isDeviceTypeLite() || HelaCommonUtil.isDeviceTypeLite()) {
            userManualLayout.setVisibility(View.GONE);
        }
        userManualLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DeviceDetailViewPagerV2Activity.this.openPage(SettingUserManualActivity.class);
            }
        });


        defaultText = (TextView) mViewList.get(ViewPageDeviceInfo).findViewById(defaultTextID);
        if (HelaCommonUtil.isDeviceTypeLite() || HelaCommonUtil.isDeviceTypeLite()) {
            defaultText.setVisibility(View.GONE);
        }
        defaultText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Reset to defaults always goes through a confirmation dialog before any settings
                // are changed.
                showResetDefaultDialog();
            }
        });

        closeButton = (ImageView) mViewList.get(ViewPageDeviceInfo).findViewById(closeButtonID);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Closing hides only the overlay; no upgrade state is touched.
                newVersionBG.setVisibility(View.GONE);
            }
        });

        refreshDeviceInfo();
    }

    /**
     * Shows the device's firmware version and, when a newer version is known, turns the version
     * row into an active button that opens the upgrade overlay. Returns at once when no device id
     * is stored, leaving the row as inflated.
     */
    private void refreshDeviceVersion() {
        if (!ClingSharedPreferenceUtil.getInstance().hasClingId()) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                PERIPHERAL_DEVICE_INFO_CONTEXT devInfo = null;
                if (clingService != null) {
                    devInfo = clingService.getmRegDeviceInfo();
                } else {
                    // Without a service an empty info context is used, so the version reads "N/A"
                    // unless that context has a default version, and the update check below
                    // returns false because clingService is null.
                    devInfo = new PERIPHERAL_DEVICE_INFO_CONTEXT();
                }

                if (devInfo != null && devInfo.softwareVersion != null) {
                    currentVersionNum.setText(devInfo.softwareVersion);
                    LogUtil.debug(logTag, "devinfo.batteryLevel: " + devInfo.batteryLevel);
                } else {
                    currentVersionNum.setText("N/A");
                }

                if (devInfo != null) {
                    // Passing false keeps the availability check silent; toasts are meant only for
                    // explicit user checks.
                    boolean updateAvail = isFirmwareUpdateAvailable(false);
                    if (updateAvail) {
                        newVersionLayout.setBackgroundResource(R.drawable.corner_15dp_bluebg);
                        newVersionLayout.setEnabled(true);
                        newVersionLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Upgrades are refused while there is no service or while the
                                // service reports an ephemeris download, because both would
                                // compete for the device link.
                                if (clingService == null) {
                                    showToast(R.string.Text_upgrade_when_cling_not_connected);
                                    return;
                                }

                                if (clingService.isEphemerisDownloadingNow()) {
                                    showToast(R.string.Txtv_DeviceConnectMainPage_Gps_Ephermeris_Downloading);
                                    return;
                                }

                                showNewVersionDialog();
                            }
                        });
                        updateHint.setTextColor(getResources().getColor(R.color.white));
                        updateHint.setText(R.string.Text_ConnectClingDeviceInfoNew_DeviceControlPanelVersionUpdateHint);
                        newVersionNum.setVisibility(View.VISIBLE);
                        newVersionNum.setText(latestFirmwareVersion);
                    } else {
                        // With no update the row loses its background and is disabled, so the
                        // listener set by an earlier refresh no longer fires.
                        newVersionLayout.setBackground(null);
                        newVersionLayout.setEnabled(false);
                        updateHint.setTextColor(getResources().getColor(
                                R.color.tortavia_font_black));
                        updateHint
                                .setText(R.string.Txtv_ConnectClingDeviceInfoNew_DeviceControlPanelVersionUpdateHint);
                        newVersionNum.setVisibility(View.GONE);
                    }
                }

            }
        });

    }

    /**
     * Fills the detail page from the registered device info and wires the remove-device button. It
     * runs again on each page switch and each onDeviceInfo callback, replacing the listener each
     * time.
     */
    private void initDeviceDetailPage() {
        iconView = (ImageView) mViewList.get(ViewPageDeviceInfov2).findViewById(iconID);
        deviceName = (TextView) mViewList.get(ViewPageDeviceInfov2).findViewById(deviceNameID);
        deviceInfoDetail = (DeviceInfoDetailView) mViewList.get(ViewPageDeviceInfov2).findViewById(
                deviceInfoDetailID);
        removeDevice = (TextView) mViewList.get(ViewPageDeviceInfov2).findViewById(removeDeviceID);

        // Without a stored device id there is nothing to remove, so the button is hidden and the
        // rest of the page is left unfilled.
        if (!ClingSharedPreferenceUtil.getInstance().hasClingId()) {
            removeDevice.setVisibility(View.GONE);
            return;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                // set device info
                String deviceType = AppUtils.getDeviceNamePrefix();
                String deviceNum = ClingSharedPreferenceUtil.getInstance().getClingIdSuffix();
                if (deviceName != null && deviceType != null && deviceNum != null) {
                    deviceName.setText(deviceType + " " + deviceNum);
                }
                PERIPHERAL_DEVICE_INFO_CONTEXT devInfo = null;

                if (clingService != null) {
                    devInfo = clingService.getmRegDeviceInfo();
                } else {
                    // With no service yet, the detail view is filled from an empty context and is
                    // refilled when onBleServiceConnected2 or onDeviceInfo runs.
                    devInfo = new PERIPHERAL_DEVICE_INFO_CONTEXT();
                }

                deviceInfoDetail.setTouchPanelRowVisible(AppUtils.hasTouchPanel());

                deviceInfoDetail.setViewContent(devInfo);

                removeDevice.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final AlertDialog dialog = createAlertDialog(DeviceDetailViewPagerV2Activity.this,
                                2,
                                getString(R.string.Text_DeviceDetail_Remove_device_title),
                                getString(R.string.Text_DeviceDetail_Remove_device_warning));
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                getString(R.string.TEXT_OK),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Confirming removal clears a stored order
                                                // preference and asks the service to unbind; the
                                                // activity closes later in onDeregistered, not here.
                                                ClingSharedPreferenceUtil.getInstance().clearTodayHealthInfoOrder();
                                                if (clingService != null) {
                                                    clingService.unbindDevice();
                                                    showProgress();
                                                    // Clearing the cached firmware info makes
                                                    // onNetworkReady request the latest version again on
                                                    // the next visit.
                                                    SessionState.getInstance().userProfile = null;
                                                } else {
                                                    LogUtil.debug(logTag,
                                                            "cling communicator is not existing now");
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                        dialog.show();

                    }
                });

            }
        });

    }

    /**
     * Returns early without a stored device id; otherwise it picks the device info source the same
     * way as the other refresh methods, on the UI thread.
     */
    private void refreshDeviceInfo() {
        LogUtil.debug(logTag, "updateDeviceDetails is in");

        if (!ClingSharedPreferenceUtil.getInstance().hasClingId()) {
            return;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                PERIPHERAL_DEVICE_INFO_CONTEXT devInfo;
                if (clingService != null) {
                    devInfo = clingService.getmRegDeviceInfo();
                } else {
                    devInfo = new PERIPHERAL_DEVICE_INFO_CONTEXT();
                }
            }
        });


    }


    /**
     * Downloads the image from firmwareUrl on a new thread while the progress indicator is shown.
     * It then either sends the whole image (legacy rule) or checks the trailing CRC and sends all
     * but the last two bytes. Nothing happens without a service.
     */
    private void downloadFirmware() {
        if (clingService != null) {
            showProgress();
            new Thread() {
                public void run() {
                    try {
                        FileDownloader downloader = new FileDownloader();
                        InputStream stream;
                        stream = downloader.openStream(firmwareUrl);
                        // A null stream or null byte array ends the thread early; the progress
                        // indicator is not dismissed on these two paths.
                        if (stream == null) {
                            return;
                        }
                        firmwareData = downloader.readBytes(stream);
                        stream.close();
                        if (firmwareData == null) {
                            return;
                        }

                        // The progress indicator is dismissed before the CRC check, so a CRC
                        // failure is reported only by the toast below.
                        dismissProgress();

                        LogUtil.debug(logTag, String.format("downlaod firmware: %d, crc: %x %x", firmwareData.length, firmwareData[firmwareData.length - 1], firmwareData[firmwareData.length - 2]));

                        // legacy firmware up to this version is sent whole, without the trailing CRC check
                        if (HelaCommonUtil.isLegacyFirmwareModel() && HelaCommonUtil.compareVersion(latestFirmwareVersion, currentFirmwareVersion) <= 0) {
                            sendFirmware(firmwareData, firmwareData.length);
                            return;
                        }

                        // The file ends with a little-endian CRC: the last byte is the high half
                        // and the second-to-last byte the low half. Example: trailing bytes 0x34,
                        // 0x12 give crc = 0x12 << 8 | 0x34 = 0x1234.
                        byte crc1 = firmwareData[firmwareData.length - 1];
                        byte crc2 = firmwareData[firmwareData.length - 2];

                        int crc = (crc1 & 0xff) << 8 | (crc2 & 0xff);
                        crc = crc & 0xffff;

                        // The CRC is computed over every byte except the last two, starting from
                        // 0xffff, so it covers exactly the payload that is sent.
                        int verify = HelaCommonUtil.calcCrc16(firmwareData, firmwareData.length - 2, 0xffff);
                        LogUtil.debug(logTag, String.format("gotcrc: 0x%x, file crc: 0x%x", verify, crc));

                        if (verify == crc) {
                            // Only the payload without the two CRC bytes goes to the device,
                            // matching the length used when onAlreadyBound resends.
                            sendFirmware(firmwareData, firmwareData.length - 2);
                        } else {
                            LogUtil.error(logTag, String.format("Check crc ERROR: gotcrc: 0x%x, file crc: 0x%x", verify, crc));

                            showToast(R.string.Text_device_upgrade_download_file_failed);
                            setPageBusy(true);
                        }
                        return;
                    } catch (MalformedURLException e) {
                        dismissProgress();
                        showError(e);
                        e.printStackTrace();
                    } catch (SocketException e) {
                        dismissProgress();
                        showError(e);
                        e.printStackTrace();
                    } catch (UnknownHostException e) {
                        dismissProgress();
                        showError(e);
                        e.printStackTrace();
                    } catch (IOException e) {
                        dismissProgress();
                        showError(e);
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Static so one lock object is shared by every instance of this activity; it is created on
     * first use and set back to null when released.
     */
    private static PowerManager.WakeLock wakeLock = null;

    /**
     * Keeps the screen dimmed but on during an upgrade. Any failure to create or acquire the lock
     * is only printed, so the upgrade continues without it.
     */
    private void acquireWakeLock() {
        try {
            if (wakeLock == null) {
                wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                        PowerManager.SCREEN_DIM_WAKE_LOCK, "Hela:FirmwareUpgradeWakelockTag");
                // Without reference counting a single release frees the lock however many times
                // acquire was called, which suits repeated switchPage(ViewPageUpgradeFW) calls.
                wakeLock.setReferenceCounted(false);
            }
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends an upgrade, whether it succeeded or failed: it clears the image and progress, drops
     * firmwareUpgrading and releases the wake lock, all on the UI thread.
     */
    private void hideProgressView2() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.debug(logTag, "hideProgressView() entered.");
                    firmwareData = null;
                    upgradeProgress = (double) 0;
                    lastProgress = 0;
                    firmwareUpgrading = false;
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }

                    // A non-null progressBar means the upgrade page was set up, so the switch back
                    // runs once; setting progressBar to null afterwards tells onAlreadyBound,
                    // onDeviceDisconnected and the delayed progress check that no upgrade page is
                    // live.
                    if (progressBar != null) {
                        if (ClingSharedPreferenceUtil.getInstance().hasClingId()) {
                            // return to the info page only while a device is still bound
                            pageIndex = ViewPageDeviceInfo;
                            switchPage(pageIndex);
                            navigationBar.setNavTitle(R.string.Text_connectclingdeviceinfo_title);
                            setPageBusy(true);
                        }
                        progressBar = null;
                        progressText = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * The cached objects from SessionState plus working copies; the reset dialog edits only the
     * copies, so the cache stays unchanged until the server round trip rewrites it.
     */
    private DeviceConfig deviceSettings = null;
    private DeviceConfig deviceSettingsCfg = null;
    private MemberDetail.PaceConfig upmConfig = null;
    private MemberDetail.PaceConfig upmConfigCopy = null;

    /**
     * If copy throws, the exception is printed and deviceSettingsCfg keeps its previous value,
     * which the reset dialog then dereferences.
     */
    private void loadDeviceSettings() {
        deviceSettings = SessionState.getInstance().getCachedInfo().deviceConfig;
        try {
            deviceSettingsCfg = deviceSettings.copy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadUpmConfig() {
        upmConfig = SessionState.getInstance().getCachedInfo().paceConfig;
        LogUtil.debug(logTag, "mUpmUPCfg.mstrNickNm is " + upmConfig.name);
        try {
            upmConfigCopy = upmConfig.copy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation, then loads both configurations, writes fixed default values into the
     * copies and submits them to the server.
     */
    private void showResetDefaultDialog() {
        if (!isFinishing()) {
            final AlertDialog dialog = createAlertDialog(this,
                    2,
                    getString(R.string.Txtv_DeviceSetting_PopDefaultTitle),
                    getString(R.string.Txtv_DeviceSetting_PopDefaultContent));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.TEXT_OK),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {

                                    // Both loads must come before the assignments below, because
                                    // the assignments write into the copies these two calls
                                    // create.
                                    loadDeviceSettings();
                                    loadUpmConfig();

                                    // Flip gesture defaults to off (0) on devices that disable it
                                    // and on (1) otherwise.
                                    if (AppUtils.isFlipGestureDisabled()) {
                                        deviceSettingsCfg.actFlip = 0;
                                    } else {
                                        deviceSettingsCfg.actFlip = 1;
                                    }
                                    deviceSettingsCfg.actHold = 1;
                                    deviceSettingsCfg.actHoldInterval = 1;
                                    deviceSettingsCfg.actTap = 0;
                                    deviceSettingsCfg.actTapTimes = 1;
                                    deviceSettingsCfg.offNormal = 5;
                                    deviceSettingsCfg.offHr = 25;
                                    deviceSettingsCfg.navShake = 0;
                                    deviceSettingsCfg.navTap = 0;
                                    deviceSettingsCfg.navTapTimes = 1;
                                    deviceSettingsCfg.healthStreaming = 0;
                                    deviceSettingsCfg.hrDayInterval = 15;
                                    deviceSettingsCfg.hrNightInterval = 30;
                                    deviceSettingsCfg.tempDayInterval = 15;
                                    deviceSettingsCfg.tempNightInterval = 30;
                                    deviceSettingsCfg.idleAlertEnabled = 0;
                                    deviceSettingsCfg.idleAlertInterval = 30;
                                    deviceSettingsCfg.idleAlertStart = 8;
                                    deviceSettingsCfg.idleAlertEnd = 20;
                                    deviceSettingsCfg.sleepSense = 1;
                                    deviceSettingsCfg.stepSense = 0;
                                    deviceSettingsCfg.weekendAlarm = 0;
                                    // The device language default is the fixed pair "zh-cn" and
                                    // code 1, whatever the app locale.
                                    deviceSettingsCfg.deviceLanguage = "zh-cn";
                                    deviceSettingsCfg.languageCode = 1;

                                    // The VOC and alcohol sensitivity fields are changed only on
                                    // models that support those sensors; other models keep their
                                    // copied values.
                                    if (HelaCommonUtil.supportsVocAndAlcohol() || HelaCommonUtil.supportsVocAndAlcohol()) {
                                        deviceSettingsCfg.vocSense = 0;
                                        deviceSettingsCfg.alcoholSense = 2;
                                    }

                                    upmConfigCopy.screen = 0;
                                    // The page value depends on the model check that matches
                                    // first; if none matches, page keeps the value copied from the
                                    // cache.
                                    if (HelaCommonUtil.isSevenPageModel()) {
                                        upmConfigCopy.page = 3103;
                                    }
                                    else if (HelaCommonUtil.isSixPageModel()) {
                                        upmConfigCopy.page = 1055;
                                    }
                                    else if (HelaCommonUtil.isPaceModel()) {
                                        upmConfigCopy.page = 273;
                                    }
                                    else if (HelaCommonUtil.isBasicModel()) {
                                        upmConfigCopy.page = 17;
                                    }

                                    upmConfigCopy.touchVibration = 0;
                                    if ((HelaCommonUtil.isBasicModel()) || (HelaCommonUtil.isSevenPageModel()) || (HelaCommonUtil.isSixPageModel()) || (AppUtils.isGoGpsDevice()) || (HelaCommonUtil.isBandModel())
                                            || (HelaCommonUtil.isBasicModel())) {
                                        upmConfigCopy.name = "Cling Fitness";
                                    }
                                    else if (HelaCommonUtil.isPaceModel()) {
                                        upmConfigCopy.name = "PACE Fitness";
                                    }

                                    upmConfigCopy.runPage = 119;

                                    upmConfigCopy.sleepHourBegin = 23;
                                    upmConfigCopy.sleepMinBegin = 0;
                                    upmConfigCopy.sleepHourEnd = 6;
                                    upmConfigCopy.sleepMinEnd = 0;

                                    // The mask keeps only the low seven bits of the copied value
                                    // and clears every higher bit.
                                    upmConfigCopy.weekChoice &= 127;

                                    // Both submissions share profileCallback, so each edit
                                    // response separately triggers a profile fetch and a push to
                                    // the device.
                                    showProgress();
                                    submitDeviceSettings();
                                    submitUpmConfig();

                                }
                                break;
                                default:
                                    break;
                            }

                        }
                    });
            dialog.show();
        }
    }

    /**
     * Sends the settings copy as a map through setUserProfile; with no requestManager the call is
     * skipped but the progress indicator is still shown.
     */
    private void submitDeviceSettings() {
        showProgress();
        if (requestManager != null) {
            Map<String, Object> map = deviceSettingsCfg.toMap();
            LogUtil.debug(logTag, "edit user profile: " + map.toString());
            requestManager.setUserProfile(map, profileCallback);
        }
    }

    /**
     * Same path as submitDeviceSettings for the pace config copy. The two requests are
     * independent, so either can finish first.
     */
    private void submitUpmConfig() {
        showProgress();
        if (requestManager != null) {
            Map<String, Object> map = upmConfigCopy.toMap();
            LogUtil.debug(logTag, "edit user profile: " + map.toString());
            requestManager.setUserProfile(map, profileCallback);
        }
    }

    /**
     * Posts the battery and BLE status refresh to the UI thread so that service callbacks and
     * broadcasts can call it from any thread.
     */
    private void refreshDeviceViews() {
        runOnUiThread(new Runnable() {
            public void run() {
                refreshBatteryViews();
                refreshBleStatusViews();
            }

        });
    }

    /**
     * Returns true only when the version, service and device version are all known and
     * compareVersion returns a positive value for the latest version against the device's version.
     * With showMessage, the unknown-version and already-latest cases also show a toast.
     */
    private boolean isFirmwareUpdateAvailable(boolean showMessage) {
        boolean flag = false;
        if (latestFirmwareVersion == null || clingService == null) {
            return false;
        }

        PERIPHERAL_DEVICE_INFO_CONTEXT devInfo = clingService.getmRegDeviceInfo();
        if (devInfo == null) {
            LogUtil.debug(logTag, "device info is not available");
            return false;
        }
        if (devInfo.softwareVersion == null) {
            LogUtil.debug(logTag, "device version is not available");
            if (showMessage) {
                showToast(R.string.Text_cling_firmware_upgrading_version_unkown);
            }
            return false;
        }

        if (HelaCommonUtil.compareVersion(latestFirmwareVersion, devInfo.softwareVersion) > 0) {
            flag = true;
        } else {
            if (showMessage) {
                showToast(R.string.Text_cling_firmware_upgrading_version_latest);
            }
            flag = false;
        }

        LogUtil.debug(logTag, "firmware update flash is " + flag);
        return flag;
    }

    /**
     * The single place where the visible page changes. Each case moves the pager, loads that
     * page's view IDs and then sets up the page, so the lookups in the init methods see the right
     * IDs.
     */
    private void switchPage(int pageIndex) {
        LogUtil.debug(logTag, "PageIndex is " + pageIndex);
        if (pageMode == 0) {
            switch (pageIndex) {
                case ViewPageDeviceInfo: {
                    LogUtil.debug(logTag, "ViewPageDeviceInfo is in");
                    navigationBar.setNavTitle(R.string.Text_connectclingdeviceinfo_title);
                    navigationBar.setBackVisible(true);
                    mViewPager.setCurrentItem(pageIndex);
                    // initDeviceInfoPage runs again on every return to this page, so its listeners
                    // and texts are rebuilt from current state each time.
                    loadViewIds(pageIndex);

                    initDeviceInfoPage();
                }
                break;
                case ViewPageDeviceInfov2: {
                    LogUtil.debug(logTag, "ViewPageDeviceInfo is in");
                    mViewPager.setCurrentItem(pageIndex);
                    loadViewIds(pageIndex);
                    navigationBar
                            .setNavTitle(R.string.Txtv_ConnectClingDeviceInfoNew_DeviceControlPanelDeviceInfoTitle);
                    initDeviceDetailPage();
                }
                break;
                case ViewPageUpgradeFW: {
                    // The back arrow is hidden and the wake lock held while the upgrade page
                    // shows; both are undone elsewhere, through hideProgressView2 or onDestroy.
                    navigationBar.setBackVisible(false);
                    acquireWakeLock();
                    mViewPager.setCurrentItem(pageIndex);
                    loadViewIds(pageIndex);


                    // Progress counters restart at 0 and progressBar is looked up fresh, which
                    // marks the upgrade page as live for the callbacks.
                    upgradeProgress = 0;
                    lastProgress = 0;
                    progressBar = (ProgressBar) mViewList.get(pageIndex).findViewById(progressBarID);
                    progressBar.setProgress(0);
                    progressText = (TextView) mViewList.get(pageIndex).findViewById(progressTextID);
                    if (progressText != null) {
                        final String progressFormatString = getString(R.string.Text_device_upgrade_progress_format);
                        progressText.setText(String.format(progressFormatString, 0.0));
                    }
                }
                break;
            }
        }
    }

    private void setPageBusy(boolean isBusy) {
        // no-op
    }

    /**
     * Assigns the resource IDs for one page only; pages that have not been opened keep ID 0, which
     * is why each switchPage case calls this before its own lookups.
     */
    private void loadViewIds(int index) {
        if (pageMode == 0) {
            switch (index) {
                case ViewPageDeviceInfo: {
                    newVersionBgID = R.id.Rlay_ConnectClingDeviceInfoNew_NewVersionBG;
                    defaultTextID = R.id.Txtv_ConnectClingDeviceInfoNew_Default;
                    closeButtonID = R.id.Imgv_ConnectClingDeviceInfoNew_Close;
                    currentVersionNumID = R.id.Txtv_ConnectClingDeviceInfoNew_DeviceControlPanelVersionCurrentVersionNum;
                    newVersionLayoutID = R.id.Llay_ConnectClingDeviceInfoNew_DeviceControlPanelVersionNewVersion;
                    newVersionNumID = R.id.Txtv_ConnectClingDeviceInfoNew_DeviceControlPanelNewVersionNum;
                    updateHintID = R.id.Txtv_ConnectClingDeviceInfoNew_DeviceControlPanelVersionUpdateHint;
                    deviceInfoID = R.id.Rlay_ConnectClingDeviceInfoNew_DeviceControlPanelDeviceInfo;
                    deviceFuncID = R.id.Rlay_ConnectClingDeviceInfoNew_DeviceControlPanelDeviceFunc;
                    smartNotificationID = R.id.Rlay_ConnectClingDeviceInfoNew_DeviceControlPanelSmartNotification;
                    sportParamID = R.id.Rlay_ConnectClingDeviceInfoNew_DeviceControlPanelSportParameter;
                    userManualID = R.id.Rlay_ConnectClingDeviceInfoNew_DeviceControlPanelUsageInstruction;

                }
                break;
                case ViewPageUpgradeFW:
                    progressBarID = R.id.ProgressBar_Device_Upgrade;
                    progressTextID = R.id.Text_Device_Upgrade;
                    break;
                case ViewPageDeviceInfov2:
                    iconID = R.id.Imgv_ConnectClingDeviceInfoV2_Icon;
                    deviceNameID = R.id.Txtv_ConnectClingDeviceInfoV2_Device;
                    deviceInfoDetailID = R.id.Infv_ConnectClingDeviceInfoV2_DeviceInfoDetail;
                    removeDeviceID = R.id.Txtv_ConnectClingDeviceInfoV2_RemoveDevice;

                    break;
                default:
                    break;
            }
        }
        LogUtil.debug(logTag, "getViewsID finished");

    }

    /**
     * Registers the two service actions handled by statusReceiver: a failed server-side unbind and
     * committed minute data.
     */
    protected static IntentFilter buildReceiverFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_SERVER_UNBIND_DEVICE_FAILED");
        filter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_COMMITED");
        return filter;
    }

    /**
     * Closes the activity on the UI thread once device removal has completed.
     */
    private void onRemoveDeviceFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.debug(logTag, "removeDeviceFinished is in");
                closeActivity();
            }
        });
    }

    /**
     * Back from the detail page, or from ViewPageHrmInfo, returns to the info page, and back from
     * the info page leaves the screen. From the upgrade page the upgrade state decides what
     * happens.
     */
    @Override
    protected void handleBack() {
        if (pageMode == 0) {
            if (pageIndex == ViewPageDeviceInfo) {
                goBack();
            } else if (pageIndex == ViewPageDeviceInfov2 || pageIndex == ViewPageHrmInfo) {
                pageIndex = ViewPageDeviceInfo;
                switchPage(pageIndex);
            } else {
                // While an upgrade is running and below 0.9999, back is refused with a toast so
                // the transfer is not abandoned.
                if (firmwareUpgrading && upgradeProgress < 0.9999) {
                    showToast(R.string.Text_device_upgrade_in_progress);
                } else {
                    // After a finished upgrade or a pending deregistration, auto-connect is
                    // stopped and BLE is dropped before returning, so the device can restart
                    // cleanly.
                    if (deregisterPending || firmwareUpgrading) {
                        if (clingService != null) {
                            clingService.stopAutoConnecting();
                            clingService.disconnectBleDevice();
                        }
                    }
                    pageIndex = ViewPageDeviceInfo;
                    switchPage(pageIndex);
                }
            }
        }
    }

    /**
     * Requests the latest firmware version only when SessionState has no cached firmware info, so
     * it is fetched once per session cache rather than on every visit.
     */
    @Override
    protected void onNetworkReady() {
        if (requestManager != null) {
            if (SessionState.getInstance().userProfile == null) {
                int appLanguage = ClingSharedPreferenceUtil.getInstance().getAppLanguage();
                requestManager.getLatestVersion(appLanguage, profileCallback);
            }
        }
    }

    /**
     * Routes every server response by the request path prefix: updatecling stores firmware info,
     * profile edit triggers a profile fetch, and profile get pushes the fresh profile and
     * configuration to the device.
     */
    private NetworkCallback profileCallback = new NetworkCallback() {
        @Override
        public boolean onMapResult(NetworkRequest request, HashMap<String, Object> map) {
            if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl
                    + "file/updatecling?")) {
                LogUtil.debug(logTag, "file/updatecling map is " + map.toString());
                // The response body is expected under "data"; a missing entry leaves the cached
                // version and URL unchanged.
                Map<String, Object> dataMap = (Map<String, Object>) map.get("data");
                if (dataMap != null) {
                    FirmwareInfo userInfo = new FirmwareInfo(dataMap);
                    latestFirmwareVersion = userInfo.version;
                    firmwareUrl = userInfo.url;
                    if (!TextUtils.isEmpty(firmwareUrl)) {
                        LogUtil.debug(logTag, String.format("got update info: " + userInfo.toString()));
                    }
                    // The firmware info is cached in SessionState.userProfile, which onCreate,
                    // onNetworkReady and showNewVersionDialog read.
                    SessionState.getInstance().userProfile = userInfo;
                }
            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl
                    + "user/profile/edit?")) {

                // Each successful edit is followed by a profile fetch, so the device is set up
                // from what the server stored rather than from the local copies.
                if (requestManager != null) {
                    requestManager.getUserProfile2(this);
                }

            }
            else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl
                    + "user/profile/get?")) {
                dismissProgress();
                LogUtil.debug(logTag, "onResponse user/profile/get map is " + map.toString());
                if (communicatorService != null) {
                    LogUtil.debug(logTag, "ss");
                    // The service first refreshes and applies the user profile, then the device
                    // configuration; each setup call follows its matching update call.
                    communicatorService.updateUserProfile();
                    communicatorService.setUserProfileDirectly();

                    communicatorService.setDeviceCfgCtx(false);
                    communicatorService.setupDeviceDirectly();
                } else {
                    showToast(R.string.Text_connect_device_failed);
                }

            }

            return true;
        }

        @Override
        public boolean onHttpResponse(NetworkRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public void onBytesResult(NetworkRequest request, Object error) {

        }

        // Every failure dismisses the progress indicator; a request whose url is
        // "getLatestVersion" gets its own message, any other request the generic network message.
        @Override
        public void onFailure(NetworkRequest request, Object error) {
            LogUtil.debug(logTag, "onNetworkFailed is in");
            dismissProgress();
            if (request.url.equals("getLatestVersion")) {
                showToast(R.string.Text_cling_firmware_get_latest_version_failed);
            } else {
                showToast(R.string.TEXT_Network_Failed);
            }

        }

        @Override
        @Deprecated
        public void onStringResult(NetworkRequest request, String error) {
        }


    };

    /**
     * Runs once the base class has a service. It adopts the service as clingService, refreshes
     * whichever info page is showing and installs the callback through which all upgrade and
     * device events arrive.
     */
    @Override
    protected void onBleServiceConnected2() {
        if (communicatorService == null) {
            return;
        }
        // The refreshes below read clingService, so it must be assigned before them.
        clingService = communicatorService;
        if (pageIndex == ViewPageDeviceInfo) {
            refreshDeviceInfo();
            refreshDeviceVersion();
            refreshDeviceViews();
        }
        else if (pageIndex == ViewPageDeviceInfov2) {
            initDeviceDetailPage();
        }

        clingService.SetCommCallback(new ClingCommunicatorService.CommCallback() {
            @Override
            public void onErrorCode(int errCode) {
                // Any error, including the code 8 raised internally for disconnects, ends the
                // upgrade through hideProgressView2 and shows a failure toast.
                LogUtil.debug(logTag, "onFirmwareUpgradeFailed(%d) entered.", errCode);
                hideProgressView2();
                showToast(R.string.Text_device_upgrade_failed);
            }

            // Keeps the progress indicator for 10 seconds after deregistration, then closes the
            // activity if an info page is showing; a failed BLE unbind is only logged.
            @Override
            public void onDeregistered(boolean bNetworkSuccess, boolean bBleSuccess) {
                LogUtil.debug(logTag, "onDeregisterDone is in");
                // just show progress bar for awhile
                if (uiHandler != null) {
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                        }
                    }, 10000);
                }

                if (pageIndex == ViewPageDeviceInfo || pageIndex == ViewPageDeviceInfov2) {
                    onRemoveDeviceFinished();
                }

                if (!bBleSuccess) {
                    LogUtil.debug(logTag, "ble unbind failed");
                }
            }

            @Override
            public void onCommitActivities() {
            }

            // Commit and streaming events refresh battery and BLE status only while the info page
            // is showing, since only the two info pages carry those views.
            @Override
            public void onCommitDone() {
                LogUtil.debug(logTag, "onDeviceConnected is in");
                if (pageIndex == ViewPageDeviceInfo) {
                    refreshDeviceViews();
                }
            }

            @Override
            public void onMinuteData(MinuteData md) {

            }

            @Override
            public void onRegistrationEnd(boolean bNetworkSuccess, boolean bBleSuccess) {
                LogUtil.debug(logTag, "onEndRegistration() is in");
                LogUtil.debug(logTag, "bBleSuccess is " + bBleSuccess);

                // Recorded when the service reports the end of registration; nothing in this class
                // reads it afterwards.
                registrationDone = true;
            }

            @Override
            public void onStreamingProgress() {
                LogUtil.debug(logTag, "onStreamingProgressUpdate() is in");

                if (pageIndex == ViewPageDeviceInfo) {
                    refreshDeviceViews();
                }

            }

            // New device info refreshes the version row and status on the info page, or rebuilds
            // the detail page if that one is showing.
            @Override
            public void onDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo) {
                LogUtil.debug(logTag, "onDeviceInfoAvailable() is in");

                if (pageIndex == ViewPageDeviceInfo) {
                    refreshDeviceInfo();
                    refreshDeviceVersion();
                    refreshDeviceViews();
                } else if (pageIndex == ViewPageDeviceInfov2) {
                    initDeviceDetailPage();
                }
            }

            @Override
            public void onUnbound() {
                LogUtil.debug(logTag, "onRegistrationDeregFinished() entered.");
            }

            // Stores each progress fraction, updates the UI and, on first reaching 1, schedules a
            // delayed check that forces a disconnect if the upgrade page is still live after
            // progressCheckDelay.
            @Override
            public void onProgress(double fProgress) {
                upgradeProgress = fProgress;
                // Logs only when progress has risen more than 0.001 since the last logged value;
                // for example after 0.5000, a value of 0.5005 is not logged but 0.5012 is.
                if (fProgress - lastProgress > 0.001) {
                    LogUtil.debug(logTag, "progress: " + fProgress);
                    lastProgress = fProgress;
                }
                updateUpgradeProgress(fProgress);
                // progressCheckScheduled lets only one delayed check be pending, however many
                // updates at 1 or above arrive.
                if (fProgress >= 1 && !progressCheckScheduled) {
                    progressCheckScheduled = true;
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.debug(logTag, "Firmware check: start checking upgrading...");
                            if (firmwareUpgrading && progressBar != null) {
                                LogUtil.debug(logTag, "Firmware check: start checking ble connection...");
                                if (clingService != null) {
                                    LogUtil.debug(logTag, "Firmware check: disconnect ble connection...");
                                    runOnUiThread(disconnectRunnable);
                                }
                            }
                            // The flag is cleared after the check runs, so a later return to 1 can
                            // schedule another check.
                            progressCheckScheduled = false;
                        }
                    }, progressCheckDelay);
                }
            }

            @Override
            public void onFirmwareUpgradeTimeout() {
            }

            // Completion is acted on only while an upgrade is marked running, so a late or
            // repeated callback does not reset the page twice.
            @Override
            public void onFirmwareUpdated() {
                LogUtil.debug(logTag, "onFirmwareUpgradeComplete() is in");
                if (firmwareUpgrading) {
                    showToast(R.string.TEXT_Registration_When_Upgrading_Done);
                    hideProgressView2();
                }
            }

            // When the device requires newer firmware, the download restarts through
            // retryFirmwareDownload, using the firmwareUrl already known.
            @Override
            public void onAuthorizationRequired() {
                LogUtil.debug(logTag, "onForceUpgradeBeforeReg() entered.");
                showToast(R.string.Text_Device_Upgrade_Firmware_version_too_low);
                retryFirmwareDownload();
            }

            // Handles a reconnect during an upgrade: each call counts one disconnect, then either
            // finalises a finished transfer or resends the image, giving up after the limit.
            @Override
            public void onAlreadyBound() {
                firmwareDisconnectCount++;
                LogUtil.debug(logTag, "onPerformRegistrationEnd(), mnFirmwareUpgradeDisconnectCnt=" + firmwareDisconnectCount);
                if (firmwareData != null && firmwareData.length > 2) {
                    LogUtil.debug(logTag, "onPerformRegistrationEnd(), firmware ready");
                    if (progressBar != null) {
                        LogUtil.debug(logTag, "onPerformRegistrationEnd(), progress bar ready");
                        // At 0.9999 or more the image is treated as fully sent, so the service
                        // gets the parameters and state 6 instead of a new upload.
                        if (upgradeProgress >= 0.9999) {
                            LogUtil.debug(logTag, "onPerformRegistrationEnd(), progress is 100");
                            int res = clingService.setFirmwareParams(firmwareData, firmwareData.length - 2);
                            if (res != 0) {
                                return;
                            }
                            clingService.setFirmwareUpgradeState(6);
                        } else {
                            LogUtil.debug(logTag, "onPerformRegistrationEnd(), progress < 100");
                            // With 3 or more reconnects the upgrade is reported as error 8, which
                            // ends it through onErrorCode.
                            if (firmwareDisconnectCount >= maxDisconnectRetries) {
                                onErrorCode(8);
                            } else {
                                // Devices without resumable upgrade restart from the start through
                                // sendFirmware; others get the parameters and state 1 through the
                                // service.
                                if (!AppUtils.supportsResumableUpgrade()) {
                                    sendFirmware(firmwareData, firmwareData.length - 2);
                                } else {
                                    int res = clingService.setFirmwareParams(firmwareData, firmwareData.length - 2);
                                    if (res != 0) {
                                        return;
                                    }
                                    clingService.setFirmwareUpgradeState(1);
                                }

                            }
                        }
                    } else {
                        LogUtil.debug(logTag, "onPerformRegistrationEnd(), progress bar not ready");
                    }
                } else {
                    LogUtil.debug(logTag, "onPerformRegistrationEnd(), firmware not ready");
                }
            }

            // Only a disconnect while the upgrade page is live and progress lies strictly between
            // 0.0005 and 1 counts as failure; for example 0.5 raises error 8, while 0.0 or 1.0 is
            // ignored.
            @Override
            public void onDeviceDisconnected() {
                LogUtil.debug(logTag, "onDeviceDisconnected entered.");
                // a disconnection in the middle of an upgrade counts as a failed upgrade
                if (progressBar != null) {

                    LogUtil.debug(logTag, "onDeviceDisconnected progress bar exists.");
                    if (upgradeProgress > 0.0005 && upgradeProgress < 1) {
                        onErrorCode(8);
                    }

                }
            }
        });
    }

    @Override
    protected void findNavigationBar() {
        navigationBar = (NavigationBarView) this
                .findViewById(R.id.cling_connectclingviewpagermain_navigationbar);
    }

    /**
     * Sets the screen's layout. findNavigationBar and the pager lookup depend on this layout's
     * IDs.
     */
    @Override
    protected void rebindServices() {
        setContentView(R.layout.activity_connectclingviewpagermain);
    }

    /**
     * The back button is made clickable again before the shared back handling runs.
     */
    @Override
    protected void onNavBackPressed() {
        navigationBar.setBackClickable(true);
        handleBack();
    }

    @Override
    protected void onGattDisconnected() {
        // refresh device info view. device info changing is asynchronous, so need to update.
        if (pageIndex == ViewPageDeviceInfo)
            refreshDeviceViews();
    }

    /**
     * Sets up the title, the cached firmware info, the inflated pages and the pager, then opens
     * the info page. navigationBar must already be assigned when super.onCreate returns, since it
     * is used straight away here.
     */
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        LogUtil.trace(logTag);

        registrationDone = false;
        mDeviceAddress = null;
        navigationBar.setNavTitle(R.string.Text_connectclingdeviceinfo_title);

        // set the gray color
        navigationBar.setNavTitleTxtColor(getResources().getColor(R.color.tortavia_font_black));

        // Tells the base class to set up networking, which leads to onNetworkReady and the version
        // request.
        shouldBindNetwork = true;

        uiHandler = new Handler();

        // Cached firmware info lets the version row show an update before any network response
        // arrives.
        if (SessionState.getInstance().userProfile != null) {
            latestFirmwareVersion = SessionState.getInstance().userProfile.version;
            firmwareUrl = SessionState.getInstance().userProfile.url;
        }

        mViewList = new ArrayList<View>();


        // The BLE service is started here only when SessionState reports that scanning is active.
        if (SessionState.getInstance().scanning) {
            StartBleService();
        }
        pageMode = 0;
        loadViewList(mViewList, pageMode);


        // The adapter gets the list again and is notified after initViewPager so the pager shows
        // the pages inflated just above.
        initViewPager();
        viewPagerAdapter.setViews(mViewList);
        mViewPager.getAdapter().notifyDataSetChanged();
        mViewPager.invalidate();

        LogUtil.debug(logTag, "mViewList.size is " + mViewList.size());

        // Entering through switchPage makes the first page follow the same ID-loading and init
        // path as every later switch.
        pageIndex = ViewPageDeviceInfo;
        switchPage(pageIndex);
    }

    /**
     * Releases the shared wake lock in case the activity ends during an upgrade, then unregisters
     * the BLE receiver before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        unregisterBleReceiver();
        super.onDestroy();
    }

    /**
     * Unregistering must stay paired with the registration in onResume; unregistering a receiver
     * that is not registered throws IllegalArgumentException.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unbindClingService();
        unregisterReceiver(statusReceiver);
    }

    /**
     * Rebinds the service, registers statusReceiver with buildReceiverFilter and refreshes the
     * status views each time the screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.debug(logTag, "onResume is in");
        // Falls back to the service instance cached in SessionState so that status views can
        // refresh before a new binding completes.
        if (communicatorService == null) {
            communicatorService = SessionState.getInstance().communicatorService;
        }

        bindClingService();
        registerReceiver(statusReceiver,
                DeviceDetailViewPagerV2Activity.buildReceiverFilter());
        refreshDeviceViews();

    }

    /**
     * A failed server unbind dismisses the progress indicator and shows a toast; committed minute
     * data refreshes the status views. The two actions are checked separately.
     */
    protected final BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tortavia.cling.bleservice.ACTION_CLING_SERVER_UNBIND_DEVICE_FAILED".equals(action)) {
                dismissProgress();
                showToast(R.string.Text_cling_app_deregister_device_with_server_failed);
            }
            if ("com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_COMMITED".equals(action)) {
                LogUtil.debug(logTag, "got the ACTION_CLING_MINUTE_DATA_COMMITED broadcast ");
                refreshDeviceViews();
            }
        }
    };

    /**
     * Disconnects only when gattConnected is set, then clears the flag so that a second run, such
     * as from both onDeregistered and the progress check, does not disconnect twice.
     */
    private Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (gattConnected && clingService != null) {
                clingService.disconnectBleDevice();
                gattConnected = false;
            }
        }
    };

    /**
     * On deregistration the BLE link is dropped through the same guarded runnable used by the
     * progress check.
     */
    @Override
    protected void onDeregistered() {
        LogUtil.debug(logTag, "onClingDeregistered entered");
        runOnUiThread(disconnectRunnable);
    }
}
