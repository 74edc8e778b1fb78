/*
 * Collects stateless Android helpers: network and location checks, regex input checks, color and
 * date conversion, MD5 hex digests, elapsed-time formatting, device naming and debug logging. The
 * methods do not call one another, except that getDeviceName uses capitalize. Several of them
 * catch exceptions and return a fallback instead, such as the input, black, or the stored
 * location.
 */
package com.norrotor.global;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    /*---------------------------------------------------------------------------------------------
    //---------------------------------Check Internet Connection-------------------------------------------
    //---------------------------------------------------------------------------------------------*/
    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return false;
        }

        return activeNetwork.isConnectedOrConnecting();
    }

    /*---------------------------------------------------------------------------------------------
    //------------------------------------------  Get user location -----------------------------------
    //---------------------------------------------------------------------------------------------*/
    public static Location getMyLocation(Activity activity) {
        // Starts from the location kept by PaperUtils, which is returned unchanged when a
        // permission is missing or neither provider has a fix.
        Location myLocation = PaperUtils.getMyLocation();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Fine and coarse permission must both be granted; if only one is granted, the provider
        // lookup is skipped.
        if ((ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // A missing fix counts as time 0, so the comparison below still works.
            long gpsLocationTime = gpsLocation != null ? gpsLocation.getTime() : 0;
            long networkLocationTime = networkLocation != null ? networkLocation.getTime() : 0;

            // The newer fix wins: gps at time 2000 and network at 1500 picks gps. Equal times or a
            // missing gps fix pick network if it exists. Two missing fixes keep the stored
            // location.
            if (gpsLocationTime > networkLocationTime) {
                myLocation = gpsLocation;
            } else if (networkLocation != null) {
                myLocation = networkLocation;
            }
        }
        return myLocation;
    }

    /*--------------------------------------------------------------------
    //Check whether a string is a number or not
    //--------------------------------------------------------------------*/
    public static boolean isNumeric(String inputText) {
        // Null gives false and an empty string matches, so "" counts as numeric; signs and
        // decimals such as "-1" or "1.5" do not match.
        return inputText != null && inputText.matches("^[0-9]*$");
    }

    /*--------------------------------------------------------------------
    //check background or foreground color from xml
    //--------------------------------------------------------------------*/
    public static int parseColor(String strColor) {
        int color;
        try {
            // The "#FF" prefix adds a fully opaque alpha, so a six-digit value like "00FF00"
            // becomes "#FF00FF00". Input that already has a leading # or its own alpha fails to
            // parse and falls back to black.
            color = Color.parseColor(String.format(Locale.ENGLISH, "#FF%s", strColor));
        } catch (Exception e) {
            color = Color.BLACK;
            e.printStackTrace();
        }

        return color;
    }

    /*--------------------------------------------------------------------
    //get current date time
    //--------------------------------------------------------------------*/
    public static String getCurrentDateTime() {
        // The pattern comes from Constants, and the English locale keeps digits and names
        // independent of the device language.
        SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_MM_DD_YYYY_HH_MM_SS, Locale.ENGLISH);
        return sdf.format(new Date());
    }

    /*--------------------------------------------------------------------
    //convert date format
    //--------------------------------------------------------------------*/
    public static String convertDateFormat(String inputDate) {
        // Rewrites a date from the Constants.DATE_MM_DD_YYYY pattern to DATE_YYYY_MM_DD; input
        // that fails to parse comes back unchanged, so callers may receive either form.
        SimpleDateFormat existingFormat = new SimpleDateFormat(Constants.DATE_MM_DD_YYYY, Locale.ENGLISH);
        SimpleDateFormat newFormat = new SimpleDateFormat(Constants.DATE_YYYY_MM_DD, Locale.ENGLISH);
        try {
            Date date = existingFormat.parse(inputDate);
            if (date != null) {
                return newFormat.format(date);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return inputDate;
    }

    /*--------------------------------------------------------------------
    //make md5 hash string from any string, input is returned on failure
    //--------------------------------------------------------------------*/
    public static String getMd5Encrypt(final String s) {
        // Starts as the input, so any failure comes back as the input itself; that includes a null
        // input, which throws inside the try.
        String digest = s;

        try {
            //Create MD5 Hash
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(s.getBytes());
            byte[] messageDigest = digester.digest();

            // Create Hex String
            StringBuilder hexStr = new StringBuilder();
            int b;
            for (byte aMessageDigest : messageDigest) {
                b = 0xFF & aMessageDigest;
                // Adding 0x100 forces three hex digits, and substring drops the first one, which
                // keeps a leading zero: byte 0x0A gives 266, then "10a", then "0a". The 16 digest
                // bytes yield 32 lowercase hex characters.
                hexStr.append(Integer.toString(b + 0x100, 16).substring(1));
            }
            digest = hexStr.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return digest;
    }

    /*--------------------------------------------------------------------
    //Check number
    //--------------------------------------------------------------------*/
    public static boolean isNumber(String inputText) {
        // Same pattern as isNumeric, so the empty string also passes.
        return inputText != null && inputText.matches("^[0-9]*$");
    }

    /*--------------------------------------------------------------------
    //Check date
    //--------------------------------------------------------------------*/
    public static boolean isDate(String inputText) {
        // Accepts any mix of digits and slashes, including "" or "//", without checking that it is
        // a real date.
        return inputText != null && inputText.matches("^[0-9/]*$");
    }

    /*--------------------------------------------------------------------
    //calculate elapsed time
    //--------------------------------------------------------------------*/
    public static String parseElapsedTime(long elapsedSeconds) {
        // The input is divided by 5 before splitting, and integer division drops any remainder:
        // 18000 gives 3600, shown as "01:00:00", and 18305 gives 3661, shown as "01:01:01".
        long seconds = elapsedSeconds/5;

        long ss, mm, hh;
        // Hours are not capped at 24, so 100 hours prints as "100:00:00".
        hh = seconds/3600;
        mm = (seconds % 3600)/60;
        ss = (seconds % 3600) % 60;

        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hh, mm ,ss);
    }

    /*---------------------------------------------------------------------------------------------
    //----------------------------------------Get Device Name------------------------------------------
    //---------------------------------------------------------------------------------------------*/
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // If the model already starts with the manufacturer name, ignoring case, only the model is
        // used: manufacturer "abc" with model "abc X1" gives "Abc X1", and with model "Z5" gives
        // "Abc Z5".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    /**
     * Upper-cases only the first character and leaves the rest as it is; null or empty gives an
     * empty string.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /*---------------------------------------------------------------------------------------------
    //----------------------------------------Write logcat------------------------------------------
    //---------------------------------------------------------------------------------------------*/
    public static void myLog(String format, Object... args) {
        try {
            // Formatting uses the default locale, and any format error is caught and printed, so a
            // bad format string does not reach the caller.
            Log.d("MyLog", String.format(format, args));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
