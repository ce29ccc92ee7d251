package com.solnovio.ttt.testutil;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnovio.ttt.db.EvcDbHelper;
import com.solnovio.ttt.im.aservice.IXMPPChatService;
import com.solnovio.ttt.im.aservice.IXMPPRosterService;
import com.solnovio.ttt.im.aservice.XMPPService;
import com.solnovio.ttt.im.db.ImDbHelper;
import com.solnovio.ttt.im.provider.ConnectionState;
import com.solnovio.ttt.im.service.ChatService;
import com.solnovio.ttt.im.service.ContactService;
import com.solnovio.ttt.im.service.IMService;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.NotifyService;
import com.solnovio.ttt.service.PushService;
import com.solnovio.ttt.service.VoicePlayService;
import com.solnovio.ttt.service.WeChatService;
import com.solnovio.ttt.utils.ConfigUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the chat tests: prosody runs (ChatServer), the app's chat settings point at it, the app's
 * singletons start empty (Robolectric keeps static state between tests), and binding XMPPService - which
 * Robolectric does not do by itself - hands out the binders of a real XMPPService: the connection binder for
 * the intent without data (IMService), the chat binder for intents with a jid (ChatService, ChatFragment...).
 */
public abstract class ChatTest extends AppTest {
    public static final String ACTION = "com.solnovio.ttt.im.aservice.XMPPService";
    protected ServiceController<XMPPService> xmppController;
    protected IXMPPChatService chatBinder;
    protected IXMPPRosterService rosterBinder;
    private final List<ChatServer.Peer> peers = new ArrayList<ChatServer.Peer>();

    @Before
    public void startChat() throws Exception {
        ChatServer.start();
        ConfigUtil.setConfig("imPort", ChatServer.PORT, false);
        resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        AccountService.getInstance().initAccountLocal(app);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);  // as on Android
        xmppController = Robolectric.buildService(XMPPService.class).create();
        ComponentName cn = new ComponentName(app, XMPPService.class);
        Intent roster = new Intent(app, XMPPService.class).setAction(ACTION);
        rosterBinder = IXMPPRosterService.Stub.asInterface(xmppController.get().onBind(roster));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(roster, cn, rosterBinder.asBinder());
        chatBinder = IXMPPChatService.Stub.asInterface(xmppController.get().onBind(new Intent(roster).setData(Uri.parse("x@localhost"))));
        shadowOf(app).setComponentNameAndServiceForBindService(cn, chatBinder.asBinder());
    }

    /** Drops the app's singletons that keep a test's account, database, binder or context into the next test. */
    public static void resetSingletons() throws Exception {
        resetSingletons(AccountService.class, ImDbHelper.class, EvcDbHelper.class, ChatService.class, IMService.class,
                ContactService.class, NotifyService.class, PushService.class, VoicePlayService.class, WeChatService.class);
    }

    @After
    public void stopChat() throws Exception {
        for (ChatServer.Peer p : peers) p.close();
        xmppController.destroy();
        resetSingletons();
    }

    /** A chat peer logged in as the seeded user with this phone; closed after the test. */
    protected ChatServer.Peer peer(String phone) throws Exception {
        ChatServer.Peer p = new ChatServer.Peer(phone);
        peers.add(p);
        return p;
    }

    /** The chat connection's state (a ConnectionState), as XMPPService reports it. */
    protected ConnectionState state() throws Exception {
        return ConnectionState.values()[rosterBinder.getConnectionState()];
    }

    /** The texts of the TextViews shown under root. */
    public static List<String> shownTexts(View root) {
        List<String> out = new ArrayList<String>();
        for (TextView t : shownTextViews(root, new ArrayList<TextView>())) out.add(t.getText().toString());
        return out;
    }

    private static List<TextView> shownTextViews(View v, List<TextView> out) {
        if (!v.isShown()) return out;
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) shownTextViews(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Taps the last shown text that reads so (on the nearest clickable view holding it). */
    public static void clickText(View root, String text) {
        View v = null;
        for (TextView t : shownTextViews(root, new ArrayList<TextView>())) if (t.getText().toString().equals(text)) v = t;
        if (v == null) throw new AssertionError("not shown: " + text + " in " + shownTexts(root));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        click(v);
    }

    /** Logs the app in as this user and waits until its chat connection is up. */
    protected void loginOnline(String phone) {
        loginAs(phone);
        waitFor(() -> chatBinder.isAuthenticated());
    }
}
