/*
 * Edits a wearable device's settings on seventeen full-screen pages that share one layout,
 * numbered 0 to 16 in the order bindPageLayouts collects them. Tapping a main-page item sets
 * pageIndex and calls switchPage, which animates the change, and then switchToPage, whose setup
 * method loads a cached config from SessionState into an editable copy (deviceConfigTemp,
 * paceConfigTemp or alarmConfigTemp). Wheel pop-ups, switches and selection icons change only the
 * copy. Saving posts the copy through requestManager.setUserProfile, and mNetworkCallback handles
 * every reply: it pushes the change to the device and returns to the main page. Back navigation
 * compares each copy with its cached original, and the clock-face page pages through a server
 * list, then downloads a chosen face and streams it to the device.
 */
package com.solravio.hela.menu.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.baseview.HelaSwitchButton;
import com.solravio.hela.baseview.NavigationBarView;
import com.solravio.hela.util.AnimationHelper;
import com.solravio.hela.util.ArrayWheelAdapter;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.ImageLoader;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.WheelView;
import com.solravio.hela.util.baseactivity.HelaBaseActivity;
import com.solravio.hela.util.baseactivity.HelaBleBaseActivity;
import com.solravio.hela.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.callback.CallbackHub;
import com.tortavia.clingsdk.model.DeviceConfig;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.FileDownloader;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.SessionState;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

public class DeviceSettingViewPagerActivity extends HelaBleBaseActivity {
    private static final String logTag = "DeviceSettingViewPagerActivity";

    /**
     * Code of the value the wheel pop-up is editing, set by settingClickListener: 0 press-hold
     * time, 1 normal turn-off, 2 monitor turn-off, 3 and 4 heart-rate day and night interval, 5
     * and 6 skin-temperature day and night interval, 7 sleep sensitivity, 8 step sensitivity, 9
     * VOC sample rate, 10 alcohol sensitivity, 11 idle interval, 12 idle start, 13 idle end, 15
     * max heart rate, 16 step alarm, 17 calorie alarm. formatSettingValue reads this field to
     * preselect the wheel.
     */
    private int pendingSettingIndex;
    /**
     * Clock-face grid on page 14. onCreate gives it a three-column GridLayoutManager, and
     * showClockFaceList attaches the adapter once the first faces arrive.
     */
    private RecyclerView clockFaceRecycler;
    /**
     * Index of the visible page. The order in bindPageLayouts gives 0 main, 1 screen, 2 device
     * launch name, 3 display mode, 4 screen vibration, 5 normal display, 6 run display, 7 heart
     * rate, 8 skin temperature, 9 sleep, 10 step, 11 VOC/alcohol, 12 idle alert, 13 language, 14
     * clock face, 15 blood pressure and 16 warnings. switchToPage, saveCurrentPage,
     * hasUnsavedChanges and the user/profile/get branch of mNetworkCallback all switch on these
     * same numbers.
     */
    private int pageIndex = 0;
    /**
     * Page that back navigation and a completed save return to. Every setup method sets it to 0,
     * so every exit leads to the main page.
     */
    private int defaultPageIndex = 0;
    /**
     * One-based page of the clock-face list to request next. A reply handled while it is 1 or less
     * replaces the list; later replies append to it, and it grows by one while fewer faces than
     * totalcount have been collected.
     */
    private int clockFacePageNumber = 1;
    /**
     * Number of faces requested per page by fetchClockFaceList.
     */
    private int clockFacePageSize = 10;
    /**
     * Server-reported total number of faces, read from the "totalcount" entry of each list reply.
     * It decides whether another page is fetched.
     */
    private int totalClockFaceCount = 0;

    /**
     * Faces collected from all pages so far, kept sorted by faceId in descending order. The same
     * list object is handed to ClockFaceAdapter, so notifyDataSetChanged shows additions made
     * here.
     */
    private ArrayList<ClockFaceItem> clockFaces = new ArrayList<>();
    /**
     * Created on the first non-empty list reply. Later replies only call notifyDataSetChanged.
     */
    private ClockFaceAdapter clockFaceAdapter = null;

    // page layouts, indexed by page number
    private List<RelativeLayout> pageLayouts = new ArrayList<>();
    /**
     * Built in onCreate with the holo light theme. The blood-pressure and wheel pop-ups each
     * create a fresh dialog from it.
     */
    private AlertDialog.Builder alertDialogBuilder = null;

    /**
     * Points at the DeviceConfig cached in SessionState. It serves as the unchanged reference in
     * isDeviceConfigChanged and is cleared whenever the user leaves a page.
     */
    private DeviceConfig savedDeviceConfig = null;
    /**
     * Editable copy made by loadDeviceConfig. All device-config listeners write into it,
     * saveDeviceConfig sends its toMap() result, and it is set back to null on leaving a page.
     */
    private DeviceConfig deviceConfigTemp = null;

    /**
     * Cached pace config from SessionState, used as the reference in isPaceConfigChanged and
     * reloaded by each pace page setup.
     */
    private MemberDetail.PaceConfig paceConfig = null;
    /**
     * Copy of the pace config that pages 2 to 6, the main-page blood-pressure switch and the
     * launch-name watcher edit. savePaceConfig sends it.
     */
    private MemberDetail.PaceConfig paceConfigTemp = null;

    /**
     * The whole cached MemberDetail. Only its alarm fields (hrAlarm, hrAlarmValue, salm*, calm*)
     * are compared against the copy.
     */
    private MemberDetail alarmConfig = null;
    /**
     * Editable copy of the alarm fields for page 16, sent field by field by saveAlarmConfig.
     */
    private MemberDetail alarmConfigTemp = null;

    /**
     * One hundred max-heart-rate choices in bpm, filled by setupWarnPage so that the last entry is
     * the computed maximum. getSettingOptions returns this same array for code 15, and
     * applyWheelValue searches it.
     */
    private String[] hrValueOptions = new String[100];

    /**
     * Icons of the language page. setupLanguagePage appends its three icons on every visit, and
     * languageClickListener unselects each entry in the list before selecting the tapped one.
     */
    private List<ImageView> languageIcons = new ArrayList<>();

    /**
     * Radio-style selection on the language page: every icon is unselected, then the tapped one is
     * selected. Its id sets a numeric language code (0, 1 or 2) and the matching tag in the copy,
     * which the page's Save button then sends.
     */
    private View.OnClickListener languageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View source) {
            String language;

            for (ImageView icon : languageIcons)
                icon.setImageResource(R.drawable.itemunselected);

            ((ImageView) source).setImageResource(R.drawable.itemselected);

            // An unknown id returns after the icons have been redrawn but before the config is
            // touched, so deviceLanguage is set only for the three known icons.
            switch (source.getId()) {
                case R.id.Imgv_DeviceSetting_DeviceLanguagePage_Eng:
                    deviceConfigTemp.languageCode = 0;
                    language = "en-us";
                    break;
                case R.id.Imgv_DeviceSetting_DeviceLanguagePage_Cns:
                    deviceConfigTemp.languageCode = 1;
                    language = "zh-cn";
                    break;
                case R.id.Imgv_DeviceSetting_DeviceLanguagePage_Cnt:
                    deviceConfigTemp.languageCode = 2;
                    language = "zh-tw";
                    break;
                default:
                    return;
            }

            deviceConfigTemp.deviceLanguage = language;
        }
    };

    /**
     * Loaded from shared preferences by setupBloodPressurePage. The calibration click replaces the
     * high and low values with the validated input just before the confirmation dialog opens.
     */
    private int bloodPressureHigh = 0;
    private int bloodPressureLow = 0;
    private long calibrationTime = 0;
    /**
     * Handles the calibration button of page 15. It requires a BLE connection, two non-empty
     * numeric inputs, and each value from 1 to 255. Any failed check shows one toast; input that
     * passes opens a confirmation dialog, whose Done stores and sends the pair.
     */
    private View.OnClickListener bloodPressureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View source) {
            // Views on page 15 are looked up at click time, so they always reflect the current
            // input.
            final EditText hpInput = (EditText) pageLayouts.get(15).findViewById(R.id.Edit_DeviceSetting_BloodPressurePage_BloodPressureHPNum);
            final EditText lpInput = (EditText) pageLayouts.get(15).findViewById(R.id.Edit_DeviceSetting_BloodPressurePage_BloodPressureLPNum);
            final TextView calibrationTimeView = (TextView) pageLayouts.get(15).findViewById(R.id.Txtv_DeviceSetting_BloodPressurePage_BloodPressureCalibrationTime);
            LayoutInflater layoutinflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = layoutinflate.inflate(R.layout.view_devicesetting_bppop, null);
            // The dialog is created on every click but is shown only when validation succeeds.
            final AlertDialog dialog = alertDialogBuilder.create();
            TextView doneButton = (TextView) layout.findViewById(R.id.Txtv_DeviceSetting_BPPop_BPCalibrationDoneBtn);
            TextView cancelButton = (TextView) layout.findViewById(R.id.Txtv_DeviceSetting_BPPop_BPCalibrationCancelBtn);

            if (source.getId() == R.id.Btn_DeviceSetting_BloodPressurePage_BloodPressureCalibrationButton) {
                String warning;

                // Calls communicatorService without a null check, so this path expects the service
                // to be bound.
                if (communicatorService.isBleConnected()) {
                    if (TextUtils.isEmpty(hpInput.getText()) || TextUtils.isEmpty(lpInput.getText()))
                        warning = getString(R.string.Txtv_DeviceSetting_BloodPressurePage_BloodPressureCalibrationNumIsNullHint);
                    else {
                        boolean validHp = HelaCommonUtil.isNumeric(hpInput.getText().toString());
                        boolean validLp = HelaCommonUtil.isNumeric(lpInput.getText().toString());

                        // A non-numeric entry gets the same message as an empty one.
                        if (!validLp || !validHp)
                            warning = getString(R.string.Txtv_DeviceSetting_BloodPressurePage_BloodPressureCalibrationNumIsNullHint);
                        else {
                            int hp = Integer.valueOf(hpInput.getText().toString());
                            int lp = Integer.valueOf(lpInput.getText().toString());

                            // Both values must lie from 1 to 255. For example 120 and 80 pass,
                            // while 0 or 300 in either field gives the illegal-number toast.
                            if (hp <= 0 || hp > 255 || lp <= 0 || lp > 255)
                                warning = getString(R.string.TEXT_Wrong_Message_IllegalNumeric);
                            else {
                                // Stored in fields so the Done handler below, which runs later,
                                // sends exactly the values validated here.
                                bloodPressureHigh = Integer.valueOf(hpInput.getText().toString());
                                bloodPressureLow = Integer.valueOf(lpInput.getText().toString());

                                doneButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A local timestamp in seconds. It is written to shared
                                        // preferences with both values and shown at once in the
                                        // calibration-time label.
                                        long calibrationTime = DateFormatUtil.currentTimeSeconds();

                                        ClingSharedPreferenceUtil.getInstance().saveBloodPressure(bloodPressureHigh, bloodPressureLow, calibrationTime);

                                        calibrationTimeView.setText(getResources().getString(R.string.Txtv_DeviceSetting_BloodPressurePage_BloodPressureCalibrationTime) + DateFormatUtil.formatDateTimeSeconds(calibrationTime));

                                        // If the service is gone, the calibration is still saved
                                        // locally and displayed but is not sent to the device.
                                        if (communicatorService != null) {
                                            communicatorService.setGoGPSBloodPressureCalibrationData(bloodPressureHigh, bloodPressureLow);
                                            communicatorService.sendBloodPressureCalibrationDirectly();
                                        }

                                        dialog.dismiss();
                                    }
                                });

                                cancelButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });

                                // Zero padding and a non-cancelable dialog, so only Done or Cancel
                                // can close it.
                                dialog.setView(layout, 0, 0, 0, 0);
                                dialog.setCancelable(false);
                                dialog.show();
                                // Returning here skips the warning toast, which is reached only by
                                // failed checks.
                                return;
                            }
                        }
                    }
                } else
                    warning = getString(R.string.TEXT_Wrong_Message_DeviceDisconnected);

                // Each branch that reaches this point has set warning to one of the three
                // messages.
                showToast(warning);
            }
        }
    };

    /**
     * Maps a tapped value field to its wheel code and opens the pop-up. Both end-time fields of
     * the idle-alert page share code 13. Unknown ids return without a pop-up, and code 14 is never
     * produced here.
     */
    private View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View settingItem) {
            switch(settingItem.getId()) {
                case R.id.Txtv_DeviceSetting_ScreenPage_PressHoldTimeNum:
                    pendingSettingIndex = 0;
                    break;
                case R.id.Txtv_DeviceSetting_ScreenPage_NormalTurnOffNum:
                    pendingSettingIndex = 1;
                    break;
                case R.id.Txtv_DeviceSetting_ScreenPage_MonitorTurnOffNum:
                    pendingSettingIndex = 2;
                    break;
                case R.id.Txtv_DeviceSetting_HRPage_DayTimeMonitorIntervalNum:
                    pendingSettingIndex = 3;
                    break;
                case R.id.Txtv_DeviceSetting_HRPage_NightTimeMonitorIntervalNum:
                    pendingSettingIndex = 4;
                    break;
                case R.id.Txtv_DeviceSetting_STPage_DayTimeMonitorIntervalNum:
                    pendingSettingIndex = 5;
                    break;
                case R.id.Txtv_DeviceSetting_STPage_NightTimeMonitorIntervalNum:
                    pendingSettingIndex = 6;
                    break;
                case R.id.Txtv_DeviceSetting_SleepPage_SleepMonitorSensitivityNum:
                    pendingSettingIndex = 7;
                    break;
                case R.id.Txtv_DeviceSetting_StepPage_StepMonitorSensitivityNum:
                    pendingSettingIndex = 8;
                    break;
                case R.id.Txtv_DeviceSetting_VOCAlcoholPage_VOCSampleRateNum:
                    pendingSettingIndex = 9;
                    break;
                case R.id.Txtv_DeviceSetting_VOCAlcoholPage_AlcoholMonitorSensitivityNum:
                    pendingSettingIndex = 10;
                    break;
                case R.id.Txtv_DeviceSetting_IdleAlertPage_IdleAlertIntervalNum:
                    LogUtil.debug(logTag, "IdleAlertIntervalNum is clicked");
                    pendingSettingIndex = 11;
                    break;
                case R.id.Txtv_DeviceSetting_IdleAlertPage_IdleAlertStarttimeNum:
                    pendingSettingIndex = 12;
                    break;
                case R.id.Txtv_DeviceSetting_IdleAlertPage_IdleAlertEndtimeNum_2:
                case R.id.Txtv_DeviceSetting_IdleAlertPage_IdleAlertEndtimeNum:
                    pendingSettingIndex = 13;
                    break;
                case R.id.Txtv_DeviceSetting_WarnPage_MaxHrWarnValueNum:
                    pendingSettingIndex = 15;
                    break;
                case R.id.Txtv_DeviceSetting_WarnPage_10000StepsAlarmValueNum:
                    pendingSettingIndex = 16;
                    break;
                case R.id.Txtv_DeviceSetting_WarnPage_CalAlarmValueNum:
                    pendingSettingIndex = 17;
                    break;
                default:
                    return;
            }
            // The code is kept in the field as well, because formatSettingValue reads it from
            // there rather than from the argument.
            showSettingPopup(pendingSettingIndex, settingItem);
        }
    };

    /**
     * Shared by the screen-page switches, the idle-alert enable switch and the main-page
     * blood-pressure switch. Each writes 1 or 0 into the matching copy, and the press-hold,
     * idle-alert and blood-pressure cases also restyle views.
     */
    private HelaSwitchButton.OnSwitchChangeListener switchListener = new HelaSwitchButton.OnSwitchChangeListener() {
        @Override
        public void onSwitchChanged(HelaSwitchButton source, boolean isChecked) {
            switch(source.getId()) {
                case R.id.SBtn_DeviceSetting_ScreenPage_FlipWrist :
                    deviceConfigTemp.actFlip = isChecked ? 1 : 0;
                    LogUtil.debug(logTag, "mUPMDevCfgTemp.bActFlipWristEn is " + deviceConfigTemp.actFlip);
                    break;
                case R.id.SBtn_DeviceSetting_ScreenPage_PaceKeepSreenLightON :
                    deviceConfigTemp.actTap = isChecked ? 1 : 0;
                    break;
                case R.id.SBtn_DeviceSetting_ScreenPage_PressHoldEnable :
                    deviceConfigTemp.actHold = isChecked ? 1 : 0;
                    LogUtil.debug(logTag, "mUPMDevCfgTemp.bActHoldEn is " + deviceConfigTemp.actHold);
                    // Turning press-hold off greys the time title and value and makes the value
                    // unclickable, the same styling setupScreenPage applies when the page loads.
                    TextView titleView = (TextView) pageLayouts.get(1).findViewById(R.id.Txtv_DeviceSetting_ScreenPage_PressHoldTimeTitle);
                    TextView timeView = (TextView) pageLayouts.get(1).findViewById(R.id.Txtv_DeviceSetting_ScreenPage_PressHoldTimeNum);
                    if (deviceConfigTemp.actHold == 0) {
                        titleView.setTextColor(getResources().getColor(R.color.tortavia_bg_lightgrey));
                        timeView.setTextColor(getResources().getColor(R.color.tortavia_bg_lightgrey));
                        timeView.setBackground(getResources().getDrawable(R.drawable.textview_shape_oval_unfocus));
                        timeView.setClickable(false);
                    } else {
                        titleView.setTextColor(getResources().getColor(R.color.tortavia_font_black));
                        timeView.setTextColor(getResources().getColor(R.color.tortavia_font_black));
                        timeView.setBackground(getResources().getDrawable(R.drawable.textview_shape_oval));
                        timeView.setClickable(true);
                    }
                    break;
                case R.id.SBtn_DeviceSetting_IdleAlertPage_Enable :
                    deviceConfigTemp.idleAlertEnabled = isChecked ? 1 : 0;
                    setIdleAlertEnabled(deviceConfigTemp.idleAlertEnabled);
                    break;
                // Unlike the other switches, this one saves at once: it flips bit 0x1000 of the
                // pace page mask, shows or hides the blood-pressure item, and calls savePaceConfig
                // while still on the main page.
                case R.id.SBtn_DeviceSetting_MainPage_ItemBPSwitchButton :
                    RelativeLayout bloodPressureView = (RelativeLayout) pageLayouts.get(0).findViewById(R.id.Rlay_DeviceSetting_MainPage_ItemBloodPressure);
                    if (isChecked) {
                        bloodPressureView.setVisibility(View.VISIBLE);
                        // Example: a mask of 0x0003 becomes 0x1003 here, and the &= ~0x1000 below
                        // turns it back into 0x0003.
                        paceConfigTemp.page |= 0x1000;
                    } else {
                        bloodPressureView.setVisibility(View.GONE);
                        paceConfigTemp.page &= ~0x1000;
                    }
                    savePaceConfig();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Attached to the in-page Save buttons of pages 1, 7, 8, 9, 10, 11, 12 and 13. Each of them
     * edits deviceConfigTemp, so one device-config save serves them all.
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View source) {
            saveDeviceConfig();
        }
    };

    /**
     * Preview image URLs for the two clock-face slots. They come from the "type" map of a list
     * reply ("face1", "face2") or are set after a successful transfer, and refreshClockFaceImages
     * loads them.
     */
    private String clockFaceUrl1 = null;
    private String clockFaceUrl2 = null;

    /**
     * Handles every request this activity sends and the clock-face image loads. Each reply is
     * recognised by the prefix of its path relative to ClingNetWorkService.mServerBaseUrl, and
     * view work is posted with runOnUiThread.
     */
    private NetworkCallback mNetworkCallback = new NetworkCallback() {
        @Override
        public void onFailure(NetworkRequest req, final Object errorObj) {
            LogUtil.debug(logTag, "onNetworkFailed is in");
            dismissProgress();
            // Failures of the clock-face list requests get their own message; every other failure
            // shows the generic network one.
            if(req.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "file/watchface")
                    || req.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "file/getface")){
                showToast(R.string.TEXT_Network_Message_Failed_Get_Clockface);
            } else {
                showToast(R.string.TEXT_Network_Failed);
            }
        }

        @Override
        public void onStringResult(NetworkRequest req, String response) {
        }

        @Override
        public boolean onMapResult(NetworkRequest req, final HashMap<String, Object> map) {

            // Clock-face list reply. The faces are merged into clockFaces and sorted, the next
            // page is requested if the list is incomplete, the slot preview URLs are updated, and
            // the grid and previews are redrawn.
            if (req.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "file/watchface") ||
                    req.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "file/getface")) {
                LogUtil.debug(logTag, "onResponse file/watchface map is " + map.toString());
                Map<String, Object> datas = (Map<String, Object>) map.get("data");
                if(datas != null){
                    // The first page replaces the list and later pages append to it, which keeps
                    // onResume refetches from duplicating entries.
                    if(clockFacePageNumber <= 1){
                        if(clockFaces != null) clockFaces.clear();
                    }
                    totalClockFaceCount = HelaCommonUtil.getInt(datas, "totalcount");
                    LogUtil.debug(logTag, "mnClockFaceTotalCount is " + totalClockFaceCount);

                    ClockFaceItem clockface = null;
                    ArrayList<Map<String, Object>> arrMapContents = (ArrayList<Map<String, Object>>)datas.get("datas");
                    if(arrMapContents != null) {
                        LogUtil.debug(logTag, "arrMapContents != null");
                        if(arrMapContents.size() > 0) {
                            LogUtil.debug(logTag, "arrMapContents.size is " + arrMapContents.size());
                        }
                    }
                    if(arrMapContents!=null && arrMapContents.size()>0){
                        for(Map<String,Object> mapContent : arrMapContents){
                            // Each entry becomes a ClockFaceItem built from its "faceid", "count"
                            // and "url" keys.
                            clockface = new ClockFaceItem(mapContent);
                            if(clockFaces == null)clockFaces = new ArrayList<ClockFaceItem>();
                            clockFaces.add(clockface);
                        }
                    }

                    if(clockFaces != null && clockFaces.size() > 1){
                        // Descending faceId order: the comparator returns 1 when e1 is the smaller
                        // id. For example ids 3, 7, 5 end up as 7, 5, 3.
                        Collections.sort(clockFaces, new Comparator<ClockFaceItem>(){
                            @Override
                            public int compare(ClockFaceItem e1, ClockFaceItem e2) {
                                return (e1.faceId < e2.faceId ? 1 : (e1.faceId == e2.faceId ? 0 : -1));
                            }

                        });
                    }

                    // Fetch more clock faces
                    if(clockFaces != null && clockFaces.size() < totalClockFaceCount) {
                        // Paging is driven by replies: each page that leaves the list short of the
                        // total requests the next one. With a total of 25 and a page size of 10,
                        // page 1 gives 10, page 2 gives 20 and page 3 gives 25, which stops it.
                        clockFacePageNumber ++;
                        fetchClockFaceList();
                    }
                    LogUtil.debug(logTag,"marrClockFaceList.size is " + clockFaces.size());
                }
                // The "type" map names the faces currently installed in the two slots.
                Map<String, Object> typeMap = HelaCommonUtil.getMap(datas,"type");
                if(typeMap!=null && typeMap.size()>0){
                    clockFaceUrl1 = HelaCommonUtil.getString(typeMap, "face1");
                    clockFaceUrl2 = HelaCommonUtil.getString(typeMap, "face2");
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showClockFaceList();
                        refreshClockFaceImages();
                    }
                });
            } else if(req.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "file/setface")) {
                LogUtil.debug(logTag, "onResponse file/setface map is " + map.toString());
                downloadClockFace(map);
            } else if(req.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "file/saveface")){
                LogUtil.debug(logTag, "onResponse file/saveface map is " + map.toString());
                // A debug toast is the only handling of a saveface reply.
                dbgToast("clock face id saved: " + map.toString());
            } else if (req.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit")) {
                LogUtil.debug(logTag, "onResponse user/profile/edit map is " + map.toString());
                fetchUserProfile();
            } else if (req.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
                dismissProgress();

                LogUtil.debug(logTag, "onResponse user/profile/get map is " + map.toString());
                if(communicatorService != null) {
                    if(13 == pageIndex){
                        communicatorService.updateLanguageType(deviceConfigTemp.languageCode);
                        communicatorService.setLanguageTypeDirectly();
                    } else if (pageIndex != 2 && pageIndex != 3 && pageIndex != 4 && pageIndex != 5 && pageIndex != 6 && pageIndex != 16 && pageIndex != 0){
                        communicatorService.setDeviceCfgCtx(false);
                        communicatorService.setupDeviceDirectly();
                    } else {
                        LogUtil.debug(logTag, "after onResponse user/profile/get map  setup userprofile directly is in");
                        communicatorService.updateUserProfile();
                        communicatorService.setUserProfileDirectly();
                    }
                } else {
                    showToast(R.string.Text_connect_device_failed);
                }

                // After the push, the activity returns to the default page and drops the device
                // and alarm copies, so the next page setup reloads them from the cache. The pace
                // copy is reloaded by each pace page setup.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int prevPageIndex = pageIndex;
                        pageIndex = defaultPageIndex;

                        switchPage(prevPageIndex, pageIndex);
                        switchToPage(pageIndex);

                        savedDeviceConfig = null;
                        deviceConfigTemp = null;
                        alarmConfig = null;
                        alarmConfigTemp = null;
                    }
                });
            }
            // Every branch reports the map as not consumed.
            return false;
        }

        @Override
        public boolean onHttpResponse(final NetworkRequest req, HttpResponse rsp) {
            return false;
        }

        @Override
        public void onBytesResult(NetworkRequest req, final Object errorObj) {
            // Image bytes for the clock-face previews and grid icons go to getImageView with the
            // request path.
            getImageView(req.filePath, errorObj);
        }
    };

    /**
     * Face chosen in the grid. On success its id is stored in the SessionState slot that was
     * written and its URL becomes that slot's preview.
     */
    private int selectedFaceId = 0;
    private String selectedFaceUrl = null;
    /**
     * Slot-choice dialog opened from the grid. Its confirm and cancel handlers dismiss it through
     * this field.
     */
    private AlertDialog clockFaceDialog = null;
    /**
     * Downloaded face file, kept in a field so onCancel can resend the same bytes without
     * downloading them again.
     */
    private byte[] clockFaceData = null;
    /**
     * Number of cancelled transfers for the current file. It is reset to 0 before each first send,
     * and only the first cancel starts a resend.
     */
    private int downloadRetryCount = 0;
    /**
     * Target slot, 0 or 1, taken from the tag of the dialog's choice buttons. The server request
     * uses it plus one.
     */
    private int clockFaceIndex = 0;
    /**
     * True while the transfer overlay is up. handleBack ignores back presses while it is set.
     */
    private boolean clockFaceUpdating = false;

    /**
     * Shows a transfer fraction as a whole percent on the UI thread. The cast truncates, so 0.437
     * becomes 43 and "43%".
     */
    private void setDownloadProgress(final double progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.ProgressBar_Clock_Face_Update);
                int percent = (int)(progress * 100);
                if (progressBar != null)
                    progressBar.setProgress(percent);

                TextView txtPercent = (TextView) findViewById(R.id.Text_Clock_Face_Update_Percentage);

                txtPercent.setText(percent+"%");
            }
        });
    }

    /**
     * Animates from one page to another; equal indices do nothing. The destination is made visible
     * first. Going to a lower index slides the old page out to the right, and any other move
     * slides the new page in from the right. In both cases onSlideAnimationDone hides the old page
     * when the animation ends, so only one page stays visible.
     */
    private void switchPage(int from, int to) {
        if (from == to)
            return;

        final RelativeLayout fromPage = pageLayouts.get(from);
        final RelativeLayout toPage = pageLayouts.get(to);

        toPage.setVisibility(View.VISIBLE);
        if (from > to)
            slideOutToRight(fromPage, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    toPage.clearAnimation();
                    onSlideAnimationDone(fromPage);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
        else
            slideInFromRight(toPage, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    toPage.clearAnimation();
                    onSlideAnimationDone(fromPage);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
    }

    /**
     * Opens a non-cancelable wheel dialog for one value. The title depends on the code, the
     * options come from getSettingOptions, and the preselected item comes from formatSettingValue.
     * Confirm writes the choice through applyWheelValue; Cancel changes nothing.
     */
    private void showSettingPopup(final int settingIndex, final View settingValue) {
        LayoutInflater layoutinflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutinflate.inflate(R.layout.view_devicesetting_pop, null);
        final AlertDialog dialog = alertDialogBuilder.create();

        TextView titleView = (TextView) layout.findViewById(R.id.txtv_DeviceSetting_title);
        // The two idle-alert time codes share one title, and codes without a title of their own
        // use the generic screen title.
        if (settingIndex == 12 || settingIndex == 13)
            titleView.setText(getString(R.string.Txtv_DeviceSetting_ScreenPage_IDLEALERTPAGE_popupTitle));
        else if(settingIndex == 9){
            titleView.setText(R.string.Text_SettingDeviceSetting_VocSampleRateTitle);
        } else if(settingIndex == 10){
            titleView.setText(R.string.Text_SettingDeviceSetting_AlcoholSensitivity);
        } else if(settingIndex == 15) {
            titleView.setText(R.string.Text_DeviceSetting_WarnPage_MaxHrWarnPopTitle);
        } else if(settingIndex == 16) {
            titleView.setText(R.string.Text_DeviceSetting_WarnPage_10000STEPALARMPopTitle);
        } else if(settingIndex == 17) {
            titleView.setText(R.string.Text_DeviceSetting_WarnPage_CalALARMPopTitle);
        } else
            titleView.setText(getString(R.string.Txtv_DeviceSetting_ScreenPage_popupTitle));

        final TextView confirmView = (TextView) layout.findViewById(R.id.Txtv_DeviceSetting_PopConfirm);
        TextView cancelView = (TextView) layout.findViewById(R.id.Txtv_DeviceSetting_PopCancel);

        final WheelView wheel = (WheelView) layout.findViewById(R.id.Wheel_DeviceSetting_NumChoose);
        String[] options = getSettingOptions(settingIndex);
        // For codes 16 and 17 formatSettingValue returns null, so setupWheel finds no match and
        // starts on the first option.
        String value = formatSettingValue();

        setupWheel(wheel, options, value);

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View source) {
                applyWheelValue(settingIndex, (TextView) settingValue, wheel);
                dialog.dismiss();
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View source) {
                dialog.dismiss();
            }
        });
        dialog.setView(layout, 0, 0, 0, 0);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Shows the chosen wheel text in the tapped field and parses it back into the matching copy.
     * Numeric options look like "number, space, unit", so the unit's length plus one character is
     * cut off the end. With a three-character unit, "15" followed by a space and the unit is 6
     * long, and substring(0, 6 - 3 - 1) gives "15".
     */
    private void applyWheelValue(int settingIndex, TextView view, WheelView wheel) {
        String value = wheel.getCurrentItemValue();
        view.setText(value);

        int length = value.length();

        // length of the unit suffix, stripped together with the separating space
        int shortFormLength = 0;

        switch(settingIndex) {
            case 0:
                shortFormLength = getString(R.string.TEXT_Unit_DeviceSetting_Second).length();
                deviceConfigTemp.actHoldInterval = Integer.parseInt(value.substring(0, length - shortFormLength - 1));
                break;
            case 1:
                shortFormLength = getString(R.string.TEXT_Unit_DeviceSetting_Second).length();
                deviceConfigTemp.offNormal = Integer.parseInt(value.substring(0, length - shortFormLength - 1));
                // When AppUtils.isAuraDevice() is true, the normal turn-off time is also written
                // to offHr, so one choice sets both timeouts.
                if(AppUtils.isAuraDevice()) {
                    deviceConfigTemp.offHr = Integer.parseInt(value.substring(0, length - shortFormLength - 1));
                }
                break;
            case 2:
                shortFormLength = getString(R.string.TEXT_Unit_DeviceSetting_Second).length();
                deviceConfigTemp.offHr = Integer.parseInt(value.substring(0, length - shortFormLength - 1));
                break;
            case 3:
                shortFormLength = getString(R.string.TEXT_Unit_DeviceSetting_Minute).length();
                deviceConfigTemp.hrDayInterval = Integer.parseInt(value.substring(0, length - shortFormLength - 1));
                // On single-interval devices the day interval is copied to the night interval too,
                // matching the hidden night row on the heart-rate page.
                if(HelaCommonUtil.isSingleHrIntervalDevice() || AppUtils.isAuraDevice()) {
                    deviceConfigTemp.hrNightInterval = Integer.parseInt(value.substring(0, length - shortFormLength - 1));
                }
                break;
            case 4:
                shortFormLength = getString(R.string.TEXT_Unit_DeviceSetting_Minute).length();
                deviceConfigTemp.hrNightInterval = Integer.parseInt(value.substring(0, length - shortFormLength - 1));
                break;
            case 5:
                shortFormLength  = getString(R.string.TEXT_Unit_DeviceSetting_Minute).length();
                deviceConfigTemp.tempDayInterval = Integer.parseInt(value.substring(0, length - shortFormLength - 1));
                break;
            case 6:
                shortFormLength = getString(R.string.TEXT_Unit_DeviceSetting_Minute).length();
                deviceConfigTemp.tempNightInterval = Integer.parseInt(value.substring(0, length - shortFormLength - 1));
                LogUtil.debug(logTag, "mUPMDevCfgTemp.tempNightInterval is " + deviceConfigTemp.tempNightInterval);
                break;
            case 7:
                // Sensitivities are stored as the index of the chosen string in its resource
                // array. An unmatched string falls back to index 0, as do codes 8, 9 and 10 below.
                String[] arrSleepSensitivity = getResources().getStringArray(R.array.StringArray_SettingDeviceSetting_SleepSensitivity);
                int nSleepSensitivity = 0;
                for(nSleepSensitivity = 0; nSleepSensitivity < arrSleepSensitivity.length; nSleepSensitivity++){
                    if(value.equals(arrSleepSensitivity[nSleepSensitivity]))
                        break;
                }
                if(nSleepSensitivity >= arrSleepSensitivity.length) nSleepSensitivity = 0;
                deviceConfigTemp.sleepSense = nSleepSensitivity;
                LogUtil.debug(logTag, "mUPMDevCfgTemp.nSleepSensitivity is " + deviceConfigTemp.sleepSense);
                break;
            case 8:
                String[] arrStepSensitivity = getResources().getStringArray(R.array.StringArray_SettingDeviceSetting_StepSensitivity);
                int nStepSensitivity = 0;
                for(nStepSensitivity = 0; nStepSensitivity < arrStepSensitivity.length; nStepSensitivity++){
                    if(value.equals(arrStepSensitivity[nStepSensitivity]))
                        break;
                }
                if(nStepSensitivity >= arrStepSensitivity.length) nStepSensitivity = 0;
                deviceConfigTemp.stepSense = nStepSensitivity;
                LogUtil.debug(logTag, "mUPMDevCfgTemp.nStepSensitivity is " + deviceConfigTemp.stepSense);
                break;
            case 9:
                String[] arrVocSampleRate = getResources().getStringArray(R.array.StringArray_SettingDeviceSetting_VocSampleRate);
                int nVocSampleRate = 0;
                for(nVocSampleRate = 0; nVocSampleRate < arrVocSampleRate.length; nVocSampleRate++){
                    if(value.equals(arrVocSampleRate[nVocSampleRate]))
                        break;
                }
                if(nVocSampleRate >= arrVocSampleRate.length) nVocSampleRate = 0;
                deviceConfigTemp.vocSense = nVocSampleRate;
                LogUtil.debug(logTag, "mUPMDevCfgTemp.nVocSampleRate is " + deviceConfigTemp.vocSense);
                break;
            case 10:
                String[] arrAlcoholSensitivity = getResources().getStringArray(R.array.StringArray_SettingDeviceSetting_AlcoholSensitivity);
                int nAlcoholSensitivity = 0;
                for(nAlcoholSensitivity = 0; nAlcoholSensitivity < arrAlcoholSensitivity.length; nAlcoholSensitivity++){
                    if(value.equals(arrAlcoholSensitivity[nAlcoholSensitivity]))
                        break;
                }
                if(nAlcoholSensitivity >= arrAlcoholSensitivity.length) nAlcoholSensitivity = 0;
                deviceConfigTemp.alcoholSense = nAlcoholSensitivity;
                LogUtil.debug(logTag, "mUPMDevCfgTemp.nAlcoholSensitivity is " + deviceConfigTemp.alcoholSense);
                break;
            // The interval is parsed only when the text matches one of the resource options;
            // otherwise the previous value stays.
            case 11:
                String[] arrWhenInactiveFor = getResources().getStringArray(R.array.StringArray_SettingDeviceSetting_WhenInactivefor);
                shortFormLength = getString(R.string.TEXT_Unit_DeviceSetting_Minute).length();
                for(int nWhenInactiveIndex = 0; nWhenInactiveIndex < arrWhenInactiveFor.length; nWhenInactiveIndex++){
                    if(value.equals(arrWhenInactiveFor[nWhenInactiveIndex])) {
                        deviceConfigTemp.idleAlertInterval = Integer.parseInt(value.substring(0, length - shortFormLength - 1));
                        break;
                    }
                }
                LogUtil.debug(logTag, "mUPMDevCfgTemp.idleAlertInterval is " + deviceConfigTemp.idleAlertInterval);
                break;
            case 12:
                // Times look like "9:00" or "22:00", so dropping the last three characters leaves
                // the hour, 9 or 22.
                deviceConfigTemp.idleAlertStart = Integer.parseInt(value.substring(0, length - 3));
                LogUtil.debug(logTag, "mUPMDevCfgTemp.idleAlertHourStart is " + deviceConfigTemp.idleAlertStart);
                break;
            case 13:
                deviceConfigTemp.idleAlertEnd = Integer.parseInt(value.substring(0, length - 3));
                LogUtil.debug(logTag, "mUPMDevCfgTemp.idleAlertHourEnd is " + deviceConfigTemp.idleAlertEnd);
                break;
            case 14:
                String language;

                String[] arrLanguages = getResources().getStringArray(R.array.StringArray_Setting_Language);
                // The first two array entries map to codes 0 and 1, and any other text maps to
                // code 2.
                if (value.equals(arrLanguages[0])) {
                    language = "en-us";
                    deviceConfigTemp.languageCode = 0;
                } else if (value.equals(arrLanguages[1])) {
                    language = "zh-cn";
                    deviceConfigTemp.languageCode = 1;
                } else {
                    language = "zh-tw";
                    deviceConfigTemp.languageCode = 2;
                }
                deviceConfigTemp.deviceLanguage = language;
                break;
            // Converts the chosen bpm into a rate with hrValueToRate, using zone values 5 and 0
            // for the cached age and gender. Bit 0x80 of hrAlarm is the enable flag; it is kept
            // while the previous rate is cleared, then the new rate is ORed in. An enabled 0x85
            // with a new rate of 90 becomes 0x80 | 90, which is 0xDA.
            case 15:
                String hr;

                int hrValueIndex = 0;
                for(hrValueIndex = 0; hrValueIndex < hrValueOptions.length; hrValueIndex++){
                    if(value.equals(hrValueOptions[hrValueIndex]))
                        break;
                }
                // A value missing from the options falls back to the first option.
                if(hrValueIndex >= hrValueOptions.length) hrValueIndex = 0;

                int Max = AppUtils.getHrZones(SessionState.getInstance().getCachedInfo().age, SessionState.getInstance().getCachedInfo().gender)[5];
                int Min = AppUtils.getHrZones(SessionState.getInstance().getCachedInfo().age, SessionState.getInstance().getCachedInfo().gender)[0];
                hr = hrValueOptions[hrValueIndex];
                LogUtil.debug(logTag,"hrmax get value is "+ Integer.valueOf(hr));
                int hrRate = HelaCommonUtil.hrValueToRate(Max, Min, Integer.valueOf(hr));
                alarmConfigTemp.hrAlarm &= 0x80;
                alarmConfigTemp.hrAlarm |= hrRate;
                alarmConfigTemp.hrAlarmValue = Integer.valueOf(hr);

                LogUtil.debug(logTag, "mUPMTemp.mnHrAlarmRate is " + alarmConfigTemp.hrAlarm);
                LogUtil.debug(logTag, "mUPMTemp.mnHrAlarmValue is " + alarmConfigTemp.hrAlarmValue);
                break;
            // Step and calorie alarms store the number written in the chosen option itself, not
            // its index. Again the first option is used when nothing matches.
            case 16:
                String [] stepsArray = getResources().getStringArray(R.array.StringArray_Setting_10000StepsValue);
                int step_calvaluetemp = 0;
                for (step_calvaluetemp = 0; step_calvaluetemp < stepsArray.length; step_calvaluetemp++){
                    if(value.equals(stepsArray[step_calvaluetemp]))
                        break;
                }
                if(step_calvaluetemp >= stepsArray.length) step_calvaluetemp = 0;
                alarmConfigTemp.salmValue = Integer.valueOf(stepsArray[step_calvaluetemp]);
                LogUtil.debug(logTag, "mUPMTemp.stepAlarmValue is " + alarmConfigTemp.salmValue);
                break;
            case 17:
                String [] calArray = getResources().getStringArray(R.array.StringArray_Setting_calalarmValue);
                int cal_calvaluetemp = 0;
                for (cal_calvaluetemp = 0; cal_calvaluetemp < calArray.length; cal_calvaluetemp++){
                    if(value.equals(calArray[cal_calvaluetemp]))
                        break;
                }
                if(cal_calvaluetemp >= calArray.length) cal_calvaluetemp = 0;
                alarmConfigTemp.calmValue = Integer.valueOf(calArray[cal_calvaluetemp]);
                LogUtil.debug(logTag, "mUPMTemp.calAlarmValue is " + alarmConfigTemp.calmValue);
                break;
            default:
                break;
        }
    }

    /**
     * Shows whether bit nValue of the run-page mask is set and toggles that bit on tap. For a
     * non-negative mask, a shift right by n followed by % 2 == 1 tests bit n: 0x06 has bit 1 set.
     */
    private void bindRunDisplayIcon(final ImageView icon, final int nDisplayOption, final int nValue) {
        int nDevNavDislpayOption = nDisplayOption;
        int nDisplayOptionValue = nValue;
        final int nDisplayOptionIndex = nDisplayOptionValue;
        boolean bSetBit = (((nDevNavDislpayOption >> nDisplayOptionIndex) % 2) == 1);
        LogUtil.debug(logTag,"bSetBit is " + bSetBit);
        icon.setImageResource(bSetBit ? R.drawable.itemselected : R.drawable.itemunselected);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View source) {
                // Taps count only while the run display page is visible, so a listener left over
                // from an earlier binding does nothing on other pages.
                if(pageIndex == 6) {
                    // XOR flips only this bit. With a mask of 0x06 and index 1, one tap gives 0x04
                    // and a second tap gives 0x06 again.
                    paceConfigTemp.runPage ^= (1 << nDisplayOptionIndex);
                    boolean state = (((paceConfigTemp.runPage >> nDisplayOptionIndex) % 2) == 1);
                    ((ImageView) source).setImageResource(state ? R.drawable.itemselected : R.drawable.itemunselected);
                }
            }
        });
    }

    /**
     * Fills the wheel with the options and selects the entry equal to value, or the first entry
     * when none matches. Only wheels with more than two items wrap around, and text sizes are set
     * from 18 dp.
     */
    private void setupWheel(WheelView wheel, String[] options, String value) {
        if (wheel == null){
            LogUtil.debug(logTag, "Wheel==null");
            return;
        }
        int nItemCount = options.length;
        ArrayWheelAdapter arrayWheelAdapter = new ArrayWheelAdapter(options);
        wheel.setAdapter(arrayWheelAdapter);
        LogUtil.debug(logTag, "ItemCount is " + nItemCount);
        int nItemCurrent = 0;
        for (nItemCurrent = 0; nItemCurrent < options.length; nItemCurrent++) {
            if (options[nItemCurrent].equals(value)){
                LogUtil.debug(logTag, "nItemCurrent is " + nItemCurrent);
                LogUtil.debug(logTag, "arrstrContent[i] is " + options[nItemCurrent]);
                break;
            }
        }
        if (nItemCurrent >= options.length) nItemCurrent = 0;
        wheel.setCurrentItem(nItemCurrent);
        if(nItemCount <= 2){
            wheel.setCyclic(false);
        } else {
            wheel.setCyclic(true);
        }
        wheel.setTextsize(HelaCommonUtil.dpToPx(18.0F));
        wheel.setvalueTextsize(HelaCommonUtil.dpToPx(18.0F));
        wheel.setInterpolator(new AnticipateOvershootInterpolator());
    }

    /**
     * Reads the file URL from "data"."code" of a setface reply and returns early when either is
     * missing. A background thread downloads the file, then hands it to
     * communicatorService.updateClockFace together with a callback that reports progress, success,
     * failure and cancellation.
     */
    private void downloadClockFace(final HashMap<String,Object> map) {
        Map<String, Object> datas = (Map<String, Object>) map.get("data");
        if(datas != null){
            final String fileUrl = HelaCommonUtil.getString(datas,"code");

            if(fileUrl == null) return;
            LogUtil.debug(logTag,"strClockFaceFileUrl is " + fileUrl);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showProgress();
                        FileDownloader downloader = new FileDownloader();
                        InputStream is = downloader.openStream(fileUrl);

                        if(is == null)
                            return;
                        // The whole file is read into memory and kept in a field for the resend in
                        // onCancel.
                        clockFaceData = downloader.readBytes(is);
                        is.close();

                        dismissProgress();

                        // An empty or missing body counts as a network failure, and nothing is
                        // sent to the device.
                        if (clockFaceData == null || clockFaceData.length <= 0) {
                            showToast(R.string.TEXT_Network_Failed);
                            return;
                        }

                        LogUtil.debug(logTag, "ClockFace file size: " + clockFaceData.length +", index: " + clockFaceIndex);
                        downloadRetryCount = 0;
                        LogUtil.trace(logTag);
                        // The return value tells whether the transfer started, which decides below
                        // whether the progress overlay is shown.
                        boolean updated = communicatorService.updateClockFace(clockFaceData, clockFaceData.length, clockFaceIndex, new CallbackHub.DeviceCallback() {
                            @Override
                            public void onStart() {
                                LogUtil.debug(logTag, "onFileDownloadSucceeded!");
                                dismissProgress();
                                showToast(R.string.TEXT_UpdateSettingSuccess);
                                showClockFaceUpdating(false);
                                if(clockFaceIndex == 0) SessionState.getInstance().getDeviceInfoContext().clkfaceIndex0 = selectedFaceId;
                                else SessionState.getInstance().getDeviceInfoContext().clkfaceIndex1 = selectedFaceId;

                                DeviceSettingViewPagerActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // When AppUtils.isAuraDevice() is true, one face serves
                                        // both preview URLs; otherwise only the URL of the written
                                        // slot changes.
                                        if(AppUtils.isAuraDevice()) {
                                            clockFaceUrl1 = selectedFaceUrl;
                                            clockFaceUrl2 = selectedFaceUrl;
                                        } else {
                                            if(clockFaceIndex == 0)clockFaceUrl1 = selectedFaceUrl;
                                            else clockFaceUrl2 = selectedFaceUrl;
                                        }
                                        refreshClockFaceImages();
                                    }
                                });
                            }

                            @Override
                            public void onError(int i, String s) {
                                LogUtil.debug(logTag, "onFileDownloadFailed: " + i);
                                dismissProgress();
                                showToast(R.string.TEXT_UpdateSettingFailed);
                                showClockFaceUpdating(false);
                            }

                            @Override
                            public void onData(Object object) {
                                // Progress arrives as a Double fraction that setDownloadProgress
                                // turns into a percent.
                                double progress = (Double) object;
                                setDownloadProgress(progress);
                            }

                            @Override
                            public void onFinish() {
                                LogUtil.debug(logTag, "onFileDownloadBleDisconnected()");
                                dismissProgress();
                                showToast(R.string.TEXT_UpdateSettingFailed);
                                showClockFaceUpdating(false);
                            }

                            @Override
                            public void onCancel() {
                                // retry the transfer once
                                if (downloadRetryCount < 1) {
                                    boolean updated = communicatorService.updateClockFace(clockFaceData, clockFaceData.length, clockFaceIndex, this);

                                    if (updated) {
                                        showClockFaceUpdating(false);
                                        clockFaceUpdating = false;
                                    }
                                }

                                downloadRetryCount ++;
                            }
                        });
                        // If the device did not accept the transfer, the overlay stays hidden and
                        // a waiting message is shown.
                        if (updated) {
                            showClockFaceUpdating(true);
                            clockFaceUpdating = true;
                        } else {
                            showClockFaceUpdating(false);
                            clockFaceUpdating = false;
                            showToast(R.string.TEXT_Network_Message_Waiting);
                        }
                    } catch (final Exception e) {
                        dismissProgress();
                        showError(e);
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Loads the device config so the copies exist while this page is open. The navigation bar has
     * no Save action here. For devices where AppUtils.isAuraDevice() is true, only one preview is
     * shown and its title is relabelled.
     */
    private void setupClockFacePage() {
        defaultPageIndex = 0;

        loadDeviceConfig();

        navigationBar.setNavTitle(R.string.Text_DeviceSetting_ClockFacePage_NavTitle);
        navigationBar.setNavRightImageVisible(false);
        navigationBar.setRightTextVisible(false);
        navigationBar.setNavRightTextColor(getResources().getColor(R.color.white));

        if(AppUtils.isAuraDevice()) {
            RecyclingImageView imgClockFaceIcon1 = (RecyclingImageView) findViewById(R.id.Imgv_DeviceSetting_ClockFacePage_CurrentClockFace);
            RecyclingImageView imgClockFaceIcon2 = (RecyclingImageView) findViewById(R.id.Imgv_DeviceSetting_ClockFacePage_DefaultClockFace);

            imgClockFaceIcon1.setBackgroundColor(getResources().getColor(R.color.clockfacepage_background));
            imgClockFaceIcon2.setBackgroundColor(getResources().getColor(R.color.clockfacepage_background));

            RelativeLayout rightClockFaceLayout = (RelativeLayout) findViewById(R.id.Rlay_DeviceSetting_ClockFacePage_DefaultClockFace);
            rightClockFaceLayout.setVisibility(View.GONE);

            TextView titleOfLeftClockFace = (TextView) findViewById(R.id.Txtv_DeviceSetting_ClockFacePage_CurrentClockFace);
            titleOfLeftClockFace.setText(getResources().getText(R.string.Text_DeviceSetting_ClockFacePage_ClockFace));
        }
    }

    /**
     * Fills the blood-pressure page from shared preferences. A stored value of zero or less shows
     * an empty field, and the calibration time appears only when it is at or above the constant
     * threshold. The calibration button gets bloodPressureClickListener.
     */
    private void setupBloodPressurePage() {
        defaultPageIndex = 0;

        navigationBar.setNavTitle(R.string.Text_DeviceSetting_BloodPressurePage_NavTitle);

        bloodPressureHigh = ClingSharedPreferenceUtil.getInstance().getBloodPressureHp();
        bloodPressureLow = ClingSharedPreferenceUtil.getInstance().getBloodPressureLp();
        calibrationTime = ClingSharedPreferenceUtil.getInstance().getBloodPressureTime();
        LogUtil.debug(logTag,"nBloodPressureHP is %d, nBloodPressureLP is %d ",bloodPressureHigh,bloodPressureLow);
        final EditText BPHPNumInput = (EditText) pageLayouts.get(15).findViewById(R.id.Edit_DeviceSetting_BloodPressurePage_BloodPressureHPNum);
        final EditText BPLPNumInput = (EditText) pageLayouts.get(15).findViewById(R.id.Edit_DeviceSetting_BloodPressurePage_BloodPressureLPNum);
        final TextView calibrationTimeView = (TextView) pageLayouts.get(15).findViewById(R.id.Txtv_DeviceSetting_BloodPressurePage_BloodPressureCalibrationTime);

        if(bloodPressureHigh <=0 )
            BPHPNumInput.setText("");
        else
            BPHPNumInput.setText(String.valueOf(bloodPressureHigh));
        if(bloodPressureLow <= 0 )
            BPLPNumInput.setText("");
        else
            BPLPNumInput.setText(String.valueOf(bloodPressureLow));
        if(calibrationTime >= 1577808000L){
            calibrationTimeView.setText(getResources().getString(R.string.Txtv_DeviceSetting_BloodPressurePage_BloodPressureCalibrationTime) + DateFormatUtil.formatDateTimeSeconds(calibrationTime));
        }

        Button calibrationButton = (Button) pageLayouts.get(15).findViewById(R.id.Btn_DeviceSetting_BloodPressurePage_BloodPressureCalibrationButton);
        calibrationButton.setOnClickListener(bloodPressureClickListener);
    }

    /**
     * Loads the alarm copy and draws the three warning switches and their value fields. Enabled is
     * bit 0x80 of hrAlarm for heart rate and a value of at least 1 for steps and calories; a
     * disabled value field is greyed and unclickable. The page also builds the hundred
     * max-heart-rate choices.
     */
    private void setupWarnPage() {
        defaultPageIndex = 0;

        navigationBar.setNavTitle(R.string.Text_DeviceSetting_WarnPage_NavTitle);

        navigationBar.setNavRightImageVisible(true);
        navigationBar.setRightTextVisible(true);
        navigationBar.setNavRightText(R.string.TEXT_SAVE);
        navigationBar.setNavRightTextColor(getResources().getColor(R.color.white));

        loadAlarmConfig();

        TextView warnHrLabelHint = (TextView) pageLayouts.get(16).findViewById(R.id.Txtv_DeviceSetting_WarnPage_MaxHrWarnValueHint);
        HelaSwitchButton hrAlarmEnableBtn = (HelaSwitchButton)pageLayouts.get(16).findViewById(R.id.SBtn_DeviceSetting_WarnPage_MaxHrWarnEnable);
        final TextView maxHrValueId = (TextView)pageLayouts.get(16).findViewById(R.id.Txtv_DeviceSetting_WarnPage_MaxHrWarnValueNum);

        HelaSwitchButton stepAlarmEnableBtn = (HelaSwitchButton)pageLayouts.get(16).findViewById(R.id.SBtn_DeviceSetting_WarnPage_10000StepsAlarmEnable);
        final TextView stepAlarmValueId = (TextView)pageLayouts.get(16).findViewById(R.id.Txtv_DeviceSetting_WarnPage_10000StepsAlarmValueNum);

        HelaSwitchButton calAlarmEnableBtn = (HelaSwitchButton)pageLayouts.get(16).findViewById(R.id.SBtn_DeviceSetting_WarnPage_CalAlarmEnable);
        final TextView calAlarmValueId = (TextView)pageLayouts.get(16).findViewById(R.id.Txtv_DeviceSetting_WarnPage_CalAlarmValueNum);

        // If copying failed and alarmConfigTemp is null, the page keeps its layout defaults and no
        // listeners are attached.
        if(alarmConfigTemp != null){
            boolean enable = ((alarmConfigTemp.hrAlarm & 0x80) > 0);
            hrAlarmEnableBtn.setSwitchState(enable);
            if(enable){
                maxHrValueId.setTextColor(getResources().getColor(R.color.tortavia_font_black));
                maxHrValueId.setBackground(getResources().getDrawable(R.drawable.textview_shape_oval));
                maxHrValueId.setEnabled(true);
            } else {
                maxHrValueId.setTextColor(getResources().getColor(R.color.black_overlay));
                maxHrValueId.setBackground(getResources().getDrawable(R.drawable.textview_shape_oval_unfocus));
                maxHrValueId.setEnabled(false);
            }

            boolean stepEnable =  (alarmConfigTemp.salmEnable >= 1);
            stepAlarmEnableBtn.setSwitchState(stepEnable);
            if(stepEnable){
                stepAlarmValueId.setTextColor(getResources().getColor(R.color.tortavia_font_black));
                stepAlarmValueId.setBackground(getResources().getDrawable(R.drawable.textview_shape_oval));
                stepAlarmValueId.setEnabled(true);
            } else {
                stepAlarmValueId.setTextColor(getResources().getColor(R.color.black_overlay));
                stepAlarmValueId.setBackground(getResources().getDrawable(R.drawable.textview_shape_oval_unfocus));
                stepAlarmValueId.setEnabled(false);
            }

            boolean calEnable = (alarmConfigTemp.calmEnable >= 1);
            calAlarmEnableBtn.setSwitchState(calEnable);
            if (calEnable){
                calAlarmValueId.setTextColor(getResources().getColor(R.color.tortavia_font_black));
                calAlarmValueId.setBackground(getResources().getDrawable(R.drawable.textview_shape_oval));
                calAlarmValueId.setEnabled(true);
            } else {
                calAlarmValueId.setTextColor(getResources().getColor(R.color.black_overlay));
                calAlarmValueId.setBackground(getResources().getDrawable(R.drawable.textview_shape_oval_unfocus));
                calAlarmValueId.setEnabled(false);
            }

            int hRmax = AppUtils.getHrZones(SessionState.getInstance().getCachedInfo().age, SessionState.getInstance().getCachedInfo().gender)[5];
            int hRmin = AppUtils.getHrZones(SessionState.getInstance().getCachedInfo().age, SessionState.getInstance().getCachedInfo().gender)[0];
            // The max-heart-rate hint is the bpm at rate 100 between zone values 0 and 5 for the
            // cached age and gender.
            int hrvalue = HelaCommonUtil.hrRateToValue(hRmax, hRmin, 100);
            String strhrvalue = getResources().getText(R.string.Text_DeviceSetting_WarnPage_MaxHrWarnValueHintPrefix).toString();
            warnHrLabelHint.setText(strhrvalue + " " + hrvalue);

            // Options run up to the hint value. With a value of 190, index 0 holds "91" and index
            // 99 holds "190".
            for(int hrIndex = 99; hrIndex >= 0; hrIndex--) {
                hrValueOptions[hrIndex] = String.valueOf(hrvalue-99+hrIndex) ;
            }
            maxHrValueId.setText(String.valueOf(alarmConfigTemp.hrAlarmValue));
            stepAlarmValueId.setText(String.valueOf(alarmConfig.salmValue));
            calAlarmValueId.setText(String.valueOf(alarmConfig.calmValue));

            hrAlarmEnableBtn.setOnChangeListener(new HelaSwitchButton.OnSwitchChangeListener() {
                @Override
                public void onSwitchChanged(HelaSwitchButton source, boolean isChecked) {
                    if(isChecked){
                        // Only the enable bit changes here; the rate in the low bits is kept.
                        alarmConfigTemp.hrAlarm |= 0x80;
                        maxHrValueId.setTextColor(getResources().getColor(R.color.tortavia_font_black));
                        maxHrValueId.setBackground(getResources().getDrawable(R.drawable.textview_shape_oval));
                        maxHrValueId.setEnabled(true);
                    } else {
                        alarmConfigTemp.hrAlarm &= ~0x80;
                        maxHrValueId.setTextColor(getResources().getColor(R.color.black_overlay));
                        maxHrValueId.setBackground(getResources().getDrawable(R.drawable.textview_shape_oval_unfocus));
                        maxHrValueId.setEnabled(false);
                    }
                }
            });

            stepAlarmEnableBtn.setOnChangeListener(new HelaSwitchButton.OnSwitchChangeListener() {
                @Override
                public void onSwitchChanged(HelaSwitchButton source, boolean isChecked) {
                    alarmConfigTemp.salmEnable = isChecked ? (byte)1:(byte)0;
                    if(isChecked){
                        stepAlarmValueId.setTextColor(getResources().getColor(R.color.tortavia_font_black));
                        stepAlarmValueId.setBackground(getResources().getDrawable(R.drawable.textview_shape_oval));
                        stepAlarmValueId.setEnabled(true);
                    } else {
                        stepAlarmValueId.setTextColor(getResources().getColor(R.color.black_overlay));
                        stepAlarmValueId.setBackground(getResources().getDrawable(R.drawable.textview_shape_oval_unfocus));
                        stepAlarmValueId.setEnabled(false);
                    }
                }
            });

            calAlarmEnableBtn.setOnChangeListener(new HelaSwitchButton.OnSwitchChangeListener() {
                @Override
                public void onSwitchChanged(HelaSwitchButton source, boolean isChecked) {
                    alarmConfigTemp.calmEnable = isChecked ? (byte)1:(byte)0;
                    if(isChecked){
                        calAlarmValueId.setTextColor(getResources().getColor(R.color.tortavia_font_black));
                        calAlarmValueId.setBackground(getResources().getDrawable(R.drawable.textview_shape_oval));
                        calAlarmValueId.setEnabled(true);
                    } else {
                        calAlarmValueId.setTextColor(getResources().getColor(R.color.black_overlay));
                        calAlarmValueId.setBackground(getResources().getDrawable(R.drawable.textview_shape_oval_unfocus));
                        calAlarmValueId.setEnabled(false);
                    }
                }
            });
            // These fields open the wheel with codes 15, 16 and 17 through settingClickListener.
            maxHrValueId.setOnClickListener(settingClickListener);
            stepAlarmValueId.setOnClickListener(settingClickListener);
            calAlarmValueId.setOnClickListener(settingClickListener);

        }
    }

    /**
     * Sends the whole edited device config through setUserProfile. The reply is handled in
     * mNetworkCallback.
     */
    private void saveDeviceConfig() {
        // The progress indicator is hidden again in mNetworkCallback when a user/profile/get reply
        // or a failure arrives.
        showProgress();
        if (requestManager != null) {
            Map<String, Object> map = deviceConfigTemp.toMap();
            LogUtil.debug(logTag, "edit user profile: " + map.toString());
            requestManager.setUserProfile(map, mNetworkCallback);
        }
    }

    /**
     * Sends the pace copy on the same path as saveDeviceConfig. Pages 2 to 6 use it, and so does
     * the main-page blood-pressure switch, which saves at once.
     */
    private void savePaceConfig() {
        showProgress();
        if (requestManager != null) {
            Map<String, Object> map = paceConfigTemp.toMap();
            LogUtil.debug(logTag, "edit user profile: " + map.toString());
            requestManager.setUserProfile(map, mNetworkCallback);
        }
    }

    /**
     * Sends only the alarm fields, under the keys "hralarm", "hralarmvalue", "calmen", "calmv",
     * "salmen" and "salmv", with the user id from SessionState.
     */
    private void saveAlarmConfig() {
        showProgress();
        if (requestManager != null) {
            Map<String, Object> datas = new HashMap<String, Object>();
            datas.put("userid", SessionState.getInstance().getSettingValue());
            datas.put("hralarm", alarmConfigTemp.hrAlarm);
            datas.put("hralarmvalue", alarmConfigTemp.hrAlarmValue);
            datas.put("calmen", alarmConfigTemp.calmEnable);
            datas.put("calmv", alarmConfigTemp.calmValue);
            datas.put("salmen", alarmConfigTemp.salmEnable);
            datas.put("salmv", alarmConfigTemp.salmValue);
            requestManager.setUserProfile(datas, mNetworkCallback);
        }
    }

    private void fetchUserProfile() {
        if (requestManager != null) {
            cancelRequest(mNetworkCallback);
        }
    }

    /**
     * Requests page clockFacePageNumber of the face list, giving the device id, the face ids in
     * both slots, the page size and the software version. The reply is handled in
     * mNetworkCallback.
     */
    private void fetchClockFaceList(){
        if(requestManager != null){
            LogUtil.debug(logTag, "mNetworkMgr != null");
            String strUserId = SessionState.getInstance().getDeviceInfoContext().clingId;
            String strSoftwareVersion = SessionState.getInstance().getDeviceInfoContext().softwareVersion;
            requestManager.requestClockFaceList(strUserId,
                    SessionState.getInstance().getDeviceInfoContext().clkfaceIndex0,
                    SessionState.getInstance().getDeviceInfoContext().clkfaceIndex1,
                    clockFacePageNumber,
                    clockFacePageSize,
                    strSoftwareVersion,
                    mNetworkCallback);
        }
    }

    /**
     * Rebuilds the current value of pendingSettingIndex in the exact text form of the wheel
     * options, so setupWheel can find and select it. Numbers get a space and their unit, and hours
     * become "%d:00", so 7 gives "7:00". Locale.US keeps the digits ASCII. It returns null for
     * codes 16 and 17 and for a language code outside 0 to 2.
     */
    private String formatSettingValue() {
        String str = null;

        switch(pendingSettingIndex) {
            case 0:
                str = String.format(Locale.US, "%d %s", deviceConfigTemp.actHoldInterval, getString(R.string.TEXT_Unit_DeviceSetting_Second));
                break;
            case 1:
                str = String.format(Locale.US, "%d %s", deviceConfigTemp.offNormal, getString(R.string.TEXT_Unit_DeviceSetting_Second));
                break;
            case 2:
                str = String.format(Locale.US, "%d %s", deviceConfigTemp.offHr, getString(R.string.TEXT_Unit_DeviceSetting_Second));
                break;
            case 3:
                str = String.format(Locale.US, "%d %s", deviceConfigTemp.hrDayInterval, getString(R.string.TEXT_Unit_DeviceSetting_Minute));
                break;
            case 4:
                str = String.format(Locale.US, "%d %s", deviceConfigTemp.hrNightInterval, getString(R.string.TEXT_Unit_DeviceSetting_Minute));
                break;
            case 5:
                str = String.format(Locale.US, "%d %s", deviceConfigTemp.tempDayInterval, getString(R.string.TEXT_Unit_DeviceSetting_Minute));
                break;
            case 6:
                str = String.format(Locale.US, "%d %s", deviceConfigTemp.tempNightInterval, getString(R.string.TEXT_Unit_DeviceSetting_Minute));
                break;
            case 7:
                // The stored sensitivity is used directly as an index into the resource array.
                str = getResources().getStringArray(R.array.StringArray_SettingDeviceSetting_SleepSensitivity)[deviceConfigTemp.sleepSense];
                break;
            case 8:
                str = getResources().getStringArray(R.array.StringArray_SettingDeviceSetting_StepSensitivity)[deviceConfigTemp.stepSense];
                break;
            case 9:
                str = getResources().getStringArray(R.array.StringArray_SettingDeviceSetting_VocSampleRate)[deviceConfigTemp.vocSense];
                break;
            case 10:
                str = getResources().getStringArray(R.array.StringArray_SettingDeviceSetting_AlcoholSensitivity)[deviceConfigTemp.alcoholSense];
                break;
            case 11:
                str = String.format(Locale.US, "%d %s", deviceConfigTemp.idleAlertInterval, getString(R.string.TEXT_Unit_DeviceSetting_Minute));
                break;
            case 12:
                str = String.format(Locale.US, "%d:00", deviceConfigTemp.idleAlertStart);
                break;
            case 13:
                str = String.format(Locale.US, "%d:00", deviceConfigTemp.idleAlertEnd);
                break;
            case 14:
                String[] arrLanguages = getResources().getStringArray(R.array.StringArray_Setting_Language);
                switch (deviceConfigTemp.languageCode) {
                    case 0:
                        str = arrLanguages[0];
                        break;
                    case 1:
                        str = arrLanguages[1];
                        break;
                    case 2:
                        str = arrLanguages[2];
                        break;
                }
                break;
            case 15:
                str = String.valueOf(alarmConfigTemp.hrAlarmValue);
                break;
            default:
                break;
        }

        return str;
    }

    /**
     * Picks the save for the page being left: device config for pages 1 and 7 to 13, the alarm
     * fields for 16, and the pace config for 2 to 6. Pages 0, 14 and 15 send nothing.
     */
    private void saveCurrentPage() {
        switch (pageIndex) {
            case 1:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                saveDeviceConfig();
                break;
            case 16:
                saveAlarmConfig();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                savePaceConfig();
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same page groups as saveCurrentPage, so a page reports changes only when
     * saveCurrentPage has something to send for it.
     */
    private boolean hasUnsavedChanges(){
        boolean hasChanges = false;

        switch (pageIndex) {
            case 1:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                hasChanges = isDeviceConfigChanged();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                hasChanges = isPaceConfigChanged();
                LogUtil.debug(logTag,"isPaceCfgChanged() is " + hasChanges);
                break;
            case 16:
                hasChanges = isAlarmConfigChanged();
                LogUtil.debug(logTag,"isUPMChanged() is " + hasChanges);
                break;
            default:
                break;
        }

        return hasChanges;
    }

    /**
     * Compares the device-config fields one by one. Both configs must be loaded, and the saved
     * deviceLanguage must not be null, because equals is called on it.
     */
    private boolean isDeviceConfigChanged() {
        return ( savedDeviceConfig.actFlip != deviceConfigTemp.actFlip ||
                savedDeviceConfig.actHold != deviceConfigTemp.actHold ||
                savedDeviceConfig.actHoldInterval != deviceConfigTemp.actHoldInterval ||
                savedDeviceConfig.actTap != deviceConfigTemp.actTap ||
                savedDeviceConfig.actTapTimes != deviceConfigTemp.actTapTimes ||
                savedDeviceConfig.offNormal != deviceConfigTemp.offNormal ||
                savedDeviceConfig.offHr != deviceConfigTemp.offHr ||
                savedDeviceConfig.navShake != deviceConfigTemp.navShake ||
                savedDeviceConfig.navTap != deviceConfigTemp.navTap ||
                savedDeviceConfig.navTapTimes != deviceConfigTemp.navTapTimes ||
                savedDeviceConfig.healthStreaming != deviceConfigTemp.healthStreaming ||
                savedDeviceConfig.hrDayInterval != deviceConfigTemp.hrDayInterval ||
                savedDeviceConfig.hrNightInterval != deviceConfigTemp.hrNightInterval ||
                savedDeviceConfig.tempDayInterval != deviceConfigTemp.tempDayInterval ||
                savedDeviceConfig.tempNightInterval != deviceConfigTemp.tempNightInterval ||
                savedDeviceConfig.idleAlertEnabled != deviceConfigTemp.idleAlertEnabled ||
                savedDeviceConfig.idleAlertInterval != deviceConfigTemp.idleAlertInterval ||
                savedDeviceConfig.idleAlertStart != deviceConfigTemp.idleAlertStart ||
                savedDeviceConfig.idleAlertEnd != deviceConfigTemp.idleAlertEnd ||
                savedDeviceConfig.sleepSense != deviceConfigTemp.sleepSense ||
                savedDeviceConfig.stepSense != deviceConfigTemp.stepSense ||
                savedDeviceConfig.weekendAlarm != deviceConfigTemp.weekendAlarm ||
                !savedDeviceConfig.deviceLanguage.equals(deviceConfigTemp.deviceLanguage) ||
                savedDeviceConfig.languageCode != deviceConfigTemp.languageCode ||
                savedDeviceConfig.vocSense != deviceConfigTemp.vocSense ||
                savedDeviceConfig.alcoholSense != deviceConfigTemp.alcoholSense ||
                savedDeviceConfig.hrBroadcast != deviceConfigTemp.hrBroadcast);
    }

    private boolean isPaceConfigChanged() {
        boolean diff = false;

        if(paceConfig.name == null)
            LogUtil.debug(logTag,"mUPPaceCfg.mstrNickNm == null");
        else
            LogUtil.debug(logTag,"mUPPaceCfg.mstrNickNm is " + paceConfig.name);
        if(paceConfigTemp.name == null)
            LogUtil.debug(logTag,"mUPPaceCfgTemp.mstrNickNm == null");
        else
            LogUtil.debug(logTag,"mUPPaceCfgTemp.mstrNickNm is " + paceConfigTemp.name);

        // TextUtils.equals handles a null name on either side, so an unset name is not a
        // difference as long as both are unset.
        diff = ( paceConfig.screen != paceConfigTemp.screen ||
                paceConfig.weekChoice != paceConfigTemp.weekChoice ||
                paceConfig.sleepHourBegin != paceConfigTemp.sleepHourBegin ||
                paceConfig.sleepMinBegin != paceConfigTemp.sleepMinBegin ||
                paceConfig.sleepHourEnd != paceConfigTemp.sleepHourEnd ||
                paceConfig.sleepMinEnd != paceConfigTemp.sleepMinEnd ||
                paceConfig.page != paceConfigTemp.page ||
                paceConfig.touchVibration != paceConfigTemp.touchVibration ||
                paceConfig.reserved != paceConfigTemp.reserved ||
                !TextUtils.equals(paceConfig.name, paceConfigTemp.name) ||
                paceConfig.runPage != paceConfigTemp.runPage ||
                paceConfig.weekChoiceFlag != paceConfigTemp.weekChoiceFlag ||
                paceConfig.paceFirstSetting!= paceConfigTemp.paceFirstSetting||
                paceConfig.paceSecondSetting!= paceConfigTemp.paceSecondSetting);

        return diff;
    }

    /**
     * True when any of the six alarm fields sent by saveAlarmConfig differs from the cached
     * values.
     */
    private boolean isAlarmConfigChanged() {
        return  (alarmConfig.calmEnable != alarmConfigTemp.calmEnable ||
                alarmConfig.calmValue != alarmConfigTemp.calmValue ||
                alarmConfig.salmEnable != alarmConfigTemp.salmEnable ||
                alarmConfig.salmValue != alarmConfigTemp.salmValue ||
                alarmConfig.hrAlarm !=alarmConfigTemp.hrAlarm ||
                alarmConfig.hrAlarmValue != alarmConfigTemp.hrAlarmValue);
    }

    /**
     * Loads the slot previews for URLs that are not empty, and an empty second URL stops after the
     * first. When AppUtils.isAuraDevice() is true, both URLs go to the current-face view, because
     * the second preview is hidden on that device.
     */
    private void refreshClockFaceImages(){
        if(AppUtils.isAuraDevice()) {
            if(!TextUtils.isEmpty(clockFaceUrl1)) {
                RecyclingImageView imageViewLeft = (RecyclingImageView) findViewById(R.id.Imgv_DeviceSetting_ClockFacePage_CurrentClockFace);
                loadImage(imageViewLeft, clockFaceUrl1, mNetworkCallback, false, false);
            }

            if (TextUtils.isEmpty(clockFaceUrl2))
                return;
            RecyclingImageView imageViewRight = (RecyclingImageView) findViewById(R.id.Imgv_DeviceSetting_ClockFacePage_CurrentClockFace);
            loadImage(imageViewRight, clockFaceUrl2, mNetworkCallback, false, false);

        } else {
            if(!TextUtils.isEmpty(clockFaceUrl1)) {
                RecyclingImageView imageViewLeft = (RecyclingImageView) findViewById(R.id.Imgv_DeviceSetting_ClockFacePage_CurrentClockFace);
                loadImage(imageViewLeft, clockFaceUrl1, mNetworkCallback, false, false);
            }

            if (TextUtils.isEmpty(clockFaceUrl2))
                return;
            RecyclingImageView imageViewRight = (RecyclingImageView) findViewById(R.id.Imgv_DeviceSetting_ClockFacePage_DefaultClockFace);
            loadImage(imageViewRight, clockFaceUrl2, mNetworkCallback, false, false);
        }
    }

    /**
     * Creates the adapter on the first non-empty list, otherwise refreshes it. A tap checks the
     * ephemeris download, remembers the face, and opens a dialog to choose the slot, which offers
     * no slot choice when AppUtils.isAuraDevice() is true. Confirming sends the setface request.
     */
    private void showClockFaceList() {
        if (clockFaces != null && clockFaces.size() > 0) {
            LogUtil.debug(logTag, "marrClockFaceList!=null && marrClockFaceList.size()>0");

            if (clockFaceAdapter == null) {
                clockFaceAdapter = new ClockFaceAdapter(DeviceSettingViewPagerActivity.this, mNetworkCallback, clockFaces);
                clockFaceRecycler.setAdapter(clockFaceAdapter);
            } else {
                clockFaceAdapter.notifyDataSetChanged();
            }
            clockFaceAdapter.setItemClickListener(new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    LogUtil.debug(logTag, "position is " + position);
                    // No face is selected while the GPS ephemeris is downloading.
                    if (communicatorService != null && communicatorService.isEphemerisDownloadingNow()){
                        showToast(R.string.Txtv_DeviceConnectMainPage_Gps_Ephermeris_Downloading);
                        return;
                    }

                    ClockFaceItem data = clockFaces.get(position);
                    selectedFaceId = data.faceId;
                    LogUtil.debug(logTag, "mnCurrentUpdateFaceId : " + selectedFaceId);
                    selectedFaceUrl = data.url;

                    // Slot 0 is the default; it stays in use when the dialog offers no choice
                    // buttons.
                    clockFaceIndex = 0;
                    String[] array = null;
                    int nTextId = R.string.Text_Clock_Face_Update_Hint;
                    boolean bHideCancel = false;

                    if (AppUtils.isAuraDevice()) {
                        nTextId = R.string.Text_Clock_Face_AURA_Update_Hint;
                        bHideCancel = true;
                    } else {
                        array = new String[]{getString(R.string.Text_Clock_Face_Update_1st), getString(R.string.Text_Clock_Face_Update_2nd)};
                        nTextId = R.string.Text_Clock_Face_Update_Hint;
                        bHideCancel = false;
                    }

                    clockFaceDialog = show2SelectionPop(R.drawable.warning_3x,
                            R.string.TEXT_HINT,
                            nTextId,
                            bHideCancel,
                            array, null,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The choice buttons carry their slot index as an Integer tag;
                                    // any other tag leaves the slot as it was.
                                    Object obj = v.getTag();
                                    if (obj instanceof Integer) {
                                        int nSelect = ((Integer) obj).intValue();
                                        clockFaceIndex = nSelect;
                                        LogUtil.debug(logTag, "Using clock face %d", clockFaceIndex);
                                    }
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showProgress();
                                    // The server counts slots from one, so slot 0 is sent as 1.
                                    updateClockFace(selectedFaceId, clockFaceIndex + 1);
                                    clockFaceDialog.dismiss();
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    clockFaceDialog.dismiss();
                                }
                            });
                    clockFaceDialog.setCancelable(true);
                }
            });
        }
    }

    /**
     * Takes the cached config and makes the editable copy. If copy throws, the stack trace is
     * printed and deviceConfigTemp keeps whatever value it had.
     */
    private void loadDeviceConfig() {
        savedDeviceConfig = SessionState.getInstance().getCachedInfo().deviceConfig;

        try {
            deviceConfigTemp = savedDeviceConfig.copy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for the pace config.
     */
    private void loadPaceConfig() {
        paceConfig = SessionState.getInstance().getCachedInfo().paceConfig;

        try {
            paceConfigTemp = paceConfig.copy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern; the whole cached MemberDetail is the reference, and its copy holds the
     * editable alarm fields.
     */
    private void loadAlarmConfig(){
        alarmConfig = SessionState.getInstance().getCachedInfo();

        try{
            alarmConfigTemp = alarmConfig.copy();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Loads the device config, sets the title and Save action, and hides or relabels the
     * screen-page rows by device type. It then shows the three switches and three times from the
     * copy, with the press-hold time styled by actHold, and wires all of them to the shared
     * listeners.
     */
    private void setupScreenPage() {
        defaultPageIndex = 0;

        loadDeviceConfig();
        LogUtil.debug(logTag,"mUPMDevCfgTemp.bActFlipWristEn00 is " + deviceConfigTemp.actFlip);

        navigationBar.setNavTitle(R.string.Text_DeviceSetting_ScreenPage_NavTitle);
        navigationBar.setNavRightText(R.string.TEXT_SAVE);
        navigationBar.setRightTextVisible(true);
        navigationBar.setNavRightTextColor(getResources().getColor(R.color.white));

        HelaSwitchButton flipWristSwitch = (HelaSwitchButton)pageLayouts.get(1).findViewById(R.id.SBtn_DeviceSetting_ScreenPage_FlipWrist);
        RelativeLayout paceKeepScreenLightONSwitchHint = (RelativeLayout) pageLayouts.get(1).findViewById(R.id.Rlay_DeviceSetting_ScreenPage_PaceKeepSreenLightON);
        HelaSwitchButton paceKeepScreenLightONSwitch = (HelaSwitchButton)pageLayouts.get(1).findViewById(R.id.SBtn_DeviceSetting_ScreenPage_PaceKeepSreenLightON);
        RelativeLayout pressHoldEnableSwitchHint = (RelativeLayout) pageLayouts.get(1).findViewById(R.id.Rlay_DeviceSetting_ScreenPage_PressHoldEnable);
        final HelaSwitchButton pressHoldEnableSwitch = (HelaSwitchButton)pageLayouts.get(1).findViewById(R.id.SBtn_DeviceSetting_ScreenPage_PressHoldEnable);
        final RelativeLayout pressHoldTimeHint = (RelativeLayout) pageLayouts.get(1).findViewById(R.id.Rlay_DeviceSetting_ScreenPage_PressHoldTime);
        TextView titlePressHold = (TextView) pageLayouts.get(1).findViewById(R.id.Txtv_DeviceSetting_ScreenPage_PressHoldTimeTitle);
        final TextView pressHoldTimeNum = (TextView) pageLayouts.get(1).findViewById(R.id.Txtv_DeviceSetting_ScreenPage_PressHoldTimeNum);
        TextView normalTurnOffNum = (TextView) pageLayouts.get(1).findViewById(R.id.Txtv_DeviceSetting_ScreenPage_NormalTurnOffNum);
        RelativeLayout monitorTurnOffHint = (RelativeLayout) pageLayouts.get(1).findViewById(R.id.Rlay_DeviceSetting_ScreenPage_MonitorTurnOff);
        TextView titleTurnOnMode = (TextView) pageLayouts.get(1).findViewById(R.id.Txtv_DeviceSetting_ScreenPage_TurnOnModeTitle);
        TextView titleTurnOffMode = (TextView) pageLayouts.get(1).findViewById(R.id.Txtv_DeviceSetting_ScreenPage_TurnOffModeTitle);
        TextView normalTurnOffTitle = (TextView) pageLayouts.get(1).findViewById(R.id.Txtv_DeviceSetting_ScreenPage_NormalTurnOffTitle);

        // The monitor turn-off row is hidden on no-heart-rate devices unless they support keeping
        // the screen lit.
        if(AppUtils.isNoHrDevice() && !AppUtils.isKeepScreenLightSupported()) {
            monitorTurnOffHint.setVisibility(View.GONE);
        }

        if(AppUtils.isKeepScreenLightSupported() && !AppUtils.isAuraDevice() || AppUtils.isKeepScreenLightSupported()) {
            paceKeepScreenLightONSwitchHint.setVisibility(View.VISIBLE);
            pressHoldEnableSwitchHint.setVisibility(View.GONE);
            pressHoldTimeHint.setVisibility(View.GONE);
        }

        // Several device checks can match at once; later blocks only hide more rows or change
        // labels, so their effects add up.
        if(AppUtils.isAuraDevice()) {
            pressHoldEnableSwitchHint.setVisibility(View.GONE);
            pressHoldTimeHint.setVisibility(View.GONE);
            monitorTurnOffHint.setVisibility(View.GONE);
            normalTurnOffTitle.setText(getResources().getString(R.string.Txtv_DeviceSetting_ScreenPage_NormalTurnOffTitle_AURA));
        }
        if(AppUtils.isGoGpsDevice()){
            pressHoldEnableSwitchHint.setVisibility(View.GONE);
            pressHoldTimeHint.setVisibility(View.GONE);
            monitorTurnOffHint.setVisibility(View.GONE);
            titleTurnOnMode.setText(getResources().getString(R.string.Txtv_DeviceSetting_ScreenPage_TurnOnModeTitle_GOGPS));
            titleTurnOffMode.setText(getResources().getString(R.string.Txtv_DeviceSetting_ScreenPage_TurnOffModeTitle_GOGPS));
            normalTurnOffTitle.setText(getResources().getString(R.string.Txtv_DeviceSetting_ScreenPage_NormalTurnOffTitle_GOGPS));
        }

        TextView monitorTurnOffNum = (TextView) pageLayouts.get(1).findViewById(R.id.Txtv_DeviceSetting_ScreenPage_MonitorTurnOffNum);
        TextView saveButton = (TextView) pageLayouts.get(1).findViewById(R.id.Txtv_DeviceSetting_ScreenPage_Save);

        if (deviceConfigTemp != null) {
            LogUtil.debug(logTag,"mUPMDevCfgTemp.bActFlipWristEn01 is " + deviceConfigTemp.actFlip);
            flipWristSwitch.setSwitchState((deviceConfigTemp.actFlip == 0 ? false : true));
            paceKeepScreenLightONSwitch.setSwitchState((deviceConfigTemp.actTap == 0 ? false : true));
            pressHoldEnableSwitch.setSwitchState((deviceConfigTemp.actHold == 0 ? false : true));
            pressHoldTimeNum.setText(String.format(Locale.US, "%d %s", deviceConfigTemp.actHoldInterval, getString(R.string.TEXT_Unit_DeviceSetting_Second)));
            normalTurnOffNum.setText(String.format(Locale.US, "%d %s", deviceConfigTemp.offNormal, getString(R.string.TEXT_Unit_DeviceSetting_Second)));
            monitorTurnOffNum.setText(String.format(Locale.US, "%d %s", deviceConfigTemp.offHr, getString(R.string.TEXT_Unit_DeviceSetting_Second)));
            if (deviceConfigTemp.actHold == 0){
                titlePressHold.setTextColor(getResources().getColor(R.color.tortavia_bg_lightgrey));
                pressHoldTimeNum.setTextColor(getResources().getColor(R.color.tortavia_bg_lightgrey));
                pressHoldTimeNum.setBackground(getResources().getDrawable(R.drawable.textview_shape_oval_unfocus));
                pressHoldTimeNum.setClickable(false);
            } else {
                titlePressHold.setTextColor(getResources().getColor(R.color.tortavia_font_black));
                pressHoldTimeNum.setTextColor(getResources().getColor(R.color.tortavia_font_black));
                pressHoldTimeNum.setBackground(getResources().getDrawable(R.drawable.textview_shape_oval));
                pressHoldTimeNum.setClickable(true);
            }
        }
        pressHoldTimeNum.setOnClickListener(settingClickListener);
        normalTurnOffNum.setOnClickListener(settingClickListener);
        monitorTurnOffNum.setOnClickListener(settingClickListener);
        flipWristSwitch.setOnChangeListener(switchListener);
        paceKeepScreenLightONSwitch.setOnChangeListener(switchListener);
        pressHoldEnableSwitch.setOnChangeListener(switchListener);
        saveButton.setOnClickListener(saveClickListener);
    }

    /**
     * Sets the title by device type, shows the stored name as the input hint and picks the device
     * picture. Edits reach paceConfigTemp.name through MaxBytesTextWatcher.
     */
    private void setupDeviceLaunchPage() {
        defaultPageIndex = 0;

        loadPaceConfig();
        navigationBar.setNavTitle(R.string.Txtv_DeviceSetting_MainPage_ItemDeviceLaunchTitle);
        if(AppUtils.isGoGpsDevice())
            navigationBar.setNavTitle(R.string.Txtv_DeviceSetting_MainPage_ItemDeviceLaunchTitle_GOGPS);
        else if(AppUtils.isAuraDevice())
            navigationBar.setNavTitle(R.string.Txtv_DeviceSetting_MainPage_ItemDeviceLaunchTitle_AURA);
        navigationBar.setRightTextVisible(true);
        navigationBar.setNavRightText(R.string.TEXT_SAVE);
        navigationBar.setNavRightTextColor(getResources().getColor(R.color.white));

        final RelativeLayout devicesetting_launchpage_layout = (RelativeLayout)pageLayouts.get(2).findViewById(R.id.Rlay_DeviceSetting_DeviceLaunchPage);
        final EditText deviceName = (EditText)pageLayouts.get(2).findViewById(R.id.Edit_DeviceSetting_DeviceLaunchPageNameInput);

        deviceName.setHintTextColor(getResources().getColor(R.color.tortavia_font_black));
        deviceName.clearFocus();
        String defaultName = null;
        LogUtil.debug(logTag, "mUPPaceCfg.mstrNickNm is " + paceConfig.name);
        if (paceConfig != null) {
            if(paceConfig.name != null) {
                defaultName = paceConfig.name;
                deviceName.setHint(paceConfig.name);
            }
        }
        devicesetting_launchpage_layout.clearChildFocus(deviceName);
        final String hintName = defaultName;
        // The hint is cleared while the field has focus and restored when it loses focus, provided
        // a stored name exists.
        deviceName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    deviceName.setHint("");
                }else if(hintName!=null){
                    deviceName.setHint(hintName);
                }
            }
        });
        // A touch on the page background makes the layout focusable and gives it focus, taking
        // focus from the name field so its hint returns. Returning false lets the touch go on to
        // other handlers.
        devicesetting_launchpage_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                devicesetting_launchpage_layout.setFocusable(true);
                devicesetting_launchpage_layout.setFocusableInTouchMode(true);
                devicesetting_launchpage_layout.requestFocus();
                return false;
            }
        });
        ImageView devicePictureIcon = (ImageView)pageLayouts.get(2).findViewById(R.id.Imgv_DeviceSetting_DeviceLaunchPageIcon);
        TextView devicePictureCustomized = (TextView)pageLayouts.get(2).findViewById(R.id.Txtv_DeviceSetting_DeviceLaunchPageTitle);
        if(HelaCommonUtil.isLemon2Device()){
            devicePictureIcon.setImageResource(R.drawable.lemon2_devicecustomlauch_3x);
        } else if (HelaCommonUtil.isNfcModel()){
            devicePictureIcon.setImageResource(R.drawable.nfc_devicecustomlauch_3x);
        } else if (HelaCommonUtil.isPaceModel()){
            devicePictureIcon.setImageResource(R.drawable.pacenewicon_3x);
        } else{
            if(AppUtils.isGoGpsDevice()) {
                devicePictureIcon.setImageResource(R.drawable.customized_device_title_3x);
                devicePictureCustomized.setText(getResources().getString(R.string.Txtv_DeviceSetting_DeviceLaunchPageTitle_GOGPS));
            }else if(AppUtils.isAuraDevice()){
                devicePictureIcon.setImageResource(R.drawable.aura_lanchname_3x);
                devicePictureCustomized.setText(getResources().getString(R.string.Txtv_DeviceSetting_DeviceLaunchPageTitle_AURA));
            }
        }
        // The name is capped at 16 bytes in the platform's default encoding, so characters that
        // take several bytes use up the limit sooner.
        deviceName.addTextChangedListener(new MaxBytesTextWatcher(16, deviceName));
    }

    /**
     * Draws the current orientation from the cached pace config, where screen 1 means landscape
     * and any other value portrait. Each tap sets screen 1 or 0 in the copy.
     */
    private void setupDisplayModePage() {
        boolean bDisplayModeLandscape = false;

        defaultPageIndex = 0;

        loadPaceConfig();
        navigationBar.setNavTitle(R.string.Txtv_DeviceSetting_MainPage_ItemDeviceDisplayModeTitle);
        navigationBar.setRightTextVisible(true);
        navigationBar.setNavRightText(R.string.TEXT_SAVE);
        navigationBar.setNavRightTextColor(getResources().getColor(R.color.white));

        if(paceConfig != null ) {
            if(paceConfig.screen == 1) {
                bDisplayModeLandscape = true;
            } else {
                bDisplayModeLandscape = false;
            }
            setDisplayModeSelection(bDisplayModeLandscape);
        }

        RelativeLayout landscapeModeButton = (RelativeLayout)pageLayouts.get(3).findViewById(R.id.Rlay_DeviceSetting_DeviceDisplayModePageLandscapeMode);
        RelativeLayout portraitModeButton = (RelativeLayout)pageLayouts.get(3).findViewById(R.id.Rlay_DeviceSetting_DeviceDisplayModePagePortraitMode);

        landscapeModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View source) {
                setDisplayModeSelection(true);

                paceConfigTemp.screen = 1;
            }
        });
        portraitModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View source) {
                setDisplayModeSelection(false);

                paceConfigTemp.screen = 0;
            }
        });
    }

    /**
     * The vibration switch shows touchVibration == 1 and writes 1 or 0 into the copy.
     */
    private void setupScreenVibrationPage() {
        defaultPageIndex = 0;

        loadPaceConfig();
        navigationBar.setNavTitle(R.string.Txtv_DeviceSetting_MainPage_ItemScreenVibrationTitle);
        navigationBar.setRightTextVisible(true);
        navigationBar.setNavRightText(R.string.TEXT_SAVE);
        navigationBar.setNavRightTextColor(getResources().getColor(R.color.white));

        HelaSwitchButton screenVibrationSwitch = (HelaSwitchButton)pageLayouts.get(4).findViewById(R.id.SBtn_DeviceSetting_ScreenVibration);

        screenVibrationSwitch.setSwitchState((paceConfigTemp.touchVibration == 1 ? true : false));
        screenVibrationSwitch.setOnChangeListener(new HelaSwitchButton.OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(HelaSwitchButton source, boolean isChecked) {
                paceConfigTemp.touchVibration = isChecked ? (byte)1 :(byte) 0;
            }
        });
    }

    /**
     * On single-interval devices the night row is hidden, the day title changes and the broadcast
     * switch appears, which matches applyWheelValue copying day to night for them. The broadcast
     * switch writes hrBroadcast straight into the copy.
     */
    private void setupHeartRatePage() {
        defaultPageIndex = 0;

        loadDeviceConfig();
        navigationBar.setNavTitle(R.string.Text_DeviceSetting_HRPage_NavTitle);
        navigationBar.setRightTextVisible(true);
        navigationBar.setNavRightText(R.string.TEXT_SAVE);
        navigationBar.setNavRightTextColor(getResources().getColor(R.color.white));

        TextView titleHRDayInterval = (TextView) pageLayouts.get(7).findViewById(R.id.Txtv_DeviceSetting_HRPage_DayTimeMonitorIntervalTitle);
        RelativeLayout intervalLayout = (RelativeLayout) pageLayouts.get(7).findViewById(R.id.Rlay_DeviceSetting_HRPage_NightTimeMonitorInterval);
        TextView dayTimeNum = (TextView) pageLayouts.get(7).findViewById(R.id.Txtv_DeviceSetting_HRPage_DayTimeMonitorIntervalNum);
        TextView nightTimeNum = (TextView) pageLayouts.get(7).findViewById(R.id.Txtv_DeviceSetting_HRPage_NightTimeMonitorIntervalNum);
        RelativeLayout hrBroadcastingLayout = (RelativeLayout) pageLayouts.get(7).findViewById(R.id.Rlay_DeviceSetting_HRPage_HrBroadcasting);
        HelaSwitchButton hrBroadcastingSwitch = (HelaSwitchButton)pageLayouts.get(7).findViewById(R.id.SBtn_DeviceSetting_HRPage_HrBroadcasting);
        TextView saveButton = (TextView) pageLayouts.get(7).findViewById(R.id.Txtv_DeviceSetting_HRPage_Save);

        if(HelaCommonUtil.isSingleHrIntervalDevice() || AppUtils.isAuraDevice()) {
            titleHRDayInterval.setText(R.string.Txtv_DeviceSetting_HRPage_DayTimeMonitorIntervalTitleV2);
            intervalLayout.setVisibility(View.GONE);
            hrBroadcastingLayout.setVisibility(View.VISIBLE);
        }
        if (deviceConfigTemp != null) {
            dayTimeNum.setText(String.format(Locale.US, "%d %s", deviceConfigTemp.hrDayInterval, getString(R.string.TEXT_Unit_DeviceSetting_Minute)));
            nightTimeNum.setText(String.format(Locale.US, "%d %s", deviceConfigTemp.hrNightInterval, getString(R.string.TEXT_Unit_DeviceSetting_Minute)));

            hrBroadcastingSwitch.setSwitchState((deviceConfigTemp.hrBroadcast == 1 ? true : false));
            hrBroadcastingSwitch.setOnChangeListener(new HelaSwitchButton.OnSwitchChangeListener() {
                @Override
                public void onSwitchChanged(HelaSwitchButton source, boolean isChecked) {
                    deviceConfigTemp.hrBroadcast = isChecked ? (byte)1:(byte) 0;
                }
            });
        }
        dayTimeNum.setOnClickListener(settingClickListener);
        nightTimeNum.setOnClickListener(settingClickListener);

        saveButton.setOnClickListener(saveClickListener);
    }

    /**
     * Shows the two skin-temperature intervals and connects them to the wheel codes 5 and 6.
     */
    private void setupSkinTempPage() {
        defaultPageIndex = 0;

        loadDeviceConfig();
        navigationBar.setNavTitle(R.string.Text_DeviceSetting_STPage_NavTitle);
        navigationBar.setRightTextVisible(true);
        navigationBar.setNavRightText(R.string.TEXT_SAVE);
        navigationBar.setNavRightTextColor(getResources().getColor(R.color.white));

        TextView dayTimeNum = (TextView) pageLayouts.get(8).findViewById(R.id.Txtv_DeviceSetting_STPage_DayTimeMonitorIntervalNum);
        TextView nightTimeNum = (TextView) pageLayouts.get(8).findViewById(R.id.Txtv_DeviceSetting_STPage_NightTimeMonitorIntervalNum);
        TextView saveButton = (TextView) pageLayouts.get(8).findViewById(R.id.Txtv_DeviceSetting_STPage_Save);

        if (deviceConfigTemp != null) {
            dayTimeNum.setText(String.format(Locale.US, "%d %s", deviceConfigTemp.tempDayInterval, getString(R.string.TEXT_Unit_DeviceSetting_Minute)));
            nightTimeNum.setText(String.format(Locale.US, "%d %s", deviceConfigTemp.tempNightInterval, getString(R.string.TEXT_Unit_DeviceSetting_Minute)));
        }
        dayTimeNum.setOnClickListener(settingClickListener);
        nightTimeNum.setOnClickListener(settingClickListener);

        saveButton.setOnClickListener(saveClickListener);
    }

    /**
     * Shows the sleep sensitivity by using the stored index into its resource array.
     */
    private void setupSleepPage() {
        defaultPageIndex = 0;

        loadDeviceConfig();
        navigationBar.setNavTitle(R.string.Text_DeviceSetting_SleepPage_NavTitle);
        navigationBar.setRightTextVisible(true);
        navigationBar.setNavRightText(R.string.TEXT_SAVE);
        navigationBar.setNavRightTextColor(getResources().getColor(R.color.white));

        TextView sensitivityNum = (TextView) pageLayouts.get(9).findViewById(R.id.Txtv_DeviceSetting_SleepPage_SleepMonitorSensitivityNum);
        TextView saveButton = (TextView) pageLayouts.get(9).findViewById(R.id.Txtv_DeviceSetting_SleepPage_Save);
        if (deviceConfigTemp != null) {
            sensitivityNum.setText(getResources().getStringArray(R.array.StringArray_SettingDeviceSetting_SleepSensitivity)[deviceConfigTemp.sleepSense]);
        }
        sensitivityNum.setOnClickListener(settingClickListener);

        saveButton.setOnClickListener(saveClickListener);
    }

    /**
     * Shows the step sensitivity by using the stored index into its resource array.
     */
    private void setupStepPage() {
        defaultPageIndex = 0;

        loadDeviceConfig();
        navigationBar.setNavTitle(R.string.Text_DeviceSetting_StepPage_NavTitle);
        navigationBar.setRightTextVisible(true);
        navigationBar.setNavRightText(R.string.TEXT_SAVE);
        navigationBar.setNavRightTextColor(getResources().getColor(R.color.white));

        TextView sensitivityNum = (TextView) pageLayouts.get(10).findViewById(R.id.Txtv_DeviceSetting_StepPage_StepMonitorSensitivityNum);
        TextView saveButton = (TextView) pageLayouts.get(10).findViewById(R.id.Txtv_DeviceSetting_StepPage_Save);
        if (deviceConfigTemp != null) {
            sensitivityNum.setText(getResources().getStringArray(R.array.StringArray_SettingDeviceSetting_StepSensitivity)[deviceConfigTemp.stepSense]);
        }
        sensitivityNum.setOnClickListener(settingClickListener);

        saveButton.setOnClickListener(saveClickListener);
    }

    /**
     * An index outside its array is reset in the copy before it is displayed. The VOC rate falls
     * back to 0; the alcohol sensitivity falls back to 2, or to the last index if the array is
     * shorter (length 2 gives 1). A reset makes the copy differ from the cache, so
     * isDeviceConfigChanged reports it.
     */
    private void setupVocAlcoholPage() {
        defaultPageIndex = 0;

        loadDeviceConfig();
        navigationBar.setNavTitle(R.string.Text_DeviceSetting_VOCAlcoholPage_NavTitle);
        navigationBar.setRightTextVisible(true);
        navigationBar.setNavRightText(R.string.TEXT_SAVE);
        navigationBar.setNavRightTextColor(getResources().getColor(R.color.white));

        TextView pageVOCSampleRate = (TextView) pageLayouts.get(11).findViewById(R.id.Txtv_DeviceSetting_VOCAlcoholPage_VOCSampleRateNum);
        TextView pageAlcoholSensitivity = (TextView) pageLayouts.get(11).findViewById(R.id.Txtv_DeviceSetting_VOCAlcoholPage_AlcoholMonitorSensitivityNum);
        TextView saveButton = (TextView) pageLayouts.get(11).findViewById(R.id.Txtv_DeviceSetting_VOCAlcoholPage_Save);

        if(deviceConfigTemp != null) {
            String[] voc_sample_rate_option = getResources().getStringArray(R.array.StringArray_SettingDeviceSetting_VocSampleRate);
            if((deviceConfigTemp.vocSense < 0) || (deviceConfigTemp.vocSense >= voc_sample_rate_option.length)) {
                deviceConfigTemp.vocSense = 0;
            }

            pageVOCSampleRate.setText(voc_sample_rate_option[deviceConfigTemp.vocSense]);

            String[] alcohol_sensitivity_option = getResources().getStringArray(R.array.StringArray_SettingDeviceSetting_AlcoholSensitivity);
            if((deviceConfigTemp.alcoholSense < 0) || (deviceConfigTemp.alcoholSense >= alcohol_sensitivity_option.length)) {
                deviceConfigTemp.alcoholSense = Math.min(2, alcohol_sensitivity_option.length - 1);
            }

            pageAlcoholSensitivity.setText(alcohol_sensitivity_option[deviceConfigTemp.alcoholSense]);
        }

        pageVOCSampleRate.setOnClickListener(settingClickListener);
        pageAlcoholSensitivity.setOnClickListener(settingClickListener);

        saveButton.setOnClickListener(saveClickListener);
    }

    /**
     * Shows the idle-alert values, with the end hour in both end fields, and styles them enabled
     * or greyed through setIdleAlertEnabled according to idleAlertEnabled.
     */
    private void setupIdleAlertPage() {
        defaultPageIndex = 0;

        loadDeviceConfig();
        navigationBar.setNavTitle(R.string.Text_DeviceSetting_IdleAlertPage_NavTitle);
        navigationBar.setRightTextVisible(true);
        navigationBar.setNavRightText(R.string.TEXT_SAVE);
        navigationBar.setNavRightTextColor(getResources().getColor(R.color.white));

        HelaSwitchButton idleAlertEnable = (HelaSwitchButton) pageLayouts.get(12).findViewById(R.id.SBtn_DeviceSetting_IdleAlertPage_Enable);

        TextView WhenInactiveForNum = (TextView) pageLayouts.get(12).findViewById(R.id.Txtv_DeviceSetting_IdleAlertPage_IdleAlertIntervalNum);
        TextView startTimeNum = (TextView) pageLayouts.get(12).findViewById(R.id.Txtv_DeviceSetting_IdleAlertPage_IdleAlertStarttimeNum);
        TextView endTimeNum = (TextView) pageLayouts.get(12).findViewById(R.id.Txtv_DeviceSetting_IdleAlertPage_IdleAlertEndtimeNum);
        TextView endTimeNum2 = (TextView) pageLayouts.get(12).findViewById(R.id.Txtv_DeviceSetting_IdleAlertPage_IdleAlertEndtimeNum_2);

        TextView saveButton = (TextView) pageLayouts.get(12).findViewById(R.id.Txtv_DeviceSetting_IdleAlertPage_Save);
        if (deviceConfigTemp != null) {
            idleAlertEnable.setSwitchState((deviceConfigTemp.idleAlertEnabled == 0 ? false : true));
            WhenInactiveForNum.setText(String.format(Locale.US, "%d %s", deviceConfigTemp.idleAlertInterval, getString(R.string.TEXT_Unit_DeviceSetting_Minute)));
            startTimeNum.setText(String.format(Locale.US, "%d:00", deviceConfigTemp.idleAlertStart));
            endTimeNum.setText(String.format(Locale.US, "%d:00", deviceConfigTemp.idleAlertEnd));
            endTimeNum2.setText(String.format(Locale.US, "%d:00", deviceConfigTemp.idleAlertEnd));
            setIdleAlertEnabled(deviceConfigTemp.idleAlertEnabled);
        }
        idleAlertEnable.setOnChangeListener(switchListener);

        WhenInactiveForNum.setOnClickListener(settingClickListener);
        startTimeNum.setOnClickListener(settingClickListener);
        endTimeNum.setOnClickListener(settingClickListener);
        endTimeNum2.setOnClickListener(settingClickListener);

        saveButton.setOnClickListener(saveClickListener);
    }

    /**
     * Marks the icon for the stored language code, with no icon marked for other codes. The icons
     * are appended to languageIcons for languageClickListener.
     */
    private void setupLanguagePage() {
        defaultPageIndex = 0;

        loadDeviceConfig();
        navigationBar.setNavTitle(R.string.Text_DeviceSetting_DeviceLanguagePage_NavTitle);
        navigationBar.setRightTextVisible(true);
        navigationBar.setNavRightText(R.string.TEXT_SAVE);
        navigationBar.setNavRightTextColor(getResources().getColor(R.color.white));

        TextView saveButton = (TextView) pageLayouts.get(13).findViewById(R.id.Txtv_DeviceSetting_DeviceLanguagePage_Save);

        ImageView languageEng = (ImageView) pageLayouts.get(13).findViewById(R.id.Imgv_DeviceSetting_DeviceLanguagePage_Eng);
        languageIcons.add(languageEng);

        ImageView languageCns = (ImageView) pageLayouts.get(13).findViewById(R.id.Imgv_DeviceSetting_DeviceLanguagePage_Cns);
        languageIcons.add(languageCns);

        ImageView languageCnt = (ImageView) pageLayouts.get(13).findViewById(R.id.Imgv_DeviceSetting_DeviceLanguagePage_Cnt);
        languageIcons.add(languageCnt);

        if (deviceConfigTemp != null) {
            getResources().getStringArray(R.array.StringArray_Setting_Language);

            for (ImageView icon : languageIcons)
                    icon.setImageResource(R.drawable.itemunselected);

            switch (deviceConfigTemp.languageCode) {
                case 0:
                    languageEng.setImageResource(R.drawable.itemselected);
                    break;
                case 1:
                    languageCns.setImageResource(R.drawable.itemselected);
                    break;
                case 2:
                    languageCnt.setImageResource(R.drawable.itemselected);
                    break;
            }
        }

        languageEng.setOnClickListener(languageClickListener);
        languageCns.setOnClickListener(languageClickListener);
        languageCnt.setOnClickListener(languageClickListener);

        saveButton.setOnClickListener(saveClickListener);
    }

    /**
     * Sets up the item list. The device-type checks form an else-if chain, so only the first match
     * hides its rows. Two device types show the clock-face and blood-pressure switch rows, and the
     * blood-pressure item's visibility follows bit 0x1000 of the pace page mask.
     */
    private void setupMainPage() {
        navigationBar.setNavTitle(R.string.Text_DeviceSetting_MainPage_NavTitle);
        navigationBar.setBackVisible(true);
        navigationBar.setRightTextVisible(false);
        navigationBar.setNavRightImageVisible(false);
        defaultPageIndex = 0;

        loadPaceConfig();

        RelativeLayout screenItem = (RelativeLayout) pageLayouts.get(0).findViewById(R.id.Rlay_DeviceSetting_MainPage_ItemScreen);
        RelativeLayout deviceLaunchItem = (RelativeLayout) pageLayouts.get(0).findViewById(R.id.Rlay_DeviceSetting_MainPage_ItemDeviceLaunch);
        RelativeLayout displayModeItem = (RelativeLayout) pageLayouts.get(0).findViewById(R.id.Rlay_DeviceSetting_MainPage_ItemDeviceDisplayMode);
        RelativeLayout normalDisplayItem = (RelativeLayout) pageLayouts.get(0).findViewById(R.id.Rlay_DeviceSetting_MainPage_ItemNormalDisplay);
        RelativeLayout runDisplayItem = (RelativeLayout) pageLayouts.get(0).findViewById(R.id.Rlay_DeviceSetting_MainPage_ItemRunDisplay);
        RelativeLayout screenVibrationItem = (RelativeLayout) pageLayouts.get(0).findViewById(R.id.Rlay_DeviceSetting_MainPage_ItemScreenVibration);
        RelativeLayout clockFaceItem = (RelativeLayout) pageLayouts.get(0).findViewById(R.id.Rlay_DeviceSetting_MainPage_ItemClockFace);
        RelativeLayout heartRateItem = (RelativeLayout) pageLayouts.get(0).findViewById(R.id.Rlay_DeviceSetting_MainPage_ItemHeartRate);
        RelativeLayout skinTempItem = (RelativeLayout) pageLayouts.get(0).findViewById(R.id.Rlay_DeviceSetting_MainPage_ItemSkinTemp);
        RelativeLayout bloodpressureItem = (RelativeLayout) pageLayouts.get(0).findViewById(R.id.Rlay_DeviceSetting_MainPage_ItemBloodPressure);
        RelativeLayout bpswitchItem = (RelativeLayout) pageLayouts.get(0).findViewById(R.id.Rlay_DeviceSetting_MainPage_ItemBPSwitch);
        RelativeLayout sleepItem = (RelativeLayout) pageLayouts.get(0).findViewById(R.id.Rlay_DeviceSetting_MainPage_ItemSleep);
        RelativeLayout stepItem = (RelativeLayout) pageLayouts.get(0).findViewById(R.id.Rlay_DeviceSetting_MainPage_ItemStep);
        RelativeLayout vocAlcoholItem = (RelativeLayout) pageLayouts.get(0).findViewById(R.id.Rlay_DeviceSetting_MainPage_ItemVOCAlcohol);
        RelativeLayout idleAlertItem = (RelativeLayout) pageLayouts.get(0).findViewById(R.id.Rlay_DeviceSetting_MainPage_ItemIdleAlert);
        RelativeLayout languageItem = (RelativeLayout) pageLayouts.get(0).findViewById(R.id.Rlay_DeviceSetting_MainPage_ItemDeviceLanguage);
        TextView textAirQuality = (TextView) pageLayouts.get(0).findViewById(R.id.Txtv_DeviceSetting_MainPage_VOCLabel);
        TextView textDisplayLabel = (TextView) pageLayouts.get(0).findViewById(R.id.Txtv_DeviceSetting_MainPage_DisplayLabel);
        TextView textspeakerlanguage= (TextView) pageLayouts.get(0).findViewById(R.id.Txtv_DeviceSetting_MainPage_LanguageLabel);
        TextView textitemdeviceLaunch = (TextView) pageLayouts.get(0).findViewById(R.id.Txtv_DeviceSetting_MainPage_ItemDeviceLaunchTitle);
        RelativeLayout warnItem = (RelativeLayout) pageLayouts.get(0).findViewById(R.id.Rlay_DeviceSetting_MainPage_ItemDeviceWarn);
        TextView textWarnLabel = (TextView) pageLayouts.get(0).findViewById(R.id.Txtv_DeviceSetting_MainPage_WarnLabel);
        HelaSwitchButton bpSwithButton = (HelaSwitchButton) pageLayouts.get(0).findViewById(R.id.SBtn_DeviceSetting_MainPage_ItemBPSwitchButton);

        if(HelaCommonUtil.isDeviceTypeLite()) {
            deviceLaunchItem.setVisibility(View.GONE);
            displayModeItem.setVisibility(View.GONE);
            screenVibrationItem.setVisibility(View.GONE);
            textDisplayLabel.setVisibility(View.GONE);
            normalDisplayItem.setVisibility(View.GONE);
            runDisplayItem.setVisibility(View.GONE);
            textAirQuality.setVisibility(View.GONE);
            vocAlcoholItem.setVisibility(View.GONE);
            languageItem.setVisibility(View.GONE);
            textspeakerlanguage.setVisibility(View.GONE);
        } else if (HelaCommonUtil.isNfcModel()) {
            textAirQuality.setVisibility(View.GONE);
            vocAlcoholItem.setVisibility(View.GONE);
        } else if (HelaCommonUtil.isBandModel()) {
            deviceLaunchItem.setVisibility(View.GONE);
            displayModeItem.setVisibility(View.GONE);
            screenVibrationItem.setVisibility(View.GONE);
            textDisplayLabel.setVisibility(View.GONE);
            normalDisplayItem.setVisibility(View.GONE);
            runDisplayItem.setVisibility(View.GONE);
        } else if (AppUtils.isTrailDevice()) {
            skinTempItem.setVisibility(View.GONE);
            textAirQuality.setVisibility(View.GONE);
            vocAlcoholItem.setVisibility(View.GONE);
        } else if (AppUtils.isNoHrDevice()) {
            screenItem.setVisibility(View.GONE);
            heartRateItem.setVisibility(View.GONE);
            skinTempItem.setVisibility(View.GONE);
            idleAlertItem.setVisibility(View.GONE);
            languageItem.setVisibility(View.GONE);
        } else if (AppUtils.isNoSkinTempDevice()) {
            skinTempItem.setVisibility(View.GONE);
            vocAlcoholItem.setVisibility(View.GONE);
            textAirQuality.setVisibility(View.GONE);
        } else if (AppUtils.isGoGpsDevice()) {
            clockFaceItem.setVisibility(View.VISIBLE);
            bpswitchItem.setVisibility(View.VISIBLE);
            boolean len = ((paceConfigTemp.page & 0x1000) > 0);
            if(len) {
                bpSwithButton.setSwitchState(true);
                bloodpressureItem.setVisibility(View.VISIBLE);
            } else {
                bpSwithButton.setSwitchState(false);
                bloodpressureItem.setVisibility(View.GONE);
            }
            screenVibrationItem.setVisibility(View.GONE);
            displayModeItem.setVisibility(View.GONE);
            textDisplayLabel.setVisibility(View.GONE);
            normalDisplayItem.setVisibility(View.GONE);
            runDisplayItem.setVisibility(View.GONE);
            skinTempItem.setVisibility(View.GONE);
            textAirQuality.setVisibility(View.GONE);
            vocAlcoholItem.setVisibility(View.GONE);
            textitemdeviceLaunch.setText(getResources().getString(R.string.Txtv_DeviceSetting_MainPage_ItemDeviceLaunchTitle_GOGPS));
        } else if (AppUtils.isAuraDevice()) {
            clockFaceItem.setVisibility(View.VISIBLE);
            bpswitchItem.setVisibility(View.VISIBLE);
            boolean len = ((paceConfigTemp.page & 0x1000) > 0);
            if(len) {
                bloodpressureItem.setVisibility(View.VISIBLE);
                bpSwithButton.setSwitchState(true);
            } else{
                bloodpressureItem.setVisibility(View.GONE);
                bpSwithButton.setSwitchState(false);
            }
            screenVibrationItem.setVisibility(View.GONE);
            displayModeItem.setVisibility(View.GONE);
            textDisplayLabel.setVisibility(View.GONE);
            normalDisplayItem.setVisibility(View.GONE);
            runDisplayItem.setVisibility(View.GONE);
            skinTempItem.setVisibility(View.GONE);
            textAirQuality.setVisibility(View.GONE);
            vocAlcoholItem.setVisibility(View.GONE);
            textitemdeviceLaunch.setText(getResources().getString(R.string.Txtv_DeviceSetting_MainPage_ItemDeviceLaunchTitle_GOGPS));
            warnItem.setVisibility(View.VISIBLE);
            textWarnLabel.setVisibility(View.VISIBLE);
        }

        // each main page item opens its settings page
        View.OnClickListener mainItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View source) {
                // Known items leave lastPageIndex at 0, so switchPage slides the chosen page in
                // from the main page. Any other id returns from the current page to page 0.
                int lastPageIndex = 0;
                switch (source.getId()) {
                    case R.id.Rlay_DeviceSetting_MainPage_ItemBloodPressure:
                        pageIndex = 15;
                        break;
                    case R.id.Rlay_DeviceSetting_MainPage_ItemClockFace:
                        pageIndex = 14;
                        break;
                    case R.id.Rlay_DeviceSetting_MainPage_ItemDeviceDisplayMode:
                        pageIndex = 3;
                        break;
                    case R.id.Rlay_DeviceSetting_MainPage_ItemDeviceLanguage:
                        pageIndex = 13;
                        break;
                    case R.id.Rlay_DeviceSetting_MainPage_ItemDeviceLaunch:
                        pageIndex = 2;
                        break;
                    case R.id.Rlay_DeviceSetting_MainPage_ItemDeviceWarn:
                        pageIndex = 16;
                        break;
                    case R.id.Rlay_DeviceSetting_MainPage_ItemHeartRate:
                        pageIndex = 7;
                        break;
                    case R.id.Rlay_DeviceSetting_MainPage_ItemIdleAlert:
                        pageIndex = 12;
                        break;
                    case R.id.Rlay_DeviceSetting_MainPage_ItemNormalDisplay:
                        pageIndex = 5;
                        break;
                    case R.id.Rlay_DeviceSetting_MainPage_ItemRunDisplay:
                        pageIndex = 6;
                        break;
                    case R.id.Rlay_DeviceSetting_MainPage_ItemScreen:
                        pageIndex = 1;
                        break;
                    case R.id.Rlay_DeviceSetting_MainPage_ItemScreenVibration:
                        pageIndex = 4;
                        break;
                    case R.id.Rlay_DeviceSetting_MainPage_ItemSkinTemp:
                        pageIndex = 8;
                        break;
                    case R.id.Rlay_DeviceSetting_MainPage_ItemSleep:
                        pageIndex = 9;
                        break;
                    case R.id.Rlay_DeviceSetting_MainPage_ItemStep:
                        pageIndex = 10;
                        break;
                    case R.id.Rlay_DeviceSetting_MainPage_ItemVOCAlcohol:
                        pageIndex = 11;
                        break;
                    default:
                        lastPageIndex = pageIndex;
                        pageIndex = 0;
                        break;
                }
                switchPage(lastPageIndex, pageIndex);
                switchToPage(pageIndex);
            }
        };
        screenItem.setOnClickListener(mainItemClickListener);
        deviceLaunchItem.setOnClickListener(mainItemClickListener);
        displayModeItem.setOnClickListener(mainItemClickListener);
        normalDisplayItem.setOnClickListener(mainItemClickListener);
        runDisplayItem.setOnClickListener(mainItemClickListener);
        screenVibrationItem.setOnClickListener(mainItemClickListener);
        clockFaceItem.setOnClickListener(mainItemClickListener);
        heartRateItem.setOnClickListener(mainItemClickListener);
        skinTempItem.setOnClickListener(mainItemClickListener);
        bloodpressureItem.setOnClickListener(mainItemClickListener);
        sleepItem.setOnClickListener(mainItemClickListener);
        stepItem.setOnClickListener(mainItemClickListener);
        vocAlcoholItem.setOnClickListener(mainItemClickListener);
        idleAlertItem.setOnClickListener(mainItemClickListener);
        languageItem.setOnClickListener(mainItemClickListener);
        warnItem.setOnClickListener(mainItemClickListener);
        bpSwithButton.setOnChangeListener(switchListener);
    }

    /**
     * Binds each normal-display icon to one bit of the pace page mask: 0x1 step, 0x2 distance, 0x4
     * calories, 0x8 active time, 0x10 heart rate, 0x20 weather, 0x40 PM2.5, 0x100 start trail,
     * 0x200 training analysis, 0x400 skin temperature and 0x800 UV. It then hides rows the device
     * lacks, and training devices show their two rows again.
     */
    private void setupNormalDisplayPage() {
        defaultPageIndex = 0;

        loadPaceConfig();
        navigationBar.setNavTitle(R.string.Txtv_DeviceSetting_MainPage_ItemNormalDisplayTitle);
        navigationBar.setRightTextVisible(true);
        navigationBar.setBackVisible(true);
        navigationBar.setNavRightText(R.string.TEXT_SAVE);
        navigationBar.setNavRightTextColor(getResources().getColor(R.color.white));

        ImageView stepItemIcon = (ImageView) pageLayouts.get(5).findViewById(R.id.Imgv_DeviceSetting_NormalDisplayPageStepSelectionIcon);
        bindNormalDisplayIcon(stepItemIcon, paceConfigTemp.page, 0x1);

        ImageView disItemIcon = (ImageView) pageLayouts.get(5).findViewById(R.id.Imgv_DeviceSetting_NormalDisplayPageDisSelectionIcon);
        bindNormalDisplayIcon(disItemIcon, paceConfigTemp.page, 0x2);

        ImageView calItemIcon = (ImageView) pageLayouts.get(5).findViewById(R.id.Imgv_DeviceSetting_NormalDisplayPageCalSelectionIcon);
        bindNormalDisplayIcon(calItemIcon, paceConfigTemp.page, 0x4);

        ImageView activeTimeItemIcon = (ImageView) pageLayouts.get(5).findViewById(R.id.Imgv_DeviceSetting_NormalDisplayPageActiveTimeSelectionIcon);
        bindNormalDisplayIcon(activeTimeItemIcon, paceConfigTemp.page, 0x8);

        ImageView HRItemIcon = (ImageView) pageLayouts.get(5).findViewById(R.id.Imgv_DeviceSetting_NormalDisplayPageHRSelectionIcon);
        bindNormalDisplayIcon(HRItemIcon, paceConfigTemp.page, 0x10);

        RelativeLayout weatherRlay = (RelativeLayout) pageLayouts.get(5).findViewById(R.id.Rlay_DeviceSetting_NormalDisplayPageWeather);
        ImageView weatherItemIcon = (ImageView) pageLayouts.get(5).findViewById(R.id.Imgv_DeviceSetting_NormalDisplayPageWeatherSelectionIcon);
        bindNormalDisplayIcon(weatherItemIcon, paceConfigTemp.page, 0x20);

        RelativeLayout pm25Rlay = (RelativeLayout) pageLayouts.get(5).findViewById(R.id.Rlay_DeviceSetting_NormalDisplayPagePM25);
        final ImageView pm25ItemIcon = (ImageView) pageLayouts.get(5).findViewById(R.id.Imgv_DeviceSetting_NormalDisplayPagePM25SelectionIcon);
        bindNormalDisplayIcon(pm25ItemIcon, paceConfigTemp.page, 0x40);

        RelativeLayout startTrailRlay = (RelativeLayout) pageLayouts.get(5).findViewById(R.id.Rlay_DeviceSetting_NormalDisplayPageStartTrail);
        final ImageView startTrailItemIcon= (ImageView) pageLayouts.get(5).findViewById(R.id.Imgv_DeviceSetting_NormalDisplayPageStartTrailSelectionIcon);
        bindNormalDisplayIcon(startTrailItemIcon, paceConfigTemp.page, 0x100);

        RelativeLayout trainAnalysisRlay = (RelativeLayout) pageLayouts.get(5).findViewById(R.id.Rlay_DeviceSetting_NormalDisplayPageTrainAnalysis);
        final ImageView trainAnalysisItemIcon= (ImageView) pageLayouts.get(5).findViewById(R.id.Imgv_DeviceSetting_NormalDisplayPageTrainAnalysisSelectionIcon);
        bindNormalDisplayIcon(trainAnalysisItemIcon, paceConfigTemp.page, 0x200);

        RelativeLayout skinTempRlay = (RelativeLayout) pageLayouts.get(5).findViewById(R.id.Rlay_DeviceSetting_NormalDisplayPageSkinTemp);
        final ImageView skinTempItemIcon= (ImageView) pageLayouts.get(5).findViewById(R.id.Imgv_DeviceSetting_NormalDisplayPageSkinTempSelectionIcon);
        bindNormalDisplayIcon(skinTempItemIcon, paceConfigTemp.page, 0x400);

        RelativeLayout uvRlay = (RelativeLayout) pageLayouts.get(5).findViewById(R.id.Rlay_DeviceSetting_NormalDisplayPageUV);
        final ImageView uvItemIcon= (ImageView) pageLayouts.get(5).findViewById(R.id.Imgv_DeviceSetting_NormalDisplayPageUVSelectionIcon);
        bindNormalDisplayIcon(uvItemIcon, paceConfigTemp.page, 0x800);

        if(!AppUtils.isTrailDevice()) {
            startTrailRlay.setVisibility(View.GONE);
        }
        if((AppUtils.isNoWeatherDevice() || AppUtils.isNoUvDevice() || AppUtils.isNoSkinTempDevice()) && !AppUtils.isKeepScreenLightSupported()) {
            weatherRlay.setVisibility(View.GONE);
            pm25Rlay.setVisibility(View.GONE);
        } else if(AppUtils.isTrailDevice()){
                if(AppUtils.isNoWeatherDevice()){
                    pm25Rlay.setVisibility(View.GONE);
                }
        }
        if(AppUtils.isNoUvDevice()) {
            uvRlay.setVisibility(View.GONE);
        }

        if(AppUtils.isNoSkinTempDevice() || AppUtils.isTrailDevice()){
            skinTempRlay.setVisibility(View.GONE);
            uvRlay.setVisibility(View.GONE);
        }
        if(HelaCommonUtil.isTrainingDevice()){
            startTrailRlay.setVisibility(View.VISIBLE);
            trainAnalysisRlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Bit 0 of the run-page mask is forced on each time the page opens, and the six icons toggle
     * bits 1 to 6. So with a cached mask whose bit 0 is clear, the page reports a change as soon
     * as it opens.
     */
    private void setupRunDisplayPage() {
        defaultPageIndex = 0;

        loadPaceConfig();
        navigationBar.setNavTitle(R.string.Txtv_DeviceSetting_MainPage_ItemRunDisplayTitle);
        navigationBar.setRightTextVisible(true);
        navigationBar.setBackVisible(true);
        navigationBar.setNavRightText(R.string.TEXT_SAVE);
        navigationBar.setNavRightTextColor(getResources().getColor(R.color.white));

        LogUtil.debug(logTag,"mUPPaceCfgTemp.mnTrainingDisplayOption is " + paceConfigTemp.runPage);
        paceConfigTemp.runPage |= 0x1;
        ImageView timeItem = (ImageView) pageLayouts.get(6).findViewById(R.id.Imgv_DeviceSetting_RunDisplayPageTimeSelectionIcon);
        bindRunDisplayIcon(timeItem,paceConfigTemp.runPage, 1);

        ImageView AvgPaceItemIcon = (ImageView) pageLayouts.get(6).findViewById(R.id.Imgv_DeviceSetting_RunDisplayPageAvgPaceSelectionIcon);
        bindRunDisplayIcon(AvgPaceItemIcon, paceConfigTemp.runPage, 2);

        ImageView AvgStrideItemIcon = (ImageView) pageLayouts.get(6).findViewById(R.id.Imgv_DeviceSetting_RunDisplayPageAvgStrideSelectionIcon);
        bindRunDisplayIcon(AvgStrideItemIcon, paceConfigTemp.runPage, 3);

        ImageView AvgRateItemIcon = (ImageView) pageLayouts.get(6).findViewById(R.id.Imgv_DeviceSetting_RunDisplayPageAvgRateSelectionIcon);
        bindRunDisplayIcon(AvgRateItemIcon, paceConfigTemp.runPage, 4);

        ImageView AvgHRItemIcon = (ImageView) pageLayouts.get(6).findViewById(R.id.Imgv_DeviceSetting_RunDisplayPageAvgHRSelectionIcon);
        bindRunDisplayIcon(AvgHRItemIcon, paceConfigTemp.runPage, 5);

        ImageView CalItemIcon = (ImageView) pageLayouts.get(6).findViewById(R.id.Imgv_DeviceSetting_RunDisplayPageCalSelectionIcon);
        bindRunDisplayIcon(CalItemIcon, paceConfigTemp.runPage, 6);
    }

    /**
     * Sends the setface request for a face and a one-based slot. Its reply's download URL goes to
     * downloadClockFace.
     */
    private void updateClockFace(int faceId, int faceIndex) {
        if (requestManager != null) {
            String strUserId = SessionState.getInstance().getDeviceInfoContext().clingId;
            String strSoftwareVersion = SessionState.getInstance().getDeviceInfoContext().softwareVersion;
            requestManager.requestClockFace(strUserId, strSoftwareVersion, faceId, faceIndex, mNetworkCallback);
        }
    }

    /**
     * Shows whether the mask bit nValue is set and toggles it on taps made while page 5 is
     * visible. With a mask of 0x15 and bit 0x4, the icon starts selected and one tap gives 0x11.
     */
    private void bindNormalDisplayIcon(final ImageView imageView, final int nCurrentNormalDisplayOption, final int nValue) {
        boolean bSetBit = ((nCurrentNormalDisplayOption & nValue) > 0);
        LogUtil.debug(logTag, "bSetBit is " +bSetBit );
        imageView.setImageResource(bSetBit ? R.drawable.itemselected : R.drawable.itemunselected);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View source) {
                if(pageIndex != 5) return;
                paceConfigTemp.page ^= nValue;
                boolean state = ((paceConfigTemp.page & nValue) > 0);
                ((ImageView) source).setImageResource(state ? R.drawable.itemselected : R.drawable.itemunselected);
            }
        });
    }

    /**
     * Shows the landscape highlight, icon and label for true, and the portrait set otherwise, so
     * exactly one mode looks selected.
     */
    private void setDisplayModeSelection(boolean landscape) {
        ImageView landscapeIcon = (ImageView) pageLayouts.get(3).findViewById(R.id.Imgv_DeviceSetting_DeviceDisplayModePageLandscapeModeSelectBG);
        ImageView landscapIcondisplay = (ImageView) pageLayouts.get(3).findViewById(R.id.Imgv_DeviceSetting_DeviceDisplayModePageLandscapeModeSelectIcon);
        TextView landscapeTxt = (TextView) pageLayouts.get(3).findViewById(R.id.Txtv_DeviceSetting_DeviceDisplayModePageLandscapeModeSelect);
        ImageView portraitIcon = (ImageView) pageLayouts.get(3).findViewById(R.id.Imgv_DeviceSetting_DeviceDisplayModePagePortraitModeSelectBG);
        ImageView portraitIcondisplay = (ImageView)pageLayouts.get(3).findViewById(R.id.Imgv_DeviceSetting_DeviceDisplayModePagePortraitModeSelectIcon);
        TextView portraitTxt = (TextView) pageLayouts.get(3).findViewById(R.id.Txtv_DeviceSetting_DeviceDisplayModePagePortraitModeSelect);

        landscapeIcon.setVisibility(landscape ? View.VISIBLE : View.GONE);
        landscapIcondisplay.setVisibility(landscape ? View.VISIBLE : View.GONE);
        landscapeTxt.setVisibility(landscape ? View.VISIBLE : View.GONE);
        portraitIcon.setVisibility(landscape ? View.GONE : View.VISIBLE);
        portraitIcondisplay.setVisibility(landscape ? View.GONE : View.VISIBLE);
        portraitTxt.setVisibility(landscape ? View.GONE : View.VISIBLE);
    }

    /**
     * Runs the setup for a page number. Since most setups reload their copy from the cache,
     * entering a page again starts from the stored values.
     */
    private void switchToPage(int pageIndex) {
        LogUtil.debug(logTag,"setpage pageindex is "+pageIndex);
        switch (pageIndex) {
            case 0:
                setupMainPage();
                break;
            case 1:
                setupScreenPage();
                break;
            case 2:
                setupDeviceLaunchPage();
                break;
            case 3:
                setupDisplayModePage();
                break;
            case 4:
                setupScreenVibrationPage();
                break;
            case 5:
                setupNormalDisplayPage();
                break;
            case 6:
                setupRunDisplayPage();
                break;
            case 7:
                setupHeartRatePage();
                break;
            case 8:
                setupSkinTempPage();
                break;
            case 9:
                setupSleepPage();
                break;
            case 10:
                setupStepPage();
                break;
            case 11:
                setupVocAlcoholPage();
                break;
            case 12:
                setupIdleAlertPage();
                break;
            case 13:
                setupLanguagePage();
                break;
            case 14:
                setupClockFacePage();
                break;
            case 15:
                setupBloodPressurePage();
                break;
            case 16:
                setupWarnPage();
                break;
            default:
                break;
        }
    }

    /**
     * Shows or hides the transfer overlay on the UI thread and sets clockFaceUpdating. The overlay
     * returns true from its touch listener, taking touches so the page behind it cannot be used,
     * and starts at 0%. The hide animation plays only if the overlay is visible.
     */
    private void showClockFaceUpdating(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final RelativeLayout clockFaceUpdating = (RelativeLayout) findViewById(R.id.rlay_devicesetting_update_clock_face);

                DeviceSettingViewPagerActivity.this.clockFaceUpdating = show;
                if (show) {
                    AnimationHelper.translateTopIn(DeviceSettingViewPagerActivity.this, clockFaceUpdating);
                    clockFaceUpdating.setVisibility(View.VISIBLE);
                    clockFaceUpdating.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            clockFaceUpdating.setFocusable(true);
                            clockFaceUpdating.setFocusableInTouchMode(true);
                            clockFaceUpdating.requestFocus();
                            return true;
                        }
                    });
                    TextView txtPercent = (TextView) findViewById(R.id.Text_Clock_Face_Update_Percentage);

                    txtPercent.setText("0%");

                    ProgressBar progressBar = (ProgressBar) findViewById(R.id.ProgressBar_Clock_Face_Update);
                    if (progressBar != null)
                        progressBar.setProgress(0);
                } else {
                    if (clockFaceUpdating.getVisibility() == View.VISIBLE)
                        AnimationHelper.translateTopOut(DeviceSettingViewPagerActivity.this, clockFaceUpdating);
                    clockFaceUpdating.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Greys out and disables the idle interval, start and end fields when nValue is 0, and
     * restores them for any other value.
     */
    private void setIdleAlertEnabled(final int nValue) {
        TextView titleIdleAlertInterval = (TextView) pageLayouts.get(12).findViewById(R.id.Txtv_DeviceSetting_IdleAlertPage_IdleAlertIntervalTitle);
        TextView numIdleAlertInterval = (TextView) pageLayouts.get(12).findViewById(R.id.Txtv_DeviceSetting_IdleAlertPage_IdleAlertIntervalNum);
        TextView titleIdleStartTime = (TextView) pageLayouts.get(12).findViewById(R.id.Txtv_DeviceSetting_IdleAlertPage_IdleAlertStarttimeTitle);
        TextView numIdleStartTime = (TextView) pageLayouts.get(12).findViewById(R.id.Txtv_DeviceSetting_IdleAlertPage_IdleAlertStarttimeNum);
        TextView titleIdleEndtime = (TextView) pageLayouts.get(12).findViewById(R.id.Txtv_DeviceSetting_IdleAlertPage_IdleAlertEndtimeTitle);
        TextView numIdleEndTime = (TextView) pageLayouts.get(12).findViewById(R.id.Txtv_DeviceSetting_IdleAlertPage_IdleAlertEndtimeNum);
        TextView numIdleEndTime2 = (TextView) pageLayouts.get(12).findViewById(R.id.Txtv_DeviceSetting_IdleAlertPage_IdleAlertEndtimeNum_2);

        if (nValue == 0) {
            LogUtil.debug(logTag, "EnableIndex == 0 is in");
            numIdleAlertInterval.setTextColor(getResources().getColor(R.color.black_overlay));
            numIdleAlertInterval.setBackground(getResources().getDrawable(R.drawable.textview_shape_oval_unfocus));
            numIdleAlertInterval.setEnabled(false);
            LogUtil.debug(logTag,"TxtvIdleAlertIntervalNum.isClickable() is " + numIdleAlertInterval.isClickable());
            numIdleStartTime.setTextColor(getResources().getColor(R.color.black_overlay));
            numIdleStartTime.setBackground(getResources().getDrawable(R.drawable.textview_shape_oval_unfocus));
            numIdleStartTime.setEnabled(false);
            numIdleEndTime.setTextColor(getResources().getColor(R.color.black_overlay));
            numIdleEndTime.setBackground(getResources().getDrawable(R.drawable.textview_shape_oval_unfocus));
            numIdleEndTime.setEnabled(false);
            numIdleEndTime2.setTextColor(getResources().getColor(R.color.black_overlay));
            numIdleEndTime2.setBackground(getResources().getDrawable(R.drawable.textview_shape_oval_unfocus));
            numIdleEndTime2.setEnabled(false);
        } else {
            numIdleAlertInterval.setTextColor(getResources().getColor(R.color.tortavia_font_black));
            numIdleAlertInterval.setBackground(getResources().getDrawable(R.drawable.textview_shape_oval));
            numIdleAlertInterval.setEnabled(true);
            numIdleStartTime.setTextColor(getResources().getColor(R.color.tortavia_font_black));
            numIdleStartTime.setBackground(getResources().getDrawable(R.drawable.textview_shape_oval));
            numIdleStartTime.setEnabled(true);
            numIdleEndTime.setTextColor(getResources().getColor(R.color.tortavia_font_black));
            numIdleEndTime.setBackground(getResources().getDrawable(R.drawable.textview_shape_oval));
            numIdleEndTime.setEnabled(true);
            numIdleEndTime2.setTextColor(getResources().getColor(R.color.tortavia_font_black));
            numIdleEndTime2.setBackground(getResources().getDrawable(R.drawable.textview_shape_oval));
            numIdleEndTime2.setEnabled(true);
        }
    }

    /**
     * Maps a wheel code to its option strings. Interval code 3 has its own list on two device
     * types, and code 15 returns the live hrValueOptions array. An unknown code keeps id at -1 and
     * gets null.
     */
    private String[] getSettingOptions(int settingIndex) {
        Resources resources = getResources();
        int id = -1;

        switch(settingIndex) {
            case 0:
                id = R.array.StringArray_SettingDeviceSetting_HoldInterval;
                break;
            case 1:
                id = R.array.StringArray_SettingDeviceSetting_NormalAutoOfftime;
                break;
            case 2:
                id = R.array.StringArray_SettingDeviceSetting_HeartRateAutoOfftime;
                break;
            case 3:
                if(AppUtils.isGoGpsDevice() || AppUtils.isAuraDevice())
                    id = R.array.StringArray_SettingDeviceSetting_HeartMeasureDay_V2;
                else
                    id = R.array.StringArray_SettingDeviceSetting_HeartMeasureDay;
                break;
            case 4:
                id = R.array.StringArray_SettingDeviceSetting_HeartMeasureNight;
                break;
            case 5:
                id = R.array.StringArray_SettingDeviceSetting_SkinMeasureDay;
                break;
            case 6:
                id = R.array.StringArray_SettingDeviceSetting_SkinMeasureNight;
                break;
            case 7:
                id = R.array.StringArray_SettingDeviceSetting_SleepSensitivity;
                break;
            case 8:
                id = R.array.StringArray_SettingDeviceSetting_StepSensitivity;
                break;
            case 9:
                id = R.array.StringArray_SettingDeviceSetting_VocSampleRate;
                break;
            case 10:
                id = R.array.StringArray_SettingDeviceSetting_AlcoholSensitivity;
                break;
            case 11:
                id = R.array.StringArray_SettingDeviceSetting_WhenInactivefor;
                break;
            case 12:
                id = R.array.StringArray_SettingDeviceSetting_IdleStarttime;
                break;
            case 13:
                id = R.array.StringArray_SettingDeviceSetting_IdleEndtime;
                break;
            case 14:
                id = R.array.StringArray_Setting_Language;
                break;
            case 15:
                return hrValueOptions;
            case 16:
                id = R.array.StringArray_Setting_10000StepsValue;
                break;
            case 17:
                id = R.array.StringArray_Setting_calalarmValue;
                break;
        }

        return id > 0 ? resources.getStringArray(id) : null;
    }

    /**
     * Adds the page layouts in index order. Each position in this list must match the page numbers
     * used by switchToPage and the other page switches.
     */
    private void bindPageLayouts() {
        RelativeLayout mainPage = (RelativeLayout) findViewById(R.id.Rlay_DeviceSetting_MainPage);
        pageLayouts.add(mainPage);

        RelativeLayout screenPage = (RelativeLayout) findViewById(R.id.Rlay_DeviceSetting_ScreenPage);
        pageLayouts.add(screenPage);

        RelativeLayout deviceLaunchPage = (RelativeLayout) findViewById(R.id.Rlay_DeviceSetting_DeviceLaunchPage);
        pageLayouts.add(deviceLaunchPage);

        RelativeLayout deviceDisplayModePage = (RelativeLayout) findViewById(R.id.Rlay_DeviceSetting_DeviceDisplayModePage);
        pageLayouts.add(deviceDisplayModePage);

        RelativeLayout screenVibrationPage = (RelativeLayout) findViewById(R.id.Rlay_DeviceSetting_ScreenVibrationPage);
        pageLayouts.add(screenVibrationPage);

        RelativeLayout normalDisplayPage = (RelativeLayout) findViewById(R.id.Rlay_DeviceSetting_NormalDisplayPage);
        pageLayouts.add(normalDisplayPage);

        RelativeLayout runDisplayPage = (RelativeLayout) findViewById(R.id.Rlay_DeviceSetting_RunDisplayPage);
        pageLayouts.add(runDisplayPage);

        RelativeLayout heartRatePage = (RelativeLayout) findViewById(R.id.Rlay_DeviceSetting_HRPage);
        pageLayouts.add(heartRatePage);

        RelativeLayout skinTempPage = (RelativeLayout) findViewById(R.id.Rlay_DeviceSetting_STPage);
        pageLayouts.add(skinTempPage);

        RelativeLayout sleepPage = (RelativeLayout) findViewById(R.id.Rlay_DeviceSetting_SleepPage);
        pageLayouts.add(sleepPage);

        RelativeLayout stepPage = (RelativeLayout) findViewById(R.id.Rlay_DeviceSetting_StepPage);
        pageLayouts.add(stepPage);

        RelativeLayout vocAlcoholPage = (RelativeLayout) findViewById(R.id.Rlay_DeviceSetting_VOCAlcoholPage);
        pageLayouts.add(vocAlcoholPage);

        RelativeLayout idleAlertPage = (RelativeLayout) findViewById(R.id.Rlay_DeviceSetting_IdleAlertPage);
        pageLayouts.add(idleAlertPage);

        RelativeLayout languagePage = (RelativeLayout) findViewById(R.id.Rlay_DeviceSetting_DeviceLanguagePage);
        pageLayouts.add(languagePage);

        RelativeLayout clockfacePage = (RelativeLayout) findViewById(R.id.Rlay_DeviceSetting_ClockFacePage);
        pageLayouts.add(clockfacePage);

        RelativeLayout bloodpressurePage = (RelativeLayout) findViewById(R.id.Rlay_DeviceSetting_BloodPressurePage);
        pageLayouts.add(bloodpressurePage);

        RelativeLayout warnSettingPage = (RelativeLayout) findViewById(R.id.Rlay_DeviceSetting_WarnPage);
        pageLayouts.add(warnSettingPage);
    }

    /**
     * Called when a slide ends, to hide the page that was left.
     */
    @Override
    protected void onSlideAnimationDone(View pageView){
        LogUtil.debug(logTag, "SlideAnimationDone is in ");
        pageView.setVisibility(View.GONE);
    }

    /**
     * Back is ignored during a clock-face transfer. The main page passes it to the base class. Any
     * other page returns at once when unchanged; otherwise a non-cancelable dialog offers to save
     * or discard.
     */
    @Override
    protected void handleBack(){
        if (!clockFaceUpdating) {
            if (pageIndex != 0) {
                if(!hasUnsavedChanges()) {
                    int prevPageIndex = pageIndex;
                    pageIndex = defaultPageIndex;

                    switchPage(prevPageIndex, pageIndex);
                    switchToPage(pageIndex);

                    savedDeviceConfig = null;
                    deviceConfigTemp = null;
                    alarmConfig = null;
                    alarmConfigTemp = null;
                } else {
                    AlertDialog.Builder builderUnsaveWarning = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                    LayoutInflater layoutinflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View viewUnsaveWarning = layoutinflate.inflate(R.layout.view_unsavewarning_pop, null);
                    final AlertDialog alertDialogUnsaveWarning = builderUnsaveWarning.create();
                    alertDialogUnsaveWarning.setView(viewUnsaveWarning, 0, 0, 0, 0);
                    alertDialogUnsaveWarning.setCancelable(false);
                    alertDialogUnsaveWarning.show();

                    TextView saveButton = (TextView) viewUnsaveWarning.findViewById(R.id.Txtv_UnsaveWarningPop_SaveIt);
                    TextView discardButton = (TextView) viewUnsaveWarning.findViewById(R.id.Txtv_UnsaveWarningPop_Discard);

                    saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View source) {
                            alertDialogUnsaveWarning.dismiss();

                            // Saving does not change pages here.
                            saveCurrentPage();
                        }
                    });
                    discardButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View source) {
                            // Discarding returns to the default page and drops the device and
                            // alarm copies, the same steps as leaving an unchanged page.
                            alertDialogUnsaveWarning.dismiss();

                            int prevPageIndex = pageIndex;
                            pageIndex = defaultPageIndex;

                            DeviceSettingViewPagerActivity.this.switchPage(prevPageIndex, pageIndex);
                            switchToPage(pageIndex);

                            savedDeviceConfig = null;
                            deviceConfigTemp = null;
                            alarmConfig = null;
                            alarmConfigTemp = null;
                        }
                    });
                    navigationBar.setBackVisible(true);
                }
            } else
                super.handleBack();
        }
    }

    @Override
    protected void onBleServiceConnected2() {
    }

    /**
     * Uses the activity's own navigation bar and gives its title the black font color.
     */
    @Override
    protected void findNavigationBar() {
        navigationBar = (NavigationBarView) findViewById(R.id.Nbar_DeviceSetting_Navigationbar);
        navigationBar.setNavTitleTxtColor(getResources().getColor(R.color.tortavia_font_black));
    }

    /**
     * Sets the activity layout, which all findViewById calls in this class search.
     */
    @Override
    protected void rebindServices() {
        setContentView(R.layout.activity_devicesetting);
    }

    /**
     * Saves the current page before the base class builds its filter.
     */
    @Override
    protected void buildActionFilter() {
        saveCurrentPage();
        super.buildActionFilter();
    }

    /**
     * The page layouts must be collected before setupMainPage, since every setup reads pageLayouts
     * by index. Only page 0 is made visible at first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.trace(logTag);

        bindPageLayouts();

        bindOnResume = true;
        pageIndex = 0;
        pageLayouts.get(0).setVisibility(View.VISIBLE);

        setupMainPage();
        alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

        clockFaceRecycler = (RecyclerView)pageLayouts.get(14).findViewById(R.id.Rclv_DeviceSetting_ClockFacePage_ClockFaceList);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        clockFaceRecycler.setLayoutManager(gridLayoutManager);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // The list is fetched when it holds at most one face, which includes the empty list on
        // first start.
        if(clockFaces != null && clockFaces.size() <= 1) fetchClockFaceList();
    }

    /**
     * One face from the list reply: its id, the download count shown in the grid, and the preview
     * URL.
     */
    public class ClockFaceItem{
        public int faceId;
        public int downloadCount;
        public String url;
        public ClockFaceItem(Map<String,Object> map){
            faceId = HelaCommonUtil.getInt(map,"faceid");
            downloadCount = HelaCommonUtil.getInt(map,"count");
            url = HelaCommonUtil.getString(map,"url");
        }
    }

    /**
     * Grid adapter over the activity's clockFaces list. Item ids are positions, declared stable.
     */
    public class ClockFaceAdapter extends RecyclerView.Adapter<ClockFaceAdapter.ClockFaceViewHolder> {
        private ItemClickListener itemClickListener;
        private ArrayList<ClockFaceItem> clockFaces = null;
        private Context context;
        private NetworkCallback networkCallback;
        private ClingNetWorkService networkService;
        private ImageLoader imageLoader;

        public ClockFaceAdapter(Context contxt, NetworkCallback nwCallback, ArrayList<ClockFaceItem> faces) {
            clockFaces = faces;
            context = contxt;
            networkCallback = nwCallback;
            // The context must be a HelaBaseActivity, whose network service feeds the ImageLoader.
            networkService = ((HelaBaseActivity) context).getNetworkService();
            if(imageLoader == null) {
                imageLoader = new ImageLoader(networkService);
            }

            setHasStableIds(true);
        }

        /**
         * The click handler is attached only if a listener is set when the holder is created. It
         * reports the holder's current adapter position.
         */
        public ClockFaceViewHolder newViewHolder(ViewGroup parent, int viewType) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_clockface_unit, parent, false);
            final ClockFaceViewHolder holder = new ClockFaceViewHolder(layoutView);
            if (itemClickListener != null) {
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(holder.rootView, holder.getAdapterPosition());
                    }
                });
            }
            return holder;
        }

        /**
         * Data is bound when a holder is attached to the window rather than in onBindViewHolder,
         * so the item comes from the holder's adapter position at that moment.
         */
        public void attachHolder(ClockFaceViewHolder holder){
            super.onViewAttachedToWindow(holder);
            final ClockFaceItem data = clockFaces.get(holder.getAdapterPosition());
            holder.bindClockFace(data);
        }

        public void bindHolder(ClockFaceViewHolder viewHolder, int position) {
        }

        public void setItemClickListener(ItemClickListener listener) {
            this.itemClickListener = listener;
        }

        @Override
        public int getItemCount() {
            // A null or empty list both count as zero items.
            if(clockFaces != null && clockFaces.size() > 0) {
                return clockFaces.size();
            } else {
                return 0;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(ClockFaceViewHolder holder, int position) {
            bindHolder(holder,position);
        }

        @Override
        public ClockFaceViewHolder onCreateViewHolder(ViewGroup paret, int viewType) {
            return newViewHolder(paret, viewType);
        }

        @Override
        public void onViewAttachedToWindow(ClockFaceViewHolder holder) {
            attachHolder(holder);
        }

        public class ClockFaceViewHolder extends RecyclerView.ViewHolder{
            View rootView;
            public TextView downloadCountText;
            public RecyclingImageView iconView;

            public ClockFaceViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                downloadCountText = (TextView) itemView.findViewById(R.id.Txtv_ClockFaceUnit_ClockFaceDownLoadNum);
                iconView = (RecyclingImageView) itemView.findViewById(R.id.Imgv_ClockFaceUnit_ClockFaceIcon);
            }

            /**
             * Shows the download count followed by the frequency unit, and loads the icon only
             * when the face has a URL.
             */
            public void bindClockFace(ClockFaceItem item){
                String strDownloadCount = String.format("%d%s",item.downloadCount,context.getString(R.string.TEXT_Unit_Frequency));
                downloadCountText.setText(strDownloadCount);
                if(item.url!=null)
                    imageLoader.loadImage(iconView,item.url,networkCallback,false,false);
            }
        }
    }

    /**
     * Reports a grid tap with the tapped view and its adapter position.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Limits the EditText to maxBytes bytes and keeps paceConfigTemp.name equal to the field's
     * text.
     */
    public class MaxBytesTextWatcher implements TextWatcher {
        private int maxBytes = 0;
        private EditText editText = null;
        private String lastText = null;
        private boolean overflowed = false;

        public MaxBytesTextWatcher(int maxBytes, EditText editText) {
            this.maxBytes = maxBytes;
            this.editText = editText;
        }

        @Override
        public void afterTextChanged(Editable paramEditable) {
            // Each finished change copies the text into the pace copy, so Save sends the name as
            // typed.
            paceConfigTemp.name = paramEditable.toString();
        }

        @Override
        public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
            // Records the text before each change so an edit that goes over the limit can be
            // undone.
            lastText = paramCharSequence.toString();
        }

        @Override
        public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
            // getBytes() uses the default encoding. With a limit of 16, sixteen ASCII letters fit
            // and a seventeenth is rejected.
            int length = editText.getText().toString().getBytes().length ;
            LogUtil.debug(logTag, "nLength is " + length);
            if(length > maxBytes){
                // restore the previous text and keep the cursor at the end
                overflowed = true;
                // setText runs this watcher again for the restored text, which is within the
                // limit, so it is not rejected again.
                editText.setText(lastText);
                Selection.setSelection(editText.getText(), editText.getText().length());
                showToast(R.string.Text_DeviceSetting_DeviceLaunchPageTextOverflowWarning);
                // The keyboard is hidden after the overflow toast.
                InputMethodManager imm= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }
}
