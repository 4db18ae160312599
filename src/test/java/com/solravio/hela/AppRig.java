/*
 * Base for the app's Robolectric tests. It resets static state before each test, launches
 * StartupActivity, and then acts as the system's activity manager by building, pausing and
 * destroying ActivityControllers in a stack whose last entry is the screen on top. Tests drive
 * that screen with tap, type and back, each of which runs follow so that newly started activities
 * open; await repeats follow with real and looper time for background work. The request helpers
 * look only past mark, and quit waits for the app's traffic to stop so none of it lands in the
 * next test.
 */
package com.solravio.hela;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solravio.hela.login.StartupActivity;
import com.solravio.hela.util.GlobalCache;
import com.solravio.hela.util.HelaCommonUtil;
import com.tortavia.clingsdk.bleservice.BandRig;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.network.ClingApi;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.Cloud;
import com.tortavia.clingsdk.network.PictureUploader;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.ClingBindDao;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.SessionState;
import com.tortavia.clingsdk.util.UserLoginDao;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import band.Band;
import server.CloudServer;

/**
 * The app as a user starts it: the server stand-in on 127.0.0.1 and the server setting, a phone
 * with Bluetooth LE and the band stand-in in range, then the manifest's launcher activity. Each
 * activity the app starts is opened as the system would open it; a service the app binds is
 * created on binding (robolectric.bindRealServices); started services are recorded only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRig.TextToast.class)
public abstract class AppRig {
    /**
     * One server serves the whole run, so its request list keeps growing across tests.
     */
    protected static final CloudServer server = Cloud.server;
    protected static int mark; // the requests of earlier tests
    static int accounts;
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the controllers in the order their activities were opened. The last one is the screen
     * on top, and the others are stopped.
     */
    protected final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Holds the simple class names of every activity built, in order; finished ones stay listed.
     */
    final List<String> opened = new ArrayList<>();
    protected String user = "app" + (++accounts) + "@example.com";
    protected int userId; // of an account made through the SDK
    protected ClingCommunicatorService band; // once the test runs it
    private Set<Thread> older; // the threads there were before the app's last start

    /**
     * A new install: the static store of the "cling" preferences would outlive the test's app, as
     * would the band's static link state and the band stand-in.
     */
    @Before
    public void install() throws Exception {
        // Reflection nulls the private static preferences field, so the store is not carried over
        // from the earlier test's application. This must run before anything in the test reads
        // preferences.
        Field store = ClingSharedPreferenceUtil.class.getDeclaredField("preferences");
        store.setAccessible(true);
        store.set(null, null);
        BandRig.resetLink();
        // Taken last, so sent and last see only the requests made from here on.
        mark = server.requests().size();
    }

    /** Ends the band service's link as its own onDestroy does, then lets the app's requests finish: nothing of this run is left for a later one. */
    @After
    public void quit() throws Exception {
        if (band != null) {
            // band is set only when the test ran startedBandService.
            band.onDestroy();
        }
        settle();
        // Cleared so that a later test which never calls launch does not bind real services.
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Writes the server setting and puts the band stand-in in range, then (a new process) starts the launcher activity. */
    Activity launch() throws Exception {
        // Taken before anything starts, so running() counts only threads begun from this launch
        // on.
        older = Thread.getAllStackTraces().keySet();
        SessionState.getInstance().reset();
        SessionState.getInstance().setCachedInfo(null);
        GlobalCache.getInstance().clearCaches();
        ClingDatabase.getInstance().resetInstance();
        ClingBindDao.getInstance().init(); // the DAO outlives the store of an earlier test
        ClingSharedPreferenceUtil.getInstance().setLastServerDomain(server.getBaseUrl());
        PictureUploader.apiUrl = server.getUploadUrl();
        // Set before the activity is built, because bindings made during its setup already need
        // real services.
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Band.install(app, Band.NAME);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, StartupActivity.class);
        // setup() takes the activity from create through resume and makes it visible, as a start
        // from the launcher would.
        stack.add(Robolectric.buildActivity(StartupActivity.class, main).setup());
        opened.add(StartupActivity.class.getSimpleName());
        return follow();
    }

    /** Runs the main looper and opens each activity the app starts; finished ones are destroyed. */
    protected Activity follow() throws Exception {
        // Runs posted work first, so the startActivity calls it makes are queued before the loop
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Intents without a component are taken off the queue but not opened.
            if (next.getComponent() != null) {
                // The screen being left is paused and stopped before the next one is created, the
                // order the system uses.
                stack.get(stack.size() - 1).pause().stop();
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                stack.add(Robolectric.buildActivity(type, next).setup());
                opened.add(type.getSimpleName());
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        ActivityController<? extends Activity> shown = stack.get(stack.size() - 1);
        // A finishing activity is destroyed and dropped from the stack. The one on top is still
        // resumed, so it is paused and stopped first. destroy() returns its controller, so the
        // test is always true and removes the entry after the side effect.
        stack.removeIf(c -> c.get().isFinishing() && (c == shown ? c.pause().stop() : c).destroy() != null);
        shadowOf(Looper.getMainLooper()).idle();
        if (System.getProperty("hela.shots") != null) { // -Dhela.shots: each screen shown, as target/<Activity>.png
            png("target/" + top().getClass().getSimpleName() + ".png");
        }
        return top();
    }

    /** Lets time pass (the main looper's too) and follows the app until the condition holds (10 s at most). */
    protected void await(BooleanSupplier condition) throws Exception {
        // Each round gives background threads 50 ms of real time and the main looper 50 ms of its
        // clock, so 200 rounds take about 10 seconds. The condition is checked before every round.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            follow();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // One more follow after the loop, so activities started by the last step are open before
        // the final check.
        follow();
        if (!condition.getAsBoolean()) {
            // The message lists the texts on screen, to show where the app stopped.
            throw new AssertionError("not reached in time: " + texts());
        }
    }

    /**
     * The band service once the home screen has started it (StartBleService marks SessionState.connecting),
     * run as the system runs it: created, kept running, given its start command; the home screen,
     * whose binding (without BIND_AUTO_CREATE) came before the start, binds again and reaches it.
     */
    protected void startedBandService() throws Exception {
        await(() -> top() instanceof MainActivity && SessionState.getInstance().connecting);
        Intent start = new Intent(app, ClingCommunicatorService.class);
        // With bindRealServices set, this binding creates the service. The connection keeps the
        // service and sends it the start command itself, with start id 1.
        app.bindService(start, new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                band = ((ClingCommunicatorService.LocalBinder) binder).getService();
                band.onStartCommand(start, 0, 1);
            }
            @Override public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        follow();
        // The pause and resume make the home screen run its binding code again.
        stack.get(stack.size() - 1).pause().resume();
        follow();
    }

    /**
     * Kills the app's process and starts it again from the launcher. As with a killed process,
     * nothing of the killed start lands in the new one: its queued requests are dropped, the
     * request under way ends before its activities go (once the home screen is destroyed, each
     * later request of its network service is taken for a logout), and the app's messages still
     * due on the main thread are dropped.
     */
    Activity restart() throws Exception {
        ClingNetWorkService killed = SessionState.getInstance().networkService;
        // Makes up to 200 checks 50 ms apart, about 10 s, while new threads still run app code.
        // Each check also clears the queue, so a request that ends cannot start a queued one.
        for (int i = 0; i < 200 && running(killed); i++) {
            Thread.sleep(50);
        }
        for (ActivityController<?> c : stack) {
            (c == stack.get(stack.size() - 1) ? c.pause().stop() : c).destroy();
        }
        stack.clear();
        // MessageQueue keeps its pending messages as a linked list that starts at mMessages and
        // runs through each Message's next. These private fields are read by reflection.
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        List<Message> due = new ArrayList<>();
        MessageQueue queue = Looper.getMainLooper().getQueue();
        // The walk holds the queue's lock so the list cannot change under it; removals happen
        // afterwards, on the copied list.
        synchronized (queue) {
            for (Message m = (Message) head.get(queue); m != null; m = (Message) next.get(m)) {
                due.add(m);
            }
        }
        for (Message m : due) {
            // A Runnable of app code is removed on its own. Otherwise a Handler of app code loses
            // all its callbacks and messages, and platform messages are left.
            if (m.getCallback() != null && appCode(m.getCallback().getClass().getName())) {
                m.getTarget().removeCallbacks(m.getCallback());
            } else if (m.getTarget() != null && appCode(m.getTarget().getClass().getName())) {
                m.getTarget().removeCallbacksAndMessages(null);
            }
        }
        // The new launch takes a fresh thread snapshot and resets the app's state as for a first
        // start.
        return launch();
    }

    /** Drops the network service's queued requests; whether a thread begun since the app's last start still runs the app's code. */
    private boolean running(ClingNetWorkService network) {
        if (network != null) {
            network.clearRequest();
        }
        // A thread counts when it is not in the snapshot taken at launch and any frame of its
        // stack belongs to app code.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> !older.contains(t.getKey())
                && Arrays.stream(t.getValue()).anyMatch(f -> appCode(f.getClassName())));
    }

    private static boolean appCode(String type) {
        // Both package prefixes count: the app's own and the SDK's.
        return type.startsWith("com.solravio.") || type.startsWith("com.tortavia.");
    }

    protected Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    protected static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the latest one is closed; accept and texts rely
        // on this.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Accepts the privacy policy in its dialog, as a user would. */
    void accept() throws Exception {
        // Throws a NullPointerException unless the privacy dialog is showing, so call it right
        // after launch.
        dialog().findViewById(R.id.RBtn_PrivacyPolicy_Check).performClick();
        dialog().findViewById(R.id.Btn_PrivacyPolicy_Next).performClick();
        follow();
    }

    /** Signs the account up on the server stand-in through ClingApi. */
    void signUp(String user, String password) throws Exception {
        Cloud.Reply done = new Cloud.Reply();
        // Uses the network service that the app's first activity left in SessionState, so it needs
        // launch first. The "ClingAndroid" argument is passed as it stands.
        new ClingApi(SessionState.getInstance().networkService).signUp(user, password, "ClingAndroid", done);
        // Reply's map is set when the answer arrives, and await keeps the main looper running in
        // the meantime.
        await(() -> done.map != null);
    }

    /** Types the name and password into the log-in screen and taps Sign in. */
    void logIn(String user, String password) throws Exception {
        type(R.id.EditText_SignIn_Email, user);
        type(R.id.EditText_SignIn_Password, password);
        // There is no follow here; callers await the result screen or the toast.
        top().findViewById(R.id.Button_SignIn_SignInButton).performClick();
    }

    /** From the launcher to the home screen: the privacy policy accepted, the account signed up unless account() made it, the log-in screen's Sign in tapped. */
    protected Activity signUpAndLogIn() throws Exception {
        launch();
        accept();
        // account() sets userId, which means the account already exists on the server.
        if (userId == 0) {
            signUp(user, "secret12");
        }
        logIn(user, "secret12");
        await(() -> top() instanceof MainActivity);
        return top();
    }

    /** Waits until the log-in is stored with the account's profile, as the next start reads it. */
    protected void loginStored() throws Exception {
        // Checks that the stored profile text names this user, so a stored login of an earlier
        // account does not end the wait.
        await(() -> UserLoginDao.getDefaultUser() != null && UserLoginDao.getDefaultUser().userProfile != null
                && UserLoginDao.getDefaultUser().userProfile.contains(user));
    }

    /** A new account, signed in through the SDK as on another phone; close it when done with it. */
    protected BandRig account() throws Exception {
        // The constructor signs a new account in, and only after it are the name and id read from
        // SessionState.
        BandRig phone = new BandRig();
        user = SessionState.getInstance().getHealthInfo().username;
        userId = SessionState.getInstance().getCachedInfo().userId;
        return phone;
    }

    /** A new account whose band was paired on this phone (the kind chosen as the pairing page does). */
    protected void pairedBand() throws Exception {
        BandRig phone = account();
        AppUtils.setClingDeviceType(17);
        phone.pair();
        phone.close();
    }

    /** Signed in through the SDK as LogInActivity leaves it (BandRig), the band paired, the app's store opened; close the rig when done. */
    protected BandRig pairedSession() throws Exception {
        GlobalCache.getInstance().clearCaches();
        HelaCommonUtil.initDatabase(app); // as StartupActivity does before the login
        UserLoginDao.init();
        BandRig rig = new BandRig(); // the band service bound
        rig.pair();
        SessionState.getInstance().networkService = rig.net; // as the first activity's binding leaves it
        HelaCommonUtil.initDatabase(app); // as MainActivity does
        return rig;
    }

    void type(int id, String text) {
        ((TextView) top().findViewById(id)).setText(text);
    }

    /** Taps the view and follows the app. */
    protected Activity tap(View view) throws Exception {
        view.performClick();
        return follow();
    }

    protected Activity tap(int id) throws Exception {
        // Searches only the top activity, so a view in a dialog needs tap(View).
        return tap(top().findViewById(id));
    }

    protected String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /** The back key on the top screen; if it closes, the screen below comes to the front again. */
    protected Activity back() throws Exception {
        Activity left = top();
        left.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // If follow returns another activity, left has finished and been dropped, so the one below
        // is brought back. Otherwise the key was handled without closing the screen.
        return follow() != left ? front() : top();
    }

    /** The screen under a closed one comes to the front again (restarted, resumed) and the app is followed. */
    protected Activity front() throws Exception {
        follow(); // the closed one gone
        // The screen below was stopped when the closed one opened, so it goes through restart and
        // then resume.
        stack.get(stack.size() - 1).restart().resume();
        return follow();
    }

    /** The intent of the next activity the app started. */
    protected Intent next() {
        // Idles first so that activities started by posted work are queued. The intent is taken
        // off the queue, so follow will not open it.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Whether the last toast shows the text. */
    protected boolean toasted(int text) {
        return app.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    /** What the app sent to path in this test, in order. */
    protected static List<CloudServer.Request> sent(String path) {
        // Matches the path exactly, unlike AccountJobsTest's prefix count, and only looks at
        // requests after mark.
        return server.requests().stream().skip(mark).filter(r -> r.path().equals(path)).collect(Collectors.toList());
    }

    /** The last request the app sent to path. */
    protected static CloudServer.Request last(String path) {
        List<CloudServer.Request> all = sent(path);
        // Throws IndexOutOfBoundsException when nothing was sent to path.
        return all.get(all.size() - 1);
    }

    /** The shown texts of the top activity's window, of a dialog over it and the last toast. */
    String texts() {
        StringBuilder out = new StringBuilder(top().getClass().getSimpleName()).append('\n');
        texts(top().getWindow().getDecorView(), out);
        if (dialog() != null) {
            texts(dialog().getWindow().getDecorView(), out.append("dialog:\n"));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // An invisible view skips its whole subtree. Only non-empty TextView texts are written,
        // indented by two spaces.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Draws the top activity's window, and a dialog shown over it, into a PNG. */
    void png(String path) throws Exception {
        View root = top().getWindow().getDecorView();
        // The window must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog() != null) {
            View box = dialog().getWindow().getDecorView();
            // The dialog's window is drawn centred over the screen. For example, a 1080 by 1920
            // screen and a 900 by 600 dialog give a shift of 90 and 660.
            canvas.translate((root.getWidth() - box.getWidth()) / 2f, (root.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A text toast with its text view, as the platform makes it for the app's target SDK (28). */
    @Implements(Toast.class)
    public static class TextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView view = new TextView(context);
            // The view gets android.R.id.message, so code that looks up a toast's message view
            // finds it.
            view.setId(android.R.id.message);
            view.setText(text);
            toast.setView(view);
            return toast;
        }
    }

    /** Waits until the app has sent the server nothing for half a second (its requests answered). */
    protected void settle() throws Exception {
        // Ends after five rounds in a row with no new request, about half a second, or after 100
        // rounds, about 10 s. sent starts at -1, so the first round never counts as still: counts
        // of 40, 40, 40, 40, 40, 40 give still values 0, 1, 2, 3, 4, 5 and stop.
        for (int sent = -1, still = 0, i = 0; still < 5 && i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            still = server.requests().size() == sent ? still + 1 : 0;
            sent = server.requests().size();
        }
    }
}
