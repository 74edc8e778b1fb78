/*
 * Turns user text into numbers, trimming spaces first and giving 0 for null, empty or malformed
 * text. For example, " 42 " gives 42, while "4.5" gives 0 from parseIntFromString.
 */
package com.norrotor.global;

public class ParseUtils {
    /*---------------------------------------------------------------------------------------------
    //--------------------------------Parse numbers from text, 0 when not a number-----------------
    //---------------------------------------------------------------------------------------------*/
    public static int parseIntFromString(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static float parseFloatFromString(String text) {
        try {
            return Float.parseFloat(text.trim());
        } catch (Exception e) {
            return 0f;
        }
    }
}
