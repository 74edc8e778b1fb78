/*
 * Edits the FTP connection and account details kept through PaperUtils, starting from the stored
 * settings or from a fresh SettingsInfo. Save checks the fields top to bottom and stops at the
 * first bad one, shaking it. Account must be exactly 10 characters that Utils.isNumeric accepts,
 * and employee must start with "em" and have at least one more character. A valid save derives
 * employee_number, stores the settings and returns RESULT_OK to the caller.
 */
package com.norrotor.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.norrotor.R;
import com.norrotor.global.PaperUtils;
import com.norrotor.global.Utils;
import com.norrotor.structures.SettingsInfo;

public class SettingsActivity extends BaseActivity {

    private SettingsInfo mSettingsInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        commonInit();
    }

    @Override
    public void initView() {
        findViewById(R.id.btnSave).setOnClickListener(v -> doSave());

        mSettingsInfo = PaperUtils.getSettingsInfo();
        if (mSettingsInfo == null) {
            // With nothing stored yet, the form starts from a new SettingsInfo.
            mSettingsInfo = new SettingsInfo();
        }

        refreshPage();
    }

    private void refreshPage() {
        setTextOnView(R.id.editFTPServerIP, mSettingsInfo.ftp_server_ip);
        setTextOnView(R.id.editFTPUserName, mSettingsInfo.ftp_user_name);
        setTextOnView(R.id.editFTPPassword, mSettingsInfo.ftp_user_password);
        setTextOnView(R.id.editFTPFolder, mSettingsInfo.ftp_folder_name);
        setTextOnView(R.id.editAccount, mSettingsInfo.account);
        setTextOnView(R.id.editEmployee, mSettingsInfo.employee);

        // Focus starts on the account field, the first one the user is expected to fill.
        findViewById(R.id.editAccount).requestFocus();
        EditText editAccount = findViewById(R.id.editAccount);
        editAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Once 10 characters are typed, which is the length the account must have, focus
                // jumps to the employee field.
                if (s.length() >= 10) {
                    findViewById(R.id.editEmployee).requestFocus();
                }
            }
        });
    }

    private void doSave() {
        // Each field is copied into mSettingsInfo before it is checked. A failed save can leave
        // the in-memory object partly updated, but nothing is stored until setSettingsInfo runs.
        mSettingsInfo.ftp_server_ip = getTextFromView(R.id.editFTPServerIP);
        if (TextUtils.isEmpty(mSettingsInfo.ftp_server_ip)) {
            setShakeAnimation(R.id.editFTPServerIP);
            return;
        }

        mSettingsInfo.ftp_user_name = getTextFromView(R.id.editFTPUserName);
        if (TextUtils.isEmpty(mSettingsInfo.ftp_user_name)) {
            setShakeAnimation(R.id.editFTPUserName);
            return;
        }

        mSettingsInfo.ftp_user_password = getTextFromView(R.id.editFTPPassword);
        if (TextUtils.isEmpty(mSettingsInfo.ftp_user_password)) {
            setShakeAnimation(R.id.editFTPPassword);
            return;
        }

        mSettingsInfo.ftp_folder_name = getTextFromView(R.id.editFTPFolder);
        if (TextUtils.isEmpty(mSettingsInfo.ftp_folder_name)) {
            setShakeAnimation(R.id.editFTPFolder);
            return;
        }

        mSettingsInfo.account = getTextFromView(R.id.editAccount);
        // Both conditions must hold: "123456789" (9 digits) is rejected, as is any 10-character
        // value that Utils.isNumeric refuses.
        if (!Utils.isNumeric(mSettingsInfo.account) || mSettingsInfo.account.length() != 10) {
            setShakeAnimation(R.id.editAccount);
            showToast("Please input the Account as 10 digits.");
            return;
        }

        mSettingsInfo.employee = getTextFromView(R.id.editEmployee);
        // The prefix check is case-sensitive: "em" alone fails on length, "EM12" fails on the
        // prefix, and "em7" passes.
        if (TextUtils.isEmpty(mSettingsInfo.employee) || !mSettingsInfo.employee.startsWith("em") || mSettingsInfo.employee.length() < 3) {
            setShakeAnimation(R.id.editEmployee);
            showToast("Please input the Employee# with 'em' prefix.");
            return;
        }
        mSettingsInfo.employee_number = mSettingsInfo.employee.substring(2);  //ex: "1234" from "em1234"

        PaperUtils.setSettingsInfo(mSettingsInfo);
        showToast("Saved successfully.");
        // The result is set before finishing so that the caller receives RESULT_OK.
        setResult(RESULT_OK);
        activityFinish();
    }

    @Override
    public void activityFinish() {
        hideKeyboard();
        finish();
    }

}
