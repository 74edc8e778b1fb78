/*
 * Entry screen: checks the runtime permissions the app needs and requests any that are missing.
 * Once they are held, it creates the working directories, starts location updates and, after 500
 * ms, opens password setup on first run (no stored password) or login otherwise. Permission and
 * activity results come back through the two listener interfaces registered in initView, and both
 * can lead to gotoNextActivity.
 */
package com.norrotor.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import com.norrotor.R;
import com.norrotor.global.Constants;
import com.norrotor.global.MediaUtils;
import com.norrotor.global.PaperUtils;
import com.norrotor.listeners.MyActivityResultListener;
import com.norrotor.listeners.MyRequestPermissionsResultListener;

public class SplashActivity extends BaseActivity implements MyRequestPermissionsResultListener, MyActivityResultListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_splash);
        commonInit();
    }

    @Override
    public void initView() {
        setMyRequestPermissionsResultListener(this);
        setMyActivityResultListener(this);

        if (checkPermission()) {
            gotoNextActivity();
        }
    }

    @Override
    public void activityFinish() {

    }

    private boolean checkPermission() {
        // Below API 23, permissions are granted at install, so there is nothing to check at
        // runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        String[] permissions = new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        boolean permitted = true;
        // The loop checks every entry rather than stopping at the first denial, and the request
        // then covers the whole array, including permissions already granted.
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permitted = false;
            }
        }

        if (!permitted) {
            requestPermissions(permissions, Constants.REQUEST_BASIC_PERMISSION);
        }

        // False means a request is pending; navigation then continues in
        // onMyRequestPermissionsResult.
        return permitted;
    }

    private void gotoNextActivity() {
        //Create Directories if not exist
        MediaUtils.createDirectory(Constants.DOWNLOAD_DIR);
        MediaUtils.createDirectory(Constants.UPLOAD_DIR);
        MediaUtils.createDirectory(Constants.PREVIEW_DIR);
        MediaUtils.createDirectory(Constants.TEMP_DIR);

        //Start detect current location
        mApp.startLocationUpdates();

        // The delay keeps the splash visible for 500 ms. finish runs first, so going back from the
        // next screen does not return here.
        new Handler().postDelayed(() -> {
            finish();
            if (PaperUtils.getPassword() == null) {
                //If Password is NULL, it is the first time.
                //Make sure to delete all files.
                MediaUtils.deleteDirectory(Constants.ROOT_LOCATION);

                startActivity(new Intent(this, SetPasswordActivity.class));
            } else {
                startActivity(new Intent(this, LoginActivity.class));
            }
        }, 500);
    }

    @Override
    public void onMyRequestPermissionsResult(int requestCode, boolean granted) {
        // A denial closes the screen, so the app cannot go further without the permissions.
        if (requestCode == Constants.REQUEST_BASIC_PERMISSION) {
            if (granted) {
                gotoNextActivity();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.REQUEST_BASIC_PERMISSION) {
            // On API 30 and later, this result path also requires all-files access through
            // Environment.isExternalStorageManager; without it the screen closes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                showToast("Permission is not allowed.");
                finish();
            } else {
                gotoNextActivity();
            }
        }
    }

}
