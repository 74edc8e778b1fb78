/*
 * Abstract base for the app's screens, supplying view helpers that accept either a resource id or
 * a View, message helpers that accept either a format string or a string resource id, and a single
 * progress HUD. Subclasses must set their layout before calling commonInit, because it looks up
 * the optional back and PDF buttons and then calls initView. Navigation hands the selected person,
 * document or group to the next screen through static fields in Global, not through intent extras.
 * PreviewTask and DownloadPdfTask show the HUD while they work in the background and open the
 * resulting PDF afterwards. Permission and activity results go to the one listener that is
 * registered at that moment.
 */
package com.norrotor.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.norrotor.App;
import com.norrotor.R;
import com.norrotor.global.Constants;
import com.norrotor.global.DocumentUtils;
import com.norrotor.global.FtpUtils;
import com.norrotor.global.GlideApp;
import com.norrotor.global.Global;
import com.norrotor.global.PaperUtils;
import com.norrotor.global.Utils;
import com.norrotor.listeners.MyActivityResultListener;
import com.norrotor.listeners.MyRequestPermissionsResultListener;
import com.norrotor.structures.DocumentInfo;
import com.norrotor.structures.GroupInfo;
import com.norrotor.structures.ItemInfo;
import com.norrotor.structures.PersonInfo;
import com.norrotor.structures.SettingsInfo;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.snackbar.Snackbar;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity {
	public BaseActivity mContext = null;
	public App mApp = null;

	private MyRequestPermissionsResultListener mRequestPermissionsResultListener = null;
	private MyActivityResultListener mActivityResultListener = null;
	private KProgressHUD mKProgressHUD = null;

	public void commonInit() {
		// Replacing the VM policy with an empty one drops the file-URI exposure checks, and the
		// Uri.fromFile intents used further down depend on that.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		mContext = this;
		mApp = (App) getApplication();

		AppCompatImageButton btnBack = findViewById(R.id.btnBack);
		if (btnBack != null) {
			// Both buttons are optional: layouts without them simply get no handler.
			btnBack.setOnClickListener(view -> activityFinish());
		}

		AppCompatImageButton btnPdf = findViewById(R.id.btnPdf);
		if (btnPdf != null) {
			btnPdf.setOnClickListener(view -> new DownloadPdfTask()
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
		}
		initView();
	}

	public void setFullScreen() {
		Window window = getWindow();
		if (window != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Transparent status bar
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(Color.TRANSPARENT);
			}
			window.getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		}

	}

	/**
	 * Integer and Long, Float or Double messages are printed as numbers and are not looked up as
	 * resources, unlike in the toast and dialog helpers. Any other message type leaves the text
	 * unchanged.
	 */
	public void setTextOnView(Object oView, Object oMsg) {
		if (oView != null && oMsg != null) {
			View view = oView instanceof Integer ? findViewById((int) oView) : (View) oView;
			String msg = null;
			if (oMsg instanceof Integer) {
				msg = String.valueOf((int) oMsg);
			} else if (oMsg instanceof Long) {
				msg = String.valueOf((long) oMsg);
			} else if (oMsg instanceof Float) {
				msg = String.valueOf((float) oMsg);
			} else if (oMsg instanceof Double) {
				msg = String.valueOf((double) oMsg);
			} else if (oMsg instanceof String) {
				msg = (String) oMsg;
			}
			if (view != null && msg != null) {
				((TextView) view).setText(msg);
			}
		}
	}

	/**
	 * Returns "" when the id is not found or the view is not a TextView.
	 */
	public String getTextFromView(Object oView) {
		View view = oView instanceof Integer ? findViewById((int) oView) : (View) oView;
		if (view == null || !(view instanceof TextView)) return "";
		return ((TextView) view).getText().toString();
	}

	public void showKeyboard(Object view) {
		EditText editText = view instanceof Integer ? (EditText) findViewById((int) view) : (EditText) view;
		try {
			editText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			// Puts the cursor after the existing text.
			editText.setSelection(editText.getText().toString().length());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void hideKeyboard() {
		try {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Uses the window token of the content root, so the keyboard is hidden whichever view
			// has focus.
			View view = findViewById(android.R.id.content);
			if (view == null) {
				view = new View(this);
			}
			if (inputManager != null) {
				inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setShakeAnimation(Object object) {
		View targetView = null;
		if (object instanceof Integer) {
			targetView = findViewById((int) object);
		} else if (object instanceof View) {
			targetView = (View) object;
		}

		if (targetView != null) {
			// Focuses the view inside its parent first, then shakes it for 200 ms, repeated twice,
			// and opens the keyboard when it is an input field.
			targetView.getParent().requestChildFocus(targetView, targetView);
			YoYo.with(Techniques.Shake)
					.duration(200)
					.repeat(2)
					.playOn(targetView);
			if (targetView instanceof EditText) {
				showKeyboard(targetView);
			}
		}
	}

	public void showToast(Object msg, Object... args) {
		try {
			Toast.makeText(BaseActivity.this, parseStringFromObject(msg, args), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showSnackBar(Object msg, Object... args) {
		try {
			String text = parseStringFromObject(msg, args);
			// Needs a view with id layoutRoot in the current layout; if there isn't one, the
			// failure is caught and only logged.
			Snackbar.make(findViewById(R.id.layoutRoot), text, Snackbar.LENGTH_LONG).show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showAlertDialog(Object message, Object... args) {
		try {
			String tempMessage = parseStringFromObject(message, args);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(tempMessage);
			builder.setPositiveButton("OK", null);
			builder.setCancelable(true);
			builder.show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showConfirmDialog(Object msg, DialogInterface.OnClickListener listener, Object... args) {
		try {
			String text = parseStringFromObject(msg, args);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(text);
			builder.setPositiveButton("Yes", listener);
			builder.setNegativeButton("No", null);
			builder.setCancelable(false);
			builder.show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showProgressDialog(String... labels) {
		// Only one HUD exists at a time: a second call while it is showing is ignored, and only
		// the first label is used.
		if (mKProgressHUD != null && mKProgressHUD.isShowing()) return;
		try {
			hideKeyboard();
			mKProgressHUD = KProgressHUD.create(this, KProgressHUD.Style.SPIN_INDETERMINATE)
					.setDimAmount(0.5f)
					.setBackgroundColor(ContextCompat.getColor(this, R.color.progress_color));

			if (labels.length > 0) {
				mKProgressHUD.setLabel(labels[0]);
			}
			// The HUD cannot be dismissed by the user, so every caller must hide it with
			// hideProgressDialog.
			mKProgressHUD.setCancellable(false);
			mKProgressHUD.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void hideProgressDialog() {
		try {
			if (mKProgressHUD != null && mKProgressHUD.isShowing()) {
				mKProgressHUD.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void gotoMainActivity() {
		// The current screen is closed before MainActivity is opened.
		finish();
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

	/**
	 * A null argument keeps the value already in Global and closes the current screen, so the
	 * target opens for the previously selected person. The document and group variants below work
	 * the same way.
	 */
	public void gotoDocumentActivity(PersonInfo personInfo) {
		if (personInfo != null) {
			Global.personInfo = personInfo;
		} else {
			finish();
		}
		Intent intent = new Intent(this, DocumentActivity.class);
		startActivity(intent);
	}

	public void gotoGroupActivity(DocumentInfo documentInfo) {
		if (documentInfo != null) {
			Global.documentInfo = documentInfo;
		} else {
			finish();
		}
		Intent intent = new Intent(this, GroupActivity.class);
		startActivity(intent);
	}

	public void gotoItemActivity(GroupInfo groupInfo) {
		if (groupInfo != null) {
			Global.groupInfo = groupInfo;
		} else {
			finish();
		}
		Intent intent = new Intent(this, ItemActivity.class);
		startActivity(intent);
	}

	public void gotoMultiChoiceActivity(int position) {
		Intent intent = new Intent(this, MultiChoiceActivity.class);
		intent.putExtra(Constants.EXTRA_POSITION, position);
		startActivity(intent);
	}

	public void gotoPhotoViewerActivity(String imagePath) {
		// Names that do not start with "/" are resolved under the upload directory; for example
		// "a.jpg" becomes UPLOAD_DIR + "a.jpg".
		if (!imagePath.startsWith("/")) {
			imagePath = String.format(Locale.ENGLISH, "%s%s", Constants.UPLOAD_DIR, imagePath);
		}
		Intent intent = new Intent(this, PhotoViewerActivity.class);
		intent.putExtra(Constants.EXTRA_NAME, imagePath);
		startActivity(intent);
	}

	public void openAudioVideoIntent(String mediaPath, boolean isVideo) {
		if (!mediaPath.startsWith("/")) {
			mediaPath = String.format(Locale.ENGLISH, "%s%s", Constants.UPLOAD_DIR, mediaPath);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(mediaPath)), isVideo ? "video/*" : "audio/*");
		startActivity(intent);
	}

	public void showImage(ImageView imageView, String imagePath) {
		if (TextUtils.isEmpty(imagePath)) return;
		// Relative names are resolved under the current account's download folder; for example,
		// with account "acc", "x.png" becomes DOWNLOAD_DIR + "acc/x.png".
		if (!imagePath.startsWith("/")) {
			SettingsInfo settingsInfo = PaperUtils.getSettingsInfo();
			imagePath = String.format(Locale.ENGLISH, "%s%s/%s", Constants.DOWNLOAD_DIR, settingsInfo.account, imagePath);
		}
		CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
		circularProgressDrawable.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
		circularProgressDrawable.setStrokeWidth(8f);
		circularProgressDrawable.setCenterRadius(40f);
		circularProgressDrawable.start();

		// With no disk cache and a signature taken from the current time, every call loads the
		// file again, so an image rewritten at the same path is never shown stale.
		RequestOptions requestOptions = new RequestOptions()
				.error(R.drawable.ic_default_image)
				.placeholder(circularProgressDrawable)
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.signature(new ObjectKey(System.currentTimeMillis()));

		GlideApp.with(this)
				.setDefaultRequestOptions(requestOptions)
				.load(imagePath)
				.transition(DrawableTransitionOptions.withCrossFade())
				.into(imageView);
	}

	/**
	 * Only one listener is kept, and each call replaces the previous one.
	 */
	public void setMyRequestPermissionsResultListener(MyRequestPermissionsResultListener listener) {
		mRequestPermissionsResultListener = listener;
	}

	public void setMyActivityResultListener(MyActivityResultListener listener) {
		mActivityResultListener = listener;
	}

	@Override
	public void onBackPressed() {
		activityFinish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when every
		// request was granted; for example, [0, -1] sums to -1 and counts as refused. The length
		// check stops an empty result from counting as granted.
		int sum = 0;
		boolean permissionGranted = false;
		for (int i : grantResults) {
			sum = sum + i;
		}
		if (grantResults.length > 0 && sum == PackageManager.PERMISSION_GRANTED) {
			permissionGranted = true;
		} else {
			showToast("Permission is not allowed.");
		}
		if (mRequestPermissionsResultListener != null) {
			mRequestPermissionsResultListener.onMyRequestPermissionsResult(requestCode, permissionGranted);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (mActivityResultListener != null) {
			mActivityResultListener.onMyActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * A String is used as a format pattern, and an Integer is treated as a string resource id and
	 * then formatted. Any other type, or a formatting failure, yields "".
	 */
	private String parseStringFromObject(Object obj, Object... objects) {
		String strResult = "";
		try {
			if (obj instanceof String) {
				strResult = String.format((String) obj, objects);
			} else if (obj instanceof Integer) {
				strResult = String.format(getString((int) obj), objects);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strResult;
	}

	public abstract void activityFinish();

	public abstract void initView();

	/**
	 * The constructor runs on the caller's thread and edits the given DocumentInfo in place before
	 * the background work starts.
	 */
	public class PreviewTask extends AsyncTask<Void, Void, String> {

		private DocumentInfo documentInfo;

		PreviewTask(DocumentInfo documentInfo) {
			Location location = Utils.getMyLocation(mContext);
			// A latitudestop or longitudestop field that holds "True" is replaced with the current
			// coordinate, or with "NULL" when no location is known. The same applies to every item
			// in every group.
			if (documentInfo.latitudestop.equalsIgnoreCase("True")) {
				documentInfo.latitudestop = location == null ? "NULL" : String.valueOf(location.getLatitude());
			}
			if (documentInfo.longitudestop.equalsIgnoreCase("True")) {
				documentInfo.longitudestop = location == null ? "NULL" : String.valueOf(location.getLongitude());
			}
			SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_HH_MM_SS, Locale.ENGLISH);
			// Records the stop time with the app's DATE_HH_MM_SS pattern.
			documentInfo.timestop = sdf.format(new Date());

			for (GroupInfo groupInfo : documentInfo.group) {
				for (ItemInfo itemInfo : groupInfo.item) {
					if (itemInfo.latitudestop.equalsIgnoreCase("True")) {
						itemInfo.latitudestop = location == null ? "NULL" : String.valueOf(location.getLatitude());
					}
					if (itemInfo.longitudestop.equalsIgnoreCase("True")) {
						itemInfo.longitudestop = location == null ? "NULL" : String.valueOf(location.getLongitude());
					}
				}
			}
			this.documentInfo = documentInfo;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// Any exception turns into a null path, which onPostExecute reports as an
				// unexpected error.
				return DocumentUtils.previewPdf(documentInfo);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			hideProgressDialog();
			if (s == null) {
				showToast(Constants.UNEXPECTED_ERROR);
			} else {
				Intent intent = new Intent(mContext, PdfViewerActivity.class);
				// Passes the generated file path to the viewer screen.
				intent.putExtra(Constants.EXTRA_PDF_PATH, s);
				startActivity(intent);
			}
		}
	}

	private class DownloadPdfTask extends AsyncTask<Void, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog("Downloading...");
		}

		@Override
		protected String doInBackground(Void... params) {
			// Downloads the PDF of the person currently stored in Global.
			return FtpUtils.downloadPdfFromFtp(Global.personInfo.id);
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			hideProgressDialog();
			// A result starting with "/" is taken as a local file path; any other result is shown
			// to the user as a message.
			if (s.startsWith("/")) {
				runOnUiThread(() -> openPdfFile(s));
			} else {
				showSnackBar(s);
			}
		}
	}

	private void openPdfFile(String pdfFileName) {
		File file = new File(pdfFileName);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/pdf");
		startActivity(intent);
	}

}
