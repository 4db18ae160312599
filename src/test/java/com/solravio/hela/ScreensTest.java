/*
 * Opens each listed activity with the intent the app would build for it, inside a session signed
 * in with the band bound, and checks that a view from its content exists. One table drives the
 * loop: the activity class, a Bundle of extras built by extras() or null, and a view id. Every
 * failure, whether an exception or a missing view, is collected, so a single run lists every
 * broken screen. Real service binding is switched on only around the loop and switched off again
 * before the rig is closed.
 */
package com.solravio.hela;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.solravio.hela.basictiles.SportChartsV2Activity;
import com.solravio.hela.basictiles.SportsStatisticsActivity;
import com.solravio.hela.homepage.AddReminderActivity;
import com.solravio.hela.homepage.ReminderMainV2Activity;
import com.solravio.hela.homepage.SleepReminderActivity;
import com.solravio.hela.homepage.SleepReminderWeekdayActivity;
import com.solravio.hela.login.LogInActivity;
import com.solravio.hela.login.LogUpActivity;
import com.solravio.hela.login.LogUpPhoneActivity;
import com.solravio.hela.login.StartupActivity;
import com.solravio.hela.map.MyTrailRecordListV3Activity;
import com.solravio.hela.map.TrailRecordPagerActivity;
import com.solravio.hela.menu.MainMenuActivity;
import com.solravio.hela.menu.device.DeviceConnectViewPagerV2Activity;
import com.solravio.hela.menu.device.DeviceDetailViewPagerV2Activity;
import com.solravio.hela.menu.healthanalysis.NewTodayHealthInfoMainActivity;
import com.solravio.hela.menu.setting.DeviceSettingViewPagerActivity;
import com.solravio.hela.menu.setting.ResetPasswordActivity;
import com.solravio.hela.menu.setting.SetPasViaPhoneActivity;
import com.solravio.hela.menu.setting.SettingAboutActivity;
import com.solravio.hela.menu.setting.SettingAppLanguageActivity;
import com.solravio.hela.menu.setting.SettingMainActivity;
import com.solravio.hela.menu.setting.SettingPersonInfoActivity;
import com.solravio.hela.menu.setting.SettingSmartAndReminderActivity;
import com.solravio.hela.menu.setting.SettingSmartNotificationActivity;
import com.solravio.hela.menu.setting.SettingUserManualActivity;
import com.solravio.hela.menu.userprofile.UserProfileViewPagerActivity;
import com.solravio.hela.util.GlobalCache;
import com.solravio.hela.util.imagepreview.ImagePreview;
import com.tortavia.clingsdk.bleservice.BandRig;
import com.tortavia.clingsdk.model.SportRecord;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each activity of the manifest opened from the intent the app builds for it (where nothing in
 * the app starts one, from its manifest entry), under a signed-in session with the band bound.
 */
public class ScreensTest extends AppRig {
    @Test
    public void eachScreenOpensWithItsContent() throws Exception {
        // Reports Bluetooth LE as present on the shadowed device, so screens that check for it
        // before using the band keep going.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true); // a phone the band pairs with
        BandRig rig = pairedSession();
        // Seconds since the epoch; both the trail record and the day extras use this unit.
        long now = System.currentTimeMillis() / 1000L;
        // An hour-long record ending now with gps id 1, placed in GlobalCache where the trail list
        // screen reads it.
        SportRecord trail = new SportRecord(); // the record MyTrailRecordListV3Activity picks
        trail.gpsId = 1;
        trail.startTime = now - 3600;
        trail.endTime = now;
        GlobalCache.getInstance().currentInfo = trail;
        ArrayList<String> images = new ArrayList<>(Collections.singletonList("http://127.0.0.1:1/a.jpg"));
        // extras() turns the int 3 into putInt and the long now into putLong; both sports screens
        // share this Bundle.
        Bundle day = extras("sportType", 3, "daytime", now);
        // Order matters only for the report: a row that throws is recorded and the loop moves on
        // to the next row.
        Object[][] table = { // the activity, its extras as the app puts them, a view of its content
            {StartupActivity.class, null, R.id.Viewpager_startup_Content},
            {LogInActivity.class, null, R.id.EditText_SignIn_Email},
            {LogUpActivity.class, null, R.id.EditText_SignUp_Email},
            {LogUpPhoneActivity.class, null, R.id.EditText_SignUpPhone_PhoneNum},
            {ResetPasswordActivity.class, null, R.id.rl_reset_with_phone},
            {SetPasViaPhoneActivity.class, extras("VIA_WAY", 0), R.id.Rlay_SetPasViaPhone_Account},
            {MainActivity.class, null, R.id.Txtv_Main_TopTimeDisplay},
            {MainMenuActivity.class, null, R.id.Rlay_MainMenu_DeviceArea},
            {SettingMainActivity.class, null, R.id.Rlay_SettingMain_PersonalInfo},
            {SettingPersonInfoActivity.class, extras("STRING_BUNDLE_PERSONINFO_INTENTCASE", 1), R.id.Rlay_PersonInfo_MainPage},
            {SettingAboutActivity.class, null, R.id.Rlay_SettingAbout_Mainpage},
            {SettingAppLanguageActivity.class, null, R.id.Imgv_SettingAppLanguage_APPLanguageEnglishSelectionIcon},
            {SettingUserManualActivity.class, null, R.id.Webv_SettingUseMannual_ToWebPage},
            {SettingSmartAndReminderActivity.class, null, R.id.Rlay_SettingSmartAndReminder_SmartNotification},
            {SettingSmartNotificationActivity.class, null, R.id.SBtn_SettingSmartNotification_CallIn},
            {UserProfileViewPagerActivity.class, null, R.id.Vpage_UserProfileViewpager_Content},
            {DeviceConnectViewPagerV2Activity.class, null, R.id.Vpger_DeviceConnectViewPagerV2_BindPager},
            {DeviceDetailViewPagerV2Activity.class, null, R.id.cling_connectclingviewpagermain_pager},
            {DeviceSettingViewPagerActivity.class, null, R.id.Rlay_DeviceSetting_MainPage},
            {NewTodayHealthInfoMainActivity.class, null, R.id.Rlay_new_todayhealthinfo_all},
            {SportsStatisticsActivity.class, day, R.id.cling_social_xlist_refresh_view},
            {SportChartsV2Activity.class, day, R.id.View_SportCharts_SportsStatsHeaderView},
            {ReminderMainV2Activity.class, null, R.id.switchbtn_reminderv2_oclock_reminder},
            {AddReminderActivity.class, null, R.id.TimePicker_AddReminder_Alarm},
            {SleepReminderActivity.class, null, R.id.Switch_sleepreminder_DisableAlarm},
            {SleepReminderWeekdayActivity.class, null, R.id.view_sleepreminderweekday_setWeekdays},
            {MyTrailRecordListV3Activity.class, null, R.id.recyclerview_mytrailrecordlistv3_content},
            {TrailRecordPagerActivity.class, extras("com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_DAYTIME", trail.startTime,
                    "com.tortavia.cling.util.ClingConst.STRING_BUNDLE_MAP_DETAIL_ENDTIME", trail.endTime,
                    "com.tortavia.cling.util.ClingConst.BUNDLE_STRING_MAP_DETAIL_TRAIL_TYPE", trail.trailType), R.id.Mapv_trialrecordpager_Track_Amap},
            {ImagePreview.class, extras("imagelist", images, "imageindex", 0), R.id.image_preview_pager},
        };
        List<String> faults = new ArrayList<>();
        // Makes bindService create the bound service, so screens that bind the band service get a
        // live one.
        System.setProperty("robolectric.bindRealServices", "true"); // a bound service is created, as the system does
        for (Object[] row : table) {
            // Unchecked, but safe because every first cell in the table is an Activity class.
            Class<? extends Activity> type = (Class<? extends Activity>) row[0];
            Intent intent = new Intent(app, type);
            if (row[1] != null) {
                intent.putExtras((Bundle) row[1]);
            }
            try {
                // setup() takes the activity through create, start, postCreate and resume, and
                // makes it visible.
                Activity screen = Robolectric.buildActivity(type, intent).setup().get();
                // Runs the work the screen posted to the main looper during setup, so content
                // added later is present before the lookup.
                shadowOf(Looper.getMainLooper()).idle();
                if (screen.findViewById((Integer) row[2]) == null) {
                    faults.add(type.getSimpleName() + ": no content");
                }
            } catch (Throwable e) {
                e.printStackTrace();
                faults.add(type.getSimpleName() + ": " + e);
            }
        }
        // Cleared before the assertion, so a failure here cannot leave the next test binding real
        // services.
        System.clearProperty("robolectric.bindRealServices");
        rig.close();
        // Comparing with an empty list prints every fault in the failure message.
        assertEquals(Collections.emptyList(), faults);
    }

    /**
     * Takes key/value pairs: Integer values go in as ints, Long values as longs, and anything else
     * is cast to ArrayList<String>. An odd number of arguments overruns the array on the last key.
     */
    private static Bundle extras(Object... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object value = pairs[i + 1];
            if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else {
                bundle.putStringArrayList(key, (ArrayList<String>) value);
            }
        }
        return bundle;
    }
}
