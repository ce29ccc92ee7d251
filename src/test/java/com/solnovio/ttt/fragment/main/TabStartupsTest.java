/*
 * Drives the startup list screen as a guest through the test helper's main activity and list view
 * `ls`. It covers the default, hot and new orders, next pages loaded on scroll and day headers,
 * and filtering from the right-hand drawer. It also covers the first-run guide mask, and a list
 * backend the test owns so it can stop and restart it mid-test. Steps wait on `waitFor` polls, so
 * each assertion runs only after the asynchronous load it depends on has landed.
 */
package com.solnovio.ttt.fragment.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.PopupWindow;

import com.solnovio.ttt.R;
import com.solnovio.ttt.testutil.StartupListHelper;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.view.newguide.FullScreenImageGuideView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browse the startup list and filter it from the drawer (as a guest). */
public class TabStartupsTest extends StartupListHelper {

    /**
     * Clicks an order button and waits until the reloaded list shows `firstName` at position 1.
     * The `> 2` check comes first and short-circuits, so `name(1)` is never read while the list is
     * still nearly empty.
     */
    void tapAndWaitFor(int buttonId, final String firstName) {
        click(main.findViewById(buttonId));
        waitFor(() -> ls.getAdapter().getCount() > 2 && name(1).equals(firstName));
    }

    /**
     * Looks a view up inside the right sliding menu, which is the filter drawer, not the main
     * layout.
     */
    View drawer(int id) {
        return main.slidingAboveMenu.getRightView().findViewById(id);
    }

    @Test
    public void browsesOrdersPagesAndDaySeparators() {
        startMain();
        // default order (Funding): the topics header row, then the three startups raising money
        waitFor(() -> ls.getAdapter().getCount() == 6 && footer().equals("共3个项目"));
        // The first startup sits at position 2, after the rows that precede the startups.
        assertEquals("云图科技", name(2));

        tapAndWaitFor(R.id.btnListHot, "潮玩电商");
        // One leading row, the 20 startups of the first page, and a trailing row that still shows
        // its loading panel because more pages remain.
        assertEquals(1 + 20 + 1, ls.getAdapter().getCount());
        assertEquals(View.VISIBLE, row(ls, 21).findViewById(R.id.panelLoading).getVisibility());
        // Scrolling to the trailing row and then reporting the idle scroll state to the list's own
        // listener is what requests the next page.
        ls.setSelection(21);
        waitFor(() -> ls.getLastVisiblePosition() == 21);
        shadowOf(ls).getOnScrollListener().onScrollStateChanged(ls, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The second page brings the total to 28, so the count becomes 1 + 28 + 1 and the trailing
        // row no longer needs to load.
        waitFor(() -> ls.getAdapter().getCount() == 1 + 28 + 1);
        assertEquals("共28个项目", footer());
        assertEquals("分页样本21", name(28));

        tapAndWaitFor(R.id.btnListNew, "智能硬件工坊");
        assertEquals(View.VISIBLE, row(ls, 1).findViewById(R.id.panelCreatedTime).getVisibility());
        // 分页样本21 and 20 were created on the same day, 19 the day before
        assertEquals("分页样本21", name(7));
        assertEquals("01-11", text(row(ls, 7), R.id.lbCreatedTime));
        // A row created on the same day as the one above it hides its date header, while row 9
        // starts an earlier day and shows it again.
        assertEquals(View.GONE, row(ls, 8).findViewById(R.id.panelCreatedTime).getVisibility());
        assertEquals(View.VISIBLE, row(ls, 9).findViewById(R.id.panelCreatedTime).getVisibility());
    }

    @Test
    public void filtersFromTheDrawerThenShowsSuccessCases() {
        startMain();
        waitFor(() -> footer().equals("共3个项目"));
        click(main.findViewById(R.id.btnListFilter));
        assertTrue(main.slidingAboveMenu.getRightView().isOpen());
        // The category options load asynchronously, so the clicks below wait until all 9 are in
        // place.
        waitFor(() -> ((ViewGroup) drawer(R.id.panelCategories)).getChildCount() == 9);
        View menu = main.slidingAboveMenu.getRightView();
        assertEquals("行业 融资阶段 地域", text(menu, R.id.lbCategoryTitle) + " " + text(menu, R.id.lbFundStageTitle) + " " + text(menu, R.id.lbLocationTitle));
        click(option(R.id.panelCategories, "医疗健康"));
        click(option(R.id.panelLocations, "上海"));
        click(drawer(R.id.btnSubmit));
        waitFor(() -> footer().equals("共1个项目"));
        assertEquals("康健医生", name(2));
        // The subtitle joins the submitted category and region with a space, and closing the
        // drawer on submit is checked next.
        assertEquals("医疗健康 上海", subtitle());
        assertTrue(!main.slidingAboveMenu.getRightView().isOpen());
        // a choice closed away without submitting is dropped
        click(main.findViewById(R.id.btnListFilter));
        click(option(R.id.panelCategories, "教育"));
        main.onBackPressed();
        click(main.findViewById(R.id.btnListFilter));
        // Reopening the drawer shows only the submitted choice, because the unsubmitted pick was
        // dropped on back press.
        assertTrue(option(R.id.panelCategories, "医疗健康").isSelected() && !option(R.id.panelCategories, "教育").isSelected());
        main.onBackPressed();
        assertEquals("医疗健康 上海", subtitle());

        click(main.findViewById(R.id.btnListFilter));
        click(drawer(R.id.btnSucceed));
        // In success-case mode the category options are disabled, and the list then shows success
        // rows with their succeed panel.
        assertTrue(!option(R.id.panelCategories, "医疗健康").isEnabled());
        click(drawer(R.id.btnSubmit));
        waitFor(() -> footer().equals("共2个成功案例"));
        assertEquals("融资成功", subtitle());
        assertEquals("潮玩电商", name(1));
        assertEquals(View.VISIBLE, row(ls, 1).findViewById(R.id.panelSucceed).getVisibility());

        // back to the startups: "全部" clears category and region, the stage picks A轮
        click(main.findViewById(R.id.btnListFilter));
        // The earlier category choice survives the trip through success mode until it is reset
        // below.
        assertTrue(option(R.id.panelCategories, "医疗健康").isSelected());
        click(drawer(R.id.btnFunding));
        click(option(R.id.panelCategories, "全部"));
        click(option(R.id.panelLocations, "全部"));
        click(option(R.id.panelFundStages, "A轮"));
        click(drawer(R.id.btnSubmit));
        waitFor(() -> footer().equals("共1个项目"));
        assertEquals("云图科技", name(2));
        // With category and region set to "全部", only the chosen stage is left for the subtitle.
        assertEquals("A轮", subtitle());
    }

    @Test
    public void firstRunAfterUpgradeOpensTheDrawerUnderAGuideMask() {
        // Raises the one-time flag before start so the guide path runs.
        ConfigUtil.setConfig("new_filterByPrefer", true, true);
        startMain();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow mask = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(mask.isShowing() && mask.getContentView() instanceof FullScreenImageGuideView);
        assertTrue(main.slidingAboveMenu.getRightView().isOpen());
        // The flag is cleared once the mask is shown, so later starts skip the guide.
        assertTrue(!ConfigUtil.getBooleanConfig("new_filterByPrefer", true));
        click(mask.getContentView());
        assertTrue(!mask.isShowing());
    }

    /** Starts a second stand-in backend on a free port, and points the app at it, so a test can stop it. */
    static backend.Backend ownServer() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed so the backend can
        // take that port.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Setting `serverUrl` makes the app's later requests go to this backend instead of the
        // shared one.
        ConfigUtil.setConfig("serverUrl", "http://127.0.0.1:" + port, false);
        return backend.Backend.start(port);
    }

    @Test
    public void aPageThatFailedIsAskedAgainOnTheNextScroll() throws Exception {
        backend.Backend server = ownServer();
        startMain();
        tapAndWaitFor(R.id.btnListHot, "潮玩电商");
        // Stopping the backend after the first page makes the next-page request fail.
        server.stop();
        ls.setSelection(21);
        waitFor(() -> ls.getLastVisiblePosition() == 21);
        final AbsListView.OnScrollListener scroll = shadowOf(ls).getOnScrollListener();
        scroll.onScrollStateChanged(ls, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Twenty empty polls give the failed request time to finish, and the count must stay at
        // 22.
        for (int i = 0; i < 20; i++) waitFor(() -> true);
        assertEquals(1 + 20 + 1, ls.getAdapter().getCount());
        server = backend.Backend.start(Integer.parseInt(ConfigUtil.getStringConfig("serverUrl", "").replaceAll(".*:", "")));
        // Repeats the idle event on each poll until the page that failed earlier is requested
        // again and arrives.
        waitFor(() -> {
            scroll.onScrollStateChanged(ls, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            return ls.getAdapter().getCount() == 1 + 28 + 1;
        });
        server.stop();
    }

    @Test
    public void showsTheCachedFirstPageWhenTheServerIsGone() throws Exception {
        backend.Backend server = ownServer();
        startMain();
        waitFor(() -> footer().equals("共3个项目"));
        server.stop();

        // The second start finds the first page already cached, so it has 6 rows before any
        // network answer.
        startMain();
        assertEquals(6, ls.getAdapter().getCount());
        assertEquals("云图科技", name(2));
        // After the refresh against the stopped backend has had time to fail, the cached footer is
        // still shown.
        for (int i = 0; i < 10; i++) waitFor(() -> true);
        assertEquals("共3个项目", footer());
    }
}
