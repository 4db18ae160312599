/*
 * Covers the jobs from app start through log-out: accepting the privacy policy, logging in,
 * refusing bad log-ins, retrying a failed one, signing in again from the saved login, and logging
 * out from the menu. Each test launches or signs up through the rig, then waits on the top
 * activity, a toast or the server's recorded requests before it asserts. Counts of
 * auth/email/login requests show whether a full log-in took place.
 */
package com.solravio.hela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.solravio.hela.login.LogInActivity;
import com.solravio.hela.util.HelaCommonUtil;
import com.tortavia.clingsdk.model.LoginSession;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.SessionState;
import com.tortavia.clingsdk.util.UserLoginDao;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs from the start: privacy, log-in, refusals, the saved login, log-out. */
public class StartJobsTest extends AppRig {
    /**
     * How many log-in requests the server has received so far; tests compare before and after.
     */
    long logins() {
        return sent("auth/email/login").size();
    }

    @Test
    public void acceptPrivacyReachesLogIn() throws Exception {
        launch();
        accept();
        assertTrue(top() instanceof LogInActivity);
        // The acceptance is stored in preferences, not just shown on screen.
        assertTrue(ClingSharedPreferenceUtil.getInstance().isPrivacyPolicyAccepted());
    }

    @Test
    public void logInReachesHome() throws Exception {
        signUpAndLogIn();
        assertEquals(user, SessionState.getInstance().getCachedInfo().email);
        // The saved login's profile text contains the email it signed in with.
        assertTrue(UserLoginDao.getDefaultUser().userProfile.contains(user));
        assertNotNull(((MainActivity) top()).getNetworkService());
        List<String> started = new ArrayList<>();
        // Drains the queue of started service intents; the regex keeps only the simple class name.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName().replaceAll(".*\\.", ""));
        }
        // containsAll, so the app may start other services too.
        assertTrue(started.containsAll(Arrays.asList("ClingNetWorkService", "ClingSystemBroadcastService",
                "ClingCommunicatorService", "HelaLocationService")));
    }

    @Test
    public void wrongPasswordRefused() throws Exception {
        launch();
        accept();
        signUp(user, "secret12");
        logIn(user, "wrong123");
        // Waits for both the toast and the logout flag, so the assertions see the refusal fully
        // handled.
        await(() -> ShadowToast.getTextOfLatestToast() != null && ClingSharedPreferenceUtil.getInstance().isLogoutFlag());
        assertEquals(HelaCommonUtil.getLoginErrorText(6011), ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof LogInActivity);
    }

    @Test
    public void logInRetriedAfterServerFailure() throws Exception {
        launch();
        accept();
        signUp(user, "secret12");
        // Only the next log-in fails with 5000.
        server.failNext("auth/email/login", "5000", 1);
        long logins = logins();
        logIn(user, "secret12");
        await(() -> top() instanceof MainActivity); // the code's retry, 1 s later
        // Two requests: the failed one and the retry that reaches home.
        assertEquals(logins + 2, logins());
    }

    @Test
    public void emptyFieldsSentAndRefused() throws Exception {
        launch();
        accept();
        // Empty fields still go to the server, and the refusal comes from its error code 6001.
        logIn("", "");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(HelaCommonUtil.getLoginErrorText(6001), ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof LogInActivity);
    }

    @Test
    public void savedLoginSignsInAgain() throws Exception {
        signUpAndLogIn();
        loginStored();
        // A stored clingId makes the saved login look like one that has a paired band.
        UserLoginDao.updateClingId(user, "ABCD1234"); // as pairing the band stores it
        long logins = logins();
        restart();
        await(() -> top() instanceof MainActivity);
        assertEquals(logins, logins()); // within 4 days: no log-in request
        LoginSession saved = UserLoginDao.getDefaultUser();
        // With the access token blank, the restart still reaches home without a log-in request.
        saved.accessToken = ""; // the access token gone: a new one asked for with the request token
        UserLoginDao.saveUser(saved);
        restart();
        await(() -> top() instanceof MainActivity);
        assertEquals(logins, logins());
        saved = UserLoginDao.getDefaultUser();
        // Moves the last log-in time back 4 × 24 × 3600 = 345600 s, enough to force one full
        // log-in on the next start.
        saved.lastTimestamp -= 4 * 24 * 3600;
        UserLoginDao.saveUser(saved);
        restart();
        await(() -> top() instanceof MainActivity);
        assertEquals(logins + 1, logins()); // 4 days on: a full log-in with the saved password
    }

    @Test
    public void logOutFromMenu() throws Exception {
        signUpAndLogIn();
        // Without this, the logout request could be cleared together with the start requests still
        // queued ahead of it.
        settle(); // the home screen's start requests answered (a logout queued behind them is cleared with them)
        tap(R.id.Imgv_Main_NavLeft);
        top().findViewById(R.id.Rlay_MainMenu_Logout).performClick();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> top() instanceof LogInActivity && !sent("auth/logout").isEmpty());
        // The last three screens opened: the menu, then the startup screen, then log-in.
        assertEquals(Arrays.asList("MainMenuActivity", "StartupActivity", "LogInActivity"),
                opened.subList(opened.size() - 3, opened.size()));
        assertTrue(ClingSharedPreferenceUtil.getInstance().isLogoutFlag());
        // Checks that the logged-out phone lets a different account sign in, which the nickname
        // confirms.
        signUp("second@example.com", "secret12"); // another account logs in on this phone
        logIn("second@example.com", "secret12");
        await(() -> top() instanceof MainActivity && "second@example.com".equals(SessionState.getInstance().getCachedInfo().nickname));
    }
}
