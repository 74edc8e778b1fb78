/*
 * Shows the items of the current group held in Global.groupInfo as answer rows and keeps their
 * answers in the stored document. onResume fills the header texts and points the adapter at the
 * group's item list. Row presses go to the inherited onItemPressed, and refreshAnswer writes a
 * returned value into the row at the inherited mCurPosition. Leaving through a header link or
 * activityFinish is blocked by canGoBack while any required answer is empty. onPause stamps the
 * group's completion time when earned and saves the document through PaperUtils.
 */
package com.norrotor.activities;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.norrotor.structures.ItemInfo;
import com.rey.material.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

public class ItemActivity extends BaseItemActivity {

    /**
     * Starts empty and is replaced in refreshList by the group's own list, not a copy, so every
     * edit made here changes Global.groupInfo.item directly.
     */
    private List<ItemInfo> mItemList = new ArrayList<>();
    private MyAdapter mAdapter = new MyAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item);

        commonInit();
        initBaseItemActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setTextOnView(R.id.txtPersonName, Global.personInfo.name);
        setTextOnView(R.id.txtDocumentName, Global.documentInfo.documentname);
        setTextOnView(R.id.txtGroupTitle, Global.groupInfo.grouptitle);

        // Done on each resume, so the rows show the group's current answers after returning from
        // any screen that changed them.
        refreshList();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Example: with optional A answered, required B answered and required C empty, the loop
        // sets true at A, then sets false and stops at C, so nothing is stamped.
        boolean isDataEntered = false;
        for (ItemInfo item : mItemList) {
            if (!TextUtils.isEmpty(item.answer)) isDataEntered = true;
            // The first missing required answer leaves the group not completed, whatever follows
            if (item.itemrequired.equalsIgnoreCase("Y") && TextUtils.isEmpty(item.answer)) {
                isDataEntered = false;
                break;
            }
        }

        // completed_at is stamped when some answer is given and no required answer is missing.
        if (isDataEntered) {
            Global.groupInfo.completed_at = Utils.getCurrentDateTime();
        }

        // Saved on every pause under the person's id, even when completed_at was not stamped.
        PaperUtils.updateDocumentInfo(Global.personInfo.id, Global.documentInfo);
    }

    @Override
    public void initView() {
        // The header texts act as a path back: person and document jumps need canGoBack, and the
        // group title goes through activityFinish, which checks the same rule.
        findViewById(R.id.txtPersonName).setOnClickListener(view -> {
            if (canGoBack()) gotoMainActivity();
        });
        findViewById(R.id.txtDocumentName).setOnClickListener(view -> {
            if (canGoBack()) gotoDocumentActivity(null);
        });
        findViewById(R.id.txtGroupTitle).setOnClickListener(view -> activityFinish());

        // The preview runs off the main thread on the shared pool, using the document as it stands
        // when tapped.
        findViewById(R.id.btnPreview).setOnClickListener(view -> new PreviewTask(Global.documentInfo)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        RecyclerView recyclerView = UiUtils.setupRecyclerView(findViewById(R.id.recyclerView));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
    }

    private void refreshList() {
        // Shares the group's list by reference, and notifyDataSetChanged rebinds every row from
        // it.
        mItemList = Global.groupInfo.item;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Stops at the first item whose itemrequired is "Y" in any case and whose answer is empty,
     * toasting its text. Any other itemrequired value counts as optional, and an empty list
     * passes.
     */
    private boolean canGoBack() {
        for (ItemInfo item : mItemList) {
            if (item.itemrequired.equalsIgnoreCase("Y") && TextUtils.isEmpty(item.answer)) {
                showToast("Please enter the missing value for <%s>.", item.itemtext);
                return false;
            }
        }

        return true;
    }

    /**
     * Clears the answer and everything stamped alongside it, including any attached file name,
     * signature date, time, signer, no-signature choice and per-choice answers. The template's own
     * values for those fields come back.
     */
    private void deleteAnswer(int pos) {
        ItemInfo item = mItemList.get(pos);
        item.answer = "";
        item.itemfilename = "";
        item.docsigndate = "";
        item.docsigntime = "";
        item.signername = "";
        item.isNoSignActive = false;
        // Runs after the fields are blanked so that the template's values, not the blanks, are
        // what remain.
        restoreTemplateValues(item);

        // Each choice of a multiple-choice item keeps its own answer, so all of them are cleared
        // too.
        if (item.multichoice != null && !item.multichoice.choice.isEmpty()) {
            for (int choiceIndex = 0; choiceIndex < item.multichoice.choice.size(); choiceIndex++) {
                item.multichoice.choice.get(choiceIndex).answer = "";
            }
        }

        mItemList.set(pos, item);
        // Rebinding only this row hides its delete and attach buttons, since the answer is now
        // empty.
        mAdapter.notifyItemChanged(pos);
    }

    @Override
    public void refreshAnswer(String value) {
        // Ignores a value when the position is unset, such as -1, or lies outside the list.
        if (mCurPosition >= 0 && mCurPosition < mItemList.size()) {
            ItemInfo item = mItemList.get(mCurPosition);
            if (item.itemtype.equalsIgnoreCase("OCRTEXT")) {
                // An OCRTEXT value carries the read text and the image file name joined by
                // COMMON_SPLITTER. The first part becomes the answer and the second the file name.
                // A value that splits into one part leaves the item unchanged.
                String[] pair = value.split(COMMON_SPLITTER);
                if (pair.length > 1) {
                    item.answer = pair[0];
                    item.itemfilename = pair[1];
                }
            } else {
                item.answer = value;
                // Date, time and signer are stamped only once the document has a signed_at value,
                // and only for signature items.
                if (!TextUtils.isEmpty(Global.documentInfo.signed_at) &&
                        (item.itemtype.equalsIgnoreCase("SIGNATURE") || isSignature(item))) {
                    // signed_at has the form "<date> <time>": the date part goes through
                    // Utils.convertDateFormat and the time part is kept as is.
                    String[] sign = Global.documentInfo.signed_at.split(" ");
                    // Until stamped, docsigndate and docsigntime hold the flag "True". After
                    // stamping they hold the real values, so a later answer does not stamp them
                    // again.
                    if (item.docsigndate.equalsIgnoreCase("True") && sign.length > 0)
                        item.docsigndate = Utils.convertDateFormat(sign[0]);
                    if (item.docsigntime.equalsIgnoreCase("True") && sign.length > 1)
                        item.docsigntime = sign[1];
                    // "PersonName" and "EmployeeName" are placeholders replaced by the actual
                    // name. Any other signer value is left as it is.
                    if (item.signername.equalsIgnoreCase("PersonName")) {
                        item.signername = Global.personInfo.name;
                    } else if (item.signername.equalsIgnoreCase("EmployeeName")) {
                        item.signername = PaperUtils.getEmployeeName();
                    }
                }
            }
            mItemList.set(mCurPosition, item);
            mAdapter.notifyItemChanged(mCurPosition);
        }
    }

    @Override
    public void activityFinish() {
        if (canGoBack())
            finish();
    }

    /**
     * Binds each row of mItemList. Every colour, size, typeface, visibility and listener is set on
     * each bind, so a recycled row never keeps state from the item it showed before.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_item, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            final ItemInfo item = mItemList.get(position);
            setTextOnView(holder.txtName, item.itemtext);
            // An empty itemforeground gives black for both texts. Otherwise the one parsed colour
            // is used for name and answer alike.
            if (TextUtils.isEmpty(item.itemforeground)) {
                holder.txtName.setTextColor(Color.BLACK);
                holder.txtAnswer.setTextColor(Color.BLACK);
            } else {
                holder.txtName.setTextColor(Utils.parseColor(item.itemforeground));
                holder.txtAnswer.setTextColor(Utils.parseColor(item.itemforeground));
            }
            // The parsed number goes to setTextSize, which takes scaled pixels.
            if (!TextUtils.isEmpty(item.itemfontsize)) {
                holder.txtName.setTextSize(ParseUtils.parseIntFromString(item.itemfontsize));
                holder.txtAnswer.setTextSize(ParseUtils.parseIntFromString(item.itemfontsize));
            } else {
                // The sizes of row_item, for a recycled row that showed a sized item.
                holder.txtName.setTextSize(16);
                holder.txtAnswer.setTextSize(14);
            }
            // Bold marks a required item, using the same "Y" test as canGoBack.
            if (item.itemrequired.equalsIgnoreCase("Y"))
                holder.txtName.setTypeface(null, Typeface.BOLD);
            else
                holder.txtName.setTypeface(null, Typeface.NORMAL);

            // Items that are disabled or computed by a formula are greyed out. setEnabled(false)
            // also stops a click listener left on a recycled row from firing.
            if (item.is_disabled || !TextUtils.isEmpty(item.itemformula)) {
                holder.layoutHolder.setEnabled(false);
                holder.layoutHolder.setBackgroundColor(ContextCompat.getColor(mContext, R.color.gray_color));
            } else {
                holder.layoutHolder.setEnabled(true);
                if (TextUtils.isEmpty(item.itembackground))
                    holder.layoutHolder.setBackgroundColor(ContextCompat.getColor(mContext, R.color.main_bg_color));
                else
                    holder.layoutHolder.setBackgroundColor(Utils.parseColor(item.itembackground));
                // The position is captured at bind time and passed on with the item.
                holder.layoutHolder.setOnClickListener(view -> onItemPressed(item, position));
            }

            // Hidden first on every bind. Only the BOOLEAN branch below shows it again.
            holder.chkSelect.setVisibility(View.GONE);
            // BOOLEAN items never get a delete button, because their answer is set through the
            // checkbox.
            if (TextUtils.isEmpty(item.answer) || item.itemtype.equalsIgnoreCase("BOOLEAN")) {
                holder.btnDelete.setVisibility(View.GONE);
            } else {
                holder.btnDelete.setVisibility(View.VISIBLE);
                holder.btnDelete.setOnClickListener(view -> {
                    // The lock is checked against signed_at when tapped, not when bound, so
                    // signing after the row was drawn still blocks the delete.
                    if (item.lockaftersigned.equalsIgnoreCase("Y") &&
                            !TextUtils.isEmpty(Global.documentInfo.signed_at))
                        showToast("This is locked document, you can't delete.");
                    else
                        showConfirmDialog("Are you sure you want to delete this answer?", (dialogInterface, i) -> {
                            deleteAnswer(position);
                        });
                });
            }
            // A BOOLEAN item shows a checkbox ticked when the answer is "TRUE" in any case. Media,
            // signature and multiple-choice items hide the answer text. All other items show it as
            // plain text.
            if (item.itemtype.equalsIgnoreCase("BOOLEAN")) {
                holder.txtAnswer.setVisibility(View.GONE);
                holder.chkSelect.setVisibility(View.VISIBLE);
                holder.chkSelect.setChecked(item.answer.equalsIgnoreCase("TRUE"));
            } else if (item.itemtype.equalsIgnoreCase("PICTURE") || item.itemtype.equalsIgnoreCase("Signature") ||
                    item.itemtype.equalsIgnoreCase("SNAPSHOT") || item.itemtype.equalsIgnoreCase("VIDEORECORD") ||
                    item.itemtype.equalsIgnoreCase("VOICERECORD") || isSignature(item) ||
                    item.multichoice.choice.size() > 0) {
                holder.txtAnswer.setVisibility(View.GONE);
            } else {
                holder.chkSelect.setVisibility(View.GONE);
                holder.txtAnswer.setVisibility(View.VISIBLE);
                holder.txtAnswer.setText(item.answer);
            }
            // Answered media items get an attach button. Video and voice open a player on the
            // answer, OCRTEXT opens its image file, and pictures, snapshots and signatures open
            // the answer as a photo.
            if (!TextUtils.isEmpty(item.answer) && (item.itemtype.equalsIgnoreCase("PICTURE") ||
                    item.itemtype.equalsIgnoreCase("Signature") || item.itemtype.equalsIgnoreCase("SNAPSHOT") ||
                    item.itemtype.equalsIgnoreCase("VIDEORECORD") || item.itemtype.equalsIgnoreCase("VOICERECORD") ||
                    item.itemtype.equalsIgnoreCase("OCRTEXT") || isSignature(item))) {
                if (item.itemtype.equalsIgnoreCase("VIDEORECORD")) {
                    holder.btnAttach.setImageResource(R.drawable.ic_video);
                    holder.btnAttach.setOnClickListener(view -> openAudioVideoIntent(item.answer, true));
                } else if (item.itemtype.equalsIgnoreCase("VOICERECORD")) {
                    holder.btnAttach.setImageResource(R.drawable.ic_audio);
                    holder.btnAttach.setOnClickListener(view -> openAudioVideoIntent(item.answer, false));
                } else if (item.itemtype.equalsIgnoreCase("OCRTEXT")) {
                    holder.btnAttach.setImageResource(R.drawable.ic_id_card);
                    holder.btnAttach.setOnClickListener(view -> gotoPhotoViewerActivity(item.itemfilename));
                } else {
                    holder.btnAttach.setImageResource(R.drawable.ic_photo);
                    holder.btnAttach.setOnClickListener(view -> gotoPhotoViewerActivity(item.answer));
                }
                holder.btnAttach.setVisibility(View.VISIBLE);
            } else {
                holder.btnAttach.setVisibility(View.GONE);
            }

            // A long press opens the stored image file for any item that has one. A recycled row
            // drops the listener of the item it showed before.
            holder.layoutHolder.setOnLongClickListener(null);
            if (!TextUtils.isEmpty(item.itemfilename)) {
                holder.layoutHolder.setOnLongClickListener(view -> {
                    gotoPhotoViewerActivity(item.itemfilename);
                    return true;
                });
            }
        }

        @Override
        public int getItemCount() {
            return mItemList.size();
        }

        /**
         * Looks up the row's views once per inflated row, so binds reuse them.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutHolder;
            TextView txtName;
            TextView txtAnswer;
            CheckBox chkSelect;
            AppCompatImageButton btnAttach;
            AppCompatImageButton btnDelete;

            MyViewHolder(View view) {
                super(view);

                layoutHolder = view.findViewById(R.id.layoutHolder);
                txtName = view.findViewById(R.id.txtName);
                txtAnswer = view.findViewById(R.id.txtAnswer);
                chkSelect = view.findViewById(R.id.chkSelect);
                btnAttach = view.findViewById(R.id.btnAttach);
                btnDelete = view.findViewById(R.id.btnDelete);
            }
        }
    }
}
