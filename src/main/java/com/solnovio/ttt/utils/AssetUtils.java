/*
 * Reads a JSON document bundled in the app's assets with Gson's JsonParser, logging and swallowing
 * any failure so callers only have to test the result for null.
 */
package com.solnovio.ttt.utils;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class AssetUtils {
    public static final String TAG = "AssetUtils";

    /**
     * Reads an asset file as UTF-8 JSON. Returns null when the file is missing or is not JSON.
     */
    public static JsonElement readAsJsonElement(Context ctx, String assetPath) {
        Reader reader = null;
        try {
            // If open throws, reader is still null and the finally block has nothing to close.
            InputStream is = ctx.getAssets().open(assetPath);
            reader = new InputStreamReader(is, "UTF-8");
            // parseReader consumes the whole stream before returning, so closing in finally
            // afterwards is fine; closing the InputStreamReader also closes the asset stream
            // beneath it.
            return JsonParser.parseReader(reader);
        } catch (Exception e) {
            Log.e(TAG, "can not read asset " + assetPath + ": " + e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
