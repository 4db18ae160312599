/*
 * Signs a user in and hands control to the main screen or the login screen. Auto sign-in starts
 * from a stored default login and picks one of four paths by how stale it is; a manual sign-in
 * reads the form and posts email and password. One shared callback, signInCallback, moves the
 * chain forward by matching each response's URL: the email login stores the request token, the
 * token exchange stores the access token and device ids, and the profile response opens the main
 * page. Network failures on the sign-in request are retried after a delay, up to a fixed count.
 */
package com.solravio.hela.util;

import android.os.Bundle;
import android.os.Handler;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solravio.hela.MainActivity;
import com.solravio.hela.R;
import com.solravio.hela.login.LogInActivity;
import com.solravio.hela.util.baseactivity.HelaGestureActivity;
import com.tortavia.clingsdk.model.LoginSession;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.Logger;
import com.tortavia.clingsdk.util.SessionState;
import com.tortavia.clingsdk.util.UserLoginDao;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class HelaSignInActivity extends HelaGestureActivity {

    protected String email;
    protected String password;
    /**
     * Cleared only by a 6011 status in signInCallback; once false, tryAutoSignIn stops auto
     * sign-in and shows the login page.
     */
    protected boolean passwordCorrect = true;

    private String requestToken;
    private String pendingRequest;

    protected boolean showMainPage = false;

    protected Handler handler;

    /**
     * Counts sign-in failures for the retry limit in onFailure; submitSignIn resets it to zero.
     */
    protected int netFailedCount = 0;

    /**
     * Run by postDelayedCheck, which the "no login needed" path calls with showMainPage false, so
     * that path ends on the main page via rebindServices.
     */
    protected Runnable delayRunnable = new Runnable() {
        @Override
        public void run() {
            if (!showMainPage) {
                LogUtil.debug(logTag, "mDelayRunnable !bShowMainPage");
                rebindServices();
                dismissProgress();
            } else {
                LogUtil.debug(logTag, "mDelayRunnable bShowMainPage");
                openPage(LogInActivity.class);
                closeActivity();
            }

        }
    };

    private boolean signInInProgress = false;

    protected NetworkCallback signInCallback = new NetworkCallback() {
        @Override
        public boolean onMapResult(NetworkRequest request,
                         HashMap<String, Object> result) {
            // A null status would throw here, since equalsIgnoreCase and contains are called on it
            // directly.
            String status = (String) result.get("status_code");
            LogUtil.debug(logTag, "login request: %s, status: %s", request, status);

            if (status.equalsIgnoreCase("200") && request != null) {
                // Branches are chosen by URL prefix, so one callback serves every step of the
                // chain: email login, then token exchange, then profile.
                if (request.filePath
                        .startsWith(ClingNetWorkService.mServerBaseUrl
                                + "auth/email/login")) {
                    Map<String, Object> dict = (Map<String, Object>) result
                            .get("data");

                    requestToken = (String) dict.get("request_token");
                    int userId = (Integer) dict.get("userid");
                    // Persisted before the token request so the session already holds the user id
                    // and request token when the access token response arrives.
                    saveTokenAndUserId(requestToken, userId);
					ClingSharedPreferenceUtil.getInstance()
							.setLaunchTime(System.currentTimeMillis());

                    // request access token
                    requestAccessToken2(requestToken, this);

                } else if (request.filePath
                        .startsWith(ClingNetWorkService.mServerBaseUrl
                                + "auth/token")) {
                    // only the keys are logged, the values hold tokens
                    LogUtil.debug(logTag, "auth/token map keys are " + result.keySet().toString());
                    Map<String, Object> dict = (Map<String, Object>) result
                            .get("data");
                    String accessToken = (String) dict.get("access_token");
                    // The cling id and heart MAC are used only when the server sends them as
                    // strings; any other type leaves them null.
                    Object cindId = dict.get("cling_id");
                    String clingId = null;
                    if (cindId instanceof String)
                        clingId = (String) cindId;

                    saveCredentials(accessToken, clingId);

                    Object macValue = dict.get("heart_mac");
                    String heartMac = null;
                    if (macValue instanceof String)
                        heartMac = (String) macValue;
                    if (heartMac != null && heartMac.length() > 0) {
                        saveHeartMac(heartMac);
                    }

                    // The goal request reuses this callback; cancelRequest then runs on the same
                    // callback right after it.
                    requestManager.requestGoalByType("day", this);

                    cancelRequest(this);

                } else if (request.filePath
                        .startsWith(ClingNetWorkService.mServerBaseUrl
                                + "user/profile/get")) {

                    showToast(getString(R.string.Text_Sign_Success));
                    rebindServices();
                    dismissProgress();
                }
            } else {
                // Any status containing 6011 marks the stored password as wrong and sets the
                // logout flag, so the next tryAutoSignIn shows the login page.
                if (status.contains("6011") ) {
                    passwordCorrect = false;
                    ClingSharedPreferenceUtil.getInstance().setLogoutFlag();
                }
                dismissProgress();
            }
            return true;
        }

        @Override
        public void onBytesResult(NetworkRequest request, Object error) {
        }

        @Override
        public void onFailure(NetworkRequest request, Object error) {

            // Only sign-in requests retry. The post-increment compares the old value: the first
            // failure sees 0 and the ninth sees 8, so eight failures retry and the ninth falls
            // through to the error branch.
            if (request != null && request.url.equals("signInRequest") && netFailedCount++ < 8) {
                LogUtil.debug(logTag, "onNetworkFailed if is in");
                signInInProgress = false;
                // 1 when the failure was already reported by a toast, so no retry follows
                int errorCode = 0;
                if (error instanceof String) {
                    LogUtil.debug(logTag, "onNetworkFailed obj is String "+error.toString());
                    Gson gson = new Gson();
                    Map<String, Object> list = new HashMap<String, Object>();
                    // The error string is parsed as JSON into a map so its status_code can be
                    // read.
                    list = gson.fromJson((String) error, list.getClass());
                    if (list != null) {
                        int statusCode = AppUtils.getInt(list, "status_code");

                        // These server codes count as final login errors: a toast explains them
                        // and errorCode 1 blocks the retry below.
                        if (statusCode == 6001 || statusCode == 6002 || statusCode == 6003
                              || statusCode == 6010 || statusCode == 6011
                              || statusCode == 6015 || statusCode == 6018){
                            errorCode = 1;
                            if(HelaCommonUtil.getLoginErrorText(statusCode) != null){
                                showToast(HelaCommonUtil.getLoginErrorText(statusCode));
                            }

                        }else {
                            errorCode = 0;
                            showError(error);
                        }
                    }else showError(error);
                }else showError(error);

                // Only unrecognised or unparsable errors reach here with errorCode 0 and trigger a
                // retry one second later.
                if( errorCode == 0)
                    retrySignInAfterDelay(1000);
            } else {
                LogUtil.debug(logTag, "onNetworkFailed else is in");
                dismissProgress();
                showError(error);
            }
        }

        @Override
        public boolean onHttpResponse(NetworkRequest request, HttpResponse error) {

            return false;
        }

        @Override
        public void onStringResult(NetworkRequest request, String response) {
        }

    };

    /**
     * Uses the handler created in onCreate, so it must only run after onCreate.
     */
    private void postDelayedCheck(long delayTime){
        handler.postDelayed(delayRunnable, delayTime);
    }

    private void retrySignInAfterDelay(final long delay) {
        LogUtil.debug(logTag, "postSignInRequest");
        // The delay runs on a new thread, so signInWithEmail is called from that thread, not the
        // UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                    signInWithEmail(email, password);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Only a non-empty request token replaces the default user with the current email and clears
     * the logout flag. The user id and token go into the session whatever their value, null
     * included.
     */
    private void saveTokenAndUserId(String requestToken, int userId) {

        ClingSharedPreferenceUtil loginUtil = ClingSharedPreferenceUtil
                .getInstance();
        if (requestToken != null && requestToken.length() > 0) {

            UserLoginDao.clearDefaultUser();

            UserLoginDao.setDefaultUser(email);
            loginUtil.clearLogoutFlag();
            loginUtil.setLoginFlag(true);

        }

        SessionState.getInstance().getCachedInfo().userId = userId;
        SessionState.getInstance().userToken = requestToken;
    }

    /**
     * The cling id goes into the session even when null, but it is only passed to AppUtils when
     * non-null. The access token is both persisted and kept in the session's bindingCode.
     */
    private void saveCredentials(String accessToken, String clingId) {
        SessionState state = SessionState.getInstance();
        SessionState.getInstance().deviceName = clingId;
        LogUtil.debug(logTag, ""
                + SessionState.getInstance().deviceName);
        if (clingId != null)
            AppUtils.setClingId(clingId);
        ClingSharedPreferenceUtil.getInstance().setAccessToken(accessToken);
        state.bindingCode = accessToken;

    }

    private void saveHeartMac(String heartMac) {
        SessionState.getInstance().retryCount = 0x10;
        SessionState.getInstance().clingId = heartMac;
    }

    private void rebindServices() {
		openPage(MainActivity.class);
        closeActivity();

    }

    protected void signInWithUser(LoginSession loginHealthInfo) {
        LogUtil.debug(logTag, "sign in: " + loginHealthInfo.toString());
        // The checks run in order, so a login needing refresh always does a full email sign-in.
        // Otherwise an expired token is renewed from the request token, a missing profile only
        // fetches the daily goal, and anything else signs in from the stored session.
        boolean needFullLogin = UserLoginDao.needsRefresh(loginHealthInfo);
        if (needFullLogin) {
            LogUtil.debug(logTag, "full log in");
            submitSignIn();
        } else if (UserLoginDao.isTokenExpired(loginHealthInfo)) {
            LogUtil.debug(logTag, "log in start from access token");
            showProgress();
            saveCredentials(loginHealthInfo.accessToken, loginHealthInfo.clingId);
            saveTokenAndUserId(loginHealthInfo.requestToken, loginHealthInfo.userId);
            requestAccessToken2(loginHealthInfo.requestToken, signInCallback);
        } else if (UserLoginDao.isProfileMissing(loginHealthInfo)) {
            LogUtil.debug(logTag, "log in start from user profile");
            showProgress();
            saveCredentials(loginHealthInfo.accessToken, loginHealthInfo.clingId);
            saveTokenAndUserId(loginHealthInfo.requestToken, loginHealthInfo.userId);

            requestManager.requestGoalByType("day",
                    signInCallback);

            cancelRequest(signInCallback);
        } else {
            LogUtil.debug(logTag, "NO login needed");
            saveUserAndSignIn(loginHealthInfo);

            showToast(getString(R.string.Text_Already_Sign_In));
            showProgress();
            showMainPage = false;
            // The 200 ms delay lets the toast and progress show before delayRunnable opens the
            // main page.
            postDelayedCheck(200);

        }
    }

    protected void signInWithEmail(String email, String password) {

        // The progress is shown before the null check and times out after 180000 ms, three
        // minutes. If email or password is null, no request is sent and nothing here dismisses it.
        showProgressWithTimeout(null,(int) (180000));

        if (email != null && password != null) {
            pendingRequest = "signInRequest";

            if (requestManager != null) {
                requestManager.signIn(email, password,
                        signInCallback);
            } else {
                dismissProgress();
            }
        }
    }

    protected void tryAutoSignIn(boolean showPage) {

        LoginSession defaultLogin = UserLoginDao.getDefaultUser();
        // A set logout flag wins over a stored default user, so an explicit logout always leads to
        // the login page when showPage is true. With showPage false, the method returns without
        // opening any page.
        if (ClingSharedPreferenceUtil.getInstance().isLogoutFlag() || defaultLogin == null) {
            if(showPage){
                LogUtil.debug(logTag, "No default user is exist");
                initialized = false;
                showMainPage = true;
            }else
                return;
        } else {

            LogUtil.debug(logTag, "default user is exist");
            initialized = true;
            Logger.debug(logTag, "isAutoSignIn : " + initialized);
            SessionState.getInstance().healthInfo = defaultLogin;
            email = defaultLogin.username;
            // The stored credentials are kept so the failure retry and the full sign-in can post
            // them again.
            password = defaultLogin.password;
            if (passwordCorrect) {
                LogUtil.debug(logTag, "isPasswordCorrect");

                signInWithUser(defaultLogin);
                return;
            } else {
                LogUtil.debug(logTag, "! isPasswordCorrect");
            }
        }

        showSignInPage();
    }

    protected void showSignInPage() {
        openPage(LogInActivity.class);
        closeActivity();
    }

    protected void saveUserAndSignIn(LoginSession loginHealthInfo) {

        UserLoginDao.applySession(loginHealthInfo);

        saveCredentials(loginHealthInfo.accessToken,
                loginHealthInfo.clingId);
        saveTokenAndUserId(loginHealthInfo.requestToken,
                loginHealthInfo.userId);

        if (requestManager != null) {
            requestManager.requestGoalByType(
                    "day", signInCallback);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    protected void startAutoSignIn() {
        tryAutoSignIn(true);
    }

    protected void submitSignIn() {
        // Restarts the retry budget so each manual sign-in gets its own eight retries.
        netFailedCount = 0;
        LogUtil.debug(logTag, "mNetFailedCount is "+netFailedCount);
        if (networkService == null) {
            return;
        }
        // Clearing the stored access token first means nothing is left of the previous session's
        // token.
        ClingSharedPreferenceUtil.getInstance().setAccessToken(null);
        readSignInFields();

        signInWithEmail(email, password);
    }

    protected void readSignInFields() {
        AutoCompleteTextView textUser = (AutoCompleteTextView) this
                .findViewById(R.id.EditText_SignIn_Email);
        TextView textPass = (TextView) this
                .findViewById(R.id.EditText_SignIn_Password);
        // A field is overwritten only when its view exists, so a layout without these views keeps
        // the values set by tryAutoSignIn.
        if (textUser != null)
            email = textUser.getText().toString();
        if (textPass != null)
            password = textPass.getText().toString();

        // The session's health info takes the values only when both are non-empty.
        if (email != null && email.length() > 0 && password != null
                && password.length() > 0) {
            SessionState.getInstance().getHealthInfo().username = email;
            SessionState.getInstance().getHealthInfo().password = password;

        }
    }
}
