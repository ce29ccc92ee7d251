/*
 * Checks the notification actions in NotificationsActivity, reached from row 0 of the messages
 * tab. The test waits for four stored notifications and contact 1606, then uses the row helper to
 * find each notification by title and clicks its left or right action panel. It checks the result
 * label for accept and reject, a friend request when the sender is not a contact yet, and a chat
 * start when the sender is a contact.
 */
package com.solnovio.ttt.controller.im;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.controller.notification.NotificationsActivity;
import com.solnovio.ttt.im.service.ContactService;
import com.solnovio.ttt.model.Notification;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.NotifyService;
import com.solnovio.ttt.testutil.ChatServer;
import com.solnovio.ttt.testutil.ChatTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Handle notifications (NotificationsActivity): confirm, reject, contact. */
public class NotificationsTest extends ChatTest {

    /** The row whose title reads so, scrolled into view. */
    static NotificationsActivity.ItemView row(NotificationsActivity a, String title) {
        // Searches the adapter in order for the first item with this title, then scrolls to it and
        // lets the list lay out.
        ListView list = a.findViewById(R.id.lsNotifications);
        int i = 0;
        while (!title.equals(((Notification) list.getAdapter().getItem(i)).title)) i++;
        list.setSelection(i);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Adapter position minus the first visible position gives the index among the list's child
        // views, e.g. position 3 with position 1 on top is child 2.
        return (NotificationsActivity.ItemView) list.getChildAt(i - list.getFirstVisiblePosition());
    }

    @Test
    public void confirmRejectContact() throws Exception {
        loginAs("13901060005");
        Application app = RuntimeEnvironment.getApplication();
        // Page 1 with up to 10 items must hold exactly the 4 notifications, and 1606 must already
        // be a contact.
        waitFor(() -> NotifyService.getInstance().getNotifications(app, 1, 10).size() == 4 && ContactService.getInstance().isFriend(app, 1606));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.ll_tab_msg));
        waitFor(() -> shownTexts(main.getWindow().getDecorView()).contains("认投申请"));  // the latest one on row 0
        ((ListView) main.findViewById(R.id.lvChatRooms)).performItemClick(null, 0, 0);
        NotificationsActivity a = waitForActivity(NotificationsActivity.class);
        // The list is ready once it is shown and its adapter holds all 4 rows.
        waitFor(() -> a.findViewById(R.id.lsNotifications).isShown() && ((ListView) a.findViewById(R.id.lsNotifications)).getAdapter().getCount() == 4);

        NotificationsActivity.ItemView invest = row(a, "认投申请");
        // The right action of an invest request is the accept button.
        assertEquals("同意", invest.lbActionRightTitle.getText().toString());
        click(invest.panelActionRight);
        // The row is looked up again on each poll, since the list may rebind its views after the
        // answer.
        waitFor(() -> row(a, "认投申请").lbResult.isShown() && row(a, "认投申请").lbResult.getText().toString().equals("已接受"));
        // The left action rejects the follow-on request.
        click(row(a, "跟投申请").panelActionLeft);
        waitFor(() -> row(a, "跟投申请").lbResult.isShown() && row(a, "跟投申请").lbResult.getText().toString().equals("已拒绝"));

        click(row(a, "通知丙向你打招呼").panelActionRight);  // not a contact yet: asks for one
        waitFor(() -> "已发出好友请求，等待对方同意。".equals(ShadowToast.getTextOfLatestToast()));
        // The friend request is checked on the server: the roster fetched with the current token
        // now holds 1607.
        assertTrue(ChatServer.rest("GET", "/roster", AccountService.getInstance().getAccessToken(), null).toString().contains("\"id\":1607"));
        click(row(a, "通知乙向你打招呼").panelActionRight);  // a contact: opens the chat
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(1606L, chat.getLongExtra(ChatActivity.INTENT_USER_ID, 0));
    }
}
