/*
 * Screen for creating or editing one alarm reminder, with a 24-hour time picker, a name field and,
 * where the SDK reports support, a weekday selector that holds a day bitmask in which 127 means
 * every day. Intent extras fill in the fields. In edit mode the stored reminder is deleted on
 * entry. Saving writes a new record and pushes reminders to the bound device service, while
 * discarding writes the original record back. Save is reached from the button, onSave and
 * buildActionFilter, and each of these refuses a zero weekday mask.
 */
package com.solravio.hela.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;

import com.solravio.hela.R;
import com.solravio.hela.baseview.ReminderSelectWeekdayView;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.baseactivity.HelaBleBaseActivity;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.util.AppUtils;

import java.util.ArrayList;

public class AddReminderActivity extends HelaBleBaseActivity {
    private Button saveButton;

    private TimePicker timePicker = null;
    private EditText alarmNameEdit = null;
    private boolean isEdit = false;
    private String name = null;
    /**
     * The original values are kept so that onDiscard can restore the reminder deleted in edit
     * mode. originalWeekdays stays 0 when no extras arrive, and then onDiscard writes nothing.
     */
    private String originalName = null;
    private int hour;
    private int originalHour;
    private int minute;
    private int originalMinute;
    /**
     * The default of 127 sets all seven low bits, meaning every day. A value of zero blocks both
     * saving and leaving.
     */
    private int weekdays = 127;
    private int originalWeekdays;
    private boolean enabled = true;
    private ReminderSelectWeekdayView weekdaySelector;

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            saveReminder();
        }
    };

    @Override
    protected void onNetworkReady() {

    }

    @Override
    protected void onBleServiceConnected2() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(logTag);

        // initViews needs navigationBar and the content view to be in place already; in this class
        // they are set by findNavigationBar and rebindServices.
        initViews();

        Intent intent = getIntent();

        // Extras must be read before loadWeekdays, which matches stored reminders on the hour and
        // minute they supply.
        if (intent != null && this.getIntent().getExtras() != null) {
            readIntentExtras(intent);
        }

        // When weekday selection is unsupported, the selector is hidden and loadWeekdays does not
        // run.
        if (!AppUtils.isWeekdaySelectionSupported()) {
            weekdaySelector.setVisibility(View.GONE);
        } else {
            weekdaySelector.setVisibility(View.VISIBLE);
            loadWeekdays();
        }

        saveButton.setOnClickListener(saveClickListener);
    }

    @Override
    protected void buildActionFilter() {
        saveReminder();
    }

    @Override
    protected void findNavigationBar() {
        navigationBar = findViewById(R.id.NavigationBar_AddReminder_navigationbarview);
        navigationBar.setNavTitleTxtColor(getResources().getColor(R.color.tortavia_font_black));
    }

    @Override
    protected void rebindServices() {
        setContentView(R.layout.activity_addreminder);
    }

    protected void initViews() {
        navigationBar.setNavTitle(getString(R.string.Text_AddReminder_NavTitle));
        navigationBar.setNavRightText(R.string.Txtv_DeviceSetting_ScreenPage_Save);
        navigationBar.setNavRightTextColor(getResources().getColor(R.color.black));
        navigationBar.setRightClickable(true);
        this.timePicker = findViewById(R.id.TimePicker_AddReminder_Alarm);
        this.alarmNameEdit = findViewById(R.id.EditText_AddReminder_AlarmName);
        this.saveButton = findViewById(R.id.btn_reminder_new_alarm_finish);
        this.weekdaySelector = findViewById(R.id.view_reminder_new_alarm_select_weekday);
        this.timePicker.setDescendantFocusability(393216);

        timePicker.setIs24HourView(true);

        // Each edit to the time, name or days flags the screen as changed through the base class.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker timePicker, int i, int i2) {
                AddReminderActivity.this.setContentChanged(true);
            }
        });

        alarmNameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                AddReminderActivity.this.setContentChanged(true);
            }
        });


        this.weekdaySelector.setWeekdayCtrlOnClickListener(new ReminderSelectWeekdayView.WeekdayListener() {

            @Override
            public void onWeekdaysChanged() {
                AddReminderActivity.this.setContentChanged(true);
                // Copies the mask into weekdays so that handleBack checks the current selection.
                AddReminderActivity.this.weekdays = AddReminderActivity.this.weekdaySelector.getWeekdayMask();
            }
        });
    }

    @Override
    protected void onDiscard() {
        // Saves the original values again to restore the reminder that readIntentExtras deleted.
        // As in saveReminder, bRepeatDaily is true only when all seven low bits are set.
        ClingDatabase clingDatabase = ClingDatabase.getInstance();
        if (this.originalWeekdays != 0) {
            PERIPHERAL_USER_REMINDER_CONTEXT context = new PERIPHERAL_USER_REMINDER_CONTEXT();
            context.hour = originalHour;
            context.minute = originalMinute;
            context.weekday = originalWeekdays;
            context.name = originalName;
            context.bRepeatDaily = (context.weekday & 127) == 127;
            context.isOclockAlarm = false;
            context.isEnable = enabled;
            clingDatabase.saveReminder(context);
        }
    }

    @Override
    protected void onSave() {
        saveReminder();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service is bound only while the screen is in the foreground, so communicatorService
        // can be null when saving.
        bindClingService();
    }

    @Override
    protected void onPause() {
        unbindClingService();
        super.onPause();
    }

    /**
     * Takes the weekday mask of the first stored reminder with the same hour and minute; if none
     * matches, the default or intent mask stays. Without extras, hour and minute are 0, so a
     * stored 00:00 reminder supplies the mask.
     */
    private void loadWeekdays() {
        ClingDatabase clingDatabase = ClingDatabase.getInstance();
        ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT> reminderList = clingDatabase.getAllReminders(false);
        if (reminderList != null) {
            for (PERIPHERAL_USER_REMINDER_CONTEXT reminder : reminderList) {
                if (reminder.hour == this.hour && reminder.minute == this.minute) {
                    this.weekdays = reminder.weekday;
                    break;
                }
            }
        }

        this.weekdaySelector.setWeekdayMask(weekdays);
    }

    private void saveReminder() {
        ClingDatabase clingDatabase = ClingDatabase.getInstance();
        // When the selector exists, its mask replaces any earlier value.
        if (this.weekdaySelector != null) {
            this.weekdays = this.weekdaySelector.getWeekdayMask();
        }

        // With no days selected, nothing is saved and a hint toast appears instead.
        if (this.weekdays != 0) {
            PERIPHERAL_USER_REMINDER_CONTEXT newReminder = new PERIPHERAL_USER_REMINDER_CONTEXT();
            newReminder.hour = this.timePicker.getCurrentHour();
            newReminder.minute = this.timePicker.getCurrentMinute();
            newReminder.weekday = this.weekdays;
            // An empty name falls back to the localized untitled string.
            newReminder.name = this.alarmNameEdit.getText() != null && this.alarmNameEdit.getText().toString().length() > 0 ? this.alarmNameEdit.getText().toString() : getString(R.string.Text_Reminder_AlarmNoTitle);
            // For example, a mask of 31 gives 31 & 127 = 31, so the reminder is not daily, while
            // 127 gives daily.
            newReminder.bRepeatDaily = (newReminder.weekday & 127) == 127;
            newReminder.isOclockAlarm = false;
            newReminder.isEnable = this.enabled;
            clingDatabase.saveReminder(newReminder);
            // The device push runs only while the service is bound, but the record is saved and
            // the screen closes in either case.
            if (this.communicatorService != null) {
                LogUtil.log(logTag, "update user reminder info is in");
                this.communicatorService.setPeripheralUserReminderInfo();
                this.communicatorService.sendUserReminder();
            }
            closeActivity();
        } else {
            showToast(getString(R.string.toast_reminder_hint_set_weekdays));
        }
    }

    protected void readIntentExtras(Intent intent) {
        // Each extra is cast and then unboxed, so a missing hour, minute, weekday, isEnable or
        // isEdit key throws a NullPointerException.
        this.name = (String) intent.getExtras().get("name");
        this.originalName = this.name;
        this.hour = (Integer) intent.getExtras().get("hour");
        this.originalHour = this.hour;
        this.minute = (Integer) intent.getExtras().get("minute");
        this.originalMinute = this.minute;
        this.weekdays = (Integer) intent.getExtras().get("weekday");
        this.originalWeekdays = this.weekdays;
        this.enabled = (Boolean) intent.getExtras().get("isEnable");
        this.isEdit = (Boolean) intent.getExtras().get("isEdit");
        timePicker.setCurrentHour(this.hour);
        timePicker.setCurrentMinute(this.minute);
        alarmNameEdit.setText(this.name);
        // In edit mode the existing reminder is deleted right away, using a record built from its
        // hour, minute, weekday and enabled flag, so that saving adds its replacement.
        if (this.isEdit) {
            PERIPHERAL_USER_REMINDER_CONTEXT context = new PERIPHERAL_USER_REMINDER_CONTEXT();
            context.hour = this.hour;
            context.minute = this.minute;
            context.weekday = this.weekdays;
            context.isEnable = this.enabled;
            ClingDatabase.getInstance().deleteReminder(context);
        }
    }

    @Override
    protected void handleBack() {
        // Leaving is blocked while no weekday is selected, and the back control is made clickable
        // again in both cases.
        if (this.weekdays != 0) {
            super.handleBack();
        } else {
            showToast(getString(R.string.toast_reminder_hint_set_weekdays));
        }
        navigationBar.setBackClickable(true);
    }
}
