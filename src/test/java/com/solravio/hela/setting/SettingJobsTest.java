/*
 * Tests the settings menu through SettingRig's helpers: settings() opens the settings page, tap()
 * clicks a view and returns the screen it opens, and back(), top(), front() and dialog() read the
 * activity and dialog state. The tests cover navigation, the help link's query, cache clearing,
 * and saving smart-notification switches to the server and the band, including a failed save. They
 * also cover saving or discarding the app language, the manual URL per band model and language,
 * and the about page's privacy link. The app language set through ClingSharedPreferenceUtil
 * persists between steps, so later taps in a test see the language set earlier.
 */
package com.solravio.hela.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.SettingRig;
import com.solravio.hela.baseview.HelaSwitchButton;
import com.solravio.hela.homepage.ReminderMainV2Activity;
import com.solravio.hela.homepage.SleepReminderActivity;
import com.solravio.hela.menu.setting.DeviceSettingViewPagerActivity;
import com.solravio.hela.menu.setting.SettingAboutActivity;
import com.solravio.hela.menu.setting.SettingAppLanguageActivity;
import com.solravio.hela.menu.setting.SettingMainActivity;
import com.solravio.hela.menu.setting.SettingPersonInfoActivity;
import com.solravio.hela.menu.setting.SettingSmartNotificationActivity;
import com.solravio.hela.menu.setting.SettingUserManualActivity;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.ImageThumbnailUtil;
import com.tortavia.clingsdk.util.SessionState;

import org.junit.Test;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import band.ShadowClingBleControl;

/** The menu's settings: the settings page, smart notifications, app language, user manual, about. */
public class SettingJobsTest extends SettingRig {

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        settings();
        // Pairs each row's view id with the activity it must open.
        Object[][] rows = {
            {R.id.Rlay_SettingMain_PersonalInfo, SettingPersonInfoActivity.class},
            {R.id.Rlay_SettingMain_SmartNotification, SettingSmartNotificationActivity.class},
            {R.id.Rlay_SettingMain_DeviceSetting, DeviceSettingViewPagerActivity.class},
            {R.id.Rlay_SettingMain_SmartReminder, ReminderMainV2Activity.class},
            {R.id.Rlay_SettingMain_AppLanguage, SettingAppLanguageActivity.class},
            {R.id.Rlay_SettingMain_SleepReminder, SleepReminderActivity.class},
            {R.id.Rlay_SettingMain_UseManual, SettingUserManualActivity.class},
            {R.id.Rlay_SettingMain_AboutApp, SettingAboutActivity.class},
        };
        for (Object[] row : rows) {
            Activity screen = tap((Integer) row[0]);
            assertEquals(row[1], screen.getClass());
            if (screen instanceof SettingPersonInfoActivity) {
                assertEquals(1, screen.getIntent().getIntExtra("STRING_BUNDLE_PERSONINFO_INTENTCASE", 0)); // editing, not sign-up
            }
            // Every screen must return to the settings page before the next row is tapped.
            assertTrue(back() instanceof SettingMainActivity);
        }
    }

    @Test
    public void helpAddressCarriesTheUserTheVersionsAndTheBand() throws Exception {
        settings();
        pairBand();
        top().findViewById(R.id.Rlay_SettingMain_Help).performClick();
        Intent page = next();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        Uri help = page.getData();
        assertEquals("m.my.vendor.example", help.getHost());
        // A positive member id makes the uid check below meaningful.
        assertTrue(SessionState.getInstance().getCachedInfo().memberId > 0);
        assertEquals(String.valueOf(SessionState.getInstance().getCachedInfo().memberId), help.getQueryParameter("uid"));
        assertEquals("1.0_build_1", help.getQueryParameter("av")); // the manifest's version name and code
        assertEquals("1.200", help.getQueryParameter("fv")); // the band's firmware
        assertEquals("unkonw", help.getQueryParameter("cid")); // the band's 8-character id is too short, no cling id came with the login
        assertEquals("en-us", help.getQueryParameter("lang"));
        // No spaces in the link, so every query value is encoded.
        assertFalse(help.toString().contains(" "));
    }

    @Test
    public void clearCacheOnlyAfterOk() throws Exception {
        settings();
        // Writes one cache image and one thumbnail, so both locations have something to clear.
        ImageThumbnailUtil.saveImageCache2("http://127.0.0.1/a.jpg", new byte[] {1, 2});
        ImageThumbnailUtil.saveThumbnail("http://127.0.0.1/a.jpg", new byte[] {1, 2});
        File cache = new File(ImageThumbnailUtil.getCacheDirPath());
        int cached = cache.listFiles().length;
        assertTrue(cached > 0);
        top().findViewById(R.id.Rlay_SettingMain_ClearCache).performClick();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        follow();
        assertEquals(cached, cache.listFiles().length);
        top().findViewById(R.id.Rlay_SettingMain_ClearCache).performClick();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        follow();
        assertEquals(0, cache.listFiles().length); // thumbnails too
    }

    @Test
    public void smartNotificationsSavedThenSentToTheBand() throws Exception {
        settings();
        pairBand();
        tap(R.id.Rlay_SettingMain_SmartNotification);
        tap(R.id.SBtn_SettingSmartNotification_CallIn);
        await(() -> ShadowClingBleControl.settings.get("notificationCapability") != null);
        assertTrue(toasted(R.string.TEXT_UpdateSettingSuccess));
        assertEquals((short) 1024, ShadowClingBleControl.settings.get("notificationCapability")); // incoming call, bit 10
        assertEquals(true, ShadowClingBleControl.settings.get("smartNotification"));
        tap(R.id.SBtn_SettingSmartNotification_Social);
        // 1024 + 128 = 1152: incoming call (bit 10) and social (bit 7).
        await(() -> Short.valueOf((short) 1152).equals(ShadowClingBleControl.settings.get("notificationCapability"))); // and social, bit 7
        // The profile edit carries all three push flags, with missed call still 0.
        assertEquals("{\"devicepush\":{\"incomingcall\":1,\"social\":1,\"missedcall\":0}}", last("user/profile/edit").params().toString());
        assertEquals(1, SessionState.getInstance().getCachedInfo().devicePush.social); // the profile fetched again
        assertTrue(((HelaSwitchButton) top().findViewById(R.id.SBtn_SettingSmartNotification_Social)).getSwitchState());
    }

    @Test
    public void aFailedSaveResetsTheSwitches() throws Exception {
        settings();
        tap(R.id.Rlay_SettingMain_SmartNotification);
        // The next profile save fails once with code "5000".
        server.failNext("user/profile/edit", "5000", 1);
        tap(R.id.SBtn_SettingSmartNotification_CallMissed);
        await(() -> toasted(R.string.TEXT_UpdateSettingFailed));
        // The switch returns to off and the cached profile keeps 0 after the failed save.
        assertFalse(((HelaSwitchButton) top().findViewById(R.id.SBtn_SettingSmartNotification_CallMissed)).getSwitchState());
        assertEquals(0, SessionState.getInstance().getCachedInfo().devicePush.missedCall);
    }

    @Test
    public void theLanguageIsSavedAndTheScreensComeBackInIt() throws Exception {
        Activity page = settings();
        tap(R.id.Rlay_SettingMain_AppLanguage);
        top().findViewById(R.id.Imgv_SettingAppLanguage_APPLanguageSimplifiedCHNSelectionIcon).performClick();
        tap(R.id.Navbar_TextView_Navigation_Right); // Save
        // Simplified Chinese is stored as language 2.
        assertEquals(2, ClingSharedPreferenceUtil.getInstance().getAppLanguage());
        assertTrue(top() instanceof SettingMainActivity); // the language page closed itself
        // The settings page is recreated, a new instance, so it shows the new locale.
        Activity recreated = front();
        assertTrue(recreated instanceof SettingMainActivity);
        assertNotSame(page, recreated);
        assertEquals(Locale.SIMPLIFIED_CHINESE, recreated.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void anUnsavedChoiceIsAskedAboutOnBack() throws Exception {
        settings();
        tap(R.id.Rlay_SettingMain_AppLanguage);
        assertTrue(back() instanceof SettingMainActivity); // nothing chosen: no question
        tap(R.id.Rlay_SettingMain_AppLanguage);
        top().findViewById(R.id.Imgv_SettingAppLanguage_APPLanguageEnglishSelectionIcon).performClick();
        back();
        dialog().findViewById(R.id.Txtv_UnsaveWarningPop_Discard).performClick();
        assertTrue(front() instanceof SettingMainActivity);
        // Discarding keeps the earlier value 0.
        assertEquals(0, ClingSharedPreferenceUtil.getInstance().getAppLanguage());
        tap(R.id.Rlay_SettingMain_AppLanguage);
        top().findViewById(R.id.Imgv_SettingAppLanguage_APPLanguageTraditionalCHNSelectionIcon).performClick();
        back();
        dialog().findViewById(R.id.Txtv_UnsaveWarningPop_SaveIt).performClick();
        follow();
        // Traditional Chinese is stored as language 3 when saved from the back prompt.
        assertEquals(3, ClingSharedPreferenceUtil.getInstance().getAppLanguage());
        assertTrue(top() instanceof SettingMainActivity);
    }

    @Test
    public void theManualOfTheBandsModel() throws Exception {
        settings();
        AppUtils.setClingDeviceType(17); // as the pairing page sets it for the app's band
        WebView web = tap(R.id.Rlay_SettingMain_UseManual).findViewById(R.id.Webv_SettingUseMannual_ToWebPage);
        assertEquals("http://m.manuals.example/home/AuraManual?lang=en-us", shadowOf(web).getLastLoadedUrl());
        back();
        ClingSharedPreferenceUtil.getInstance().setAppLanguage(2);
        web = tap(R.id.Rlay_SettingMain_UseManual).findViewById(R.id.Webv_SettingUseMannual_ToWebPage);
        // The manual's lang parameter follows the app language: 2 gives zh-cn.
        assertEquals("http://m.manuals.example/home/AuraManual?lang=zh-cn", shadowOf(web).getLastLoadedUrl());
        back();
        AppUtils.setClingDeviceType(0); // no band chosen: no manual
        web = tap(R.id.Rlay_SettingMain_UseManual).findViewById(R.id.Webv_SettingUseMannual_ToWebPage);
        assertNull(shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsTheVersionAndThePrivacyPage() throws Exception {
        settings();
        Activity about = tap(R.id.Rlay_SettingMain_AboutApp);
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        // The declaration is filled with "1.0", "1", an empty string and the current year.
        assertEquals(about.getString(R.string.Text_SettingAbout_VersionDeclaration, "1.0", "1", "", year),
                ((TextView) about.findViewById(R.id.Txtv_SettingAbout_VersionAndDeclaration)).getText().toString());
        assertEquals(View.GONE, about.findViewById(R.id.Rlay_SettingAbout_ToPolicy).getVisibility()); // the system's English
        back();
        ClingSharedPreferenceUtil.getInstance().setAppLanguage(3);
        about = tap(R.id.Rlay_SettingMain_AboutApp);
        WebView policy = about.findViewById(R.id.Webv_SettingAbout_Policypage);
        assertEquals(View.VISIBLE, about.findViewById(R.id.Rlay_SettingAbout_ToPolicy).getVisibility()); // a Chinese app language
        tap(R.id.Rlay_SettingAbout_ToPolicy);
        assertEquals(View.VISIBLE, policy.getVisibility());
        assertEquals("https://m.vendor.example/home/software", shadowOf(policy).getLastLoadedUrl());
        tap(R.id.Navbar_ImageView_Navigation_Back); // back to the about page
        assertTrue(top() instanceof SettingAboutActivity);
        assertEquals(View.VISIBLE, about.findViewById(R.id.Rlay_SettingAbout_Mainpage).getVisibility());
        tap(R.id.Navbar_ImageView_Navigation_Back);
        assertTrue(front() instanceof SettingMainActivity);
        // Language 1 hides the privacy row again, as the system's English did.
        ClingSharedPreferenceUtil.getInstance().setAppLanguage(1);
        about = tap(R.id.Rlay_SettingMain_AboutApp);
        assertEquals(View.GONE, about.findViewById(R.id.Rlay_SettingAbout_ToPolicy).getVisibility());
    }
}
