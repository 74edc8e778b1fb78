/*
 * Shows one image full screen: the image name arrives as an intent extra and is passed, together
 * with the ImageView, to the inherited showImage. A missing or empty name shows a toast and closes
 * the screen.
 */
package com.norrotor.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.norrotor.R;
import com.norrotor.global.Constants;

public class PhotoViewerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen is requested before setContentView so that the layout is inflated into the
        // full-screen window.
        setFullScreen();
        setContentView(R.layout.activity_photo_viewer);
        commonInit();
    }

    @Override
    public void activityFinish() {
        finish();
    }

    @Override
    public void initView() {
        String imageName = getIntent().getStringExtra(Constants.EXTRA_NAME);
        if(!TextUtils.isEmpty(imageName)) {
            ImageView imgView = findViewById(R.id.imgPhoto);
            showImage(imgView, imageName);
        } else {
            showToast("Invalid image!");
            activityFinish();
        }
    }

}
