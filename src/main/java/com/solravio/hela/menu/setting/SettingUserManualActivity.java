/*
 * Shows the user manual for the current device model in a WebView. onCreate enables DOM storage
 * and JavaScript on the view, then turns the model checks into a device type code. loadManualPage
 * turns that code and the UI language into a manual page address and loads it. It also installs a
 * WebViewClient that keeps followed links in the same view.
 */
package com.solravio.hela.menu.setting;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solravio.hela.R;
import com.solravio.hela.baseview.NavigationBarView;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.baseactivity.HelaNavigationActivity;

/**
 * 用户指南
 */
public class SettingUserManualActivity extends HelaNavigationActivity{

    /**
     * Assigned in onCreate; loadManualPage uses it without a null check, so it must be assigned
     * first.
     */
    private WebView webView = null;

    /**
     * Codes 1 to 5, 7 and 8 pick a page with a zh-cn language parameter when the UI language code
     * ends with zh, and en-us otherwise. Code 6 has a single page with no language parameter. Any
     * other code, such as 0, matches no case, so nothing is loaded and no client is set. For
     * example, a band model (code 2) on a Chinese-language phone loads the band page with
     * lang=zh-cn.
     */
    private void loadManualPage(int deviceType) {
        // getLanguage gives only the language code, such as zh or en, so every Chinese region
        // variant picks the zh-cn page. The variable is reused below to hold the page address.
        String locale = getResources().getConfiguration().locale.getLanguage();

        switch(deviceType) {
            case 1:
                if(locale.endsWith("zh")){
                    locale = "http://m.manuals.example/manual/basic?lang=zh-cn";
                }
                else{
                    locale = "http://m.manuals.example/manual/basic?lang=en-us";
                }
                webView.loadUrl(locale);
                // Loading the link in the same view and returning true keeps navigation inside
                // this activity rather than passing the link to another app. Every case installs
                // an identical client.
                webView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });
                break;
            case 2:
                if(locale.endsWith("zh")){
                    locale = "http://m.manuals.example/manual/band?lang=zh-cn";
                }
                else{
                    locale = "http://m.manuals.example/manual/band?lang=en-us";
                }
                webView.loadUrl(locale);
                webView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        view.loadUrl(url);
                        return true;
                    }
                });
                break;
            case 3:
                if(locale.endsWith("zh")){
                    locale = "http://m.manuals.example/manual/nfc?lang=zh-cn";
                }
                else{
                    locale = "http://m.manuals.example/manual/nfc?lang=en-us";
                }
                webView.loadUrl(locale);
                webView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        view.loadUrl(url);
                        return true;
                    }
                });
                break;
            case 4:
                if(locale.endsWith("zh")){
                    locale = "http://m.manuals.example/manual/voc?lang=zh-cn";
                }
                else{
                    locale = "http://m.manuals.example/manual/voc?lang=en-us";
                }
                webView.loadUrl(locale);
                webView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        view.loadUrl(url);
                        return true;
                    }
                });
                break;

            case 5:
                if(locale.endsWith("zh")){
                    locale = "http://m.manuals.example/Home/PaceManual?lang=zh-cn";
                }
                else{
                    locale = "http://m.manuals.example/Home/PaceManual?lang=en-us";
                }
                webView.loadUrl(locale);
                webView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        view.loadUrl(url);
                        return true;
                    }
                });
                break;
            case 6:
                // This case ignores the UI language and always loads the same page.
                locale = "http://m.manuals.example/Home/BandPayManual";
                webView.loadUrl(locale);
                webView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        view.loadUrl(url);
                        return true;
                    }
                });
                break;
            case 7:
                if(locale.endsWith("zh")){
                    locale = "http://m.manuals.example/Home/GoManual?lang=zh-cn";
                }
                else{
                    locale = "http://m.manuals.example/Home/GoManual?lang=en-us";
                }
                webView.loadUrl(locale);
                webView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        view.loadUrl(url);
                        return true;
                    }
                });
                break;
            case 8:
            {
                final String baseUrl = "http://m.manuals.example/home/AuraManual?lang=";
                // The same language choice as the other cases, written as one expression appended
                // to a shared base address.
                locale = baseUrl + (locale.endsWith("zh") ? "zh-cn" : "en-us");
                webView.loadUrl(locale);
                webView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        view.loadUrl(url);
                        return true;
                    }
                });
                break;
            }
        }
    }

    @Override
    protected void findNavigationBar() {
        navigationBar = (NavigationBarView) findViewById(R.id.NBar_SettingUseMannual_Navigation);
        navigationBar.setNavTitleTxtColor(this.getResources().getColor(R.color.tortavia_font_black));
    }

    @Override
    protected void rebindServices() {
        setContentView(R.layout.activity_settingusemannual);
    }

    @Override
    protected void onNavBackPressed() {
        super.onNavBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigationBar.setNavTitle(R.string.Text_SettingUseMannual_NavTitle);

        // Stays 1 for a basic model, because the checks below run only for non-basic ones.
        int deviceType = 1;
        webView = (WebView) findViewById(R.id.Webv_SettingUseMannual_ToWebPage);
        // DOM storage and JavaScript are turned on before loadManualPage loads any page.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVisibility(View.VISIBLE);

        if(!HelaCommonUtil.isBasicModel()) {
            // The checks run in a fixed order and the first true one wins, so a model passing both
            // the band and NFC checks gets 2, not 3.
            if (HelaCommonUtil.isBandModel()) {
                deviceType = 2;
            } else if (HelaCommonUtil.isNfcModel()) {
                deviceType = 3;
            } else if (HelaCommonUtil.supportsVocAndAlcohol()) {
                deviceType = 4;
            }
            else if(HelaCommonUtil.isPaceModel())
            {
                deviceType = 5;
            }
            else if(HelaCommonUtil.isPayBandModel())
            {
                deviceType = 6;
            }
            else if(HelaCommonUtil.isGoGpsDevice())
            {
                deviceType = 7;
            }
            else if(HelaCommonUtil.isAuraDevice())
            {
                deviceType = 8;
            }
            else
            {
                // unknown model: no manual page is loaded
                deviceType = 0;
            }
        }

        loadManualPage(deviceType);
    }
}
