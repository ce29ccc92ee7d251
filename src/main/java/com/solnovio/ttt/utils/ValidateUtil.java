package com.solnovio.ttt.utils;

public class ValidateUtil {

    /**
     * True for null, "" and strings of blanks only.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }
}
