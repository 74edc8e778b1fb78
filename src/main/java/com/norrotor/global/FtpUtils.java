/*
 * Moves files between the device and an FTP server whose address, login and folder names come from
 * the stored settings, and records failures in a Firestore log collection. connectToFtp opens a
 * session that the caller owns and passes into the delete, download, upload and append helpers,
 * while downloadPdfFromFtp and downloadImagesFromFtp open and close their own sessions. Remote
 * paths take the form /folder/account[/employee], local copies go under Constants.DOWNLOAD_DIR,
 * and a canonical-path check keeps those built local paths inside that tree. Uploading a .zip is
 * checked by reading the file back and comparing sizes.
 */
package com.norrotor.global;

import android.os.Build;
import android.text.TextUtils;

import com.norrotor.BuildConfig;
import com.norrotor.structures.DocumentInfo;
import com.norrotor.structures.GroupInfo;
import com.norrotor.structures.ItemInfo;
import com.norrotor.structures.SettingsInfo;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpUtils {
    /**
     * Every connection in this class uses this port, since the settings carry no port of their
     * own.
     */
    private static final int FTP_DEFAULT_PORT = 21;

    /**
     * Returns a logged-in client, or null when settings are missing, the login is refused or any
     * step throws. Binary type and passive mode are set only when the login reply is a positive
     * completion, but the client is returned after any successful login. The caller must log out
     * and disconnect it.
     */
    public static FTPClient connectToFtp() {
        SettingsInfo settings = PaperUtils.getSettingsInfo();
        if (settings == null) return null;

        try {
            FTPClient client = new FTPClient();
            // Timeout is in milliseconds, so this is 60 seconds, twice the 30 seconds used by the
            // self-contained download methods.
            client.setDefaultTimeout(60000);
            client.connect(InetAddress.getByName(settings.ftp_server_ip), FTP_DEFAULT_PORT);
            boolean loggedIn = client.login(settings.ftp_user_name, settings.ftp_user_password);
            if (loggedIn) {
                if (FTPReply.isPositiveCompletion(client.getReplyCode())) {
                    client.setFileType(FTP.BINARY_FILE_TYPE);
                    client.enterLocalPassiveMode();
                }

                return client;
            }

        } catch (Exception e) {
            e.printStackTrace();
            addLog("connectToFtp - [%s]", e.getLocalizedMessage());
        }

        return null;
    }

    /**
     * Returns false both when the server refuses the delete and when an IOException occurs, but
     * only the exception is logged.
     */
    public static boolean deleteFileFromFTPServer(FTPClient client, String remoteFile) {
        boolean success = false;
        try {
            success = client.deleteFile(remoteFile);
        } catch (IOException e) {
            e.printStackTrace();
            addLog("deleteFileFromFTPServer - [%s] [%s]", remoteFile, e.getLocalizedMessage());
        }

        return success;
    }

    /**
     * Replaces localFile with the remote content and creates its parent directories first. After a
     * successful retrieve, a remote posted.txt is renamed to pending.txt and a remote syncpers.txt
     * is deleted, and the result then reports that follow-up step. For example, a posted.txt that
     * downloads fine but fails to rename returns false.
     */
    public static boolean downloadFileFromFtp(FTPClient client, String remoteFile, String localFile) {
        boolean success = false;
        OutputStream fout = null;

        try {
            MediaUtils.deleteFile(localFile);
            File outputFile = new File(localFile);
            MediaUtils.createDirectory(outputFile.getParent());

            fout = new BufferedOutputStream(new FileOutputStream(outputFile));
            client.setFileType(FTP.BINARY_FILE_TYPE);
            success = client.retrieveFile(remoteFile, fout);

            if (success) {
                // The leading slash means only a file named exactly posted.txt inside a directory
                // is renamed. The failure branch below, by contrast, matches any name that merely
                // ends in posted.txt.
                if (remoteFile.endsWith("/posted.txt")) {
                    success = client.rename(remoteFile, remoteFile.replace("/posted.txt", "/pending.txt"));
                } else if (remoteFile.endsWith("/syncpers.txt")) {
                    success = client.deleteFile(remoteFile);
                }
            } else {
                if (remoteFile.endsWith("posted.txt") || remoteFile.endsWith("syncpers.txt")) {
                    // Just ignore for these files.
                } else {
                    addLog("downloadFileFromFtp - [%s] [FALSE]", remoteFile);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            addLog("downloadFileFromFtp - [%s] [%s]", remoteFile, e.getLocalizedMessage());
        } finally {
            // Closing here flushes the buffered stream even after an exception. A close failure is
            // logged but leaves the result unchanged.
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    addLog("downloadFileFromFtp - [%s] [%s]", remoteFile, e.getLocalizedMessage());
                }
            }
        }

        return success;
    }

    /**
     * Returns the local path of personId.pdf under DOWNLOAD_DIR/account/employee, or a
     * human-readable error message, both as plain strings; missing settings return an empty
     * string. A file already present locally is returned without contacting the server, so a
     * cached copy is not refreshed.
     */
    public static String downloadPdfFromFtp(String personId) {
        SettingsInfo settings = PaperUtils.getSettingsInfo();
        if (settings == null) return "";

        String remoteDir = String.format(Locale.ENGLISH, "/%s/%s/%s", settings.ftp_folder_name, settings.account, settings.employee);
        String remoteFile = String.format(Locale.ENGLISH, "%s.pdf", personId);
        String localFile = String.format(Locale.ENGLISH, "%s%s/%s/%s", Constants.DOWNLOAD_DIR, settings.account, settings.employee, remoteFile);
        String localDir = String.format(Locale.ENGLISH, "%s%s/%s", Constants.DOWNLOAD_DIR, settings.account, settings.employee);
        // personId goes into the file name as given. With localDir ".../download/A/E" and personId
        // "../x", localFile resolves canonically to ".../download/A/x.pdf", which does not start
        // with ".../download/A/E/". The path is therefore rejected before anything is written.
        if (!isInsideDirectory(localDir, localFile)) return "Failed to download PDF file.";
        if (MediaUtils.isFileExist(localFile)) return localFile;

        MediaUtils.createDirectory(localDir);

        FTPClient client = null;
        OutputStream fout = null;
        try {
            client = new FTPClient();
            client.setDefaultTimeout(30000);
            client.connect(InetAddress.getByName(settings.ftp_server_ip), FTP_DEFAULT_PORT);
            boolean loggedIn = client.login(settings.ftp_user_name, settings.ftp_user_password);
            if (loggedIn) {
                if (FTPReply.isPositiveCompletion(client.getReplyCode())) {
                    client.setFileType(FTP.BINARY_FILE_TYPE);
                    client.enterLocalPassiveMode();
                }

                File outputFile = new File(localFile);
                fout = new BufferedOutputStream(new FileOutputStream(outputFile));
                client.setFileType(FTP.BINARY_FILE_TYPE);
                // The remote path is remoteDir + "/" + personId + ".pdf"; for folder docs, account
                // A, employee E and id 123 it is /docs/A/E/123.pdf.
                boolean success = client.retrieveFile(remoteDir + "/" + remoteFile, fout);
                if (!success) {
                    MediaUtils.deleteFile(localFile);
                    return "Failed to download PDF file.";
                }

            } else {
                addLog("downloadPdfFromFtp - [%s] [Failed to connect to FTP server.]", personId);
                return "Failed to connect to FTP server.";
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A transfer cut short leaves no partial file for the next call to return.
            MediaUtils.deleteFile(localFile);
            return Constants.UNEXPECTED_ERROR;
        } finally {
            // This runs after the early returns too, so the stream is closed and the session
            // logged out on every path that opened them.
            try {
                if (fout != null) fout.close();
                if (client != null) {
                    client.logout();
                    client.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return localFile;
    }

    /**
     * Fetches every non-empty itemfilename in every group of every document from /folder/account
     * into DOWNLOAD_DIR/account over one session, overwriting any local copy. A failed single
     * retrieve deletes that local file and moves on. An exception ends the whole loop, so the
     * remaining items are skipped, and nothing is returned either way.
     */
    public static void downloadImagesFromFtp(List<DocumentInfo> documentList) {
        SettingsInfo settings = PaperUtils.getSettingsInfo();
        if (settings == null) return;

        String remoteDir = String.format(Locale.ENGLISH, "/%s/%s", settings.ftp_folder_name, settings.account);

        FTPClient client = null;
        OutputStream fileStream = null;

        MediaUtils.createDirectory(Constants.DOWNLOAD_DIR);

        try {
            client = new FTPClient();
            client.setDefaultTimeout(30000);
            client.connect(InetAddress.getByName(settings.ftp_server_ip), FTP_DEFAULT_PORT);
            boolean loggedIn = client.login(settings.ftp_user_name, settings.ftp_user_password);
            if (loggedIn) {
                if (FTPReply.isPositiveCompletion(client.getReplyCode())) {
                    client.setFileType(FTP.BINARY_FILE_TYPE);
                    client.enterLocalPassiveMode();
                }

                for (DocumentInfo document : documentList) {
                    for (GroupInfo group : document.group) {
                        for (ItemInfo item : group.item) {
                            if (!TextUtils.isEmpty(item.itemfilename)) {
                                String localFile = String.format(Locale.ENGLISH, "%s%s/%s", Constants.DOWNLOAD_DIR, settings.account, item.itemfilename);
                                // itemfilename may contain subfolders, whose directories are
                                // created below, but a name that resolves outside the account
                                // folder is skipped.
                                if (!isInsideDirectory(Constants.DOWNLOAD_DIR + settings.account, localFile)) {
                                    continue;
                                }
                                // Deleting first, together with the delete on failure below, means
                                // a failed retrieve leaves no stale or partial copy.
                                MediaUtils.deleteFile(localFile);

                                File outputFile = new File(localFile);
                                MediaUtils.createDirectory(outputFile.getParent());
                                fileStream = new BufferedOutputStream(new FileOutputStream(outputFile));
                                client.setFileType(FTP.BINARY_FILE_TYPE);
                                boolean success = client.retrieveFile(remoteDir + "/" + item.itemfilename, fileStream);
                                if (!success) {
                                    MediaUtils.deleteFile(localFile);
                                }
                                // Each stream is closed inside the loop. The finally block closes
                                // fileStream again, which covers a stream left open by an
                                // exception mid-transfer.
                                fileStream.close();
                            }
                        }
                    }
                }

            } else {
                addLog("downloadImagesFromFtp - [Failed to connect to FTP server.]");
            }

        } catch (Exception e) {
            e.printStackTrace();
            addLog("downloadImagesFromFtp - [%s]", e.getLocalizedMessage());
        } finally {
            try {
                if (fileStream != null) fileStream.close();
                if (client != null) {
                    client.logout();
                    client.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
                addLog("downloadImagesFromFtp - [%s]", e.getLocalizedMessage());
            }
        }
    }

    /**
     * Returns an empty string on success and an error message otherwise, the reverse sense of the
     * boolean helpers. The caller's client must already be logged in. On success the local file is
     * deleted unless its name ends in posted.txt.
     */
    public static String uploadFileToFTPServer(FTPClient client, String localFile, String remoteFile) {
        if (TextUtils.isEmpty(localFile) || TextUtils.isEmpty(remoteFile) || !MediaUtils.isFileExist(localFile)) {
            return "Unexpected error occurs before upload file to FTP.";
        }

        String errMessage = "";
        try {
            boolean success;
            try (FileInputStream fin = new FileInputStream(new File(localFile))) {
                success = client.storeFile(remoteFile, fin);
            }

            // The message is set before the outcome is known and stays unless a success branch
            // below clears it, so a refused store returns this text.
            errMessage = "Error occurs while uploading file to FTP.";

            if (success) {
                // A .zip is checked by downloading it back as name_uploaded.zip beside the
                // original and comparing lengths. For example, 50,000 local bytes against 49,500
                // read back is a 500-byte difference and passes, while 48,500 fails. A read-back
                // of zero length always fails.
                if (localFile.endsWith(".zip")) {
                    String downloadFile = localFile.replace(".zip", "_uploaded.zip");

                    if (downloadFileFromFtp(client, remoteFile, downloadFile)) {
                        // Compare the real length of uploading file and the sent file.
                        long localLen = MediaUtils.getFileSize(localFile);
                        long remoteLen = MediaUtils.getFileSize(downloadFile);

                        long diff = Math.abs(localLen - remoteLen);
                        if (remoteLen > 0 && diff < 1000) { // allow 1k difference
                            errMessage = "";
                        }

                        MediaUtils.deleteFile(downloadFile);
                    }

                    // Any failed check, whether the read-back failed or the sizes differ, becomes
                    // the size message, and the local zip is kept.
                    if (!TextUtils.isEmpty(errMessage)) {
                        errMessage = Constants.INCORRECT_UPLOADED_FILE_SIZE;
                    }

                } else {
                    errMessage = ""; // Upload success.
                }

                if (TextUtils.isEmpty(errMessage)) {
                    if (!localFile.endsWith("posted.txt")) {
                        MediaUtils.deleteFile(localFile);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // An exception without a message falls back to UNEXPECTED_ERROR, so a failure never
            // returns an empty string.
            errMessage = TextUtils.isEmpty(e.getLocalizedMessage()) ? Constants.UNEXPECTED_ERROR : e.getLocalizedMessage();
        }

        if (!TextUtils.isEmpty(errMessage)) {
            addLog("uploadFileToFTPServer - [%s] [%s]", localFile, errMessage);
        }

        return errMessage;
    }

    /**
     * Appends the local file's bytes to the end of the remote file through the caller's session.
     * Unlike uploadFileToFTPServer it returns a boolean and never deletes the local file. Missing
     * arguments or a missing local file return false without logging.
     */
    public static boolean appendFileToFTPServer(FTPClient client, String localFile, String remoteFile) {
        if (TextUtils.isEmpty(localFile) || TextUtils.isEmpty(remoteFile) || !MediaUtils.isFileExist(localFile)) {
            return false;
        }

        try {
            boolean success;
            try (FileInputStream fin = new FileInputStream(new File(localFile))) {
                success = client.appendFile(remoteFile, fin);
            }

            if (!success) {
                addLog("appendFileToFTPServer - [%s] [FALSE]", localFile);
            }

            return success;

        } catch (Exception e) {
            e.printStackTrace();
            addLog("appendFileToFTPServer - [%s] [%s]", localFile, e.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Resolves both paths canonically, following .. segments and symbolic links, then requires the
     * target to start with the base plus a separator. This way a sibling such as /download/AB is
     * not inside /download/A, and the base itself does not count as inside. An IOException during
     * resolution answers false.
     */
    private static boolean isInsideDirectory(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Adds the formatted message as a new document in the Firestore log_info collection, together
     * with device, app and OS details, a timestamp and the FTP settings when present. The add
     * call's result is not awaited, so the caller does not wait on the write.
     */
    private static void addLog(String format, Object... args) {
        // Formats with the default locale, unlike the Locale.ENGLISH paths built above.
        String logMessage = String.format(format, args);

        Map<String, Object> logData = new HashMap<>();
        logData.put("device_id", PaperUtils.getDeviceId());
        logData.put("device_name", Utils.getDeviceName());
        logData.put("app_version", BuildConfig.VERSION_NAME);
        logData.put("os_version", Build.VERSION.RELEASE);
        logData.put("log_message", logMessage);
        logData.put("created_at", Timestamp.now());

        SettingsInfo settings = PaperUtils.getSettingsInfo();
        if (settings != null) {
            // FTP settings without the password.
            Map<String, Object> ftpInfo = new HashMap<>();
            ftpInfo.put("ftp_server_ip", settings.ftp_server_ip);
            ftpInfo.put("ftp_user_name", settings.ftp_user_name);
            ftpInfo.put("ftp_folder_name", settings.ftp_folder_name);
            ftpInfo.put("account", settings.account);
            ftpInfo.put("employee", settings.employee);
            logData.put("ftp_info", ftpInfo);
        }

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        firestore.collection("log_info").add(logData);
    }
}
