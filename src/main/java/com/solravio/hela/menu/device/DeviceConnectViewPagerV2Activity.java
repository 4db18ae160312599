/*
 * Drives a paged wizard that binds a BLE wearable. A three-page main set lets the user pick a
 * device family, which swaps the pager's views for a six-page bind set (pre-process, light-up,
 * Bluetooth check, device list, connecting, success) indexed by pageStep. showPage dispatches to
 * one setup method per page; each page's Next button sets pageStep and calls showPage again, and
 * handleBack walks the steps in reverse. Scan results arrive through onScanDeviceFound and fill
 * foundDevices; choosing a row connects to the device and starts a worker thread that polls
 * registration progress until 80 percent, then shows the success page. Service callbacks and a
 * network callback move the flow back on failure or unbinding and push language and profile
 * settings, and onCreate must build the pager, its adapter and pageViews before any page is shown.
 */
package com.solravio.hela.menu.device;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.solravio.hela.MainActivity;
import com.solravio.hela.R;
import com.solravio.hela.adapter.RefreshablePagerAdapter;
import com.solravio.hela.baseview.HelaViewPager;
import com.solravio.hela.baseview.NavigationBarView;
import com.solravio.hela.util.BindDeviceResources;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.baseactivity.HelaBleBaseActivity;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.bleservice.ScannedDevice;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.SessionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

public class DeviceConnectViewPagerV2Activity extends HelaBleBaseActivity {

    private static final String TAG = "DeviceConnectViewPagerV2Activity";
    /**
     * Broadcast from setupSuccessPage each time the success page is set up; its value is the
     * class's full name.
     */
    public static final String ACTION_REGISTERATION_SUCCESSFULLY = "com.solravio.hela.menu.device.DeviceConnectViewPagerV2Activity";

    /**
     * Only ever used multiplied by 60, so every scan request in this class passes 5000 × 60 =
     * 300000.
     */
    private final long connectTimeout = 5000;  // milliseconds
    /**
     * Seconds the success page waits, counted from registrationDoneTime, before the device is
     * taken to have rebooted; see setupSuccessPage.
     */
    private final long rebootWaitSeconds = 10;
    /**
     * Value from DateFormatUtil.currentTimeSeconds, written by the poller when progress reaches 80
     * and read by setupSuccessPage.
     */
    private long registrationDoneTime;
    /**
     * Local reference to the BLE service, copied from communicatorService in
     * onBleServiceConnected2; while it is null, most service calls in this class are skipped.
     */
    private ClingCommunicatorService commService = null;

    private HelaViewPager bindPager;
    private RefreshablePagerAdapter pagerAdapter;
    /**
     * Shared list backing pagerAdapter; setPageViews refills it in place, so the adapter sees new
     * pages without being recreated. Indexes 0 to 5 match pageStep only while the six-page bind
     * set is loaded.
     */
    private List<View> pageViews = new ArrayList<View>();
    /**
     * 0 means the main selection pages are loaded; a nonzero value selects the bind set and keys
     * every BindDeviceResources lookup and icon choice.
     */
    private int deviceType = 0;
    /**
     * Current wizard step, which is also the pager index that showPage moves to.
     */
    private int pageStep = 0;
    private SimpleAdapter deviceListAdapter = null; // page 03
    /**
     * Paired by position with listItemViewIds: TextID fills the ID text view and TextSignal the
     * signal view of each row.
     */
    private String[] listItemKeys = new String[]{"TextID", "TextSignal"};
    private int[] listItemViewIds = new int[]{
            R.id.Text_connectclingpage04new_ID, R.id.Text_connectclingpage04new_Signal
    };
    /**
     * Backing list of deviceListAdapter; it is cleared and refilled in place, so the adapter,
     * which holds this same list, only needs notifyDataSetChanged.
     */
    private List<Map<String, ?>> foundDevices = new ArrayList<Map<String, ?>>();
    /**
     * Stop flag for RegistrationProgressPoller, written by the UI thread, by service callbacks and
     * by onDestroy.
     */
    private boolean registrationDone = false;

    private Handler mainHandler = new Handler();
    private Handler uiHandler = new Handler();


    // polls the registration progress until it reaches 80 percent, then shows the success page
    private class RegistrationProgressPoller implements Runnable {
        @Override
        public void run() {
            int nProgress = 0;

            // The bar lives on page 4, so the bind set must be loaded; if the bar is missing, the
            // thread ends before any polling.
            ProgressBar progressBar = (ProgressBar) pageViews.get(4).findViewById(R.id.Pbar_BindDeviceConnectingDevice_Progressbar);
            if (progressBar == null) {
                return;
            }

            // Runs on a worker thread and polls every 100 ms. The loop ends when progress reaches
            // 80, when the service goes away, or when registrationDone is set by
            // onRegistrationEnd, onUnbound, handleBack or onDestroy.
            while (!registrationDone) {
                if (commService == null) {
                    return;
                }
                nProgress = commService.getRegistrationPercent();
                LogUtil.debug(TAG, "nProgress is " + nProgress);
                updateProgress(nProgress);

                // A reading of 80 or more leaves the loop without waiting for registrationDone.
                if (nProgress >= 80) {
                    break;
                }

                sleepMillis(100);
            }

            // Reached both through the break and when the flag stops the loop; only a last reading
            // of at least 80 leads to the success page, so a stop at, say, 45 leaves the current
            // page unchanged.
            if (nProgress >= 80) {
                // Recorded on the worker thread before the UI task is posted, so setupSuccessPage
                // can work out the remaining reboot wait from it.
                registrationDoneTime = DateFormatUtil.currentTimeSeconds();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The language is pushed to the device and the server before page 5 is
                        // shown.
                        syncLanguage();

                        pageStep = 5;
                        showPage(pageStep);
                    }
                });
            }
        }
    }


    /**
     * Rebuilds foundDevices from the service's scan list and binds it to listView; for example, an
     * RSSI of -67 becomes the text "-67 dB". Each row also stores DeviceAddress, which the adapter
     * does not display but the item click reads to pick the device to connect to. A null scan list
     * leaves the rows unchanged.
     */
    private void updateDeviceList(ArrayList<ScannedDevice> arrBleInfo, ListView listView) {
        if (arrBleInfo == null) {
            LogUtil.debug(TAG, "arrBleInfo == null");
            return;
        }
        // Callers already hold this lock; locking again works because Java monitors are reentrant,
        // and it keeps other code that locks the same list from changing it while it is copied.
        synchronized (arrBleInfo) {
            foundDevices.clear();
            LogUtil.debug(TAG, "arrBleInfo.size() is " + arrBleInfo.size());
            for (ScannedDevice device : arrBleInfo) {
                LogUtil.debug(TAG, "setFoundList found device: " + device.toString());
                Map<String, String> map = new HashMap<String, String>();
                // A device without a name shows as the text null, because %s formats a null
                // argument as that word.
                String devname = String.format(Locale.US, "%s", device.getDevice().getName());
                String devsignal = String.format(Locale.US, "%d dB", device.getRssi());
                map.put("TextID", devname);
                map.put("TextSignal", devsignal);
                map.put("DeviceAddress", device.getDevice().getAddress());
                LogUtil.debug(TAG, "TextID is " + devname);
                LogUtil.debug(TAG, "TextSignal is " + devsignal);
                LogUtil.debug(TAG, "DeviceAddress is " + device.getDevice().getAddress());
                foundDevices.add(map);
            }
            if (listView != null) {
                // The adapter is created and attached only once. Later scans only notify it, until
                // handleBack or a new device choice sets it to null.
                if (deviceListAdapter == null) {
                    LogUtil.debug(TAG, "mSimpleadapter == null");
                    deviceListAdapter = new SimpleAdapter(
                            this,
                            foundDevices,
                            R.layout.view_connectclingpage04new_listitem,
                            listItemKeys,
                            listItemViewIds);
                    listView.setAdapter(deviceListAdapter);
                } else {
                    deviceListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Refills the shared list in place: type 0 gives the three main pages, and any other type
     * gives the six bind pages at indexes 0 to 5. Callers must then notify the pager adapter. An
     * error during inflation is printed and leaves the list holding only the pages inflated so
     * far.
     */
    private void setPageViews(List<View> viewList, int type) {
        try {
            viewList.clear();

            if (type == 0) {
                LogUtil.debug(TAG, "viewList is changed to main");
                viewList.add(LayoutInflater.from(DeviceConnectViewPagerV2Activity.this).inflate(R.layout.view_connectclingmainpage, null));
                viewList.add(LayoutInflater.from(DeviceConnectViewPagerV2Activity.this).inflate(R.layout.view_connectbandselection, null));
                viewList.add(LayoutInflater.from(DeviceConnectViewPagerV2Activity.this).inflate(R.layout.view_connectgoselection, null));
            } else {
                LogUtil.debug(TAG, "viewList is changed to 6 pages set");
                // the same for all
                viewList.add(LayoutInflater.from(DeviceConnectViewPagerV2Activity.this).inflate(R.layout.view_binddevice_pre_process, null));
                viewList.add(LayoutInflater.from(DeviceConnectViewPagerV2Activity.this).inflate(R.layout.view_binddevice_lightupscreen_or_getbluetoothid, null));
                viewList.add(LayoutInflater.from(DeviceConnectViewPagerV2Activity.this).inflate(R.layout.view_binddevice_checkphonebluetoothturnon, null));
                viewList.add(LayoutInflater.from(DeviceConnectViewPagerV2Activity.this).inflate(R.layout.view_binddevice_showdevicelist_and_select, null));
                viewList.add(LayoutInflater.from(DeviceConnectViewPagerV2Activity.this).inflate(R.layout.view_binddevice_connectingdevice, null));
                viewList.add(LayoutInflater.from(DeviceConnectViewPagerV2Activity.this).inflate(R.layout.view_binddevice_connectsuccess, null));
            }
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Page 0. Each BindDeviceResources lookup returns a resource id, and a value of 0 or less
     * keeps what the layout already shows.
     */
    private void setupPreProcessPage() {
        bindPager.setCurrentItem(0);

        // update background
        RelativeLayout relativeLayout = (RelativeLayout) pageViews.get(0).findViewById(R.id.Rlay_BindDevicePreProcess_Container);
        if (BindDeviceResources.getPreProcessBackground(deviceType) > 0) {
            relativeLayout.setBackgroundResource(BindDeviceResources.getPreProcessBackground(deviceType));
        }

        // update hint
        TextView text = (TextView) pageViews.get(0).findViewById(R.id.Txtv_BindDevicePreProcess_Hint);
        // The hint, its text color and its background are set together, but only the hint and
        // color ids are checked.
        if ((BindDeviceResources.getPreProcessHint(deviceType)  > 0) && (BindDeviceResources.getPreProcessTextColor(deviceType) > 0)) {
            text.setTextColor(getResources().getColor(BindDeviceResources.getPreProcessTextColor(deviceType)));
            text.setText(BindDeviceResources.getPreProcessHint(deviceType));
            text.setBackgroundColor(getResources().getColor(BindDeviceResources.getPreProcessHintBg(deviceType)));
        }

        // update icon
        ImageView imageView = (ImageView) pageViews.get(0).findViewById(R.id.Imgv_BindDevicePreProcess_Icon);
        if (BindDeviceResources.getPreProcessIcon(deviceType) > 0) {
            imageView.setImageResource(BindDeviceResources.getPreProcessIcon(deviceType));
        }

        Button btnNext = (Button) pageViews.get(0).findViewById(R.id.Btn_BindDevicePreProcess_Next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageStep = 1;
                showPage(pageStep);
            }
        });
    }

    private void setupLightUpPage() {
        bindPager.setCurrentItem(1);

        // update hint
        TextView text = (TextView) pageViews.get(1).findViewById(R.id.Txtv_BindDeviceLightupScreenOrGetBlueToothId_Hint);
        if (BindDeviceResources.getLightUpHint(deviceType) > 0) {
            text.setText(BindDeviceResources.getLightUpHint(deviceType));
        }

        // update image
        ImageView imageView = (ImageView) pageViews.get(1).findViewById(R.id.Imgv_BindDeviceLightupScreenOrGetBlueToothId_Device);
        // Types 9 and 17, the values set by the main page's two entries, get a 250 dp image height
        // before the image is applied.
        if ((deviceType == 9) || (deviceType == 17)) {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.height = HelaCommonUtil.dpToPx(250.0F);
            imageView.setLayoutParams(params);
        }

        if (BindDeviceResources.getLightUpImage(deviceType) > 0) {
            imageView.setImageResource(BindDeviceResources.getLightUpImage(deviceType));
        }

        Button btnNext = (Button) pageViews.get(1).findViewById(R.id.Btn_BindDeviceLightupScreenOrGetBlueToothId_Next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the Bluetooth check page when Bluetooth is already on: on goes to the
                // device list (3), off goes to page 2.
                if (communicatorService.isBleStateOn()) {
                    pageStep = 3;
                } else {
                    pageStep = 2;
                }
                showPage(pageStep);
            }
        });
    }

    /**
     * Page 2 holds the user until Bluetooth is on; Next rechecks the state on every tap and
     * advances to page 3 only then, otherwise showing a toast.
     */
    private void setupBluetoothCheckPage() {
        bindPager.setCurrentItem(2);

        ImageView imageView = (ImageView) pageViews.get(2).findViewById(R.id.Imgv_BindDeviceCheckPhoneBlueToothTurnOn_Icon);

        Button btnNext = (Button) pageViews.get(2).findViewById(R.id.Btn_BindDeviceCheckPhoneBlueToothTurnOn_Next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (communicatorService.isBleStateOn()) {
                    pageStep = 3;
                    showPage(pageStep);
                } else {
                    showToast(getResources().getString(R.string.TEXT_Wrong_Message_BLE_ENABLE));
                }
            }
        });
    }

    /**
     * Page 3 starts a fresh scan and shows the current results; later results come in through
     * onScanDeviceFound and refreshSearchResult.
     */
    private void setupDeviceListPage() {
        bindPager.setCurrentItem(3);

        if (pageViews == null || pageViews.size() <= 3) {
            return;
        }

        // update hint
        TextView text = (TextView) pageViews.get(3).findViewById(R.id.Txtv_BindDeviceShowDeviceListAndSelect_Hint);
        if (BindDeviceResources.getDeviceListHint(deviceType) > 0) {
            text.setText(BindDeviceResources.getDeviceListHint(deviceType));
        }

        // Rows from an earlier visit are cleared before the new scan; on a first visit the adapter
        // is null and showSearchResult creates it.
        if (deviceListAdapter != null) {
            foundDevices.clear();
            deviceListAdapter.notifyDataSetChanged();
        }

        // Type 16 skips scanning entirely and only shows the list.
        if (deviceType != 16) {
            if (commService != null) {
                LogUtil.debug(TAG, "Start LE scan now");
                commService.resetConnectionState();
                commService.setRegisteredDeviceID(null);
                commService.stopAutoConnecting();
                commService.stopLeScanDevice();
                // The service's connection state, registered ID, auto-connect and current scan are
                // all reset first, then a scan is requested with 300000.
                commService.scanLeDevice(connectTimeout * 60);
            } else {
                LogUtil.debug(TAG, "mPrivClingComm == null");
            }
        }

        showSearchResult();
    }

    /**
     * Page 4 connects to mDeviceAddress, which the list click chose, and starts a new poller
     * thread on every visit.
     */
    private void setupConnectingPage() {
        bindPager.setCurrentItem(4);

        // update hint
        TextView text = (TextView) pageViews.get(4).findViewById(R.id.Txtv_BindDeviceConnectingDevice_Hint);
        if (BindDeviceResources.getConnectingHint(deviceType) > 0) {
            text.setText(BindDeviceResources.getConnectingHint(deviceType));
        }

        setupConnectingIcons(BindDeviceResources.getConnectingIcon(deviceType));

        if (commService != null) {
            LogUtil.debug(TAG, "page05 mPrivClingComm != null");
            LogUtil.debug(TAG, "page05 mDeviceAddress is " + mDeviceAddress);
            commService.resetConnectionState();
            // The language is sent to the device before the connect call.
            updateBleLanguage();
            commService.connectBleDevice(mDeviceAddress);
        }

        // Must be cleared before the thread starts, or a flag left set by an earlier failure,
        // unbind or back press would end the new poller's loop at once.
        registrationDone = false;
        new Thread(new RegistrationProgressPoller()).start();
    }

    /**
     * Page 5 hides and disables Back; showPage re-enables Back before calling this, so that order
     * keeps it disabled here.
     */
    private void setupSuccessPage() {
        bindPager.setCurrentItem(5);

        navigationBar.setBackVisible(false);
        navigationBar.setBackClickable(false);

        // update hint
        TextView text = (TextView) pageViews.get(5).findViewById(R.id.Txtv_BindDeviceConnectSuccess_Hint);
        if (BindDeviceResources.getSuccessHint(deviceType) > 0) {
            text.setText(BindDeviceResources.getSuccessHint(deviceType));
        }

        setupSuccessIcons(BindDeviceResources.getSuccessIcon(deviceType));

        // reboot wait after the registration returns.
        long remainedMs = rebootWaitSeconds - (DateFormatUtil.currentTimeSeconds() - registrationDoneTime);
        if (remainedMs > 0) {
            showProgressWithTimeout(getString(R.string.Text_device_upgrade_waitdevicereboot), (int) remainedMs * 1000);
        }

        broadcastAction(ACTION_REGISTERATION_SUCCESSFULLY);

        Button btnNext = (Button) pageViews.get(5).findViewById(R.id.Btn_BindDeviceConnectSuccess_Next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the wizard before opening MainActivity.
                closeActivity();
                openPage(MainActivity.class);
            }
        });
    }

    /**
     * Listener for the two main-page entries. deviceType drives this screen's resources while
     * btype is the value given to AppUtils, and for the GoGPS entry they differ (9 and 10). The
     * service's found list is cleared on every tap, even one that matches neither case.
     */
    private final View.OnClickListener pageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            int btype;
            boolean setpage = false;
            if (communicatorService != null) {
                communicatorService.clearFoundList();
            }
            switch (id) {
                case R.id.Rlay_DeviceConnectMainPage_ConnectClingHela:
                    deviceType = 17;
                    btype = 17;
                    setpage = true;
                    AppUtils.setClingDeviceType(btype);
                    break;
                case R.id.Rlay_DeviceConnectMainPage_ConnectClingGoGPS:
                    deviceType = 9;
                    btype = 10;
                    setpage = true;
                    AppUtils.setClingDeviceType(btype);
                    break;
                default:
            }
            if (setpage) {
                setPageViews(pageViews, deviceType);
                // Dropped so the next device-list page builds a new SimpleAdapter for the ListView
                // of the freshly inflated page.
                deviceListAdapter = null;
                // Removing the pager's child views and then notifying makes it rebuild its pages
                // from the refilled list.
                bindPager.removeAllViews();
                pagerAdapter.notifyDataSetChanged();

                // The flow starts at the light-up page (1), so page 0 is not shown from here.
                pageStep = 1;

                showPage(pageStep);
            }
        }
    };

    /**
     * Fills the ListView on page 3 from the service's static scan list and sets a new click
     * listener on each call; for type 16 the rows are left as they are.
     */
    private void showSearchResult() {
        if (pageViews == null || pageViews.size() <= 3) {
            return;
        }

        ListView listView = (ListView) pageViews.get(3).findViewById(R.id.Lstv_BindDeviceShowDeviceListAndSelect_IdandSignalList);
        LogUtil.debug(TAG, "showSearchResult is in");
        if (deviceType == 16) {
            LogUtil.debug(TAG, "showSearchResult HRM branch is in");
        } else if (commService != null) {
            synchronized (ClingCommunicatorService.mFoundDeviceInfo) {
                updateDeviceList(ClingCommunicatorService.mFoundDeviceInfo, listView);
            }
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap at a position beyond the current rows is ignored.
                if (position < foundDevices.size()) {
                    mDevName = (String) foundDevices.get(position).get("TextID");
                    mDeviceAddress = foundDevices.get(position).get("DeviceAddress").toString();
                    LogUtil.debug(TAG, "the Device is " + mDevName);
                    LogUtil.debug(TAG, "mDeviceAddress is " + foundDevices.get(position).get("DeviceAddress").toString());
                    LogUtil.debug(TAG, "ClingUtil.getClingDeviceType() is " + AppUtils.getClingDeviceType());
                    // This reads the global type set through AppUtils, not deviceType; for type 16
                    // the wizard stays on the list page.
                    if (AppUtils.getClingDeviceType() != 16) {
                        pageStep = 4;
                        // A global type of 0 or less also stores the chosen device name through
                        // AppUtils.
                        if (AppUtils.getClingDeviceType() <= 0) {
                            AppUtils.setClingDeviceName(mDevName);
                        }

                        if (commService != null) {
                            LogUtil.debug(TAG, "Start LE scan now");
                            // A new scan is requested, again with 300000, before moving to the
                            // connecting page.
                            commService.scanLeDevice(connectTimeout * 60);
                        } else {
                            LogUtil.debug(TAG, "mPrivClingComm == null");
                        }

                        showPage(pageStep);
                    }
                }
            }
        });
    }

    /**
     * Time of the last list refresh from DateFormatUtil.currentTimeMillis; the starting value 0
     * lets the first event refresh.
     */
    private long lastRefreshTime = 0;

    /**
     * Throttles list rebuilds to one per more than 1000 ms: after a refresh at 5000, an event at
     * 5600 is dropped (600 apart) and one at 6001 refreshes. A dropped event is not replayed, so
     * its results appear with the next event after the window.
     */
    private void refreshSearchResult() {
        long currentTime = DateFormatUtil.currentTimeMillis();
        if (currentTime - lastRefreshTime > 1000) {
            showSearchResult();
            lastRefreshTime = currentTime;
        }
    }

    // 0: English, 1: simplified Chinese, 2: traditional Chinese
    private int getLanguageType() {
        int nLang = 0;
        LogUtil.debug(TAG, "binding device setlanguage");
        // Traditional Chinese is checked first, so it wins if both tests hold.
        if (AppUtils.isTraditionalChinese()) {
            nLang = 2;
        } else if (AppUtils.isSimplifiedChinese()) {
            nLang = 1;
        }
        return nLang;
    }

    /**
     * Called from the poller's UI task before page 5: the device gets the numeric language type
     * and the server gets the locale text.
     */
    private void syncLanguage() {
        updateBleLanguage();
        updateServerLanguage();
    }

    private void updateBleLanguage() {
        int nLang = getLanguageType();
        if (commService != null) {
            commService.updateLanguageType(nLang);
        }
    }

    /**
     * Maps the numeric type to a server locale: 1 gives zh-cn, 2 gives zh-tw, and 0 or any other
     * value gives en-us. The server's reply goes to netCallback.
     */
    private void updateServerLanguage() {
        int nLang = getLanguageType();
        String sLang;
        switch (nLang) {
            case 1:
                sLang = "zh-cn";
                break;
            case 2:
                sLang = "zh-tw";
                break;
            default:
                sLang = "en-us";
                break;
        }
        commService.setLanguageTypeDirectly();
        if (requestManager != null) {
            requestManager.setDeviceLanguage(sLang, netCallback);
        }
    }


    /**
     * Runs once the BLE service is bound; it takes the base class's service as commService and
     * registers the callback. Only onRegistrationEnd and onUnbound act, and all other callbacks
     * are empty.
     */
    @Override
    protected void onBleServiceConnected2() {
        LogUtil.debug(TAG, "onBleServiceConnected is in");
        if (communicatorService != null) {
            commService = communicatorService;
        } else {
            LogUtil.debug(TAG, "mClingCommService == null");
        }
        commService.SetCommCallback(new ClingCommunicatorService.CommCallback() {
            @Override
            public void onDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT arg0) {
            }

            @Override
            public void onErrorCode(int arg0) {
            }

            @Override
            public void onProgress(double arg0) {
            }

            @Override
            public void onMinuteData(MinuteData arg0) {
            }

            @Override
            public void onRegistrationEnd(boolean isOpDone, final boolean isSuccess) {
                // Set before posting, so the poller stops at its next check whatever the result.
                registrationDone = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure, auto-connect and scanning stop, the device is disconnected
                        // and the wizard returns to page 1, the light-up page. Success does
                        // nothing here; page 5 comes only from the poller.
                        if (!isSuccess) {
                            if (commService != null) {
                                commService.stopAutoConnecting();
                                commService.stopLeScanDevice();
                                commService.disconnectBleDevice();
                            }
                            showToast(R.string.Text_BindDevice_ConnectFailed_Hint);
                            pageStep = 1;
                            showPage(pageStep);
                        }
                    }
                });
            }

            @Override
            public void onDeregistered(boolean arg0, boolean arg1) {
            }

            @Override
            public void onDeviceDisconnected() {
            }

            @Override
            public void onStreamingProgress() {
            }

            @Override
            public void onCommitDone() {
            }

            @Override
            public void onCommitActivities() {
            }

            @Override
            public void onFirmwareUpdated() {
            }

            // The flag is set on the UI thread here, then scanning stops and the wizard returns to
            // page 3, whose setup starts a fresh scan.
            @Override
            public void onUnbound() {
                LogUtil.debug(TAG, "onRegistrationDeregFinished() entered.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        registrationDone = true;
                        showToast(R.string.Text_cling_registration_when_deregister_done);

                        if (commService != null) {
                            commService.stopAutoConnecting();
                            commService.stopLeScanDevice();
                        }

                        pageStep = 3;
                        showPage(pageStep);
                    }
                });
            }

            @Override
            public void onFirmwareUpgradeTimeout() {
            }

            @Override
            public void onAuthorizationRequired() {
            }

            @Override
            public void onAlreadyBound() {
            }

        });
    }

    /**
     * Shows one of the connecting page's two layouts by style. Both are hidden first; style 0
     * shows the horizontal layout with images for types 6, 7 and 8, and style 1 shows the vertical
     * layout with its own images. Any other style leaves both hidden, and other types keep the
     * layout's images.
     */
    private void setupConnectingIcons(int type) {

        RelativeLayout horizontalLayout = (RelativeLayout) pageViews.get(4).findViewById(R.id.Rlay_BindDeviceConnectingDevice_HorizontalStyle);
        horizontalLayout.setVisibility(View.INVISIBLE);
        RelativeLayout verticalLayout = (RelativeLayout) pageViews.get(4).findViewById(R.id.Rlay_BindDeviceConnectingDevice_VerticleStyle);
        verticalLayout.setVisibility(View.INVISIBLE);

        switch (type) {
            case 0:
                horizontalLayout.setVisibility(View.VISIBLE);

                ImageView imgLeft = (ImageView) pageViews.get(4).findViewById(R.id.Imgv_BindDeviceConnectingDevice_HorizontalStyleIconLeft);
                ImageView imgRight = (ImageView) pageViews.get(4).findViewById(R.id.Imgv_BindDeviceConnectingDevice_HorizontalStyleIconRight);
                switch (deviceType) {
                    case 6:
                        imgLeft.setImageResource(R.drawable.bindclassicconnecting_3x);
                        imgRight.setImageResource(R.drawable.rainflowertapphone_3x);
                        break;

                    case 7:
                        imgLeft.setImageResource(R.drawable.bindrainflower_success_3x);
                        imgRight.setImageResource(R.drawable.rainflowertapphone_3x);
                        break;

                    case 8:
                        imgLeft.setImageResource(R.drawable.bindtrinksuccessicon_3x);
                        imgRight.setImageResource(R.drawable.bindtrink_connecting_3x);
                        break;

                }
                break;

            case 1:
                verticalLayout.setVisibility(View.VISIBLE);

                ImageView imgTop = (ImageView) pageViews.get(4).findViewById(R.id.Imgv_BindDeviceConnectingDevice_VerticleStyleIconTop);
                ImageView imgBottom = (ImageView) pageViews.get(4).findViewById(R.id.Imgv_BindDeviceConnectingDevice_VerticleStyleIconBottom);
                break;

            default:
                break;
        }
    }

    /**
     * Same pattern for page 5, with a third style 2 that shows the pace layout. In style 0, types
     * 6, 8, 11 and 16 get images; in style 1, types 1 to 4 and 7 do; other types keep the layout's
     * images.
     */
    private void setupSuccessIcons(int type) {
        RelativeLayout horizontalLayout = (RelativeLayout) pageViews.get(5).findViewById(R.id.Rlay_BindDeviceConnectSuccess_HorizontalStyle);
        horizontalLayout.setVisibility(View.INVISIBLE);
        RelativeLayout verticalLayout = (RelativeLayout) pageViews.get(5).findViewById(R.id.Rlay_BindDeviceConnectSuccess_VerticalStyle);
        verticalLayout.setVisibility(View.INVISIBLE);
        RelativeLayout paceLayout = (RelativeLayout) pageViews.get(5).findViewById(R.id.Rlay_BindDeviceConnectSuccess_PaceStyle);
        paceLayout.setVisibility(View.INVISIBLE);

        switch (type) {
            case 0:
                horizontalLayout.setVisibility(View.VISIBLE);

                ImageView imgLeft = (ImageView) pageViews.get(5).findViewById(R.id.Imgv_BindDeviceConnectSuccess_HorizontalStyleIconLeft);
                ImageView imgRight = (ImageView) pageViews.get(5).findViewById(R.id.Imgv_BindDeviceConnectSuccess_HorizontalStyleIconRight);
                switch (deviceType) {
                    case 6:
                        imgLeft.setImageResource(R.drawable.bindclassicsuccess_3x);
                        imgRight.setImageResource(R.drawable.rainflowertapphone_3x);
                        break;

                    case 8:
                        imgLeft.setImageResource(R.drawable.bindtrinksuccessicon_3x);
                        imgRight.setImageResource(R.drawable.bindtrink_connect_success_3x);
                        break;

                    case 11:
                        imgLeft.setImageResource(R.drawable.bindband3color_success_3x);
                        imgRight.setImageResource(R.drawable.bindgogps_phone_success_3x);
                        break;

                    case 16:
                        imgLeft.setImageResource(R.drawable.gomore_hrm_3x);
                        imgRight.setImageResource(R.drawable.rainflowertapphone_3x);
                        break;

                    default:
                        break;
                }
                break;

            case 1:
                verticalLayout.setVisibility(View.VISIBLE);

                ImageView imgTop = (ImageView) pageViews.get(5).findViewById(R.id.Imgv_BindDeviceConnectSuccess_VerticalStyleIconTop);
                ImageView imgBottom = (ImageView) pageViews.get(5).findViewById(R.id.Imgv_BindDeviceConnectSuccess_VerticalStyleIconBottom);
                switch (deviceType) {
                    case 4:
                        imgTop.setImageResource(R.drawable.bindvocsuccess_3x);
                        imgBottom.setImageResource(R.drawable.binddevicesuccessbottom_3x);
                        break;

                    case 7:
                        imgTop.setImageResource(R.drawable.bindrainflower_success_3x);
                        imgBottom.setImageResource(R.drawable.binddevicesuccessbottom_3x);
                        break;

                    case 1:
                    case 2:
                    case 3:
                        imgTop.setImageResource(R.drawable.bindbandsuccess_3x);
                        imgBottom.setImageResource(R.drawable.binddevicesuccessbottom_3x);
                        break;

                    default:
                        break;

                }
                break;

            case 2:
                paceLayout.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * Steps back within the bind set; nTargetStep is the first page of the device's flow, where
     * Back returns to the main selection pages. Example with target 1: from 4 it disconnects and
     * goes to 3, from 3 it goes to 1, and from 1 it goes to the main pages.
     */
    private void handleBack(int nTargetStep) {
        if (pageStep == nTargetStep) {
            deviceType = 0;
            setPageViews(pageViews, deviceType);
            bindPager.removeAllViews();
            pagerAdapter.notifyDataSetChanged();

            pageStep = 0;

            showMainPage();
        } else {
            // From page 3 the scan stops and the wizard skips back over the Bluetooth check page
            // to 1; the adapter is dropped so a return visit builds a new one.
            if (pageStep == 3) {
                if (deviceType != 16) {
                    if (commService != null) {
                        commService.stopDeviceLeScan();
                    }
                }
                deviceListAdapter = null;
                pageStep = 1;
            } else {
                if ((pageStep == 4) && (commService != null)) {
                    LogUtil.debug(TAG, "Disconnect is in");
                    // Stops the poller before disconnecting, so it can no longer show page 5 for
                    // the dropped connection.
                    registrationDone = true;
                    commService.stopAutoConnecting();
                    commService.stopLeScanDevice();
                    commService.disconnectBleDevice();
                }
                pageStep -= 1;
            }
            showPage(pageStep);
        }
    }

    /**
     * Disconnects only while gattConnected is set and then clears it, so a second run does
     * nothing.
     */
    private Runnable disconnectTask = new Runnable() {
        @Override
        public void run() {
            if (gattConnected && (commService != null)) {
                commService.disconnectBleDevice();
                gattConnected = false;
            }
        }
    };

    /**
     * Last progress value logged; it only makes each distinct value be logged once.
     */
    int lastProgress = -1;

    /**
     * Called from the poller's worker thread: the views are looked up there and changed only on
     * the UI thread. Returns at once if the bind set is not loaded. Example: 57 sets the bar to 57
     * and the text to "57%".
     */
    private void updateProgress(final int nProgress) {
        if (pageViews == null || pageViews.size() <= 4) {
            return;
        }

        final ProgressBar progressBar = (ProgressBar) pageViews.get(4).findViewById(R.id.Pbar_BindDeviceConnectingDevice_Progressbar);
        final TextView percentText = (TextView) pageViews.get(4).findViewById(R.id.Txtv_BindDeviceConnectingDevice_PercentNum);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    if (lastProgress != nProgress) {
                        LogUtil.debug(TAG, "nProgress in update is " + nProgress);
                        lastProgress = nProgress;
                    }
                    progressBar.setProgress(nProgress);
                    percentText.setText(String.valueOf(nProgress) + "%");
                }
            }
        });
    }

    /**
     * Dispatches server replies by the URL prefix of request.filePath. A bind reply saves
     * credentials, a profile-edit reply requests the profile with this same callback, and a
     * profile-get reply dismisses progress and pushes the profile and setup to the device. Every
     * map result returns false.
     */
    private NetworkCallback netCallback = new NetworkCallback() {
        @Override
        public void onFailure(NetworkRequest request, Object data) {

            if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/quick/bind?")) {
                LogUtil.debug(TAG, "onResponse user/quick/bind is failed");
            }
        }

        @Override
        public void onStringResult(NetworkRequest request, String userid) {
        }

        @Override
        public boolean onMapResult(NetworkRequest request, HashMap<String, Object> umap) {
            if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/quick/bind?")) {
                LogUtil.debug(TAG, "onResponse user/quick/bind map is " + umap.toString());
                saveCredentials(mDevName, mDeviceAddress);
            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit?")) {
                if (requestManager != null) {
                    requestManager.getUserProfile2(this);
                }
            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get?")) {
                dismissProgress();
                LogUtil.debug(TAG, "onResponse user/profile/get map is " + umap.toString());
                if (communicatorService != null) {
                    communicatorService.updateUserProfile();
                    communicatorService.setUserProfileDirectly();
                    communicatorService.setDeviceCfgCtx(false);
                    communicatorService.setupDeviceDirectly();
                } else {
                    showToast(R.string.Text_connect_device_failed);
                }
            }
            return false;
        }

        @Override
        public void onBytesResult(NetworkRequest request, Object data) {
        }

        @Override
        public boolean onHttpResponse(NetworkRequest request, HttpResponse httpResponse) {
            return false;
        }
    };

    /**
     * As called from the bind reply, mac receives mDevName and clingId receives mDeviceAddress
     * with any upper-case hex letters turned to lower case.
     */
    private void saveCredentials(String macs, String bleuuid) {
        SessionState.getInstance().mac = macs;
        SessionState.getInstance().clingId = bleuuid.toLowerCase();
    }

    /**
     * Back is re-enabled before every page setup; a step outside 0 to 5 changes nothing else.
     */
    private void showPage(int topage) {
        navigationBar.setBackVisible(true);
        navigationBar.setBackClickable(true);
        switch (topage) {
            case 0: {
                setupPreProcessPage();
                break;
            }
            case 1:
                setupLightUpPage();
                break;

            case 2:
                setupBluetoothCheckPage();
                break;

            case 3:
                setupDeviceListPage();
                break;

            case 4:
                setupConnectingPage();
                break;

            case 5:
                LogUtil.debug(TAG, "go to successpage");
                setupSuccessPage();
                break;

            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends any running poller loop.
        registrationDone = true;
        destroyed = true;
    }

    boolean destroyed;


    @Override
    protected void onPause() {
        super.onPause();
        // The service is unbound on every pause and bound again in onResume.
        unbindClingService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.debug(TAG, "onResume is in");
        if (SessionState.getInstance().communicatorService != null) {
            LogUtil.debug(TAG, "onResume ClingData.getInstance().mBleCommService !=null");
        }
        // Takes the shared service from SessionState only if none is set yet.
        if (communicatorService == null) {
            communicatorService = SessionState.getInstance().communicatorService;
        }

        bindClingService();
    }

    @Override
    protected void rebindServices() {
        setContentView(R.layout.activity_deviceconnectviewpagerv2);
    }

    @Override
    protected void onScanDeviceFound() {
        LogUtil.debug(TAG, String.format("Entered."));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshSearchResult();
            }
        });
    }

    private void initPager() {
        bindPager = (HelaViewPager) findViewById(R.id.Vpger_DeviceConnectViewPagerV2_BindPager);
        bindPager.removeAllViews();
        // Swiping is disabled, so pages change only through setCurrentItem in the page setup
        // methods.
        bindPager.setScrollable(false);
    }

    /**
     * Builds the adapter over the shared pageViews list, filled with the main set.
     */
    private void setupPagerAdapter() {
        deviceType = 0;
        setPageViews(pageViews, deviceType);
        pagerAdapter = new RefreshablePagerAdapter(pageViews);
        bindPager.setAdapter(pagerAdapter);
    }

    /**
     * Index 0 of the main set holds both device entries, and they are wired again on every visit.
     */
    private void showMainPage() {
        pageStep = 0;
        bindPager.setCurrentItem(pageStep);

        RelativeLayout gogpslayout = (RelativeLayout) pageViews.get(pageStep).findViewById(R.id.Rlay_DeviceConnectMainPage_ConnectClingGoGPS);
        RelativeLayout helalayout = (RelativeLayout) pageViews.get(pageStep).findViewById(R.id.Rlay_DeviceConnectMainPage_ConnectClingHela);

        gogpslayout.setOnClickListener(pageClickListener);
        helalayout.setOnClickListener(pageClickListener);
    }

    /**
     * On the main pages, Back at step 0 leaves the screen and otherwise returns to step 0. In the
     * bind set the type chooses the flow's first page: 0 for types 1, 2, 3, 6, 8 and 16, and 1 for
     * 4, 5, 7, 9, 10, 11 and 17; other types do nothing.
     */
    @Override
    protected void handleBack() {
        if (deviceType == 0) {

            if (pageStep == 0) {
                goBack();
            } else {
                showMainPage();
            }

        } else {
            switch (deviceType) {
                case 1:
                case 2:
                case 3:
                case 6:
                case 8:
                case 16: {
                    handleBack(0);
                    break;
                }

                case 4:
                case 5:
                case 7:
                case 9:
                case 10:
                case 11:
                case 17: {
                    handleBack(1);
                    break;
                }
                default:
                    break;
            }
        }
        navigationBar.setBackClickable(true);

    }

    @Override
    protected void findNavigationBar() {
        navigationBar = (NavigationBarView) findViewById(R.id.Nbar_DeviceConnectViewPagerV2_Navigation);
        navigationBar.setNavTitleTxtColor(getResources().getColor(R.color.tortavia_font_black));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(TAG);

        navigationBar.setNavTitle(R.string.Text_connectclingmainpagenew_title);

        LogUtil.debug(TAG, "ClingData.getInstance().isSignedUp is  " + SessionState.getInstance().scanning);

        // The BLE service is started only when SessionState.scanning is set.
        if (SessionState.getInstance().scanning) {
            StartBleService();
        }

        // Order matters: the pager must exist before the adapter is attached, and pageViews must
        // hold the main set before showMainPage reads index 0.
        initPager();
        setupPagerAdapter();
        showMainPage();
    }
}
