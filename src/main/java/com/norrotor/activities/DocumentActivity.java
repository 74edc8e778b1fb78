/*
 * Shows the documents stored for the current person and lets the user add, duplicate, delete and
 * upload them. Each change goes through PaperUtils storage and then refreshList, which reloads the
 * list, counts completed documents and sets which buttons show. Adding runs AddTask off the main
 * thread: it reads a default document code and default answers, then opens a picker whose choice
 * is stored and opened in the group screen. Uploading runs UploadTask, and a handler-driven
 * countdown hides the upload button until the next full minute after the last upload.
 */
package com.norrotor.activities;

import android.location.Location;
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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotor.R;
import com.norrotor.dialogs.SelectDocumentDialog;
import com.norrotor.global.Constants;
import com.norrotor.global.DocumentUtils;
import com.norrotor.global.FtpUtils;
import com.norrotor.global.Global;
import com.norrotor.global.PaperUtils;
import com.norrotor.global.ParseUtils;
import com.norrotor.global.ParseXml;
import com.norrotor.global.UiUtils;
import com.norrotor.global.Utils;
import com.norrotor.structures.ChoiceInfo;
import com.norrotor.structures.DefaultValueInfo;
import com.norrotor.structures.DocumentInfo;
import com.norrotor.structures.GroupInfo;
import com.norrotor.structures.ItemInfo;
import com.norrotor.structures.SettingsInfo;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.rey.material.widget.CheckBox;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.net.ftp.FTPClient;

/**
 * The screen's state lives in mDocumentList, which refreshList replaces, the adapter reads and the
 * checkbox listeners write into.
 */
public class DocumentActivity extends BaseActivity {
    /**
     * Replaced, not updated in place, on every refreshList, so a reference taken earlier may point
     * to an older list.
     */
    private List<DocumentInfo> mDocumentList = new ArrayList<>();
    private MyAdapter mAdapter = new MyAdapter();
    private Handler mHandler = new Handler();
    /**
     * Number of documents with a non-empty completed_at; it drives button visibility and whether
     * the countdown runs.
     */
    private int mCompletedCount = 0;

    //Wait upload
    private CircleProgressBar mProgressUpload;
    /**
     * Static, so it keeps its value across instances of this screen; -1 means no countdown is
     * running. The first countdown tick stores the remaining seconds here and uses them as the
     * progress bar maximum.
     */
    private static int mWaitSeconds = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document);

        commonInit();
    }

    /**
     * Reloads the list each time the screen returns, so edits made in the group screen show up. It
     * also starts the countdown check once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setTextOnView(R.id.txtPersonName, Global.personInfo.name);
        refreshList();
        mHandler.post(waitingUploadRunnable);
    }

    /**
     * Stops the countdown callbacks, which would otherwise keep reposting themselves every 200 ms
     * while the screen is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            mHandler.removeCallbacks(waitingUploadRunnable);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void initView() {
        mProgressUpload = findViewById(R.id.progressUpload);
        // Progress holds the whole seconds left, which are truncated, so the label adds one. At
        // 29.6 s left the progress is 29 and the label reads 30.
        mProgressUpload.setProgressFormatter(((progress, max) -> String.valueOf(progress + 1)));
        mProgressUpload.setVisibility(View.GONE);
        findViewById(R.id.btnDuplicate).setVisibility(View.GONE);
        findViewById(R.id.btnDelete).setVisibility(View.GONE);
        findViewById(R.id.layoutUpload).setVisibility(View.GONE);
        // Checked once when the views are set up, not on every refresh.
        findViewById(R.id.txtOutOfLimit).setVisibility(PaperUtils.isOutOfLimit() ? View.VISIBLE : View.GONE);
        // Builds copies from a fresh read of storage, not from mDocumentList, so checkbox
        // selections have no effect here. Every stored document is considered, and the copies are
        // appended to the stored list.
        findViewById(R.id.btnDuplicate).setOnClickListener(view -> {
            List<DocumentInfo> documentList = PaperUtils.getDocumentList(Global.personInfo.id);
            List<DocumentInfo> newList = new ArrayList<>();
            int maxId = PaperUtils.getMaxDocumentId(documentList);
            StringBuilder lockedDocuments = new StringBuilder();
            for (DocumentInfo info : documentList) {


                // When duplication is restricted, a signed document is not copied; only its name
                // is gathered for the message.
                if ((PaperUtils.getDuplication() && !TextUtils.isEmpty(info.signed_at))){
                    if (lockedDocuments.length() > 0) {
                        lockedDocuments.append("\n");
                    }
                    lockedDocuments.append(info.documentname);
                }else {
                    // Clear the signatures of the copy
                    for (GroupInfo groupInfo:info.group){
                        // A group counts as a signature group when its title or name contains the
                        // word, with the case matched exactly. Its completion mark is cleared
                        // along with its signature answers and files.
                        if ((groupInfo.grouptitle.contains("Signature") || groupInfo.groupname.contains("Signature"))) {
                            groupInfo.completed_at = "";
                            for(ItemInfo itemInfo:groupInfo.item){
                                // Only items of type SIGNATURE are cleared, compared without case;
                                // other answers in the same group carry over into the copy.
                                if (itemInfo.itemtype.equalsIgnoreCase("SIGNATURE")){
                                    itemInfo.answer = "";
                                    itemInfo.itemfilename = "";
                                }
                            }
                        }
                    }

                    // New ids continue after the highest stored id and the copies made so far.
                    // With ids up to 5 stored, the first copy gets id 6 and the second gets 7.
                    info.id = maxId + newList.size() + 1;
                    info.signed_at = "";
                    newList.add(info);
                }
            }
            // Copies are stored before the locked-document message, so the unlocked ones are kept
            // even when some were skipped.
            PaperUtils.addDocumentList(Global.personInfo.id, newList);
            refreshList();
            if (lockedDocuments.length() > 0) {
                String names = lockedDocuments.toString();
                // A newline appears only when two or more names were gathered, so it selects the
                // plural message.
                if (names.contains("\n")) {
                    showToast("The following documents are locked, you can't duplicate.\n%s", names);
                } else {
                    showToast("The following document is locked, you can't duplicate.\n%s", names);
                }
            }
        });
        findViewById(R.id.btnAdd).setOnClickListener(view -> {
            new AddTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
        // Collects ids rather than positions, because removing entries while walking the list
        // would shift the positions.
        findViewById(R.id.btnDelete).setOnClickListener(view -> {
            List<Integer> deleteList = new ArrayList<>();
            for (DocumentInfo info : mDocumentList) {
                if (info.is_checked) {
                    deleteList.add(info.id);
                }
            }
            if (deleteList.isEmpty()) {
                showToast("Please select the documents to delete.");
            } else {
                // Nothing is removed until the user confirms. For each id, the first entry with
                // that id is removed.
                showConfirmDialog("Are you sure you want to delete the document(s)?", (dialogInterface, i) -> {
                    for (int documentID : deleteList) {
                        for (int j = 0; j < mDocumentList.size(); j++) {
                            if (mDocumentList.get(j).id == documentID) {
                                mDocumentList.remove(j);
                                break;
                            }
                        }
                    }
                    // The whole remaining list is written back, in its current sorted order,
                    // replacing what was stored.
                    PaperUtils.setDocumentList(Global.personInfo.id, mDocumentList);
                    refreshList();
                });
            }
        });
        // Only checked rows are sent. Checkboxes appear only on completed rows, so only completed
        // documents can be checked.
        findViewById(R.id.btnUpload).setOnClickListener(view -> {
            List<DocumentInfo> uploadList = new ArrayList<>();
            for (DocumentInfo info : mDocumentList) {
                if (info.is_checked) {
                    uploadList.add(info);
                }
            }
            if (uploadList.isEmpty()) {
                showToast("Please select the documents to upload.");
            } else {
                new UploadTask(uploadList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // Tapping the person's name leaves this screen.
        findViewById(R.id.txtPersonName).setOnClickListener(view -> {
            activityFinish();
        });
        RecyclerView recyclerView = UiUtils.setupRecyclerView(findViewById(R.id.recyclerView));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

    }

    /**
     * Reads the person's documents again, counts the completed ones and queues the automatic
     * uploads, in one pass.
     */
    private void refreshList() {
        mDocumentList = PaperUtils.getDocumentList(Global.personInfo.id);
        mCompletedCount = 0;
        List<DocumentInfo> notUploadList = new ArrayList<>();
        for (DocumentInfo info : mDocumentList) {
            if (!TextUtils.isEmpty(info.completed_at)) {
                mCompletedCount++;
            }

            // Signed documents marked for upload after signing are uploaded automatically
            if (info.uploadaftersign.equalsIgnoreCase("True")) {
                // A document is queued only when uploadaftersign is "True" and it is completed and
                // signed but has no uploaded_at.
                if (!TextUtils.isEmpty(info.completed_at)) {
                    if (!TextUtils.isEmpty(info.signed_at)) {
                        if (TextUtils.isEmpty(info.uploaded_at)) {
                            notUploadList.add(info);
                        }
                    }
                }
            }
        }
        // Duplicate, delete and upload appear only when at least one document is completed.
        if (mCompletedCount > 0) {
            findViewById(R.id.btnDuplicate).setVisibility(View.VISIBLE);
            findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutUpload).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btnDuplicate).setVisibility(View.GONE);
            findViewById(R.id.btnDelete).setVisibility(View.GONE);
            findViewById(R.id.layoutUpload).setVisibility(View.GONE);
        }
        // Sorted after counting, so the adapter positions and the checkbox listeners follow the
        // sorted order.
        Collections.sort(mDocumentList, DocumentInfo.completedComparator);
        mAdapter.notifyDataSetChanged();

        // The automatic upload starts only when settings are stored. On success it calls
        // refreshList again, and that call queues only documents still lacking uploaded_at.
        if (notUploadList.size() > 0) {
            SettingsInfo settingsInfo = PaperUtils.getSettingsInfo();
            if (settingsInfo != null) {
                new UploadTask(notUploadList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        }

    }

    /**
     * A null list, which AddTask returns when no settings are stored, shows the same message as an
     * empty one.
     */
    private void showDocumentListDialog(List<DocumentInfo> documentList) {
        if (documentList == null || documentList.isEmpty()) {
            showSnackBar("No document to add.");
        } else {
            new SelectDocumentDialog(this, documentList, index -> {
                DocumentInfo selectedDocument = documentList.get(index);
                Location location = Utils.getMyLocation(DocumentActivity.this);
                // Coordinate fields set to "True" are requests to record a position; they are
                // replaced by the value, or by "NULL" when no location is known.
                if (selectedDocument.latitudestart.equalsIgnoreCase("True")) {
                    selectedDocument.latitudestart = location == null ? "NULL" : String.valueOf(location.getLatitude());
                }
                if (selectedDocument.longitudestart.equalsIgnoreCase("True")) {
                    selectedDocument.longitudestart = location == null ? "NULL" : String.valueOf(location.getLongitude());
                }
                // Records the start time in the Constants.DATE_HH_MM_SS format with an English
                // locale, so the digits do not depend on the device language.
                SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_HH_MM_SS, Locale.ENGLISH);
                selectedDocument.starttime = sdf.format(new Date());
                // The chosen document is stored under the person and the list is refreshed before
                // the group screen opens.
                PaperUtils.addDocumentInfo(Global.personInfo.id, selectedDocument);
                refreshList();
                gotoGroupActivity(selectedDocument);
            }).show();
        }
    }

    /**
     * Loads the templates on a worker thread and hands them to the picker on the main thread.
     */
    private class AddTask extends AsyncTask<Void, List<DocumentInfo>, List<DocumentInfo>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog("Adding...");
        }

        @Override
        protected List<DocumentInfo> doInBackground(Void... voids) {
            // With no settings stored there is nothing to offer, and onPostExecute shows the "No
            // document to add." message.
            SettingsInfo settingsInfo = PaperUtils.getSettingsInfo();
            if (settingsInfo == null) {
                return null;
            }
            FTPClient ftpClient = null;
            String defaultDocumentCode = "";
            try {
                // Any FTP failure is caught below and leaves the default code empty, so every
                // template is offered.
                ftpClient = FtpUtils.connectToFtp();
                if (ftpClient != null) {
                    // The remote file is folder/account/employee/<person id>.XML. It is saved
                    // under the download directory in a folder named after the account.
                    String ftpBaseDir = String.format(Locale.ENGLISH, "/%s/%s/%s", settingsInfo.ftp_folder_name, settingsInfo.account, settingsInfo.employee);
                    String fileName = Global.personInfo.id + ".XML";
                    String fullPath = String.format(Locale.ENGLISH, "%s%s/%s", Constants.DOWNLOAD_DIR, settingsInfo.account, fileName);
                    if (FtpUtils.downloadFileFromFtp(ftpClient, ftpBaseDir + "/" + fileName, fullPath)) {
                        defaultDocumentCode = ParseXml.parseDefaultValueList(fullPath, Global.personInfo.id);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Logout and disconnect run even after a failure, once a client exists; errors
                // while closing are only printed.
                if (ftpClient != null) {
                    try {
                        ftpClient.logout();
                        ftpClient.disconnect();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // Templates come from the list stored under an empty person id, which is a separate
            // list from the person's own documents.
            List<DocumentInfo> documentList = PaperUtils.getDocumentList("");
            List<DocumentInfo> availList = new ArrayList<>();
            for (DocumentInfo info : documentList) {
                // An empty code keeps every template; otherwise only templates whose code matches,
                // ignoring case, are kept.
                if (TextUtils.isEmpty(defaultDocumentCode) || info.documentcode.equalsIgnoreCase(defaultDocumentCode)) {
                    availList.add(info);
                }
            }
            // Defaults are applied only when the person has some. When they are, every item's
            // answer is overwritten, and items without a default become empty.
            List<DefaultValueInfo> defaultValueList = PaperUtils.getDefaultValueList(Global.personInfo.id);
            if (defaultValueList.size() > 0) {
                for (int i = 0; i < availList.size(); i++) {
                    DocumentInfo documentInfo = availList.get(i);
                    for (GroupInfo groupInfo : documentInfo.group) {
                        for (ItemInfo itemInfo : groupInfo.item) {
                            // Item-level defaults use an empty choice code. Multi and combo
                            // choices get their own per-choice answer.
                            itemInfo.answer = getDefaultValue(defaultValueList, itemInfo.itemcode, "");
                            // Looks each choice up by the item code plus its own choice code, so
                            // item "A" with choice "C1" matches only a default stored for A and
                            // C1.
                            for (ChoiceInfo choiceInfo : itemInfo.multichoice.choice) {
                                choiceInfo.answer = getDefaultValue(defaultValueList, itemInfo.itemcode, choiceInfo.choicecode);
                            }
                            for (ChoiceInfo choiceInfo : itemInfo.combochoice.choice) {
                                choiceInfo.answer = getDefaultValue(defaultValueList, itemInfo.itemcode, choiceInfo.choicecode);
                            }
                        }
                    }
                    availList.set(i, documentInfo);
                }
            }
            return availList;
        }

        /**
         * Returns the value of the first entry whose item code and choice code both match,
         * ignoring case, or an empty string when none matches.
         */
        private String getDefaultValue(List<DefaultValueInfo> defaultValueList, String itemCode, String choiceCode) {
            for (DefaultValueInfo defaultValueInfo : defaultValueList) {
                if (defaultValueInfo.itemcode.equalsIgnoreCase(itemCode) && defaultValueInfo.choicecode.equalsIgnoreCase(choiceCode)) {
                    return defaultValueInfo.defaultvalue;
                }
            }
            return "";
        }

        @Override
        protected void onPostExecute(List<DocumentInfo> documentList) {
            super.onPostExecute(documentList);
            hideProgressDialog();
            // Runs on the main thread, so the progress dialog is hidden before the picker shows.
            showDocumentListDialog(documentList);
        }
    }

    /**
     * Sends the given documents through DocumentUtils.doUpload. An empty result string means
     * success.
     */
    private class UploadTask extends AsyncTask<Void, Void, String> {
        private List<DocumentInfo> documentList;

        /**
         * Built on the main thread by its callers, so the location read and the stop-time fields
         * are set before the worker starts.
         */
        UploadTask(List<DocumentInfo> uploadList) {
            Location location = Utils.getMyLocation(mContext);
            // Without a location, the documents are sent unchanged, with no stop time or stop
            // coordinates filled in.
            if (location == null) {
                documentList = uploadList;
            } else {
                documentList = new ArrayList<>();
                for (DocumentInfo documentInfo : uploadList) {
                    // Stop coordinates are filled only where the field holds "True", at document
                    // level and at item level.
                    if (documentInfo.latitudestop.equalsIgnoreCase("True")) {
                        documentInfo.latitudestop = String.valueOf(location.getLatitude());
                    }
                    if (documentInfo.longitudestop.equalsIgnoreCase("True")) {
                        documentInfo.longitudestop = String.valueOf(location.getLongitude());
                    }
                    // Every document gets the same kind of stop time, taken when the task is
                    // built.
                    SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_HH_MM_SS, Locale.ENGLISH);
                    documentInfo.timestop = sdf.format(new Date());
                    for (GroupInfo groupInfo : documentInfo.group) {
                        for (ItemInfo itemInfo : groupInfo.item) {
                            if (itemInfo.latitudestop.equalsIgnoreCase("True")) {
                                itemInfo.latitudestop = String.valueOf(location.getLatitude());
                            }
                            if (itemInfo.longitudestop.equalsIgnoreCase("True")) {
                                itemInfo.longitudestop = String.valueOf(location.getLongitude());
                            }
                        }
                    }
                    documentList.add(documentInfo);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog("Uploading");
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Stays the error text when no settings are stored or the upload throws, so either
            // case reports a failure.
            String errMsg = "Unknown Error.";
            try {
                SettingsInfo settingsInfo = PaperUtils.getSettingsInfo();
                if (settingsInfo != null) {
                    errMsg = DocumentUtils.doUpload(documentList, settingsInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return errMsg;
        }

        @Override
        protected void onPostExecute(String failedReason) {
            super.onPostExecute(failedReason);
            hideProgressDialog();
            // On success the last upload time is saved and the countdown restarts from it, then
            // the list is reloaded.
            if (TextUtils.isEmpty(failedReason)) {
                PaperUtils.setLastUploadedTime();
                // Restarts the countdown. onResume and earlier posts may already have stopped it
                // once the previous wait ran out.
                mHandler.post(waitingUploadRunnable);
                showToast("Uploaded successfully.");
                refreshList();
            } else {
                showToast(failedReason);
            }
        }
    }


    @Override
    public void activityFinish() {
        finish();
    }

    // Shows a countdown instead of the upload button until the next full minute after the last upload
    private Runnable waitingUploadRunnable = new Runnable() {
        @Override
        public void run() {
            // With no completed documents the upload area is hidden anyway, so the countdown only
            // resets its maximum.
            if (mCompletedCount> 0){
                Calendar lastUploadedTime = PaperUtils.getLastUploadedTime();
                if (lastUploadedTime != null) {
                    // The wait ends at the start of the minute after the last upload. An upload at
                    // 10:15:20 unlocks at 10:16:00.
                    lastUploadedTime.add(Calendar.MINUTE, 1);
                    lastUploadedTime.set(Calendar.SECOND, 0);
                    Calendar now = Calendar.getInstance();
                    if (lastUploadedTime.after(now)) {
                        // Whole seconds, truncated: 29,600 ms left gives 29.
                        int secondsRemaining = (int) ((lastUploadedTime.getTimeInMillis() - now.getTimeInMillis()) / 1000);
                        // The maximum is set only on the first tick of a countdown, so the bar
                        // shrinks as the seconds drop.
                        if (mWaitSeconds < 0) {
                            mWaitSeconds = secondsRemaining;
                            mProgressUpload.setMax(secondsRemaining);
                        }
                        findViewById(R.id.btnUpload).setVisibility(View.GONE);
                        mProgressUpload.setVisibility(View.VISIBLE);
                        mProgressUpload.setProgress(secondsRemaining);
                        // Checks again in 200 ms until the wait is over, then stops reposting.
                        mHandler.postDelayed(this, 200);
                    } else {
                        // Resets so that the next countdown sets a new maximum.
                        mWaitSeconds = -1;
                        findViewById(R.id.btnUpload).setVisibility(View.VISIBLE);
                        mProgressUpload.setVisibility(View.GONE);
                    }
                }
            }else {
                // Also resets when no document is completed, so a later countdown starts with a
                // fresh maximum.
                mWaitSeconds = -1;
            }
        }
    };
    /**
     * Binds one row per document, in the sorted order of mDocumentList.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_document, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // Every view property is set in both branches below, because recycled rows keep the
            // values of their last document.
            DocumentInfo documentInfo = mDocumentList.get(position);
            setTextOnView(holder.txtName, documentInfo.documentname);
            String completedAt = getCompletedAt(documentInfo);
            if (TextUtils.isEmpty(completedAt)) {
                holder.txtCompletedAt.setVisibility(View.GONE);
            } else {
                holder.txtCompletedAt.setVisibility(View.VISIBLE);
                setTextOnView(holder.txtCompletedAt, completedAt);
            }
            // Documents that are not completed have no checkbox and use their own text color, or
            // black if they have none.
            if (TextUtils.isEmpty(documentInfo.completed_at)) {
                holder.chkSelect.setVisibility(View.GONE);
                if (TextUtils.isEmpty(documentInfo.documentforeground)) {
                    holder.txtName.setTextColor(ContextCompat.getColor(mContext, R.color.black_color));
                } else {
                    holder.txtName.setTextColor(Utils.parseColor(documentInfo.documentforeground));
                }
            } else {
                // Completed documents show red until they have been uploaded.
                holder.txtName.setTextColor(ContextCompat.getColor(mContext, TextUtils.isEmpty(documentInfo.uploaded_at) ? R.color.red_color : R.color.black_color));
                holder.chkSelect.setVisibility(View.VISIBLE);
                // The listener is removed before setChecked, so restoring the state does not write
                // into the previous document bound to this row.
                holder.chkSelect.setOnCheckedChangeListener(null);
                holder.chkSelect.setChecked(documentInfo.is_checked);
                holder.chkSelect.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    // The position captured when the row was bound is checked against the current
                    // list size before the flag is set.
                    if (position >= 0 && position < mDocumentList.size()) {
                        mDocumentList.get(position).is_checked = isChecked;
                    }
                });
                // The preview is reachable only from completed rows, because the icon is hidden on
                // the others.
                holder.imgCompleted.setOnClickListener(view -> {
                    new PreviewTask(documentInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                });

            }
            if (!TextUtils.isEmpty(documentInfo.documentfontsize)) {
                holder.txtName.setTextSize(ParseUtils.parseIntFromString(documentInfo.documentfontsize));
            } else {
                // The size and plain background of row_document, for a recycled row.
                holder.txtName.setTextSize(16);
            }

            if (!TextUtils.isEmpty(documentInfo.documentbackground)) {
                holder.layoutHolder.setBackgroundColor(Utils.parseColor(documentInfo.documentbackground));
            } else {
                holder.layoutHolder.setBackground(null);
            }
            // Each icon shows only when its matching timestamp is set.
            holder.imgUploaded.setVisibility(TextUtils.isEmpty(documentInfo.uploaded_at) ? View.GONE : View.VISIBLE);
            holder.imgSigned.setVisibility(TextUtils.isEmpty(documentInfo.signed_at) ? View.GONE : View.VISIBLE);
            holder.imgCompleted.setVisibility(TextUtils.isEmpty(documentInfo.completed_at) ? View.GONE : View.VISIBLE);
            holder.layoutDocument.setOnClickListener(view -> {
                gotoGroupActivity(documentInfo);
            });
        }

        @Override
        public int getItemCount() {
            return mDocumentList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutHolder;
            LinearLayout layoutDocument;
            CheckBox chkSelect;
            TextView txtName;
            TextView txtCompletedAt;
            ImageView imgUploaded;
            ImageView imgSigned;
            ImageView imgCompleted;

            MyViewHolder(View itemView) {
                super(itemView);
                chkSelect = itemView.findViewById(R.id.chkSelect);
                layoutHolder = itemView.findViewById(R.id.layoutHolder);
                layoutDocument = itemView.findViewById(R.id.layoutDocument);
                txtName = itemView.findViewById(R.id.txtName);
                txtCompletedAt = itemView.findViewById(R.id.txtCompletedAt);
                imgUploaded = itemView.findViewById(R.id.imgUploaded);
                imgSigned = itemView.findViewById(R.id.imgSigned);
                imgCompleted = itemView.findViewById(R.id.imgCompleted);
            }
        }
    }

    // Service date and time from the answers, or the completion time if either is missing
    private String getCompletedAt(DocumentInfo documentInfo) {
        String date = "";
        String time = "";
        for (GroupInfo groupInfo : documentInfo.group) {
            for (ItemInfo itemInfo : groupInfo.item) {
                // Every item in every group is scanned, and the last match wins.
                if (itemInfo.itemcode.equals("dservice")) {
                    date = itemInfo.answer;
                }
                if (itemInfo.itemcode.equals("intime")) {
                    time = itemInfo.answer;
                }
                // Whichever of intime and outtime comes later in group and item order becomes the
                // time.
                if (itemInfo.itemcode.equals("outtime")) {
                    time = itemInfo.answer;
                }
            }
        }
        // Both parts must be non-empty. A date answer D with time T gives "D T"; otherwise
        // completed_at is shown, which may be empty, and then the row hides the text.
        if (!TextUtils.isEmpty(date) && !TextUtils.isEmpty(time)) {
            return date + " " + time;
        } else {
            return documentInfo.completed_at;
        }
    }
}
