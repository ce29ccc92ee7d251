package com.solnovio.ttt.im;

import android.app.Application;
import android.content.Intent;

import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.controller.notification.NotificationsActivity;
import com.solnovio.ttt.im.provider.ConnectionState;
import com.solnovio.ttt.im.service.ChatService;
import com.solnovio.ttt.im.service.IMService;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.testutil.ChatServer;
import com.solnovio.ttt.testutil.ChatTest;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class XMPPServiceTest extends ChatTest {
    static final String ME = "13901060011", PEER = "13901060012";

    /** Bound by IMService at login and on every screen (online again after a drop), by ChatService to send. */
    @Test
    public void staysOnlineWhileLoggedIn() throws Exception {
        ChatServer.Peer peer = peer(PEER);
        loginOnline(ME);
        Application app = RuntimeEnvironment.getApplication();
        ChatService.getInstance().sendTextMessage(app, peer.id, "你好 <b>&");
        Message m = peer.next();
        assertEquals("1611@localhost/android", m.getFrom());
        assertTrue(m.getBody(), m.getBody().endsWith(" contentType=\"text\">你好 &lt;b&gt;&amp;</msg>"));

        IMService.getInstance().disconnect(app);
        waitFor(() -> state() == ConnectionState.DISCONNECTED);
        Robolectric.buildActivity(NotificationsActivity.class).setup();  // any screen's onResume
        waitFor(() -> state() == ConnectionState.ONLINE);
    }

    /** The account-reset broadcast a screen (BaseActivity) listens for: logged out, offline, Main as a guest. */
    @Test
    public void resetAccountBroadcastLogsOut() throws Exception {
        loginOnline(ME);
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        screen.sendBroadcast(new Intent("com.solnovio.ttt.ResetAccount"));
        waitFor(() -> state() == ConnectionState.DISCONNECTED);
        assertEquals("登陆验证失效，请重新登录。", ShadowToast.getTextOfLatestToast());
        assertFalse(AccountService.getInstance().isAuthed());
        waitForActivity(MainActivity.class);
        Robolectric.buildActivity(NotificationsActivity.class).setup();  // a guest's screen does not go online
        Thread.sleep(300);
        assertEquals(ConnectionState.DISCONNECTED, state());
    }

    @Test
    public void connectionStates() throws Exception {
        assertEquals(ConnectionState.OFFLINE, state());
        loginOnline(ME);
        rosterBinder.connect();  // again while online: nothing happens
        assertEquals(ConnectionState.ONLINE, state());

        rosterBinder.disconnect();
        waitFor(() -> state() == ConnectionState.DISCONNECTED);
        peer(ME);  // another login of the same user: the chat password is now the newer token
        rosterBinder.connect();
        waitFor(() -> state() == ConnectionState.DISCONNECTED);
        assertFalse(chatBinder.isAuthenticated());
    }
}
