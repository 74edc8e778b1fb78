/*
 * Keeps app data between runs as values under fixed keys in Paper's default book, and every getter
 * supplies the value to use when its key was never written. Documents and default values are
 * stored per person, under a key prefix with the person's id appended. The daily numbering record
 * resets itself when it is first read on a new day and clears the out-of-limit flag at the same
 * time. isOutOfLimit reads through that reset, so a flag from an earlier day does not carry over.
 * Lists are read whole, changed in memory and written back whole, so a change is only saved when
 * the matching set method runs.
 */
package com.norrotor.global;

import android.location.Location;

import com.norrotor.structures.DefaultValueInfo;
import com.norrotor.structures.DocumentInfo;
import com.norrotor.structures.NumberingInfo;
import com.norrotor.structures.PersonInfo;
import com.norrotor.structures.SettingsInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import io.paperdb.Paper;

/**
 * Everything the app keeps between runs, stored with Paper. Lists and the numbering info are never
 * null; the password and the settings are null until they are set.
 */
public class PaperUtils {
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_SETTINGS = "settings";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_DOCUMENTS = "documents_";
    private static final String KEY_DEFAULT_VALUES = "default_values_";
    private static final String KEY_PERSONS = "persons";
    private static final String KEY_EMPLOYEE_NAME = "employee_name";
    private static final String KEY_MESSAGES = "messages";
    private static final String KEY_NEED_MD5_ENCRYPT = "need_md5_encrypt";
    private static final String KEY_PURGE_DAYS = "purge_days";
    private static final String KEY_PENDING_WAIT = "pending_wait";
    private static final String KEY_DUPLICATION = "duplication";
    private static final String KEY_NUMBERING = "numbering";
    private static final String KEY_OUT_OF_LIMIT = "out_of_limit";
    private static final String KEY_LAST_UPLOADED_TIME = "last_uploaded_time";
    private static final String KEY_MY_LOCATION = "my_location";
    private static final String KEY_DOWNLOADED = "downloaded";
    private static final String KEY_NOT_FIRST_RUN = "not_first_run";

    /**
     * Returns defaultValue when nothing is stored under key.
     */
    private static <T> T read(String key, T defaultValue) {
        return Paper.book().read(key, defaultValue);
    }

    private static void write(String key, Object value) {
        Paper.book().write(key, value);
    }

    /*---------------------------------------------------------------------------------------------
    //-------------------------------------Password and settings-----------------------------------
    //---------------------------------------------------------------------------------------------*/
    public static String getPassword() {
        return read(KEY_PASSWORD, null);
    }

    public static void setPassword(String password) {
        write(KEY_PASSWORD, password);
    }

    public static SettingsInfo getSettingsInfo() {
        return read(KEY_SETTINGS, null);
    }

    public static void setSettingsInfo(SettingsInfo settingsInfo) {
        write(KEY_SETTINGS, settingsInfo);
    }

    public static String getDeviceId() {
        return read(KEY_DEVICE_ID, "");
    }

    public static void setDeviceId(String deviceId) {
        write(KEY_DEVICE_ID, deviceId);
    }

    public static boolean isNotFirstRun() {
        return read(KEY_NOT_FIRST_RUN, false);
    }

    public static void setIsNotFirstRun(boolean notFirstRun) {
        write(KEY_NOT_FIRST_RUN, notFirstRun);
    }

    /*---------------------------------------------------------------------------------------------
    //----------------------------Documents: "" holds the templates, else a person's id------------
    //---------------------------------------------------------------------------------------------*/
    public static List<DocumentInfo> getDocumentList(String personId) {
        // With no stored list, a new empty list comes back, so a caller can add to it and save it
        // with setDocumentList.
        return read(KEY_DOCUMENTS + personId, new ArrayList<>());
    }

    public static void setDocumentList(String personId, List<DocumentInfo> documentList) {
        // Stores a fresh ArrayList holding the same elements, so the stored value is an ArrayList
        // whatever list type the caller passed.
        write(KEY_DOCUMENTS + personId, new ArrayList<>(documentList));
    }

    public static void addDocumentList(String personId, List<DocumentInfo> newList) {
        List<DocumentInfo> documentList = getDocumentList(personId);
        // New documents are appended after the stored ones and keep whatever ids they already
        // carry.
        documentList.addAll(newList);
        setDocumentList(personId, documentList);
    }

    /**
     * The document gets an id that no stored document of this person has, so later updates find it.
     */
    public static void addDocumentInfo(String personId, DocumentInfo documentInfo) {
        List<DocumentInfo> documentList = getDocumentList(personId);
        // Overwrites the caller's id. With stored ids 1, 2 and 5 the new document gets 6; with
        // none stored it gets 1. This keeps ids unique among the documents stored at that moment.
        documentInfo.id = getMaxDocumentId(documentList) + 1;
        documentList.add(documentInfo);
        setDocumentList(personId, documentList);
    }

    /** The highest id in the list, or 0 when it is empty; new documents are numbered after it. */
    public static int getMaxDocumentId(List<DocumentInfo> documentList) {
        int maxId = 0;
        for (DocumentInfo info : documentList) {
            // Because maxId starts at 0, ids of 0 or below do not change the result.
            maxId = Math.max(maxId, info.id);
        }
        return maxId;
    }

    public static void updateDocumentInfo(String personId, DocumentInfo documentInfo) {
        List<DocumentInfo> documentList = getDocumentList(personId);
        for (int i = 0; i < documentList.size(); i++) {
            // Matches by id only and replaces the first match. When no stored document has that
            // id, nothing is written.
            if (documentList.get(i).id == documentInfo.id) {
                documentList.set(i, documentInfo);
                setDocumentList(personId, documentList);
                return;
            }
        }
    }

    public static List<DefaultValueInfo> getDefaultValueList(String personId) {
        // Default values use the same per-person key scheme as documents.
        return read(KEY_DEFAULT_VALUES + personId, new ArrayList<>());
    }

    public static void setDefaultValueList(String personId, List<DefaultValueInfo> defaultValueList) {
        write(KEY_DEFAULT_VALUES + personId, new ArrayList<>(defaultValueList));
    }

    /*---------------------------------------------------------------------------------------------
    //------------------------------------What the download brings---------------------------------
    //---------------------------------------------------------------------------------------------*/
    public static List<PersonInfo> getPersonList() {
        return read(KEY_PERSONS, new ArrayList<>());
    }

    public static void setPersonList(List<PersonInfo> personList) {
        write(KEY_PERSONS, new ArrayList<>(personList));
    }

    public static String getEmployeeName() {
        return read(KEY_EMPLOYEE_NAME, "");
    }

    public static void setEmployeeName(String employeeName) {
        write(KEY_EMPLOYEE_NAME, employeeName);
    }

    public static String getMessages() {
        return read(KEY_MESSAGES, "");
    }

    public static void setMessages(String messages) {
        write(KEY_MESSAGES, messages);
    }

    public static boolean isDownloaded() {
        return read(KEY_DOWNLOADED, false);
    }

    public static void setIsDownloaded(boolean downloaded) {
        write(KEY_DOWNLOADED, downloaded);
    }

    public static boolean isNeedMd5Encrypt() {
        return read(KEY_NEED_MD5_ENCRYPT, false);
    }

    public static void setNeedMd5Encrypt(boolean needMd5Encrypt) {
        write(KEY_NEED_MD5_ENCRYPT, needMd5Encrypt);
    }

    public static void setPurgeDays(int purgeDays) {
        write(KEY_PURGE_DAYS, purgeDays);
    }

    public static int getPendingWait() {
        // Without a stored value the wait is 10.
        return read(KEY_PENDING_WAIT, 10);
    }

    public static void setPendingWait(int pendingWait) {
        write(KEY_PENDING_WAIT, pendingWait);
    }

    public static boolean getDuplication() {
        return read(KEY_DUPLICATION, false);
    }

    public static void setDuplication(boolean duplication) {
        write(KEY_DUPLICATION, duplication);
    }

    /*---------------------------------------------------------------------------------------------
    //--------------------------------Daily numbering and upload limit-----------------------------
    //---------------------------------------------------------------------------------------------*/
    /**
     * The counters start over on a new day, and so does the out-of-limit flag.
     */
    public static NumberingInfo getNumberingInfo() {
        // Today's date as text in the Constants.DATE_YYMMDD format. A stored record with any other
        // text, such as "000101", counts as an earlier day.
        String today = new SimpleDateFormat(Constants.DATE_YYMMDD, Locale.ENGLISH).format(new Date());
        NumberingInfo numberingInfo = read(KEY_NUMBERING, null);
        // A missing record and a record from another day are both replaced by a fresh
        // NumberingInfo. It is saved at once, so later reads on the same day keep its counters.
        if (numberingInfo == null || !today.equals(numberingInfo.today)) {
            numberingInfo = new NumberingInfo();
            numberingInfo.today = today;
            setNumberingInfo(numberingInfo);
            // The limit applies per day, so the flag clears together with the counters.
            setIsOutOfLimit(false);
        }
        return numberingInfo;
    }

    public static void setNumberingInfo(NumberingInfo numberingInfo) {
        write(KEY_NUMBERING, numberingInfo);
    }

    public static boolean isOutOfLimit() {
        // Called for its side effect: on a new day it clears the flag before the flag is read.
        getNumberingInfo();
        return read(KEY_OUT_OF_LIMIT, false);
    }

    public static void setIsOutOfLimit(boolean outOfLimit) {
        write(KEY_OUT_OF_LIMIT, outOfLimit);
    }

    public static Calendar getLastUploadedTime() {
        // The time is stored as milliseconds; null means no upload has been recorded.
        Long millis = read(KEY_LAST_UPLOADED_TIME, null);
        if (millis == null) return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    public static void setLastUploadedTime() {
        write(KEY_LAST_UPLOADED_TIME, System.currentTimeMillis());
    }

    /*---------------------------------------------------------------------------------------------
    //----------------------------------------Last location fix------------------------------------
    //---------------------------------------------------------------------------------------------*/
    public static Location getMyLocation() {
        // The fix is stored as latitude, longitude and time, in that order. The time passes
        // through a double, which holds millisecond values of this size exactly.
        double[] fix = read(KEY_MY_LOCATION, null);
        if (fix == null) return null;
        // "stored" is only the provider name on the rebuilt Location. Other fields, such as
        // accuracy, are not kept.
        Location location = new Location("stored");
        location.setLatitude(fix[0]);
        location.setLongitude(fix[1]);
        location.setTime((long) fix[2]);
        return location;
    }

    public static void setMyLocation(Location location) {
        // A null location leaves the previous fix in place.
        if (location == null) return;
        write(KEY_MY_LOCATION, new double[]{location.getLatitude(), location.getLongitude(), location.getTime()});
    }
}
