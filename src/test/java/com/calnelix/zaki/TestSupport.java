package com.calnelix.zaki;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calnelix.signin.SignInActivity;
import com.calnelix.zaki.database.DatabaseHelper;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Helpers for tests that reach the back-end stand-in: waiting for it, letting Volley's answers
 * through the paused main looper, and looking at the screen.
 */
public final class TestSupport {

    /**
     * Starts the activity from an intent as Android would, after the content providers that the
     * manifest declares (Picasso's) are up, with the back-end stand-in ready.
     */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        awaitServer();
        // The flag is static and never reset, so Picasso's provider is set up once per test run,
        // not once per launch.
        if (!picassoReady) {
            Robolectric.setupContentProvider(PicassoProvider.class);
            picassoReady = true;
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Recorded so finishAll can end it.
        launched.add(controller);
        return controller;
    }

    private static final List<ActivityController<?>> launched = new ArrayList<>();

    /**
     * Ends the activities a test started and the shared database helper, so the next test starts
     * clean: the bus forgets them and the helper opens that test's own database.
     */
    public static void finishAll() {
        for (ActivityController<?> controller : launched) {
            // Activities the test already destroyed are skipped, so none is driven through its
            // lifecycle twice.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        launched.clear();
        DatabaseHelper.releaseHelper();
    }

    private static boolean picassoReady;

    /**
     * Signs in through the sign-in screen that answers "com.calnelix.login", as a user would.
     */
    public static SignInActivity signIn(String user, String password) {
        awaitServer();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, new Intent("com.calnelix.login")).setup().get();
        // The fields are found by position in the form: user name at 0, password at 1, the button
        // at 2.
        ViewGroup form = (ViewGroup) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(user);
        ((EditText) form.getChildAt(1)).setText(password);
        form.getChildAt(2).performClick();
        // Stops on success, when the screen finishes, or on a field error; the caller tells which
        // from the returned screen.
        waitFor(() -> signIn.isFinishing() || ((EditText) form.getChildAt(0)).getError() != null);
        return signIn;
    }

    /**
     * Sends a request to the back-end stand-in as the signed-in user and returns the reply body;
     * a null body makes it a GET.
     */
    public static String request(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // With nobody signed in the token is empty and the header is just "Bearer ".
        connection.setRequestProperty("Authorization", "Bearer " + loggedUser().getString("jwt_token", ""));
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws from getInputStream for a status of 400 or more, so the error
        // body is read from the error stream instead.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    public static SharedPreferences loggedUser() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("LOGGED_USER", Context.MODE_PRIVATE);
    }

    public static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.calnelix.zaki");
    }

    public static void awaitServer() {
        // Up to 300 tries of at most 200 ms to connect plus a 100 ms pause: about 90 seconds at
        // worst. Port 443 is the HTTPS side.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
                return;
            } catch (IOException e) {
                sleep(100);
            }
        }
        throw new IllegalStateException("the back-end stand-in did not start");
    }

    /**
     * Runs the main looper until the condition holds or 20 seconds pass.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        // 400 rounds: the looper's clock moves 50 ms, then the thread sleeps 50 ms of real time so
        // Volley's worker threads can post their answers; 20 seconds in all. Gives false on
        // timeout, so callers should assert the result.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(50);
        }
        return false;
    }

    public static void idleFor(long millis) {
        // Rounds up to whole 50 ms steps: 120 gives three steps. The last idle runs whatever is
        // already due.
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView().getRootView();
        // Laid out at a fixed 480 by 800 before drawing, whatever the window's size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The texts of the shown text views, one a line.
     */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view is skipped with all its children, and an empty text view adds no line; a
        // chef row gives "زكي\n120\n".
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared.
            Thread.currentThread().interrupt();
        }
    }
}
