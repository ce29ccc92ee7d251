/*
 * Sends the app the broadcast the push SDK would send for a pass-through message, then checks what
 * Robolectric's notification manager recorded. push() delivers the broadcast to the app's own
 * package and idles the main looper, so the registered receiver has run before any assertion. One
 * test follows a JSON payload's notification through its tap to StartActivity and then the
 * notifications page. Another shows guests get no notification, then that "im:" and "ntf:"
 * payloads each post one and that the clear broadcast removes them. The last checks that starting
 * MyActivity stores the push client id in both the account and the config.
 */
package com.solnovio.ttt.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.igexin.sdk.PushConsts;
import com.solnovio.ttt.MyActivity;
import com.solnovio.ttt.R;
import com.solnovio.ttt.SolnoVioApplication;
import com.solnovio.ttt.StartActivity;
import com.solnovio.ttt.controller.notification.NotificationsActivity;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.NotifyService;
import com.solnovio.ttt.service.PushService;
import com.solnovio.ttt.testutil.ChatServer;
import com.solnovio.ttt.testutil.ChatTest;
import com.solnovio.ttt.utils.ConfigUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push receiver (GeTuiPushReceiver), and MyActivity, which starts the push SDK. */
public class GeTuiPushReceiverTest extends ChatTest {
    /**
     * A seeded user; loginAs signs in with the shared password pass1234.
     */
    static final String ME = "13901060010";

    Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The shadow records each notification posted, so tests can count and read them.
     */
    ShadowNotificationManager shown() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** What the push SDK broadcasts for a pass-through message. */
    void push(String payload) {
        // setPackage limits delivery to this app; CMD_ACTION set to GET_MSG_DATA marks a
        // pass-through message, whose payload travels as UTF-8 bytes.
        app().sendBroadcast(new Intent("com.igexin.sdk.action.ttt_local").setPackage(app().getPackageName())
                .putExtra(PushConsts.CMD_ACTION, PushConsts.GET_MSG_DATA).putExtra("payload", payload.getBytes(StandardCharsets.UTF_8))
                .putExtra("taskid", "t1").putExtra("messageid", "m1"));
        // Broadcasts are delivered through the main looper, so without this idle nothing would be
        // posted yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Notification n) {
        // String.valueOf turns a missing text into "null", so a mismatch fails the assertion
        // instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushedMessageTappedOpensItsTodo() throws Exception {
        loginAs(ME);
        ConfigUtil.setConfig("lastInstallAppVersion", SolnoVioApplication.getVersionCode(), true);  // not the first run
        push("{\"title\":\"新的约谈\",\"content\":\"有人想约谈你\",\"url\":\"http://h.example/notifications\"}");
        Notification n = shown().getAllNotifications().get(0);
        assertEquals("新的约谈", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("有人想约谈你", text(n));
        // Fires the tap; waitForActivity discards started intents of other classes, so
        // StartActivity is found first, then the page it opens.
        n.contentIntent.send();
        StartActivity start = waitForActivity(StartActivity.class);
        assertTrue(start.getIntent().getStringExtra("todo").contains("/notifications"));
        assertNotNull(waitForActivity(NotificationsActivity.class));
    }

    @Test
    public void imAndNtfPayloadsThenClear() throws Exception {
        // Not logged in yet, so this chat payload must post nothing.
        push("im:guests get nothing");
        assertEquals(0, shown().size());

        loginAs(ME);
        // The later wait compares the last fetched notification's message, so the fetch started by
        // login has to finish first.
        waitFor(() -> NotifyService.getInstance().getLastNotifications(app()) != null);  // the login's fetch is done
        push("im:聊天乙: 你好");
        ChatServer.Peer other = peer("13901060012");
        // The other user follows through the backend, giving the server a notification for the
        // "ntf:" push to fetch.
        ChatServer.rest("POST", "/follows", other.token, "{\"entityType\":\"User\",\"entityId\":1610}");
        push("ntf:连接乙关注了你");
        // The payload has no space before 关注 but the expected message does, so this proves the
        // text was fetched from the server.
        waitFor(() -> "连接乙 关注了你".equals(NotifyService.getInstance().getLastNotifications(app()).message));  // fetched
        List<Notification> all = shown().getAllNotifications();
        assertEquals(2, all.size());
        // Posting order is not fixed, so the chat text is looked for in both notifications joined.
        assertTrue(text(all.get(0)) + text(all.get(1)), (text(all.get(0)) + text(all.get(1))).contains("聊天乙: 你好"));

        PushService.getInstance().sendBCToClearNotif(app());  // the clear-notifications action
        // The clear request is a broadcast, handled only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shown().size());
    }

    @Test
    public void myActivityBindsTheClientId() throws Exception {
        loginAs(ME);
        MyActivity my = Robolectric.buildActivity(MyActivity.class).setup().get();
        assertNotNull(my.findViewById(R.id.lbVersion));  // the start screen
        // Lets work the activity posted to the main looper run, so the client id is stored and
        // bound.
        shadowOf(Looper.getMainLooper()).idle();
        String clientId = app().getSharedPreferences("igexin_stub", Context.MODE_PRIVATE).getString("clientid", null);
        // The same id must reach both AccountService and the "pushId" config entry.
        assertNotNull(clientId);
        assertEquals(clientId, AccountService.getInstance().getPushId());
        assertEquals(clientId, ConfigUtil.getStringConfig("pushId", null));
    }
}
