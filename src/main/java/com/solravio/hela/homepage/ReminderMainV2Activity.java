/*
 * Shows and edits the reminders kept in ClingDatabase: a block of hourly "o'clock" reminders over
 * a start–end hour range, plus a list of individual smart alarms. On each resume it binds the
 * service, splits the stored reminders into the two kinds, rebuilds the hourly reminders from the
 * shared-preference settings, and fills the alarm list. ReminderItemAdapter draws each alarm row
 * in one of two modes: a switch to enable it, or delete and edit controls. After any change the
 * activity saves to the database and, if communicatorService is bound, calls
 * setPeripheralUserReminderInfo and then sendUserReminder to push the new set to the peripheral.
 */
package com.solravio.hela.homepage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.adapter.SectionedAdapter;
import com.solravio.hela.baseview.HelaSwitchButton;
import com.solravio.hela.baseview.ListViewEmbedScrollView;
import com.solravio.hela.baseview.NavigationBarView;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.baseactivity.HelaBleBaseActivity;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reminder settings main page (V2 layout)
 *
 */
public class ReminderMainV2Activity extends HelaBleBaseActivity {

    private HelaSwitchButton oclockSwitch;
    private RelativeLayout oclockLayout;
    private TextView oclockTimeText;
    private TextView oclockWeekdaysText;

    private ImageView alarmListBg;
    private TextView newAlarmHint;

    private RelativeLayout editSmartAlarmButton;
    private TextView editTitleText;
    private ListViewEmbedScrollView smartAlarmList;
    private ListViewEmbedScrollView smartAlarmEditList;

    private SectionedAdapter alarmListAdapter;
    private SectionedAdapter alarmEditAdapter;

    /**
     * Map keys for each alarm row; buildAlarmMaps and getView both read them by index, so index 0
     * is hour, 1 is minute, 2 is title, 3 is the weekday mask and 4 is the enabled flag.
     */
    private String[] alarmKeys = {"strAlarmHour", "strAlarmMin", "strTitle", "nWeekdays", "bEnable"};
    private int[] alarmViewIds = {R.id.Text_Reminder_Alarmtime, R.id.Text_Reminder_Alarmtitle,
            R.id.txtv_reminder_alarm_weekdays, R.id.switchbtn_Reminder_AlarmSwithBtn,
            R.id.Image_Reminder_AlarmDeleteBtn, R.id.imgv_Reminder_AlarmNav};

    /**
     * Output of buildAlarmMaps, shared by both adapters. When alarms exist it holds exactly one
     * section map whose "alarm" key lists one map per smart alarm.
     */
    private ArrayList<Map<String, Object>> alarmItems = new ArrayList<>();

    /**
     * Counts the non-o'clock reminders; it should match smartAlarms.size(), and the delete handler
     * uses it to decide when to show the empty-list hint.
     */
    private int smartAlarmCount = 0;
    private MemberDetail reminderModel = null;
    private ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT> reminderList = null;
    /**
     * Smart alarms in database order. List and click positions index into this list, so its order
     * must match the rows built from it.
     */
    private ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT> smartAlarms = new ArrayList<>();
    private ArrayList<Integer> oclockHours = new ArrayList<>();

    /**
     * These defaults give the displayed range 09:00 - 17:00 when preferences return no time range.
     */
    private int oclockStartHour = 9;
    private int oclockEndHour = 17;
    private int[] oclockRange = null;
    private boolean oclockEnabled = false;

    /**
     * Weekday bitmask with one bit per day; 0b01111111 sets all seven low bits and means every
     * day.
     */
    private int weekdayMask = 0b01111111;
    private int defaultWeekdayMask = 0b01111111;

    /**
     * Toggled by the edit button; true shows the switch list and false shows the delete/edit list.
     */
    private boolean editExpanded = true;

    /**
     * Overwritten every time a row is bound, so they hold the hour and minute of the last row
     * drawn.
     */
    private int boundHour;
    private int boundMinute;

    @Override
    protected void onNetworkReady() {

    }

    /**
     * Moves reminders waiting in shared preferences into the database, pushes them to the
     * peripheral, and then clears them from preferences. The clear runs even when none were
     * waiting.
     */
    @Override
    protected void onBleServiceConnected2() {
        Set<PERIPHERAL_USER_REMINDER_CONTEXT>  bondList = ClingSharedPreferenceUtil.getInstance().getReminders(true);
        if(bondList != null) {
            ClingDatabase clingDB = ClingDatabase.getInstance();
            for (PERIPHERAL_USER_REMINDER_CONTEXT reminderItem : bondList) {
                clingDB.saveReminder(reminderItem);
            }
            // Both calls run in this order every time reminders are synced in this class.
            communicatorService.setPeripheralUserReminderInfo();
            communicatorService.sendUserReminder();

        }
        ClingSharedPreferenceUtil.getInstance().clearReminders();
    }

    @Override
    protected void findNavigationBar() {
        navigationBar = (NavigationBarView) findViewById(R.id.NavigationBar_reminderv2_navigationbarview);
        navigationBar.setNavTitleTxtColor(getResources().getColor(R.color.tortavia_font_black));
    }

    @Override
    protected void rebindServices() {
        // Sets this page's layout from within the base class's rebindServices hook.
        setContentView(R.layout.activity_reminder_main_v2);
    }

    @Override
    protected  void buildActionFilter() {
        // Tapping the add icon on the navigation bar reaches this hook and opens
        // AddReminderActivity with no extras, which creates a new alarm.
        openPage(AddReminderActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.trace(logTag);
        // navigationBar must already be set here; findNavigationBar assigns it and is expected to
        // run inside super.onCreate.
        navigationBar.setNavTitle(getString(R.string.Text_Reminder_NavTitle));
        navigationBar.setNavRightImage(R.drawable.reminder_add);
        navigationBar.setRightImageSize(HelaCommonUtil.dpToPx(25.0F), HelaCommonUtil.dpToPx(25.0F));
        navigationBar.setNavRightImageScaleType(ImageView.ScaleType.FIT_CENTER);
        navigationBar.adjustRightMargin(HelaCommonUtil.dpToPx(10.0F));
        navigationBar.setRightClickable(true);

        // Binding views last means the listeners are in place before onResume first loads data.
        bindViews();
    }

    @Override
    protected void onPause(){
        LogUtil.debug(logTag, "onPause is in");
        super.onPause();
        // Unbinding on pause pairs with bindClingService in onResume, so communicatorService may
        // be null between the two.
        unbindClingService();
    }

    @Override
    protected void onResume(){
        super.onResume();
        LogUtil.debug(logTag, "onResume is in");
        // The order matters: loadReminders fills smartAlarms, refreshOclockState regenerates the
        // hourly reminders and pushes to the peripheral, refreshAlarmList builds rows from
        // smartAlarms, and setEditMode(true) switches back to the switch list.
        bindClingService();
        loadReminders();
        refreshOclockState();
        refreshAlarmList();
        setEditMode(true);
    }


    /**
     * Skips o'clock reminders and wraps the remaining alarms in one section map under "alarm". A
     * null or empty input returns an empty list rather than an empty section, so callers can test
     * size() > 0.
     */
    private ArrayList<Map<String, Object>> buildAlarmMaps(ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT> alarms) {
        ArrayList<Map<String, Object>> result = new ArrayList<>();
        if(alarms != null && alarms.size() > 0) {
            ArrayList<Map<String, Object>> alarmMapList = new ArrayList<Map<String, Object>>();
            for (int idx = 0; idx < alarms.size(); idx ++) {
                if(!alarms.get(idx).isOclockAlarm) {
                    Map<String, Object> alarmMap = new HashMap<String, Object>();
                    alarmMap.put(alarmKeys[0], alarms.get(idx).hour);
                    alarmMap.put(alarmKeys[1], alarms.get(idx).minute);
                    alarmMap.put(alarmKeys[2], alarms.get(idx).name);
                    alarmMap.put(alarmKeys[3], alarms.get(idx).weekday);
                    alarmMap.put(alarmKeys[4], alarms.get(idx).isEnable);
                    alarmMapList.add(alarmMap);
                }
            }
            Map<String, Object> dailyMap = new HashMap<String, Object>();
            dailyMap.put("alarm", alarmMapList);
            result.add(dailyMap);
        }
        return result;
    }

    private void refreshAlarmList() {
        // When there are no smart alarms the adapter keeps its previous data, because an empty
        // list skips the update.
        alarmItems = buildAlarmMaps(smartAlarms);
        if (alarmItems != null && alarmItems.size() > 0) {
            if(alarmListAdapter == null) {
                alarmListAdapter = new ReminderItemAdapter(this, alarmItems, true);
                smartAlarmList.setAdapter(alarmListAdapter);
            } else {
                alarmListAdapter.setData(alarmItems);
            }
        }
    }

    /**
     * A stored mask of 0 is treated as every day, so the summary never shows an empty weekday
     * string.
     */
    private void refreshWeekdaySummary() {
        weekdayMask = ClingSharedPreferenceUtil.getInstance().getOclockWeekdays();
        if(weekdayMask == 0) {
            weekdayMask = 0b01111111;
        }
        String repeat_summary = formatWeekdays(weekdayMask);
        oclockWeekdaysText.setText(repeat_summary);
    }

    private void bindViews() {

        oclockSwitch     = (HelaSwitchButton) findViewById(R.id.switchbtn_reminderv2_oclock_reminder);
        oclockLayout     = (RelativeLayout) findViewById(R.id.Rlay_reminderv2_oclockAlarm_data);
        oclockTimeText   = (TextView)findViewById(R.id.txtv_reminderv2_oclockAlarm_time);
        oclockWeekdaysText = (TextView)findViewById(R.id.txtv_reminderv2_oclockAlarm_weekdays);

        alarmListBg      = (ImageView) findViewById(R.id.Image_reminderv2_AlarmListBG);
        newAlarmHint     = (TextView) findViewById(R.id.Txtv_reminderv2_NewAlarm_Hint);

        // A do-nothing listener makes the o'clock area clickable without any action.
        oclockLayout.setOnClickListener(emptyClickListener);
        oclockSwitch.setOnChangeListener(switchChangeListener);

        editSmartAlarmButton = (RelativeLayout) findViewById(R.id.Rlay_reminderv2_editSmartAlarm_btn);
        editTitleText    = (TextView) findViewById(R.id.txtv_reminderv2_editSmartAlarm_title);
        smartAlarmList   = (ListViewEmbedScrollView) findViewById(R.id.listview_reminderv2_smartAlarm_list);
        smartAlarmEditList = (ListViewEmbedScrollView) findViewById(R.id.listview_reminderv2_smartAlarm_editlist);

        smartAlarmList.setFocusable(false);
        smartAlarmEditList.setFocusable(false);

        editSmartAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips between the two list modes; the button title shows the action
                // that the next tap performs.
                editExpanded = !editExpanded;
                setEditMode(editExpanded);

            }
        });

        // Opens AddReminderActivity in edit mode with the tapped alarm's fields. The name extra is
        // added only when it is non-null, so the receiving page must handle a missing name.
        smartAlarmEditList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                LogUtil.debug(logTag, "position is " + position);
                PERIPHERAL_USER_REMINDER_CONTEXT item;
                if(smartAlarms != null) {
                    // The click position is used directly as an index into smartAlarms.
                    item = smartAlarms.get(position);
                    Intent intent = new Intent();
                    if (item.name != null) intent.putExtra("name", item.name);

                    intent.putExtra("hour", item.hour);
                    intent.putExtra("minute", item.minute);
                    intent.putExtra("weekday", item.weekday);
                    intent.putExtra("isEnable", item.isEnable);
                    intent.putExtra("isEdit", true);

                    intent.setClass(ReminderMainV2Activity.this, AddReminderActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Starts by showing the empty hint and background, and hides them again only if at least one
     * smart alarm exists. A null result from the database turns off the o'clock switch and returns
     * early, leaving smartAlarms as it was.
     */
    private void loadReminders() {
        newAlarmHint.setVisibility(View.VISIBLE);
        alarmListBg.setVisibility(View.VISIBLE);
        reminderList = ClingDatabase.getInstance().getAllReminders(true);
        if (reminderList == null) {
            oclockSwitch.setSwitchState(false);
            oclockLayout.setEnabled(false);
            editSmartAlarmButton.setVisibility(View.GONE);
            oclockEnabled = false;
            return;
        }

        LogUtil.debug(logTag, "marrlistReminder.size() is " + reminderList.size());

        smartAlarmCount = 0;
        if(smartAlarms != null) {
            // Clearing the list before the loop keeps reminders from being duplicated across
            // repeated onResume calls.
            smartAlarms.clear();
        }

        for(PERIPHERAL_USER_REMINDER_CONTEXT reminder: reminderList) {
            if(reminder != null) {
                // O'clock reminders contribute only their hour to oclockHours; everything else
                // becomes a smart alarm row.
                if(reminder.isOclockAlarm) {
                    oclockHours.add(reminder.hour);
                    LogUtil.debug(logTag, "the oclock is " + reminder.hour);
                } else {
                    smartAlarmCount ++;
                    smartAlarms.add(reminder);
                }
            }
        }

        if(smartAlarmCount == 0) {
            editSmartAlarmButton.setVisibility(View.GONE);
        } else {
            smartAlarmList.setVisibility(View.VISIBLE);
            smartAlarmEditList.setVisibility(View.GONE);
            editSmartAlarmButton.setVisibility(View.VISIBLE);
            alarmListBg.setVisibility(View.GONE);
            newAlarmHint.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the enabled flag and hour range from preferences and formats the range, e.g. start 8
     * and end 20 give "08:00 - 20:00". When enabled it rebuilds the hourly reminders; when
     * disabled it deletes them from the database. Either way it pushes the result to the
     * peripheral if the service is bound.
     */
    private void refreshOclockState() {
        ClingSharedPreferenceUtil sp = ClingSharedPreferenceUtil.getInstance();
        oclockEnabled = sp.isOclockEnabled();
        oclockSwitch.setSwitchState(oclockEnabled);

        if(oclockEnabled) {
            oclockLayout.setEnabled(true);
        } else {
            oclockLayout.setEnabled(false);
        }
        oclockRange = ClingSharedPreferenceUtil.getInstance().getOclockTimeRange();
        if(oclockRange != null) {
            oclockStartHour = oclockRange[0];
            oclockEndHour = oclockRange[1];
        }
        String hour_start, hour_end, time_range_str;
        hour_start = String.format(Locale.US, "%02d", oclockStartHour) + ":00";
        hour_end = String.format(Locale.US, "%02d", oclockEndHour) + ":00";
        time_range_str = hour_start + " - " + hour_end;
        oclockTimeText.setText(time_range_str);
        // Updates weekdayMask from preferences before scheduleOclockAlarms runs, although that
        // method reads the mask again itself.
        refreshWeekdaySummary();

        if(oclockEnabled) {
            oclockLayout.setVisibility(View.VISIBLE);
            oclockTimeText.setTextColor(getResources().getColor(R.color.tortavia_healthchallenge_normal_histogramendcolor));
            oclockWeekdaysText.setTextColor(getResources().getColor(R.color.tortavia_font_black));
            scheduleOclockAlarms();
        } else {
            oclockTimeText.setTextColor(getResources().getColor(R.color.black_overlay));
            oclockWeekdaysText.setTextColor(getResources().getColor(R.color.black_overlay));
            ClingDatabase.getInstance().deleteOclockReminders();
        }

        //now we need to set the information to cling
        if(communicatorService != null) {
            LogUtil.debug(logTag, "set OclockSwitch to cling");
            communicatorService.setPeripheralUserReminderInfo();
            communicatorService.sendUserReminder();
        }
    }

    /**
     * Deletes every stored o'clock reminder and saves a new one for each whole hour in the range,
     * inclusive at both ends, tagging each with the weekday mask. For example 9 to 17 gives nine
     * reminders at 9:00 through 17:00. Only when oclockEnabled is true.
     */
    private void scheduleOclockAlarms() {
        ClingDatabase clingDB = ClingDatabase.getInstance();
        oclockRange = ClingSharedPreferenceUtil.getInstance().getOclockTimeRange();
        LogUtil.debug(logTag, "REMINDER: OclockTimefromPreference is " + oclockRange[0] + " " + oclockRange[1]);
        if (oclockRange != null) {
            oclockStartHour = oclockRange[0];
            oclockEndHour = oclockRange[1];
        }
        weekdayMask = ClingSharedPreferenceUtil.getInstance().getOclockWeekdays();

        /* cancel all the old o'clock alarms before setting them again */
        clingDB.deleteOclockReminders();

        if(oclockHours == null) {
            oclockHours = new ArrayList<Integer>();
            oclockEnabled = false;

        }
        // oclockHours is rebuilt from scratch here, so it lists exactly the hours saved below.
        oclockHours.clear();

        if(!oclockEnabled) {
            return;
        }

        // With start after end, e.g. 22 to 2, the first loop saves 22 and 23 and the second saves
        // 0, 1 and 2, giving five reminders. Equal start and end take the else branch and save one
        // reminder.
        if (this.oclockStartHour > this.oclockEndHour) {
            // the range wraps past midnight
            for (int hour = this.oclockStartHour; hour <= 23; hour++) {
                PERIPHERAL_USER_REMINDER_CONTEXT alarm = new PERIPHERAL_USER_REMINDER_CONTEXT();
                alarm.hour = hour;
                alarm.minute = 0;
                alarm.name = "o'clock alarm";
                alarm.isOclockAlarm = true;
                alarm.weekday = weekdayMask;
                if(!oclockHours.contains(hour)) {
                    oclockHours.add(hour);
                }
                clingDB.saveReminder(alarm);
            }
            for (int hour = 0; hour <= this.oclockEndHour; hour++) {
                PERIPHERAL_USER_REMINDER_CONTEXT alarm = new PERIPHERAL_USER_REMINDER_CONTEXT();
                alarm.hour = hour;
                alarm.minute = 0;
                alarm.name = "o'clock alarm";
                alarm.weekday = weekdayMask;
                alarm.isOclockAlarm = true;
                if(!oclockHours.contains(hour)) {
                    oclockHours.add(hour);
                }
                clingDB.saveReminder(alarm);
            }
        } else  {
            for (int hour = this.oclockStartHour; hour <= this.oclockEndHour; hour++) {
                PERIPHERAL_USER_REMINDER_CONTEXT alarm = new PERIPHERAL_USER_REMINDER_CONTEXT();
                alarm.hour = hour;
                alarm.minute = 0;
                alarm.name = "o'clock alarm";
                alarm.isOclockAlarm = true;
                alarm.weekday = weekdayMask;
                if(!oclockHours.contains(hour)) {
                    oclockHours.add(hour);
                }
                clingDB.saveReminder(alarm);
            }
        }
    }

    /**
     * true shows the read-only list, with a per-row enable switch, and titles the button "Edit";
     * false shows the edit list, with delete and nav icons, and titles it "Done". The edit adapter
     * is created lazily on first use, and whichever adapter is active is given the current
     * alarmItems.
     */
    private void setEditMode(boolean isEdit) {
        SectionedAdapter adapter;
        if(isEdit) {
            smartAlarmEditList.setVisibility(View.GONE);
            smartAlarmList.setVisibility(View.VISIBLE);
            // The list itself is disabled so row taps do nothing, while setItemsCanFocus(true)
            // still lets the switch inside each row take touches.
            smartAlarmList.setEnabled(false);
            smartAlarmList.setItemsCanFocus(true);
            editTitleText.setText(getString(R.string.TEXT_EDIT));
            adapter = alarmListAdapter;
        } else {
            smartAlarmEditList.setVisibility(View.VISIBLE);
            smartAlarmList.setVisibility(View.GONE);
            smartAlarmEditList.setEnabled(true);
            // Here rows do not pass focus to their child views, so a tap reaches the item click
            // listener that opens the edit page.
            smartAlarmEditList.setItemsCanFocus(false);
            editTitleText.setText(getString(R.string.TEXT_DONE));
            adapter = alarmEditAdapter;
            if(adapter == null) {
                alarmEditAdapter = new ReminderItemAdapter(ReminderMainV2Activity.this, alarmItems, false);
                smartAlarmEditList.setAdapter(alarmEditAdapter);
                adapter = alarmEditAdapter;
            }
        }
        if(adapter != null) {
            adapter.setData(alarmItems);
        }
    }

    /**
     * If all seven low bits are set, returns the single "all weekdays" string. Otherwise it joins
     * the short day names whose bit j is set, each followed by a space. For example 0b0000101
     * gives weekdayText[0] + " " + weekdayText[2] + " ".
     */
    private String formatWeekdays(int weekdays) {
        if ((weekdays & 0b01111111) == 0b01111111) {
            return getString(R.string.Txtview_reminder_select_allWeekdays);
        }
        String[] weekdayText = getResources().getStringArray(R.array.StringArray_Minimum_WeekDay);
        int dayCount = weekdayText.length;
        StringBuilder result_txt = new StringBuilder();
        int curDay;
        boolean isCurChecked;
        for (int j = 0; j < dayCount; j++) {
            curDay = 1 << j;
            // Bit j matches index j of the string array, so the array's order defines which day
            // each bit stands for.
            isCurChecked = ((curDay & weekdays) > 0);
            if (isCurChecked) {
                result_txt.append(weekdayText[j] + " ");
            }
        }

        return result_txt.toString();
    }

    private View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Saves the new o'clock flag to preferences before refreshOclockState, because that method
     * reads the flag back from preferences rather than from the field.
     */
    private HelaSwitchButton.OnSwitchChangeListener switchChangeListener = new HelaSwitchButton.OnSwitchChangeListener() {
        @Override
        public void onSwitchChanged(HelaSwitchButton view, boolean isChecked) {
            ReminderMainV2Activity.this.oclockEnabled = isChecked;
            ClingSharedPreferenceUtil.getInstance().setOclockEnabled(oclockEnabled);
            refreshOclockState();
            setEditMode(true);
        }
    };

    /**
     * addMode true draws rows with an enable switch; false draws them with delete and nav icons.
     * Both instances share alarmItems and index smartAlarms by row position.
     */
    private class ReminderItemAdapter extends SectionedAdapter {
        private boolean addMode = true;

        public ReminderItemAdapter(Context context, List<? extends Map<String, ?>> data, boolean isAdd) {
            super(context, data);
            addMode = isAdd;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused, so every view state and listener below is set again
            // on each bind; otherwise a reused row would keep the previous alarm's handlers.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.view_reminderv2_alarmtoadd, null);
            }

            Object item = getItem(position);

            if(item != null) {
                TextView timeText = (TextView) convertView.findViewById(R.id.Text_Reminder_Alarmtime);
                TextView titleText = (TextView) convertView.findViewById(R.id.Text_Reminder_Alarmtitle);
                ImageView deleteButton = (ImageView) convertView.findViewById(R.id.Image_Reminder_AlarmDeleteBtn);
                TextView repeatText = (TextView) convertView.findViewById(R.id.txtv_reminder_alarm_weekdays);
                HelaSwitchButton itemSwitch = (HelaSwitchButton) convertView.findViewById(R.id.switchbtn_Reminder_AlarmSwithBtn);
                ImageView navIcon = (ImageView) convertView.findViewById(R.id.imgv_Reminder_AlarmNav);

                if(addMode) {
                    deleteButton.setVisibility(View.GONE);
                    navIcon.setVisibility(View.GONE);
                    itemSwitch.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.VISIBLE);
                    navIcon.setVisibility(View.VISIBLE);
                    itemSwitch.setVisibility(View.GONE);
                }

                convertView.setTag(item);

                @SuppressWarnings("unchecked")
                Map<String, Object> data = (Map<String, Object>) item;
                boundHour = HelaCommonUtil.getInt(data, alarmKeys[0]);
                boundMinute = HelaCommonUtil.getInt(data, alarmKeys[1]);
                // For example hour 7 and minute 5 show as "07:05"; Locale.US keeps the digits
                // ASCII.
                String timeTxt = String.format(Locale.US, "%02d:%02d", boundHour, boundMinute);
                timeText.setText(timeTxt);
                String titleTxt = HelaCommonUtil.getString(data, alarmKeys[2]);
                if (titleTxt != null) {
                    // A trailing comma is appended because the title sits before the weekday text
                    // in the row.
                    titleText.setText(titleTxt + ",");
                }
                int repeat = HelaCommonUtil.getInt(data, alarmKeys[3]);
                repeatText.setText(formatWeekdays(repeat));
                itemSwitch.setSwitchState(HelaCommonUtil.getBoolean(data, alarmKeys[4]));
                // The listener captures the final position, so toggling updates smartAlarms at
                // that index, saves it, rebuilds the row maps and pushes the set to the
                // peripheral.
                itemSwitch.setOnChangeListener(new HelaSwitchButton.OnSwitchChangeListener() {
                    @Override
                    public void onSwitchChanged(HelaSwitchButton view, boolean isChecked) {
                        PERIPHERAL_USER_REMINDER_CONTEXT reminderItem = smartAlarms.get(position);
                        reminderItem.isEnable = isChecked;
                        ClingDatabase clingDB = ClingDatabase.getInstance();
                        clingDB.saveReminder(smartAlarms.get(position));
                        alarmItems = buildAlarmMaps(smartAlarms);
                        if (alarmListAdapter != null) {
                            alarmListAdapter.setData(alarmItems);

                        }
                        if(communicatorService != null) {
                            LogUtil.debug(logTag, "set smart alarm to cling");
                            communicatorService.setPeripheralUserReminderInfo();
                            communicatorService.sendUserReminder();
                        }
                    }
                });

                // Deletes the reminder at this row from the database and from smartAlarms. When
                // the last smart alarm goes, the empty-list hint returns, and if o'clock reminders
                // are also off every reminder in the database is cleared. Otherwise the edit list
                // is rebuilt from the remaining alarms. Either way the peripheral is updated if
                // the service is bound.
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PERIPHERAL_USER_REMINDER_CONTEXT reminderItem = smartAlarms.get(position);
                        ClingDatabase clingDB = ClingDatabase.getInstance();
                        clingDB.deleteReminder(reminderItem);
                        smartAlarms.remove(reminderItem);
                        smartAlarmCount --;
                        if (smartAlarmCount == 0) {
                            alarmListBg.setVisibility(View.VISIBLE);
                            newAlarmHint.setVisibility(View.VISIBLE);
                            editSmartAlarmButton.setVisibility(View.GONE);
                            smartAlarmEditList.setVisibility(View.GONE);
                            // alarmItems is cleared in place, so any adapter still holding this
                            // list also sees no rows.
                            if (alarmItems != null) {
                                alarmItems.clear();
                            }
                            if(!oclockEnabled) {
                                clingDB.clearReminders();
                            }
                        } else {
                            alarmItems = buildAlarmMaps(smartAlarms);
                            if (alarmEditAdapter != null) {
                                alarmEditAdapter.setData(alarmItems);
                            }
                        }
                        if(communicatorService != null) {
                            LogUtil.debug(logTag, "setPeripheralUserReminderInfo is in");
                            communicatorService.setPeripheralUserReminderInfo();
                            communicatorService.sendUserReminder();
                        }
                    }
                });
            }
            return convertView;
        }
    }
}
