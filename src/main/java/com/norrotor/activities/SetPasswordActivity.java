/*
 * Collects a new password twice and saves it once both entries match. In normal mode it saves at
 * once; in reset mode a background task first deletes a reset file on the FTP server, and the
 * password is saved only if that deletion succeeds. Both paths end by starting MainActivity. The
 * Done action on the confirm field runs the same save as the button.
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

public class SetPasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);
        commonInit();
    }

    @Override
    public void initView() {
        findViewById(R.id.btnSave).setOnClickListener(v -> doSave());

        EditText editConfirmPassword = findViewById(R.id.editConfirmPassword);
        editConfirmPassword.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                doSave();
                return true;
            }
            return false;
        });
    }

    /**
     * Checks run in order: an empty password is reported first, then a mismatch. The comparison is
     * exact and case-sensitive.
     */
    private void doSave() {
        String strPassword = getTextFromView(R.id.editPassword);
        if(TextUtils.isEmpty(strPassword)) {
            setShakeAnimation(R.id.editPassword);
            showToast("Please input the password.");
            return;
        }

        String confirmPwd = getTextFromView(R.id.editConfirmPassword);
        if(!confirmPwd.equals(strPassword)) {
            setShakeAnimation(R.id.editConfirmPassword);
            showToast("Password does not match.");
            return;
        }

        // Absent the extra, the flag defaults to false, which means the local-only save.
        boolean bResetPassword = getIntent().getBooleanExtra(Constants.EXTRA_RESET_PASSWORD, false);
        if(bResetPassword) {
            // Reset needs the stored settings, because the remote path is built from their folder,
            // account and employee values.
            SettingsInfo settingsInfo = PaperUtils.getSettingsInfo();
            if(settingsInfo == null) {
                showSnackBar("Invalid settings.");
            } else {
                //reset for the new password
                new ResetPasswordTask(settingsInfo, strPassword).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            PaperUtils.setPassword(strPassword);
            showToast("Saved successfully.");
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @Override
    public void activityFinish() {
        hideKeyboard();
        finish();
    }

    /**
     * The progress dialog opens before the work runs and closes afterwards; the result is an error
     * message, where an empty string means success.
     */
    private class ResetPasswordTask extends AsyncTask<Void, String, String> {

        private SettingsInfo settingsInfo;
        private String strPassword;

        ResetPasswordTask(SettingsInfo settingsInfo, String strPassword) {
            this.settingsInfo = settingsInfo;
            this.strPassword = strPassword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog("Checking...");
        }

        @Override
        protected String doInBackground(Void... voids) {
            // For example, folder "data", account "0123456789" and employee "em12" give
            // "/data/0123456789/em12/respass.txt".
            String remoteFileName = String.format(Locale.ENGLISH, "/%s/%s/%s/respass.txt", settingsInfo.ftp_folder_name, settingsInfo.account, settingsInfo.employee);

            FTPClient ftpClient = null;
            String errMsg = "";
            try {
                ftpClient = FtpUtils.connectToFtp();
                // A null client means no connection was made, which is reported apart from a
                // failed delete.
                if(ftpClient == null) {
                    errMsg = "Failed to connect to FTP server.\nPlease check the FTP settings.";
                } else {
                    boolean bDeleted = FtpUtils.deleteFileFromFTPServer(ftpClient, remoteFileName);
                    if(!bDeleted) {
                        errMsg = "Failed to reset password!";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception in connecting or deleting becomes one generic message; the details
                // only go to the log.
                errMsg = "Unknown Error";
            } finally {
                // Runs on every path where a client was created. Errors from logout or disconnect
                // are only logged, so they never replace errMsg.
                if(ftpClient != null) {
                    try {
                        ftpClient.logout();
                        ftpClient.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return errMsg;
        }

        @Override
        protected void onPostExecute(String errMsg) {
            super.onPostExecute(errMsg);
            
            hideProgressDialog();
            
            // The password is stored only after the remote file was deleted; any failure leaves
            // the stored password untouched.
            if(TextUtils.isEmpty(errMsg)) {
                PaperUtils.setPassword(strPassword);
                showToast("Saved successfully.");
                // Inside the inner task class, the outer activity reference is needed both to
                // start the activity and to supply the context.
                SetPasswordActivity.this.startActivity(new Intent(SetPasswordActivity.this.mContext, MainActivity.class));
            } else {
                showSnackBar(errMsg);
            }
        }

    }

}
