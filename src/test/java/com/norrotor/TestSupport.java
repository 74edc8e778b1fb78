package com.norrotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrotor.activities.MainActivity;
import com.norrotor.activities.SplashActivity;
import com.norrotor.global.PaperUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a person does: starts it from its icon, answers its permission requests,
 * follows the screens it opens and waits for its background tasks.
 */
public class TestSupport {

    public static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** Taps the icon, answers the permission request, and lets the splash timer run. */
    public static SplashActivity startApp(boolean grantPermissions) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (grantPermissions) shadowOf(app()).grantPermissions(request.requestedPermissions);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        idle(1000);
        return splash;
    }

    /** Waits for the next screen that the app starts, checks that it is the expected one and opens it. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = nextStarted(from)) != null);
        assertEquals(expected.getName(), intent[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent[0]).setup().get();
    }

    /** The next intent that the screen started, leaving out its permission requests. */
    public static Intent nextStarted(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        return intent;
    }

    /** The person list after a download, as the app shows it on a later start with stored settings. */
    public static ActivityController<MainActivity> openMain() {
        PaperUtils.setIsNotFirstRun(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(PaperUtils::isDownloaded);
        return main;
    }

    /** Runs the main looper for the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the screen shows the text, as a snackbar does. */
    public static void waitForText(Activity activity, String text) {
        waitFor(() -> hasText(activity.getWindow().getDecorView(), text));
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    public static void waitForAlert(String message) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    /** Taps the Yes / OK button of the dialog on top. */
    public static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(100);
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
