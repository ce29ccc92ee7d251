/*
 * Drives the investor profile screen end to end against a backend, signed in as various seeded
 * users. Most tests reach the profile from the relation list, or through profileRows, then find a
 * typed row view and tap into the screens it opens: the role grid, all followed startups, the
 * refer screen, the talk popup or a chat. Several tests then log in as the other party and read
 * /notifications to check what the server recorded. Each test waits on a condition before reading
 * any view that fills in from the network.
 */
package com.solnovio.ttt.controller.investor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.common.RoleDetailActivity;
import com.solnovio.ttt.controller.im.ChatActivity;
import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.im.service.ContactService;
import com.solnovio.ttt.service.CacheService;
import com.solnovio.ttt.testutil.AppTest;
import com.solnovio.ttt.testutil.BackendServer;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.view.common.EmptyView;
import com.solnovio.ttt.view.investor.InvestorActionsView;
import com.solnovio.ttt.view.investor.InvestorFollowingStartupView;
import com.solnovio.ttt.view.investor.InvestorHasInvestStartupView;
import com.solnovio.ttt.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import static com.solnovio.ttt.testutil.InvestorsHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 周晓's profile (1401: 6 invested startups, 5 followed, a college) seen by 1440, who has her in the contacts.
 * The profile actions as 项目推荐人 (1450: follows 蓉城文创, chat friend of 1402).
 */
public class InvestorDetailTest extends AppTest {

    /**
     * Logs in as 1440, switches to the relation list and waits until the profile's owner is
     * listed, then taps that row and returns the detail screen's list of profile rows.
     */
    static ListView openFromMyRelationList() {
        MainActivity main = mainOnTab("13901041440", R.id.ll_tab_investor);
        click(main.findViewById(R.id.btnListRelation));
        final ListView list = (ListView) main.findViewById(R.id.lsInvestors);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return names(list.getAdapter()).contains("周晓"); }
        });
        // The index comes from the names list, so the header count is added to address the row in
        // the list's own adapter, which counts header views first.
        click(list.getAdapter().getView(names(list.getAdapter()).indexOf("周晓") + list.getHeaderViewsCount(), null, list));
        return (ListView) waitForActivity(InvestorDetailActivity.class).findViewById(R.id.lsDetail);
    }

    @Test
    public void profileShowsIntroRolesCompanyFollowsCollegesStatsAndShares() {
        final ListView rows = openFromMyRelationList();
        // The followed-startups row is taken as the sign that the profile has loaded, so the text
        // is collected only after it appears.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return row(rows, InvestorFollowingStartupView.class) != null; }
        });
        StringBuilder shown = new StringBuilder();
        // All row texts are joined into one string, so each expected phrase can sit in any row.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) shown.append(texts(rows.getAdapter().getView(i, null, rows)));
        for (String s : new String[]{"周晓", "文创方向天使投资人", "你的通讯录好友", "个人简介", "十五年文化产业从业经历", "投资案例", "所在公司", "火锅学院",
                "关注项目", "教育背景", "清华大学", "关注：5"})
            assertTrue(s + " in " + shown, shown.indexOf(s) >= 0);

        Activity detail = (Activity) rows.getContext();
        click(detail.findViewById(R.id.panelTitleShare));
        // The share panel opens as a popup window, and the session button is looked up inside its
        // content view.
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnShareSession));
        String shared = waitForActivity(WXEntryActivity.class).getIntent().getExtras().toString();
        // The shared extras must carry an investor link part with the profile id 1401.
        assertTrue(shared, shared.contains("investor-1401-"));
    }

    @Test
    public void aFollowersPageThatFailedIsAskedAgainOnTheNextScroll() throws Exception {
        // Binding port 0 gets a free port, and leaving the try closes it, so the server URL points
        // at a port where nothing listens and the first page request fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            ConfigUtil.setConfig("serverUrl", "http://127.0.0.1:" + closed.getLocalPort(), false);
        }
        Intent followers = new Intent(RuntimeEnvironment.getApplication(), RoleDetailActivity.class)
                .putExtra(RoleDetailActivity.INTENT_DESC, "共{{count}}个关注的人")
                .putExtra(RoleDetailActivity.INTENT_ENTITY_TYPE, "Startup").putExtra(RoleDetailActivity.INTENT_ENTITY_ID, 101L)
                .putExtra(RoleDetailActivity.INTENT_ROLE_TYPE, RoleDetailActivity.CUSTOM_ROLE_TYPE_FOLLOWER);
        final RoleDetailActivity roles = Robolectric.buildActivity(RoleDetailActivity.class, followers).setup().get();
        // Twenty trivially true waits let the first request run and fail before the working URL is
        // restored on the next line.
        for (int i = 0; i < 20; i++) waitFor(() -> true);
        ConfigUtil.setConfig("serverUrl", BackendServer.URL, false);
        final GridView grid = (GridView) roles.findViewById(R.id.gdRoles);
        // Each poll reports an idle scroll state, which is what makes the grid ask for a page
        // again; the description shows the count of 3 only once a page has loaded from the real
        // server.
        waitFor(() -> {
            shadowOf(grid).getOnScrollListener().onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            return "共3个关注的人".equals(((TextView) roles.findViewById(R.id.lbRoleDesc)).getText().toString());
        });
    }

    @Test
    public void investedMoreOpensTheRoleGridAndFollowedMoreOpensAllFollowedStartups() {
        final ListView rows = openFromMyRelationList();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return row(rows, InvestorFollowingStartupView.class) != null; }
        });
        // The invested row shows at most four startups plus a "more" entry, so six investments
        // give five children and the "more" entry is child 4.
        ViewGroup invested = (ViewGroup) row(rows, InvestorHasInvestStartupView.class).findViewById(R.id.panelStartups);
        assertEquals(5, invested.getChildCount()); // 4 startups and "more" for 6
        click(invested.getChildAt(4));
        RoleDetailActivity roles = waitForActivity(RoleDetailActivity.class);
        // The role grid counts all six investments, not just the four shown on the profile.
        assertEquals("共6个投资案例", ((TextView) roles.findViewById(R.id.lbRoleDesc)).getText().toString());
        GridView grid = (GridView) roles.findViewById(R.id.gdRoles);
        assertEquals("[蓉城文创, 川剧新潮, 熊猫周边, 茶馆社区, 蜀绣工坊, 火锅学院]", names(grid.getAdapter()).toString());
        // Taps the second grid entry and checks that the detail screen gets startupId 1401.
        click(grid.getAdapter().getView(1, null, grid));
        assertEquals(1401L, waitForActivity(StartupDetailActivity.class).getIntent().getLongExtra("startupId", 0));

        // The followed startups sit in panelFounders; its children fill in asynchronously, hence
        // the wait.
        final ViewGroup followed = (ViewGroup) row(rows, InvestorFollowingStartupView.class).findViewById(R.id.panelFounders);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return followed.getChildCount() == 4; } // 3 startups and "more" for 5
        });
        // Child 3 is the "more" entry after three followed startups.
        click(followed.getChildAt(3));
        InvestorFollowingStartupsActivity all = waitForActivity(InvestorFollowingStartupsActivity.class);
        waitFor(shows(all.findViewById(R.id.lbCount), "共5个关注的项目"));
        GridView followedGrid = (GridView) all.findViewById(R.id.gdRoles);
        // The names go through a TreeSet, so they are compared in sorted order whatever order the
        // grid uses.
        assertEquals("[川剧新潮, 熊猫周边, 茶馆社区, 蓉城文创, 蜀绣工坊]", new TreeSet<>(names(followedGrid.getAdapter())).toString());
    }

    @Test
    public void referOneOfMyFollowedStartups() {
        // User 1450 follows exactly one startup, so the refer list holds one row.
        login("13901041450");
        click(row(profileRows(1401), InvestorActionsView.class).findViewById(R.id.panelRefer));
        final ReferStartup2Investor refer = waitForActivity(ReferStartup2Investor.class);
        ListView list = (ListView) refer.findViewById(R.id.lsStartups);
        waitFor(hasRows(list, 1));
        assertEquals("[蓉城文创]", names(list.getAdapter()).toString());
        click(refer.findViewById(R.id.btnSend));
        // Sending with nothing selected only shows a toast and keeps the screen open.
        assertEquals("请选择提交的项目", ShadowToast.getTextOfLatestToast());

        // performItemClick selects row 0, as a tap would, before the second send.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        click(refer.findViewById(R.id.btnSend));
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return refer.isFinishing(); }
        });
        // The refer screen finishes with RESULT_OK and returns the chosen startup as the "startup"
        // extra.
        assertEquals(Activity.RESULT_OK, shadowOf(refer).getResultCode());
        assertTrue(shadowOf(refer).getResultIntent().getStringExtra("startup").contains("蓉城文创"));
        // Logging in as the profile owner lets the test read the notification the refer created,
        // typed StartupRefered and naming both the startup and the sender's role.
        login("13901041401");
        String n = getJson("/notifications");
        assertTrue(n, n.contains("StartupRefered") && n.contains("蓉城文创") && n.contains("项目推荐人"));
    }

    @Test
    public void referWithNoFollowedStartupShowsTheEmptyNotice() {
        login("13901041451");
        // The screen is started directly, with the investor passed as a JSON string of id and
        // name.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ReferStartup2Investor.class).putExtra("investor", "{\"id\":1401,\"name\":\"周晓\"}");
        EmptyView empty = (EmptyView) Robolectric.buildActivity(ReferStartup2Investor.class, i).setup().get().findViewById(R.id.panelEmptyNotify);
        waitFor(visible(empty));
        assertTrue(findTextContaining(empty, "你还没有关注任何项目，关注项目后可提交") != null);
    }

    @Test
    public void sayHelloToAStrangerButChatWithAFriend() {
        login("13901041450");
        // 1403 is not a chat friend of 1450, so the talk panel is titled "约谈" and opens a popup
        // instead of a chat.
        InvestorActionsView actions = row(profileRows(1403), InvestorActionsView.class);
        assertEquals("约谈", ((TextView) actions.findViewById(R.id.lbTalkTitle)).getText().toString());
        click(actions.findViewById(R.id.panelTalk));
        View talk = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        click(talk.findViewById(R.id.btnSend));
        // An empty note is refused with a toast before anything is sent.
        assertEquals("请输入约谈内容。", ShadowToast.getTextOfLatestToast());
        ((EditText) talk.findViewById(R.id.txtNote)).setText("你好，想聊聊文创项目");
        click(talk.findViewById(R.id.btnSend));
        waitFor(visible(talk.findViewById(R.id.panelSucceed)));

        waitFor(new Callable<Boolean>() { // the chat roster arrives after login
            public Boolean call() { return ContactService.getInstance().isFriend(RuntimeEnvironment.getApplication(), 1402); }
        });
        actions = row(profileRows(1402), InvestorActionsView.class);
        // For 1402, a chat friend, the same panel reads "聊天" and starts ChatActivity with the
        // contact id.
        assertEquals("聊天", ((TextView) actions.findViewById(R.id.lbTalkTitle)).getText().toString());
        click(actions.findViewById(R.id.panelTalk));
        Intent chat = started();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(1402L, chat.getLongExtra("contactId", 0));

        // The stranger's notifications must hold a HelloApply that carries the note typed above.
        login("13901041403");
        String n = getJson("/notifications");
        assertTrue(n, n.contains("HelloApply") && n.contains("你好，想聊聊文创项目"));
    }

    @Test
    public void followThenUnfollow() {
        login("13901041450");
        final InvestorActionsView actions = row(profileRows(1404), InvestorActionsView.class);
        // The cache key joins the base URL, "/relationships", the entity type "User", then user
        // 1450 and target 1404, giving "/relationshipsUser14501404".
        waitFor(() -> CacheService.getInstance().hasCache(actions.getContext(), BackendServer.URL + "/relationshipsUser14501404")); // a later follow state would undo the tap
        assertEquals(View.VISIBLE, actions.findViewById(R.id.panelFollow).getVisibility());
        // The same relationships query is read after each tap; its count goes from 1 after
        // following to 0 after unfollowing.
        String q = "/relationships?userId=1450&entityType=User&entityIds=1404";
        click(actions.findViewById(R.id.panelFollow));
        waitFor(visible(actions.findViewById(R.id.panelFollowing)));
        assertTrue(getJson(q).contains("\"count\":1"));
        click(actions.findViewById(R.id.panelFollowing));
        waitFor(visible(actions.findViewById(R.id.panelFollow)));
        assertTrue(getJson(q).contains("\"count\":0"));
    }
}
