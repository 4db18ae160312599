/*
 * Runs a paged profile editor over six stacked RelativeLayouts: a summary page, avatar and
 * nickname, gender and birth date, height and weight, location, and a finish page. The launching
 * intent picks the mode. From sign-up the user walks pages 1 to 5 in order; from settings the
 * summary page opens, and only the gender/birth and height/weight pages are reached from it and
 * return to it. Every edit lands in tempProfile, a copy of the cached profile, and submitProfile
 * sends it as one "setUserProfile" request. Avatar images go from camera or gallery through a crop
 * activity to an upload whose returned URL is stored in tempProfile. All network replies come back
 * through requestCallback, which dispatches on the request path and leaves the screen on a
 * user/profile/get reply.
 */
package com.solravio.hela.menu.setting;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solravio.hela.MainActivity;
import com.solravio.hela.R;
import com.solravio.hela.baseview.NavigationBarView;
import com.solravio.hela.menu.device.DeviceConnectViewPagerV2Activity;
import com.solravio.hela.util.ArrayWheelAdapter;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.ImageLoader;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.OnWheelScrollListener;
import com.solravio.hela.util.WheelView;
import com.solravio.hela.util.baseactivity.HelaNavigationActivity;
import com.solravio.hela.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.network.PictureUploader;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.BleFeatures;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.DateUtil;
import com.tortavia.clingsdk.util.SessionState;
import com.tortavia.clingsdk.util.TempFaceConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class SettingPersonInfoActivity extends HelaNavigationActivity
{
    
    // intent from case flag.
    public static final String STRING_BUNDLE_PERSONINFO_INTENTCASE =
            "STRING_BUNDLE_PERSONINFO_INTENTCASE";
    /**
     * Values callers put under STRING_BUNDLE_PERSONINFO_INTENTCASE; they equal fromLogupCase and
     * fromSettingCase, which the rest of the class compares intentCase against.
     */
    public static final int INT_INTENT_FROM_LOGUP = 0;
    public static final int INT_INTENT_FROM_SETTING = 1;
    /**
     * Stays 0, the sign-up flow, when the intent carries no extras; Bundle.getInt also yields 0
     * when the key is absent.
     */
    private int intentCase = 0; // this will be read from Intent
    
    /**
     * The session's cached profile, read once in loadUserProfile; all edits go to tempProfile
     * instead.
     */
    private MemberDetail originalProfile = null;
    /**
     * Working copy filled page by page by the save* methods and sent whole by submitProfile. The
     * show* methods also write defaults into it (birth date, height, weight, location, province)
     * as soon as those pages are displayed.
     */
    private MemberDetail tempProfile = null;
    
    // declare all related cases
    private final int fromLogupCase = 0;
    private final int fromSettingCase = 1;
    private final int defaultCase = 2;
    
    /**
     * Round-cropped avatar from the last crop result, handed to uploadAvatar.
     */
    private Bitmap avatarBitmap = null;
    /**
     * Set just before uploadAvatar and cleared once the upload is queued, so a repeated call for
     * the same crop uploads nothing.
     */
    private boolean pendingAvatarUpload = false;
    /**
     * Last URL from an upload reply; when not null it matches tempProfile.avatar.
     */
    private String avatarUrl = null;
    /**
     * Gender picked on page 2 (0 male, 1 female). It reaches tempProfile only in saveGenderBirth,
     * so leaving page 2 with Back drops the choice.
     */
    private int gender;
    
    // declare step related variables
    private int currentStep = 1;
    /**
     * currentStep is the index of the visible page. nextStep does double duty: it is the page Back
     * returns to in handleBack and the page an OK button returns to in advanceStep. Each show*Step
     * method resets both.
     */
    private int nextStep = 0;
    
    // this flag is marked true when user click edit button to change profile.
    private boolean profileEdited = false;
    
    /**
     * URI the camera writes its photo to and the crop activity writes its output to;
     * avatarClickListener sets it before either the camera or the gallery starts.
     */
    private Uri imageUri;
    
    /**
     * Chooses the exit after a successful profile fetch on the finish page: true opens
     * MainActivity, false opens the device connection screen. The finish page buttons set it.
     */
    private boolean finishToMain = true;
    
    /**
     * Indexed by step number, 0 to 5, in the order bindPages adds them; every show*, save* and
     * switchPage call relies on that order.
     */
    private List<RelativeLayout> pages = new ArrayList<RelativeLayout>();
    
    /**
     * Fills pages in step order. It must run before any switchPage or showStep call, because those
     * index straight into this list.
     */
    private void bindPages()
    {
        // definition for all pages, in index order:
        // MainPage, AvatarNickPage, GenderBirthPage, HeightWeightPage, LocationPage, FinishPage
        /** The Main Page */
        RelativeLayout page = (RelativeLayout) findViewById(R.id.Rlay_PersonInfo_MainPage);
        pages.add(page);
        
        /** The AvatarNick Page */
        page = (RelativeLayout) findViewById(R.id.Rlay_PersonInfo_AvatarNickPage);
        pages.add(page);
        
        /** The Gender & Birth Page */
        page = (RelativeLayout) findViewById(R.id.Rlay_PersonInfo_GenderBirthPage);
        pages.add(page);
        
        /** The HeightWeight Page */
        page = (RelativeLayout) findViewById(R.id.Rlay_PersonInfo_HeightWeightPage);
        pages.add(page);
        
        /** The Location Page */
        page = (RelativeLayout) findViewById(R.id.Rlay_PersonInfo_LocationPage);
        pages.add(page);
        
        /** The Finish Page */
        page = (RelativeLayout) findViewById(R.id.Rlay_PersonInfo_FinishPage);
        pages.add(page);
        
    }
    
    @Override
    protected void handleBack()
    {
        // On any page but the summary, Back slides to the page stored in nextStep; for example,
        // from page 4 in the sign-up flow nextStep is 3. On the summary page currentStep is 0, so
        // the first test fails, the second holds, and goBack runs.
        if (currentStep != 0)
        {
            int tempStep = nextStep; // this is previous step.
            switchPage(currentStep, tempStep);
            showStep(tempStep);
        }
        else if (currentStep != 1)
        {
            // the only available way is Setting.
            goBack();
        }
    }
    
    /**
     * Must run before loadUserProfile, which chooses the first page from intentCase.
     */
    private void readIntent()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                intentCase = bundle.getInt(STRING_BUNDLE_PERSONINFO_INTENTCASE);
                LogUtil.debug(logTag, "mIntentCase is " + intentCase);
            }
        }
        
    }
    
    /**
     * Shows page 0 in settings mode and page 1 in sign-up mode. Passing the same index twice to
     * switchPage only makes that page visible, with no slide. Any other intentCase value shows no
     * page.
     */
    private void loadUserProfile()
    {
        originalProfile = SessionState.getInstance().getCachedInfo();
        
        // work on a copy of the cached profile
        try
        {
            // Edits go to the copy and leave the cached object untouched; if copy throws, the
            // exception is only printed and tempProfile stays null.
            tempProfile = originalProfile.copy();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        if (intentCase == fromSettingCase)
        {
            // the only way to enter this activity is click Setting page
            switchPage(0, 0);
            showStep(0);
        }
        else if (intentCase == fromLogupCase)
        {
            switchPage(1, 1);
            showStep(1);
        }
        
    }
    
    // ----------------below are all procedural functions---------------//
    
    private void showStep(int pageIndex)
    {
        // Maps a page index to the method that binds that page and sets currentStep and nextStep;
        // indices outside 0 to 5 do nothing. Callers pair it with switchPage, which only handles
        // visibility and animation.
        switch (pageIndex)
        {
            case 0:
                showMainStep();
                break;
            case 1:
                showAvatarNickStep();
                break;
            case 2:
                showGenderBirthStep();
                break;
            case 3:
                showHeightWeightStep();
                break;
            case 4:
                showLocationStep();
                break;
            case 5:
                showFinishStep();
                break;
        }
    }
    
    private void showMainStep()
    {
        // With currentStep 0, handleBack calls goBack instead of switching pages.
        currentStep = 0;
        nextStep = 0;
        
        // << bind the navigation bar
        navigationBar.setNavTitle(R.string.Text_PersonInfo_MainPageNavTitle);
        
        // Back stays clickable here so the user can leave the screen through handleBack's goBack
        // branch.
        navigationBar.setBackClickable(true);
        
        navigationBar.setRightClickable(true);
        
        // Right-button taps on this page reach navigationListener2.onRightClick, which switches
        // between Edit and Save.
        navigationBar.setNavigationBarListener(navigationListener2);
        // bind the navigation bar >>
        
        // bind the user info detail information.
        EditText etView =
                (EditText) pages.get(0).findViewById(R.id.Edit_PersonInfo_MainPageItemNickNameValue);
        // A null or empty nickname leaves whatever the field already shows.
        if ((tempProfile.nickname != null) && (tempProfile.nickname.length() > 0))
        {
            etView.setText(tempProfile.nickname);
        }
        
        // profileEdited keeps Save mode when the user returns here from the gender or
        // height/weight page, so the field stays editable.
        if (profileEdited)
        {
            navigationBar.setNavRightText(R.string.TEXT_SAVE);
            etView.setEnabled(true);
        }
        else
        {
            navigationBar.setNavRightText(R.string.TEXT_EDIT);
            etView.setEnabled(false);
        }
        
        // setGender
        String gStr = getString(R.string.TEXT_Gender_Male);
        TextView gTxtView =
                (TextView) pages.get(0)
                        .findViewById(R.id.Txtv_PersonInfo_MainPageItemGenderValue);
        // Any positive gender value shows the female label; 0 and negative values show male.
        if (tempProfile.gender > 0)
        {
            gStr = getString(R.string.TEXT_Gender_Female);
        }
        gTxtView.setText(gStr);
        
        // setHeight
        TextView HTxtView =
                (TextView) pages.get(0).findViewById(R.id.Txtv_PersonInfo_MainPageItemHeightValue);
        // The cast truncates, so a height of 170.6 shows as 170 followed by the centimetre unit
        // string.
        HTxtView.setText((int) tempProfile.height
                + getString(R.string.TEXT_Unit_CentiMeter));
        
        // setWeight
        TextView WTxtView =
                (TextView) pages.get(0)
                        .findViewById(R.id.Txtv_PersonInfo_MainPageItemWeightValue);
        WTxtView.setText((int) tempProfile.weight
                + getString(R.string.TEXT_Unit_KiloGram2));
    }
    
    private void showAvatarNickStep()
    {
        // << bind the navigation bar
        navigationBar.setNavTitle(R.string.Text_PersonInfo_AvatarNickPageNavTitle);
        
        // Page 1 is the first sign-up page, so there is no back button here.
        navigationBar.setBackVisible(false);
        // bind the navigation bar >>
        
        currentStep = 1;
        nextStep = 1;
        
        LogUtil.debug(logTag, "mUPMTEMP.mMemberNickName is " + tempProfile.nickname);
        
        EditText etView =
                (EditText) pages.get(1)
                        .findViewById(R.id.Edit_PersonInfo_AvatarNickPageNickname);
        // The field is refilled from tempProfile on every visit, so typed text is kept only when
        // saveNickname runs on Next.
        etView.setText(tempProfile.nickname);
        
        RecyclingImageView iView =
                (RecyclingImageView) pages.get(1)
                        .findViewById(R.id.Imgv_PersonInfo_AvatarNickPageAvatar);
        // The avatar loads only when it passes ImageLoader.isAvatarUrl; the downloaded bytes
        // arrive in requestCallback.onBytesResult.
        if ((tempProfile.avatar != null) && (tempProfile.avatar.length() > 0)
                && ImageLoader.isAvatarUrl(tempProfile.avatar))
        {
            loadImage(iView, tempProfile.avatar, requestCallback, true, true);
        }
        
        ImageView iCameraView =
                (ImageView) pages.get(1)
                        .findViewById(R.id.Imgv_PersonInfo_AvatarNickPageCamera);
        
        ImageView iAlbumView =
                (ImageView) pages.get(1)
                        .findViewById(R.id.Imgv_PersonInfo_AvatarNickPageAlbum);
        // Both icons share avatarClickListener, which tells them apart by comparing the clicked
        // view.
        iCameraView.setOnClickListener(avatarClickListener);
        iAlbumView.setOnClickListener(avatarClickListener);
        
        // find next button and bind function for next button
        Button btn = (Button) pages.get(1)
                .findViewById(R.id.Btn_PersonInfo_AvatarNickPageNext);
        // The label is always Next, so nextClickListener moves from page 1 to page 2.
        btn.setText(R.string.TEXT_NEXT);
        btn.setOnClickListener(nextClickListener);
    }
    
    /**
     * Does nothing unless a crop result has set pendingAvatarUpload. The flag is cleared after
     * queuing, so each cropped image is uploaded at most once. The response is handled in
     * requestCallback.onMapResult.
     */
    protected void uploadAvatar(Bitmap bitmap)
    {
        // A null networkService or bitmap also skips the upload and leaves pendingAvatarUpload
        // set.
        if (!pendingAvatarUpload || networkService == null || bitmap == null)
        {
            return;
        }
        
        showProgress();
        // The reply comes back to requestCallback with a path starting with
        // PictureUploader.getApiUrl().
        uploadImage(bitmap, 0, requestCallback);
        
        pendingAvatarUpload = false;
    }
    
    private void showGenderBirthStep()
    {
        // << bind the navigation bar
        navigationBar.setNavTitle(R.string.Text_PersonInfo_GenderBirthPageNavTitle);
        
        // set back visible
        navigationBar.setBackVisible(true);
        // bind the navigation bar >>
        
        // only can go to AvatarNickPage in normal case.
        currentStep = 2;
        
        // bind gender item
        bindGenderPage();
        
        // bind the birth item
        initBirthDatePicker();
        
        Button btn = (Button) pages.get(2)
                .findViewById(R.id.Btn_PersonInfo_GenderBirthPageNext);
        // In settings mode the button reads OK and nextStep is 0, so both OK (through advanceStep)
        // and Back lead to the summary. In sign-up mode Next goes on to page 3 and Back returns to
        // page 1.
        if (intentCase == fromSettingCase)
        {
            nextStep = 0;
            btn.setText(R.string.TEXT_OK);
        }
        else
        {
            nextStep = 1;
            btn.setText(R.string.TEXT_NEXT);
        }
        
        // find next button and bind function for next button
        btn.setOnClickListener(nextClickListener);
        
        // Hides the right-hand Edit/Save text that the summary page set up.
        navigationBar.setRightTextVisible(false);
        
        navigationBar.setBackClickable(true);
    }
    
    /**
     * Called at the end of every slide in switchPage, so the page left behind drops out of the
     * layout and no longer covers the one shown.
     */
    @Override
    protected void onSlideAnimationDone(View hideViewTemp)
    {
        hideViewTemp.setVisibility(View.GONE);
    }
    
    /**
     * Only visibility and animation change here; the caller must still call showStep for the
     * target, so that titles, buttons and step fields match the page.
     */
    private void switchPage(int currentPage, int nextPage)
    {
        if (currentPage == nextPage)
        {
            pages.get(currentPage).setVisibility(View.VISIBLE);
        }
        else
        {
            final RelativeLayout hideViewTemp = pages.get(currentPage);
            final RelativeLayout showViewTemp = pages.get(nextPage);
            
            // The target becomes visible before the animation starts, so both pages are drawn
            // during the slide.
            showViewTemp.setVisibility(View.VISIBLE);
            
            // A move to a lower index, such as 3 back to 0, slides the old page out to the right.
            // A move to a higher index, such as 0 to 2, slides the new page in from the right over
            // the old one.
            if (currentPage > nextPage)
            {
                slideOutToRight(hideViewTemp, new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                    
                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        showViewTemp.clearAnimation();
                        onSlideAnimationDone(hideViewTemp);
                    }
                });
            }
            else
            {
                slideInFromRight(showViewTemp, new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                    
                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        showViewTemp.clearAnimation();
                        onSlideAnimationDone(hideViewTemp);
                    }
                });
            }
        }
    }
    
    private void bindGenderPage()
    {
        ImageView iMan =
                (ImageView) pages.get(2).findViewById(R.id.Imgv_PersonInfo_GenderBirthPageGenderMale);
        
        ImageView iWoman =
                (ImageView) pages.get(2)
                        .findViewById(R.id.Imgv_PersonInfo_GenderBirthPageGenderFemale);
        
        iMan.setOnClickListener(genderClickListener);
        iWoman.setOnClickListener(genderClickListener);
        
        // Seeds the gender field from tempProfile each time page 2 opens, which discards a tap
        // that was never saved.
        gender = tempProfile.gender;
        
        updateGenderImages(tempProfile.gender);
    }
    
    private void initBirthDatePicker()
    {
        DatePicker birthPicker = (DatePicker) pages.get(2)
                .findViewById(R.id.Dpkr_PersonInfo_GenderBirthPageBirth);
        // Dates after the current time cannot be picked.
        birthPicker.setMaxDate(DateUtil.currentTimeMillis());
        
        // A missing birth date, or one that gives an age of zero or less, is replaced by a fixed
        // default in tempProfile before the picker is set.
        if ((tempProfile.birthDate == null) || (DateUtil.getAgeFromBirthday(tempProfile.birthDate) <= 0))
        {
            tempProfile.birthDate = "1990-06-15";
        }
        
        // getBirthdayParts yields {year, month 1-12, day}. For example "1990-06-15" becomes init(1990, 5,
        // 15).
        int dateTemp[] = DateUtil.getBirthdayParts(tempProfile.birthDate);
        // Month is 0-based when passing from initialize method.
        birthPicker.init(dateTemp[0], dateTemp[1] - 1, dateTemp[2], null);
    }
    
    /**
     * Linear search for an exact, case-sensitive match. It returns the first matching index or -1,
     * and setupWheel passes that value to setCurrentItem unchanged. A null entry in strArr throws
     * on equals.
     */
    protected int indexOfItem(String[] strArr, String matchedStr)
    {
        for (int i = 0; i < strArr.length; i++)
        {
            String item = strArr[i];
            if (item.equals(matchedStr))
            {
                LogUtil.debug(logTag, "strArr member matched");
                return i;
            }
        }
        return -1;
    }
    
    // bellow are for height&weight/location
    private void setupWheel(WheelView wv, String[] strArr, String curvalue)
    {
        // << set up params for wheel.
        wv.setLabelColor(getResources().getColor(R.color.hela_personinfo_wheelbasecolor));
        // The wheel is styled, filled from strArr and set to curvalue. curvalue must match an
        // entry exactly, unit suffix included; for height that is, for example, "170" followed by
        // the centimetre string.
        wv.setLabelSelectColor(getResources()
                .getColor(R.color.hela_personinfo_wheelhilightcolor));
        // set up params for wheel. >>
        
        if (wv == pages.get(3).findViewById(R.id.Wheel_PersonInfo_HeightWeightPageHeight))
        {
            wv.setVisibleItems(7);
        }
        
        if (wv == pages.get(3).findViewById(R.id.Wheel_PersonInfo_HeightWeightPageWeight))
        {
            wv.setVisibleItems(7);
        }
        wv.setAdapter(new ArrayWheelAdapter(strArr));
        wv.setCurrentItem(indexOfItem(strArr, curvalue));
        wv.setCyclic(false);
    }
    
    private void showHeightWeightStep()
    {
        // << bind the navigation bar
        navigationBar.setNavTitle(R.string.Text_PersonInfo_HeightWeightPageNavTitle);
        
        navigationBar.setBackVisible(true);
        // bind the navigation bar >>
        
        currentStep = 3;
        
        Button btn = (Button) pages.get(3)
                .findViewById(R.id.Btn_PersonInfo_HeightWeightPageNext);
        // Settings mode returns to the summary on OK or Back. Sign-up mode moves on to page 4 on
        // Next, and Back goes to page 2.
        if (intentCase == fromSettingCase)
        {
            nextStep = 0;
            btn.setText(R.string.TEXT_OK);
        }
        else
        {
            nextStep = 2;
            btn.setText(R.string.TEXT_NEXT);
        }
        // find next button and bind function for next button
        btn.setOnClickListener(nextClickListener);
        
        navigationBar.setRightTextVisible(false);
        
        navigationBar.setBackClickable(true);
        
        WheelView hWv = (WheelView) pages.get(3)
                .findViewById(R.id.Wheel_PersonInfo_HeightWeightPageHeight);
        
        WheelView wWv = (WheelView) pages.get(3)
                .findViewById(R.id.Wheel_PersonInfo_HeightWeightPageWeight);
        
        String[] heightStr =
                getResources().getStringArray(R.array.StringArray_social_myprofile_stride);
        // Any height that truncates to 10 or less counts as unset and becomes 170. The default is
        // written into tempProfile, not only shown.
        if ((int) tempProfile.height <= 10)
        {
            tempProfile.height = 170.0F;
        }
        
        // Wheel entries carry the unit, so the value to select is the integer part followed by the
        // centimetre string.
        setupWheel(hWv,
                heightStr,
                (int) tempProfile.height
                        + getString(R.string.TEXT_Unit_CentiMeter));
        
        String[] weightStr =
                getResources().getStringArray(R.array.StringArray_social_myprofile_weight);
        // A weight that truncates to 0 or less becomes 62, also written into tempProfile.
        if ((int) tempProfile.weight <= 0)
        {
            tempProfile.weight = 62.0F;
        }
        
        setupWheel(wWv,
                weightStr,
                (int) tempProfile.weight
                        + getString(R.string.TEXT_Unit_KiloGram2));
        
    }
    
    private void showLocationStep()
    {
        // << bind the navigation bar
        navigationBar.setNavTitle(R.string.Text_PersonInfo_LocationPageNavTitle);
        
        navigationBar.setBackVisible(true);
        // bind the navigation bar >>
        
        currentStep = 4;
        // Back from page 4 goes to page 3.
        nextStep = 3;
        
        // find next button and bind function for next button
        Button btn = (Button) pages.get(4)
                .findViewById(R.id.Btn_PersonInfo_LocationPageNext);
        // The label is always Next; nextClickListener runs saveLocation and then moves to page 5.
        btn.setText(R.string.TEXT_NEXT);
        btn.setOnClickListener(nextClickListener);
        
        WheelView cWv = (WheelView) pages.get(4)
                .findViewById(R.id.Wheel_PersonInfo_LocationPageCountry);
        
        WheelView pWv = (WheelView) pages.get(4)
                .findViewById(R.id.Wheel_PersonInfo_LocationPageProvince);
        
        String[] stringArr =
                getResources().getStringArray(R.array.StringArray_social_myprofile_country);
        // An empty location defaults to the first country in the array.
        if ((tempProfile.location == null) || (tempProfile.location.length() <= 0))
        {
            tempProfile.location = stringArr[0];
        }
        LogUtil.debug(logTag, "setLocation mUPMTEMP.mLocation is " + tempProfile.location);
        setupWheel(cWv, stringArr, tempProfile.location);
        
        // register country wheel listener for cascade effect
        cWv.addScrollingListener(wheelScrollListener);
        // On first display only China and the US get a province list here. Any other country hides
        // the province wheel until the country wheel is scrolled and wheelScrollListener rebuilds
        // it.
        String cStr = cWv.getCurrentItemValue();
        if (cStr.equals(getString(R.string.TEXT_China)))
        {
            stringArr =
                    getResources()
                            .getStringArray(R.array.StringArray_social_myprofile_province);
            if ((tempProfile.province == null) || (tempProfile.province.length() <= 0))
            {
                // An empty province defaults to the fourth entry, so the province array needs at
                // least four items. wheelScrollListener uses the same index.
                tempProfile.province = stringArr[3];
            }
            pWv.setVisibility(View.VISIBLE);
            setupWheel(pWv, stringArr, tempProfile.province);
        }
        else if (cStr.equals(getString(R.string.TEXT_US)))
        {
            stringArr =
                    getResources()
                            .getStringArray(R.array.StringArray_social_myprofile_us_province);
            if ((tempProfile.province == null) || (tempProfile.province.length() <= 0))
            {
                tempProfile.province = stringArr[3];
            }
            pWv.setVisibility(View.VISIBLE);
            setupWheel(pWv, stringArr, tempProfile.province);
        }
        else
        {
            pWv.setVisibility(View.GONE);
        }
        // The province wheel gets the listener too, but onScrollEnd does nothing for it.
        pWv.addScrollingListener(wheelScrollListener);
        
    }
    
    private void showFinishStep()
    {
        // << bind the navigation bar
        navigationBar.setNavTitle(R.string.Text_PersonInfo_FinishPageNavTitle);
        
        navigationBar.setBackVisible(true);
        // bind the navigation bar >>
        
        currentStep = 5;
        // Back from the finish page returns to the location page.
        nextStep = 4;
        
        // got two button action.
        Button btn = (Button) pages.get(5)
                .findViewById(R.id.Btn_PersonInfo_FinishPageSubmit);
        
        Button btn1 = (Button) pages.get(5)
                .findViewById(R.id.Btn_PersonInfo_FinishPageNoDevice);
        
        // Both buttons share nextClickListener, whose step-5 case tells them apart to set
        // finishToMain.
        btn.setOnClickListener(nextClickListener);
        btn1.setOnClickListener(nextClickListener);
        
    }
    
    private void saveNickname()
    {
        EditText etView =
                (EditText) pages.get(1)
                        .findViewById(R.id.Edit_PersonInfo_AvatarNickPageNickname);
        // The field text is stored as is, including an empty string, with no trimming.
        tempProfile.nickname = etView.getText().toString();
        
    }
    
    private void saveGenderBirth()
    {
        // fill gender;
        tempProfile.gender = gender;
        
        // =====fill birth
        DatePicker birthPicker = (DatePicker) pages.get(2)
                .findViewById(R.id.Dpkr_PersonInfo_GenderBirthPageBirth);
        
        // Calendar and DatePicker both count months from 0, and the yyyy-MM-dd pattern prints them
        // from 1; for example, picker month 5 becomes "1990-06-15". Only the date is formatted, so
        // the time of day that getInstance leaves in the calendar is dropped.
        Calendar calendar = Calendar.getInstance();
        calendar.set(birthPicker.getYear(),
                birthPicker.getMonth(),
                birthPicker.getDayOfMonth());
        Date birthDate = calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String strBirth = sdf.format(birthDate);
        
        tempProfile.birthDate = strBirth;
        
    }
    
    private void saveHeightWeight()
    {
        WheelView hWv = (WheelView) pages.get(3)
                .findViewById(R.id.Wheel_PersonInfo_HeightWeightPageHeight);
        
        WheelView wWv = (WheelView) pages.get(3)
                .findViewById(R.id.Wheel_PersonInfo_HeightWeightPageWeight);
        
        String currentHeightStr = hWv.getCurrentItemValue();
        // Splitting on the unit string leaves the number in front; for example, "175" plus the
        // centimetre string gives ["175"] and a height of 175. split treats the unit as a regular
        // expression, and parseInt throws if the part before the unit is not an integer.
        String[] splitHStr = currentHeightStr.split(getString(R.string.TEXT_Unit_CentiMeter));
        tempProfile.height = Integer.parseInt(splitHStr[0]);
        
        String currentWeightStr = wWv.getCurrentItemValue();
        String[] splitWStr = currentWeightStr.split(getString(R.string.TEXT_Unit_KiloGram2));
        tempProfile.weight = Integer.parseInt(splitWStr[0]);
        
    }
    
    private void saveLocation()
    {
        WheelView cWv = (WheelView) pages.get(4)
                .findViewById(R.id.Wheel_PersonInfo_LocationPageCountry);
        
        WheelView pWv = (WheelView) pages.get(4)
                .findViewById(R.id.Wheel_PersonInfo_LocationPageProvince);
        
        String cStr = cWv.getCurrentItemValue();
        tempProfile.location = cStr;
        
        // When the province wheel is hidden, the country name is also stored as the province.
        String pStr = cStr;
        if ( pWv.getVisibility() == View.VISIBLE )
        {
        	pStr = pWv.getCurrentItemValue();
        }
        tempProfile.province = pStr;
        
    }
    
    /**
     * Moves from currentStep to nextStep. The OK buttons on pages 2 and 3 use it in settings mode,
     * where nextStep is 0, so the slide returns to the summary.
     */
    private void advanceStep()
    {
        int tempStep = currentStep;
        int targetStep = nextStep;
        
        switchPage(tempStep, targetStep);
        showStep(targetStep);
    }
    
    // Here we should submit the modified data to server.
    private void submitProfile()
    {
        // Sends every profile field from tempProfile, changed or not, as one "setUserProfile"
        // request. Progress shows first, and requestCallback dismisses it on a reply or a failure.
        showProgress();
        LogUtil.debug(logTag, "editUserProfile() is in");
        
        Map<String, Object> field = new HashMap<String, Object>();
        // avatar holds the URL from the last upload reply, or the cached value if no upload
        // finished.
        field.put("avatar", tempProfile.avatar);
        field.put("nickname", tempProfile.nickname);
        field.put("gender", tempProfile.gender);

        field.put("birthdate", tempProfile.birthDate);
        field.put("height", tempProfile.height);

        field.put("weight", tempProfile.weight);

        field.put("location", tempProfile.location);
        field.put("province", tempProfile.province);
        field.put("industry", tempProfile.industry);

        field.put("stridelength", tempProfile.strideLength);

        field.put("runlength", tempProfile.runLength);

        LogUtil.debug(logTag, "editUserProfile mUPMTEMP.mLocation is "
                + tempProfile.location);
        
        NetworkRequest request =
                new NetworkRequest(
                        "setUserProfile",
                        field, requestCallback);
        // Exceptions from queuing the request are only printed.
        try
        {
            if (networkService != null)
            {
                networkService.addRequest(request);
                LogUtil.debug(logTag, "editUserProfile() finished");
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    private void updateGenderImages(int gender1)
    {
        ImageView iMan =
                (ImageView) pages.get(2).findViewById(R.id.Imgv_PersonInfo_GenderBirthPageGenderMale);
        
        ImageView iWoman =
                (ImageView) pages.get(2)
                        .findViewById(R.id.Imgv_PersonInfo_GenderBirthPageGenderFemale);
        
        // 0 highlights male and 1 highlights female; any other value leaves both images as they
        // were.
        switch (gender1)
        {
            // male
            case 0:
                iWoman.setImageResource(R.drawable.profile_woman_button_pale_2x);
                iMan.setImageResource(R.drawable.profile_man_button_highlight_2x);
                break;
            
            // female
            case 1:
                iWoman.setImageResource(R.drawable.profile_woman_button_highlight_2x);
                iMan.setImageResource(R.drawable.profile_man_button_pale_2x);
                break;
            
            default:
                break;
        }
    }
    
    /**
     * Rebuilds the province wheel when the country wheel stops. Six countries have a province
     * array, and any other country hides the wheel. The selection resets to the fourth entry on
     * every country change, so each array needs at least four items.
     */
    private OnWheelScrollListener wheelScrollListener = new OnWheelScrollListener()
    {
        @Override
        public void onScrollStart(WheelView wheel)
        {
            
        }
        
        @Override
        public void onScrollEnd(WheelView wheel)
        {
            // refill the province wheel based on the selected country
            WheelView cWheel = (WheelView) pages.get(4)
                    .findViewById(R.id.Wheel_PersonInfo_LocationPageCountry);
            WheelView pWheel = (WheelView) pages.get(4)
                    .findViewById(R.id.Wheel_PersonInfo_LocationPageProvince);
            String[] provinceStr = null;
            // The wheels are compared against the views found above; a scroll end on the province
            // wheel changes nothing.
            if (wheel.equals(cWheel))
            {
                String cStr = cWheel.getCurrentItemValue();
                
                if (cStr.equals(getString(R.string.TEXT_China)))
                {
                    provinceStr =
                            getResources()
                                    .getStringArray(R.array.StringArray_social_myprofile_province);
                }
                else if (cStr.equals(getString(R.string.TEXT_US)))
                {
                    provinceStr =
                            getResources()
                                    .getStringArray(R.array.StringArray_social_myprofile_us_province);
                }
                else if (cStr.equals(getString(R.string.TEXT_UK)))
                {
                    provinceStr =
                            getResources()
                                    .getStringArray(R.array.StringArray_social_myprofile_uk_province);
                }
                else if (cStr.equals(getString(R.string.TEXT_Germany)))
                {
                    provinceStr =
                            getResources()
                                    .getStringArray(R.array.StringArray_social_myprofile_germany_province);
                }
                else if (cStr.equals(getString(R.string.TEXT_Canada)))
                {
                    provinceStr =
                            getResources()
                                    .getStringArray(R.array.StringArray_social_myprofile_canada_province);
                }
                else if (cStr.equals(getString(R.string.TEXT_Taiwan)))
                {
                    provinceStr =
                            getResources()
                                    .getStringArray(R.array.StringArray_social_myprofile_taiwan_province);
                }
                
                if (provinceStr != null)
                {
                    String value = provinceStr[3];
                    setupWheel(pWheel, provinceStr, value);
                    pWheel.setVisibility(View.VISIBLE);
                }
                else
                {
                    pWheel.setVisibility(View.GONE);
                }
            }
            else if (wheel.equals(pWheel))
            {
                
            }
        }
    };
    
    /**
     * Drives the avatar pipeline by request code: 0 is the camera, 1 the gallery pick and 2 the
     * crop. Camera and gallery results both start a square 500 by 500 PNG crop that writes into
     * imageUri. The crop result is read back from the temporary face file.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtil.debug(logTag, "resultCode is " + resultCode);
        LogUtil.debug(logTag, "requestCode is " + requestCode);

        if (resultCode == RESULT_OK)
        {
            if (requestCode == 0)
            {
                try
                {
                    Intent intent =
                            new Intent(
                                    "com.android.camera.action.CROP");

                    // Where a FileProvider is needed, imageUri is a content URI, so the crop
                    // activity needs read and write grants for it.
                    if (BleFeatures.needsFileProvider()) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }

                    // The crop reads the photo the camera just wrote to imageUri and writes its
                    // result back to the same URI.
                    intent.setDataAndType(imageUri, "image/*");
                    intent.putExtra("crop", "true");
                    // aspectX aspectY outputX outputY are used for setting cropped bitmap dimen
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("outputX", 500);
                    intent.putExtra("outputY", 500);
                    intent.putExtra("scale", true);
                    intent.putExtra("output", imageUri);
                    intent.putExtra("return-data", false);
                    intent.putExtra("outputFormat",
                            Bitmap.CompressFormat.PNG.toString());
                    intent.putExtra("noFaceDetection", true);
                    // Request code 2 brings the crop result back to the branch below.
                    startActivityForResult(intent, 2);
                }
                catch (ActivityNotFoundException x)
                {
                    Toast.makeText(this, "your device didn't support Crop",
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }
            else if (requestCode == 2)
            {
                // the cropped image is written to the temporary face file
                File avatarImageFile = new File(TempFaceConfig.tempFacePath);

                // decodeFile returns null when the file is missing or cannot be decoded; that case
                // is only logged.
                Bitmap bitmap =
                        BitmapFactory.decodeFile(
                                avatarImageFile.getAbsolutePath());

                if (bitmap == null) {
                    LogUtil.debug(logTag, "sorry failed ");
                } else {
                    LogUtil.debug(logTag, "heigh is " + bitmap.getHeight());
                }

                avatarBitmap = AppUtils.toRoundBitmap(bitmap);
                // The flag must be set before uploadAvatar, which returns at once without it.
                pendingAvatarUpload = true;
                uploadAvatar(avatarBitmap);
                // The file is deleted after decoding, because the bitmap now holds the image.
                avatarImageFile.delete();

            }
            else if (requestCode == 1)
            {
                Intent intent = new Intent("com.android.camera.action.CROP");

                // The gallery returns the picked image's URI. The crop output still goes to
                // imageUri, which avatarClickListener set before the pick.
                Uri selectedImage = data.getData();
                intent.setDataAndType(selectedImage, "image/*");
                intent.putExtra("crop", "true");
                // aspectX aspectY outputX outputY are used for setting cropped bitmap dimen
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", 500);
                intent.putExtra("outputY", 500);
                intent.putExtra("scale", true);
                intent.putExtra("output", imageUri);
                intent.putExtra("return-data", false);
                intent.putExtra("outputFormat",
                        Bitmap.CompressFormat.PNG.toString());
                intent.putExtra("noFaceDetection", true);
                startActivityForResult(intent, 2);
            }
        }
        else
        {
            LogUtil.debug(logTag, "activity result failed, requestCode=%d", requestCode);
        }
    }
    
    @Override
    protected void findNavigationBar()
    {
        // Sets the navigationBar field that every show*Step method and the listeners use.
        navigationBar =
                (NavigationBarView) findViewById(R.id.Nbar_PersonInfo_Navigationbar);
        navigationBar.setNavTitleTxtColor(getResources().getColor(R.color.tortavia_font_black));
    }
    
    @Override
    protected void rebindServices()
    {
        // Sets the layout in which bindPages and findNavigationBar look up their views.
        setContentView(R.layout.activity_personinfo);
    }
    
    /**
     * Starts the photo source for the avatar. The result arrives in onActivityResult with request
     * code 1 for the gallery or 0 for the camera.
     */
    private View.OnClickListener avatarClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ImageView iCameraView =
                    (ImageView) pages.get(1)
                            .findViewById(R.id.Imgv_PersonInfo_AvatarNickPageCamera);
            
            ImageView iAlbum =
                    (ImageView) pages.get(1)
                            .findViewById(R.id.Imgv_PersonInfo_AvatarNickPageAlbum);
            if (v.equals(iAlbum))
            {
                // imageUri is set before the pick so that the later crop in onActivityResult
                // writes to the temporary face location.
                imageUri = TempFaceConfig.tempFaceUri;
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                LogUtil.debug(logTag, "mImgUri.getPath() Album is " + imageUri.getPath());
                startActivityForResult(intent, 1);
            }
            else if (v.equals(iCameraView))
            {
                
                try
                {
                    imageUri = TempFaceConfig.tempFaceUri;
                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

                    // Where BleFeatures.needsFileProvider() is true, the URI is replaced by a
                    // FileProvider content URI whose authority is the package name plus
                    // ".fileprovider", and the camera app gets read access to it.
                    if (BleFeatures.needsFileProvider()) {
                        String packageName = getApplicationInfo().packageName;

                        LogUtil.debug(logTag, "STRING_MEDIA_OUTPUT_IMAGE_PATH_DEFAULT is " +
                                TempFaceConfig.tempFacePath);

                        imageUri = FileProvider.getUriForFile(SettingPersonInfoActivity.this, packageName + ".fileprovider",
                                new File(TempFaceConfig.tempFacePath).getAbsoluteFile());
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    LogUtil.debug(logTag, "mImgUri.getPath() Camera is " + imageUri.getPath());
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(intent, 0);
                    
                }
                catch (ActivityNotFoundException x)
                {
                    showToast("your  device didn't support Capturing");
                }
                
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        LogUtil.trace(logTag);
        
        // bindPages must come before loadUserProfile, whose switchPage and showStep calls index
        // into pages. readIntent must also come before it, because loadUserProfile picks the first
        // page from intentCase.
        bindPages();
        readIntent();
        loadUserProfile();

    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
    }
    
    /**
     * Updates only the gender field and the images; tempProfile gets the value in saveGenderBirth
     * when Next or OK is tapped. Clicks from any other view are ignored.
     */
    private View.OnClickListener genderClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ImageView iMan =
                    (ImageView) pages.get(2)
                            .findViewById(R.id.Imgv_PersonInfo_GenderBirthPageGenderMale);
            
            ImageView iWoman =
                    (ImageView) pages.get(2)
                            .findViewById(R.id.Imgv_PersonInfo_GenderBirthPageGenderFemale);
            
            if (v.equals(iMan))
            {
                gender = 0; // male;
            }
            else if (v.equals(iWoman))
            {
                gender = 1; // female
            }
            else
            {
                return;
            }
            updateGenderImages(gender);
        }
    };
    
    private NavigationBarView.NavigationBarListener navigationListener2 = new NavigationBarView.NavigationBarListener()
    {
        
        @Override
        public void onText2Click()
        {
            
        }
        
        @Override
        public void onText1Click()
        {
            
        }
        
        @Override
        public void onRightClick()
        {

            // Acts only on the summary page, where the current right-hand text decides whether
            // this tap saves or enters edit mode.
            if (currentStep == 0)
            {
            	// The Save check runs first and leaves the text unchanged, so a tap that turns
            	// Edit into Save below does not also submit in the same call.
            	if ( getResources().getString(R.string.TEXT_SAVE).equals(
            			navigationBar.getNavRightText()) )
            	{
                    final EditText etView =
                            (EditText) pages.get(0)
                                    .findViewById(R.id.Edit_PersonInfo_MainPageItemNickNameValue);
                    // The nickname is read from the summary field rather than page 1, because
                    // settings mode never shows page 1.
                    tempProfile.nickname = etView.getText().toString();

                    // Finally,submit the data to the server.
                    submitProfile();            		
            	}
            	
            	if ( getResources().getString(R.string.TEXT_EDIT).equals(
            			navigationBar.getNavRightText()) )
            	{
	                navigationBar.setNavRightText(R.string.TEXT_SAVE);
                    final EditText etView =
                            (EditText) pages.get(0)
                                    .findViewById(R.id.Edit_PersonInfo_MainPageItemNickNameValue);
	                etView.setEnabled(true);
	                
	                // set profileEdited to true.
	                profileEdited = true;
	                
	                // show the gender cell navigation image
	                final ImageView genderNav =
	                        (ImageView) pages.get(0)
	                                .findViewById(R.id.Imgv_PersonInfo_MainPageItemGenderNav);
	                // These icons are the only way to reach pages 2 and 3 in settings mode, and
	                // they appear only after Edit is tapped.
	                genderNav.setVisibility(View.VISIBLE);
	                genderNav.setOnClickListener(new View.OnClickListener()
	                {
	                    
	                    @Override
	                    public void onClick(View v)
	                    {
	                        // The typed nickname is copied first because showMainStep refills the
	                        // field from tempProfile when the user comes back.
	                        tempProfile.nickname = etView.getText().toString();
	                        switchPage(0, 2);
	                        showStep(2);
	                    }
	                });
	                
	                // show the height&weight cell navigation image
	                final ImageView iView =
	                        (ImageView) pages.get(0)
	                                .findViewById(R.id.Imgv_PersonInfo_MainPageItemHeightNav);
	                final ImageView iView1 =
	                        (ImageView) pages.get(0)
	                                .findViewById(R.id.Imgv_PersonInfo_MainPageItemWeightNav);
	                iView.setVisibility(View.VISIBLE);
	                iView1.setVisibility(View.VISIBLE);
	                // register action listener for each cell of height weight
	                View.OnClickListener listener3 = new View.OnClickListener()
	                {
	                    
	                    @Override
	                    public void onClick(View v)
	                    {
	                        tempProfile.nickname = etView.getText().toString();
	                        switchPage(0, 3);
	                        showStep(3);
	                    }
	                };
	                iView.setOnClickListener(listener3);
	                iView1.setOnClickListener(listener3);
	                
	                // 1) first change the navigation right text into save
	                // 2) then enable the nick name controls.
	                // 3) enable the gender cell and all other cells.
            	}
            }
        }
        
        @Override
        public void onBackClick()
        {
            // The bar's back button takes the same path as handleBack.
            handleBack();
        }
    };
    
    /**
     * Saves the visible page into tempProfile first, then picks the target from the button label.
     * Next moves one page forward; any other label (OK) calls advanceStep, which returns to
     * nextStep. The checks compare localized strings, so they must match the labels set in the
     * show*Step methods.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Button btn1 = (Button) v;
            String text = btn1.getText().toString();
            int tempStep = currentStep;
            switch (tempStep)
            {
                case 1:
                    // Page 1's button always reads Next, so this always moves on to page 2.
                    saveNickname();
                    if (text.equals(getString(R.string.TEXT_NEXT)))
                    {
                        switchPage(tempStep, 2);
                        showStep(2);
                    }
                    break;
                case 2:
                    saveGenderBirth();
                    if (text.equals(getString(R.string.TEXT_NEXT)))
                    {
                        switchPage(tempStep, 3);
                        showStep(3);
                    }
                    else
                    {
                        advanceStep();
                    }
                    
                    break;
                case 3:
                    saveHeightWeight();
                    if (text.equals(getString(R.string.TEXT_NEXT)))
                    {
                        switchPage(tempStep, 4);
                        showStep(4);
                    }
                    else
                    {
                        advanceStep();
                    }
                    break;
                case 4:
                    // Page 4 has no OK variant and always moves to the finish page.
                    saveLocation();
                    switchPage(tempStep, 5);
                    showStep(5);
                    
                    break;
                case 5:
                    Button btn =
                            (Button) pages.get(5)
                                    .findViewById(R.id.Btn_PersonInfo_FinishPageSubmit);
                    
                    Button btn1a =
                            (Button) pages.get(5)
                                    .findViewById(R.id.Btn_PersonInfo_FinishPageNoDevice);
                    
                    // The no-device button ends on MainActivity and the submit button ends on the
                    // device connection screen, both once a user/profile/get reply arrives.
                    if (v.equals(btn1a))
                    {
                        finishToMain = true;
                    }
                    else
                    {
                        finishToMain = false;
                    }
                    // here need to submit all data to the server side.
                    submitProfile();
                    
                    break;
            }
        }
    };
    
    /**
     * Shared by the profile request, the avatar upload and avatar downloads, so each handler tests
     * request.filePath to tell them apart.
     */
    private NetworkCallback requestCallback = new NetworkCallback()
    {
        
        @Override
        public void onFailure(NetworkRequest request, Object responseData)
        {
            // Progress is dismissed on any failure, an avatar download's included.
            dismissProgress();
            // Avatar downloads share this callback; only the upload and the profile requests
            // report their failure.
            if (request.filePath.startsWith(PictureUploader.getApiUrl())
                    || request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile"))
            {
                // The toast is posted through runOnUiThread so that it shows on the UI thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showToast("update userprofile failed");
                    }
                });
            }
        }
        
        @Override
        public void onStringResult(NetworkRequest request, String responseData)
        {
        }
        
        @Override
        public void onBytesResult(NetworkRequest request, Object responseData)
        {
            // Only avatar URLs are handled here; other byte replies are ignored.
            if (ImageLoader.isAvatarUrl(request.filePath))
            {
                LogUtil.debug(logTag, "onFileDownloadResponse request.mRequestUrl is "
                        + request.filePath);
                getImageView(request.filePath, responseData);
            }
        }
        
        @Override
        public boolean onHttpResponse(NetworkRequest request, HttpResponse response)
        {
            return false;
        }
        
        // handles the avatar upload and the profile edit/get responses.
        @Override
        public boolean onMapResult(NetworkRequest request, HashMap<String, Object> responseData)
        {
            dismissProgress();
            
            // Upload reply: extractString pulls out the new URL, which becomes tempProfile.avatar
            // and goes out with the next submitProfile. A null URL leaves the previous avatar in
            // place.
            if (request.filePath.startsWith(PictureUploader.getApiUrl()))
            {
                // create avatar
                String avatarUrl = extractString(responseData);
                
                RecyclingImageView imgView =
                        (RecyclingImageView) pages.get(1)
                                .findViewById(R.id.Imgv_PersonInfo_AvatarNickPageAvatar);
                
                // The local avatarUrl hides the field, so the field is written through the
                // outer-class reference.
                SettingPersonInfoActivity.this.avatarUrl = avatarUrl;
                
                if (avatarUrl != null)
                {
                    tempProfile.avatar = avatarUrl;
                    LogUtil.debug(logTag, "mUPMTEMP.mAvatar is " + tempProfile.avatar);
                    // Shows the new avatar in page 1's image view; the bytes come back through
                    // onBytesResult.
                    loadImage(imgView, SettingPersonInfoActivity.this.avatarUrl,
                            SettingPersonInfoActivity.this.requestCallback,
                            true, true);
                }
            }
            else if (request.filePath
                    .startsWith(ClingNetWorkService.mServerBaseUrl
                            + "user/profile/edit"))
            {
                
                // A user/profile/edit reply shows progress again and calls cancelRequest with this
                // callback. The screen is left only when a user/profile/get reply arrives.
                LogUtil.debug(logTag, "user/profile/edit is " + responseData.toString());
                
                showProgress();
                cancelRequest(requestCallback);
            }
            else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl
                    + "user/profile/get"))
            {
                LogUtil.debug(logTag,
                        "user/profile/get response is " + responseData.toString());
                // Leaving the screen touches views and starts activities, so the work is posted to
                // the UI thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showToast("update userprofile successfully");
                        // currentStep shows which mode submitted: 0 is the settings summary and 5
                        // is the sign-up finish page. On any other step the screen stays open.
                        if (currentStep == 0)
                        {
                            // go back to user profile
                            goBack();
                        }
                        else if (currentStep == 5)
                        {
                            // decide to go to main or the select device activity.
                            if (finishToMain)
                            {
                                // Without a stored id, the bind state is set to 0 before
                                // MainActivity opens.
                                if (!ClingSharedPreferenceUtil.getInstance().hasClingId())
                                {
                                    AppUtils.setBindState(0);
                                }
                                
                                closeActivity();
                                openPage(MainActivity.class);
                            }
                            else
                            {
                                openPage(DeviceConnectViewPagerV2Activity.class);
                            }
                        }
                    }
                });
            }
            return false;
        }
    };
}
