/*
 * Hashes a string to MD5 hex, for example as a key.
 */
package com.solnovio.ttt.utils;

import java.security.MessageDigest;

public class MD5Utils {

    /**
     * Lower-case 32 character hex MD5 of the UTF-8 bytes of the string.
     */
    public static String getMD5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask makes negative bytes print as two hex digits: byte -1 becomes 255,
                // which gives "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including the NullPointerException from a null str, is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }
}
