/*
 * Lets the user pick one of four app languages, shown as four selection icons. An icon's position
 * in languageIcons is the value saved to shared preferences. onCreate binds the icons in a fixed
 * order, marks the one matching currentLanguage, and each icon click then moves the mark. Saving,
 * either from the buildActionFilter hook or from the dialog shown on back, writes selectedIndex,
 * applies the locale and sets a changed flag; when nothing changed, the screen just goes back.
 * When this screen is next created with that flag set, it clears the flag and goes back.
 */
package com.solravio.hela.menu.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.baseview.NavigationBarView;
import com.solravio.hela.util.LocaleUtil;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.baseactivity.HelaNavigationActivity;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * this class is for app language.
 */
public class SettingAppLanguageActivity extends HelaNavigationActivity {

    /** log tag. */
    private static final String TAG = SettingAppLanguageActivity.class.getSimpleName();

    /** language options icons. */
    private List<ImageView> languageIcons;

    /** selected index. */
    private int selectedIndex;

    /**
     * Instantiates a new setting app language activity.
     */
    public SettingAppLanguageActivity() {
        super();
        // Starts empty. The click listener and selectLanguage both index into it, so
        // bindLanguageIcons must have run before either is used.
        languageIcons = new ArrayList<ImageView>();
        selectedIndex = 0;
    }

    /** option click listener. */
    private final View.OnClickListener optionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            // Every icon is reset first so that exactly one shows the selected image afterwards.
            clearSelection();
            // The bound is 4 because bindLanguageIcons adds exactly four icons. If the clicked
            // view matches none of them, selectedIndex keeps its previous value and that icon is
            // marked again.
            for (int i = 0; i < 4; i++) {
                if (v.equals(languageIcons.get(i))) {
                    selectedIndex = i;
                    break;
                }
            }

            languageIcons.get(selectedIndex).setImageResource(R.drawable.itemselected);

        }

    };

    /**
     * With the given selected index selected and set others unselected.
     *
     * @param selectedIndex
     *            the selected index
     */
    private void selectLanguage(final int selectedIndex) {
        // The parameter shadows the field: this only marks the icon, while the field is set
        // separately in onCreate. Click listeners are attached here, after the icons are bound.
        clearSelection();
        languageIcons.get(selectedIndex).setImageResource(R.drawable.itemselected);
        for (final ImageView imgv : languageIcons) {
            imgv.setOnClickListener(optionClickListener);
        }
    }

    /**
     * Bind language options icons.
     */
    private void bindLanguageIcons() {
        final ImageView APPLanguageSelectionIcon = (ImageView) findViewById(R.id.Imgv_SettingAppLanguage_APPLanguageSystemSelectionIcon);
        // The add order fixes the stored values: 0 is the system option, 1 English, 2 simplified
        // Chinese and 3 traditional Chinese.
        languageIcons.add(APPLanguageSelectionIcon);

        final ImageView APPLanguageEngSelectionIcon = (ImageView) findViewById(R.id.Imgv_SettingAppLanguage_APPLanguageEnglishSelectionIcon);
        languageIcons.add(APPLanguageEngSelectionIcon);

        final ImageView APPLanguageSimpleCNSelectionIcon = (ImageView) findViewById(R.id.Imgv_SettingAppLanguage_APPLanguageSimplifiedCHNSelectionIcon);
        languageIcons.add(APPLanguageSimpleCNSelectionIcon);

        final ImageView APPLanguageTraditionalCNSelectionIcon = (ImageView) findViewById(R.id.Imgv_SettingAppLanguage_APPLanguageTraditionalCHNSelectionIcon);
        languageIcons.add(APPLanguageTraditionalCNSelectionIcon);

    }

    /**
     * Clear selection.
     */
    private void clearSelection() {
        for (final ImageView imgv : languageIcons) {
            imgv.setImageResource(R.drawable.itemunselected);
        }
    }

    /**
     * save language to shared preference and apply it.
     */
    private void saveLanguage() {
        // If the selection still equals the opening language, for example opening on English (1)
        // and tapping English again, nothing is written and the screen just goes back.
        if (isLanguageChanged()) {
            // Save language
            ClingSharedPreferenceUtil.getInstance().setAppLanguage(selectedIndex);
            // Apply language
            applyLanguage();
            LogUtil.debug(TAG, "po01");
            // The flag is set after applyLanguage. When this screen is next created, onCreate sees
            // the flag, clears it and goes back.
            ClingSharedPreferenceUtil.getInstance().setAppLanguageChanged(true);
        } else {
            LogUtil.debug(TAG, "po02");
            // Language not changed, go back
            goBack();
        }
    }

    /**
     * is app language changed?
     *
     * @return true, if is language changed
     */
    private boolean isLanguageChanged() {
        // currentLanguage is the value this screen opened with, as copied into selectedIndex in
        // onCreate. Any tap on a different icon makes this true.
        return currentLanguage != selectedIndex;
    }

    /**
     * apply the selected language.
     */
    private void applyLanguage() {
        LogUtil.debug(TAG, "setLanguage ClingSharedPreferenceUtil.getInstance().getAPPLanguage() is " + ClingSharedPreferenceUtil.getInstance().getAppLanguage());
        // The locale is built from the value just read back from preferences rather than from
        // selectedIndex, so it matches what was saved.
        final Locale newlocale = LocaleUtil.getLocale(ClingSharedPreferenceUtil.getInstance().getAppLanguage());
        LogUtil.debug(TAG, "newlocale is " + newlocale);
        LocaleUtil.applyLocale(this, newlocale);

        recreate();

        finish();
    }

    @Override
    protected void findNavigationBar() {
        navigationBar = (NavigationBarView) findViewById(R.id.NBar_SettingAppLanguage_Navigation);
    }

    @Override
    protected void handleBack() {
        if (isLanguageChanged()) {
            // Show unsave warning
            final AlertDialog.Builder b1 = new AlertDialog.Builder(this, 3);
            final View popView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_unsavewarning_pop, null);
            final AlertDialog dialog = b1.create();
            dialog.setView(popView, 0, 0, 0, 0);
            // The dialog cannot be cancelled, so the user must choose save or discard; tapping
            // outside or pressing back leaves it open.
            dialog.setCancelable(false);
            dialog.show();

            final TextView SaveData = (TextView) popView.findViewById(R.id.Txtv_UnsaveWarningPop_SaveIt);
            final TextView DonotSaveData = (TextView) popView.findViewById(R.id.Txtv_UnsaveWarningPop_Discard);

            SaveData.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The dialog is dismissed first, because saveLanguage either goes back or
                    // recreates and finishes this activity.
                    dialog.dismiss();
                    saveLanguage();
                }
            });

            DonotSaveData.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View arg0) {
                    dialog.dismiss();
                    goBack();
                }
            });
            navigationBar.setBackClickable(true);
        } else {
            // With no change pending, back behaves exactly as in the base class, with no dialog.
            super.handleBack();
        }
    }

    @Override
    protected void rebindServices() {
        // Bind main layout
        setContentView(R.layout.activity_settingapplanguage);
    }

    @Override
    protected void buildActionFilter() {
        saveLanguage();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag was set by a save on an earlier instance. It is reset before going back, so
        // only this one creation is skipped.
        if (ClingSharedPreferenceUtil.getInstance().isAppLanguageChanged()){
            ClingSharedPreferenceUtil.getInstance().setAppLanguageChanged(false);
            goBack();
        }
        LogUtil.enableTag(TAG);
        LogUtil.debug(TAG, "onCreate is in");
        navigationBar.setNavTitle(R.string.Text_SettingAppLanguage_NavTitle);
        navigationBar.setBackClickable(true);
        navigationBar.setRightClickable(true);
        navigationBar.setNavRightText(R.string.TEXT_SAVE);
        // Set navigation title text color
        navigationBar.setNavTitleTxtColor(getResources().getColor(R.color.tortavia_font_black));
        navigationBar.setNavRightTextColor(getResources().getColor(R.color.tortavia_font_black));
        bindLanguageIcons();
        // Starting selectedIndex at currentLanguage keeps isLanguageChanged false until the user
        // taps a different option.
        selectedIndex = currentLanguage;
        selectLanguage(currentLanguage);
    }

    @Override
    protected void onRestart() {
        LogUtil.debug(TAG, "OnRestart is in");
        super.onRestart();
    }

}
