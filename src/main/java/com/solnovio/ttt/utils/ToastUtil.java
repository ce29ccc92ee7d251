/*
 * Shows short or long toasts from any thread. A call on the main looper shows the toast at once;
 * any other thread posts the same work to the main looper. A null context is ignored.
 */
package com.solnovio.ttt.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts that may be requested from any thread; off the main thread they are posted to it.
 */
public class ToastUtil {

    public static void showToast(Context ctx, String text) {
        show(ctx, text, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context ctx, String text) {
        show(ctx, text, Toast.LENGTH_LONG);
    }

    private static void show(final Context ctx, final String text, final int duration) {
        if (ctx == null) return;
        // Comparing loopers detects the main thread; a background thread with no looper gets null
        // here and takes the posting branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ctx, text, duration).show();
        } else {
            // A new Handler on the main looper is made for each post; the final parameters are
            // captured by the Runnable.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, text, duration).show();
                }
            });
        }
    }
}
