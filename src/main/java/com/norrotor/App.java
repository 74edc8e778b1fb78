/*
 * Sets up process-wide state when the application starts: it initializes Paper storage, saves the
 * device's ANDROID_ID through PaperUtils, and fills the shared directory paths in Constants that
 * other code builds file paths from. It also starts and stops fused location updates, and each
 * update stores the latest fix through PaperUtils. stopLocationUpdates only affects a client that
 * startLocationUpdates created.
 */
package com.norrotor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.norrotor.global.Constants;
import com.norrotor.global.PaperUtils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import io.paperdb.Paper;

public class App extends Application {

	private FusedLocationProviderClient mFusedLocationClient = null;

	@Override
	public void onCreate() {
		super.onCreate();
		initialize();
	}

	private void initialize() {
		// Paper is initialized first, before the device id and the paths are set up.
		Paper.init(this);
		setDeviceId();
		setupDIRs();
	}

	/**
	 * Keeps one callback instance so that removeLocationUpdates can detach the same object that
	 * was registered.
	 */
	private LocationCallback mLocationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {
			PaperUtils.setMyLocation(locationResult.getLastLocation());
		}
	};

	/**
	 * The Constants path fields stay unset until onCreate runs this.
	 */
	private void setupDIRs() {
		// Every path ends in "/", so file names are appended directly. For example, the upload
		// directory becomes "<filesDir>/.NorroTor/upload/".
		Constants.ROOT_LOCATION = getApplicationContext().getFilesDir().getPath() + "/.NorroTor/";
		Constants.DOWNLOAD_DIR = Constants.ROOT_LOCATION + "download/";
		Constants.UPLOAD_DIR = Constants.ROOT_LOCATION + "upload/";
		Constants.PREVIEW_DIR = Constants.ROOT_LOCATION + "preview/";
		Constants.TEMP_DIR = Constants.ROOT_LOCATION + "temp/";
		Constants.TAKEN_PHOTO_PATH = Constants.TEMP_DIR + "taken_photo.jpg";
	}

	@SuppressLint("HardwareIds")
	private void setDeviceId() {
		String deviceId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		PaperUtils.setDeviceId(deviceId);
	}

	@SuppressLint("MissingPermission")
	public void startLocationUpdates() {

		// Updates start only when both fine and coarse location are granted; otherwise nothing
		// happens and no client is created.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// Asks for high-accuracy fixes at most every 2 s, and only after the device has moved
			// at least 10 m.
			LocationRequest locationRequest = new LocationRequest()
					.setInterval(2000L)
					.setFastestInterval(2000L)
					.setSmallestDisplacement(10)
					.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

			mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
			// Updates are delivered on the main thread.
			mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.getMainLooper());
		}
	}

	public void stopLocationUpdates() {
		// If updates were never started the client is null, so this does nothing.
		if (mFusedLocationClient != null) {
			mFusedLocationClient.removeLocationUpdates(mLocationCallback);
		}
	}

}
