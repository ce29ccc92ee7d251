package com.solnovio.ttt.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonSyntaxException;
import com.igexin.sdk.PushConsts;
import com.solnovio.ttt.controller.im.ChatActivity;
import com.solnovio.ttt.controller.investor.InvestorDetailActivity;
import com.solnovio.ttt.controller.notification.NotificationsActivity;
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.im.util.MessageUtils;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.push.GeTuiPushReceiver;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.utils.NotificationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Push messages (Getui payloads). A JSON payload is a PushMessage: it is shown as a notification
 * whose tap hands the message back to StartActivity as the "todo" extra, and parseMessageObject
 * then opens the page its url names:
 * ".../notifications" the notification list, ".../chat/{userId}" a chat, ".../startups/{id}" a
 * startup, ".../person/{id}" a user.
 */
public class PushService {
    public static final String TAG = "PushService";

    private static PushService instance;

    private final List<Integer> imNotificationIds = new ArrayList<Integer>();

    public static class PushMessage {
        public String title;
        public String content;
        public String url;
    }

    public static synchronized PushService getInstance() {
        if (instance == null) {
            instance = new PushService();
        }
        return instance;
    }

    /**
     * Asks GeTuiPushReceiver (in whatever process it runs) to remove the IM notifications it
     * has shown.
     */
    public void sendBCToClearNotif(Context ctx) {
        Intent intent = new Intent(ctx, GeTuiPushReceiver.class);
        intent.putExtra(PushConsts.CMD_ACTION, GeTuiPushReceiver.PUSH_ACTION_CONS_CLEAE_NOTIF);
        ctx.sendBroadcast(intent);
    }

    /**
     * Shows the message as a notification; tapping it opens the app with the message as "todo".
     */
    public void parseMessage(Context ctx, PushMessage msg) {
        if (msg == null) return;
        String text = msg.content != null ? msg.content : "";
        NotificationUtils.showNotification(ctx, msg.title, text, GSONUtil.getGsonInstence().toJson(msg));
    }

    /**
     * Acts on the "todo" extra of a notification tap: a PushMessage in JSON, whose url names the
     * page to open.
     */
    public void parseMessageObject(Context ctx, String todo) {
        PushMessage msg;
        try {
            msg = GSONUtil.getGsonInstence().fromJson(todo, PushMessage.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "can not parse push message: " + todo);
            return;
        }
        if (msg == null || msg.url == null || msg.url.length() == 0) return;

        String url = msg.url;
        if (url.contains("/notifications")) {
            NotificationsActivity.show(ctx);
        } else if (url.contains("/chat/")) {
            ChatActivity.startChat(ctx, MessageUtils.getEntityIdFromUrl(url));
        } else {
            Const.EntityType type = MessageUtils.getEntityTypeFromUrl(url);
            long id = MessageUtils.getEntityIdFromUrl(url);
            if (type == Const.EntityType.Startup) {
                StartupDetailActivity.showStartup(ctx, id);
            } else if (type == Const.EntityType.User) {
                InvestorDetailActivity.showUser(ctx, id);
            }
        }
    }

    public void addIMNotificationId(int id) {
        synchronized (imNotificationIds) {
            imNotificationIds.add(id);
        }
    }

    /**
     * Cancels every notification recorded with addIMNotificationId.
     */
    public void clearPushImNotifications(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        synchronized (imNotificationIds) {
            for (Integer id : imNotificationIds) {
                nm.cancel(id);
            }
            imNotificationIds.clear();
        }
    }
}
