/*
 * Shows the groups of the current global document as a list and writes answers back into each
 * group's first item. Tapping a group with several items goes to the item screen. Tapping a
 * single-item group is handled here through onItemPressed, and the result comes back through
 * refreshAnswer. State is shared with other screens through Global.documentInfo, Global.personInfo
 * and Global.groupInfo. onPause saves the document, and back navigation is blocked until every
 * required group has a completion time. When the document's timer flag is "True", a handler loop
 * counts ticks and repaints the timer bar.
 */
package com.norrotor.activities;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotor.R;
import com.norrotor.global.Global;
import com.norrotor.global.PaperUtils;
import com.norrotor.global.ParseUtils;
import com.norrotor.global.UiUtils;
import com.norrotor.global.Utils;
import com.norrotor.structures.GroupInfo;
import com.norrotor.structures.ItemInfo;

import java.util.ArrayList;
import java.util.List;

public class GroupActivity extends BaseItemActivity {

    /**
     * Starts empty so the adapter and canGoBack work before onResume. After refreshList it is the
     * same list object as Global.documentInfo.group, so every edit here changes the document that
     * onPause saves.
     */
    private List<GroupInfo> mGroupList = new ArrayList<>();
    private MyAdapter mAdapter = new MyAdapter();

    /**
     * Stays null unless the document's timer is enabled; onDestroy checks for that.
     */
    private Handler mHandler = null;
    /**
     * Three states: null means no timer, so the bar is hidden and rows respond. True means
     * running. False means paused, and row taps are ignored.
     */
    private Boolean mIsTimerStarted = null;
    /**
     * Repaints first and then counts, so the shown value lags one tick. Each running tick adds 1
     * to startstopvalue, which at a 200 ms period is 5 per second or 300 per running minute.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            refreshTimer();
            if (mIsTimerStarted != null && mIsTimerStarted) {
                Global.documentInfo.startstopvalue += 1;
            }
            // Reposts whatever the timer state is, so the loop keeps going until onDestroy removes
            // it.
            mHandler.postDelayed(this, 200);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        commonInit();
        initBaseItemActivity();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the names and the list on every return, so changes made on other screens show
        // here.
        setTextOnView(R.id.txtPersonName, Global.personInfo.name);
        setTextOnView(R.id.txtDocumentName, Global.documentInfo.documentname);
        refreshList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stamps completed_at only when isDocumentCompleted agrees. The document is saved under
        // the person's id either way.
        if (isDocumentCompleted()) {
            Global.documentInfo.completed_at = Utils.getCurrentDateTime();
        }
        PaperUtils.updateDocumentInfo(Global.personInfo.id, Global.documentInfo);
    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting runnable so it no longer touches this activity's views.
        if (mHandler != null) {
            mHandler.removeCallbacks(timerRunnable);
        }
        super.onDestroy();
    }

    @Override
    public void initView() {
        // back to person
        findViewById(R.id.txtPersonName).setOnClickListener(view -> {
            if (canGoBack()) {
                gotoMainActivity();
            }
        });
        // back to document
        findViewById(R.id.txtDocumentName).setOnClickListener(view -> activityFinish());

        // preview document
        findViewById(R.id.btnPreview).setOnClickListener(view -> new PreviewTask(Global.documentInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));

        RecyclerView recyclerView = UiUtils.setupRecyclerView(findViewById(R.id.recyclerView));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        // A document with no uploaded_at starts running at once. An uploaded one waits for the
        // dialog, and until the user confirms, mIsTimerStarted stays null: the bar is hidden and
        // rows respond.
        if (Global.documentInfo.timer.equalsIgnoreCase("True")) {
            // Timer
            if (TextUtils.isEmpty(Global.documentInfo.uploaded_at)) {
                mIsTimerStarted = true;
            } else {
                showConfirmDialog("Continue with the Timer On?", (dialogInterface, i) -> mIsTimerStarted = true);
            }
            findViewById(R.id.txtTimerStart).setOnClickListener(view -> mIsTimerStarted = true);
            findViewById(R.id.txtTimerStop).setOnClickListener(view -> mIsTimerStarted = false);
            // Created on the main thread, this handler runs the runnable there, so it can change
            // views.
            mHandler = new Handler();
            mHandler.post(timerRunnable);
        }

    }

    /**
     * Assigns the reference rather than a copy, then rebinds every row.
     */
    private void refreshList() {
        mGroupList = Global.documentInfo.group;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns false at the first required group with an empty completed_at and shows a toast with
     * its title. Optional groups are skipped, and an empty list returns true.
     */
    private boolean canGoBack() {
        for (GroupInfo groupInfo : mGroupList) {
            if (groupInfo.grouprequired.equalsIgnoreCase("Y") && TextUtils.isEmpty(groupInfo.completed_at)) {
                showToast("Please complete the group for <%s>.", groupInfo.grouptitle);
                return false;
            }
        }
        return true;
    }

    /**
     * Used only from the delete button, which is shown only for single-item groups, so only item 0
     * is reset. restoreTemplateValues runs after the blanking, so any field it sets wins over the
     * empty strings.
     */
    private void deleteAnswer (int position) {

        // reset item
        ItemInfo itemInfo = mGroupList.get(position).item.get(0);
        itemInfo.answer = "";
        itemInfo.itemfilename = "";
        itemInfo.docsigndate = "";
        itemInfo.docsigntime = "";
        itemInfo.signername = "";
        itemInfo.isNoSignActive = false;
        restoreTemplateValues(itemInfo);

        if (itemInfo.multichoice != null && !itemInfo.multichoice.choice.isEmpty()) {
            for (int i = 0; i < itemInfo.multichoice.choice.size(); i++) {
                itemInfo.multichoice.choice.get(i).answer = "";
            }
        }
        mGroupList.get(position).item.set(0, itemInfo);

        // reset group
        mGroupList.get(position).completed_at = "";

        // position is the one captured when the row was bound.
        mAdapter.notifyItemChanged(position);
    }

    @Override
    public void refreshAnswer(String answer) {
        // Does nothing when mCurPosition is out of range or the group has no items.
        if (mCurPosition >= 0 && mCurPosition < mGroupList.size() && mGroupList.get(mCurPosition).item.size() > 0) {
            ItemInfo itemInfo = mGroupList.get(mCurPosition).item.get(0);
            if (itemInfo.itemtype.equalsIgnoreCase("OCRTEXT")) {
                // OCRTEXT answers arrive as "text<>filename". Without the separator nothing is
                // stored and completed_at is left unchanged.
                String[] pair = answer.split(COMMON_SPLITTER);
                // With three or more parts, only the first two are kept.
                if (pair.length > 1) {
                    itemInfo.answer = pair[0];
                    itemInfo.itemfilename = pair[1];
                    mGroupList.get(mCurPosition).completed_at = Utils.getCurrentDateTime();
                }
            } else {
                itemInfo.answer = answer;

                // An empty answer clears completed_at, so the group counts as open again for
                // canGoBack.
                mGroupList.get(mCurPosition).completed_at = TextUtils.isEmpty(answer) ? "" : Utils.getCurrentDateTime();

                // sign updated
                if (!TextUtils.isEmpty(Global.documentInfo.signed_at) && (itemInfo.itemtype.equalsIgnoreCase("SIGNATURE")
                || isSignature(itemInfo))) {
                    // For a signed_at of the form "D T", sign[0] is D, which is passed through
                    // convertDateFormat, and sign[1] is T. Without a space, only the date part is
                    // filled in.
                    String[] sign = Global.documentInfo.signed_at.split(" ");
                    if (itemInfo.docsigndate.equalsIgnoreCase("True") && sign.length > 0) {
                        itemInfo.docsigndate = Utils.convertDateFormat(sign[0]);
                    }
                    if (itemInfo.docsigntime.equalsIgnoreCase("True") && sign.length > 1) {
                        itemInfo.docsigntime = sign[1];
                    }
                    if (itemInfo.signername.equalsIgnoreCase("PersonName")) {
                        itemInfo.signername = Global.personInfo.name;
                    } else if (itemInfo.signername.equalsIgnoreCase("EmployeeName")) {
                        itemInfo.signername = PaperUtils.getEmployeeName();
                    }
                }
            }
            mGroupList.get(mCurPosition).item.set(0, itemInfo);
            mAdapter.notifyItemChanged(mCurPosition);
        }
    }

    /**
     * A null state hides the bar. Otherwise the colour shows the state, and only the button that
     * would change the state is enabled and white.
     */
    private void refreshTimer() {
        if (mIsTimerStarted == null) {
            findViewById(R.id.layoutTimer).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layoutTimer).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutTimer).setBackgroundColor(ContextCompat.getColor(this, mIsTimerStarted ? R.color.timer_started_color : R.color.timer_stopped_color));
            findViewById(R.id.txtTimerStart).setEnabled(!mIsTimerStarted);
            findViewById(R.id.txtTimerStop).setEnabled(mIsTimerStarted);
            ((TextView) findViewById(R.id.txtTimerStart)).setTextColor(ContextCompat.getColor(this, mIsTimerStarted ? R.color.gray_color : R.color.white_color));
            ((TextView) findViewById(R.id.txtTimerStop)).setTextColor(ContextCompat.getColor(this, mIsTimerStarted ? R.color.white_color : R.color.gray_color));
            // Converts the tick count in startstopvalue into display text.
            setTextOnView(R.id.txtElapsedTime, Utils.parseElapsedTime(Global.documentInfo.startstopvalue));
        }
    }

    @Override
    public void activityFinish() {
        if (canGoBack()) {
            finish();
        }
    }

    /**
     * One row per group, read from mGroupList at bind time.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @Override
        public MyAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_group, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            GroupInfo groupInfo = mGroupList.get(position);
            setTextOnView(holder.txtName, groupInfo.grouptitle);
            // Each styling choice sets both branches, so a recycled row does not keep the previous
            // group's colour, size or weight.
            if (TextUtils.isEmpty(groupInfo.groupforeground)) {
                holder.txtName.setTextColor(Color.BLACK);
            } else {
                holder.txtName.setTextColor(Utils.parseColor(groupInfo.groupforeground));
            }
            if (!TextUtils.isEmpty(groupInfo.groupfontsize)) {
                // The number parsed from the group's font size string is applied in scaled pixels.
                holder.txtName.setTextSize(ParseUtils.parseIntFromString(groupInfo.groupfontsize));
            } else {
                // The size of row_group, for a recycled row that showed a sized group.
                holder.txtName.setTextSize(16);
            }
            if (groupInfo.grouprequired.equalsIgnoreCase("Y")) {
                holder.txtName.setTypeface(null, Typeface.BOLD);
            } else {
                holder.txtName.setTypeface(null, Typeface.NORMAL);
            }

            // Both indicators are hidden first and then shown only when they apply, because rows
            // are recycled.
            holder.btnDelete.setVisibility(View.GONE);
            holder.imgCompleted.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(groupInfo.completed_at)) {
                // completed
                if (groupInfo.item.size() > 1) {
                    // multi-item
                    holder.imgCompleted.setVisibility(View.VISIBLE);
                } else if (!groupInfo.item.get(0).itemtype.equalsIgnoreCase("BOOLEAN")) {
                    // single item
                    holder.btnDelete.setVisibility(View.VISIBLE);
                    holder.btnDelete.setOnClickListener(view -> {
                        // The lock is checked at click time. Deleting is refused only when the
                        // item has lockaftersigned "Y" and the document has signed_at set.
                        if (groupInfo.item.get(0).lockaftersigned.equalsIgnoreCase("Y") && !TextUtils.isEmpty(Global.documentInfo.signed_at)) {
                            showToast("This is locked document, you can't delete.");
                        } else {
                            showConfirmDialog("Are you sure you want to delete this answer?", (dialogInterface, i) -> deleteAnswer(position));
                        }
                    });
                }
            }

            holder.layoutHolder.setOnClickListener(view -> {
                // Taps are ignored only while the timer is paused (false).
                if (mIsTimerStarted == null || mIsTimerStarted) {
                    if (groupInfo.item.size() > 1) {
                        gotoItemActivity(groupInfo);
                    } else {
                        // Global.groupInfo is set before onItemPressed, so the single item's
                        // screen sees its group.
                        Global.groupInfo = groupInfo;
                        onItemPressed(groupInfo.item.get(0), position);
                    }
                }
            });

            // Resets the attach button and the long-press handler, so a recycled row keeps neither
            // from its previous group.
            holder.btnAttach.setVisibility(View.GONE);
            holder.layoutHolder.setOnLongClickListener(null);
            if (groupInfo.item.size() == 1) {
               ItemInfo itemInfo = groupInfo.item.get(0);
               // The comparison ignores case, so "Signature" also matches "SIGNATURE". A
               // media-type item gets an attach button only once it has an answer.
               if (!TextUtils.isEmpty(itemInfo.answer)
                       && (itemInfo.itemtype.equalsIgnoreCase("PICTURE")
                               || itemInfo.itemtype.equalsIgnoreCase("Signature")
                               || itemInfo.itemtype.equalsIgnoreCase("SNAPSHOT")
                               || itemInfo.itemtype.equalsIgnoreCase("VIDEORECORD")
                               || itemInfo.itemtype.equalsIgnoreCase("VOICERECORD")
                               || itemInfo.itemtype.equalsIgnoreCase("OCRTEXT")
                               || isSignature(itemInfo)
               )) {
                   // show attachment button
                   if (itemInfo.itemtype.equalsIgnoreCase("VIDEORECORD")) {
                       holder.btnAttach.setImageResource(R.drawable.ic_video);
                       holder.btnAttach.setOnClickListener(v -> openAudioVideoIntent(itemInfo.answer, true));
                   } else if (itemInfo.itemtype.equalsIgnoreCase("VOICERECORD")) {
                       holder.btnAttach.setImageResource(R.drawable.ic_audio);
                       holder.btnAttach.setOnClickListener(v -> openAudioVideoIntent(itemInfo.answer, false));
                   } else if (itemInfo.itemtype.equalsIgnoreCase("OCRTEXT")) {
                       holder.btnAttach.setImageResource(R.drawable.ic_id_card);
                       // For OCRTEXT, answer holds the recognised text, so the viewer opens
                       // itemfilename instead.
                       holder.btnAttach.setOnClickListener(v -> gotoPhotoViewerActivity(itemInfo.itemfilename));
                   } else {
                       holder.btnAttach.setImageResource(R.drawable.ic_photo);
                       holder.btnAttach.setOnClickListener(v -> gotoPhotoViewerActivity(itemInfo.answer));
                   }
                   // The listener is set even when isNoSignActive hides the button.
                   if (!itemInfo.isNoSignActive) holder.btnAttach.setVisibility(View.VISIBLE);
               } else {
                   // hide attachment button
                   holder.btnAttach.setVisibility(View.GONE);
               }

                // A long press opens itemfilename for any single-item type that has one, not only
                // the media types above.
                if (!TextUtils.isEmpty(itemInfo.itemfilename)) {
                    holder.layoutHolder.setOnLongClickListener(view -> {
                        gotoPhotoViewerActivity(itemInfo.itemfilename);
                        return true;
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            return mGroupList.size();
        }

        /**
         * Caches the row's views once, so binding does not look them up again.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layoutHolder;
            TextView txtName;
            AppCompatImageButton btnDelete;
            AppCompatImageButton btnAttach;
            ImageView imgCompleted;

            MyViewHolder(View itemView) {
                super(itemView);
                layoutHolder = itemView.findViewById(R.id.layoutHolder);
                txtName = itemView.findViewById(R.id.txtName);
                btnAttach = itemView.findViewById(R.id.btnAttach);
                btnDelete = itemView.findViewById(R.id.btnDelete);
                imgCompleted = itemView.findViewById(R.id.imgCompleted);
            }
        }
    }
}
