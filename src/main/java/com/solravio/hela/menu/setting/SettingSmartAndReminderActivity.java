/*
 * Builds a settings hub with three rows: smart notification, smart reminder and sleep reminder.
 * The layout is set in rebindServices and the bar is looked up in findNavigationBar. onCreate then
 * titles the bar, shows the sleep reminder row only for the listed device checks, and gives each
 * row a click listener that opens its own screen through openPage.
 */
package com.solravio.hela.menu.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.baseview.NavigationBarView;
import com.solravio.hela.homepage.ReminderMainV2Activity;
import com.solravio.hela.homepage.SleepReminderActivity;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.baseactivity.HelaNavigationActivity;

/**
 * 智能提醒和提醒界面
 */
public class SettingSmartAndReminderActivity extends HelaNavigationActivity {

    @Override
    protected void findNavigationBar() {
        navigationBar = (NavigationBarView) findViewById(R.id.NBar_SettingSmartAndReminder_Navigation);
        navigationBar.setNavTitleTxtColor(this.getResources().getColor(R.color.tortavia_font_black));
    }

    @Override
    protected void rebindServices() {
        setContentView(R.layout.activity_settingsmartandreminder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The navigation bar is used right after super.onCreate returns, without a null check.
        navigationBar.setNavTitle(R.string.Text_SettingSmartAndReminder_NavTitle);

        RelativeLayout smartNotificationLayout = (RelativeLayout) findViewById(R.id.Rlay_SettingSmartAndReminder_SmartNotification);
        RelativeLayout smartReminderLayout = (RelativeLayout) findViewById(R.id.Rlay_SettingSmartAndReminder_SmartReminder);
        TextView sleepReminderHint = (TextView) findViewById(R.id.Txtv_SettingSmartAndReminder_SleepReminderHint);
        RelativeLayout sleepReminderLayout = (RelativeLayout) findViewById(R.id.Rlay_SettingSmartAndReminder_SleepReminder);

        // the sleep reminder entry is only shown for these device models
        if(HelaCommonUtil.isPaceModel() || HelaCommonUtil.isPayBandModel() || HelaCommonUtil.isBandModel() ||
                HelaCommonUtil.isNfcModel() || HelaCommonUtil.isGoGpsDevice() || HelaCommonUtil.isAuraDevice()){
            // The hint and row are only ever made visible here and nothing in this class hides
            // them, so for other models they keep the visibility the layout gives them.
            sleepReminderHint.setVisibility(View.VISIBLE);
            sleepReminderLayout.setVisibility(View.VISIBLE);
        }

        // The three listeners differ only in the activity class handed to openPage.
        smartNotificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(SettingSmartNotificationActivity.class);
            }
        });

        smartReminderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(ReminderMainV2Activity.class);
            }
        });

        sleepReminderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(SleepReminderActivity.class);
            }
        });
    }
}
