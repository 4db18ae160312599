package com.solravio.hela.util.baseactivity;

import com.solravio.hela.util.HelaSignInActivity;

/**
 * Base of the start page and the sign-in page. Sign-in (stored user or the sign-in fields), the
 * page navigation and the gestures come from HelaSignInActivity and its parents.
 */
public abstract class HelaAppVersionCheckActivity extends HelaSignInActivity {
}
