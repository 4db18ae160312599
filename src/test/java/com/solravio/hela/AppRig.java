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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solravio.hela.login.StartupActivity;
import com.solravio.hela.util.GlobalCache;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.network.ClingApi;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.network.PictureUploader;
import com.tortavia.clingsdk.util.ClingBindDao;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.SessionState;

import org.apache.http.HttpResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import band.Band;
import server.CloudServer;

/**
 * The app as a user starts it: the server stand-in on 127.0.0.1 and the server setting, a phone
 * with Bluetooth LE and the band stand-in in range, then the manifest's launcher activity. Each
 * activity the app starts is opened as the system would open it; a service the app binds is
 * created on binding (robolectric.bindRealServices); started services are recorded only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppRig.TextToast.class)
public abstract class AppRig {
    static CloudServer server;
    final Application app = RuntimeEnvironment.getApplication();
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    final List<String> opened = new ArrayList<>();

    /** A new install: the static store of the "cling" preferences would outlive the test's app. */
    @Before
    public void install() throws Exception {
        Field store = ClingSharedPreferenceUtil.class.getDeclaredField("preferences");
        store.setAccessible(true);
        store.set(null, null);
    }

    @After
    public void unbindReal() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Starts the stand-ins and writes the server setting, then (a new process) the launcher activity. */
    Activity launch() throws Exception {
        SessionState.getInstance().reset();
        SessionState.getInstance().setCachedInfo(null);
        GlobalCache.getInstance().clearCaches();
        ClingDatabase.getInstance().resetInstance();
        ClingBindDao.getInstance().init(); // the DAO outlives the store of an earlier test
        if (server == null) {
            server = new CloudServer();
            server.start(0);
        }
        ClingSharedPreferenceUtil.getInstance().setLastServerDomain(server.getBaseUrl());
        PictureUploader.apiUrl = server.getUploadUrl();
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Band.install(app, Band.NAME);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, StartupActivity.class);
        stack.add(Robolectric.buildActivity(StartupActivity.class, main).setup());
        opened.add(StartupActivity.class.getSimpleName());
        return follow();
    }

    /** Runs the main looper and opens each activity the app starts; finished ones are destroyed. */
    Activity follow() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) {
                stack.get(stack.size() - 1).pause().stop();
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                stack.add(Robolectric.buildActivity(type, next).setup());
                opened.add(type.getSimpleName());
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        ActivityController<? extends Activity> shown = stack.get(stack.size() - 1);
        stack.removeIf(c -> c.get().isFinishing() && (c == shown ? c.pause().stop() : c).destroy() != null);
        shadowOf(Looper.getMainLooper()).idle();
        if (System.getProperty("hela.shots") != null) { // -Dhela.shots: each screen shown, as target/<Activity>.png
            png("target/" + top().getClass().getSimpleName() + ".png");
        }
        return top();
    }

    /** Lets time pass (the main looper's too) and follows the app until the condition holds (10 s at most). */
    void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            follow();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        follow();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("not reached in time: " + texts());
        }
    }

    /** Once the home screen has started the band service, runs it as the system does: created, kept running, given its start command. */
    ClingCommunicatorService startedBandService() throws Exception {
        await(() -> top() instanceof MainActivity && shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(ClingCommunicatorService.class.getName())));
        ClingCommunicatorService[] running = new ClingCommunicatorService[1];
        app.bindService(new Intent(app, ClingCommunicatorService.class), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                running[0] = ((ClingCommunicatorService.LocalBinder) binder).getService();
                running[0].onStartCommand(new Intent(app, ClingCommunicatorService.class), 0, 1);
            }
            @Override public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        follow();
        return running[0];
    }

    /** Kills the app's process (its activities go) and starts it again from the launcher. */
    Activity restart() throws Exception {
        if (SessionState.getInstance().networkService != null) {
            SessionState.getInstance().networkService.clearRequest(); // its queued requests die with the process
        }
        for (ActivityController<?> c : stack) {
            (c == stack.get(stack.size() - 1) ? c.pause().stop() : c).destroy();
        }
        stack.clear();
        return launch();
    }

    Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Accepts the privacy policy in its dialog, as a user would. */
    void accept() throws Exception {
        dialog().findViewById(R.id.RBtn_PrivacyPolicy_Check).performClick();
        dialog().findViewById(R.id.Btn_PrivacyPolicy_Next).performClick();
        follow();
    }

    /** Signs the account up on the server stand-in through ClingApi. */
    void signUp(String user, String password) throws Exception {
        boolean[] done = {false};
        new ClingApi(SessionState.getInstance().networkService).signUp(user, password, "ClingAndroid", new NetworkCallback() {
            @Override public boolean onMapResult(NetworkRequest request, HashMap<String, Object> result) {
                return done[0] = true;
            }
            @Override public void onStringResult(NetworkRequest request, String result) { }
            @Override public boolean onHttpResponse(NetworkRequest request, HttpResponse response) { return false; }
            @Override public void onFailure(NetworkRequest request, Object result) { }
            @Override public void onBytesResult(NetworkRequest request, Object data) { }
        });
        await(() -> done[0]);
    }

    /** Types the name and password into the log-in screen and taps Sign in. */
    void logIn(String user, String password) throws Exception {
        ((TextView) top().findViewById(R.id.EditText_SignIn_Email)).setText(user);
        ((TextView) top().findViewById(R.id.EditText_SignIn_Password)).setText(password);
        top().findViewById(R.id.Button_SignIn_SignInButton).performClick();
    }

    /** A new account from the launcher: the privacy policy accepted, signed up, the log-in screen's Sign in tapped. */
    void signUpAndLogIn(String user) throws Exception {
        launch();
        accept();
        signUp(user, "secret12");
        logIn(user, "secret12");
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
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog() != null) {
            View box = dialog().getWindow().getDecorView();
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
            view.setId(android.R.id.message);
            view.setText(text);
            toast.setView(view);
            return toast;
        }
    }

    /** Waits until the app has sent the server nothing for half a second (its requests answered). */
    void settle() throws Exception {
        for (int sent = -1, still = 0, i = 0; server != null && still < 5 && i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            still = server.requests().size() == sent ? still + 1 : 0;
            sent = server.requests().size();
        }
    }
}
