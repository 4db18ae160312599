/*
 * Sets up the cloud tests. A single CloudServer is started when the class is first used and is
 * shared by every instance. Each instance resets the SDK and the session, points the server
 * setting and upload URL at that server, and creates ClingNetWorkService through Robolectric with
 * ClingApi on top. login chains the sign-in, access-token and profile calls through one Reply,
 * then rebuilds the user's database. The static await helpers poll a condition while idling the
 * main looper, and every test waits for replies through them.
 */
package com.tortavia.clingsdk.network;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tortavia.clingsdk.ClingSdkManager;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.ClingBindDao;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.SessionState;

import org.apache.http.HttpResponse;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import server.CloudServer;

/**
 * The cloud tests' setup: the server stand-in (one for the JVM, each test makes its own account),
 * the server setting written, ClingNetWorkService created as the app creates it, ClingApi over it.
 */
public class Cloud {
    public static final CloudServer server = started();
    private static int accounts;
    public final ClingNetWorkService net;
    public final ClingApi api;
    protected final String user = "user" + (++accounts) + "@example.com";

    public Cloud() {
        ClingSdkManager.init(RuntimeEnvironment.getApplication(), null, null); // as HelaApp does
        SessionState.getInstance().reset();
        SessionState.getInstance().setCachedInfo(null);
        // The server address and upload URL are written before the network service is created.
        ClingSharedPreferenceUtil.getInstance().setLastServerDomain(server.getBaseUrl());
        PictureUploader.apiUrl = server.getUploadUrl();
        net = Robolectric.buildService(ClingNetWorkService.class).create().get();
        api = new ClingApi(net);
    }

    private static CloudServer started() {
        CloudServer server = new CloudServer();
        try {
            // Failures are rethrown unchecked because a static initialiser cannot throw
            // IOException.
            server.start(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return server;
    }

    /** Signs up and logs in as the app does: request token, access token, then the profile; the user's store. */
    protected void login() throws InterruptedException {
        // The account is created with the encoded password, so the plain one passed to signIn
        // below must match it after encoding.
        server.createAccount(user, AppUtils.encodePassword("secret12"));
        Reply reply = new Reply() {
            @Override public boolean onMapResult(NetworkRequest request, HashMap<String, Object> result) {
                if (request.url.equals("signInRequest")) {
                    // The same Reply answers each step and starts the next: the sign-in result
                    // supplies the user id and the request token, the token answer starts the
                    // profile fetch, and the profile answer goes to Reply's own handler.
                    HashMap<String, Object> data = (HashMap<String, Object>) result.get("data");
                    // The cast assumes the server sends userid as an Integer.
                    SessionState.getInstance().getCachedInfo().userId = (Integer) data.get("userid");
                    api.getAccessToken((String) data.get("request_token"), this);
                } else if (request.url.equals("getAccessToken")) {
                    api.getUserProfile2(this);
                } else {
                    // Only this last answer counts the latch down, so reply.await returns once the
                    // profile has arrived.
                    return super.onMapResult(request, result);
                }
                return true;
            }
        };
        api.signIn(user, "secret12", reply);
        reply.await();
        // The store is rebuilt only after the session holds the signed-in user.
        ClingDatabase.getInstance().resetInstance();
        ClingDatabase.getInstance().createTables(ClingDatabase.getInstance().getWritableDatabase());
        ClingBindDao.getInstance().init(); // the DAO outlives the store of an earlier test
    }

    static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    static CloudServer.Request last() {
        List<CloudServer.Request> requests = server.requests();
        // Throws IndexOutOfBoundsException if the server has recorded no request yet.
        return requests.get(requests.size() - 1);
    }

    static boolean loggedOut() {
        // True once any broadcast with the logout action was sent since the application's list was
        // last cleared.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> ClingNetWorkService.ACTION_NETWORK_LOGOUT.equals(i.getAction()));
    }

    /** Records the first answer of a request and lets the test wait for it. */
    public static class Reply extends NetworkCallback {
        /**
         * A latch of one: the first map, failure or bytes answer releases await, and later answers
         * only overwrite the fields.
         */
        final CountDownLatch done = new CountDownLatch(1);
        public volatile HashMap<String, Object> map;
        /**
         * The fields are volatile because the callback thread writes them while the test thread
         * reads them.
         */
        volatile Object failure;
        volatile Object bytes;

        @Override public boolean onMapResult(NetworkRequest request, HashMap<String, Object> result) {
            map = result;
            done.countDown();
            return true;
        }

        /**
         * A string answer neither stores anything nor releases the latch, so await on it times
         * out.
         */
        @Override public void onStringResult(NetworkRequest request, String result) {
        }

        @Override public boolean onHttpResponse(NetworkRequest request, HttpResponse response) {
            return false;
        }

        @Override public void onFailure(NetworkRequest request, Object result) {
            failure = result;
            done.countDown();
        }

        @Override public void onBytesResult(NetworkRequest request, Object data) {
            bytes = data;
            done.countDown();
        }

        public void await() throws InterruptedException {
            Cloud.await(done);
        }
    }

    static void await(CountDownLatch latch) throws InterruptedException {
        await(() -> latch.getCount() == 0);
    }

    /** Waits up to 10 s for the condition, running the main looper meanwhile; fails on time-out. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of idling the looper and sleeping 50 ms, about 10 s in all.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle and check after the loop, so a condition met during the final sleep still
        // passes.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("no answer in time");
        }
    }

    /** Waits until the server has answered a request to the path (count of them so far). */
    static void awaitServer(String path, int count) throws InterruptedException {
        // At least count, not exactly, because every request to the path the server has recorded
        // is included.
        await(() -> server.requests().stream().filter(r -> r.path().equals(path)).count() >= count);
    }
}
