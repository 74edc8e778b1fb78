/*
 * Lets the user draw a signature for one item, over a picture when the item has one, and writes
 * the drawn area to the file path given to the constructor. initView fills the title and signer
 * name and sets up the pen, sliders, colour swatches and edit buttons. It also shows a
 * no-signature checkbox when the item defines one. Save runs SaveTask, which either records that
 * no signature was chosen or renders the drawing layout to a bitmap and writes it. On success it
 * sets the public mSuccess flag and dismisses, so callers can read mSuccess once the dialog
 * closes.
 */
package com.norrotor.dialogs;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotor.R;
import com.norrotor.activities.BaseActivity;
import com.norrotor.global.Global;
import com.norrotor.global.MediaUtils;
import com.norrotor.global.PaperUtils;
import com.norrotor.global.UiUtils;
import com.norrotor.structures.ItemInfo;
import com.divyanshu.draw.widget.DrawView;
import com.rey.material.widget.Slider;

import java.util.ArrayList;
import java.util.List;

public class DrawingDialog extends Dialog {
    private BaseActivity mActivity;
    /**
     * This class sets it true only after a save succeeds; closing or cancelling any other way
     * leaves it false.
     */
    public boolean mSuccess = false;
    private DrawView mDrawView;
    private ItemInfo mItemInfo;
    /**
     * Target file for the rendered bitmap; nothing is written to it when the no-signature box is
     * checked.
     */
    private String mResultPath;
    private CheckBox mChkNoSignature;

    public DrawingDialog(BaseActivity activity, ItemInfo info, String path) {
        super(activity);
        mActivity = activity;
        mItemInfo = info;
        mResultPath = path;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        setContentView(R.layout.dialog_drawing);
        this.setCancelable(true);

        initView();
    }

    private void initView() {
        // A background image is shown only for PICTURE items that name a file.
        if(mItemInfo.itemtype.equalsIgnoreCase("PICTURE") && !TextUtils.isEmpty(mItemInfo.itemfilename)) {
            mActivity.showImage(findViewById(R.id.imgBackground), mItemInfo.itemfilename);
        }

        mActivity.setTextOnView(findViewById(R.id.txtItemName), mItemInfo.itemtext);

        String signer = "";
        // Only the two signer keywords below yield a name; any other value leaves the name line
        // empty.
        if(mItemInfo.signername.equalsIgnoreCase("PersonName"))
            signer = Global.personInfo.name;
        else if(mItemInfo.signername.equalsIgnoreCase("EmployeeName"))
            signer = PaperUtils.getEmployeeName();
        mActivity.setTextOnView(findViewById(R.id.txtPersonName), signer);

        mChkNoSignature = findViewById(R.id.chkNoSignature);

        mDrawView = findViewById(R.id.drawView);
        // These starting pen values match the slider positions and the first colour swatch set up
        // below, so the controls show the current pen.
        mDrawView.setStrokeWidth(20);
        mDrawView.setAlpha(100);
        mDrawView.setColor(ContextCompat.getColor(mActivity, R.color.color_picker02));

        // A non-empty nosignature value becomes the checkbox label, and only then does this code
        // show the box and react to it.
        if(!mItemInfo.nosignature.equalsIgnoreCase("")) {
            mChkNoSignature.setText(mItemInfo.nosignature);
            mChkNoSignature.setVisibility(View.VISIBLE);
            // The saved checked state is restored before the listener is attached, so drawing has
            // to be disabled here directly because the listener would not fire.
            if(mItemInfo.isNoSignActive) {
                mChkNoSignature.setChecked(true);
                setDrawingEnabled(false);
            }
            mChkNoSignature.setOnCheckedChangeListener((compoundButton, b) -> {
                setDrawingEnabled(!b);
            });
        }

        Slider sliderStroke = findViewById(R.id.sliderStroke);
        sliderStroke.setValueRange(1, 100, true);
        sliderStroke.setValue(20, false);
        // Only drags by the user change the pen, so the programmatic setValue above leaves it
        // untouched.
        sliderStroke.setOnPositionChangeListener((slider, fromUser, oldPos, newPos, oldValue, newValue) -> {
            if(fromUser) mDrawView.setStrokeWidth(newValue);
        });

        Slider sliderAlpha = findViewById(R.id.sliderAlpha);
        sliderAlpha.setValueRange(0, 100, true);
        sliderAlpha.setValue(100, false);
        sliderAlpha.setOnPositionChangeListener((slider, fromUser, oldPos, newPos, oldValue, newValue) -> {
            if(fromUser) mDrawView.setAlpha(newValue);
        });

        // The colour swatches scroll horizontally in a single row.
        RecyclerView recyclerView = UiUtils.setupRecyclerView(findViewById(R.id.recyclerView));
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(new ColorPickerAdapter());

        findViewById(R.id.btnClear).setOnClickListener(view -> mDrawView.clearCanvas());
        findViewById(R.id.btnUndo).setOnClickListener(view -> mDrawView.undo());
        findViewById(R.id.btnRedo).setOnClickListener(view -> mDrawView.redo());

        // Saving runs as an AsyncTask on the thread pool executor, with a progress dialog shown
        // from onPreExecute until onPostExecute.
        findViewById(R.id.btnSave).setOnClickListener(view -> new SaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
    }

    /**
     * Invisible rather than gone keeps the space of the drawing area and swatch row, so the layout
     * does not shift when the checkbox toggles.
     */
    private void setDrawingEnabled(boolean enable) {
        mDrawView.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.btnClear).setEnabled(enable);
        findViewById(R.id.btnUndo).setEnabled(enable);
        findViewById(R.id.btnRedo).setEnabled(enable);
        findViewById(R.id.sliderStroke).setEnabled(enable);
        findViewById(R.id.sliderAlpha).setEnabled(enable);
        findViewById(R.id.recyclerView).setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    private class SaveTask extends AsyncTask<Void, Boolean, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mActivity.showProgressDialog("Saving...");
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // With no-signature checked, the choice is stored on the item and success is reported
            // without writing a file; a later save with the box unchecked clears the flag.
            if(mChkNoSignature.isChecked()) {
                mItemInfo.isNoSignActive = true;
                return true;
            }
            mItemInfo.isNoSignActive = false;

            // The layoutDraw container is captured as it appears, and whether writing that bitmap
            // to mResultPath succeeds decides the result.
            Bitmap bitmap = MediaUtils.getBitmapFromView(findViewById(R.id.layoutDraw));
            return MediaUtils.saveBitmapToFile(bitmap, mResultPath);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            mActivity.hideProgressDialog();
            // A failed write leaves the dialog open, so the user can try again.
            if(result) {
                mSuccess = true;
                dismiss();
            } else {
                mActivity.showToast("Failed to save signature.");
            }
        }
    }

    /**
     * Swatch colour resource ids in display order; the first matches the pen's starting colour and
     * color_picker01 is placed last.
     */
    private class ColorPickerAdapter extends RecyclerView.Adapter<ColorPickerAdapter.MyViewHolder> {
        private List<Integer> list = new ArrayList<>();

        ColorPickerAdapter() {
            list.add(R.color.color_picker02);
            list.add(R.color.color_picker03);
            list.add(R.color.color_picker04);
            list.add(R.color.color_picker05);
            list.add(R.color.color_picker06);
            list.add(R.color.color_picker07);
            list.add(R.color.color_picker08);
            list.add(R.color.color_picker09);
            list.add(R.color.color_picker10);
            list.add(R.color.color_picker11);
            list.add(R.color.color_picker12);
            list.add(R.color.color_picker13);
            list.add(R.color.color_picker14);
            list.add(R.color.color_picker15);
            list.add(R.color.color_picker16);
            list.add(R.color.color_picker17);
            list.add(R.color.color_picker18);
            list.add(R.color.color_picker19);
            list.add(R.color.color_picker20);
            list.add(R.color.color_picker21);
            list.add(R.color.color_picker22);
            list.add(R.color.color_picker23);
            list.add(R.color.color_picker24);
            list.add(R.color.color_picker25);
            list.add(R.color.color_picker26);
            list.add(R.color.color_picker27);
            list.add(R.color.color_picker01);
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_color_picker, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // The resource id is resolved to a colour at bind time, and tapping the swatch sets
            // that colour on the pen.
            int color = ContextCompat.getColor(mActivity, list.get(position));
            holder.viewColor.setBackgroundColor(color);
            holder.viewColor.setOnClickListener(view -> mDrawView.setColor(color));
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            View viewColor;

            MyViewHolder(@NonNull View itemView) {
                super(itemView);
                viewColor = itemView.findViewById(R.id.viewColor);
            }
        }

    }
}
