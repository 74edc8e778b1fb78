/*
 * Shows every choice of one item from the shared Global.groupInfo as a list, and lets the user
 * answer them. Boolean choices appear as checkboxes and the others as answer text. Tapping a row
 * passes the choice and its position to onChoicePressed; refreshAnswer later writes the answer
 * into the choice at mCurPosition and redraws only that row. On leaving, activityFinish refuses to
 * close a required item that has no answered choice. Otherwise it marks the item answered or not,
 * writes it back at its index, and stamps completed_at when the group holds only this one answered
 * item.
 */
package com.norrotor.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotor.R;
import com.norrotor.global.Constants;
import com.norrotor.global.Global;
import com.norrotor.global.UiUtils;
import com.norrotor.global.Utils;
import com.norrotor.structures.ChoiceInfo;
import com.norrotor.structures.ItemInfo;
import com.rey.material.widget.CheckBox;

public class MultiChoiceActivity extends BaseItemActivity {

    /**
     * The adapter reads mItemInfo directly on every bind, so changes made to its choices show up
     * after a notify call.
     */
    private MyAdapter mAdapter = new MyAdapter();

    /**
     * Starts as an empty placeholder; initView replaces it with the entry taken from
     * Global.groupInfo, and answers are then written into that object in place.
     */
    private ItemInfo mItemInfo = new ItemInfo();
    /**
     * Holds -1 until initView reads the index from the intent; activityFinish uses it to write the
     * item back.
     */
    private int mItemPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_choice);
        commonInit();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void initView() {
        RecyclerView recyclerView = UiUtils.setupRecyclerView(findViewById(R.id.recyclerView));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        mItemPosition = getIntent().getIntExtra(Constants.EXTRA_POSITION, -1);
        // Rejects indexes outside the item list: with 3 items, only 0 to 2 pass, and -1 (a missing
        // extra) or 3 close the screen.
        if(mItemPosition < 0 || mItemPosition >= Global.groupInfo.item.size()) {
            showToast("Invalid info");
            finish();
        } else {
            mItemInfo = Global.groupInfo.item.get(mItemPosition);
            refreshList();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void refreshList() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Only items whose itemrequired equals "Y", in any case, need at least one choice with a
     * non-empty answer. A required item whose answers are all empty, or which has no choices,
     * returns false.
     */
    private boolean canGoBack() {
        if(mItemInfo.itemrequired.equalsIgnoreCase("Y")) {
            boolean valid = false;
            for (ChoiceInfo choiceInfo : mItemInfo.multichoice.choice) {
                if (!TextUtils.isEmpty(choiceInfo.answer)) {
                    valid = true;
                    break;
                }
            }
            return valid;
        }
        return true;
    }

    @Override
    public void refreshAnswer(String answer) {
        // The index comes from mCurPosition in the base class; an answer for an index outside the
        // choice list is dropped without notice.
        if(mCurPosition >= 0 && mCurPosition < mItemInfo.multichoice.choice.size()) {
            mItemInfo.multichoice.choice.get(mCurPosition).answer = answer;
            mAdapter.notifyItemChanged(mCurPosition);
        }
    }

    @Override
    public void activityFinish() {
        if(canGoBack()) {
            // The item counts as answered only while some choice has an answer.
            mItemInfo.answer = "";
            for (ChoiceInfo choiceInfo : mItemInfo.multichoice.choice) {
                if (!TextUtils.isEmpty(choiceInfo.answer)) {
                    mItemInfo.answer = "Answered";
                    break;
                }
            }
            // Writes the item back at the index it was read from in initView.
            Global.groupInfo.item.set(mItemPosition, mItemInfo);
            // Only a group holding this single item gets completed_at here. A group of 2 items
            // never reaches the stamp through this screen, even when both are answered.
            if(!TextUtils.isEmpty(mItemInfo.answer) && mItemPosition == 0 && Global.groupInfo.item.size() == 1) {
                Global.groupInfo.completed_at = Utils.getCurrentDateTime();
            }
            finish();
        } else {
            showToast("Please select at least one item.");
        }
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item, parent, false);
            return new MyAdapter.MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyAdapter.MyViewHolder holder, int position) {
            // The position indexes the choice list directly; getItemCount returns that list's
            // size, so the two stay aligned.
            final ChoiceInfo choiceInfo = mItemInfo.multichoice.choice.get(position);
            holder.txtName.setText(choiceInfo.choicetext);
            // Each branch sets the visibility of both views because recycled holders keep whatever
            // state they had from the last row.
            holder.chkSelect.setVisibility(View.GONE);
            if(choiceInfo.choicetype.equalsIgnoreCase("BOOLEAN")) {
                holder.txtAnswer.setVisibility(View.GONE);
                holder.chkSelect.setVisibility(View.VISIBLE);
                // Checked only when the answer equals "TRUE" in any case; an empty or other answer
                // leaves the box unchecked.
                holder.chkSelect.setChecked(choiceInfo.answer.equalsIgnoreCase("TRUE"));
            } else {
                holder.chkSelect.setVisibility(View.GONE);
                holder.txtAnswer.setVisibility(View.VISIBLE);
                holder.txtAnswer.setText(choiceInfo.answer);
            }

            // The listener captures this choice and position at bind time; after a notify, the row
            // is rebound with fresh values.
            holder.layoutHolder.setOnClickListener(v -> onChoicePressed(choiceInfo, position));
        }

        @Override
        public int getItemCount() {
            return mItemInfo.multichoice.choice.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layoutHolder;
            TextView txtName, txtAnswer;
            CheckBox chkSelect;

            /**
             * Hides the row layout's attach and delete buttons, which leaves only the name plus a
             * checkbox or answer text.
             */
            MyViewHolder(View itemView) {
                super(itemView);
                layoutHolder = itemView.findViewById(R.id.layoutHolder);
                txtName = itemView.findViewById(R.id.txtName);
                txtAnswer = itemView.findViewById(R.id.txtAnswer);
                chkSelect = itemView.findViewById(R.id.chkSelect);

                View btnAttach = itemView.findViewById(R.id.btnAttach);
                btnAttach.setVisibility(View.GONE);

                View btnDelete = itemView.findViewById(R.id.btnDelete);
                btnDelete.setVisibility(View.GONE);
            }
        }
    }

}
