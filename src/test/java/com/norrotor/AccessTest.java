/*
 * Robolectric tests walk through setting a password, logging in, resetting the password and the
 * first-run settings. They drive the screens with TestSupport helpers and check toasts and stored
 * values. The OfficeFtpServer rule provides a server for each test, and the files put on it decide
 * whether a reset is allowed. Whether a password is stored decides whether the app opens at login
 * or at password setup.
 */
package com.norrotor;

import static com.norrotor.TestSupport.click;
import static com.norrotor.TestSupport.next;
import static com.norrotor.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.norrotor.activities.LoginActivity;
import com.norrotor.activities.MainActivity;
import com.norrotor.activities.SetPasswordActivity;
import com.norrotor.activities.SettingsActivity;
import com.norrotor.global.Constants;
import com.norrotor.global.PaperUtils;
import com.norrotor.structures.SettingsInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 5: set password, log in, reset password, settings. */
@RunWith(RobolectricTestRunner.class)
public class AccessTest {
    @Rule
    public OfficeFtpServer office = new OfficeFtpServer();

    private LoginActivity startAtLogin() {
        // With a password stored, starting the app leads to LoginActivity instead of
        // SetPasswordActivity.
        PaperUtils.setPassword("old-pass");
        return next(TestSupport.startApp(true), LoginActivity.class);
    }

    @Test
    public void setPasswordRefusesEmptyAndMismatchThenSaves() {
        SetPasswordActivity screen = next(TestSupport.startApp(true), SetPasswordActivity.class);
        // Saving with both fields empty is refused first. A mismatch is refused next and stores
        // nothing.
        click(screen, R.id.btnSave);
        assertEquals("Please input the password.", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.editPassword, "pass1");
        type(screen, R.id.editConfirmPassword, "pass2");
        click(screen, R.id.btnSave);
        assertEquals("Password does not match.", ShadowToast.getTextOfLatestToast());
        assertNull(PaperUtils.getPassword());

        type(screen, R.id.editConfirmPassword, "pass1");
        click(screen, R.id.btnSave);
        assertEquals("pass1", PaperUtils.getPassword());
        next(screen, MainActivity.class);
        // A restart now lands on login, because a password exists.
        next(TestSupport.startApp(true), LoginActivity.class);
    }

    @Test
    public void loginChecksThePasswordFromButtonAndDoneKey() {
        LoginActivity login = startAtLogin();
        type(login, R.id.editPassword, "wrong");
        click(login, R.id.btnLogin);
        assertEquals("Invalid password!", ShadowToast.getTextOfLatestToast());
        // A wrong password starts no screen.
        assertNull(TestSupport.nextStarted(login));

        type(login, R.id.editPassword, "old-pass");
        click(login, R.id.btnLogin);
        next(login, MainActivity.class);

        ((EditText) login.findViewById(R.id.editPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        next(login, MainActivity.class);
    }

    @Test
    public void resetWithTheServerFileSetsTheNewPassword() throws Exception {
        // The respass.txt file in the employee's folder on the server is what allows a reset.
        office.put(OfficeFtpServer.employeePath("respass.txt"), "reset");
        LoginActivity login = startAtLogin();
        click(login, R.id.txtResetPassword);
        SetPasswordActivity reset = next(login, SetPasswordActivity.class);
        assertTrue(reset.getIntent().getBooleanExtra(Constants.EXTRA_RESET_PASSWORD, false));

        type(reset, R.id.editPassword, "new-pass");
        type(reset, R.id.editConfirmPassword, "new-pass");
        click(reset, R.id.btnSave);
        // Saving runs in the background, so the test waits until the new password is stored. The
        // permission file is then gone from the server.
        TestSupport.waitFor(() -> "new-pass".equals(PaperUtils.getPassword()));
        assertFalse(office.file(OfficeFtpServer.employeePath("respass.txt")).exists());
        next(reset, MainActivity.class);

        LoginActivity again = next(TestSupport.startApp(true), LoginActivity.class);
        type(again, R.id.editPassword, "old-pass");
        click(again, R.id.btnLogin);
        // The old password no longer opens the app.
        assertEquals("Invalid password!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetWithoutTheServerFileIsRefused() {
        LoginActivity login = startAtLogin();
        click(login, R.id.txtResetPassword);
        // Without respass.txt the reset is refused and the stored password stays.
        TestSupport.waitForText(login, "You can not reset password!");
        assertEquals("old-pass", PaperUtils.getPassword());
    }

    @Test
    public void resetWithNoServerLogsTheFailureWithoutThePassword() {
        SettingsInfo settings = OfficeFtpServer.storeSettings();
        // The connection to this address fails. The failure is logged with the settings but
        // without the FTP password.
        settings.ftp_server_ip = "127.0.0.2";
        PaperUtils.setSettingsInfo(settings);
        LoginActivity login = startAtLogin();
        click(login, R.id.txtResetPassword);
        TestSupport.waitForText(login, "Failed to connect to FTP server.\nPlease check the FTP settings.");
        ShadowLog.LogItem entry = ShadowLog.getLogsForTag("Firestore").get(0);
        assertEquals(Log.INFO, entry.type);
        // The log line names the failing step and carries the server address and the device name.
        assertTrue(entry.msg, entry.msg.startsWith("log_info ") && entry.msg.contains("connectToFtp")
                && entry.msg.contains("ftp_server_ip=127.0.0.2") && entry.msg.contains("device_name"));
        assertFalse(entry.msg.contains(OfficeFtpServer.PASSWORD));
    }

    @Test
    public void firstRunSeedsSettingsThatAreCheckedAndStartADownload() {
        // With no stored settings, MainActivity seeds defaults and asks for the settings screen
        // for a result.
        PaperUtils.setSettingsInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("em123456", PaperUtils.getSettingsInfo().employee);
        android.content.Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), request.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();

        type(settings, R.id.editFTPServerIP, "127.0.0.1");
        type(settings, R.id.editFTPUserName, OfficeFtpServer.USER);
        type(settings, R.id.editFTPPassword, OfficeFtpServer.PASSWORD);
        type(settings, R.id.editAccount, "12345");
        click(settings, R.id.btnSave);
        // The account must be 10 digits and the employee field needs the em prefix. While either
        // check fails, the screen stays open.
        assertEquals("Please input the Account as 10 digits.", ShadowToast.getTextOfLatestToast());
        type(settings, R.id.editAccount, OfficeFtpServer.ACCOUNT);
        type(settings, R.id.editEmployee, "123456");
        click(settings, R.id.btnSave);
        assertEquals("Please input the Employee# with 'em' prefix.", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());

        type(settings, R.id.editEmployee, "em123456");
        click(settings, R.id.btnSave);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The stored employee number is the employee field without its em prefix.
        assertEquals("123456", PaperUtils.getSettingsInfo().employee_number);

        // Handing RESULT_OK back to the main screen starts a download. No office files were put on
        // the server in this test, so the download fails on DOCSET.XML.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        TestSupport.waitForText(main, "Failed to download the DOCSET.XML.");
    }
}
