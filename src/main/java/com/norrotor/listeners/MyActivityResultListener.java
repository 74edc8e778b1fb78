/*
 * Callback for forwarding an activity result's request code, result code and Intent.
 */
package com.norrotor.listeners;

import android.content.Intent;

public interface MyActivityResultListener {
    void onMyActivityResult(int requestCode, int resultCode, Intent data);
}
