/*
 * Drives the sign-in screen, which has two stacked pages: the sign-in form and a country picker
 * reached from the sign-up button. Saved logins fill the email autocomplete, and a typed email
 * that matches a saved user fills in its stored password. Once the network is ready, the default
 * saved user is signed in automatically unless the logout flag is set. The country page's next
 * button opens the phone or the email sign-up page and closes this one. setPageVisibility slides
 * the pages, and onSlideAnimationDone hides the page moved off screen.
 */
package com.solravio.hela.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.baseview.NavigationBarView;
import com.solravio.hela.menu.setting.ResetPasswordActivity;
import com.solravio.hela.util.ArrayWheelAdapter;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.WheelView;
import com.solravio.hela.util.baseactivity.HelaAppVersionCheckActivity;
import com.tortavia.clingsdk.model.LoginSession;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.SessionState;
import com.tortavia.clingsdk.util.UserLoginDao;

public class LogInActivity extends HelaAppVersionCheckActivity {
    protected static final String TAG = LogInActivity.class.getSimpleName();
    public static final int INT_PAGEINDEX_SIGNINPAGE = 0;
    public static final int INT_PAGEINDEX_COUNTRYPAGE = 1;
    public static final String STR_LOGIN_PAGEINDEX = "LOGIN_PAGEINDEX";

    /**
     * Gates the automatic sign-in in onNetworkReady.
     */
    private boolean autoLoginAttempted = false;
    /**
     * Page shown by setPageVisibility: INT_PAGEINDEX_SIGNINPAGE or INT_PAGEINDEX_COUNTRYPAGE.
     */
    private int pageIndex = INT_PAGEINDEX_SIGNINPAGE;

    /**
     * Non-cyclic wheel showing 10 rows, starting at item 4 of the country list.
     */
    private void setupCountryWheel(WheelView wheel, String allCountries[]) {
        wheel.setBackgroud(R.color.transparent);
        wheel.setLabelColor(this.getResources().getColor(R.color.hela_personinfo_wheelbasecolor));
        wheel.setLabelSelectColor(this.getResources().getColor(R.color.hela_personinfo_wheelhilightcolor));
        wheel.setVisibleItems(10);
        ArrayWheelAdapter adapter = new ArrayWheelAdapter(allCountries);
        wheel.setAdapter(adapter);
        wheel.setCurrentItem(4);
        wheel.setCyclic(false);
    }

    /**
     * Switches pages by pageIndex. For the country page it shows that page, slides it in from the
     * right, then hides the sign-in page. Otherwise it shows the sign-in page, slides the country
     * page out to the right, then hides the country page. Both pages stay visible until the
     * animation ends.
     */
    private void setPageVisibility() {
        LogUtil.log(TAG, "setPageVisibility new pageindex is " + pageIndex);
        RelativeLayout signInPage = (RelativeLayout) findViewById(R.id.Rlay_SignIn_SignInPage);
        final RelativeLayout countryPage = (RelativeLayout) findViewById(R.id.Rlay_SignIn_CountryPage);
        NavigationBarView navigationBar = (NavigationBarView) findViewById(R.id.Navbar_SignIn_CountryPageNavBack);
        navigationBar.setNavTitle(R.string.Text_SignIn_CountryPageTitle);
        if (pageIndex == INT_PAGEINDEX_COUNTRYPAGE) {
            countryPage.setVisibility(View.VISIBLE);
            navigationBar.setBackClickable(true);
            final RelativeLayout newPage = signInPage;
            slideInFromRight(countryPage, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    countryPage.clearAnimation();
                    onSlideAnimationDone(newPage);
                }
            });
        } else {
            signInPage.setVisibility(View.VISIBLE);
            final RelativeLayout newPage = signInPage;
            final RelativeLayout oldPage = countryPage;
            slideOutToRight(countryPage, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    newPage.clearAnimation();
                    onSlideAnimationDone(oldPage);
                }
            });
        }
    }

    @Override
    protected void onSlideAnimationDone(View slideoutView) {
        slideoutView.setVisibility(View.GONE);
    }

    @Override
    protected boolean isRecoveryBlocked() {
        return true;
    }

    @Override
    protected void handleBack() {
        showQuitDialog();
    }

    /**
     * Fills the country wheel from the country string array.
     */
    private void installApk() {
        WheelView countryWheel = (WheelView) findViewById(R.id.Wheel_SignIn_CountryPageList);
        String[] allCountries = getResources().getStringArray(R.array.StringArray_social_myprofile_country);
        setupCountryWheel(countryWheel, allCountries);
    }

    @Override
    protected void onNetworkReady() {
        if (autoLoginAttempted == false) {
            if (ClingSharedPreferenceUtil.getInstance().isLogoutFlag()) {
                return;
            }

            LoginSession defaultUser = UserLoginDao.getDefaultUser();
            if (defaultUser != null) {
                SessionState.getInstance().healthInfo = defaultUser;
                readSignInFields();
                signInWithUser(defaultUser);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.trace(TAG);

        Intent intent = getIntent();
        int flags = intent.getFlags();
        // Asks to close when the intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT; the setup below
        // still runs.
        if ((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            closeActivity();
        }

        setContentView(R.layout.activity_signin);
        shouldBindNetwork = true;

        final AutoCompleteTextView emailText = (AutoCompleteTextView) findViewById(R.id.EditText_SignIn_Email);
        final EditText passwordText = (EditText) findViewById(R.id.EditText_SignIn_Password);


        // Runs before the user list and default user are read, so both queries see the migrated
        // entries.
        UserLoginDao.migrateLegacyUsers();
        String[] users = UserLoginDao.getUsernames();
        LoginSession lastUser = UserLoginDao.getDefaultUser();

        // Suggestions appear from the first typed character.
        emailText.setThreshold(1);
        if (users != null) {
            emailText.setAdapter(new ArrayAdapter<String>(this,
                    android.R.layout.simple_dropdown_item_1line, users));
        }

        // Prefilled before the TextWatcher is attached, so this setText does not trigger the
        // lookup below.
        if (lastUser != null) {
            emailText.setText(lastUser.username);
            passwordText.setText(lastUser.password);
        }

        emailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit looks up the exact text as a username: a match fills its saved
                // password, and anything else clears the field, so typing a new address never
                // keeps another user's password.
                LoginSession foundSession = UserLoginDao.getUser(s.toString());
                if (foundSession != null) {
                    passwordText.setText(foundSession.password);
                } else {
                    passwordText.setText("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                LogUtil.log(TAG, "actionid=%d, event=%s", actionId, event);
                // Only the Done action submits; returning false for other actions leaves them to
                // the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(passwordText);
                    submitSignIn();
                    return true;
                }
                return false;
            }

        });
        Button signinButton = (Button) findViewById(R.id.Button_SignIn_SignInButton);
        signinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before submitting, using the clicked button's window token.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                submitSignIn();
            }
        });
        final NavigationBarView navigationBar = (NavigationBarView) findViewById(R.id.Navbar_SignIn_CountryPageNavBack);
        navigationBar.setNavBgAlpha(0.0f);
        navigationBar.setBackClickable(true);
        navigationBar.setNavTitleTxtColor(this.getResources().getColor(R.color.tortavia_font_black));
        navigationBar.setNavigationBarListener(new NavigationBarView.NavigationBarListener() {
            @Override
            public void onText2Click() {
            }

            @Override
            public void onText1Click() {
            }

            @Override
            public void onRightClick() {
            }

            @Override
            public void onBackClick() {
                // The nav bar belongs to the country page, so its back button always returns to
                // the sign-in page.
                pageIndex = INT_PAGEINDEX_SIGNINPAGE;
                setPageVisibility();
            }
        });


        //swipe to Country Page
        final View.OnClickListener countryListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageIndex = INT_PAGEINDEX_COUNTRYPAGE;
                navigationBar.setBackClickable(true);
                setPageVisibility();
            }
        };
        Button signupButton = (Button) findViewById(R.id.Button_SignIn_SignUpButton);
        signupButton.setOnClickListener(countryListener);

        installApk();

        View.OnClickListener mCountryRightListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WheelView countryWheel = (WheelView) findViewById(R.id.Wheel_SignIn_CountryPageList);
                String selectedCounty = countryWheel.getCurrentItemValue();
                LogUtil.log(TAG, "current country is " + selectedCounty);
                if (selectedCounty == null ||
                        getString(R.string.TEXT_China).equals(selectedCounty)) {
                    openPage(LogUpPhoneActivity.class);
                } else {
                    openPage(LogUpActivity.class);
                }
                closeActivity();
            }
        };

        TextView rightButton = (TextView) findViewById(R.id.Txtv_SignIn_CountryPageNext);
        rightButton.setOnClickListener(mCountryRightListener);
        View forgetPassword = findViewById(R.id.Text_SignIn_ForgetPassword);
        forgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openPage(ResetPasswordActivity.class);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Only logs; teardown is left to the base class.
        LogUtil.log(TAG, "enter onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
