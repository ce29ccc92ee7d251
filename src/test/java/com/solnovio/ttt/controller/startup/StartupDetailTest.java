/*
 * Robolectric tests that drive the startup detail screen from the main list. A logged-in user taps
 * one row, and the test checks the text of each section, the swap of the title when the header
 * scrolls out of view, and the screens that open from the logo, a team member and a related
 * startup. A guest who taps the same row gets the login fragment, and no activity is started.
 */
package com.solnovio.ttt.controller.startup;

import android.view.View;
import android.widget.ScrollView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.common.SingleImageShowActivity;
import com.solnovio.ttt.controller.investor.InvestorDetailActivity;
import com.solnovio.ttt.controller.login.LoginFragment;
import com.solnovio.ttt.testutil.StartupListHelper;
import com.solnovio.ttt.view.startup.StartupActionsView;
import com.solnovio.ttt.view.startup.StartupDetailHeader;
import com.solnovio.ttt.view.startup.StartupFundingView2;
import com.solnovio.ttt.view.startup.StartupIntro;
import com.solnovio.ttt.view.startup.StartupMilestoneView;
import com.solnovio.ttt.view.relation.StartupRelationView;
import com.solnovio.ttt.view.startup.StartupRelevantItemView;
import com.solnovio.ttt.view.startup.StartupRelevantView;
import com.solnovio.ttt.view.startup.StartupTeamView2;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A startup's detail: every section, the title on scroll. */
public class StartupDetailTest extends StartupListHelper {

    /**
     * Set by the first test once the detail activity is up. section() reads through it, so
     * section() can only be called after this assignment.
     */
    StartupDetailActivity d;

    /**
     * Joins the texts of the view of the given class that find() returns under the detail panel.
     * The assertions show that the texts are "|"-separated.
     */
    String section(Class<? extends View> cls) {
        return texts(find(d.findViewById(R.id.panelDetailViews), cls));
    }

    @Test
    public void showsEverySectionAndTheNameInTheTitleOnceScrolledPastTheHeader() {
        // Logging in comes before startMain; without it the row click opens the login fragment, as
        // the guest test shows.
        login("13901020003");
        startMain();
        // Waits until the footer shows the count, so the row lookup below runs against the loaded
        // list.
        waitFor(() -> footer().equals("共3个项目"));
        click(row(ls, position("云图科技")).findViewById(R.id.panelContentItem));
        d = waitForActivity(StartupDetailActivity.class);
        // drawn at once from the row, then refreshed from /startups/101 (related startups come only from there)
        assertTrue(section(StartupDetailHeader.class).matches("云图科技\\|北京 A轮 已上线 \\|\\d+\\|浏览\\|\\d+\\|约谈\\|\\d+\\|关注\\|"));
        // This line polls instead of asserting once, because the related startups fill in only
        // after the refresh.
        waitFor(() -> section(StartupRelevantView.class).equals("康健医生||上海 / Pre-A轮 / 已有用户|钱包管家||深圳 / B轮 / 已有收入|"));
        assertEquals("关注|约谈|投资|", section(StartupActionsView.class));
        assertEquals("团队中有你的通讯录好友|", section(StartupRelationView.class));
        assertTrue(section(StartupIntro.class).startsWith("让每家企业都看得懂自己的数据|拖拽式报表与大屏，接入 30 多种数据源。|"));
        assertTrue(section(StartupFundingView2.class).contains("500万|"));
        assertEquals("北京云图科技有限公司|面向中小企业的数据可视化 SaaS|张伟|CEO|陈静|产品顾问|", section(StartupTeamView2.class));
        // Each .* stands for whatever text sits between the milestone titles. That way only the
        // three titles and their order are pinned.
        assertTrue(section(StartupMilestoneView.class).matches(".*\\|公司成立\\|.*\\|获得天使轮融资 300 万\\|.*\\|付费客户突破 100 家\\|"));

        // Before any scroll, the title bar shows the generic label.
        assertEquals("项目详情", text(d.findViewById(android.R.id.content), R.id.lbTitleTitle));
        ScrollView scroll = (ScrollView) d.findViewById(R.id.slDetailViews);
        // Scrolls to one pixel past the header's full height, so the header is entirely out of
        // view.
        scroll.scrollTo(0, find(scroll, StartupDetailHeader.class).getHeight() + 1);
        assertEquals("云图科技", text(d.findViewById(android.R.id.content), R.id.lbTitleTitle));
        // Back at the top, the generic label returns, so the swap works in both directions.
        scroll.scrollTo(0, 0);
        assertEquals("项目详情", text(d.findViewById(android.R.id.content), R.id.lbTitleTitle));

        click(find(d.findViewById(R.id.panelDetailViews), StartupDetailHeader.class).findViewById(R.id.imgLogo));
        // The image viewer's intent is flattened with toUri and is only checked for s101, which
        // ties the logo to startup 101.
        assertTrue(waitForActivity(SingleImageShowActivity.class).getIntent().toUri(0).contains("s101"));
        // Two nested finds: first the team section, then a member row inside it. Tapping the
        // member's name opens the investor detail.
        click(find(find(d.findViewById(R.id.panelDetailViews), StartupTeamView2.class), StartupMemberView.class).findViewById(R.id.lbName));
        waitForActivity(InvestorDetailActivity.class);
        click(find(d.findViewById(R.id.panelDetailViews), StartupRelevantItemView.class));
        // Opens a second detail screen whose intent carries id 102. The 0 default would show if
        // the extra were missing.
        assertEquals(102L, waitForActivity(StartupDetailActivity.class).getIntent().getLongExtra(StartupDetailActivity.INTENT_STARTUP_ID, 0));
    }

    @Test
    public void aGuestIsAskedToLogInBeforeTheDetailOpens() {
        startMain();
        waitFor(() -> footer().equals("共3个项目"));
        click(row(ls, position("云图科技")).findViewById(R.id.panelContentItem));
        // With no login, the row click puts a LoginFragment in the content container.
        assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof LoginFragment);
        // No activity was started either, so the detail screen never opened.
        assertTrue(org.robolectric.Shadows.shadowOf(app()).getNextStartedActivity() == null);
    }
}
