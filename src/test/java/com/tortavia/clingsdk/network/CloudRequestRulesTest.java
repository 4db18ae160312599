/*
 * Drives the SDK's request API against the CloudServer test server through the Cloud helper, and
 * checks what actually reaches that server. Queued requests must go out one at a time in order,
 * each reply reaching its own callback. Authed requests need a session and carry its bindingCode
 * as access_token. Every request carries the common headers and signed body fields. A failed
 * minute upload is retried six times. Status, HTTP and connection failures all reach the callback.
 * Cloud.server keeps requests from earlier tests, so each test counts from a baseline taken before
 * it sends anything, and tests needing a session call cloud.login() first.
 */
package com.tortavia.clingsdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.DateUtil;
import com.tortavia.clingsdk.util.SessionState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

import server.CloudServer;

/** The request rules the cloud jobs rest on: queue, authed and open requests, wire fields, retries, failures. */
@RunWith(RobolectricTestRunner.class)
public class CloudRequestRulesTest {
    /**
     * Made fresh for each test; its api and net fields are the request entry points the tests
     * call.
     */
    private Cloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new Cloud();
    }

    @Test
    public void queuedRequestsAreSentOneByOneEachAnsweredToItsCallback() throws Exception {
        // The server's request log already holds earlier tests' requests, so new ones are counted
        // and indexed from this offset.
        int before = Cloud.server.requests().size();
        List<Cloud.Reply> replies = new ArrayList<>();
        for (String phone : new String[] { "1001", "1002", "1003" }) {
            Cloud.Reply reply = new Cloud.Reply();
            replies.add(reply);
            cloud.api.postRequest("PhoneVeriCodeReq", Cloud.map("phone", phone), reply);
        }
        // Waiting only for the third reply is enough because the queue sends one request at a time
        // in order, so the first two are answered by then.
        replies.get(2).await();
        List<CloudServer.Request> sent = Cloud.server.requests();
        assertEquals(before + 3, sent.size());
        for (int i = 0; i < 3; i++) {
            // The i-th new logged request must carry the i-th phone (i = 0 gives 1001), so send
            // order matches queue order.
            String phone = sent.get(before + i).params().get("phone").getAsString();
            assertEquals("100" + (i + 1), phone);
            Map<String, Object> data = (Map<String, Object>) replies.get(i).map.get("data");
            // Each reply's captcha must be the latest the server issued for that same phone, so
            // replies swapped between callbacks fail here.
            assertEquals(Cloud.server.latestCaptcha(phone), data.get("captcha"));
        }
    }

    @Test
    public void authedRequestsCarryTheAccessTokenAndNeedASession() throws Exception {
        // without a session: an open request goes without a token, an authed one is not sent and logs out
        Cloud.Reply open = new Cloud.Reply();
        cloud.api.postRequest("getAppVersion", Cloud.map("type", "android"), open);
        open.await();
        assertEquals("file/app", Cloud.last().path());
        assertFalse(Cloud.last().query().containsKey("access_token"));
        int sent = Cloud.server.requests().size();
        Cloud.Reply authed = new Cloud.Reply();
        cloud.api.setUserProfile(Cloud.map("nickname", "x"), authed);
        // setUserProfile is authed, so without a session nothing is sent and the test waits for
        // the logout instead of a reply.
        Cloud.await(Cloud::loggedOut);
        assertEquals(sent, Cloud.server.requests().size());
        // A count still at 1 means the callback was never answered.
        assertEquals(1, authed.done.getCount());

        // After login the same call goes out, with the session's bindingCode as its token.
        cloud.login();
        authed = new Cloud.Reply();
        cloud.api.setUserProfile(Cloud.map("nickname", "x"), authed);
        authed.await();
        assertEquals(SessionState.getInstance().bindingCode, Cloud.last().query().get("access_token"));
    }

    @Test
    public void requestsCarryTheCommonHeadersAndBodyFields() throws Exception {
        Cloud.Reply reply = new Cloud.Reply();
        cloud.api.postRequest("getAppVersion", Cloud.map("type", "android"), reply);
        reply.await();
        CloudServer.Request request = Cloud.last();
        assertEquals("POST", request.method());
        assertTrue(request.headers().get("Content-Type").startsWith("application/json"));
        // The User-Agent value is fixed, and Cling-Agent must repeat it exactly.
        assertEquals("Cling_android/java 1.4/ClingAndroidApp", request.headers().get("User-Agent"));
        assertEquals(request.headers().get("User-Agent"), request.headers().get("Cling-Agent"));
        JsonObject body = request.body();
        // Cling-MId mirrors the udid body field.
        assertEquals(body.get("udid").getAsString(), request.headers().get("Cling-MId"));
        // Cling-Pass is checked only for shape: capital letters, digits, plus and slash.
        assertTrue(request.headers().get("Cling-Pass").matches("[A-Z0-9+/]+"));
        assertTrue(body.get("version").getAsString().startsWith("A"));
        // request_body holds the caller's params as a JSON string; both sides are parsed so key
        // order and spacing don't matter.
        assertEquals(JsonParser.parseString("{\"type\":\"android\"}"), JsonParser.parseString(body.get("request_body").getAsString()));
        // The signature must equal createSignatureWithParamString over that request_body string
        // and the body's timestamp, so changing either without re-signing fails.
        assertEquals(ClingNetWorkService.createSignatureWithParamString(body.get("request_body").getAsString(),
                body.get("timestamp").getAsString()), body.get("signature").getAsString());
        // Only the presence of these fields is checked, not their values.
        for (String field : new String[] { "tz", "lang", "av" }) {
            assertTrue(field, body.has(field));
        }
    }

    @Test
    public void minuteUploadsAreRetriedSixTimes() throws Exception {
        cloud.login();
        // Rounds the clock down to a whole minute (125 s becomes 120), so the saved minute starts
        // on the previous minute boundary.
        long now = DateUtil.currentTimeSeconds() / 60 * 60;
        MinuteData md = new MinuteData();
        md.timestamp = now - 60;
        md.walkSteps = 5;
        ArrayList<MinuteData> minutes = new ArrayList<>();
        minutes.add(md);
        // One past minute with steps gives doMinuteDatasUpload something to post to
        // data/activity2.
        ClingDatabase.getInstance().saveMinuteDataNoSleep(minutes);
        // Kept to show that an upload failing on every try leaves the last upload time unchanged.
        long uploaded = ClingSharedPreferenceUtil.getInstance().getLastUploadTime();
        LongSupplier uploads = () -> Cloud.server.requests().stream().filter(r -> r.path().equals("data/activity2")).count();
        long before = uploads.getAsLong(); // the server's earlier tests sent some
        // The server fails the next seven activity2 posts with status 5000, covering the first try
        // plus six retries.
        Cloud.server.failNext("data/activity2", "5000", 7);
        cloud.net.doMinuteDatasUpload();
        // Each poll idles the main looper one second so the delayed retries get to run.
        Cloud.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the retries' delays
            return uploads.getAsLong() == before + 7;
        });
        // Ten more seconds of looper time would let an eighth try run if one were scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(uploaded, ClingSharedPreferenceUtil.getInstance().getLastUploadTime());
        Cloud.Reply next = new Cloud.Reply();
        // An unrelated request through the same queue shows the queue still works, and by its
        // answer no eighth upload has been sent.
        cloud.api.getUserProfile2(next);
        next.await();
        assertEquals(before + 7, uploads.getAsLong());
    }

    @Test
    public void failuresReachTheCallbackAndTheQueueGoesOn() throws Exception {
        cloud.login();
        Map<String, Object> captcha = Cloud.map("param", "nobody@example.com");
        captcha.put("type", 1);
        Cloud.Reply status = new Cloud.Reply();
        // The server answers this with its NOT_FOUND status code, which reaches the callback as
        // the response map.
        cloud.api.postRequest("authPWDCaptchaNoLogin", captcha, status);
        Cloud.Reply http = new Cloud.Reply();
        cloud.api.postRequest("getNewPlusyouList", Cloud.map("type", "android"), http); // user/plus: no route on the server
        Cloud.Reply open = new Cloud.Reply();
        cloud.api.postRequest("getAppVersion", Cloud.map("type", "android"), open);
        // Waiting only for the last request relies on queue order; it must still succeed after the
        // two failures ahead of it.
        open.await();
        assertEquals(CloudServer.NOT_FOUND, ((Map<String, Object>) status.failure).get("status_code"));
        // An HTTP error reaches the callback as the bare status code.
        assertEquals(404, http.failure);
        assertNull(open.failure);

        // Pointing the static base URL at a port with nothing listening makes the connection
        // itself fail, so the callback gets an IOException instead of an answer.
        ClingNetWorkService.mServerBaseUrl = "http://127.0.0.1:1/";
        Cloud.Reply down = new Cloud.Reply();
        cloud.api.postRequest("getAppVersion", Cloud.map("type", "android"), down);
        down.await();
        assertTrue(down.failure instanceof IOException);
    }
}
