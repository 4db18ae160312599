/*
 * Shows a two-state About screen. State 0 is an info panel with the version text and an optional
 * policy row; state 1 is a web view that loads a policy page. onCreate reads versionName and
 * versionCode from the package manager, then showPage(state) picks the page from the state field.
 * A click on the policy row sets state to 1, and onNavBackPressed sets it back to 0 before
 * deferring to the base class. Each switch slides the web view in or out, and onSlideAnimationDone
 * hides the page being left once its animation ends.
 */
package com.solravio.hela.menu.setting;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.baseview.NavigationBarView;
import com.solravio.hela.util.HelaApp;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.baseactivity.HelaNavigationActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;

/**
 * this activity is for user to view the about page.
 */
public class SettingAboutActivity extends HelaNavigationActivity {

    /** log tag. */
    private static final String TAG = SettingAboutActivity.class.getSimpleName();

    /** text view for displaying content. */
    private TextView textView;

    /** current state of page. */
    private int state;

    /**
     * Set in onCreate from the package info. It stays null if the package lookup fails, and the
     * page is still shown.
     */
    private String versionName;

    /**
     * The integer version code stored as text; for example, 42 becomes "42". It stays null under
     * the same failure.
     */
    private String versionCode;

    /** network callback that logs weather forecast responses. */
    private NetworkCallback networkCallback = new NetworkCallback() {
        @Override
        public void onFailure(NetworkRequest request, Object data) {

        }

        @Override
        public void onStringResult(NetworkRequest request, String message) {

        }

        @Override
        public boolean onMapResult(NetworkRequest request, HashMap<String, Object> map) {
            // Only map results whose request URL starts with the SDK's server base URL followed by
            // the forecast path are logged. Every other map result passes through untouched.
            if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "weather/Forecast")) {
                LogUtil.debug(TAG, "onResponse weather/Forecast map is" + map.toString());
            }
            return false;
        }

        @Override
        public boolean onHttpResponse(NetworkRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public void onBytesResult(NetworkRequest request, Object data) {

        }
    };

    /**
     * Instantiates a new setting about activity.
     */
    public SettingAboutActivity() {
        super();
        textView = null;
        // State 0 is the info panel, so a new instance starts there.
        state = 0;
        versionName = null;
        versionCode = null;
    }

    /**
     * display the help page.
     *
     * @param pageId
     *            the page id
     */
    private void showPage(final int pageId) {
        // Only page ids 0 and 1 are handled. Any other value falls through the switch and changes
        // nothing on screen.
        switch (pageId) {
            case 0:
                showAboutPage();
                break;
            case 1:
                showPolicyPage();
                break;
        }
    }

    /**
     * Show about page.
     */
    private void showAboutPage() {
        final RelativeLayout rlAboutPage = (RelativeLayout) findViewById(R.id.Rlay_SettingAbout_Mainpage);

        final ImageView imgv = (ImageView) findViewById(R.id.Imgv_SettingAbout_Icon);
        imgv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Load the policy view
        final WebView wvPolicy = (WebView) findViewById(R.id.Webv_SettingAbout_Policypage);
        // The panel is made visible before the web view starts sliding out, so it is already drawn
        // underneath while the policy page leaves.
        rlAboutPage.setVisibility(View.VISIBLE);
        slideOutToRight(wvPolicy, new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Once the slide-out ends, the web view is set to GONE through
                // onSlideAnimationDone, so it no longer sits over the panel.
                rlAboutPage.clearAnimation();
                onSlideAnimationDone(wvPolicy);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        //choose to display private policy or not
        final RelativeLayout privatePolicyItem = (RelativeLayout) findViewById(R.id.Rlay_SettingAbout_ToPolicy);

        final TextView TxtvVersion = (TextView) findViewById(R.id.Txtv_SettingAbout_VersionAndDeclaration);

        // The year comes from the device clock each time the panel is shown, not from build data.
        long now = System.currentTimeMillis();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        final String strYear = String.valueOf(calendar.get(Calendar.YEAR));

        LogUtil.debug(TAG, "AppVersion: %s, AppSubVersion is %s, strYear is %s", versionName, versionCode, strYear);

        // The US edition gets a "-US" suffix as the third format argument; in every other edition
        // nothing is added in that slot.
        String addReg = "";
        if (AppUtils.isUsEdition()) {
            addReg = "-US";
        }

        // Arguments are passed in this order: version name, version code, edition suffix, year.
        // The resource string must consume them in that order.
        TxtvVersion.setText(String.format(getString(R.string.Text_SettingAbout_VersionDeclaration), versionName, versionCode, addReg, strYear));

        final int appLang = ClingSharedPreferenceUtil.getInstance().getAppLanguage();
        LogUtil.debug(TAG, "tester StartupActivity onCreate ClingSharedPreferenceUtil.getInstance().getAPPLanguage()  is " + appLang);
        // The stored value follows the icon order of the language screen. Value 1 is English and
        // hides the policy row. Values 2 and 3 are the two Chinese options and show it. Any other
        // value, such as 0 for the system language, falls back to the system locale below.
        if (appLang == 1) {
            LogUtil.debug(TAG, "startup applang eng");
            privatePolicyItem.setVisibility(View.GONE);
        } else if (appLang == 2 || appLang == 3) {
            privatePolicyItem.setVisibility(View.VISIBLE);
        } else {
            final Locale curLocale = HelaApp.getInstance().getSysLocale();
            // The check is done on the bare language code, so "zh" matches whatever the region;
            // any other language hides the row.
            if (curLocale.getLanguage().endsWith("zh")) {
                privatePolicyItem.setVisibility(View.VISIBLE);
            } else {
                privatePolicyItem.setVisibility(View.GONE);
            }
        }

        privatePolicyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // State is set before calling showPage so that a later back press knows the policy
                // page is open and returns to the panel instead of leaving the screen.
                state = 1;
                showPage(state);

            }
        });

        // Prepare Nav bar
        navigationBar.setNavTitle(R.string.Text_SettingAbout_Navigationbar);
        navigationBar.setBackClickable(true);
    }

    @Override
    protected void findNavigationBar() {
        navigationBar = (NavigationBarView) findViewById(R.id.NavigationBar_SettingAbout_navigationbarview);
        // Set navigation title text color
        navigationBar.setNavTitleTxtColor(getResources().getColor(R.color.tortavia_font_black));
    }

    // Show privacy policy page
    private void showPolicyPage() {
        final RelativeLayout rlAboutPage = (RelativeLayout) findViewById(R.id.Rlay_SettingAbout_Mainpage);
        final WebView wvPolicy = (WebView) findViewById(R.id.Webv_SettingAbout_Policypage);
        // The web view is made visible before the slide-in so that it can animate into view over
        // the panel.
        wvPolicy.setVisibility(View.VISIBLE);

        WebSettings webSettings = wvPolicy.getSettings();
        // 设置WebView属性，能够执行Javascript脚本
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        wvPolicy.loadUrl("https://m.vendor.example/home/software");

        wvPolicy.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links starting with https, in any letter case, load inside this same web view.
                // Any other non-null URL, such as a mail or phone link, is handed to whatever
                // activity handles ACTION_VIEW; if none exists, that is only logged.
                if (url != null && url.toLowerCase(Locale.US).startsWith("https://")) {
                    view.loadUrl(url);
                } else if (url != null) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (final ActivityNotFoundException e) {
                        LogUtil.debug(TAG, "no activity to open " + url);
                    }
                }
                // Returning true for every URL, null included, means the web view never loads a
                // link by itself; the branches above are the only way navigation continues.
                return true;
            }
        });

        slideInFromRight(wvPolicy, new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // After the slide-in finishes, the info panel underneath is hidden, so only the
                // policy page stays in the layout.
                wvPolicy.clearAnimation();
                onSlideAnimationDone(rlAboutPage);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        // Prepare Nav bar
        navigationBar.setNavTitle(R.string.Text_SettingAbout_NavPolicy);
        navigationBar.setBackClickable(true);

    }

    @Override
    protected void onSlideAnimationDone(final View anim) {
        LogUtil.debug(TAG, "SlideAnimationDone is in ");
        // Receives the view that was just slid away. GONE also removes it from layout, not just
        // from sight.
        anim.setVisibility(View.GONE);
    }

    // Intentionally does nothing.
    public static void change(String what) {
    }

    @Override
    protected void onNetworkReady() {

    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        return false;
    }

    @Override
    protected void rebindServices() {
        // Bind main layout
        setContentView(R.layout.activity_settingabout);
    }

    @Override
    protected void onNavBackPressed() {
        // On the policy page, back returns to the panel through showPage(0). Only on the panel
        // does back leave the screen through the base class.
        if (state == 1) {
            //  click back when in the second page
            state = 0; // go back to the first page.
            showPage(state);
        } else {
            super.onNavBackPressed();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.enableTag(TAG);
        final String str = new String("now");

        change(str);
        LogUtil.debug(TAG, "1:" + str);

        // Get version from the app
        final PackageManager pm = getPackageManager();
        PackageInfo pi;
        try {
            // Flag 0 requests only the basic package info, which is enough for the two version
            // fields.
            pi = pm.getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
            versionCode = String.valueOf(pi.versionCode);
        } catch (final PackageManager.NameNotFoundException e1) {
            // On failure both version fields stay null, and the panel is still built with them.
            e1.printStackTrace();
        }

        // Go to the selected page
        showPage(state);
    }

}
