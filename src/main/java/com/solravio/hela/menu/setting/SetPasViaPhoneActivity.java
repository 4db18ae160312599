/*
 * Lets the user reset a password with a verification code sent to a phone (VIA_WAY 0) or to an
 * e-mail address (VIA_WAY 1). onCreate reads the way and copies the session's paused flag into
 * isSignedIn. setupViews then binds the views, pre-fills the account from the stored login session
 * and sets the mode texts. The send button validates the account and requests a code, and the save
 * button validates all inputs and requests the reset. Both requests report to the shared
 * requestCallback, which starts the send-button countdown after a code reply and handles reset
 * status codes.
 */
package com.solravio.hela.menu.setting;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solravio.hela.R;
import com.solravio.hela.baseview.NavigationBarView;
import com.solravio.hela.login.LogInActivity;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.baseactivity.HelaNavigationActivity;
import com.tortavia.clingsdk.model.UserProfile;
import com.tortavia.clingsdk.model.LoginSession;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.util.JsonUtil;
import com.tortavia.clingsdk.util.SessionState;
import com.tortavia.clingsdk.util.UserLoginDao;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class SetPasViaPhoneActivity extends HelaNavigationActivity {
    private TextView accountTitle,accountValue;
    private RelativeLayout accountLayout;

    private TextView resetTip;
    private EditText accountInput;
    private Button sendCodeButton;
    private TextView verificationCodeLabel;
    private EditText codeInput;
    private TextView newPasswordLabel;
    private EditText newPasswordInput;
    private TextView newPasswordAgainLabel;
    private EditText newPasswordAgainInput;
    private Button saveButton;

    private int viaWay;// 0: by phone; 1: by email
    /**
     * Copied from SessionState's paused flag in onCreate; it decides whether requests carry the
     * cached userId or 0, whether the account row shows, and whether a successful reset returns to
     * login.
     */
    private boolean isSignedIn;
    /**
     * Holds the text last read from accountInput by either button; the code-sent toast formats
     * this value, so it shows whatever was entered at the last send.
     */
    private String account = "";
    private String verificationCode;
    private String newPassword;
    private String newPasswordAgain;
    /**
     * Countdown for phone codes: 60000 ms ticking every 1000 ms. The disabled send button shows
     * the whole seconds left, e.g. 59999 / 1000 = 59, and on finish it is re-enabled with its
     * normal label.
     */
    CountDownTimer codeTimer = new CountDownTimer(60000,1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            sendCodeButton.setBackground(getResources().getDrawable(R.drawable.send_virf_btn_countdown_bg));
            sendCodeButton.setEnabled(false);
            sendCodeButton.setText(DateFormatUtil.formatSignedDuration(millisUntilFinished/1000));
        }

        @Override
        public void onFinish() {
            sendCodeButton.setBackground(getResources().getDrawable(R.drawable.send_virf_btn_bg));
            sendCodeButton.setEnabled(true);
            sendCodeButton.setText(getString(R.string.get_verification_code));
        }
    };

    /**
     * The same countdown for e-mail codes, but running 1800000 ms, that is 30 minutes, so a tick
     * at 1799000 ms left shows 1799 seconds.
     */
    CountDownTimer longCodeTimer = new CountDownTimer(1800000,1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            sendCodeButton.setBackground(getResources().getDrawable(R.drawable.send_virf_btn_countdown_bg));
            sendCodeButton.setEnabled(false);
            sendCodeButton.setText(DateFormatUtil.formatSignedDuration(millisUntilFinished/1000));
        }

        @Override
        public void onFinish() {
            sendCodeButton.setBackground(getResources().getDrawable(R.drawable.send_virf_btn_bg));
            sendCodeButton.setEnabled(true);
            sendCodeButton.setText(getString(R.string.get_verification_code));
        }
    };

    private void setupViews(final int way) {
        accountTitle = (TextView)findViewById(R.id.tv_tortavia_account);
        accountTitle.setText(getString(R.string.account));
        accountValue = (TextView)findViewById(R.id.tv_account);
        accountLayout=(RelativeLayout)findViewById(R.id.Rlay_SetPasViaPhone_Account);
        resetTip = (TextView)findViewById(R.id.reset_tip);
        accountInput = (EditText)findViewById(R.id.et_input_account);
        sendCodeButton = (Button)findViewById(R.id.btn_send_ver);
        verificationCodeLabel = (TextView)findViewById(R.id.tv_verification_code);
        codeInput = (EditText)findViewById(R.id.et_verification_code);
        newPasswordLabel = (TextView)findViewById(R.id.tv_new_password);
        newPasswordInput = (EditText)findViewById(R.id.et_new_password);
        newPasswordAgainLabel = (TextView)findViewById(R.id.tv_new_password_again);
        newPasswordAgainInput = (EditText)findViewById(R.id.et_new_password_again);
        saveButton = (Button)findViewById(R.id.btn_save_new_password);

        // accountIdentity receives the stored username and othercontact the profile's bound phone;
        // each stays null when the session or its field is missing or empty.
        String othercontact = null;
        String accountIdentity = null;
        LoginSession session = UserLoginDao.getDefaultUser();
        if(session != null){
            if(session.username != null && session.username.length() > 0)
                accountIdentity = session.username;
            if(session.userProfile != null && session.userProfile.length() > 0){
                try {
                    // The stored profile is JSON text: it is flattened into a map, and the bound
                    // phone is read from its data object. A JSON error is only printed and leaves
                    // othercontact null.
                    JSONObject joProfile = new JSONObject(session.userProfile);
                    HashMap<String, Object> hmUserInfo = new HashMap<String, Object>();
                    JsonUtil.fillMap(joProfile, hmUserInfo, null);
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> mapdata = (HashMap<String, Object>) hmUserInfo
                            .get("data");

                    if (mapdata != null) {
                        LogUtil.debug(logTag,"mapdata is "+mapdata.toString());
                        othercontact = HelaCommonUtil.getString(mapdata, "bindphone");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }

        if(isSignedIn) {
            accountLayout.setVisibility(View.VISIBLE);
            accountValue.setText(session.username);
        } else {
            accountLayout.setVisibility(View.GONE);
        }

        // Pre-fill rule: the username is used when it fits the mode, e.g. a phone-number username
        // in phone mode. In phone mode, a non-matching username such as an e-mail falls back to a
        // valid bound phone; in e-mail mode nothing is filled then. An empty username fills
        // nothing at all.
        if(accountIdentity != null && accountIdentity.length() > 0 ) {
            if ((way == 0 && HelaCommonUtil.isValidPhone(accountIdentity))
                    || (way == 1 && HelaCommonUtil.isValidEmail(accountIdentity))) {
                accountInput.setText(accountIdentity);
            } else if (way == 0) {
                if(othercontact != null
                        && othercontact.length() > 0
                        && HelaCommonUtil.isValidPhone(othercontact)) {
                    accountInput.setText(othercontact);
                }
            }
        }
        // Any way other than 0 or 1 keeps the layout's default title, tip and hints.
        switch (way) {
            case 0:
                applyPhoneMode();
                break;
            case 1:
                applyEmailMode();
                break;
            default:
                break;
        }

        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    sendVerificationCode();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                account = accountInput.getText().toString();
                verificationCode = codeInput.getText().toString();
                newPassword = newPasswordInput.getText().toString();
                newPasswordAgain = newPasswordAgainInput.getText().toString();
                // validatePasswordChange decides from the code, both passwords, the account and
                // the way whether to send anything; when it returns false, no request is made.
                if(HelaCommonUtil.validatePasswordChange(SetPasViaPhoneActivity.this,verificationCode,newPassword, newPasswordAgain, account, way, false)) {

                    if (isSignedIn) {
                        UserProfile profile = SessionState.getInstance().getCachedInfo();
                        // The reset request's way is one higher than viaWay, 1 for phone and 2 for
                        // e-mail, while the code request sends 0 or 1 unchanged. A signed-out
                        // reset sends user id 0.
                        requestManager.resetPassword(profile.userId, way + 1, account, verificationCode, newPassword, requestCallback);
                    }
                    else {
                        requestManager.resetPassword(0, way + 1, account, verificationCode, newPassword,requestCallback);
                    }
                }
            }
        });
    }
    /**
     * Checks the entered account against the current reset way.
     *
     * @param account phone number or e-mail address
     * @return whether the account fits the reset way
     */
    private boolean saveHeartMac(String account) {
        if (account == null && account.length() <= 0) {
            return false;
        }
        // viaWay selects the check: a valid phone for 0 and a valid e-mail for 1; any other value
        // falls through to false.
        switch (viaWay) {
            case 0:
                if (HelaCommonUtil.isValidPhone(account)) {
                    return true;
                }
                break;
            case 1:
                if (HelaCommonUtil.isValidEmail(account)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return  false;
    }

    private void sendVerificationCode() {
        account = accountInput.getText().toString();
        UserProfile profile = SessionState.getInstance().getCachedInfo();
        // Only an account that fits viaWay leads to a request; the progress shown here is
        // dismissed only in onStringResult.
        if (saveHeartMac(account)) {
            if (isSignedIn) {
                showProgress();
                requestManager.requestAuthPwdCaptcha(profile.userId,viaWay,account,requestCallback);
            } else {
                LogUtil.debug(logTag,
                        "authPasswordCaptcha !isSignIn userid:%d, viaWay:%d, address:%s",0, viaWay, account);
                showProgress();
                requestManager.requestAuthPwdCaptcha(0,viaWay,account,requestCallback);
            }
        } else {
            // Invalid input shows a fixed toast and sends nothing, so the countdown never starts.
            showToast("输入内容有误，请重新输入！");
        }
    }
    /**
     * Serves both requests. Replies are told apart by whether the request's filePath starts with
     * the server base URL plus the reset path or the code path.
     */
    private NetworkCallback requestCallback = new NetworkCallback() {
        @Override
        public void onStringResult(NetworkRequest request, String response) {
            dismissProgress();
            if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/resetPassword")) {
                JSONObject jResult = null;
                try {
                    jResult = new JSONObject(response);
                    String code = jResult.getString("status_code");

                    // status_code is compared as a string; any code other than 200, 3003, 6015,
                    // 4025, 4029 or 4028 shows nothing.
                    if (code.equals("200")) {
                        showToast(R.string.update_password_success);
                        // After a success, a signed-out user is sent to login 2000 ms later,
                        // leaving the toast time to show; signed-in users stay on this screen. The
                        // task runs on the new Timer's own thread.
                        TimerTask task = new TimerTask() {

                            @Override
                            public void run() {
                                if (!isSignedIn) { // 没有登录
                                        openPage(LogInActivity.class);
                                }
                            }
                        };
                        Timer timer = new Timer();
                        timer.schedule(task, 2000);
                    } else if(code.equals("3003")) {
                        showToast(R.string.error_3003);
                    } else if(code.equals("6015")) {
                        showToast(R.string.error_6015);
                    } else if(code.equals("4025")) {
                        showToast(R.string.error_4025);
                    } else if(code.equals("4029")) {
                        showToast(R.string.error_4029);
                    } else if(code.equals("4028")) {
                        showToast(R.string.error_4028);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/PasswordCaptcha")) {
                LogUtil.debug(logTag, "onResponse auth/PasswordCaptcha result is " + response);
            }
        }

        @Override
        public void onFailure(NetworkRequest request, Object result) {
            SetPasViaPhoneActivity.this.showError(result);
        }

        @Override
        public boolean onMapResult(NetworkRequest request, HashMap<String, Object> result) {
            if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/PasswordCaptcha")) {
                LogUtil.debug(logTag, "onResponse auth/PasswordCaptcha map is " + result
                        .toString());
                // The countdown follows viaWay, keeping the send button disabled meanwhile: 60
                // seconds for phone, 30 minutes for e-mail.
                switch (viaWay) {
                    case 0:
                        codeTimer.start();
                        break;
                    case 1:
                        longCodeTimer.start();
                        break;
                    default:
                        break;
                }
                // The toast is built on the UI thread. Its text is centered by finding the
                // platform's message TextView inside the toast's view through its android id.
                SetPasViaPhoneActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // the toast shows the phone number or e-mail the code was sent to
                        String strMessage = String.format(getString(R.string.Hint_SetPas_VeriCodeSended),account);
                        int toastCurrentDisplayedMessage = Resources.getSystem().getIdentifier(
                                "message", "id", "android");
                        Toast toast = Toast.makeText(SetPasViaPhoneActivity.this,strMessage,Toast.LENGTH_SHORT);
                        TextView toastTextViewMessage = (TextView) toast.getView()
                                .findViewById(toastCurrentDisplayedMessage);
                        toastTextViewMessage.setGravity(Gravity.CENTER);
                        toast.show();
                    }
                });
            }
            return false;
        }

        @Override
        public boolean onHttpResponse(NetworkRequest request, HttpResponse response) {
            return false;
        }

        @Override
        public void onBytesResult(NetworkRequest request, Object result) {

        }
    };

    /**
     * Sets the title, tip and hints for phone mode. setupViews calls it only after binding the
     * views, since resetTip and the inputs must already be assigned.
     */
    private void applyPhoneMode() {

        navigationBar.setNavTitle(R.string.set_password_via_phone);
        resetTip.setText(getString(R.string.send_ver_code_to_phone_tip));
        accountInput.setHint(R.string.enter_registered_phone_number);
        codeInput.setHint(R.string.verification_code_from_sms);
    }

    /**
     * The e-mail counterpart of applyPhoneMode, with the same need for the views to be bound
     * first.
     */
    private void applyEmailMode() {
        navigationBar.setNavTitle(R.string.set_password_via_email);
        resetTip.setText(getString(R.string.send_ver_code_to_email_tip));
        accountInput.setHint(R.string.enter_registered_email_number);
        codeInput.setHint(R.string.verification_code_from_email);
    }

    @Override
    protected boolean isRecoveryBlocked() {
        // Blocked whenever the paused flag is false, the same flag onCreate copies into
        // isSignedIn.
        return !SessionState.getInstance().paused;
    }

    @Override
    protected void findNavigationBar() {
        super.findNavigationBar();
        navigationBar=(NavigationBarView) findViewById(R.id.nvb_reset_via_phone);
    }

    @Override
    protected void rebindServices() {
        super.rebindServices();
        // Sets the layout whose ids setupViews looks up; until it runs, those lookups return null.
        setContentView(R.layout.activity_set_pas_via_phone);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing VIA_WAY defaults to 0, phone mode. getExtras() returns null for an intent
        // without extras, so this screen must be started with some extras.
        viaWay = getIntent().getExtras().getInt("VIA_WAY", 0);
        // Assigned before setupViews, which reads isSignedIn to decide whether the account row
        // shows.
        isSignedIn = SessionState.getInstance().paused;
        setupViews(viaWay);
    }
}
