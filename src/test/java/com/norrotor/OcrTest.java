/*
 * Checks the ID card step of a Home visit from end to end against the local FTP office. putOffice
 * fills the server, addDocument downloads and adds the first template, and takePhoto acts as the
 * camera app: it puts the image at the path the app reads and then returns RESULT_OK. The test
 * waits for the background recognition to fill the first item of group 2, opens the stored photo
 * in the viewer, and finally sends a plain white image, expecting the failure toast.
 */
package com.norrotor;

import static com.norrotor.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.norrotor.activities.GroupActivity;
import com.norrotor.activities.PhotoViewerActivity;
import com.norrotor.global.Constants;
import com.norrotor.global.Global;
import com.norrotor.global.MediaUtils;
import com.norrotor.structures.GroupInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Job 11: reading an ID card photo into an OCRTEXT answer. */
@RunWith(RobolectricTestRunner.class)
public class OcrTest {
    /**
     * The rule starts the FTP server and stores the settings before each test and stops the server
     * afterwards, but the folders stay empty until putOffice is called.
     */
    @Rule
    public OfficeFtpServer office = new OfficeFtpServer();

    /** Taps the ID card row; the camera writes the photo where the app asked and returns. */
    private static void takePhoto(GroupActivity groups, InputStream photo, boolean firstTime) throws Exception {
        // Position 2 of the group list is the ID card group, the same one the test reads as
        // Global.documentInfo.group.get(2).
        row(groups, R.id.recyclerView, 2).performClick();
        if (firstTime) {
            // Only the first tap asks for the camera permission. Once answerPermissions has
            // granted it, later taps go straight to the camera, so firstTime must follow the order
            // of the calls.
            assertEquals(Constants.REQUEST_TAKE_PHOTO_PERMISSION, shadowOf(groups).getLastRequestedPermission().requestCode);
            TestSupport.answerPermissions(groups, true);
        }
        Intent camera = shadowOf(groups).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app reads the photo from the fixed TAKEN_PHOTO_PATH, so the image has to be written
        // before the result is delivered; REPLACE_EXISTING lets the second photo overwrite the
        // first.
        Files.copy(photo, new File(Constants.TAKEN_PHOTO_PATH).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The result carries no data intent, so the photo reaches the app only through the file.
        shadowOf(groups).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void idCardPhotoGivesNameIdAndBirthday() throws Exception {
        office.putOffice();
        GroupActivity groups = TestSupport.addDocument(0).get();
        GroupInfo card = Global.documentInfo.group.get(2);
        try (InputStream photo = getClass().getResourceAsStream("id_card.png")) {
            takePhoto(groups, photo, true);
        }
        // Recognition runs in the background, and waitFor keeps the main looper turning until the
        // answer is no longer empty or 20 seconds pass.
        TestSupport.waitFor(() -> !card.item.get(0).answer.isEmpty());
        // The expected answer is three quoted fields joined by commas (name, ID number, birth
        // date), each value with a leading space inside its quotes.
        assertEquals("\" سامي خالد\",\" 9871234567\",\" 01/02/1990\"", card.item.get(0).answer);
        String photo = card.item.get(0).itemfilename;
        // The path is the assertion message, so a failure shows which file was checked.
        assertTrue(photo, photo.startsWith(Constants.UPLOAD_DIR) && photo.endsWith(".jpg") && new File(photo).length() > 0);
        assertFalse(card.completed_at.isEmpty());

        row(groups, R.id.recyclerView, 2).findViewById(R.id.btnAttach).performClick();
        PhotoViewerActivity viewer = TestSupport.next(groups, PhotoViewerActivity.class);
        // The viewer gets the stored path under EXTRA_NAME and loads the image asynchronously,
        // which is why the next line waits for a drawable.
        assertEquals(photo, viewer.getIntent().getStringExtra(Constants.EXTRA_NAME));
        TestSupport.waitFor(() -> ((ImageView) viewer.findViewById(R.id.imgPhoto)).getDrawable() != null);

        // A plain white 300 by 200 image holds no text, so recognition has nothing to read and the
        // failure toast is expected.
        Bitmap blank = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        File blankFile = new File(Constants.TEMP_DIR, "blank.png");
        MediaUtils.saveBitmapToFile(blank, blankFile.getPath());
        try (InputStream photoOfNothing = Files.newInputStream(blankFile.toPath())) {
            takePhoto(groups, photoOfNothing, false);
        }
        TestSupport.waitForToast("Failed to recognize.");
    }
}
