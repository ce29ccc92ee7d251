/*
 * Covers the incubator tab and its screens: the list and its filter, an incubator's detail page
 * with its links, share and apply, the guest case, and the user's own applications. The tests open
 * MainActivity on a tab through openTab, poll shown texts with waitFor, and check started screens
 * through the shadow activity's started intents or the activity brought up by waitForActivity. The
 * filter test relies on state kept between starts: the chosen filter and the filter options cache.
 */
package com.solnovio.ttt.controller.incubator;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.common.ImageViewPagerActivity;
import com.solnovio.ttt.controller.common.WebViewActivity;
import com.solnovio.ttt.controller.investor.InvestorDetailActivity;
import com.solnovio.ttt.controller.login.LoginFragment;
import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.service.CacheService;
import com.solnovio.ttt.service.FilterService;
import com.solnovio.ttt.testutil.AppTest;
import com.solnovio.ttt.testutil.BackendServer;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.view.startup.IncubatorFilterView;
import com.solnovio.ttt.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static com.solnovio.ttt.testutil.MeHelper.clickText;
import static com.solnovio.ttt.testutil.MeHelper.loadedUrl;
import static com.solnovio.ttt.testutil.MeHelper.openTab;
import static com.solnovio.ttt.testutil.MeHelper.root;
import static com.solnovio.ttt.testutil.MeHelper.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browse and filter incubators, an incubator's detail, apply, my incubator applications. */
@Config(qualifiers = "h1200dp")  // a tall screen shows every row without scrolling
public class IncubatorTest extends AppTest {


    /**
     * Takes the next intent the activity started and returns its class name, or null when none was
     * started.
     */
    private static String nextActivity(android.app.Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }


    @Test
    public void browseFilterAndJoin() {
        // The tab's new flag is set first, so opening the tab can be seen to clear it and hide its
        // marker.
        ConfigUtil.setConfig("new_lbTabIncubatorNewFlag", true, false);
        FilterService.getInstance().setFilterOptions(null);  // loaded once an app run; this run loads them
        final MainActivity main = openTab("13901051507", R.id.ll_tab_incubator);
        assertFalse(ConfigUtil.getBooleanConfig("new_lbTabIncubatorNewFlag", false));
        assertEquals(View.GONE, main.findViewById(R.id.lbTabIncubatorNewFlag).getVisibility());
        waitFor(() -> shows(root(main), "共3个孵化器"));   // the unlisted 测试孵化营 left out
        assertTrue(shows(root(main), "中关村创新营") && shows(root(main), "浦江孵化基地") && shows(root(main), "西湖创业谷"));
        assertFalse(shows(root(main), "测试孵化营"));
        // With no filter chosen the subtitle reads 全部.
        assertEquals("全部", text(main, R.id.lbSubTitle));

        click(main.findViewById(R.id.btnFilter));
        IncubatorFilterView filter = find(root(main), IncubatorFilterView.class);
        // the bundled groups show at once; the server's replace them (and any choice made) when they arrive
        waitFor(() -> CacheService.getInstance().hasCache(main, "/filterOptions") && shows(filter, "上海"));
        clickText(filter, "上海");
        clickText(filter, "免费");
        click(filter.findViewById(R.id.btnSubmit));
        waitFor(() -> shows(root(main), "共1个孵化器"));
        assertTrue(shows(root(main), "浦江孵化基地"));
        assertFalse(shows(root(main), "中关村创新营"));
        // The subtitle lists the chosen options joined by a space.
        assertEquals("上海 免费", text(main, R.id.lbSubTitle));

        // the filter is kept for the next start
        final MainActivity again = openTab(null, R.id.ll_tab_incubator);
        waitFor(() -> shows(root(again), "共1个孵化器"));
        assertEquals("上海 免费", text(again, R.id.lbSubTitle));

        click(again.findViewById(R.id.btnIncubatorJoin));
        WebViewActivity join = waitForActivity(WebViewActivity.class);
        assertTrue(shows(root(join), "孵化器加盟"));
        // The join button opens a web page at the backend's enrollment path.
        assertEquals(BackendServer.URL + "/enroll/union2.html", loadedUrl(join));
    }

    @Test
    public void incubatorDetailSectionsMentorsStartupsShareAndApply() {
        // the unlisted 测试孵化营 is reached from the applicant's own applications
        final MainActivity main = openTab("13901051507", R.id.ll_tab_my);
        click(main.findViewById(R.id.panelMyAppliedIncubator));
        final MyAppliedIncubator applied = waitForActivity(MyAppliedIncubator.class);
        waitFor(() -> shows(root(applied), "测试孵化营"));
        clickText(root(applied), "测试孵化营");
        final IncubatorDetailActivity detail = waitForActivity(IncubatorDetailActivity.class);
        final View page = detail.findViewById(R.id.panelDetailViews);
        waitFor(() -> shows(page, "认证投资人丙"));
        // Each section title and text must show on the detail page; the failure message names the
        // missing text.
        for (String shown : new String[]{"详细介绍", "提供办公空间、创业辅导和投资对接，每期招收十个团队。", "提供的服务", "创业辅导", "投资对接",
                "孵化案例", "1个案例", "推广项目一", "创业导师", "1位导师", "招募条件", "技术团队优先"}) {
            assertTrue(shown, shows(page, shown));
        }
        // the blank advantage is left out
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.panelContainer)).getChildCount());

        assertEquals("2", text(detail, R.id.lbImagesCount));  // the intro's two photos
        click(detail.findViewById(R.id.panelImage));
        // Each link on the page starts one screen: the photos, the mentor's investor page, the
        // case's startup page.
        assertEquals(ImageViewPagerActivity.class.getName(), nextActivity(detail));
        clickText(page, "认证投资人丙");
        assertEquals(InvestorDetailActivity.class.getName(), nextActivity(detail));
        clickText(page, "推广项目一");
        assertEquals(StartupDetailActivity.class.getName(), nextActivity(detail));

        click(detail.findViewById(R.id.vRightIcon));
        // The share button opens a popup window, whose session button starts the share.
        View share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        click(share.findViewById(R.id.btnShareSession));
        // The share intent is polled for, since it is not started within the click.
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent wx = shadowOf(detail).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), wx.getComponent().getClassName());
        // The transaction id starts with the incubator's id, 1502, which is also the campIds in
        // the apply url below.
        assertTrue(wx.getStringExtra("wx.resp.transaction").startsWith("startup-1502-"));

        click(detail.findViewById(R.id.incubator_apply));
        WebViewActivity apply = waitForActivity(WebViewActivity.class);
        assertTrue(shows(root(apply), "入驻孵化器"));
        // Applying opens a web page at the apply path with this incubator's id.
        assertEquals(BackendServer.URL + "/camps/apply-member?campIds=1502", loadedUrl(apply));
    }

    @Test
    public void guestIsAskedToLoginAndEmptySectionsAreHidden() {
        final MainActivity main = openTab(null, R.id.ll_tab_incubator);
        waitFor(() -> shows(root(main), "西湖创业谷"));
        click(main.findViewById(R.id.btnIncubatorJoin));
        // Without a login the join button puts a LoginFragment over the content and starts no
        // other screen.
        assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof LoginFragment);
        assertNull(shadowOf(main).getNextStartedActivity());

        clickText(root(main), "西湖创业谷");
        final IncubatorDetailActivity detail = waitForActivity(IncubatorDetailActivity.class);
        final View page = detail.findViewById(R.id.panelDetailViews);
        waitFor(() -> shows(page, "教育方向"));
        assertTrue(shows(page, "教育资源对接"));
        // This incubator has no cases and no mentors, so both sections are hidden.
        assertFalse(shows(page, "孵化案例"));
        assertFalse(shows(page, "创业导师"));
        click(detail.findViewById(R.id.incubator_apply));
        // Applying as a guest also asks for a login instead of opening the web page.
        assertTrue(detail.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof LoginFragment);
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void myIncubatorApplicationsWithTheirState() {
        final MainActivity main = openTab("13901051507", R.id.ll_tab_my);
        // The profile name shows once the my tab has loaded, before the applications are opened.
        waitFor(() -> "申请测试员庚".equals(text(main, R.id.lbName)));
        click(main.findViewById(R.id.panelMyAppliedIncubator));
        final MyAppliedIncubator applied = waitForActivity(MyAppliedIncubator.class);
        waitFor(() -> shows(root(applied), "共3个申请记录"));
        // The first item view found is the first application, whose status reads as accepted.
        MyAppliedIncubator.ItemView first = find(root(applied), MyAppliedIncubator.ItemView.class);
        assertEquals("中关村创新营", first.lbName.getText().toString());
        assertEquals("同意入驻", first.lbStatus.getText().toString());
        assertTrue(shows(root(applied), "不符合条件"));
        click(first);
        // Clicking an application opens its incubator's detail page.
        assertEquals(IncubatorDetailActivity.class.getName(), nextActivity(applied));
    }
}
