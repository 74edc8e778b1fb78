/*
 * Lists documents by name in a dialog and reports the tapped row's position to an
 * OnSelectListener. onCreate styles the window and calls initView, which builds a vertical
 * RecyclerView with dividers over the list passed to the constructor. A click on a row closes the
 * dialog and passes that row's index into the list.
 */
package com.norrotor.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotor.R;
import com.norrotor.activities.BaseActivity;
import com.norrotor.global.UiUtils;
import com.norrotor.structures.DocumentInfo;

import java.util.List;

public class SelectDocumentDialog extends Dialog {
    private BaseActivity mActivity;
    /**
     * Used as passed in, so each reported position is an index into the caller's list; an empty
     * list shows no rows.
     */
    private List<DocumentInfo> mList;
    private OnSelectListener mListener;

    public SelectDocumentDialog(BaseActivity activity, List<DocumentInfo> list, OnSelectListener listener) {
        super(activity);
        mActivity = activity;
        mList = list;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar is removed before setContentView, as Android requires, and the transparent
        // window lets the layout draw its own background.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_2;
        }
        setContentView(R.layout.dialog_select_document);
        this.setCancelable(true);

        initView();
    }

    private void initView() {
        RecyclerView recyclerView = UiUtils.setupRecyclerView(findViewById(R.id.recyclerView));
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.addItemDecoration(new DividerItemDecoration(mActivity, LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(new MyAdapter());

        findViewById(R.id.btnClose).setOnClickListener(view -> dismiss());
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_select_document, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            DocumentInfo info = mList.get(position);

            holder.txtName.setText(info.documentname);
            // The dialog is dismissed both before and after the listener runs; the position passed
            // is the one this row was bound with.
            holder.layoutHolder.setOnClickListener(view -> {
                dismiss();
                if(mListener != null) mListener.onSelected(position);
                dismiss();
            });
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutHolder;
            TextView txtName;

            MyViewHolder(@NonNull View v) {
                super(v);
                layoutHolder = v.findViewById(R.id.layoutHolder);
                txtName = v.findViewById(R.id.txtName);
            }
        }

    }

    public interface OnSelectListener {
        /**
         * pos is an index into the list passed to the dialog's constructor.
         */
        void onSelected(int pos);
    }
}
