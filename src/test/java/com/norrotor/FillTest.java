package com.norrotor;

import static com.norrotor.TestSupport.click;
import static com.norrotor.TestSupport.confirm;
import static com.norrotor.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrotor.activities.DocumentActivity;
import com.norrotor.activities.GroupActivity;
import com.norrotor.activities.ItemActivity;
import com.norrotor.activities.MultiChoiceActivity;
import com.norrotor.activities.PhotoViewerActivity;
import com.norrotor.dialogs.CommonInputDialog;
import com.norrotor.global.Constants;
import com.norrotor.global.Global;
import com.norrotor.global.MediaUtils;
import com.norrotor.global.PaperUtils;
import com.norrotor.structures.DocumentInfo;
import com.norrotor.structures.ItemInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Jobs 10 and 12: groups, every item type, choices, timer, attachments. */
@RunWith(RobolectricTestRunner.class)
public class FillTest {
    @Rule
    public OfficeFtpServer office = new OfficeFtpServer();

    @Before
    public void putOffice() throws Exception {
        office.putOffice();
    }

    private static ItemInfo item(int group, int item) {
        return Global.documentInfo.group.get(group).item.get(item);
    }

    /** Adds a Home visit and opens its multi-item Visit group. */
    private static ActivityController<ItemActivity> openVisitItems() {
        GroupActivity groups = TestSupport.addDocument(0).get();
        row(groups, R.id.recyclerView, 0).performClick();
        return TestSupport.nextController(groups, ItemActivity.class);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Types into the open input dialog and taps OK. */
    private static void answer(String text) {
        ((EditText) dialog().findViewById(R.id.editAnswer)).setText(text);
        dialog().findViewById(R.id.btnOK).performClick();
        TestSupport.idle(100);
    }

    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(100);
    }

    /** Draws a stroke in the open drawing dialog, ticks the no-signature box when asked, and saves. */
    private static void drawAndSave(boolean noSignature) {
        Dialog drawing = dialog();
        if (noSignature) {
            ((CheckBox) drawing.findViewById(R.id.chkNoSignature)).setChecked(true);
        } else {
            View canvas = drawing.findViewById(R.id.drawView);
            long now = SystemClock.uptimeMillis();
            canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 120, 60, 0));
            canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 120, 60, 0));
        }
        drawing.findViewById(R.id.btnSave).performClick();
        TestSupport.waitFor(() -> !drawing.isShowing());
    }

    @Test
    public void groupsAreAnsweredInPlaceOrInItemsAndRequiredOnesBlockLeaving() {
        ActivityController<GroupActivity> controller = TestSupport.addDocument(0);
        GroupActivity groups = controller.get();
        groups.onBackPressed();
        assertEquals("Please complete the group for <Visit>.", ShadowToast.getTextOfLatestToast());
        assertFalse(groups.isFinishing());

        row(groups, R.id.recyclerView, 3).performClick();
        answer("All good");
        assertEquals("All good", item(3, 0).answer);
        assertFalse(Global.documentInfo.group.get(3).completed_at.isEmpty());
        assertEquals(View.VISIBLE, row(groups, R.id.recyclerView, 3).findViewById(R.id.btnDelete).getVisibility());

        row(groups, R.id.recyclerView, 0).performClick();
        ActivityController<ItemActivity> itemController = TestSupport.nextController(groups, ItemActivity.class);
        ItemActivity items = itemController.get();
        assertEquals(1, ((TextView) items.findViewById(R.id.txtGroupTitle)).getLineCount());
        row(items, R.id.recyclerView, 2).performClick();
        answer("37");
        items.onBackPressed();
        assertEquals("Please enter the missing value for <Service date>.", ShadowToast.getTextOfLatestToast());
        itemController.pause();
        assertTrue(Global.documentInfo.group.get(0).completed_at.isEmpty());

        controller.pause();
        DocumentInfo saved = PaperUtils.getDocumentList(Global.personInfo.id).get(0);
        assertEquals("37", saved.group.get(0).item.get(2).answer);
        assertEquals("All good", saved.group.get(3).item.get(0).answer);
        assertTrue(saved.completed_at.isEmpty());

        DocumentActivity documents = Robolectric.buildActivity(DocumentActivity.class).setup().get();
        row(documents, R.id.recyclerView, 0).findViewById(R.id.layoutDocument).performClick();
        TestSupport.next(documents, GroupActivity.class);
        assertEquals("All good", item(3, 0).answer);
    }

    @Test
    public void inputItemsCheckRangesFormatsAndDates() {
        ItemActivity items = openVisitItems().get();

        row(items, R.id.recyclerView, 4).performClick();
        assertEquals("TRUE", item(0, 4).answer);
        row(items, R.id.recyclerView, 4).performClick();
        assertEquals("FALSE", item(0, 4).answer);

        row(items, R.id.recyclerView, 2).performClick();
        Dialog input = dialog();
        answer("");
        assertTrue(input.isShowing());
        answer("50");
        assertEquals("Please input the value in range of 35.0 - 42.0", ShadowToast.getTextOfLatestToast());
        assertTrue(input.isShowing());
        answer("42");
        assertFalse(input.isShowing());
        assertEquals("42", item(0, 2).answer);

        String[][] formats = {{"9999", "1234", "123"}, {"99.9", "12.5", "125"}, {"!!12.5", "AB34.7", "ab34.7"}, {"XX.10", "aB.12", "a1.12"}};
        for (String[] format : formats) {
            ItemInfo info = new ItemInfo();
            info.itempicture = format[0];
            String[] saved = new String[1];
            new CommonInputDialog(items, info, InputType.TYPE_CLASS_TEXT, result -> saved[0] = result).show();
            answer(format[2]);
            assertEquals("Please input the value with this format \"" + format[0] + "\"", ShadowToast.getTextOfLatestToast());
            answer(format[1]);
            assertEquals(format[1], saved[0]);
        }
        ItemInfo unknown = new ItemInfo();
        unknown.itempicture = "!12.0";
        new CommonInputDialog(items, unknown, InputType.TYPE_CLASS_TEXT, null).show();
        answer("A12.0");
        assertEquals("Unknown format : \"!12.0\"", ShadowToast.getTextOfLatestToast());

        row(items, R.id.recyclerView, 0).performClick();
        DatePickerDialog date = (DatePickerDialog) dialog();
        Calendar earliest = Calendar.getInstance();
        earliest.add(Calendar.DAY_OF_MONTH, -3);
        assertEquals(earliest.get(Calendar.DAY_OF_YEAR), dateOf(date.getDatePicker().getMinDate()).get(Calendar.DAY_OF_YEAR));
        date.getDatePicker().updateDate(2026, Calendar.DECEMBER, 15);
        ok(date);
        assertEquals("12/15/2026", item(0, 0).answer);

        row(items, R.id.recyclerView, 1).performClick();
        TimePickerDialog time = (TimePickerDialog) dialog();
        time.updateTime(14, 5);
        ok(time);
        assertEquals("14:05", item(0, 1).answer);
    }

    private static Calendar dateOf(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    @Test
    public void drawingsSignaturesAndTheLockAfterSigning() {
        GroupActivity groups = TestSupport.addDocument(0).get();
        row(groups, R.id.recyclerView, 3).performClick();
        answer("Before signing");

        ItemInfo body = item(1, 0);
        body.itemXaxis = body.itemYaxis = body.itemwidth = body.itemhight = "60";
        body.docsigndate = "True";
        row(groups, R.id.recyclerView, 1).performClick();
        drawAndSave(false);
        // A picture placed like a signature is no signature: the unsigned document stamps no date.
        assertEquals("True", body.docsigndate);
        String picture = item(1, 0).answer;
        assertTrue(picture, picture.startsWith(Constants.UPLOAD_DIR) && picture.endsWith(".jpg") && new File(picture).length() > 0);
        assertTrue(Global.documentInfo.signed_at.isEmpty());

        row(groups, R.id.recyclerView, 1).findViewById(R.id.btnAttach).performClick();
        PhotoViewerActivity viewer = TestSupport.next(groups, PhotoViewerActivity.class);
        TestSupport.waitFor(() -> ((ImageView) viewer.findViewById(R.id.imgPhoto)).getDrawable() != null);
        row(groups, R.id.recyclerView, 1).findViewById(R.id.btnDelete).performClick();
        confirm();
        assertEquals("", body.answer);
        assertEquals("body.png", body.itemfilename);

        row(groups, R.id.recyclerView, 4).performClick();
        TestSupport.idle(100);
        // At 320 dp the pad keeps a signature's width and SAVE shows whole on one line.
        TextView save = dialog().findViewById(R.id.btnSave);
        assertTrue(dialog().findViewById(R.id.layoutDraw).getWidth() >= 240);
        assertTrue(save.getLineCount() == 1 && save.getHeight() >= save.getMinimumHeight());
        drawAndSave(false);
        ItemInfo signature = item(4, 0);
        assertTrue(signature.answer.endsWith(".bmp") && new File(signature.answer).length() > 0);
        assertFalse(Global.documentInfo.signed_at.isEmpty());
        assertEquals(new SimpleDateFormat("yyyy:MM:dd", Locale.ENGLISH).format(new Date()), signature.docsigndate);
        assertEquals(8, signature.docsigntime.length());
        assertEquals("Ahmad Saleh", signature.signername);

        row(groups, R.id.recyclerView, 3).performClick();
        assertEquals("This is locked document, you can't edit.", ShadowToast.getTextOfLatestToast());
        row(groups, R.id.recyclerView, 3).findViewById(R.id.btnDelete).performClick();
        assertEquals("This is locked document, you can't delete.", ShadowToast.getTextOfLatestToast());
        assertEquals("Before signing", item(3, 0).answer);
    }

    @Test
    public void timerNoSignatureCompletionAndDeletingAnAnswer() {
        ActivityController<GroupActivity> controller = TestSupport.addDocument(1);
        GroupActivity groups = controller.get();
        TestSupport.idle(2000);
        assertEquals(View.VISIBLE, groups.findViewById(R.id.layoutTimer).getVisibility());
        assertEquals("00:00:02", ((TextView) groups.findViewById(R.id.txtElapsedTime)).getText().toString());
        click(groups, R.id.txtTimerStop);
        TestSupport.idle(3000);
        assertEquals("00:00:02", ((TextView) groups.findViewById(R.id.txtElapsedTime)).getText().toString());
        row(groups, R.id.recyclerView, 0).performClick();
        assertTrue(item(0, 0).answer.isEmpty());
        click(groups, R.id.txtTimerStart);

        row(groups, R.id.recyclerView, 0).performClick();
        answer("Checked in");
        row(groups, R.id.recyclerView, 1).performClick();
        ActivityController<ItemActivity> itemController = TestSupport.nextController(groups, ItemActivity.class);
        ItemActivity items = itemController.get();
        ItemInfo place = item(1, 1);
        place.itemXaxis = place.itemYaxis = place.itemwidth = place.itemhight = "60";
        place.docsigndate = "True";
        row(items, R.id.recyclerView, 1).performClick();
        answer("Front door");
        assertEquals("True", place.docsigndate);
        itemController.pause();
        assertTrue(Global.documentInfo.group.get(1).completed_at.isEmpty());
        itemController.resume();
        row(items, R.id.recyclerView, 0).performClick();
        drawAndSave(true);
        assertTrue(item(1, 0).isNoSignActive);
        itemController.pause();
        controller.pause();
        assertFalse(Global.documentInfo.completed_at.isEmpty());

        row(items, R.id.recyclerView, 0).findViewById(R.id.btnDelete).performClick();
        confirm();
        assertEquals("", item(1, 0).answer);
        assertFalse(item(1, 0).isNoSignActive);
        assertEquals("EmployeeName", item(1, 0).signername);
    }

    @Test
    public void choicesAndLinks() {
        ItemActivity items = openVisitItems().get();

        row(items, R.id.recyclerView, 6).performClick();
        MultiChoiceActivity choices = TestSupport.next(items, MultiChoiceActivity.class);
        choices.onBackPressed();
        assertEquals("Please select at least one item.", ShadowToast.getTextOfLatestToast());
        row(choices, R.id.recyclerView, 0).performClick();
        choices.onBackPressed();
        assertTrue(choices.isFinishing());
        assertEquals("TRUE", item(0, 6).multichoice.choice.get(0).answer);
        assertEquals("Answered", item(0, 6).answer);

        row(items, R.id.recyclerView, 5).performClick();
        AlertDialog combo = (AlertDialog) dialog();
        combo.getListView().performItemClick(null, 1, 1);
        TestSupport.idle(100);
        assertEquals("High", item(0, 5).answer);

        row(items, R.id.recyclerView, 7).performClick();
        Intent link = TestSupport.lastStarted(items);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.google.com/maps", link.getDataString());

        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(items.getPackageManager()).installPackage(maps);
        item(0, 7).answer = "Amman";
        row(items, R.id.recyclerView, 7).performClick();
        Intent route = TestSupport.lastStarted(items);
        assertEquals("com.google.android.apps.maps", route.getPackage());
        assertEquals("https://www.google.com/maps?daddr=Amman", route.getDataString());
    }

    @Test
    public void cameraVideoAndVoiceAnswersWithTheirAttachments() throws Exception {
        ActivityController<ItemActivity> controller = openVisitItems();
        ItemActivity items = controller.get();
        // The photo's sample opens on a long press; rows rebound on resume open no other item's file.
        assertTrue(row(items, R.id.recyclerView, 8).performLongClick());
        TestSupport.lastStarted(items);
        controller.pause().resume();
        for (int position = 0; position < 11; position++) {
            if (position != 8) row(items, R.id.recyclerView, position).performLongClick();
        }
        assertNull(TestSupport.lastStarted(items));

        row(items, R.id.recyclerView, 8).performClick();
        assertEquals(Constants.REQUEST_TAKE_PHOTO_PERMISSION, shadowOf(items).getLastRequestedPermission().requestCode);
        TestSupport.answerPermissions(items, true);
        Intent camera = shadowOf(items).getNextStartedActivityForResult().intent;
        assertEquals(Uri.fromFile(new File(Constants.TAKEN_PHOTO_PATH)), camera.getParcelableExtra("output"));
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        MediaUtils.saveBitmapToFile(photo, Constants.TAKEN_PHOTO_PATH);
        shadowOf(items).receiveResult(camera, Activity.RESULT_OK, null);
        String snapshot = item(0, 8).answer;
        assertTrue(snapshot.startsWith(Constants.UPLOAD_DIR) && snapshot.endsWith(".png") && new File(snapshot).length() > 0);

        row(items, R.id.recyclerView, 9).performClick();
        TestSupport.answerPermissions(items, true);
        Intent recorder = shadowOf(items).getNextStartedActivityForResult().intent;
        File video = new File(Constants.TEMP_DIR, "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24});
        }
        shadowOf(items).receiveResult(recorder, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        assertTrue(item(0, 9).answer.endsWith(".mp4") && new File(item(0, 9).answer).length() == 4);
        row(items, R.id.recyclerView, 9).findViewById(R.id.btnAttach).performClick();
        assertEquals("video/*", TestSupport.lastStarted(items).getType());

        row(items, R.id.recyclerView, 10).performClick();
        TestSupport.answerPermissions(items, true);
        Dialog sheet = dialog();
        sheet.findViewById(R.id.btnStartStop).performClick();
        TestSupport.idle(1500);
        sheet.findViewById(R.id.btnStartStop).performClick();
        TestSupport.idle(100);
        assertTrue(item(0, 10).answer.startsWith(Constants.UPLOAD_DIR) && item(0, 10).answer.endsWith(".3gp"));
        row(items, R.id.recyclerView, 10).findViewById(R.id.btnAttach).performClick();
        assertEquals("audio/*", TestSupport.lastStarted(items).getType());

        // Back while recording closes the sheet as Close does: the new recording is kept at once.
        String first = item(0, 10).answer;
        row(items, R.id.recyclerView, 10).performClick();
        TestSupport.idle(100);
        Dialog again = dialog();
        again.findViewById(R.id.btnStartStop).performClick();
        TestSupport.idle(1500);
        again.onBackPressed();
        TestSupport.idle(100);
        assertFalse(again.isShowing());
        assertTrue(item(0, 10).answer.endsWith(".3gp") && !item(0, 10).answer.equals(first));

        row(items, R.id.recyclerView, 8).findViewById(R.id.btnDelete).performClick();
        confirm();
        assertEquals("", item(0, 8).answer);
        assertNotNull(item(0, 9).answer);
    }
}
