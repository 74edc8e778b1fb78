/*
 * Gates entry to MainActivity behind a password kept in PaperUtils storage and offers a reset
 * path. doLogin compares the password field with the stored password, triggered by the button or
 * the keyboard's Done action. The reset link loads the saved settings and runs
 * CheckResetPasswordTask. That task downloads a respass.txt file for the account and employee over
 * FTP and, on success, opens SetPasswordActivity with the reset extra.
 */
package com.norrotor.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.norrotor.R;
import com.norrotor.global.Constants;
import com.norrotor.global.FtpUtils;
import com.norrotor.global.PaperUtils;
import com.norrotor.structures.SettingsInfo;

import java.util.Locale;

import org.apache.commons.net.ftp.FTPClient;

public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        commonInit();
    }

    @Override
    public void initView() {
        findViewById(R.id.btnLogin).setOnClickListener(view -> doLogin());
        findViewById(R.id.txtResetPassword).setOnClickListener(view -> {
            SettingsInfo settingsInfo = PaperUtils.getSettingsInfo();
            if (settingsInfo == null) {
                showSnackBar("Invalid settings.");
                return;
            }
            new CheckResetPasswordTask(settingsInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
        ((EditText)findViewById(R.id.editPassword)).setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                doLogin();
                return true;
            }
            return false;
        });

    }

    private void doLogin() {
        // The comparison is exact and case-sensitive. On success MainActivity is started without
        // finishing this screen.
        if (!PaperUtils.getPassword().equals(getTextFromView(R.id.editPassword))) {
            setShakeAnimation(R.id.editPassword);
            showToast("Invalid password!");
        } else {
            showToast("Logged in successfully.");
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @Override
    public void activityFinish() {
        hideKeyboard();
        finish();
    }

    /**
     * An empty result string means the reset is allowed. Any other string is a message shown to
     * the user.
     */
    private class CheckResetPasswordTask extends AsyncTask<Void, String, String> {
        private SettingsInfo settingsInfo;
        CheckResetPasswordTask(SettingsInfo settingsInfo) {
            this.settingsInfo = settingsInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgressDialog("Checking...");
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "";
            FTPClient ftpClient = null;
            try {
                ftpClient = FtpUtils.connectToFtp();
                if (ftpClient == null) return "Failed to connect to FTP server.\nPlease check the FTP settings.";
                // With folder "f", account "a" and employee "e", the remote path is
                // "/f/a/e/respass.txt" and the local one is DOWNLOAD_DIR followed by
                // "a/e/respass.txt". A failed download refuses the reset.
                if (!FtpUtils.downloadFileFromFtp(ftpClient, String.format(Locale.ENGLISH, "/%s/%s/%s/respass.txt",
                        settingsInfo.ftp_folder_name, settingsInfo.account, settingsInfo.employee),
                        String.format(Locale.ENGLISH, "%s%s/%s/respass.txt", Constants.DOWNLOAD_DIR,
                                settingsInfo.account, settingsInfo.employee)))
                    return "You can not reset password!";
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including one while connecting, becomes the generic "Unknown
                // Error" message.
                result = "Unknown Error";
            } finally {
                // Runs for the early returns too, so a connected client is always logged out and
                // disconnected.
                if (ftpClient != null) {
                    try {
                        ftpClient.logout();
                        ftpClient.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            hideProgressDialog();
            // Only a clean result opens the password screen in reset mode.
            if (TextUtils.isEmpty(result)) {
                Intent intent = new Intent(mContext, SetPasswordActivity.class);
                intent.putExtra(Constants.EXTRA_RESET_PASSWORD, true);
                startActivity(intent);
            } else {
                showSnackBar(result);
            }
        }
    }
}
