/*
 * Drives the app's account screens end to end through AppRig: each test launches the app, taps and
 * types on the real activities, then checks the stored login (UserLoginDao), the cached profile
 * (SessionState) and the requests the server received. Helpers here add slow wheel drags, answers
 * to started-for-result intents, request counts by method and path prefix, and toast checks.
 * Counts are taken before a step and compared after it, because the server keeps the requests of
 * earlier tests.
 */
package com.solravio.hela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.DatePicker;

import com.solravio.hela.login.LogInActivity;
import com.solravio.hela.login.LogUpActivity;
import com.solravio.hela.login.LogUpPhoneActivity;
import com.solravio.hela.menu.device.DeviceConnectViewPagerV2Activity;
import com.solravio.hela.menu.setting.SetPasViaPhoneActivity;
import com.solravio.hela.menu.setting.SettingMainActivity;
import com.solravio.hela.menu.setting.SettingPersonInfoActivity;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.WheelView;
import com.tortavia.clingsdk.model.LoginSession;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.util.SessionState;
import com.tortavia.clingsdk.util.TempFaceConfig;
import com.tortavia.clingsdk.util.UserLoginDao;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The account jobs from the log-in screen: sign-up by e-mail and phone, the profile, password reset. */
public class AccountJobsTest extends AppRig {
    /**
     * This field is initialized after AppRig's user field has incremented accounts, so the number
     * follows the same count. With accounts at 3 it is "13800000003", eleven digits, and it
     * differs from test to test.
     */
    final String phone = String.format("138%08d", accounts);

    /** Drags a wheel slowly by whole rows (negative: up, to later items), as WheelViewTest does. */
    void drag(int id, int rows) {
        WheelView wheel = top().findViewById(id);
        // One row is taken as twice 18sp in pixels. At a density scale of 1, 18sp is 18 px, so
        // rows 4 gives a dy of 144 and rows -3 gives -108. The (int) cast truncates the size of
        // one row before it is multiplied.
        int dy = rows * 2 * (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, app.getResources().getDisplayMetrics());
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
        // The move and up events are stamped 5 s and 10 s after the down, at the same x, so the
        // gesture is a slow vertical drag of dy pixels.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_MOVE, 50, 400 + dy, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10000, MotionEvent.ACTION_UP, 50, 400 + dy, 0));
        // One second of main-looper time lets the wheel's posted scrolling finish before the
        // caller reads or taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The picker, camera or crop activity that the top activity started answers OK with data. */
    String answer(Intent data) throws Exception {
        ShadowActivity shadow = shadowOf(top());
        // Expects the top activity to have started something for result. The returned action tells
        // the caller which kind of app was asked, as avatar() checks for the crop action.
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, data);
        follow();
        return asked.intent.getAction();
    }

    /** Picks a picture from the album and crops it, as those apps do. */
    void avatar() throws Exception {
        tap(R.id.Imgv_PersonInfo_AvatarNickPageAlbum);
        // The album pick is answered with a media content URI.
        answer(new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The crop is answered with an empty intent, so the 500 by 500 PNG written here at
        // TempFaceConfig.tempFacePath is the picture in place when the app handles that answer.
        File face = new File(TempFaceConfig.tempFacePath);
        face.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(face)) {
            Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Counted before the crop answer, so the wait below needs a new GET under pictures/ that
        // comes after it.
        long shown = sent("GET", "pictures/");
        assertEquals("com.android.camera.action.CROP", answer(new Intent()));
        await(() -> sent("GET", "pictures/") > shown); // uploaded, and its URL loaded as the avatar
    }

    long sent(String method, String path) {
        // Counts every request the server holds, earlier tests included, matching the method
        // exactly and the path by prefix. Only the difference between two counts is meaningful.
        return server.requests().stream().filter(r -> r.method().equals(method) && r.path().startsWith(path)).count();
    }

    void toast(int id) {
        // Fails if the latest toast differs, or if no toast was shown, since null never equals the
        // resource text.
        assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast());
    }

    /** From the start to the e-mail sign-up screen: Sign up, the country (Canada) and Next. */
    void openSignUp() throws Exception {
        launch();
        accept();
        tap(R.id.Button_SignIn_SignUpButton);
        tap(R.id.Txtv_SignIn_CountryPageNext);
        assertTrue(top() instanceof LogUpActivity);
    }

    /**
     * Fills all three fields and taps Sign up without waiting, so callers must await the result or
     * check the toast.
     */
    void signUpByEmail(String email, String password, String confirm) throws Exception {
        type(R.id.EditText_SignUp_Email, email);
        type(R.id.EditText_SignUp_Password, password);
        type(R.id.EditText_SignUp_Confirm, confirm);
        tap(R.id.Button_SignUp_SignUpButton);
    }

    /** Signs up by e-mail up to the profile screen after sign-up. */
    void signedUp() throws Exception {
        openSignUp();
        signUpByEmail(user, "secret12", "secret12");
        await(() -> top() instanceof SettingPersonInfoActivity);
    }

    @Test
    public void signUpByEmailOpensProfile() throws Exception {
        signedUp();
        LoginSession saved = UserLoginDao.getDefaultUser();
        assertEquals(user, saved.username);
        assertEquals("secret12", saved.password);
        assertEquals(user, SessionState.getInstance().getCachedInfo().email);
        assertTrue(SessionState.getInstance().loggedIn);
    }

    @Test
    public void signUpByEmailChecks() throws Exception {
        openSignUp();
        // This is AppRig's static sent, a list of this test's requests to that exact path. Its
        // size is compared once the refusals are done.
        long signUps = sent("auth/SignUp").size();
        String[][] refused = { { "a@b.c", "secret12", "secret12" }, { user, "secret1", "secret1" },
                { user, "secret12", "secret13" }, { user, "secret 12", "secret 12" }, { user, "secret-12", "secret-12" },
                { user, "secretab", "secretab" }, { user, "12345678", "12345678" } };
        for (String[] fields : refused) {
            // Reset first, so a toast left from the previous row cannot pass the check when this
            // row shows none.
            ShadowToast.reset();
            signUpByEmail(fields[0], fields[1], fields[2]);
            toast(R.string.Text_SignUp_Error);
        }
        // A malformed address gets its own message rather than the generic one.
        signUpByEmail("no-address", "secret12", "secret12");
        toast(R.string.EditText_SignUp_Email_NOT_VALID);
        // The unchanged count shows that every refusal above was made before any request was sent.
        assertEquals(signUps, sent("auth/SignUp").size());
        // The account is made through the SDK, so the app's own sign-up with the same name reaches
        // the server and is refused there.
        signUp(user, "other123"); // the name is taken: the server's message is shown
        signUpByEmail(user, "secret12", "secret12");
        await(() -> "username already exists".equals(ShadowToast.getTextOfLatestToast()));
        // On refusal the e-mail screen stays on top.
        assertTrue(top() instanceof LogUpActivity);
    }

    @Test
    public void signUpByPhoneWithSmsCode() throws Exception {
        launch();
        accept();
        tap(R.id.Button_SignIn_SignUpButton);
        // A positive row count moves the finger down, toward earlier items.
        drag(R.id.Wheel_SignIn_CountryPageList, 4); // down to China
        tap(R.id.Txtv_SignIn_CountryPageNext);
        assertTrue(top() instanceof LogUpPhoneActivity);
        long signUps = sent("auth/SignUp").size();
        type(R.id.EditText_SignUpPhone_Password, "secret12");
        tap(R.id.Button_SignUpPhone_SignUpButton);
        toast(R.string.Text_SignUpPhone_ToastSignupEmptyError); // no code asked for yet
        type(R.id.EditText_SignUpPhone_PhoneNum, phone);
        tap(R.id.Button_SignUpPhone_RetrieveVericode);
        // The code request runs in the background; the wait lasts until the server holds a code
        // for this number.
        await(() -> server.latestCaptcha(phone) != null);
        type(R.id.EditText_SignUpPhone_ConfirmCode, "000000");
        tap(R.id.Button_SignUpPhone_SignUpButton);
        // The wrong code is refused without a sign-up request, as the count checked after these
        // steps shows.
        toast(R.string.Text_SignUpPhone_ToastSignupVeriCodeError);
        type(R.id.EditText_SignUpPhone_ConfirmCode, server.latestCaptcha(phone));
        // The code is right this time, but a 6-character password gets the user-name and password
        // message.
        type(R.id.EditText_SignUpPhone_Password, "secret");
        tap(R.id.Button_SignUpPhone_SignUpButton);
        toast(R.string.Text_SignUpPhone_ToastSignupUserNamePwError);
        assertEquals(signUps, sent("auth/SignUp").size());
        type(R.id.EditText_SignUpPhone_Password, "secret12");
        tap(R.id.Button_SignUpPhone_SignUpButton);
        await(() -> top() instanceof SettingPersonInfoActivity);
        // A phone sign-up stores the number as the user name and also as the phone field of the
        // cached profile.
        assertEquals(phone, UserLoginDao.getDefaultUser().username);
        assertEquals(phone, SessionState.getInstance().getCachedInfo().phone);
    }

    @Test
    public void finishProfileAfterSignUp() throws Exception {
        signedUp();
        avatar();
        type(R.id.Edit_PersonInfo_AvatarNickPageNickname, "Ann");
        tap(R.id.Btn_PersonInfo_AvatarNickPageNext);
        tap(R.id.Imgv_PersonInfo_GenderBirthPageGenderFemale);
        ((DatePicker) top().findViewById(R.id.Dpkr_PersonInfo_GenderBirthPageBirth)).updateDate(1985, 2, 9);
        tap(R.id.Btn_PersonInfo_GenderBirthPageNext);
        // From the defaults 170 and 62 (see profileDefaultsThenPairing), -3 rows gives 173 and +2
        // rows gives 60, one unit per row.
        drag(R.id.Wheel_PersonInfo_HeightWeightPageHeight, -3);
        drag(R.id.Wheel_PersonInfo_HeightWeightPageWeight, 2);
        tap(R.id.Btn_PersonInfo_HeightWeightPageNext);
        // One row up from the default China gives United States, with New York as its province.
        drag(R.id.Wheel_PersonInfo_LocationPageCountry, -1);
        tap(R.id.Btn_PersonInfo_LocationPageNext);
        // No device ends on the home screen, whereas Submit in the next test goes on to pairing.
        tap(R.id.Btn_PersonInfo_FinishPageNoDevice);
        await(() -> top() instanceof MainActivity);
        MemberDetail profile = SessionState.getInstance().getCachedInfo(); // as the server now gives it
        assertEquals("Ann", profile.nickname);
        assertEquals(1, profile.gender);
        assertEquals("1985-03-09", profile.birthDate);
        assertEquals(173, (int) profile.height);
        assertEquals(60, (int) profile.weight);
        assertEquals("United States/New York", profile.location + "/" + profile.province);
        // The avatar URL is the server's base URL, then pictures/user/avatar/, the user id and an
        // underscore, then whatever the server adds. The message argument shows the URL if the
        // check fails.
        assertTrue(profile.avatar, profile.avatar.startsWith(server.getBaseUrl() + "pictures/user/avatar/" + profile.userId + "_"));
    }

    /** Nothing picked: the defaults are sent, and Submit goes on to pairing a band. */
    @Test
    public void profileDefaultsThenPairing() throws Exception {
        signedUp();
        // Taps each page's Next in order with nothing changed, ending with Submit.
        for (int next : new int[] { R.id.Btn_PersonInfo_AvatarNickPageNext, R.id.Btn_PersonInfo_GenderBirthPageNext,
                R.id.Btn_PersonInfo_HeightWeightPageNext, R.id.Btn_PersonInfo_LocationPageNext, R.id.Btn_PersonInfo_FinishPageSubmit }) {
            tap(next);
        }
        await(() -> top() instanceof DeviceConnectViewPagerV2Activity);
        MemberDetail profile = SessionState.getInstance().getCachedInfo();
        // With no nickname typed, the default nickname is the sign-up address.
        assertEquals(user, profile.nickname);
        assertEquals("1990-06-15", profile.birthDate);
        assertEquals(170, (int) profile.height);
        assertEquals(62, (int) profile.weight);
        assertEquals("China/Chongqing", profile.location + "/" + profile.province);
    }

    @Test
    public void editProfileInSettings() throws Exception {
        signUpAndLogIn();
        tap(R.id.Imgv_Main_NavLeft);
        tap(R.id.Rlay_MainMenu_TableSetting);
        tap(R.id.Rlay_SettingMain_PersonalInfo);
        tap(R.id.Navbar_TextView_Navigation_Right); // Edit
        type(R.id.Edit_PersonInfo_MainPageItemNickNameValue, "Bob"); // kept while the other pages are open
        tap(R.id.Imgv_PersonInfo_MainPageItemGenderNav);
        tap(R.id.Imgv_PersonInfo_GenderBirthPageGenderFemale);
        ((DatePicker) top().findViewById(R.id.Dpkr_PersonInfo_GenderBirthPageBirth)).updateDate(1985, 2, 9);
        // The returned page keeps the nickname typed before it was left.
        tap(R.id.Btn_PersonInfo_GenderBirthPageNext); // OK
        tap(R.id.Imgv_PersonInfo_MainPageItemWeightNav);
        drag(R.id.Wheel_PersonInfo_HeightWeightPageHeight, -3);
        drag(R.id.Wheel_PersonInfo_HeightWeightPageWeight, 2);
        tap(R.id.Btn_PersonInfo_HeightWeightPageNext);
        // One more second of looper time, so the work posted by the height and weight page runs
        // before Save is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(R.id.Navbar_TextView_Navigation_Right); // Save
        await(() -> top() instanceof SettingMainActivity);
        MemberDetail profile = SessionState.getInstance().getCachedInfo();
        // The five fields are joined into one string so a single failure reports all of them.
        // Gender 1 is the female choice tapped above.
        assertEquals("Bob/1/1985-03-09/173/60", profile.nickname + "/" + profile.gender + "/" + profile.birthDate
                + "/" + (int) profile.height + "/" + (int) profile.weight);
        // The stored profile is JSON text, so the nickname appears in quotes.
        assertTrue(UserLoginDao.getDefaultUser().userProfile.contains("\"Bob\""));
    }

    @Test
    public void resetPasswordByPhone() throws Exception {
        launch();
        accept();
        // The phone account is made through the SDK; the app only resets its password.
        signUp(phone, "secret12");
        tap(R.id.Text_SignIn_ForgetPassword);
        tap(R.id.rl_reset_with_phone);
        type(R.id.et_input_account, phone);
        tap(R.id.btn_send_ver);
        // The toast naming the number shows that the code request was answered.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(phone));
        type(R.id.et_verification_code, server.latestCaptcha(phone));
        type(R.id.et_new_password, "newpass34");
        type(R.id.et_new_password_again, "newpass34");
        tap(R.id.btn_save_new_password);
        // top alone could be an earlier LogInActivity uncovered. opened grows only when the rig
        // builds an activity, so the size check also requires a newly opened one.
        await(() -> top() instanceof LogInActivity && opened.size() > 4); // 2 s after the reset
        toast(R.string.update_password_success);
        logIn(phone, "secret12");
        // The old password is now refused with the app's text for login error 6011.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).equals(HelaCommonUtil.getLoginErrorText(6011)));
        logIn(phone, "newpass34");
        await(() -> top() instanceof MainActivity);
    }

    @Test
    public void resetPasswordByEmailChecks() throws Exception {
        launch();
        accept();
        signUp(user, "secret12");
        tap(R.id.Text_SignIn_ForgetPassword);
        tap(R.id.rl_reset_with_email);
        // Both reset choices open SetPasViaPhoneActivity.
        assertTrue(top() instanceof SetPasViaPhoneActivity);
        type(R.id.et_input_account, "nobody");
        tap(R.id.btn_send_ver);
        // A toast of any text is enough here; the next line proves that no request carried the
        // name.
        assertNotNull(ShadowToast.getTextOfLatestToast()); // refused before any request
        // skip(mark) limits the search to this test's requests, matched on the text of their
        // parameters.
        assertTrue(server.requests().stream().skip(mark).noneMatch(r -> r.params().toString().contains("nobody")));
        type(R.id.et_input_account, user);
        tap(R.id.btn_send_ver);
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(user)); // the code was sent to the account
        long resets = sent("user/resetPassword").size();
        // Each row pairs with the message at the same index below: no code, a 7-character
        // password, a space, a hyphen, and passwords that differ.
        String[][] refused = { { "", "newpass34", "newpass34" }, { "1", "newpa34", "newpa34" }, { "1", "newpass 34", "newpass 34" },
                { "1", "newpass-34", "newpass-34" }, { "1", "newpass34", "newpass35" } };
        int[] messages = { R.string.ERROR_NO_VERI_CODE_ENTERED, R.string.ERROR_INCORRECT_PWD_LENGTH, R.string.ERROR_BLANKSPACE_IN_PWD,
                R.string.HINT_NEW_PWD_RESTRICTION, R.string.ERROR_PWD_CONSISTENCY };
        for (int i = 0; i < refused.length; i++) {
            type(R.id.et_verification_code, refused[i][0]);
            type(R.id.et_new_password, refused[i][1]);
            type(R.id.et_new_password_again, refused[i][2]);
            tap(R.id.btn_save_new_password);
            toast(messages[i]);
        }
        assertEquals(resets, sent("user/resetPassword").size());
        // The new-password field still holds newpass34 from the last refused row, so only the code
        // and the confirmation need typing to make a valid pair.
        type(R.id.et_verification_code, "000000"); // the server refuses a wrong code with its message
        type(R.id.et_new_password_again, "newpass34");
        tap(R.id.btn_save_new_password);
        await(() -> "wrong verification code".equals(ShadowToast.getTextOfLatestToast()));
        // Every field is now valid, with the server's real code for the address.
        type(R.id.et_verification_code, server.latestCaptcha(user));
        tap(R.id.btn_save_new_password);
        await(() -> top() instanceof LogInActivity);
        logIn(user, "newpass34");
        await(() -> top() instanceof MainActivity);
    }
}
