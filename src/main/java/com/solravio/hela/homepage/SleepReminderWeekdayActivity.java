/*
 * Holds the sleep reminder screen, where the user picks weekdays and two lead times (bedtime and
 * wake-up) and saves them to the member's profile. loadReminderSettings copies the cached
 * profile's pace settings into fields and views. Tapping a lead-time text sets editingTarget and
 * opens a popup wheel over a blurred screenshot; OK writes the chosen value back to the matching
 * field. Saving folds the weekday mask and the bit-7 flag into reminderInfo, stores the lead times
 * locally and sends the map to the server. requestCallback closes the screen once the follow-up
 * profile fetch answers or any request fails.
 */
package com.solravio.hela.homepage;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.baseview.NavigationBarView;
import com.solravio.hela.baseview.ReminderSelectWeekdayView;
import com.solravio.hela.util.ArrayWheelAdapter;
import com.solravio.hela.util.DayDataDownloader;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.OnWheelScrollListener;
import com.solravio.hela.util.WheelView;
import com.solravio.hela.util.baseactivity.HelaContentCacheActivity;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.SessionState;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class SleepReminderWeekdayActivity extends HelaContentCacheActivity {

    private static final String TAG = SleepReminderWeekdayActivity.class.getSimpleName();
    /**
     * Found in createTipPostedFilter, so every method that touches it must run after that call.
     */
    private ReminderSelectWeekdayView weekdaySelectView;

    /**
     * Selects which lead time the popup edits: 0 for bedtime, 1 for wake-up, -1 until either text
     * is tapped; showLeadTimePopup and leadTimeOkListener both branch on it.
     */
    private int editingTarget = -1;
    private TextView bedTimeText;
    private TextView wakeupTimeText;

    /**
     * Holds multiples of 5 (wheel position times 5), matching leadTimeLabel's 0..30 range, so 15
     * shows the fourth label.
     */
    private int bedLeadIndex = 0;
    private int wakeupLeadIndex = 0;
    /**
     * Weekday bitmask from the weekday view; 0 means no day chosen and blocks both saving and
     * leaving the screen.
     */
    private int selectedWeekdays;
    /**
     * Shared with the cached profile rather than copied, so the edits below change the cached
     * profile in place; stays null when no profile or pace config was cached.
     */
    private MemberDetail.PaceConfig reminderInfo;

    private WheelView leadTimeWheel = null;
    private PopupWindow leadTimePopup;

    /**
     * Called when the profile edit response arrives; it cancels requests tied to requestCallback,
     * which is also the callback later used for the profile fetch.
     */
    private void onProfileEdited() {
        if (requestManager != null) {
            cancelRequest(requestCallback);
        }
    }


    /**
     * Styles the wheel and pre-selects selectItem by text; findIndexOf gives -1 if the label is
     * absent, e.g. a null label for an out-of-range stored index.
     */
    private void setupWheel(WheelView wheel, String[] allItems, String selectItem) {
        wheel.setTextsize(HelaCommonUtil.spToPx(15));
        wheel.setvalueTextsize(HelaCommonUtil.spToPx(15));
        wheel.setVisibleItems(4);
        wheel.setLabelColor(this.getResources().getColor(R.color.tortavia_comment_gray));
        wheel.setLabelSelectColor(this.getResources().getColor(R.color.tortavia_font_black));
        wheel.setItemPading(HelaCommonUtil.spToPx(5));
        ArrayWheelAdapter adapter = new ArrayWheelAdapter(allItems);
        wheel.setAdapter(adapter);

        wheel.setCurrentItem(findIndexOf(allItems, selectItem));
        wheel.setCyclic(true);
    }


    /**
     * Showing the picker blurs a screenshot (radius 25) into the background image and disables the
     * nav buttons and weekday view; hiding reverses this. The content-changed flag is set to the
     * opposite of bVisible, so closing the picker marks the content changed unless a caller clears
     * it afterwards, as Cancel does.
     */
    private void setPickerVisible(boolean bVisible) {
        ImageView imgBlurBg = (ImageView) findViewById(R.id.Imgv_sleepreminderweekday_blurBg);
        if (bVisible) {
            imgBlurBg.setImageBitmap(DayDataDownloader.ImageBlur.blur(SleepReminderWeekdayActivity.this,
                    HelaCommonUtil.captureScreen(this), 25));
        }
        int visibility = bVisible ? View.VISIBLE : View.GONE;
        imgBlurBg.setVisibility(visibility);
        navigationBar.setBackClickable(!bVisible);
        navigationBar.setRightClickable(!bVisible);
        weekdaySelectView.setEnabled(!bVisible);
        weekdaySelectView.setWeekdaysEnabled(!bVisible);

        setContentChanged(!bVisible);
    }


    /**
     * Maps a stored lead value to its label by dividing by 5: 0 gives labels[0], 30 gives
     * labels[6]. Values below 0 or above 30 return null.
     */
    private String leadTimeLabel(int index) {
        String[] labels = getResources().getStringArray(R.array.StringArray_SleepReminderWeekday_leadtime);
        // one label per step of 5
        if (index >= 0 && index <= 30) {
            return labels[index / 5];
        }
        return null;
    }

    /**
     * Binds the three controls; the lead-time texts only set editingTarget before opening the
     * popup, so the popup reads which value to edit from that field.
     */
    private void createTipPostedFilter() {
        weekdaySelectView = (ReminderSelectWeekdayView) this.findViewById(R.id.view_sleepreminderweekday_setWeekdays);

        weekdaySelectView.setTextBg(R.drawable.round_sleepbg);

        bedTimeText = (TextView) findViewById(R.id.txtv_sleepreminderweekday_setBedTime_value);
        wakeupTimeText = (TextView) findViewById(R.id.txtv_sleepreminderweekday_setWakeupTime_value);

        bedTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                editingTarget = 0;
                showLeadTimePopup();
            }
        });
        wakeupTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                editingTarget = 1;
                showLeadTimePopup();
            }
        });

        //change week choice
        weekdaySelectView.setWeekdayCtrlOnClickListener(new ReminderSelectWeekdayView.WeekdayListener() {

            @Override
            public void onWeekdaysChanged() {
                // Changing days marks unsaved content and keeps selectedWeekdays in step with the
                // view's mask.
                setContentChanged(true);
                selectedWeekdays = weekdaySelectView.getWeekdayMask();
            }
        });
    }

    /**
     * Fills fields and views from the cached profile; if the profile or its pace config is
     * missing, the fields keep their defaults and reminderInfo stays null.
     */
    private void loadReminderSettings() {
        MemberDetail userProfile = SessionState.getInstance().getCachedInfo();
        if (userProfile != null) {
            reminderInfo = userProfile.paceConfig;
            if (reminderInfo != null) {
                selectedWeekdays = reminderInfo.weekChoice;
                bedLeadIndex = reminderInfo.paceFirstSetting;
                wakeupLeadIndex = reminderInfo.paceSecondSetting;


                weekdaySelectView.setWeekdayMask(reminderInfo.weekChoice);
                bedTimeText.setText(leadTimeLabel(reminderInfo.paceFirstSetting));
                wakeupTimeText.setText(leadTimeLabel(reminderInfo.paceSecondSetting));
            }
        }
    }

    /**
     * Copies the chosen days into reminderInfo, then sets or clears bit 7 from weekChoiceFlag.
     * Example: days 0x1F with the flag on give 0x9F; with it off, 0x1F.
     */
    private void applyWeekdaysToSettings() {
        reminderInfo.weekChoice = selectedWeekdays;
        // bit 7 carries the week flag
        if (reminderInfo.weekChoiceFlag) {
            reminderInfo.weekChoice = reminderInfo.weekChoice | 0x80;
        } else {
            reminderInfo.weekChoice = reminderInfo.weekChoice & (~0x80);
        }
    }

    /**
     * Builds a new popup only when none is showing, which stops repeated taps from stacking
     * popups.
     */
    private void showLeadTimePopup() {
        if (leadTimePopup == null || leadTimePopup.isShowing() == false) {
            setPickerVisible(true);
            View layout = LayoutInflater.from(SleepReminderWeekdayActivity.this).inflate(
                    R.layout.view_sleepreminderweekday_setleadtime_popwheel,
                    null);
            leadTimePopup = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    true);
            leadTimePopup.setOutsideTouchable(false);
            leadTimePopup.setFocusable(false);

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Converts the popup's 300 x 230 dp size to pixels; at density 2.0 that is 600 x 460
            // px.
            int height = (int) (230 * dm.density);
            int width = (int) (300 * dm.density);
            leadTimePopup.setHeight(height);
            leadTimePopup.setWidth(width);

            leadTimeWheel = (WheelView) layout.findViewById(R.id.Wheel_sleepreminderweekday_leadtime_set);
            String[] leadTime = getResources().getStringArray(R.array.StringArray_SleepReminderWeekday_leadtime);
            // The popup is anchored under whichever text was tapped and starts the wheel on that
            // target's current label.
            if (editingTarget == 0) {
                String selectStr = leadTimeLabel(bedLeadIndex);
                setupWheel(leadTimeWheel, leadTime, selectStr);
                leadTimeWheel.addScrollListener(wheelScrollListener);
                leadTimePopup.showAtLocation(bedTimeText, Gravity.BOTTOM, 0, 20);
            } else if (editingTarget == 1) {
                String selectStr = leadTimeLabel(wakeupLeadIndex);
                setupWheel(leadTimeWheel, leadTime, selectStr);
                leadTimeWheel.addScrollListener(wheelScrollListener);
                leadTimePopup.showAtLocation(wakeupTimeText, Gravity.BOTTOM, 0, 20);
            }
            TextView btn_ok = (TextView) layout.findViewById(R.id.txtv_sleepreminderweekday_leadtime_OK);
            btn_ok.setOnClickListener(leadTimeOkListener);
            TextView btn_cancel = (TextView) layout.findViewById(R.id.txtv_sleepreminderweekday_leadtime_Cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                // setPickerVisible(false) sets the content-changed flag, so it is cleared again
                // here because Cancel keeps nothing.
                @Override
                public void onClick(View arg0) {
                    setPickerVisible(false);
                    setContentChanged(false);
                    leadTimePopup.dismiss();
                }
            });
        }
    }

    private OnWheelScrollListener wheelScrollListener = new OnWheelScrollListener() {
        @Override
        public void onScrollStart(WheelView wheel) {

        }

        @Override
        public void onScrollEnd(WheelView wheel) {
            wheel.getCurrentItemValue();
        }
    };
    /**
     * Turns the wheel position back into a stored value: the position is wrapped by the label
     * count and multiplied by 5. With 7 labels, position 3 gives 15, which leadTimeLabel maps back
     * to labels[3]. The shown text is taken straight from the wheel item.
     */
    private View.OnClickListener leadTimeOkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String[] leadTime = getResources().getStringArray(R.array.StringArray_SleepReminderWeekday_leadtime);
            int index = leadTimeWheel.getCurrentItem();
            // The wheel is cyclic, so the modulo keeps the result inside the label range before
            // scaling.
            index %= leadTime.length;
            index *= 5;
            if (editingTarget == 0) {
                bedLeadIndex = index;
                bedTimeText.setText(leadTimeWheel.getCurrentItemValue());
            } else if (editingTarget == 1) {
                wakeupLeadIndex = index;
                wakeupTimeText.setText(leadTimeWheel.getCurrentItemValue());
            }
            // Unlike Cancel, this leaves the content marked changed so the new value counts as an
            // unsaved edit.
            setPickerVisible(false);
            leadTimePopup.dismiss();
        }
    };


    /**
     * Writes both lead times into reminderInfo and into shared preferences; reminderInfo must be
     * non-null.
     */
    private void saveLeadTimes() {
        reminderInfo.paceFirstSetting = bedLeadIndex;
        ClingSharedPreferenceUtil.getInstance().setSleepLeadBedtime(bedLeadIndex);
        reminderInfo.paceSecondSetting = wakeupLeadIndex;
        ClingSharedPreferenceUtil.getInstance().setSleepLeadWakeup(wakeupLeadIndex);
    }

    /**
     * Refuses to save with no weekday chosen. Otherwise the order matters: weekdays and lead times
     * must be written into reminderInfo before sendReminderToServer reads it with toMap().
     */
    private void saveReminder() {
        if (selectedWeekdays == 0) {
            showToast(getString(R.string.toast_reminder_hint_set_weekdays));
        } else {
            applyWeekdaysToSettings();
            saveLeadTimes();
            sendReminderToServer();
        }
    }

    private void sendReminderToServer() {
        // The progress indicator is shown even if requestManager is null, in which case nothing is
        // sent.
        showProgress();
        if (requestManager != null) {
            Map<String, Object> params = reminderInfo.toMap();
            requestManager.setUserProfile(params, requestCallback);
        }
    }

    private NetworkCallback requestCallback = new NetworkCallback() {

        @Override
        public void onStringResult(NetworkRequest request, String requestBody) {
        }

        @Override
        public void onBytesResult(NetworkRequest request, Object result) {
        }

        @Override
        public boolean onMapResult(NetworkRequest request, HashMap<String, Object> jsonResult) {
            // Responses are told apart by URL prefix. An edit response only triggers
            // onProfileEdited; a get response pushes the profile to the device, or toasts if there
            // is no communicator service, and closes the screen in both cases.
            if (request.filePath.startsWith(networkService.mServerBaseUrl + "user/profile/edit")) {
                LogUtil.log(TAG, "user/profile/edit response is in");
                onProfileEdited();
            } else if (request.filePath.startsWith(networkService.mServerBaseUrl + "user/profile/get")) {
                if (communicatorService != null) {
                    communicatorService.updateUserProfile();
                    communicatorService.setUserProfileDirectly();
                } else {
                    showToast(R.string.Text_connect_device_failed);
                }
                closeActivity();
            }
            return false;
        }

        @Override
        public void onFailure(NetworkRequest request, Object data) {
            showToast(R.string.TEXT_Network_Failed);
            closeActivity();
        }

        @Override
        public boolean onHttpResponse(NetworkRequest request, HttpResponse response) {
            return false;
        }


    };

    /**
     * Linear search by equals; returns the first matching index, or -1 when nothing matches or the
     * array is empty. A null str never matches.
     */
    protected int findIndexOf(String strArr[], String str) {
        for (int i = 0; i < strArr.length; ++i) {
            if (strArr[i].equals(str)) {
                LogUtil.log(TAG, "strArr member matched");
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void handleBack() {
        if (selectedWeekdays == 0) {
            showToast(getString(R.string.toast_reminder_hint_set_weekdays));
        } else {
            super.handleBack();
        }
        navigationBar.setBackClickable(true);
    }

    @Override
    protected void findNavigationBar() {
        navigationBar = (NavigationBarView) findViewById(R.id.NarBar_sleepreminderweekday_nav);
        navigationBar.setNavTitleTxtColor(this.getResources().getColor(R.color.tortavia_font_black));
    }

    @Override
    protected void onRefreshRequested() {

    }

    @Override
    protected void rebindServices() {
        setContentView(R.layout.activity_sleepreminderweekday);
    }

    @Override
    protected void buildActionFilter() {
        saveReminder();
    }

    @Override
    protected void onSave() {
        saveReminder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.trace(TAG);
        navigationBar.setNavTitle(R.string.Txtv_sleepreminderweekday_NavTitle);
        navigationBar.setNavRightText(R.string.Text_todayhealthinfomain_RightNav);
        navigationBar.setNavRightTextColor(Color.BLACK);
        navigationBar.setRightClickable(true);
        createTipPostedFilter();
        loadReminderSettings();

    }
}
