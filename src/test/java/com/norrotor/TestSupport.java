package com.norrotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrotor.activities.DocumentActivity;
import com.norrotor.activities.GroupActivity;
import com.norrotor.activities.MainActivity;
import com.norrotor.activities.SplashActivity;
import com.norrotor.global.Constants;
import com.norrotor.global.Global;
import com.norrotor.global.MediaUtils;
import com.norrotor.global.PaperUtils;
import com.norrotor.global.Utils;
import com.norrotor.structures.DocumentInfo;
import com.norrotor.structures.GroupInfo;
import com.norrotor.structures.ItemInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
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
        // Once granted, a later start asks for nothing.
        if (shadowOf(splash).getLastRequestedPermission() != null) answerPermissions(splash, grantPermissions);
        idle(1000);
        return splash;
    }

    /** Answers the screen's last permission request as a person does in the system dialog. */
    public static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(app()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(100);
    }

    /** Waits for the next screen that the app starts, checks that it is the expected one and opens it. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        return nextController(from, expected).get();
    }

    public static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> expected) {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = nextStarted(from)) != null);
        assertEquals(expected.getName(), intent[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent[0]).setup();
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

    /** Downloads, then taps the first person (Ahmad Saleh, 1001) in the list. */
    public static DocumentActivity openPerson() {
        MainActivity main = openMain().get();
        row(main, R.id.recyclerView, 0).performClick();
        return next(main, DocumentActivity.class);
    }

    /** The row at the position of a list on the screen, laid out. */
    public static View row(Activity activity, int listId, int position) {
        return row((RecyclerView) activity.findViewById(listId), position);
    }

    public static View row(RecyclerView list, int position) {
        // The second pass comes after the change animations, which bind new rows.
        for (int pass = 0; pass < 2; pass++) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
            idle(500);
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Grants location and makes the framework report a GPS fix. */
    public static Location supplyFix(double latitude, double longitude) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        return fix;
    }

    /**
     * Stores for the current person a Home visit with its required answers given and, when signed,
     * a signature image, as the group screens leave it.
     */
    public static DocumentInfo storeCompletedVisit(boolean signed) {
        DocumentInfo document = PaperUtils.getDocumentList("").get(0);
        for (GroupInfo group : document.group) {
            for (ItemInfo item : group.item) {
                if (item.itemcode.equals("dservice")) item.answer = "12/01/2026";
                if (item.itemcode.equals("temp")) item.answer = "37";
                if (item.itemcode.equals("needs")) item.answer = "Answered";
                if (item.itemcode.equals("sign") && signed) {
                    Bitmap signature = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
                    signature.eraseColor(Color.BLUE);
                    item.answer = Constants.UPLOAD_DIR + "17010101.bmp";
                    MediaUtils.saveBitmapToFile(signature, item.answer);
                }
            }
            group.completed_at = Utils.getCurrentDateTime();
        }
        document.completed_at = Utils.getCurrentDateTime();
        if (signed) document.signed_at = Utils.getCurrentDateTime();
        PaperUtils.addDocumentInfo(Global.personInfo.id, document);
        return document;
    }

    /** Taps Add on the document list and waits for the list of templates. */
    public static Dialog templates(DocumentActivity screen) {
        click(screen, R.id.btnAdd);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Downloads, opens the first person and adds the template at the position (0 Home visit, 1 Quick note). */
    public static ActivityController<GroupActivity> addDocument(int template) {
        DocumentActivity screen = openPerson();
        row(templates(screen).findViewById(R.id.recyclerView), template).performClick();
        return nextController(screen, GroupActivity.class);
    }

    /** The screen's most recent start; older ones are dropped. */
    public static Intent lastStarted(Activity from) {
        Intent last = shadowOf(from).getNextStartedActivity();
        shadowOf(app()).clearNextStartedActivities();
        return last;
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
