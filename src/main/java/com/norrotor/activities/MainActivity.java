/*
 * Shows the main list of persons for the account and employee set in the settings, fetching that
 * data from an FTP server. initView picks the start path: on first run it stores default settings
 * and opens the settings screen; otherwise it shows the stored list or starts a download.
 * downloadFilesFromFTP checks the settings and runs DownloadTask. DownloadTask fetches docset.xml
 * and the employee's zip, parses the XML, unzips, and reads PERSONS.TXT and MESSAGES.TXT into
 * PaperUtils storage, which onPostExecute then loads into mPersonList. On later resumes
 * SyncPersonTask looks for syncpers.txt on the server and starts the same download if it is found,
 * with mRunOnResume keeping the two triggers apart.
 */
package com.norrotor.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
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
import com.norrotor.global.FtpUtils;
import com.norrotor.global.MediaUtils;
import com.norrotor.global.PaperUtils;
import com.norrotor.global.ParseXml;
import com.norrotor.global.UiUtils;
import com.norrotor.global.Utils;
import com.norrotor.listeners.MyActivityResultListener;
import com.norrotor.structures.PersonInfo;
import com.norrotor.structures.SettingsInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.net.ftp.FTPClient;

public class MainActivity extends BaseActivity implements MyActivityResultListener {
    /**
     * Window in milliseconds for the second back press that closes the app; see activityFinish.
     */
    private static final long BACK_PRESS_TIME_INTERVAL = 3000;

    /**
     * Read by MyAdapter at bind time, so assigning a new list and calling refreshList is enough to
     * redraw the screen.
     */
    private List<PersonInfo> mPersonList;
    private MyAdapter mAdapter;
    private long mPrevBackPressed = 0;
    private boolean mRunOnResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mPersonList = new ArrayList<>();
        mAdapter = new MyAdapter();

        commonInit();
    }

    @Override
    protected void onDestroy() {
        mApp.stopLocationUpdates();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume after creation is skipped, and so is the one after Settings returns
        // OK. Later resumes, such as returning from another screen, quietly check whether a new
        // sync is needed.
        if (mRunOnResume) {
            checkSyncPerson();
        } else {
            mRunOnResume = true;
        }
    }

    @Override
    public void initView() {
        // The message button is shown only when non-empty messages were stored by an earlier
        // download.
        findViewById(R.id.btnMessage).setVisibility(TextUtils.isEmpty(PaperUtils.getMessages()) ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnSetting).setOnClickListener(view -> gotoSettingsActivity());
        findViewById(R.id.btnMessage).setOnClickListener(view -> showAlertDialog(PaperUtils.getMessages()));
        findViewById(R.id.btnRefresh).setOnClickListener(v -> downloadFilesFromFTP());
        findViewById(R.id.btnLogout).setOnClickListener(view -> showConfirmDialog("Are you sure you want to logout now?",
                (dialog, which) -> doLogout()));

        RecyclerView recyclerView = UiUtils.setupRecyclerView(findViewById(R.id.recyclerView));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        setMyActivityResultListener(this);

        // Three start paths: a later run with data already stored shows it at once and checks for
        // a sync; a later run without a finished download fetches again; the first run opens
        // settings instead.
        if (PaperUtils.isNotFirstRun()) {
            if (PaperUtils.isDownloaded()) {
                mPersonList = PaperUtils.getPersonList();
                refreshList();
                checkSyncPerson();
            } else {
                downloadFilesFromFTP();
            }
        } else {
            // The first-run flag is set before settings are opened, so a user who leaves settings
            // without confirming does not see this branch again.
            PaperUtils.setIsNotFirstRun(true);
            initSettings();
            gotoSettingsActivity();
        }
    }

    private void refreshList() {
        mAdapter.notifyDataSetChanged();
    }

    private void initSettings() {
        // Defaults are written only when no settings are stored yet, so existing user settings are
        // never replaced here.
        SettingsInfo settingsInfo = PaperUtils.getSettingsInfo();
        if (settingsInfo == null) {
            settingsInfo = new SettingsInfo();
            settingsInfo.ftp_server_ip = "files.example";
            settingsInfo.ftp_user_name = "ftpuser";
            settingsInfo.ftp_user_password = "YOUR_FTP_PASSWORD";
            settingsInfo.ftp_folder_name = "ossrem";
            settingsInfo.account = "9999999999";
            settingsInfo.employee = "em123456";
            settingsInfo.employee_number = "123456";

            PaperUtils.setSettingsInfo(settingsInfo);
        }
    }

    private void gotoSettingsActivity() {
        // Request code REQUEST_FROM_SETTINGS must match the check in onMyActivityResult; a
        // RESULT_OK from the settings screen starts a fresh download.
        startActivityForResult(new Intent(this, SettingsActivity.class), Constants.REQUEST_FROM_SETTINGS);
    }

    private void downloadFilesFromFTP() {
        // The old download folder is removed before the connectivity and settings checks below, so
        // a refresh stopped by one of those checks still leaves that folder gone; the stored
        // person list is kept in PaperUtils apart from it.
        if (MediaUtils.isFileExist(Constants.DOWNLOAD_DIR)) {
            if (!MediaUtils.deleteDirectory(Constants.DOWNLOAD_DIR)) {
                showToast("Unable to delete old directory.");
                return;
            }
        }

        if (!Utils.isConnectingToInternet(this)) {
            showSnackBar(Constants.NO_INTERNET);
            return;
        }

        SettingsInfo settingsInfo = PaperUtils.getSettingsInfo();
        if (settingsInfo == null) {
            showSnackBar("Invalid settings.");
            return;
        }

        // The account must be all digits and exactly 10 characters: "9999999999" passes, while
        // "999999999" (nine digits) or "99999999AB" fails.
        if (!Utils.isNumeric(settingsInfo.account) || settingsInfo.account.length() != 10) {
            showAlertDialog("Invalid account info.\nPlease check the settings.");
            return;
        }

        // The check is case-sensitive, so "em123456" passes and "EM123456" fails.
        if (!settingsInfo.employee.startsWith("em")) {
            showAlertDialog("Employee # must be with 'em' prefix.\nPlease check the settings.");
            return;
        }

        if (TextUtils.isEmpty(settingsInfo.employee_number)) {
            showAlertDialog("Invalid employee info.\nPlease check the settings.");
            return;
        }

        // Stored messages are cleared only on this path; a download started by SyncPersonTask
        // keeps the old ones unless a new MESSAGES.TXT replaces them.
        PaperUtils.setMessages("");

        // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks rather than
        // waiting in the default serial queue.
        new DownloadTask(settingsInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The same checks as downloadFilesFromFTP, but each failure returns silently, because this
     * runs unasked on resume and should not interrupt the user.
     */
    private void checkSyncPerson() {
        if (!Utils.isConnectingToInternet(this))
            return;

        SettingsInfo settingsInfo = PaperUtils.getSettingsInfo();
        if (settingsInfo == null)
            return;

        if (!Utils.isNumeric(settingsInfo.account) || settingsInfo.account.length() != 10)
            return;

        if (!settingsInfo.employee.startsWith("em"))
            return;

        if (TextUtils.isEmpty(settingsInfo.employee_number))
            return;

        new SyncPersonTask(settingsInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("StaticFieldLeak")
    private class SyncPersonTask extends AsyncTask<Void, Void, String> {
        private SettingsInfo settingsInfo;

        SyncPersonTask(SettingsInfo si) {
            settingsInfo = si;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            FTPClient ftpClient = null;

            try {
                ftpClient = FtpUtils.connectToFtp();
                if (ftpClient == null)
                    return "Failed to connect to FTP server.\nPlease check the FTP settings.";

                // With the default settings this becomes
                // "/ossrem/9999999999/em123456/syncpers.txt".
                String srcPath = String.format(Locale.ENGLISH, "/%s/%s/%s/%s", settingsInfo.ftp_folder_name,
                        settingsInfo.account, settingsInfo.employee, "syncpers.txt");
                String destPath = String.format(Locale.ENGLISH, "%s%s/%s", Constants.DOWNLOAD_DIR, settingsInfo.account,
                        "syncpers.txt");
                if (!FtpUtils.downloadFileFromFtp(ftpClient, srcPath, destPath)) {
                    return "syncpers.txt does not exist.";
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (ftpClient != null) {
                    try {
                        ftpClient.logout();
                        ftpClient.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // An empty result means the file was fetched and starts a full DownloadTask; any error
            // text ends the check quietly, without a snackbar.
            if (TextUtils.isEmpty(s))
                new DownloadTask(settingsInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class DownloadTask extends AsyncTask<Void, Void, String> {
        private SettingsInfo settingsInfo;

        DownloadTask(SettingsInfo si) {
            settingsInfo = si;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog stays up until onPostExecute, which hides it on both success and failure.
            showProgressDialog("Downloading...");
        }

        @Override
        protected String doInBackground(Void... params) {
            FTPClient ftpClient = null;

            try {
                ftpClient = FtpUtils.connectToFtp();
                if (ftpClient == null)
                    return "Failed to connect to FTP server.\nPlease check the FTP settings.";

                // docset.xml is looked for first in the employee folder, e.g.
                // "/ossrem/9999999999/em123456/docset.xml", and then in the account folder
                // "/ossrem/9999999999/docset.xml"; both go to the same local path.
                String srcPath = String.format(Locale.ENGLISH, "/%s/%s/%s/%s", settingsInfo.ftp_folder_name,
                        settingsInfo.account, settingsInfo.employee, "docset.xml");
                String destPath = String.format(Locale.ENGLISH, "%s%s/%s", Constants.DOWNLOAD_DIR, settingsInfo.account,
                        "docset.xml");
                if (!FtpUtils.downloadFileFromFtp(ftpClient, srcPath, destPath)) {
                    srcPath = String.format(Locale.ENGLISH, "/%s/%s/%s", settingsInfo.ftp_folder_name, settingsInfo.account,
                            "docset.xml");
                    if (!FtpUtils.downloadFileFromFtp(ftpClient, srcPath, destPath)) {
                        return "Failed to download the DOCSET.XML.";
                    }
                }

                // The zip is named after the employee number, e.g. "123456.zip", and is saved in
                // the local account/employee folder that unzipFile reads from.
                String zipName = settingsInfo.employee_number + ".zip";
                srcPath = String.format(Locale.ENGLISH, "/%s/%s/%s/%s", settingsInfo.ftp_folder_name,
                        settingsInfo.account, settingsInfo.employee, zipName);
                destPath = String.format(Locale.ENGLISH, "%s%s/%s/%s", Constants.DOWNLOAD_DIR, settingsInfo.account,
                        settingsInfo.employee, zipName);
                if (!FtpUtils.downloadFileFromFtp(ftpClient, srcPath, destPath))
                    return String.format(Locale.ENGLISH, "Not found the %s.zip", settingsInfo.employee_number);

            } catch (Exception e) {
                e.printStackTrace();
                return Constants.UNEXPECTED_ERROR;
            } finally {
                // The FTP session is logged out and disconnected before parsing starts, so it is
                // not held open during the slower local work.
                if (ftpClient != null) {
                    try {
                        ftpClient.logout();
                        ftpClient.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Parsing reads the local copy saved above; a failure stops the task before the zip is
            // touched.
            if (!ParseXml.parseDocSet(String.format(Locale.ENGLISH, "%s%s/docset.xml", Constants.DOWNLOAD_DIR, settingsInfo.account)))
                return "Failed to parse XML.";

            String personsFilePath = String.format(Locale.ENGLISH, "%s%s/%s/PERSONS.TXT", Constants.DOWNLOAD_DIR, settingsInfo.account, settingsInfo.employee);
            String messagesFilePath = String.format(Locale.ENGLISH, "%s%s/%s/MESSAGES.TXT", Constants.DOWNLOAD_DIR, settingsInfo.account, settingsInfo.employee);

            // Old copies are deleted first, so a zip without PERSONS.TXT or MESSAGES.TXT cannot
            // leave stale files for parseZip to read.
            MediaUtils.deleteFile(personsFilePath);
            MediaUtils.deleteFile(messagesFilePath);

            String strErr = unzipFile(settingsInfo);
            if (!TextUtils.isEmpty(strErr))
                return strErr;

            strErr = parseZip(personsFilePath, messagesFilePath);
            if (!TextUtils.isEmpty(strErr))
                return strErr;

            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            hideProgressDialog();

            if (TextUtils.isEmpty(s)) {
                // The messages read from MESSAGES.TXT are shown once right away and stay reachable
                // through the message button.
                String message = PaperUtils.getMessages();
                if (!TextUtils.isEmpty(message))
                    showAlertDialog(message);

                findViewById(R.id.btnMessage).setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);

                // Marking the download done makes the next start show the stored list instead of
                // downloading again.
                PaperUtils.setIsDownloaded(true);

                // The list on screen is replaced here, on the main thread, and not while parsing.
                mPersonList = PaperUtils.getPersonList();
                refreshList();
            } else {
                showSnackBar(s);
            }
        }
    }

    /**
     * Opens the employee zip, sets its password when it is encrypted, checks every entry's target
     * path, and extracts all entries into the local account/employee folder; it returns an empty
     * string on success or an error text.
     */
    private String unzipFile(SettingsInfo settingsInfo) {
        try {
            String zipPath = String.format(Locale.ENGLISH, "%s%s/%s/%s.zip",
                    Constants.DOWNLOAD_DIR, settingsInfo.account, settingsInfo.employee, settingsInfo.employee_number);
            ZipFile zipFile = new ZipFile(new File(zipPath));

            if (zipFile.isEncrypted()) {
                // The password is the account number itself, or its MD5 form from
                // Utils.getMd5Encrypt when the stored flag asks for it.
                if (PaperUtils.isNeedMd5Encrypt())
                    zipFile.setPassword(Utils.getMd5Encrypt(settingsInfo.account));
                else
                    zipFile.setPassword(settingsInfo.account);
            }

            String strPath = String.format(Locale.ENGLISH, "%s%s/%s",
                    Constants.DOWNLOAD_DIR, settingsInfo.account, settingsInfo.employee);
            // All headers are checked before anything is extracted, so one entry that resolves
            // outside the folder stops the whole extraction and nothing is written.
            for (Object header : zipFile.getFileHeaders()) {
                if (!isInsideFolder(strPath, ((FileHeader) header).getFileName()))
                    return "Error occurs while extracting the zip file.";
            }
            zipFile.extractAll(strPath);

        } catch (ZipException e) {
            e.printStackTrace();
            // A ZipException with code -1 is reported as a wrong password; any other ZipException
            // gives the general extraction message.
            if (e.getCode() == -1)
                return "Wrong unzip password.";

            return "Error occurs while extracting the zip file.";
        }

        return "";
    }

    /**
     * Compares canonical paths, so "." and ".." in the entry name are resolved first; for folder
     * ".../em123456" the entry "../x" resolves to ".../x" and is rejected, and adding the
     * separator keeps a sibling such as ".../em1234567" from matching by prefix.
     */
    private static boolean isInsideFolder(String folder, String entryName) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(folder, entryName).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so unzipFile refuses the archive.
            return false;
        }
    }

    /**
     * Reads the unzipped text files into storage: persons into PaperUtils.setPersonList, the
     * employee's own name into setEmployeeName, and messages into setMessages; it returns an empty
     * string or an error text.
     */
    private String parseZip(String personsFilePath, String messagesFilePath) {
        List<PersonInfo> personList = new ArrayList<>();

        if (MediaUtils.isFileExist(personsFilePath)) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(personsFilePath);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(inputStreamReader);

                String line;

                // Fixed-width lines: name in the first 30 characters, id after; the marker id holds the employee's own name.
                while (true) {
                    line = reader.readLine();
                    // Lines of 30 characters or fewer are skipped; for a longer line, e.g. "ALPHA"
                    // padded to 30 then " 12 34", the name keeps "ALPHA" with trailing spaces
                    // removed and the id becomes "1234" with every space removed.
                    if ((line != null) && (line.length() > 30)) {
                        PersonInfo personInfo = new PersonInfo();
                        personInfo.name = line.substring(0, 30).replaceAll("\\s+$", "");
                        personInfo.id = line.substring(30).replaceAll(" ", "");

                        if (personInfo.id.equalsIgnoreCase("xxxxxxxxxxxxxxx"))
                            PaperUtils.setEmployeeName(personInfo.name);
                        else
                            personList.add(personInfo);
                    }
                    // The null check comes after the length test, so the loop ends only once
                    // readLine reports end of file.
                    if (line == null)
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return "Error occurs while parsing PERSONS.TXT.";
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Runs even when PERSONS.TXT is missing, so the stored list then becomes empty instead of
        // keeping the previous one.
        PaperUtils.setPersonList(personList);

        if (MediaUtils.isFileExist(messagesFilePath)) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(messagesFilePath);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(inputStreamReader);

                String line;
                StringBuilder strMessage = new StringBuilder();
                while (true) {
                    line = reader.readLine();
                    // Only lines longer than 15 characters are kept, joined by single newlines
                    // with no trailing newline; if none qualify, an empty string is stored and the
                    // message button is hidden.
                    if ((line != null) && (line.length() > 15)) {
                        if (strMessage.length() > 0)
                            strMessage.append("\n");

                        strMessage.append(line);
                    }
                    if (line == null)
                        break;
                }

                PaperUtils.setMessages(strMessage.toString());
            } catch (Exception e) {
                e.printStackTrace();
                return "Error occurs while parsing MESSAGES.TXT.";
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return "";
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_person, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // The person is taken from the current mPersonList on every bind, and the click opens
            // DocumentActivity with that person.
            PersonInfo personInfo = mPersonList.get(position);

            setTextOnView(holder.txtName, personInfo.name);
            setTextOnView(holder.txtID, personInfo.id);

            holder.layoutHolder.setOnClickListener(view -> gotoDocumentActivity(personInfo));
        }

        @Override
        public int getItemCount() {
            return mPersonList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutHolder;
            TextView txtName;
            TextView txtID;

            MyViewHolder(final View itemView) {
                super(itemView);

                layoutHolder = itemView.findViewById(R.id.layoutHolder);
                txtName = itemView.findViewById(R.id.txtName);
                txtID = itemView.findViewById(R.id.txtID);
            }
        }
    }

    private void doLogout() {
        // finishAffinity closes this activity and every activity below it in the same task.
        finishAffinity();  //clear the activity stacks.
    }

    @Override
    public void activityFinish() {
        // mPrevBackPressed starts at 0, so the first press always shows the toast; a second press
        // within 3000 ms, e.g. 2500 ms later, closes the app, while one after 3500 ms shows the
        // toast again and restarts the window.
        if (System.currentTimeMillis() - mPrevBackPressed < BACK_PRESS_TIME_INTERVAL) {
            finishAffinity();
        } else {
            showToast("Press again to exit.");
            mPrevBackPressed = System.currentTimeMillis();
        }
    }

    @Override
    public void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as leaving settings with back, start no download.
        if (requestCode == Constants.REQUEST_FROM_SETTINGS) {
            if (resultCode == RESULT_OK) {
                // The download stands for the sync check of the resume that follows, so the two
                // don't run at once.
                mRunOnResume = false;
                downloadFilesFromFTP();
            }
        }
    }
}
