/*
 * Single test that launches the app and, when hela.user is set, accepts the policy, signs the user
 * up, logs in and waits; it then prints the screen's texts and saves a screenshot.
 */
package com.solravio.hela;

import com.solravio.hela.login.LogInActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README, "Start the app"): the app under Robolectric with the stand-ins, from the
 * launcher activity through the app's own navigation; prints the screen's texts and saves
 * target/hela-start.png. With -Dhela.user=NAME [-Dhela.password=PW] it accepts the privacy policy,
 * signs NAME up on the server stand-in and logs in with it on the log-in screen.
 */
public class HelaStart extends AppRig {
    @Test
    public void start() throws Exception {
        launch();
        String user = System.getProperty("hela.user");
        if (user != null) {
            String password = System.getProperty("hela.password", "secret12");
            accept();
            signUp(user, password);
            logIn(user, password);
            // A toast also ends the wait, so a rejected log-in stops it while the log-in screen is
            // still on top.
            await(() -> !(top() instanceof LogInActivity) || ShadowToast.getTextOfLatestToast() != null);
        }
        System.out.print(texts());
        png("target/hela-start.png");
    }
}
