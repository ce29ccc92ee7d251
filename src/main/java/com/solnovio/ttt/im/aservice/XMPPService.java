package com.solnovio.ttt.im.aservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.solnovio.ttt.SolnoVioApplication;
import com.solnovio.ttt.controller.im.ChatActivity;
import com.solnovio.ttt.im.config.IMConfiguration;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.ContactModel;
import com.solnovio.ttt.im.model.message.Message;
import com.solnovio.ttt.im.model.message.msgbody.TextMsgBody;
import com.solnovio.ttt.im.provider.ChatProvider;
import com.solnovio.ttt.im.provider.ConnectionState;
import com.solnovio.ttt.im.service.ChatService;
import com.solnovio.ttt.im.service.ContactService;
import com.solnovio.ttt.im.util.MessageUtils;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.HttpJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.Log;
import com.google.gson.JsonElement;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConfigUtils;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the XMPP (smack) connection of the signed-in user: jid userId@imDomain, the REST access
 * token as password. Bound with a jid as intent data it hands out the chat binder
 * (IXMPPChatService), bound without data the connection binder (IXMPPRosterService). Every chat
 * row, sent or received, goes through ChatProvider, which is what the screens observe.
 */
public class XMPPService extends Service {

    private static final String TAG = "XMPPService";
    private static final String NOTIFY_CHANNEL = "im";

    // connect/disconnect run here, one at a time, off the caller's (main) thread
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile ConnectionState state = ConnectionState.OFFLINE;
    private volatile XMPPConnection connection;
    private ConnectionConfiguration connConfig;
    private String myJid;

    @Override
    public IBinder onBind(Intent intent) {
        return intent.getData() != null ? chatBinder : rosterBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a null intent means the system restarted the sticky service: go online again
        if (intent == null) {
            connect();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // queued after any pending connect, so that one is closed too
        worker.execute(new Runnable() {
            @Override
            public void run() {
                closeConnection();
            }
        });
        worker.shutdown();
        super.onDestroy();
    }

    private final IXMPPRosterService.Stub rosterBinder = new IXMPPRosterService.Stub() {
        @Override
        public int getConnectionState() {
            return state.ordinal();
        }

        @Override
        public void connect() {
            XMPPService.this.connect();
        }

        @Override
        public void disconnect() {
            XMPPService.this.disconnect();
        }
    };

    private final IXMPPChatService.Stub chatBinder = new IXMPPChatService.Stub() {
        @Override
        public void sendMessage(String to, String message) {
            // the caller does not store text rows, so the row is written here
            ChatModel chat = new ChatModel();
            chat.jid = to;
            chat.direction = ChatModel.Direction.OutGoing;
            chat.body = message;
            chat.date = System.currentTimeMillis();
            chat.hasRead = true;
            send(chat);
            ChatService.getInstance().addChatMessage(XMPPService.this, chat);
        }

        @Override
        public void sendMessageById(long id) {
            ChatModel chat = ChatService.getInstance().getChat(XMPPService.this, id);
            if (chat == null) {
                Log.e(TAG, "no chat row " + id + " to send");
                return;
            }
            send(chat);
            ContentValues values = new ContentValues();
            values.put(ChatModel.Fields.DELIVERY_STATUS, chat.deliveryStatus.value);
            values.put(ChatModel.Fields.PACKET_ID, chat.packetId);
            ChatService.getInstance().updateChatMessage(XMPPService.this, id, values);
        }

        @Override
        public void resendMessage(long id) {
            sendMessageById(id);
        }

        @Override
        public boolean isAuthenticated() {
            XMPPConnection conn = connection;
            return conn != null && conn.isAuthenticated();
        }

        @Override
        public void clearNotifications(String jid) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(jid, 0);
        }
    };

    /**
     * Sends the row's message (in its for-send form, without local paths) to chat.jid and sets
     * chat.deliveryStatus and chat.packetId; the caller stores them.
     */
    private void send(ChatModel chat) {
        Message msg = MessageUtils.parserMessage(chat.body);
        org.jivesoftware.smack.packet.Message packet = new org.jivesoftware.smack.packet.Message(chat.jid,
                org.jivesoftware.smack.packet.Message.Type.chat);
        packet.setBody(msg != null ? MessageUtils.toXml(msg, true) : chat.body);
        chat.packetId = packet.getPacketID();
        chat.deliveryStatus = ChatModel.DeliveryStatus.DSFailed;
        XMPPConnection conn = connection;
        if (conn != null && conn.isAuthenticated()) {
            try {
                conn.sendPacket(packet); // only queues the packet
                chat.deliveryStatus = ChatModel.DeliveryStatus.DSSendOrRead;
            } catch (IllegalStateException e) {
                Log.w(TAG, "send failed, not connected: " + e.getMessage());
            }
        }
    }

    private void setState(ConnectionState newState) {
        Log.d(TAG, "connection state " + state + " -> " + newState);
        state = newState;
    }

    /**
     * Goes online in the background. Does nothing while connecting or online, since it is called
     * on every activity resume.
     */
    private synchronized void connect() {
        if (state == ConnectionState.CONNECTING || state == ConnectionState.ONLINE) {
            return;
        }
        setState(ConnectionState.CONNECTING);
        // started, not only bound: the binders of IMService are released right after the call
        startService(new Intent(this, XMPPService.class));
        worker.execute(new Runnable() {
            @Override
            public void run() {
                doConnect();
            }
        });
    }

    private synchronized void disconnect() {
        setState(ConnectionState.DISCONNECTING);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                closeConnection();
                synchronized (XMPPService.this) {
                    // a connect() that came in meanwhile (queued after this) keeps the service
                    if (state != ConnectionState.CONNECTING) {
                        setState(ConnectionState.DISCONNECTED);
                        stopSelf();
                    }
                }
            }
        });
    }

    private void closeConnection() {
        XMPPConnection conn = connection;
        connection = null;
        if (conn != null) {
            conn.removeConnectionListener(connectionListener);
            conn.removePacketListener(messageListener);
            conn.disconnect(); // also ends smack's automatic reconnection
        }
    }

    private void doConnect() {
        // the config is read again each time, so a token refreshed since the last login is used
        IMConfiguration imConfig = SolnoVioApplication.getIMConfig(this);
        imConfig.initByAppConfig();
        if (!AccountService.getInstance().isAuthed() || imConfig.domain == null || imConfig.server == null
                || imConfig.port == 0) {
            Log.w(TAG, "no account or no im server configured, stay offline");
            setState(ConnectionState.OFFLINE);
            return;
        }
        closeConnection();
        ConnectionConfiguration config = new ConnectionConfiguration(imConfig.server, imConfig.port, imConfig.domain);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(true);
        config.setSendPresence(true); // without an available presence the server keeps messages offline
        config.setDebuggerEnabled(imConfig.smackdebug);
        // smack's SASL needs javax.security.sasl, which Android lacks: there it logs in with
        // the legacy jabber:iq:auth instead
        config.setSASLAuthenticationEnabled(hasSasl());
        XMPPConnection conn = new XMPPConnection(config);
        myJid = imConfig.jid; // offline messages arrive while login() is still running
        try {
            conn.connect();
            conn.addPacketListener(messageListener, new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class));
            conn.login(StringUtils.parseName(imConfig.jid), imConfig.password, imConfig.resource);
            conn.addConnectionListener(connectionListener);
            connConfig = config;
            connection = conn;
            setState(ConnectionState.ONLINE);
            Log.i(TAG, "logged in as " + conn.getUser());
        } catch (Exception e) {
            Log.e(TAG, "connect or login failed: " + e);
            conn.removePacketListener(messageListener);
            conn.disconnect();
            setState(ConnectionState.DISCONNECTED);
        }
    }

    private static boolean hasSasl() {
        try {
            Class.forName("javax.security.sasl.Sasl");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private final ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void connectionClosed() {
            setState(ConnectionState.DISCONNECTED);
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Log.w(TAG, "connection lost: " + e);
            setState(ConnectionState.RECONNECT_DELAYED);
        }

        @Override
        public void reconnectingIn(int seconds) {
            setState(ConnectionState.RECONNECT_DELAYED);
            // smack logs in again with the stored credentials: give it the current token
            String token = AccountService.getInstance().getAccessToken();
            if (connConfig != null && token != null) {
                XMPPConfigUtils.setAccount(connConfig, StringUtils.parseName(myJid), token);
            }
        }

        @Override
        public void reconnectionSuccessful() {
            setState(ConnectionState.ONLINE);
        }

        @Override
        public void reconnectionFailed(Exception e) {
            setState(ConnectionState.RECONNECT_DELAYED);
        }
    };

    private final PacketListener messageListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            org.jivesoftware.smack.packet.Message m = (org.jivesoftware.smack.packet.Message) packet;
            if (m.getType() == org.jivesoftware.smack.packet.Message.Type.error) {
                // bounced: mark our row with that packet id as failed
                if (m.getPacketID() != null) {
                    ContentValues values = new ContentValues();
                    values.put(ChatModel.Fields.DELIVERY_STATUS, ChatModel.DeliveryStatus.DSFailed.value);
                    getContentResolver().update(ChatProvider.CONTENT_URI, values, "packetId=?",
                            new String[]{m.getPacketID()});
                }
                return;
            }
            if (TextUtils.isEmpty(m.getBody())) {
                return;
            }
            onIncoming(StringUtils.parseBareAddress(m.getFrom()), m.getBody(), m.getPacketID());
        }
    };

    private void onIncoming(String from, String body, String packetId) {
        Message msg = MessageUtils.parserMessage(body);
        if (msg == null) {
            // not a <msg> document: keep it as plain text, the views need a message
            msg = Message.createMesssage();
            msg.creator = from;
            msg.to = myJid;
            msg.setMsgBody(new TextMsgBody(body));
        }
        ChatModel chat = ChatModel.buildFromMessage(msg, ChatModel.Direction.Incoming, ChatModel.DeliveryStatus.DSNew, false);
        chat.jid = from; // the sender as the server saw it, not as the body claims
        chat.packetId = packetId;
        ChatService.getInstance().addChatMessage(this, chat);

        long userId = IMConfiguration.getUserIdByJabberId(from);
        ContactModel contact = ContactService.getInstance().getContact(this, userId);
        if (contact == null && userId > 0) {
            // the conversation list shows chats of known contacts only
            final Context ctx = getApplicationContext();
            NetworkManager.startQuery(new GetRequest("/users/" + userId, null), new HttpJsonResponseHandler() {
                @Override
                public boolean onSuccessJson(JsonElement json) {
                    User user = GSONUtil.getGsonInstence().fromJson(json, User.class);
                    if (user != null && user.id != null && ContactService.getInstance().getContact(ctx, user.id) == null) {
                        ContactService.getInstance().saveUserAsContact(ctx, user, false);
                    }
                    return false;
                }
            });
        }
        notifyMessage(from, userId, contact != null ? contact.name : null, MessageUtils.getMessageSummary(chat));
    }

    /** One status-bar notification per conversation (tag = jid); clearNotifications removes it. */
    private void notifyMessage(String jid, long userId, String title, String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(NOTIFY_CHANNEL, "聊天消息",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, NOTIFY_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra(ChatActivity.INTENT_USER_ID, userId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(this, (int) userId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(TextUtils.isEmpty(title) ? "新消息" : title)
                .setContentText(text)
                .setContentIntent(pi)
                .setAutoCancel(true);
        nm.notify(jid, 0, builder.build());
    }
}
