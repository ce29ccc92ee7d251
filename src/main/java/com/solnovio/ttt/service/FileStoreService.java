package com.solnovio.ttt.service;

import android.content.Context;

import com.solnovio.ttt.SolnoVioApplication;

import java.io.File;

/**
 * The app's folders on shared storage (the app's external files folder, so the camera, the
 * cropper and the package installer can reach them; the internal files folder when no external
 * storage is mounted). Each getter creates its folder and returns its absolute path without a
 * trailing "/".
 */
public class FileStoreService {

    private static String ensureDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** App root folder (update.apk is downloaded here). */
    public static String getSDRootDir() {
        Context ctx = SolnoVioApplication.getInstance();
        File root = ctx.getExternalFilesDir(null);
        if (root == null) {
            root = ctx.getFilesDir();
        }
        return ensureDir(root);
    }

    /** Cache folder: image cache, camera and crop output. */
    public static String getCacheDir() {
        return ensureDir(new File(getSDRootDir(), "cache"));
    }

    /** IM files of one kind, e.g. "image" or "voice": &lt;root&gt;/im/&lt;sub&gt;. */
    public static String getIMDir(String sub) {
        return ensureDir(new File(getSDRootDir(), "im/" + sub));
    }

    /** Temporary IM files, e.g. camera shots before they are sent. */
    public static String getIMCacheDir() {
        return ensureDir(new File(getSDRootDir(), "im/cache"));
    }
}
