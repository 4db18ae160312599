/*
 * Shows a connected peripheral's details in a panel inflated from a layout: the constructor looks
 * up the text and row views once, and setViewContent later fills them from a device info object,
 * writing "N/A" wherever a value is missing. A newer version held in the session's user profile
 * reveals a clickable row whose taps go to the registered OnNewVersionClickListener. A separate
 * row of debug counters is shown or hidden on each non-null fill.
 */
package com.solravio.hela.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.LogUtil;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.util.SessionState;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DeviceInfoDetailView extends HelaBaseView {
    private static final String logTag = "DeviceInfoDetailView";

    private View contentView = null;

    private TextView currentVersionText = null;

    private TextView newVersionText = null;

    private TextView modelNumText = null;

    private TextView serialNumText = null;

    private TextView touchPanelText = null;

    private TextView activateTimeText = null;

    private View newVersionBadge = null;

    private View newVersionRow = null;

    private View touchPanelRow;

    private View debugInfoRow = null;

    private TextView batteryText;

    private TextView rebootText;
    private TextView memoryText;
    private TextView fileAvailableText;
    private TextView simulationText;


    /**
     * Read at click time, so it may be set or replaced after construction; while it is null, taps
     * on the new-version row do nothing.
     */
    private OnNewVersionClickListener listener = null;

    public interface OnNewVersionClickListener {
        public void onNewVersionClicked();
    }

    public DeviceInfoDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LogUtil.trace(logTag);

        // With a null root the layout's own root view is returned rather than attached, so the
        // addView call below is what places it inside this layout.
        contentView = LayoutInflater.from(context).inflate(
                R.layout.view_connectclingdeviceinfopack, null, true);

        this.addView(contentView);

        currentVersionText = (TextView) contentView
                .findViewById(R.id.Txtv_ConnectClingDeviceInfoNew_CurrentVersionNum);

        newVersionText = (TextView) contentView
                .findViewById(R.id.Txtv_ConnectClingDeviceInfoNew_NewVersionNum);

        modelNumText = (TextView) contentView
                .findViewById(R.id.Txtv_ConnectClingDeviceInfoNew_DeviceModelNum);

        serialNumText = (TextView) contentView
                .findViewById(R.id.Txtv_ConnectClingDeviceInfoNew_SerialNum);

        touchPanelText = (TextView) contentView
                .findViewById(R.id.Txtv_ConnectClingDeviceInfoNew_TouchPanelNum);

        activateTimeText = (TextView) contentView
                .findViewById(R.id.Txtv_ConnectClingDeviceInfoNew_ActivateTimeNum);

        touchPanelRow = contentView.findViewById(R.id.Rlay_ConnectClingDeviceInfoNew_TouchPanelVersion);    

        newVersionRow = contentView
                .findViewById(R.id.Rlay_ConnectClingDeviceInfoNew_NewVersion);

        newVersionBadge = contentView
                .findViewById(R.id.Txtv_ConnectClingDeviceInfoNew_NewVersionTitleRed);

        debugInfoRow = contentView.findViewById(R.id.Rlay_Device_Info_Detail_Debug_Info);
        batteryText = contentView.findViewById(R.id.Txtv_ConnectClingDeviceInfoNew_BatteryNum);
        rebootText = contentView.findViewById(R.id.Txtv_ConnectClingDeviceInfoNew_RebootNum);
        memoryText = contentView.findViewById(R.id.Txtv_ConnectClingDeviceInfoNew_MemoryNum);
        fileAvailableText = contentView.findViewById(R.id.Txtv_ConnectClingDeviceInfoNew_FileAvailableNum);
        simulationText = contentView.findViewById(R.id.Txtv_ConnectClingDeviceInfoNew_SimulationNum);
        
        // setViewContent hides this row unless a newer version is found, so after a fill, taps
        // only arrive while a newer version is being offered.
        newVersionRow.setOnClickListener(new OnClickListener() {// 点击新版本布局时通知监听器

                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onNewVersionClicked();
                        }
                    }
                });
    }

    /**
     * GONE rather than INVISIBLE, so a hidden touch panel row leaves no blank space in the layout.
     */
    public void setTouchPanelRowVisible(boolean visible) {
        touchPanelRow.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setListener(OnNewVersionClickListener listener) {
        this.listener = listener;
    }

    /**
     * Fills every field from info; a null info returns at once and leaves whatever the previous
     * call wrote on screen.
     */
    public void setViewContent(PERIPHERAL_DEVICE_INFO_CONTEXT info) {
        if (info == null) {
            return;
        }

        if (info.modelNumber != null) {
            modelNumText.setText(info.modelNumber);
        } else {
            modelNumText.setText("N/A");
        }

        // Hidden first so a row shown by an earlier call does not stay visible; it is only
        // reopened below when the version comparison succeeds.
        newVersionRow.setVisibility(View.GONE);

        // 设置当前版本信息
        if (info.softwareVersion != null) {
            currentVersionText.setText(info.softwareVersion);

            newVersionBadge.setVisibility(View.GONE);

            // Without a profile version there is nothing to compare, so the new-version text falls
            // back to "N/A" and the row stays hidden.
            if (SessionState.getInstance().userProfile != null
                    && SessionState.getInstance().userProfile.version != null) {

                newVersionText.setText(SessionState.getInstance().userProfile.version);

                // The comparison reads the info argument's software version.
                // The row and badge appear only when compareVersion returns a positive value.
                if (info.softwareVersion != null
                        && HelaCommonUtil.compareVersion(
                                SessionState.getInstance().userProfile.version, info.softwareVersion) > 0) {
                    newVersionRow.setVisibility(View.VISIBLE);
                    newVersionBadge.setVisibility(View.VISIBLE);
                }

            } else {
                newVersionText.setText("N/A");
            }

        } else {
            currentVersionText.setText("N/A");
        }

        // 设置sn号
        if (info.clingId != null) {

            String str = null;

            // Ids longer than 20 characters are cut to their first 19; for example a 24-character
            // id shows only characters 0 to 18.
            if (info.clingId.length() > 20) {
                str = info.clingId.substring(0, 19);
            } else {
                str = info.clingId;
            }

            serialNumText.setText(str);
        } else {
            serialNumText.setText("N/A");
        }

        if (info.touchVersion != null) {
            touchPanelText.setText(info.touchVersion);
        } else {
            touchPanelText.setText("N/A");
        }

        // 激活时间
        if (info.bondEpoch > 0) {
            // A zero or negative bondEpoch falls to "N/A"; otherwise the value is rendered through
            // DateFormatUtil with a fixed US-locale pattern, so the output does not follow the
            // device language.
            final SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.US);

            activateTimeText.setText(DateFormatUtil.formatTimestamp(
                    info.bondEpoch, formatter));

        } else {
            activateTimeText.setText("N/A");
        }

        // The debug row's visibility is set again on every fill, following whatever
        // HelaCommonUtil.isEnabledStub returns at that moment.
        if (HelaCommonUtil.isEnabledStub()){
            debugInfoRow.setVisibility(VISIBLE);
            // The doubled percent sign prints a literal one, so a battery level of 85 shows as
            // "85%".
            batteryText.setText(String.format("%d%%", info.batteryLevel));
            rebootText.setText(String.format("%d", info.resetCount));
            memoryText.setText(String.format("%d", info.memoryAvailable));
            fileAvailableText.setText(String.format("%d", info.fileAvailable));
            // The simulation value is not read from info; it always shows "N/A".
            simulationText.setText("N/A");
        } else {
            debugInfoRow.setVisibility(GONE);
        }
    }
}
