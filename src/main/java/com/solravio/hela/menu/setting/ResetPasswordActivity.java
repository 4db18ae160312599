/*
 * Shows the password-reset menu with a phone row and an e-mail row. Each row opens
 * SetPasViaPhoneActivity with a VIA_WAY extra: 0 for phone, 1 for e-mail. When the session's
 * paused flag is set, the rows first check the cached user profile. The phone row then needs a
 * bound phone, or it shows a bind-phone dialog. The e-mail row needs an e-mail signup, or it shows
 * a toast. A tip text underneath opens a confirmation dialog that hands a fixed number to the
 * system dialer.
 */
package com.solravio.hela.menu.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solravio.hela.R;
import com.solravio.hela.baseview.NavigationBarView;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.baseactivity.HelaNavigationActivity;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.SessionState;

public class ResetPasswordActivity extends HelaNavigationActivity {

    private static final String TAG=ResetPasswordActivity.class.getSimpleName();
    private final int placeholder=0;

    /**
     * Opens the dialer with the number already filled in, rather than placing the call, since
     * ACTION_DIAL lets the user confirm the call. FLAG_ACTIVITY_NEW_TASK starts the dialer in its
     * own task.
     */
    private void dialPhone() {
        Intent intent = new Intent(Intent.ACTION_DIAL,
                Uri.parse("tel:+15555550123"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Asks before dialing: only the OK button reaches dialPhone, while Cancel's empty listener
     * leaves just the button's normal dismissal.
     */
    private void showCallPhoneDialog() {
        AlertDialog dialog = createAlertDialog(this, 2,
                getString(R.string.call_phone_dialog_title),
                getString(R.string.call_phone_dialog_context));


        dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                getString(R.string.TEXT_CANCEL),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                    }

                });
        dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(R.string.TEXT_OK),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                dialPhone();

                                break;

                            case AlertDialog.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                });

        // The back key closes the dialog, but a tap outside it does not, so a stray touch can't
        // dismiss it.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    /**
     * Asks the user to bind a phone before resetting the password by phone.
     */
    private void showGotoBindPhoneDialog() {

        // Unlike the call dialog, this one can be left only through its buttons, because both back
        // and outside taps are turned off below.
        String message = getString(R.string.Dialog_ResetPwd_GotoBindPhone);

        AlertDialog alert = createAlertDialog(this,2,getString(R.string.DialogTitle_ResetPwd_GotoBindPhone),
                message);
        alert.setIcon(R.drawable.app_about_3x);
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);

        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.TEXT_OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Bundle b = new Bundle();
                        b.putInt("syncmobiletype", 1);
                    }
                });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE,  getString(R.string.TEXT_CANCEL),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        alert.show();
    }
    @Override
    protected boolean isRecoveryBlocked() {
        // Returns true whenever the session's paused flag is false; the same flag decides below
        // whether the two rows check the cached profile first.
        return !SessionState.getInstance().paused;
    }

    @Override
    protected void findNavigationBar() {
        super.findNavigationBar();
        // Binds the navigation bar from this screen's layout; onCreate sets its title right after
        // super.onCreate, so the bar must be assigned by then.
        navigationBar=(NavigationBarView)findViewById(R.id.nvb_reset_password);
    }

    @Override
    protected void rebindServices() {
        super.rebindServices();
        // Inflates the layout that holds every view id this class looks up, so the findViewById
        // calls here return null until it has run.
        setContentView(R.layout.activity_reset_password);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigationBar.setNavTitle(R.string.reset_password);
        LogUtil.enableTag(TAG);

        RelativeLayout rama_tac_patient = (RelativeLayout) findViewById(R.id.rl_reset_with_phone);
        // The phone row is hidden for the US edition, which leaves only the e-mail reset on this
        // screen.
        if(AppUtils.isUsEdition()) {
            rama_tac_patient.setVisibility(View.GONE);
        }else {
            rama_tac_patient.setVisibility(View.VISIBLE);
        }
        rama_tac_patient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the paused flag set, the cached profile decides the path; without it, the
                // phone reset opens directly below.
                if (SessionState.getInstance().paused) {
                    boolean isSignupEmail = SessionState.getInstance().getCachedInfo().isEmail;
                    String bindphone = SessionState.getInstance().getCachedInfo().bindPhone;

                    // Both branches end the same way, whatever isSignupEmail is: a non-empty
                    // bindPhone opens the phone reset, and a null or empty one shows the
                    // bind-phone dialog.
                    if(!isSignupEmail) {
                        if(bindphone == null || bindphone.length() <= 0){
                            showGotoBindPhoneDialog();
                        }else{
                            Bundle b = new Bundle();
                            b.putInt("VIA_WAY", 0);
                            openPage(SetPasViaPhoneActivity.class, b);
                        }
                    }else {
                        if(bindphone != null && bindphone.length() > 0) {
                            Bundle b = new Bundle();
                            b.putInt("VIA_WAY", 0);
                            openPage(SetPasViaPhoneActivity.class, b);
                        }else{
                            showGotoBindPhoneDialog();
                        }
                    }
                    return;
                }
                Bundle b = new Bundle();
                b.putInt("VIA_WAY", 0);
                openPage(SetPasViaPhoneActivity.class, b);
                return;
            }
        });
        RelativeLayout rama_tac_email= (RelativeLayout) findViewById(R.id.rl_reset_with_email);
        rama_tac_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the paused flag set, only accounts that signed up by e-mail may reset by
                // e-mail; others get a toast and stay here. Without the flag, the e-mail reset
                // opens directly.
                if (SessionState.getInstance().paused) {
                    boolean isSignupEmail = SessionState.getInstance().getCachedInfo().isEmail;
                    LogUtil.debug(TAG, "IsSignUpEmail is " + isSignupEmail);
                    if(isSignupEmail) {
                        Bundle b = new Bundle();
                        b.putInt("VIA_WAY", 1);
                        openPage(SetPasViaPhoneActivity.class, b);
                    }else {
                        showToast(getString(R.string.Toast_ResetPwdError_SignUpWithoutEmail));
                    }
                    return;
                }
                Bundle b = new Bundle();
                b.putInt("VIA_WAY", 1);
                openPage(SetPasViaPhoneActivity.class, b);
                return;
            }
        });

        SpannableStringBuilder content= new SpannableStringBuilder(getString(R.string.cannot_solve_tip2));
        UnderlineSpan underlineSpan = new UnderlineSpan();
        // Underlines characters 0 to 3 of the tip, so the string must be at least four characters
        // long or setSpan throws. SPAN_EXCLUSIVE_INCLUSIVE makes text inserted at the span's end
        // take the underline too.
        content.setSpan(underlineSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        TextView clickHere = (TextView) findViewById(R.id.tv_cannot_reset_click_here);
        clickHere.setText(content);
        clickHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCallPhoneDialog();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request code 0 is the only one handled: the number is dialed when the first permission
        // was granted. An empty grantResults, as on a cancelled request, dials nothing.
        switch (requestCode) {
            case 0:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dialPhone();
                }
                break;
            default:
                break;
        }
    }

}
