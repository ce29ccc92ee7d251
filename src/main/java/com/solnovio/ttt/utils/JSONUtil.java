/*
 * Reads typed values from an org.json object. Every getter first returns the default for a null
 * object, a null key, a missing key or an explicit JSON null. It then lets org.json convert the
 * value and falls back to the default when that conversion throws.
 */
package com.solnovio.ttt.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed reads from an org.json object that return the default when the key is missing, null or
 * of the wrong type.
 */
public class JSONUtil {

    public static String getString(JSONObject json, String key, String def) {
        // isNull is true both for a missing key and for a key holding JSON null, so one check
        // covers both cases.
        if (json == null || key == null || json.isNull(key)) return def;
        try {
            return json.getString(key);
        } catch (JSONException e) {
            // Reached when org.json cannot turn the stored value into the requested type.
            return def;
        }
    }

    public static int getInt(JSONObject json, String key, int def) {
        if (json == null || key == null || json.isNull(key)) return def;
        try {
            return json.getInt(key);
        } catch (JSONException e) {
            return def;
        }
    }

    public static long getLong(JSONObject json, String key, long def) {
        if (json == null || key == null || json.isNull(key)) return def;
        try {
            return json.getLong(key);
        } catch (JSONException e) {
            return def;
        }
    }

    public static boolean getBoolean(JSONObject json, String key, boolean def) {
        if (json == null || key == null || json.isNull(key)) return def;
        try {
            return json.getBoolean(key);
        } catch (JSONException e) {
            return def;
        }
    }
}
