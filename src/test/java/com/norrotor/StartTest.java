/*
 * Covers the three outcomes of the splash screen. With permissions granted and no stored password
 * it opens SetPasswordActivity; with a stored password it opens LoginActivity and creates the
 * upload and temp folders; with permissions refused it finishes without opening any screen.
 */
package com.norrotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.norrotor.activities.LoginActivity;
import com.norrotor.activities.SetPasswordActivity;
import com.norrotor.activities.SplashActivity;
import com.norrotor.global.Constants;
import com.norrotor.global.PaperUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallAsksForAPassword() {
        SplashActivity splash = TestSupport.startApp(true);
        // startApp has already answered this request; the assertion checks that it was the basic
        // permission request.
        assertEquals(Constants.REQUEST_BASIC_PERMISSION, shadowOf(splash).getLastRequestedPermission().requestCode);
        TestSupport.next(splash, SetPasswordActivity.class);
    }

    @Test
    public void storedPasswordOpensLoginAndMakesTheFolders() {
        // The password is stored before the start, so the splash finds it when choosing the next
        // screen.
        PaperUtils.setPassword("secret");
        SplashActivity splash = TestSupport.startApp(true);
        TestSupport.next(splash, LoginActivity.class);
        assertTrue(new File(Constants.UPLOAD_DIR).isDirectory());
        assertTrue(new File(Constants.TEMP_DIR).isDirectory());
    }

    @Test
    public void refusedPermissionsCloseTheSplash() {
        SplashActivity splash = TestSupport.startApp(false);
        assertTrue(splash.isFinishing());
        // nextStarted skips permission-request intents, so null means that no screen was opened.
        assertNull(TestSupport.nextStarted(splash));
    }
}
