/*
 * Callback reporting a permission request code together with one combined granted flag.
 */
package com.norrotor.listeners;

public interface MyRequestPermissionsResultListener {
    void onMyRequestPermissionsResult(int requestCode, boolean bIsGranted);
}
