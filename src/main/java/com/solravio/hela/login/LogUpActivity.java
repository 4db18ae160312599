/*
 * Runs email-and-password registration: it checks the three text fields locally, then sends a
 * sign-up request whose replies drive a three-step chain through one shared callback. The sign-up
 * reply gives a request token and user id. These set up the session and local database and trigger
 * an access-token request. The token reply marks the session logged in and asks for the user
 * profile, and the profile reply saves the account and opens the personal-info page. The email and
 * password fields set during the check are reused when the account is saved, so the check must run
 * before any reply arrives.
 */
package com.solravio.hela.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class LogUpActivity extends HelaBaseActivity {

    private static final String TAG = "LogUpActivity";

    /**
     * Read from the views on each attempt and kept so the callback can save them with the account
     * once the server replies.
     */
    private String email;
    private String password;
    private String confirmPassword;
    /**
     * Token from the sign-up reply, held across the later token and profile replies so both saves
     * store the same value.
     */
    private String requestToken;

    EditText confirmView;
    TextView passwordView;
    TextView emailView;


    /**
     * Checks the form and starts sign-up. It is called from the Done key of the confirm field and
     * from the sign-up button. Every rejection shows the same error toast and sends nothing.
     */
    private void rebindServices()
    {
        LogUtil.debug(TAG, "requestSignup()");
        email = emailView.getText().toString();
        password = passwordView.getText().toString();
        confirmPassword = confirmView.getText().toString();

        if (email.length() < 6 || password.length() < 8 || !password.equals(confirmPassword)
                || password.contains(" "))
        {
            showToast(R.string.Text_SignUp_Error);
            return;
        }

        boolean numflag = false;
        boolean alphaflag = false;
        int numcount = 0;
        int alphacount = 0;

        // Counts ASCII letters and digits only; any other character, such as an accented letter or
        // punctuation, is counted by neither.
        char[] ch = password.toCharArray();
        for (int i=0; i<ch.length; i++)
        {
            if ((ch[i] >= 'A' && ch[i] <= 'Z') || (ch[i] >= 'a' && ch[i] <= 'z'))
            {
                alphacount ++;
                alphaflag = true;
            }
            if (ch[i] >= '0' && ch[i] <= '9')
            {
                numcount ++;
                numflag = true;
            }
        }

        // Accepts only passwords made entirely of ASCII letters and digits with at least one of
        // each. "abcd1234" passes, "abcdefgh" fails for lack of a digit, and "abcd-123" fails
        // because 7 counted characters differ from its length of 8.
        if (((alphacount + numcount) != password.length()) || !alphaflag || !numflag)
        {
            showToast(R.string.Text_SignUp_Error);
            return;
        }

        // With no request manager the method returns quietly after the checks, and no progress is
        // shown.
        if (requestManager != null) {
            showProgress();

            // A false return means the request was not sent, so the progress indicator is
            // dismissed here rather than in the callback.
            boolean params_ok = requestManager.signUpWithDefaultMethod(email, password, signUpCallback);
            if (!params_ok)
            {
                dismissProgress();
                showToast(R.string.EditText_SignUp_Email_NOT_VALID);
                return;
            }
        }
    }



    /**
     * Receives every reply of the chain and picks the step by the endpoint path the request's
     * filePath starts with. Each step sends its next request with this same callback.
     */
    private final NetworkCallback signUpCallback = new NetworkCallback() {
        @Override
        public boolean onMapResult(final NetworkRequest req, HashMap<String, Object> map) {
            NetworkRequest request = req;

            if ( map != null) {
                LogUtil.debug(TAG, "signup response status: %s", map.get("status_code"));
                String status_code = (String) map.get("status_code");
                // Any status other than 200 ends the chain, and the server's error text is shown
                // when present.
                if (!status_code.equalsIgnoreCase("200"))
                {
                    dismissProgress();
                    String error = (String) map.get("error_msg");
                    if (error != null)
                        showToast(error);
                    return true;
                }


                Map<String, Object> data = (Map<String, Object>)map.get("data");
                if (data == null)
                {
                    dismissProgress();
                    showToast(R.string.TEXT_Network_Message_Failed);
                    return true;
                }

                // First reply: the user id is put in the session before the database is set up,
                // and the token is stored after it.
                if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/SignUp") ) {
                    requestToken = (String) data.get("request_token");
                    int userId = HelaCommonUtil.getInt(data, "userid");


                    // after we get the unique user id, we try to open the database;
                    SessionState.getInstance().getCachedInfo().userId = userId;

                    HelaCommonUtil.initDatabase((Context) LogUpActivity.this);

                    SessionState.getInstance().userToken = requestToken;

                    // here we need to save (email, password) to database
                    UserLoginDao.clearDefaultUser();
                    // The whole reply map, not only its data part, is turned into JSON and saved
                    // with the account.
                    JSONObject json = new JSONObject(map);
                    String jsonString = json.toString();
                    UserLoginDao.saveUserFields(
                            email,
                            password,
                            DateFormatUtil.currentTimeSeconds(),
                            requestToken,
                            SessionState.getInstance().getSettingValue(),
                            SessionState.getInstance().bindingCode,
                            SessionState.getInstance().refreshToken,
                            jsonString,
                            true);

                    // Only a positive user id and a non-empty token continue the chain; otherwise
                    // the progress indicator stays shown and nothing more is requested.
                    if (userId > 0 && requestToken != null && requestToken.length() > 0) {
                        // we got login, now we need to require access token
                        requestAccessToken2(requestToken, signUpCallback);
                    }
                    return true;
                } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/token")) {
                    // Second reply: the access token is kept both in the session as bindingCode
                    // and in shared preferences. The login flag is set in both before the profile
                    // is requested.
                    String token = (String)data.get("access_token");
                    SessionState.getInstance().bindingCode = token;
                    ClingSharedPreferenceUtil.getInstance().setAccessToken(token);

                    SessionState.getInstance().loggedIn = true;
                    ClingSharedPreferenceUtil.getInstance().setLoginFlag(true);

                    //once we got the token, we get the profile
                    requestManager.getUserProfile2(signUpCallback);
                    return true;

                } else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")) {
                    // got the detail of user profile

                    dismissProgress();

                    // Replaces the account saved at sign-up, now with the profile reply as the
                    // stored JSON and null where the first save passed the session refresh token.
                    UserLoginDao.clearDefaultUser();
                    JSONObject json = new JSONObject(map);
                    String jsonString = json.toString();
                    UserLoginDao.saveUserFields(
                            email,
                            password,
                            DateFormatUtil.currentTimeSeconds(),
                            requestToken,
                            SessionState.getInstance().getSettingValue(),
                            SessionState.getInstance().bindingCode,
                            null,
                            jsonString,
                            true);

                    // 此处直接跳转到个人信息页进行个人信息的添加
                    Intent intent = new Intent();
                    // Opens the personal-info page with extra value 0 under this key, then closes
                    // this page.
                    intent.putExtra("STRING_BUNDLE_PERSONINFO_INTENTCASE", 0);
                    intent.setClass(LogUpActivity.this, SettingPersonInfoActivity.class);
                    startActivity(intent);
                    closeActivity();
                    return true;

                }
                // other requests need no handling here
                return true;

            } else {
                // A null map ends at the generic network-failure toast below; every 200-status
                // path above returns before reaching it.
                dismissProgress();

            }
            showToast(R.string.TEXT_Network_Message_Failed);
            return true;
        }


        @Override
        public boolean onHttpResponse(NetworkRequest request, HttpResponse response) {
            // Returning false leaves the raw HTTP response unhandled here.
            return false;
        }

        @Override
        public void onFailure(NetworkRequest request, Object error) {
            // A network failure ends the chain: the progress indicator is cleared and the error
            // object is shown.
            dismissProgress();

            showError(error);
        }

        @Override
        public void onStringResult(NetworkRequest req, String error) {

        }

        @Override
        public void onBytesResult(final NetworkRequest req, Object error) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.trace(TAG);

        setContentView(R.layout.activity_signup);

        // Asks the base activity to bind the network service for this page.
        shouldBindNetwork = true;

        emailView = (TextView) findViewById(R.id.EditText_SignUp_Email);
        passwordView = (TextView) findViewById(R.id.EditText_SignUp_Password);
        confirmView = (EditText) findViewById(R.id.EditText_SignUp_Confirm);

        confirmView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                LogUtil.debug(TAG, "actionid=%d, event=%s", id, keyEvent);
                if (id == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(confirmView);
                    rebindServices();
                    return true;
                }
                return false;
            }
        });

        // Switches to LogInActivity and closes this page, with no form check.
        Button loginButton = (Button) findViewById(R.id.Button_SignUp_SignInButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               openPage(LogInActivity.class, false);
               closeActivity();
            }
        });

        Button signUpButton = (Button) findViewById(R.id.Button_SignUp_SignUpButton);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               rebindServices();
            }
        });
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
     * Nothing is sent when the network becomes ready; sign-up waits for user input.
     */
    @Override
    protected void onNetworkReady(){

    }


}
