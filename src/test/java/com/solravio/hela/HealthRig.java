/*
 * Test base for the health screens that builds an account with a band already bound, without the
 * pairing screens. home(deviceType) signs up, stores the login, writes the band's id and type
 * directly, then restarts the app so it comes up as it would after pairing. restarted() waits for
 * outstanding requests before the kill and re-initialises the weight and goal DAOs, whose
 * singletons keep state across restarts. minutes() seeds the local database and uploadDay() seeds
 * the server; idle() and pause() advance the main looper so delayed posts and network replies are
 * delivered.
 */
package com.solravio.hela;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.db.gps.WeightRecordDao;
import com.tortavia.clingsdk.model.DailyHealthData;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.DailyGoalDao;
import com.tortavia.clingsdk.util.SessionState;
import com.tortavia.clingsdk.util.UserLoginDao;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The health tests' start (tests in com.solravio.hela.health): AppRig's run of the app, reachable
 * from there, with an account logged in and a band bound, and the data the band and an earlier
 * phone of the account left behind.
 */
public abstract class HealthRig extends AppRig {
    /** A new account logged in up to the home screen, a band of the type bound as pairing leaves it, the app started again. */
    protected Activity home(int deviceType) throws Exception {
        signUpAndLogIn();
        loginStored();
        // The id is read from the session's cached member info once the login is stored, so tests
        // can address this user's records.
        userId = SessionState.getInstance().getCachedInfo().userId;
        // Writing the band's id and device type straight into storage replaces pairing; the
        // restart below then starts with a band already known.
        UserLoginDao.updateClingId(user, "ABCD1234");
        AppUtils.setClingDeviceType(deviceType);
        Activity home = restarted();
        settle(); // the home screen's start requests answered
        return home;
    }

    /** Kills the app once its requests are answered (restart() would drop one still queued) and starts it again. */
    protected Activity restarted() throws Exception {
        settle();
        restart();
        await(() -> top() instanceof MainActivity);
        // Runs only after the new MainActivity is on top, so the DAOs are initialised for the new
        // process's signed-in user.
        daos();
        return top();
    }

    /** A new process creates these DAOs for the signed-in user; their singletons outlive an earlier test's store. */
    static void daos() {
        WeightRecordDao.getInstance().init();
        DailyGoalDao.getInstance().init();
    }

    /** The minutes a band's sync stores, one a minute from begin to end (exclusive), copies of md. */
    protected static int minutes(long begin, long end, MinuteData md) {
        ArrayList<MinuteData> list = new ArrayList<>();
        // Begin is rounded up to a whole minute: begin 100 gives (159 / 60) * 60 = 120, and with
        // end 250 the minutes 120, 180 and 240 are stored, so 3 is returned; begin 120 stays 120.
        for (long t = (begin + 59) / 60 * 60; t < end; t += 60) {
            // A Gson round trip gives each minute its own copy of md, so setting the timestamp
            // changes neither md nor the entries already in the list.
            MinuteData m = new Gson().fromJson(new Gson().toJson(md), MinuteData.class);
            m.timestamp = t;
            list.add(m);
        }
        // All minutes are saved in one batch; the count is 0 when end is not past the first whole
        // minute.
        ClingDatabase.getInstance().saveMinuteDataNoSleep(list);
        return list.size();
    }

    /** A day's total as an earlier phone of the account sent it (data/chart/set, the SDK's wire format): on the server only. */
    protected static void uploadDay(DailyHealthData day) throws Exception {
        JsonObject body = new JsonObject();
        // The upload map becomes a JSON string held in the request_body field, so it is a string
        // nested inside the outer JSON object.
        body.addProperty("request_body", new Gson().toJson(day.toUploadMap()));
        // The access token is the session's bindingCode, so this needs an account logged in first.
        HttpURLConnection post = (HttpURLConnection) new URL(server.getBaseUrl() + "data/chart/set?access_token="
                + SessionState.getInstance().bindingCode).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // The body must contain the quoted code "200" or the test fails; an HTTP error status
        // makes getInputStream throw instead.
        if (!new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"200\"")) {
            throw new AssertionError("not stored");
        }
    }

    /** Lets the main looper's time pass (animations, delayed posts) and follows the app. */
    protected Activity idle(long millis) throws Exception {
        // idleFor moves the paused main looper's clock forward and runs every task posted with a
        // delay up to then, before follow() supplies the activity returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return follow();
    }

    /** Lets the app run for a while: its network replies and delayed posts. */
    protected void pause(long millis) throws Exception {
        // Each round sleeps 50 ms of real time for background threads, then runs 50 ms of looper
        // time for what they posted; millis 120 runs three rounds (t = 0, 50, 100).
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            idle(50);
        }
    }
}
