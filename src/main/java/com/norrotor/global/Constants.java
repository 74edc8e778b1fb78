/*
 * Holds app-wide constant values: request codes for permission prompts and started activities,
 * date-format pattern strings, user-facing error text, string keys for passing extras, and
 * on-device directory paths that all sit under one hidden folder in the data directory.
 */
package com.norrotor.global;

import android.os.Environment;

public class Constants {

    public static final boolean _DEBUG_ = false;

    /**
     * Request codes fall into separate ranges (1000s for permissions, 2000s for settings, 3000s
     * for capture), so every code here is distinct and a result callback can tell them apart by
     * value alone.
     */
    public static final int REQUEST_BASIC_PERMISSION                = 1001;
    public static final int REQUEST_TAKE_PHOTO_PERMISSION           = 1002;
    public static final int REQUEST_RECORD_AUDIO_PERMISSION         = 1003;
    public static final int REQUEST_RECORD_VIDEO_PERMISSION         = 1004;

    public static final int REQUEST_FROM_SETTINGS                   = 2001;
    public static final int REQUEST_TAKE_PHOTO                      = 3001;
    public static final int REQUEST_RECORD_VIDEO                    = 3002;

    //********************************************************************************************
    public static final int    ONE_DAY_LIMIT                        = 99;
    /**
     * Patterns use the java.text.SimpleDateFormat letters, where HH is a 24-hour hour, MM is the
     * month and mm is the minute. DATE_YYYY_MM_DD separates its parts with colons, not dashes.
     */
    public static final String DATE_HH_MM_SS                        = "HH:mm:ss";
    public static final String DATE_MMDDHHMM                        = "MMddHHmm";
    public static final String DATE_YYYY_MM_DD                      = "yyyy:MM:dd";
    public static final String DATE_MM_DD_YYYY                      = "MM/dd/yyyy";
    public static final String DATE_MM_DD_YYYY_HH_MM_SS             = "MM/dd/yyyy HH:mm:ss";

    public static final String NO_INTERNET                          = "No Internet connection.";
    public static final String UNEXPECTED_ERROR                     = "Unexpected error";
    public static final String INCORRECT_UPLOADED_FILE_SIZE         = "Unable to send document to office. Please try again when connected to a WiFi.";

    public static final String EXTRA_JSON                           = "EXTRA_JSON";
    public static final String EXTRA_NAME                           = "EXTRA_NAME";
    public static final String DATE_YYMMDD                          = "yyMMdd";

    public static final String EXTRA_POSITION                       = "EXTRA_POSITION";
    public static final String EXTRA_PDF_PATH                       = "EXTRA_PDF_PATH";
    public static final String EXTRA_RESET_PASSWORD                 = "EXTRA_RESET_PASSWORD";

    //********************************************************************************************
    public static String ROOT_LOCATION                              = Environment.getDataDirectory().getPath() + "/.NorroTor/";
    public static String DOWNLOAD_DIR                               = ROOT_LOCATION + "download/";
    public static String UPLOAD_DIR                                 = ROOT_LOCATION + "upload/";
    public static String PREVIEW_DIR                                = ROOT_LOCATION + "preview/";
    public static String TEMP_DIR                                   = ROOT_LOCATION + "temp/";
    public static String TAKEN_PHOTO_PATH                           = TEMP_DIR + "taken_photo.jpg";

    /**
     * Shares the 3000 range with the capture request codes above and differs from both of them.
     */
    public static final int    REQUEST_TAKE_JORDAN_ID_CARD          = 3003;
    public static final int VIDEO_CAPTURE_MAX_LENGTH = 30;
}
