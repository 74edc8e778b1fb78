/*
 * Stand-in for the KProgressHUD progress dialog (com.kaopiz.kprogresshud), which is not served
 * here: only the members that the app calls. A dialog with a spinning progress bar and a label.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows a plain Dialog with a spinner and an optional white label, instead of the library's own
 * rounded progress view.
 */
public class KProgressHUD {
    /**
     * The library also has determinate pie, annular and bar styles.
     */
    public enum Style { SPIN_INDETERMINATE }

    private final Dialog mDialog;
    private final LinearLayout mLayout;
    private final TextView mLabel;

    private KProgressHUD(Context context) {
        mDialog = new Dialog(context, android.R.style.ThemeOverlay_Material_Dialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mLayout = new LinearLayout(context);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mLayout.setGravity(Gravity.CENTER);
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        mLayout.setPadding(padding, padding, padding, padding);
        mLayout.addView(new ProgressBar(context));
        mLabel = new TextView(context);
        mLabel.setTextColor(Color.WHITE);
        mLabel.setVisibility(TextView.GONE);
        mLayout.addView(mLabel);
        mDialog.setContentView(mLayout);
        if (mDialog.getWindow() != null) mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * The style is ignored, so every HUD gets the same spinner.
     */
    public static KProgressHUD create(Context context, Style style) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        if (mDialog.getWindow() != null) mDialog.getWindow().setDimAmount(dimAmount);
        return this;
    }

    public KProgressHUD setBackgroundColor(int color) {
        mLayout.setBackgroundColor(color);
        return this;
    }

    public KProgressHUD setLabel(String label) {
        mLabel.setText(label);
        mLabel.setVisibility(TextView.VISIBLE);
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        mDialog.setCancelable(cancellable);
        return this;
    }

    public KProgressHUD show() {
        mDialog.show();
        return this;
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
