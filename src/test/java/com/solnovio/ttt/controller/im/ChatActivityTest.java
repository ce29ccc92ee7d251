/*
 * Drives ChatActivity against a test chat server: the test logs in as ME with PEER online as a
 * contact, opens the chat for the peer's id, then sends or receives through the peer stub. It
 * covers text, paging of older messages, photos, voice, startup recommendations, intro requests,
 * link cards and resending a failed message. Each test checks both ends: the raw XML body the peer
 * receives (via peer.next) and the texts shown under the window's decor view (via shownTexts), and
 * where needed the stored chat record or the server's REST data. loginWithPeer and openChat must
 * run in that order, since openChat reads peer.id and sets the chat field that root reads.
 */
package com.solnovio.ttt.controller.im;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.solnovio.ttt.controller.common.WebViewActivity;
import com.solnovio.ttt.controller.investor.ReferStartup2Investor;
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.message.msgbody.ImageMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.VoiceMsgBody;
import com.solnovio.ttt.im.service.ChatService;
import com.solnovio.ttt.im.util.MessageUtils;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.service.FileStoreService;
import com.solnovio.ttt.testutil.BackendServer;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.MD5Utils;
import com.solnovio.ttt.view.dialog.DialogConfirm;

import com.solnovio.ttt.R;
import com.solnovio.ttt.im.service.ContactService;
import com.solnovio.ttt.testutil.ChatServer;
import com.solnovio.ttt.testutil.ChatTest;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat with a contact (ChatActivity hosting ChatFragment). */
public class ChatActivityTest extends ChatTest {
    /**
     * Login phone numbers: ME is the account the app logs in with, PEER the account behind the
     * peer stub.
     */
    static final String ME = "13901060001", PEER = "13901060002";

    /**
     * Set by loginWithPeer and read by openChat and the tests; chat is set by openChat or directly
     * by a test before root is used.
     */
    ChatServer.Peer peer;
    ChatActivity chat;

    /** Logs in as ME, online, with the peer online and known as a contact. */
    void loginWithPeer() throws Exception {
        // The peer is set up before ME logs in, and the login only counts as done once the contact
        // service reports the peer as a friend.
        peer = peer(PEER);
        loginOnline(ME);
        waitFor(() -> ContactService.getInstance().isFriend(RuntimeEnvironment.getApplication(), peer.id));
    }

    void openChat() {
        chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra(ChatActivity.INTENT_USER_ID, peer.id)).setup().get();
        // The chat is ready only once the message input exists and is shown, which is when the
        // tests start typing or clicking.
        waitFor(() -> chat.findViewById(R.id.txtMsgInput) != null && chat.findViewById(R.id.txtMsgInput).isShown());
    }

    View root() {
        return chat.getWindow().getDecorView();
    }

    @Test
    public void textBothWays() throws Exception {
        loginWithPeer();
        openChat();
        ((EditText) chat.findViewById(R.id.txtMsgInput)).setText("明天 10 点见 <ok>");
        click(chat.findViewById(R.id.btnSendMsg));
        Message m = peer.next();
        // The sent body escapes the angle brackets as &lt; and &gt; inside the msg element, while
        // the bubble shows the text as typed.
        assertTrue(m.getBody(), m.getBody().endsWith("contentType=\"text\">明天 10 点见 &lt;ok&gt;</msg>"));
        waitFor(() -> shownTexts(root()).contains("明天 10 点见 <ok>"));

        // The ampersand arrives through the peer's text helper and must show unescaped on screen.
        peer.send(1601, peer.text(1601, "好的 & 收到"));
        waitFor(() -> shownTexts(root()).contains("好的 & 收到"));
    }

    @Test
    public void olderMessagesLoadWhenScrolledToTheTop() throws Exception {
        loginWithPeer();
        // Twelve messages are sent, one more page than the first page of 10 holds, so two stay
        // unloaded until scrolling.
        for (int i = 1; i <= 12; i++) {
            peer.send(1601, peer.text(1601, "第" + i + "条"));
            // Spaces the sends out so no two messages fall within the same few milliseconds.
            Thread.sleep(5);
        }
        // Waits until the last stored record is the 12th message, so all 12 are in the store
        // before the chat opens.
        waitFor(() -> "第12条".equals(MessageUtils.getMessageSummary(ChatService.getInstance().getUserLastChatRecord(RuntimeEnvironment.getApplication(), peer.id))));
        openChat();
        ListView list = chat.findViewById(R.id.lv_msg);
        waitFor(() -> list.getAdapter().getCount() == 1 + 10);  // the load-more header and the newest page
        // The first page holds messages 3 to 12, so message 2 is not shown yet.
        assertFalse(shownTexts(root()).contains("第2条"));
        list.setSelection(0);
        // Scrolling to position 0 and reporting the idle scroll state is what triggers the load of
        // the older page: 1 header plus all 12 messages.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.getAdapter().getCount() == 1 + 12);
        waitFor(() -> shownTexts(root()).contains("第2条"));
    }

    /** The url="..." of a received msg body. */
    static String url(Message m) {
        // Takes the first url attribute in the body; a body with none fails the assert, and the
        // failure message is the body.
        Matcher u = Pattern.compile(" url=\"([^\"]+)\"").matcher(m.getBody());
        assertTrue(m.getBody(), u.find());
        return u.group(1);
    }

    @Test
    public void photoFromTheGallery() throws Exception {
        loginWithPeer();
        openChat();
        File picked = new File(chat.getCacheDir(), "gallery.png");
        // The gallery file is the backend's own image, so its bytes can be compared with what gets
        // uploaded.
        Files.write(picked.toPath(), ChatServer.read(new URL(BackendServer.URL + "/img/gallery.png").openStream()));
        click(chat.findViewById(R.id.btnAddAttachment));
        click(chat.findViewById(R.id.btnPickPhoto));
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Hands back a file Uri as the picker's result, the same way a gallery app would answer
        // the ACTION_PICK.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Message m = peer.next();
        assertTrue(m.getBody(), m.getBody().contains("contentType=\"image/png\"><img url=\"" + BackendServer.URL + "/files/"));
        // The body sent to the peer carries only the uploaded url, never the sender's local path.
        assertFalse(m.getBody().contains("imgLocalPath"));
        ChatModel row = ChatService.getInstance().getUserLastChatRecord(chat, peer.id);
        assertEquals(ChatModel.DeliveryStatus.DSSendOrRead, row.deliveryStatus);
        String local = ((ImageMsgBody) row.message.getMsgBody()).imgLocalPath.substring("file://".length());
        assertArrayEquals(Files.readAllBytes(new File(local).toPath()), ChatServer.read(new URL(url(m)).openStream()));
    }

    @Test
    public void voiceMessageBothWays() throws Exception {
        loginWithPeer();
        openChat();
        // Replaces the microphone: each read returns the full requested size after a pause
        // proportional to it.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 16);  // the microphone's pace: 16 bytes a millisecond
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return size;
            }
        });
        final int[] pcm = new int[1];
        // Counts every byte the app writes to an AudioTrack, to check that playback decodes the
        // whole received file.
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> pcm[0] += data.length;
        ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            click(chat.findViewById(R.id.btnVoiceTextToggle));
            View hold = chat.findViewById(R.id.btnVoiceInput);
            // Holding the voice button for 1500 ms records about a second and a half of audio.
            hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            Thread.sleep(1500);
            hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));

            Message m = peer.next();
            assertTrue(m.getBody(), m.getBody().contains("contentType=\"audio/caf\"><voicemsg url="));
            assertFalse(m.getBody().contains("localPath"));
            byte[] sent = ChatServer.read(new URL(url(m)).openStream());
            // The upload must be 4096 bytes plus a whole number of 38-byte units, each counted as
            // 20 ms; for 75 units that is 6946 bytes and 75*20/1000 = 1 second after integer
            // division.
            assertEquals(0, (sent.length - 4096) % 38);
            int seconds = (sent.length - 4096) / 38 * 20 / 1000;
            assertTrue(seconds >= 1);
            assertTrue(m.getBody(), m.getBody().contains(" duration=\"" + seconds + ".0\""));

            // Swapping the creator and to ids turns the sent body into one the peer sends back to
            // ME, so the same voice file now arrives as a received message.
            peer.send(1601, m.getBody().replace("creator=\"1601@", "creator=\"1602@").replace("to=\"1602@", "to=\"1601@"));
            // Both bubbles, sent and received, show the duration as seconds followed by a quote
            // mark.
            waitFor(() -> shownTexts(root()).stream().filter(t -> t.equals(seconds + "\"")).count() == 2);
            clickText(root(), seconds + "\"");  // the received one: played from the backend
            File cached = new File(FileStoreService.getIMDir("voice"), MD5Utils.getMD5(url(m)));
            // Playback is done when the cache file, named by the MD5 of the url, has the full
            // upload size and the speaker got 320 bytes per unit, e.g. 75 units give 24000 bytes.
            waitFor(() -> cached.length() == sent.length && pcm[0] == (sent.length - 4096) / 38 * 320);
            // Playing the received message marks it as listened to in the stored record.
            assertTrue(((VoiceMsgBody) ChatService.getInstance().getUserLastChatRecord(chat, peer.id).message.getMsgBody()).hasListen);
        } finally {
            // The shadow audio hooks are static, so they are removed even when an assert fails,
            // leaving later tests with the default source.
            ShadowAudioTrack.removeAudioDataListener(speaker);
            ShadowAudioRecord.clearSource();
        }
    }

    @Test
    public void recommendAStartup() throws Exception {
        loginWithPeer();
        openChat();
        click(chat.findViewById(R.id.btnAddAttachment));
        click(chat.findViewById(R.id.btnReferStartup));
        ReferStartup2Investor refer = waitForActivity(ReferStartup2Investor.class);
        // The investor handed to the recommend screen has no phone number.
        assertNull(GSONUtil.getGsonInstence().fromJson(refer.getIntent().getStringExtra("investor"), User.class).phone);
        ListView list = refer.findViewById(R.id.lsStartups);
        waitFor(() -> list.getAdapter().getCount() > 1);  // the followed startup, and the footer
        // Picks the first row, the startup ME follows, before sending.
        list.performItemClick(null, 0, 0);
        click(refer.findViewById(R.id.btnSend));
        waitFor(refer::isFinishing);
        waitFor(() -> shownTexts(root()).contains("云图科技"));
        // The recommendation also creates a StartupRefered notification, read here with the peer's
        // own token.
        JsonObject notes = ChatServer.rest("GET", "/notifications", peer.token, null);
        assertTrue(notes.toString(), notes.toString().contains("\"type\":\"StartupRefered\""));
    }

    @Test
    public void aStrangersProfileArrivingAfterTheChatWasLeftOpensTheChatOnReturn() throws Exception {
        loginOnline(ME);
        // The chat is created for a user id that is not a contact yet, and its state is saved as
        // if it were left in the background.
        ActivityController<ChatActivity> left = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra(ChatActivity.INTENT_USER_ID, 1310L)).create().saveInstanceState(new Bundle());
        waitFor(() -> ContactService.getInstance().getContact(RuntimeEnvironment.getApplication(), 1310) != null);
        // Only after the stranger's contact arrives does the activity come back to the front, and
        // its input must then appear.
        chat = left.start().resume().visible().get();
        waitFor(() -> chat.findViewById(R.id.txtMsgInput) != null);
    }

    @Test
    public void acceptAnIntroRequest() throws Exception {
        // This account has a pending intro request from user 1609.
        loginOnline("13901060008");
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> ContactService.getInstance().getContact(app, 1609) != null);  // mirrored from /notifications
        chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra(ChatActivity.INTENT_USER_ID, 1609L)).setup().get();
        waitFor(() -> shownTexts(root()).contains("请求乙想约谈你"));
        // Until the request is accepted, the input panel stays hidden.
        assertFalse(chat.findViewById(R.id.panelInputArea).isShown());  // not a friend yet
        clickText(root(), "接受");
        while (true) {
            try {
                waitFor(() -> chat.findViewById(R.id.panelInputArea).isShown());
                break;
            } catch (IllegalArgumentException e) {
                // Robolectric hands ChatFragment's receiver a second friend-status broadcast, sent before the first
                // one made it unregister itself; Android drops a broadcast for a receiver unregistered meanwhile
                assertEquals("Receiver not registered: null", e.getMessage());
            }
        }
        assertFalse(shownTexts(root()).contains("接受"));
        assertTrue(ContactService.getInstance().isFriend(app, 1609));
        // Logs in as the requester to read the notifications sent to that side.
        JsonObject login = ChatServer.rest("POST", "/login", null, "{\"account\":\"13901060009\",\"password\":\"pass1234\"}");
        JsonObject notes = ChatServer.rest("GET", "/notifications", login.get("token").getAsString(), null);
        assertTrue(notes.toString(), notes.toString().contains("\"type\":\"AcceptTalk\""));
    }

    @Test
    @Config(qualifiers = "h1200dp")  // both new cards in view
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // text measured and wrapped as on a device
    public void linksOpenTheDetailOrTheWebPage() throws Exception {
        // Two cards arrive first: a link with an app url and an elink with a web url; each click
        // must start a different screen.
        loginWithPeer();
        openChat();
        String head = "<msg to=\"1601@localhost\" creator=\"1602@localhost\" uuid=\"";
        peer.send(1601, head + "l1\" contentType=\"link\"><link title=\"看看这个项目\" url=\"solnovio://startups/101\" /></msg>");
        peer.send(1601, head + "l2\" contentType=\"elink\"><link title=\"投融指南\" subtitle=\"须知\" url=\"http://h.example/helps\" /></msg>");
        waitFor(() -> shownTexts(root()).containsAll(Arrays.asList("看看这个项目", "投融指南", "须知")));
        clickText(root(), "看看这个项目");
        Intent detail = shadowOf(chat).getNextStartedActivity();
        assertEquals(StartupDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(101L, detail.getLongExtra(StartupDetailActivity.INTENT_STARTUP_ID, 0));
        clickText(root(), "投融指南");
        Intent web = shadowOf(chat).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://h.example/helps", web.getStringExtra(WebViewActivity.INTENT_URL));

        // in a 320 px window the cards' texts show whole, not cut in a column a few characters wide
        String card = "\" desc=\"一份关于储能行业的研究报告，覆盖上下游\" subtitle=\"2024 下半年\" subdesc=\"电池、逆变器与系统集成\" url=\"http://h.example/r\" /></msg>";
        peer.send(1601, head + "l3\" contentType=\"elink\"><link title=\"储能行业报告" + card);
        peer.send(1601, head + "l4\" contentType=\"flink\"><link title=\"储能项目" + card);
        waitFor(() -> shownTexts(root()).containsAll(Arrays.asList("储能行业报告", "储能项目")));
        // Matches only views whose text is a whole quoted attribute value of the card, such as the
        // desc; such a view fails when it takes more than two lines or its layout is taller than
        // the view, which cuts the text off.
        assertNull(find(root(), TextView.class, t -> card.contains("\"" + t.getText() + "\"") && (t.getLineCount() > 2 || t.getLayout().getHeight() > t.getHeight())));
    }

    @Test
    public void failedMessageIsResent() throws Exception {
        loginWithPeer();
        openChat();
        // Dropping the roster connection is enough for the chat binder to lose its authentication,
        // so the send that follows fails.
        rosterBinder.disconnect();
        waitFor(() -> !chatBinder.isAuthenticated());
        ((EditText) chat.findViewById(R.id.txtMsgInput)).setText("离线时写的");
        click(chat.findViewById(R.id.btnSendMsg));
        waitFor(() -> shownTexts(root()).contains("离线时写的"));
        View failed = chat.findViewById(R.id.btnSendFailed);
        // The failed send keeps the bubble, with the failed button shown beside it.
        assertTrue(failed.isShown());

        rosterBinder.connect();
        waitFor(() -> chatBinder.isAuthenticated());
        click(failed);
        // Clicking the failed button asks for confirmation; only the OK button sends again.
        click(((DialogConfirm) ShadowDialog.getLatestDialog()).btnOk);
        assertTrue(peer.next().getBody().endsWith(">离线时写的</msg>"));
        waitFor(() -> !failed.isShown());
    }
}
