package com.solnovio.ttt.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.igexin.sdk.PushConsts;
import com.solnovio.ttt.StartActivity;
import com.solnovio.ttt.push.GeTuiPushReceiver;
import com.solnovio.ttt.testutil.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Push payloads as the GeTui receiver hands them over, and the pages their taps open. */
public class PushServiceTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notes =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private void push(String payload) {
        // Only the command and payload extras are set; no action or package is needed, since
        // onReceive is called directly.
        Intent intent = new Intent();
        intent.putExtra(PushConsts.CMD_ACTION, PushConsts.GET_MSG_DATA);
        intent.putExtra("payload", payload.getBytes(StandardCharsets.UTF_8));
        new GeTuiPushReceiver().onReceive(app, intent);
    }

    /** The texts of the notifications shown, sorted. */
    private String texts() {
        List<String> texts = new ArrayList<>();
        for (Notification n : notes.getAllNotifications())
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sorting gives a fixed order, as "[张伟: 你好, 王强: 在吗]".
        Collections.sort(texts);
        return texts.toString();
    }

    /** Hands the todo to PushService as StartActivity does; the page it opens, with its extras. */
    private String opened(Context ctx, String todo) {
        PushService.getInstance().parseMessageObject(ctx, todo);
        Intent next = shadowOf(app).getNextStartedActivity();
        // The greedy ".*\\." strips everything up to the last dot, leaving e.g.
        // "StartupDetailActivity"; getExtras() is null when the intent has no extras, so it prints
        // "null".
        return next.getComponent().getClassName().replaceAll(".*\\.", "") + " " + next.getExtras();
    }

    private static String todo(String url) {
        // The url is put in unescaped, so it must not contain a quote.
        return "{\"title\":\"t\",\"url\":\"" + url + "\"}";
    }

    @Test
    public void jsonPayloadShowsANotificationWhoseTapOpensItsPage() {
        String payload = "{\"title\":\"新的关注\",\"content\":\"李娜 关注了你\",\"url\":\"solnovio://startups/101\"}";
        loginAs("13800000004");
        push(payload);
        assertEquals("[李娜 关注了你]", texts());
        Notification n = notes.getAllNotifications().get(0);
        assertEquals("新的关注", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Reads the intent inside the PendingIntent without sending it.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());

        // the tap opens StartActivity, which hands the message to parseMessageObject (StartTest follows that)
        StartActivity start = Robolectric.buildActivity(StartActivity.class, tap).get();
        // Path segments pick the page and its id extra: startups/101 gives startupId=101, person/2
        // gives userId=2, chat/3 gives contactId=3, notifications gives no extras.
        assertEquals("StartupDetailActivity Bundle[{startupId=101}]", opened(start, tap.getStringExtra("todo")));
        assertEquals("InvestorDetailActivity Bundle[{userId=2}]", opened(start, todo("solnovio://person/2")));
        assertEquals("ChatActivity Bundle[{contactId=3}]", opened(start, todo("solnovio://chat/3")));
        assertEquals("NotificationsActivity null", opened(start, todo("solnovio://notifications")));
    }

    @Test
    public void imNotificationsAreRemovedByTheClearBroadcast() {
        loginAs("13800000004");
        push("im:张伟: 你好");
        push("im:王强: 在吗");
        // Two chat pushes give two notifications, so the second does not replace the first.
        assertEquals("[张伟: 你好, 王强: 在吗]", texts());
        PushService.getInstance().sendBCToClearNotif(app);
        // The clear request is a broadcast, delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notes.size());
    }
}
