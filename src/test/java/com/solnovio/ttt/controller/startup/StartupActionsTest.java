/*
 * Covers actions on a startup: asking for a talk from the detail screen and from a row in the
 * startups tab, following and unfollowing, and sharing. Tests open StartupDetailActivity with
 * openDetail, signing in or reusing an earlier activity, and drive the popups it shows. They then
 * check the backend JSON, AccountService.me, the ChatService records or the intents started. The
 * talk rules cover an empty note, a startup with no operator, an account without a phone and a
 * friend of the operator. The share test follows the answer back through WXEntryActivity.
 */
package com.solnovio.ttt.controller.startup;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.im.ChatActivity;
import com.solnovio.ttt.controller.register.ValidatePhoneInputPhoneFragment;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.message.msgbody.RequestIntroMsgBody;
import com.solnovio.ttt.im.service.ChatService;
import com.solnovio.ttt.im.service.ContactService;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.testutil.StartupListHelper;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ask for a talk (from a startup's detail screen and from its row in the startups tab), follow and unfollow, share to WeChat. */
public class StartupActionsTest extends StartupListHelper {

    @Test
    public void askForATalkSendsTheNoteAndAddsTheChatRow() {
        StartupDetailActivity a = openDetail("13901030001", 1301);
        // For a user who is not a friend of the operator, the panel reads as a talk request. For a
        // friend it reads as chat and opens ChatActivity, as the third test shows.
        assertEquals("约谈", ((TextView) view(a, R.id.lbTalkTitle)).getText().toString());
        click(view(a, R.id.panelTalk));
        View talk = popup();
        ((EditText) talk.findViewById(R.id.txtNote)).setText("想了解甲测项目的进展");
        click(talk.findViewById(R.id.btnSend));
        waitFor(() -> shown(talk.findViewById(R.id.panelSucceed)));
        // Sending posts the note to the startup's intros and raises me.statistic.intro to 1. It
        // also writes an outgoing chat record to user 1310 that carries the note. That record is
        // written later, so it is polled.
        assertTrue(get("/startups/1301/intros").toString().contains("想了解甲测项目的进展"));
        assertEquals(1, (int) AccountService.getInstance().me.statistic.intro);
        waitFor(() -> ChatService.getInstance().getUserLastChatRecord(a, 1310) != null);
        ChatModel chat = ChatService.getInstance().getUserLastChatRecord(a, 1310);
        assertEquals(ChatModel.Direction.OutGoing, chat.direction);
        assertEquals("想了解甲测项目的进展", ((RequestIntroMsgBody) chat.message.getMsgBody()).desc);
        // the popup closes itself; the next talk starts from the last note
        waitFor(() -> !shadowOf(app()).getLatestPopupWindow().isShowing());
        click(view(a, R.id.panelTalk));
        assertEquals("想了解甲测项目的进展", ((EditText) popup().findViewById(R.id.txtNote)).getText().toString());
    }

    @Test
    public void askForATalkFromAStartupRowCountsItOnTheRow() {
        login("13901030003");
        startMain();
        // The footer shows the item count once the list has loaded. The row's talk count is read
        // before the action.
        waitFor(() -> footer().equals("共3个项目"));
        View row = row(ls, position("云图科技"));
        int before = Integer.parseInt(text(row, R.id.lbTalkedCount));
        assertFalse(row.findViewById(R.id.vTalked).isSelected());
        click(row.findViewById(R.id.panelTalked));
        View talk = popup();
        ((EditText) talk.findViewById(R.id.txtNote)).setText("从列表约谈云图科技");
        click(talk.findViewById(R.id.btnSend));
        waitFor(() -> shown(talk.findViewById(R.id.panelSucceed)));
        // The same row view updates in place: the count rises by one and vTalked becomes selected.
        assertEquals(String.valueOf(before + 1), text(row, R.id.lbTalkedCount));
        assertTrue(row.findViewById(R.id.vTalked).isSelected());
    }

    @Test
    public void talkRules_emptyNoteOrNoOperatorRefused_noPhoneAsksToBind_friendOpensChat() {
        StartupDetailActivity a = openDetail("13901030004", 1303);
        click(view(a, R.id.panelTalk));
        View talk = popup();
        ((EditText) talk.findViewById(R.id.txtNote)).setText("");
        click(talk.findViewById(R.id.btnSend));
        // An empty note is refused locally. Startup 1303 has no operator, so sending is refused
        // too, the send panel stays, and its intros remain empty.
        assertEquals("请输入约谈内容。", toast());
        ((EditText) talk.findViewById(R.id.txtNote)).setText("你好");
        click(talk.findViewById(R.id.btnSend));
        assertEquals("没有找到项目管理员。", toast());
        assertTrue(shown(talk.findViewById(R.id.panelSend)));
        assertEquals("{\"count\":0,\"data\":[]}", get("/startups/1303/intros").toString());

        StartupDetailActivity b = openDetail("u1309@mail.example", 1301);
        click(view(b, R.id.panelTalk));
        assertTrue(dialogTexts().contains("约谈，询价等服务需要验证你的手机号"));
        dialogOk();
        // Confirming the bind prompt puts ValidatePhoneInputPhoneFragment on top of the detail
        // activity's content.
        assertTrue(b.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ValidatePhoneInputPhoneFragment);

        Activity home = startApp("13901030011");
        // The friend list loads after startApp, so isFriend is polled before the detail opens.
        waitFor(() -> ContactService.getInstance().isFriend(home, 1310));
        StartupDetailActivity c = openDetail(home, 1301);
        assertEquals("聊天", ((TextView) view(c, R.id.lbTalkTitle)).getText().toString());
        click(view(c, R.id.panelTalk));
        assertEquals(1310L, started(ChatActivity.class).getLongExtra("contactId", 0));
    }

    @Test
    public void followThenUnfollowAStartup() {
        StartupDetailActivity a = openDetail("13901030003", 1301);
        waitFor(() -> shown(view(a, R.id.panelFollow)) && !shown(view(a, R.id.panelFollowing))); // both show until the state arrives
        click(view(a, R.id.panelFollow));
        waitFor(() -> shown(view(a, R.id.panelFollowing)) && !shown(view(a, R.id.panelFollow)));
        assertTrue(get("/startups/1301/followers").toString().contains("关注测试员"));

        // the state is read back when the screen opens again
        StartupDetailActivity b = openDetail(a, 1301);
        waitFor(() -> shown(view(b, R.id.panelFollowing)) && !shown(view(b, R.id.panelFollow)));
        click(view(b, R.id.panelFollowing));
        waitFor(() -> shown(view(b, R.id.panelFollow)) && !shown(view(b, R.id.panelFollowing)));
        assertFalse(get("/startups/1301/followers").toString().contains("关注测试员"));
    }

    @Test
    public void shareToWeChatFriends() {
        StartupDetailActivity a = openDetail("13901030004", 1301);
        click(view(a, R.id.panelTitleShare));
        View share = popup();
        assertEquals("分享项目", ((TextView) share.findViewById(R.id.lbTitle)).getText().toString());
        click(share.findViewById(R.id.btnShareSession));
        // the WeChat stand-in answers through the app's WXEntryActivity
        Intent answer = started(WXEntryActivity.class);
        // The transaction id begins with startup- followed by the startup id.
        String transaction = answer.getStringExtra("wx.resp.transaction");
        assertTrue(transaction.startsWith("startup-1301-"));
        // Building WXEntryActivity with the answer stores a result under wxResp plus the
        // transaction. It must read back 0, where -1 is only the default when nothing was stored.
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        assertEquals(0, ConfigUtil.getIntConfig("wxResp:" + transaction, -1));

        // a startup without a logo is shared without a thumbnail
        click(view(openDetail(a, 1200), R.id.panelTitleShare));
        click(popup().findViewById(R.id.btnShareSession));
        assertTrue(started(WXEntryActivity.class).getStringExtra("wx.resp.transaction").startsWith("startup-1200-"));
    }
}
