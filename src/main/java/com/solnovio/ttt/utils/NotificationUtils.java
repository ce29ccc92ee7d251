package com.solnovio.ttt.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.solnovio.ttt.R;
import com.solnovio.ttt.StartActivity;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Status-bar notifications for push messages. A tap opens StartActivity, with the extra "todo"
 * when one is given.
 */
public class NotificationUtils {
    public static final String CHANNEL_ID = "push";

    private static final AtomicInteger nextId = new AtomicInteger(1);

    /**
     * Shows the text under the app's name. Returns the notification id (> 0).
     */
    public static int showNotification(Context ctx, String text) {
        return showNotification(ctx, null, text, null);
    }

    /**
     * Shows a notification (title defaults to the app's name). todo is handed to StartActivity as
     * the extra "todo" when the user taps it. Returns the notification id (> 0).
     */
    public static int showNotification(Context ctx, String title, String text, String todo) {
        Context appCtx = ctx.getApplicationContext();
        NotificationManager nm = (NotificationManager) appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        String appName = appCtx.getApplicationInfo().loadLabel(appCtx.getPackageManager()).toString();
        if (title == null || title.length() == 0) {
            title = appName;
        }
        int id = nextId.getAndIncrement();

        Intent intent = new Intent(appCtx, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (todo != null) {
            intent.putExtra("todo", todo);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(appCtx, id, intent, flags);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName,
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            builder = new Notification.Builder(appCtx, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(appCtx);
        }
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(text)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent);

        nm.notify(id, builder.build());
        return id;
    }
}
