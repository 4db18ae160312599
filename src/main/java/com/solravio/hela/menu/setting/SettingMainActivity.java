/*
 * Builds the main settings menu. onCreate looks up each row, hides groups of rows depending on the
 * app mode, and attaches click handlers that open other setting screens, the help page or a
 * cache-clearing dialog. buildHelpUrl collects the member id, app version, device firmware version
 * and id, phone model and language from SessionState and the package manager. It passes each value
 * through saveHeartMac and formats them into one query string. When none of guest, full or demo
 * mode is active, the default mode is applied after the rows are hidden.
 */
package com.solravio.hela.menu.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.baseview.NavigationBarView;
import com.solravio.hela.homepage.ReminderMainV2Activity;
import com.solravio.hela.homepage.SleepReminderActivity;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.baseactivity.HelaNavigationActivity;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.ImageThumbnailUtil;
import com.tortavia.clingsdk.util.SessionState;

import java.util.Locale;

/**
 * this activity is for user to display the main page of settings.
 */
public class SettingMainActivity extends HelaNavigationActivity {

    /**
     * Replaces characters that would break URL query parameters with underscores.
     *
     * @param originString
     *            the origin string
     * @return the string
     */
    private String saveHeartMac(final String originString) {
        // A null input is returned unchanged. Otherwise "&", "?" and spaces each become "_"; for
        // example, "1.2 beta&x" becomes "1.2_beta_x".
        String afterString = originString;
        if (originString != null) {
            // Replace & with _
            afterString = originString.replace("&", "_");
            afterString = afterString.replace("?", "_");
            afterString = afterString.replace(" ", "_");
        }

        return afterString;
    }

    /**
     * Returns null only when the package lookup fails; the help row's click then does nothing.
     */
    private String buildHelpUrl() {
        String result = null;
        final MemberDetail member = SessionState.getInstance().getCachedInfo();
        final PackageManager pm = getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
            // Uid
            final int uid = member.memberId;
            // APP version
            final String versionStr = "" + pi.versionName + "_build_" + pi.versionCode;
            // For example, versionName 2.1 and versionCode 57 give "2.1_build_57".
            String av = versionStr;
            // Mobile model
            String mobilemodel = android.os.Build.MODEL + "_SDK_" + android.os.Build.VERSION.SDK_INT + "_ver_" + Build.VERSION.RELEASE;

            // Fallback text for firmware version and device id. It is sent when SessionState has
            // no device context or lacks those values.
            String fv = "unkonw";
            String cid = "unkonw";

            final PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfoContext = SessionState.getInstance().getDeviceInfoContext();
            if (deviceInfoContext != null) {
                fv = deviceInfoContext.softwareVersion != null ? deviceInfoContext.softwareVersion : "unkonw";
                // A device id of 10 characters or fewer is not sent. The session's locale string
                // goes in the cid slot instead when it is non-null; otherwise the fallback stays.
                if (deviceInfoContext.clingId != null && deviceInfoContext.clingId.length() > 10) {
                    cid = deviceInfoContext.clingId;
                } else if (SessionState.getInstance().locale != null) {
                    cid = SessionState.getInstance().locale;
                }
            }

            final String curLan = Locale.getDefault().getLanguage();
            String lang = "en-us";
            // Only a system language of exactly "zh" maps to zh-cn. Every other language,
            // including an empty code, is sent as en-us.
            if (curLan != null && curLan.length() > 0) {
                if (curLan.equals("zh")) {
                    lang = "zh-cn";
                }
            }

            // Each value is sanitized separately, so a separator inside a value cannot start a new
            // query parameter; for example, a model name with a space gets an underscore there.
            fv = saveHeartMac(fv);
            av = saveHeartMac(av);
            cid = saveHeartMac(cid);
            mobilemodel = saveHeartMac(mobilemodel);
            lang = saveHeartMac(lang);
            // uid is written with %d as the raw member id. The other five values are inserted as
            // already-sanitized strings.
            result = String.format("http://m.my.vendor.example/help/service?uid=%d&av=%s&fv=%s&cid=%s&mv=%s&os=android&lang=%s", uid, av, fv, cid, mobilemodel, lang);
            // Replaces any spaces that remain anywhere in the finished URL, not only in the
            // inserted values.
            result = result.replace(" ", "_");
        } catch (final PackageManager.NameNotFoundException e1) {
            // On failure, result keeps its initial null.
            e1.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onNetworkReady() {

    }

    @Override
    protected void findNavigationBar() {
        navigationBar = (NavigationBarView) findViewById(R.id.NavigationBar_Setting_navigationbarview);
        // Set navigation title text color
        navigationBar.setNavTitleTxtColor(getResources().getColor(R.color.tortavia_font_black));
    }

    @Override
    protected void rebindServices() {
        // Bind main layout
        setContentView(R.layout.activity_setting);

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        navigationBar.setNavTitle(R.string.Text_Setting_Navigationbar);

        // Links
        final View appGeneralItem = findViewById(R.id.Rlay_SettingMain_AppGeneral);
        final View personalInfoItem = findViewById(R.id.Rlay_SettingMain_PersonalInfo);
        final View anboutAppItem = findViewById(R.id.Rlay_SettingMain_AboutApp);
        final TextView txvTimeLineLabel = (TextView) findViewById(R.id.Txtv_SettingMain_TimeLineLabel);
        final View bubbleSettingItem = findViewById(R.id.Rlay_SettingMain_BubbleSetting);
        final TextView txvDeviceLabel = (TextView) findViewById(R.id.Txtv_SettingMain_DeviceLabel);
        final View smartNotificationItem = findViewById(R.id.Rlay_SettingMain_SmartNotification);
        final View deviceSettingItem = findViewById(R.id.Rlay_SettingMain_DeviceSetting);
        final View smartReminderItem = findViewById(R.id.Rlay_SettingMain_SmartReminder);
        final View sleepReminderItem = findViewById(R.id.Rlay_SettingMain_SleepReminder);
        final TextView txvAdvanceLabel = (TextView) findViewById(R.id.Txtv_SettingMain_AdvanceLabel);
        final View advancedSettingItem = findViewById(R.id.Rlay_SettingMain_AdvancedSetting);
        final View privacyItem = findViewById(R.id.Rlay_SettingMain_Privacy);
        final View pwdPromptLayout = findViewById(R.id.Rlay_SettingMain_Password);
        final View appLanguageItem = findViewById(R.id.Rlay_SettingMain_AppLanguage);
        final View useManualItem = findViewById(R.id.Rlay_SettingMain_UseManual);
        final View appsMutualItem = findViewById(R.id.Rlay_SettingMain_AppsMutual);
        final View helpItem = findViewById(R.id.Rlay_SettingMain_Help);
        final View rlClearCache = findViewById(R.id.Rlay_SettingMain_ClearCache);



        // These checks run only outside full mode. Lite and minimal are tested independently, so
        // if both report true, the union of both row sets is hidden. Lite mode hides the help row
        // and minimal mode does not; minimal mode additionally hides the timeline, bubble, privacy
        // and password rows.
        if(!HelaCommonUtil.isFullMode()) {
            if (AppUtils.isLiteMode()) {
                txvDeviceLabel.setVisibility(View.GONE);
                smartNotificationItem.setVisibility(View.GONE);
                deviceSettingItem.setVisibility(View.GONE);
                smartReminderItem.setVisibility(View.GONE);
                sleepReminderItem.setVisibility(View.GONE);
                appsMutualItem.setVisibility(View.GONE);
                useManualItem.setVisibility(View.GONE);
                helpItem.setVisibility(View.GONE);
            }
            if (AppUtils.isMinimalMode()) {
                txvDeviceLabel.setVisibility(View.GONE);
                smartNotificationItem.setVisibility(View.GONE);
                deviceSettingItem.setVisibility(View.GONE);
                smartReminderItem.setVisibility(View.GONE);
                sleepReminderItem.setVisibility(View.GONE);
                txvTimeLineLabel.setVisibility(View.GONE);
                bubbleSettingItem.setVisibility(View.GONE);
                privacyItem.setVisibility(View.GONE);
                pwdPromptLayout.setVisibility(View.GONE);
                useManualItem.setVisibility(View.GONE);
                appsMutualItem.setVisibility(View.GONE);

            }
        }



        // This runs after the visibility checks above. Rows are not re-evaluated for the mode that
        // applyDefaultMode sets until the screen is built again.
        if(!HelaCommonUtil.isGuestMode() && (!HelaCommonUtil.isFullMode() )&& (!HelaCommonUtil.isDemoMode()))
        {
        	HelaCommonUtil.applyDefaultMode();
        }

        appGeneralItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             }
        });
        // Item click event
        personalInfoItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent intent = new Intent();
                // Unlike the other rows, which use openPage, the person-info screen is started
                // with an explicit Intent carrying the case extra 1.
                intent.putExtra("STRING_BUNDLE_PERSONINFO_INTENTCASE", 1);
                intent.setClass(SettingMainActivity.this, SettingPersonInfoActivity.class);
                startActivity(intent);
            }
        });

        smartNotificationItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openPage(SettingSmartNotificationActivity.class);
            }
        });

        deviceSettingItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openPage(DeviceSettingViewPagerActivity.class);
            }
        });

        smartReminderItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openPage(ReminderMainV2Activity.class);
            }
        });

        privacyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
            }
        });

        pwdPromptLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
            }
        });

        appLanguageItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                openPage(SettingAppLanguageActivity.class);
            }
        });

        sleepReminderItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                openPage(SleepReminderActivity.class);
            }
        });

        advancedSettingItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
            }
        });

        useManualItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openPage(SettingUserManualActivity.class);
            }
        });

        appsMutualItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Bundle appbun = new Bundle();
            }
        });

        anboutAppItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                openPage(SettingAboutActivity.class);
            }
        });

        bubbleSettingItem.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			}});

        helpItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final String howToUrl = buildHelpUrl();
                // A null URL, meaning the package lookup failed, makes this click do nothing.
                if (howToUrl != null) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(howToUrl));
                    startActivity(intent);
                }
            }
        });

        // Clear cache
        rlClearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The dialog is built with the dark holo theme and the clear-cache title and
                // message. Only a positive button is added below.
                final AlertDialog clearAlert = createAlertDialog(SettingMainActivity.this, AlertDialog.THEME_HOLO_DARK, getString(R.string.Text_Setting_Table_Clear_Cache),
                        getString(R.string.Text_Setting_Table_Clear_Cache_Message));
                clearAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.TEXT_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int arg1) {
                        // The listener is registered on the positive button only, so this check
                        // only guards against any other button code being delivered.
                        if (arg1 != DialogInterface.BUTTON_POSITIVE) {
                            return;
                        }

                        // Clear the cache
                        ImageThumbnailUtil.clearCache(true);
                    }
                });
                clearAlert.show();
            }
        });

    }

}
