package com.solnovio.ttt.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.solnovio.ttt.service.FileStoreService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class ImagePickerUtils {
    public static final String TAG = "ImagePickerUtils";

    private static Intent buildPickIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }

    /** Opens the gallery; the picked image's Uri comes back as the result's data. */
    public static void startPickImage(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(buildPickIntent(), requestCode);
    }

    /** Opens the gallery; the picked image's Uri comes back as the result's data. */
    public static void startPickImage(Activity activity, int requestCode) {
        activity.startActivityForResult(buildPickIntent(), requestCode);
    }

    /**
     * A readable file path for the picked image: the path of a file:// Uri, the media store's
     * file path of a content:// Uri, or else a copy of the content in the cache folder. Never
     * null; "" when nothing could be read.
     */
    public static String getFilePathFromUri(Context ctx, Uri uri) {
        if (uri == null) return "";
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }

        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index >= 0) {
                    String path = cursor.getString(index);
                    if (path != null && new File(path).canRead()) {
                        return path;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "can not query file path of " + uri + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // copy the content to a cache file
        File copy = new File(FileStoreService.getCacheDir(), "pick_" + UUID.randomUUID() + ".jpg");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = ctx.getContentResolver().openInputStream(uri);
            if (in == null) return "";
            out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return copy.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "can not read " + uri + ": " + e);
            return "";
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
