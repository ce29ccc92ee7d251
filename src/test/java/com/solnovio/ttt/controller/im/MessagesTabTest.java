/*
 * Drives the messages tab of MainActivity against the test chat server: the unread badge, the
 * conversation list with the system notification entry on row 0, and what clicks and long presses
 * on its rows do. The test first waits until the roster, notifications and a greeting are stored,
 * then sends messages through a peer stub and polls the shown texts under the window's decor view.
 * Row 0 opens NotificationsActivity and marks the latest notification read, while a conversation
 * row opens ChatActivity and, on a long press with confirmation, deletes the conversation.
 */
package com.solnovio.ttt.controller.im;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.controller.notification.NotificationsActivity;
import com.solnovio.ttt.im.model.ContactModel;
import com.solnovio.ttt.im.service.ChatService;
import com.solnovio.ttt.im.service.ContactService;
import com.solnovio.ttt.service.NotifyService;
import com.solnovio.ttt.testutil.ChatServer;
import com.solnovio.ttt.testutil.ChatTest;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.view.dialog.DialogConfirm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Conversations and system notifications on the messages tab (TabMsgFragment). */
public class MessagesTabTest extends ChatTest {

    @Test
    public void conversationsAndNotifications() throws Exception {
        ChatServer.Peer peer = peer("13800000001");  // 张伟: his row is not the notification entry
        loginOnline("13901060003");
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> ContactService.getInstance().isFriend(app, peer.id) && NotifyService.getInstance().getLastNotifications(app) != null
                && ChatService.getInstance().getUserLastChatRecord(app, 189) != null);  // roster, notifications, the greeting
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        View root = main.getWindow().getDecorView();
        TextView badge = main.findViewById(R.id.lbMsgCount);
        // The badge must show the stored unread count plus one, e.g. "3" when 2 were already
        // unread.
        int unread = ConfigUtil.getIntConfig("newMsgCount", 0);
        peer.send(1603, peer.text(1603, "在吗"));
        waitFor(() -> badge.isShown() && badge.getText().toString().equals(String.valueOf(unread + 1)));

        click(main.findViewById(R.id.ll_tab_msg));
        waitFor(() -> shownTexts(root).containsAll(Arrays.asList("系统通知", "消息乙关注了你", "张伟", "在吗", "天天投小秘书")));
        // Opening the messages tab clears the badge.
        assertFalse(badge.isShown());
        peer.send(1603, peer.text(1603, "第二条"));
        // Each conversation row shows only its latest message, so the second text replaces the
        // first.
        waitFor(() -> shownTexts(root).contains("第二条") && !shownTexts(root).contains("在吗"));
        controller.pause().resume();  // as when a chat opens over the tab and closes
        waitFor(() -> shownTexts(root).contains("第二条") && !shownTexts(root).contains("在吗"));

        ListView rooms = main.findViewById(R.id.lvChatRooms);
        // Starts at 1 because row 0 is the notification entry, then steps down to the peer's row.
        int row = 1;
        while (((ContactModel) rooms.getAdapter().getItem(row)).id != peer.id) row++;
        rooms.performItemClick(null, row, row);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(peer.id, chat.getLongExtra(ChatActivity.INTENT_USER_ID, 0));

        // the long press is taken, so the list does not also open the chat
        assertTrue(rooms.getOnItemLongClickListener().onItemLongClick(rooms, null, row, row));
        // Confirming deletes the whole conversation: the row leaves the list and the stored last
        // record is gone.
        click(((DialogConfirm) ShadowDialog.getLatestDialog()).btnOk);
        waitFor(() -> !shownTexts(root).contains("张伟"));
        assertNull(ChatService.getInstance().getUserLastChatRecord(app, peer.id));

        // Row 0 opens the notifications screen and marks the latest notification as read.
        rooms.performItemClick(null, 0, 0);
        assertEquals(NotificationsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(NotifyService.getInstance().getLastNotifications(app).read);
    }
}
