/*
 * Drives the Me tab's follow screens in Robolectric against BackendServer, logging in as fixed
 * accounts whose data the assertions depend on. Each test either opens a screen by clicking a
 * panel on the main activity or builds it directly, then polls with waitFor until the loaded rows
 * appear. One test points the server URL at a closed port so the first page of each list fails,
 * then restores the URL and fires idle scroll events until every list shows data, showing that a
 * failed page is requested again. The last test picks a followed investor and sends a note through
 * a popup.
 */
package com.solnovio.ttt.controller.me;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.investor.InvestorDetailActivity;
import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.testutil.AppTest;
import com.solnovio.ttt.testutil.BackendServer;
import com.solnovio.ttt.utils.ConfigUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import static com.solnovio.ttt.testutil.MeHelper.clickText;
import static com.solnovio.ttt.testutil.MeHelper.openTab;
import static com.solnovio.ttt.testutil.MeHelper.root;
import static com.solnovio.ttt.testutil.MeHelper.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** What I follow, who follows me, picking a followed person to talk to, my talks. */
public class MeFollowTest extends AppTest {


    @Test
    public void myFollowingsFollowersAndTalksFromTheMeTab() {
        // This account's following count is 3, the sum of the two kinds checked below: 2 startups
        // + 1 investor.
        final MainActivity main = openTab("13901051501", R.id.ll_tab_my);
        waitFor(() -> "3".equals(text(main, R.id.lbFollowingsCount)));

        click(main.findViewById(R.id.panelFollowingsCount));
        final MyFollowingsActiviy followings = waitForActivity(MyFollowingsActiviy.class);
        // Each tab label carries its own count, 2 and 1, and these must add up to the total shown
        // on the Me tab.
        waitFor(() -> "项目（2）".equals(text(followings, R.id.btnTabStartups)) && "投资人（1）".equals(text(followings, R.id.btnTabInvestors)));
        waitFor(() -> shows(root(followings), "推广项目一") && shows(root(followings), "推广项目二"));
        // The startups tab is selected first, so the investor row must not be rendered yet. After
        // switching tabs, the startup rows must be gone, which shows that each tab holds its own
        // list.
        assertNull(findText(root(followings), "认证投资人丙"));
        click(followings.findViewById(R.id.btnTabInvestors));
        waitFor(() -> shows(root(followings), "认证投资人丙"));
        assertNull(findText(root(followings), "推广项目一"));
        clickText(root(followings), "认证投资人丙");
        // Tapping the row only queues an intent; the shadow returns that intent without launching
        // the detail screen.
        Intent investor = shadowOf(followings).getNextStartedActivity();
        assertEquals(InvestorDetailActivity.class.getName(), investor.getComponent().getClassName());

        // Another panel on the same main activity opens a separate screen that lists only followed
        // startups.
        click(main.findViewById(R.id.panelMyFollowing));
        final MyFollowingActivity following = waitForActivity(MyFollowingActivity.class);
        waitFor(() -> shows(root(following), "推广项目一") && shows(root(following), "推广项目二"));

        click(main.findViewById(R.id.panelFollowersCount));
        final MyFollowersActivity followers = waitForActivity(MyFollowersActivity.class);
        waitFor(() -> shows(root(followers), "粉丝测试员乙"));
        // The followers screen's header text is checked as well as its row.
        assertNotNull(findText(root(followers), "关注我的人"));

        click(main.findViewById(R.id.panelTalksCount));
        final MyTalksActivity talks = waitForActivity(MyTalksActivity.class);
        waitFor(() -> shows(root(talks), "推广项目一") && shows(root(talks), "推广项目二"));
    }

    @Test
    public void emptyListsSayThereIsNothing() {
        // This account has no followings, followers or talks. Waiting for its name makes sure the
        // profile has loaded before any panel is clicked.
        final MainActivity main = openTab("13901051508", R.id.ll_tab_my);
        waitFor(() -> "设置测试员辛".equals(text(main, R.id.lbName)));
        click(main.findViewById(R.id.panelFollowingsCount));
        final MyFollowingsActiviy followings = waitForActivity(MyFollowingsActiviy.class);
        waitFor(() -> shows(root(followings), "没有关注的项目"));
        // Even with nothing followed, the investors tab label still shows an explicit zero count.
        waitFor(() -> "投资人（0）".equals(text(followings, R.id.btnTabInvestors)));
        click(main.findViewById(R.id.panelFollowersCount));
        final MyFollowersActivity followers = waitForActivity(MyFollowersActivity.class);
        waitFor(() -> shows(root(followers), "还没有人关注"));
        click(main.findViewById(R.id.panelTalksCount));
        final MyTalksActivity talks = waitForActivity(MyTalksActivity.class);
        waitFor(() -> shows(root(talks), "没有约谈记录"));
    }

    @Test
    public void aPageThatFailedIsAskedAgainOnTheNextScroll() throws Exception {
        loginAs("13901051501");
        // Binding port 0 takes a free ephemeral port, and leaving the try block closes the socket.
        // The URL then points at a port nothing listens on, so every request is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            ConfigUtil.setConfig("serverUrl", "http://127.0.0.1:" + closed.getLocalPort(), false);
        }
        // All three screens are built directly, so their first page loads start while the server
        // is unreachable.
        final MyFollowingsForTalkActivity pick = Robolectric.buildActivity(MyFollowingsForTalkActivity.class).setup().get();
        final MyFollowingActivity following = Robolectric.buildActivity(MyFollowingActivity.class).setup().get();
        final MyFollowingsActiviy followings = Robolectric.buildActivity(MyFollowingsActiviy.class).setup().get();
        // Twenty waits on a condition that is already true give the first page requests time to
        // run and fail against the closed port before the real URL is restored.
        for (int i = 0; i < 20; i++) waitFor(() -> true);
        ConfigUtil.setConfig("serverUrl", BackendServer.URL, false);
        // Each poll sends an idle scroll state to every list again. The condition only turns true
        // once each list has re-requested its failed page from the restored server.
        waitFor(() -> {
            pick.onScrollLsInvestors.onScrollStateChanged(null, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            following.onScrollListener.onScrollStateChanged((AbsListView) following.findViewById(R.id.lsStartups),
                    AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            followings.onScrollLsStartup.onScrollStateChanged(null, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            followings.onScrollLsInvestors.onScrollStateChanged(null, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            return shows(root(pick), "认证投资人丙") && shows(root(following), "推广项目一")
                    && shows(root(followings), "推广项目一") && "投资人（1）".equals(text(followings, R.id.btnTabInvestors));
        });
    }

    @Test
    public void pickAFollowedPersonAndSayHello() {
        loginAs("13901051502");
        // The picker is built only after the account service reports a bound phone for this login.
        waitFor(() -> AccountService.getInstance().hasBindPhone());
        final MyFollowingsForTalkActivity pick = Robolectric.buildActivity(MyFollowingsForTalkActivity.class).setup().get();
        waitFor(() -> shows(root(pick), "认证投资人丙") && shows(root(pick), "关注测试员甲"));
        clickText(root(pick), "认证投资人丙");
        // Tapping a row opens a popup window rather than an activity, so the latest popup is read
        // from the application's shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        final View talk = popup.getContentView();
        assertNotNull(findText(talk, "认证投资人丙"));
        ((EditText) talk.findViewById(R.id.txtNote)).setText("你好，想认识一下");
        click(talk.findViewById(R.id.btnSend));
        // Success shows as a panel inside the same popup becoming visible, not as a toast or the
        // popup closing.
        waitFor(() -> talk.findViewById(R.id.panelSucceed).getVisibility() == View.VISIBLE);
    }
}
