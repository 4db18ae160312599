/*
 * Runs phone-number registration with a verification code sent by the server. Tapping the code
 * button reads the phone number, starts a 60-second countdown that disables the button, and
 * requests a captcha. The code in that reply is kept and later compared with what the user typed.
 * Sign-up then checks the password and sends a request whose replies chain through one shared
 * callback: sign-up, access token, profile, and finally saving the account and opening the
 * personal-info page. The phone number must be read by the code button before sign-up can go
 * ahead, because signUp uses only the stored field.
 */
package com.solravio.hela.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solravio.hela.R;
import com.solravio.hela.menu.setting.SettingPersonInfoActivity;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.baseactivity.HelaBaseActivity;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.SessionState;
import com.tortavia.clingsdk.util.UserLoginDao;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class LogUpPhoneActivity extends HelaBaseActivity {

    private static final String TAG = "LogUpPhoneActivity";

    EditText phoneEdit = null;
    EditText confirmCodeEdit = null;
    EditText passwordEdit = null;
    Button signUpButton = null;
    Button signInButton = null;
    Button retrieveCodeButton = null;

    /**
     * Set only when the code button is tapped, so editing the field afterwards does not change the
     * number that is registered.
     */
    private String phoneNumber = null;

    /**
     * Code from the captcha reply. It stays null until that reply arrives, so any typed code fails
     * the comparison before then.
     */
    private String veriCode = null;
    private String veriCodeInput = null;
    private String password = null;
    private String requestToken = null;
    /**
     * Created once in onCreate; each tap of the code button restarts the same timer.
     */
    private CodeCountDownTimer countDownTimer = null;

    /**
     * Toggles both clickability and appearance. The disabled state clears the text so the
     * countdown ticks can fill it.
     */
    private void setRetrieveButtonState(boolean enable) {
        if (enable) {
            retrieveCodeButton.setEnabled(true);
            retrieveCodeButton.setBackgroundResource(R.drawable.shape_signupphone_vercodebutton);
            retrieveCodeButton.setText(getString(R.string.Button_SignUpPhone_RetrieveVericode));
        } else {
            retrieveCodeButton.setEnabled(false);
            retrieveCodeButton.setBackgroundResource(R.drawable.shape_signupphone_vercodebuttondisable);
            retrieveCodeButton.setText("");
        }
    }

    /**
     * Updates the code button every tick and re-enables it when time runs out.
     */
    class CodeCountDownTimer extends CountDownTimer {
        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            setRetrieveButtonState(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Example: with 59500 ms left, integer division puts 59 into the format string.
            retrieveCodeButton.setText(String.format(getString(R.string.Text_SignUpPhone_CountDownFormat), millisUntilFinished/1000));
        }
    }

    /**
     * Consumes the Next action on the code field so focus does not move on; other actions get the
     * default handling.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            if (id == EditorInfo.IME_ACTION_NEXT) {
                return true;
            }
            return false;
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // The phone number is read before the request is built because buildActionFilter
                // returns early while it is null.
                case R.id.Button_SignUpPhone_RetrieveVericode:
                    phoneNumber = phoneEdit.getText().toString();
                    countDownTimer.start();
                    //Set it to non-clickable
                    setRetrieveButtonState(false);
                    // Sends the verification-code request for the stored phone number.
                    buildActionFilter();
                    break;
                case R.id.Button_SignUpPhone_SignInButton:
                    //go to sign in
                    gotoSignIn();
                    break;
                case R.id.Button_SignUpPhone_SignUpButton:
                    //validate input and send the sign-up request
                    signUp();
                    break;
            }
        }
    };

    private void buildActionFilter() {
        // With no bound service nothing is sent, yet the countdown has already started, so the
        // button stays disabled until it finishes.
        if (null == networkService || phoneNumber == null) {
            return;
        }
        LogUtil.debug(TAG, "msPhoneNum is " + phoneNumber);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("phone", phoneNumber);

        params.put("type", 0);
        // The request is named by key rather than URL; its reply reaches signUpCallback, which
        // recognizes it by the auth/captcha path.
        addNetworkRequest2("PhoneVeriCodeReq", params, signUpCallback);
    }

    private void signUp() {
        password = passwordEdit.getText().toString();
        veriCodeInput = confirmCodeEdit.getText().toString();

        int resId;

        // The strings read from the fields are never null, so this branch runs only while no code
        // has been requested and phoneNumber is still null. Empty fields fall through to the later
        // checks.
        if (phoneNumber == null || veriCodeInput == null || password == null) {
            //pops up Toast for empty phone number, verification code or password
            resId = R.string.Text_SignUpPhone_ToastSignupEmptyError;
        } else {
            LogUtil.debug(TAG, "msVeriCodeInput received");
            // Compares without regard to case. If no captcha reply has arrived, veriCode is null
            // and the comparison fails.
            if (!veriCodeInput.equalsIgnoreCase(veriCode)) {
                //pops up toast for veri code input error
                resId = R.string.Text_SignUpPhone_ToastSignupVeriCodeError;
            } else {
                if (isPasswordValid()) {
                    // If the service or manager is missing the method returns without a toast;
                    // with no manager, the progress indicator stays shown.
                    if (networkService != null) {
                        showProgress();
                        if (requestManager != null) {
                            requestManager.signUpWithDefaultMethod(phoneNumber, password, signUpCallback);
                        }
                    }
                    return;
                } else {
                    //pops up toast for wrong phone number or password
                    resId = R.string.Text_SignUpPhone_ToastSignupUserNamePwError;
                }
            }
        }
        showToast(getString(resId), Toast.LENGTH_SHORT);
    }

    /**
     * Requires at least 8 characters, no spaces, only ASCII letters and digits, and at least one
     * of each. "pass1234" passes, while "12345678" fails for lack of a letter.
     */
    private boolean isPasswordValid() {
        if (password.length() < 8 || password.contains(" ")) {
            return false;
        }
        boolean numValid = false;
        boolean letterValid = false;
        int numCount = 0;
        int letterCount = 0;

        char[] chars = password.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            if ((chars[i] >= 'A' && chars[i] <= 'Z') || (chars[i] >= 'a' && chars[i] <= 'z')) {
                letterCount++;
                letterValid = true;
            }
            if (chars[i] >= '0' && chars[i] <= '9') {
                numCount++;
                numValid = true;
            }
        }

        return (letterCount + numCount == password.length()) && letterValid && numValid;
    }

    private void gotoSignIn() {
        openPage(LogInActivity.class, false);
        closeActivity();
    }

    /**
     * Dispatches each reply by the endpoint path its request's filePath starts with. Steps after
     * sign-up send their next request with this callback, so one instance drives the whole chain.
     */
    private NetworkCallback signUpCallback = new NetworkCallback() {
        @Override
        public boolean onMapResult(final NetworkRequest req, HashMap<String, Object> map) {
            NetworkRequest request = req;

            LogUtil.debug(TAG, "response status is " + map.get("status_code"));
            String status_code = (String) map.get("status_code");
            if (status_code.equalsIgnoreCase("200")) {
                Map<String, Object> data = (Map<String, Object>) map.get("data");
                // A 200 reply without data is dropped silently, and any progress indicator stays
                // shown.
                if (data == null) {
                    return true;
                }

                if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/captcha")) {
                    // Stored for the comparison in signUp; no progress indicator was shown for
                    // this request.
                    veriCode = (String) data.get("captcha");
                    LogUtil.debug(TAG, "msVeriCodefromWeb received");
                } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/SignUp")) {
                    requestToken = (String) data.get("request_token");
                    int userId = HelaCommonUtil.getInt(data, "userid");
                    // after we get the unique user id, we try to open the database;
                    SessionState.getInstance().getCachedInfo().userId = userId;
                    HelaCommonUtil.initDatabase((Context) LogUpPhoneActivity.this);
                    SessionState.getInstance().userToken = requestToken;

                    // A zero or negative user id, or a missing or empty token, stops the chain
                    // with progress still shown.
                    if (userId > 0 && requestToken != null && requestToken.length() > 0) {
                        // we got login, now we need to require access token
                        requestAccessToken2(requestToken, signUpCallback);
                    }
                } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/token")) {
                    String token = (String) data.get("access_token");
                    // The access token is kept in the session and in shared preferences, and the
                    // login flag is set in both before the profile is requested.
                    SessionState.getInstance().bindingCode = token;
                    ClingSharedPreferenceUtil.getInstance().setAccessToken(token);

                    SessionState.getInstance().loggedIn = true;
                    ClingSharedPreferenceUtil.getInstance().setLoginFlag(true);

                    //once we got the token, we get the profile
                    requestManager.getUserProfile2(signUpCallback);
                } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
                    // got the detail of user profile

                    dismissProgress();

                    // Replaces the default saved account, using the phone number as the login name
                    // and the whole reply map as the stored JSON.
                    UserLoginDao.clearDefaultUser();
                    JSONObject json = new JSONObject(map);
                    String jsonString = json.toString();
                    UserLoginDao.saveUserFields(
                            phoneNumber,
                            password,
                            DateFormatUtil.currentTimeSeconds(),
                            requestToken,
                            SessionState.getInstance().getSettingValue(),
                            SessionState.getInstance().bindingCode,
                            null,
                            jsonString,
                            true);

                    // 点击注册后的跳转到个人信息页的处理
                    Intent intent = new Intent();
                    // Opens the personal-info page with extra value 0 under this key, then closes
                    // this page.
                    intent.putExtra("STRING_BUNDLE_PERSONINFO_INTENTCASE", 0);
                    intent.setClass(LogUpPhoneActivity.this, SettingPersonInfoActivity.class);
                    startActivity(intent);
                    closeActivity();
                }
            } else {
                // A status other than 200 ends the chain at any step, the captcha request
                // included; the server's error text is shown when present.
                dismissProgress();
                String error = (String) map.get("error_msg");
                if (error != null)
                    showToast(error);
            }

            return true;
        }


        @Override
        public boolean onHttpResponse(NetworkRequest request, HttpResponse resp) {

            return false;
        }

        @Override
        public void onFailure(final NetworkRequest request, Object error) {
            // A failure re-enables the code button at once, even mid-countdown. The button change
            // is posted with runOnUiThread because it touches a view.
            showError(error);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setRetrieveButtonState(true);
                }
            });
        }

        @Override
        @Deprecated
        public void onStringResult(NetworkRequest req, String error) {

        }

        @Override
        public void onBytesResult(final NetworkRequest req, Object error) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shouldBindNetwork = true;

        LogUtil.trace(TAG);
        setContentView(R.layout.activity_signupbyphone);
        // A 60-second countdown that ticks once per second.
        countDownTimer = new CodeCountDownTimer(60 * 1000, 1000);

        findViews();
        // Here this only attaches listeners, and it must follow findViews because it uses the
        // views found there.
        rebindServices();
    }

    protected void findViews() {
        phoneEdit = (EditText) findViewById(R.id.EditText_SignUpPhone_PhoneNum);
        confirmCodeEdit = (EditText) findViewById(R.id.EditText_SignUpPhone_ConfirmCode);
        passwordEdit = (EditText) findViewById(R.id.EditText_SignUpPhone_Password);
        signUpButton = (Button) findViewById(R.id.Button_SignUpPhone_SignUpButton);
        signInButton = (Button) findViewById(R.id.Button_SignUpPhone_SignInButton);
        retrieveCodeButton = (Button) findViewById(R.id.Button_SignUpPhone_RetrieveVericode);
    }

    /**
     * All three buttons share one click listener, which switches on the view id.
     */
    protected void rebindServices() {
        confirmCodeEdit.setOnEditorActionListener(editorActionListener);
        signUpButton.setOnClickListener(clickListener);
        signInButton.setOnClickListener(clickListener);
        retrieveCodeButton.setOnClickListener(clickListener);
    }

    @Override
    protected void handleBack() {
        // Back shows the quit dialog instead of leaving the page directly.
        showQuitDialog();
    }

    @Override
    protected boolean isRecoveryBlocked() {
        return true;
    }

    /**
     * Nothing is sent when the network becomes ready; the code request waits for a tap.
     */
    @Override
    protected void onNetworkReady(){
    }
}
