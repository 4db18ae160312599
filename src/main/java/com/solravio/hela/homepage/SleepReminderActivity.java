/*
 * Lets the user view and edit a sleep reminder held in the session's cached member profile (a
 * bedtime, a wake-up time, two lead-time values and an enable bit) and send it to the server.
 * onResume takes the cached PaceConfig object and snapshots its fields. refreshUi paints the
 * times, the computed sleep length and the enabled styling. The two round bars open a time-picker
 * popup whose OK button writes into that same object. Saving posts the object's map to the profile
 * edit endpoint; a 200 reply triggers a profile fetch, and that reply pushes the profile to the
 * communicator service, repaints and closes the page, while discarding copies the snapshot back.
 */
package com.solravio.hela.homepage;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solravio.hela.R;
import com.solravio.hela.baseview.HelaSwitchButton;
import com.solravio.hela.baseview.NavigationBarView;
import com.solravio.hela.baseview.RoundProgressBar;
import com.solravio.hela.util.DayDataDownloader.ImageBlur;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.baseactivity.HelaContentCacheActivity;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.util.SessionState;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Sleep reminder activity.
 */
public class SleepReminderActivity extends HelaContentCacheActivity
{
    private static final String TAG = "SleepReminderActivity";

    private HelaSwitchButton disableAlarmSwitch;
    private TextView sleepTotalTitle;
    private TextView sleepTotalValue;
    private RoundProgressBar sleepProgressBar;
    private RoundProgressBar wakeUpProgressBar;
    private TextView sleepTimeValue;
    private TextView sleepTimeLeadingValue;
    private TextView wakeUpTimeValue;
    private TextView wakeUpLeadingValue;
    private ImageView navWeekdayIcon;
    private RelativeLayout clockAlarmLayout;
    private ImageView sleepTimeIcon;
    private ImageView wakeUpTimeIcon;
    private TextView disableAlarmTitle;
    private TextView clockAlarmTimeText;
    private TimePicker timePicker;
    /**
     * Recreated on each showTimePicker call, which also checks it so that a second popup is not
     * stacked on one already showing.
     */
    private PopupWindow timePickerPopup;

    /**
     * Snapshot of reminderData taken in onResume, used by onDiscard to undo unsaved edits.
     */
    private int savedSleepHour;
    private int savedSleepMinute;
    private int savedWakeUpHour;
    private int savedWakeUpMinute;
    private int savedFlags;
    private boolean savedDisableAlarm;
    /**
     * Same object as the cached member's paceConfig, not a copy, so every edit here changes the
     * session cache at once; onDiscard undoes that by copying the saved fields back. Null until
     * onResume finds a cached member.
     */
    private MemberDetail.PaceConfig reminderData;

    // 0 = editing sleep time, 1 = editing wake-up time
    private int editingTarget = -1;

    /**
     * Copies the picker's hour and minute into the begin or end fields chosen by editingTarget;
     * with -1 nothing is written but the views are still repainted. Closing through
     * setPopupShown(false) also marks the content changed.
     */
    private View.OnClickListener timePickerOkListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (editingTarget == 0)
            {
                reminderData.sleepHourBegin = timePicker.getCurrentHour();
                reminderData.sleepMinBegin = timePicker.getCurrentMinute();
            }
            else if (editingTarget == 1)
            {
                reminderData.sleepHourEnd = timePicker.getCurrentHour();
                reminderData.sleepMinEnd = timePicker.getCurrentMinute();
            }
            updateTimeViews(reminderData.sleepHourBegin, reminderData.sleepMinBegin, reminderData.sleepHourEnd, reminderData.sleepMinEnd, reminderData.paceFirstSetting, reminderData.paceSecondSetting);
            setPopupShown(false);
            timePickerPopup.dismiss();
        }
    };

    /**
     * Shows both times as zero-padded HH:MM, the sleep length between them and the two lead-time
     * labels.
     */
    private void updateTimeViews(int sleepHour, int sleepMinute, int wakeUpHour, int wakeUpMinute, int sleepLeading, int wakeUpLeading)
    {
        String hourString = String.format(Locale.US, "%02d", sleepHour);
        String minuteString = String.format(Locale.US, "%02d", sleepMinute);
        sleepTimeValue.setText(hourString + ":" + minuteString);

        hourString = String.format(Locale.US, "%02d", wakeUpHour);
        minuteString = String.format(Locale.US, "%02d", wakeUpMinute);
        wakeUpTimeValue.setText(hourString + ":" + minuteString);

        // Sleep duration, wrapping over midnight
        int hours;
        int minutes;
        // Hours first assume the wake-up hour falls on the next day whenever it is not later than
        // the bedtime hour; the minute step then borrows an hour when the wake-up minute is not
        // later. Example 23:30 to 07:00: hours 24-23+7=8, minutes 60-30+0=30 and hours drop to 7,
        // giving 7h30.
        if (sleepHour >= wakeUpHour)
        {
            hours = 24 - sleepHour + wakeUpHour;
        }
        else
        {
            hours = wakeUpHour - sleepHour;
        }

        if (sleepMinute >= wakeUpMinute)
        {
            minutes = 60 - sleepMinute + wakeUpMinute;
            hours--;
        }
        else
        {
            minutes = wakeUpMinute - sleepMinute;
        }

        // A borrow of exactly 60 minutes is folded back into the hour. Example 22:00 to 22:00:
        // hours 24, minutes 60 and hours 23, then 0 minutes and 24 hours, so equal times show a
        // full day.
        if (minutes == 60)
        {
            minutes = 0;
            hours++;
        }

        // Trims a lap that only the midnight rule added: 22:15 to 22:45 gives hours 24 and minutes
        // 30, reduced here to 0h30. A whole 24h with 0 minutes is kept as is.
        if (hours >= 24 && minutes > 0)
        {
            hours = hours % 24;
        }

        // Sleep length in seconds, so 7h30 becomes 27000, handed to the shared formatter with type
        // 2.
        long sleepSeconds = (hours * 3600) + (minutes * 60);
        sleepTotalValue.setText(HelaCommonUtil.buildStyledText(HelaCommonUtil.formatValueByType(2, sleepSeconds), 12, 0xffffffff));

        sleepTimeLeadingValue.setText(getLeadTimeText(sleepLeading));
        wakeUpLeadingValue.setText(getLeadTimeText(wakeUpLeading));
    }

    // Bit 7 of weekChoice marks the reminder as enabled
    private void updateEnabledFlag(boolean reminderEnabled)
    {
        if (reminderEnabled)
        {
            // Sets only bit 7 (0x80) and keeps the other bits; for example 0x1F becomes 0x9F, and
            // clearing turns it back into 0x1F.
            reminderData.weekChoice |= (0x01 << 7);
        }
        else
        {
            reminderData.weekChoice &= ~(0x01 << 7);
        }
    }

    /**
     * Maps a lead time in minutes to the resource array entry at minutes/5, so the range 0..30
     * needs at least seven entries; 15 picks index 3 and 7 rounds down to index 1. Values outside
     * 0..30 give null.
     */
    private String getLeadTimeText(int minutes)
    {
        String[] leadingValues = getResources().getStringArray(R.array.StringArray_SleepReminderWeekday_leadtime);
        if (minutes < 0 || minutes > 30)
        {
            return null;
        }
        return leadingValues[minutes / 5];
    }

    /**
     * Switches the page between active and greyed styling, and makes the two time bars and the
     * weekday row clickable only when enabled, so a disabled reminder's times cannot be edited.
     * The switch state is set as well, keeping it in step when this is called from refreshUi.
     */
    private void applyEnabledState(boolean reminderEnabled)
    {
        disableAlarmSwitch.setSwitchState(reminderEnabled);
        sleepProgressBar.setClickable(reminderEnabled);
        wakeUpProgressBar.setClickable(reminderEnabled);
        clockAlarmLayout.setClickable(reminderEnabled);

        if (!reminderEnabled)
        {
            sleepProgressBar.setCricleColor(getResources().getColor(R.color.tortavia_bg_lightgrey));
            sleepProgressBar.setBackgroundResource(0);
            wakeUpProgressBar.setCricleColor(getResources().getColor(R.color.tortavia_bg_lightgrey));
            wakeUpProgressBar.setBackgroundResource(0);

            disableAlarmTitle.setTextColor(getResources().getColor(R.color.black_overlay));
            clockAlarmTimeText.setTextColor(getResources().getColor(R.color.black_overlay));
            sleepTotalValue.setTextColor(getResources().getColor(R.color.black_overlay));
            sleepTotalTitle.setTextColor(getResources().getColor(R.color.black_overlay));
            sleepTimeValue.setTextColor(getResources().getColor(R.color.black_overlay));
            wakeUpTimeValue.setTextColor(getResources().getColor(R.color.black_overlay));
            sleepTimeLeadingValue.setTextColor(getResources().getColor(R.color.black_overlay));
            wakeUpLeadingValue.setTextColor(getResources().getColor(R.color.black_overlay));

            navWeekdayIcon.setVisibility(View.GONE);
            sleepTimeIcon.setImageResource(R.drawable.sleepreminder_sleep_grayicon_3x);
            wakeUpTimeIcon.setImageResource(R.drawable.sleepreminder_wakeup_grayicon_3x);
        }
        else
        {
            sleepProgressBar.setCricleColor(getResources().getColor(R.color.tortavia_main2_sportItem_sleep));
            sleepProgressBar.setBackgroundResource(R.drawable.round_image_whitebg_sleepreminder);
            wakeUpProgressBar.setCricleColor(getResources().getColor(R.color.tortavia_healthchallenge_active_histogramendcolor));
            wakeUpProgressBar.setBackgroundResource(R.drawable.round_image_whitebg_sleepreminder);

            disableAlarmTitle.setTextColor(getResources().getColor(R.color.tortavia_font_black));
            clockAlarmTimeText.setTextColor(getResources().getColor(R.color.tortavia_font_black));
            sleepTotalValue.setTextColor(getResources().getColor(R.color.tortavia_main2_sportItem_sleep));
            sleepTotalTitle.setTextColor(getResources().getColor(R.color.tortavia_main2_sportItem_sleep));
            sleepTimeValue.setTextColor(getResources().getColor(R.color.black));
            wakeUpTimeValue.setTextColor(getResources().getColor(R.color.black));
            sleepTimeLeadingValue.setTextColor(getResources().getColor(R.color.tortavia_sleepreminder_leadingcolor));
            wakeUpLeadingValue.setTextColor(getResources().getColor(R.color.tortavia_sleepreminder_leadingcolor));

            navWeekdayIcon.setVisibility(View.VISIBLE);
            sleepTimeIcon.setImageResource(R.drawable.sleepreminder_sleep_icon_3x);
            wakeUpTimeIcon.setImageResource(R.drawable.sleepreminder_wakeup_icon_3x);
        }
    }

    /**
     * Shows or hides a blurred still of the current screen behind the popup and locks the
     * navigation, the weekday row and the switch while it is open. The screen is captured here,
     * before showTimePicker shows the popup, so the popup itself is not in the still. Content is
     * marked unchanged while open and changed when closed.
     */
    private void setPopupShown(boolean visible)
    {
        ImageView dim = (ImageView) findViewById(R.id.Imgv_sleepreminder_blurBg);
        if (visible)
        {
            Bitmap screenBitmap = HelaCommonUtil.captureScreen(this);
            Bitmap blurredBitmap = ImageBlur.blur(this, screenBitmap, 25);
            dim.setImageBitmap(blurredBitmap);
            dim.setVisibility(View.VISIBLE);
        }
        else
        {
            dim.setVisibility(View.GONE);
        }

        clockAlarmLayout.setEnabled(!visible);
        navigationBar.setBackClickable(!visible);
        navigationBar.setNavRightTextEnable(!visible);
        disableAlarmSwitch.setEnabled(!visible);
        setContentChanged(!visible);
    }

    /**
     * Binds the views from the page layout, which must already be set, and wires the switch, the
     * two time bars and the weekday row.
     */
    private void createTipPostedFilter()
    {
        disableAlarmSwitch = (HelaSwitchButton) findViewById(R.id.Switch_sleepreminder_DisableAlarm);
        sleepTotalTitle = (TextView) findViewById(R.id.Txtv_sleepreminder_SleeptotalTitle);
        sleepTotalValue = (TextView) findViewById(R.id.Txtv_sleepreminder_SleeptotalNum);
        sleepProgressBar = (RoundProgressBar) findViewById(R.id.Pbar_sleepreminder_sleeptime_Progressbar);
        wakeUpProgressBar = (RoundProgressBar) findViewById(R.id.Pbar_sleepreminder_wakeuptime_Progressbar);
        sleepTimeValue = (TextView) findViewById(R.id.txtv_sleepreminder_sleeptime_value);
        sleepTimeLeadingValue = (TextView) findViewById(R.id.txtv_sleepreminder_sleeptime_leadingvalue);
        wakeUpTimeValue = (TextView) findViewById(R.id.txtv_sleepreminder_wakeuptime_value);
        wakeUpLeadingValue = (TextView) findViewById(R.id.txtv_sleepreminder_wakeuptime_leadingvalue);
        navWeekdayIcon = (ImageView) findViewById(R.id.imgv_sleepreminder_navWeekday);
        clockAlarmLayout = (RelativeLayout) findViewById(R.id.RLayout_sleepreminder_ClockAlarm);
        sleepTimeIcon = (ImageView) findViewById(R.id.imgv_sleepreminder_sleeptime_icon);
        wakeUpTimeIcon = (ImageView) findViewById(R.id.imgv_sleepreminder_wakeuptime_icon);
        disableAlarmTitle = (TextView) findViewById(R.id.txtv_sleepreminder_DisableAlarmTitle);
        clockAlarmTimeText = (TextView) findViewById(R.id.Text_sleepreminder_ClockAlarmTime_Setting);

        disableAlarmSwitch.setOnChangeListener(new HelaSwitchButton.OnSwitchChangeListener()
        {
            @Override
            public void onSwitchChanged(HelaSwitchButton switchButton, boolean isChecked)
            {
                // Keeps weekChoiceFlag and bit 7 of weekChoice in step, since refreshUi and
                // onDiscard read the flag while the enable bit lives in weekChoice.
                applyEnabledState(isChecked);
                reminderData.weekChoiceFlag = isChecked;
                updateEnabledFlag(isChecked);
                setContentChanged(true);
            }
        });

        sleepProgressBar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Must be set before showTimePicker, which reads it to preset the picker and
                // choose the anchor view; the OK listener reads it again to choose which fields to
                // write.
                editingTarget = 0;
                showTimePicker();
            }
        });

        wakeUpProgressBar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                editingTarget = 1;
                showTimePicker();
            }
        });

        clockAlarmLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Marks the content changed on leaving for the weekday page.
                openPage(SleepReminderWeekdayActivity.class);
                setContentChanged(true);
            }
        });
    }

    private void refreshUi()
    {
        // Posted with runOnUiThread so the network callback can call it too; it reads
        // reminderData, which must be set by then.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                applyEnabledState(reminderData.weekChoiceFlag);
                updateTimeViews(reminderData.sleepHourBegin, reminderData.sleepMinBegin, reminderData.sleepHourEnd, reminderData.sleepMinEnd, reminderData.paceFirstSetting, reminderData.paceSecondSetting);
            }
        });
    }

    private void showTimePicker()
    {
        // Does nothing while a popup is already showing; otherwise builds a fresh PopupWindow and
        // picker each time, so the picker always starts from the current reminderData values.
        if (timePickerPopup == null || !timePickerPopup.isShowing())
        {
            setPopupShown(true);
            View pickerView = LayoutInflater.from(this).inflate(R.layout.view_sleepreminder_setsleeptime_poptimepicker, null);
            timePickerPopup = new PopupWindow(pickerView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Sizes the popup as 300 by 230 density-independent pixels; at density 2.0 that is 600
            // by 460 pixels.
            float scale = metrics.density;
            int width = (int) (300.0f * scale);
            timePickerPopup.setHeight((int) (230.0f * scale));
            timePickerPopup.setWidth(width);
            timePickerPopup.setAnimationStyle(R.style.ActionSheetDialogAnimation);
            timePickerPopup.setFocusable(false);
            timePickerPopup.setOutsideTouchable(false);
            timePickerPopup.update();

            timePicker = (TimePicker) pickerView.findViewById(R.id.timePicker_sleepreminder_settimeValue);
            // Keeps the picker's child fields from taking focus and shows hours in 24-hour mode.
            timePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            timePicker.setIs24HourView(true);

            // Presets the picker from the fields being edited and anchors the popup to that bar,
            // with gravity value 80 and a y offset of 20.
            if (editingTarget == 0)
            {
                timePicker.setCurrentHour(reminderData.sleepHourBegin);
                timePicker.setCurrentMinute(reminderData.sleepMinBegin);
                timePickerPopup.showAtLocation(sleepProgressBar, 80, 0, 20);
            }
            else if (editingTarget == 1)
            {
                timePicker.setCurrentHour(reminderData.sleepHourEnd);
                timePicker.setCurrentMinute(reminderData.sleepMinEnd);
                timePickerPopup.showAtLocation(wakeUpProgressBar, 80, 0, 20);
            }

            TextView okButton = (TextView) pickerView.findViewById(R.id.txtv_sleepreminder_timepickerOK);
            okButton.setOnClickListener(timePickerOkListener);

            TextView cancelButton = (TextView) pickerView.findViewById(R.id.txtv_sleepreminder_timepickerCancel);
            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // setPopupShown(false) marks the content changed and the next call clears it
                    // again, so cancelling leaves nothing marked. Nothing needs reverting, because
                    // picker values are written only on OK.
                    setPopupShown(false);
                    setContentChanged(false);
                    timePickerPopup.dismiss();
                }
            });
        }
    }

    private void saveProfile()
    {
        // Shows progress before the request; if requestManager is null nothing is sent. The reply
        // arrives in profileCallback.
        showProgress();
        if (requestManager != null)
        {
            Map<String, Object> profileParams = reminderData.toMap();
            LogUtil.debug(TAG, "edit user profile: " + profileParams.toString());
            requestManager.setUserProfile(profileParams, profileCallback);
        }
    }

    private void requestProfile()
    {
        if (requestManager != null)
        {
            // Shares profileCallback with the save, and that callback tells the two replies apart
            // by request path.
            requestManager.getUserProfile2(profileCallback);
        }
    }

    /**
     * Guards the save against a page resumed without a cached member.
     */
    private void saveIfReady()
    {
        if (reminderData != null)
        {
            saveProfile();
        }
    }

    @Override
    protected void onRefreshRequested()
    {
    }

    /**
     * Serves both the save and the fetch requests; the string, byte and raw HTTP hooks are left
     * empty, and failures go to showError.
     */
    private NetworkCallback profileCallback = new NetworkCallback()
    {
        @Override
        public void onFailure(NetworkRequest result, Object responseObject)
        {
            showError(responseObject);
        }

        @Deprecated
        @Override
        public void onStringResult(NetworkRequest result, String responseString)
        {
        }

        @Override
        public void onBytesResult(NetworkRequest result, Object responseObject)
        {
        }

        @Override
        public boolean onHttpResponse(NetworkRequest result, HttpResponse responseHttp)
        {
            return false;
        }

        @Override
        public boolean onMapResult(NetworkRequest result, HashMap<String, Object> respContents)
        {
            // An edit reply with status_code "200" starts a fetch of the profile; any other code
            // does nothing more, so the page stays open.
            if (result.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit"))
            {
                if (respContents.get("status_code").equals("200"))
                {
                    LogUtil.debug(TAG, "setUserProfile had the response");
                    requestProfile();
                }
            }
            else if (result.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get"))
            {
                LogUtil.debug(TAG, "getUserProfile had the response");
                // A get reply completes the chain: the communicator service, when bound, receives
                // the profile, then the page repaints and closes. Without the service a toast
                // reports the failed device link, but the page still closes.
                if (communicatorService != null)
                {
                    communicatorService.updateUserProfile();
                    communicatorService.setUserProfileDirectly();
                }
                else
                {
                    showToast(R.string.Text_connect_device_failed);
                }
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        refreshUi();
                        closeActivity();
                    }
                });
            }
            // Returns false for both replies and for any other path.
            return false;
        }
    };

    @Override
    protected void findNavigationBar()
    {
        navigationBar = (NavigationBarView) findViewById(R.id.Navbar_sleepreminder_nav);
        navigationBar.setNavTitleTxtColor(getResources().getColor(R.color.tortavia_font_black));
    }

    /**
     * Only sets the page layout, which the findViewById calls in findNavigationBar and
     * createTipPostedFilter rely on.
     */
    @Override
    protected void rebindServices()
    {
        setContentView(R.layout.activity_sleepreminder);
    }

    @Override
    protected void buildActionFilter()
    {
        // Runs the same save as onSave when the base class calls this hook.
        saveIfReady();
    }

    @Override
    protected void onDiscard()
    {
        // Restores the times and the flag from the onResume snapshot, then recomputes bit 7 from
        // the restored flag so the two stay consistent.
        reminderData.sleepHourBegin = savedSleepHour;
        reminderData.sleepMinBegin = savedSleepMinute;
        reminderData.sleepHourEnd = savedWakeUpHour;
        reminderData.sleepMinEnd = savedWakeUpMinute;
        reminderData.weekChoiceFlag = savedDisableAlarm;
        updateEnabledFlag(reminderData.weekChoiceFlag);
    }

    @Override
    protected void onSave()
    {
        saveIfReady();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // navigationBar must already be set once super.onCreate returns, since the next lines use
        // it, and createTipPostedFilter needs the layout to be in place.
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(TAG);
        navigationBar.setNavTitle(R.string.Txtv_sleepreminder_NavTitle);
        navigationBar.setNavRightText(R.string.Text_todayhealthinfomain_RightNav);
        navigationBar.setNavRightTextColor(0xFF000000);
        navigationBar.setNavRightTextEnable(true);
        createTipPostedFilter();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Takes the cached member's PaceConfig by reference on each resume; if no member is
        // cached, the object from an earlier resume is kept.
        MemberDetail cachedUser = SessionState.getInstance().getCachedInfo();
        if (cachedUser != null)
        {
            reminderData = cachedUser.paceConfig;
        }
        if (reminderData != null)
        {
            // Snapshot taken on each resume, so onDiscard reverts to the state at the last
            // resume, not at creation.
            savedSleepHour = reminderData.sleepHourBegin;
            savedSleepMinute = reminderData.sleepMinBegin;
            savedWakeUpHour = reminderData.sleepHourEnd;
            savedWakeUpMinute = reminderData.sleepMinEnd;
            savedFlags = reminderData.weekChoice;
            savedDisableAlarm = reminderData.weekChoiceFlag;
        }
        // Repaints on the UI thread from the object just loaded.
        refreshUi();
    }
}
