package com.ellavio.nemt_disptach_hospic_premium_ptt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.ellavio.nemt_disptach_hospic_premium_ptt.Activities.LoginActivity;
import com.ellavio.nemt_disptach_hospic_premium_ptt.Activities.MainFragmentActivity;
import com.ellavio.nemt_disptach_hospic_premium_ptt.SingletonClasses.UserDataSingleton;

import io.wellanor.wellanorSdk.WellaNorClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Shared by the app's tests: the server replacement, a fresh process, the main looper, and signing in as a driver does. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts the server replacement (binds once, reloads the seed), drops what a new process would not hold, and
     * sets up the device: it has an id, and the driver has allowed what the app asks for.
     */
    public static void freshStart() throws Exception {
        stubserver.StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f0c2d9e8a7b6c41");
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        dropSingletons();
    }

    /**
     * Drops the app's and the voice SDK's singletons, which Robolectric keeps from one test to the next. The dropped
     * event dispatcher loses its message listener, so events still on their way reach no listener of an earlier test.
     */
    public static void dropSingletons() throws Exception {
        Class<?> events = Class.forName("io.wellanor.wellanorSdk.EventDispatcher");
        Field dispatcher = events.getDeclaredField("sInstance");
        Field listener = events.getDeclaredField("messageEventListener");
        dispatcher.setAccessible(true);
        listener.setAccessible(true);
        if (dispatcher.get(null) != null) {
            listener.set(dispatcher.get(null), null);
        }
        for (Field instance : new Field[]{UserDataSingleton.class.getDeclaredField("instance"),
                WellaNorClient.class.getDeclaredField("sInstance"), dispatcher}) {
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Runs the main looper, where loopj and Retrofit answer, until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(10000, condition);
    }

    /** Runs the main looper until the condition holds; fails after the given time. */
    public static void waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Moves the main looper's clock on (timers, polls). */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Gives an answer that should not come the time to arrive. */
    public static void settle() throws InterruptedException {
        Thread.sleep(300);
        waitFor(() -> true);
    }

    /** The texts of the views, joined by spaces. */
    public static String text(Activity activity, int... ids) {
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            texts.append(' ').append(((TextView) activity.findViewById(id)).getText());
        }
        return texts.substring(1);
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Types domain, user and password, taps Login, then picks the first vehicle; returns the sign-in screen. */
    public static LoginActivity signIn(String user, String password) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.userDomainET, "localhost");
        type(login, R.id.userNameET, user);
        type(login, R.id.userPasswordET, password);
        login.findViewById(R.id.loginButton).performClick();
        waitFor(() -> login.findViewById(R.id.userVehicalET).isShown());
        login.findViewById(R.id.userVehicalET).performClick();
        int toasts = ShadowToast.shownToastCount();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> login.isFinishing() || ShadowToast.shownToastCount() > toasts);
        return login;
    }

    /** Signs in as mlopez, whose push-to-talk is on, and waits for the member list and the voice session. */
    public static LoginActivity signInWithVoice() throws InterruptedException {
        LoginActivity login = signIn("mlopez", "drive1001");
        waitFor(() -> login.getSharedPreferences("member", 0).contains("membername") && WellaNorClient.isUserSessionActive());
        return login;
    }

    /** Signs in and opens the main screen the sign-in screen asked for. */
    public static ActivityController<MainFragmentActivity> openMain(String user, String password) throws InterruptedException {
        Intent next = shadowOf(signIn(user, password)).getNextStartedActivity();
        return Robolectric.buildActivity(MainFragmentActivity.class, next).setup();
    }
}
