/*
 * Robolectric tests for the special collections screen, the banner topics in the main list header
 * and the success case list. The collections screen has a company tab and a college tab, each with
 * its own pager of list fragments. The page helper finds those fragments by FragmentPagerAdapter's
 * "android:switcher:<pager id>:<page>" tag. Banner pages are found by topic name, and their images
 * are tapped to open a web page or a startup list. One test points the static URL at a closed
 * local port to check the error toast.
 */
package com.solnovio.ttt.controller.startup;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.common.WebViewActivity;
import com.solnovio.ttt.testutil.StartupListHelper;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.view.startup.topic.StartupListItemImageLinkView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Special collections (companies, colleges), the banner topics and their links, the success cases. */
public class StartupSpecialsTest extends StartupListHelper {

    /** The startup names and the footer of a list, "|"-joined. */
    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        // Every row but the last is a startup, read by lbName; the last row is the footer, read by
        // lbLoadedInfo. With 3 rows, rows 0 and 1 give names and row 2 gives 共2个项目.
        for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(texts(row(list, i).findViewById(i < list.getAdapter().getCount() - 1 ? R.id.lbName : R.id.lbLoadedInfo)));
        return sb.toString();
    }

    static ListView page(StartupSpecialsActivity a, int pagerId, int page) {
        // The tag follows FragmentPagerAdapter's naming, so the lookup finds only a page the pager
        // has already created.
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + page);
        return (ListView) f.getView().findViewById(R.id.lsStartups);
    }

    /**
     * Opens main, waits for the list, and returns row 1, which holds the collection entries and
     * the banner pager.
     */
    View header() {
        startMain();
        waitFor(() -> footer().equals("共3个项目"));
        return row(ls, 1);
    }

    @Test
    public void companyAndCollegeCollectionsPageByTab() {
        // Entering through the company entry selects the company tab and shows only its panel.
        click(header().findViewById(R.id.panelCompany));
        final StartupSpecialsActivity specials = waitForActivity(StartupSpecialsActivity.class);
        assertTrue(specials.findViewById(R.id.btnTitleTabCompany).isSelected());
        assertTrue(shown(specials.findViewById(R.id.panelCompany)) && !shown(specials.findViewById(R.id.panelUniversity)));
        waitFor(() -> texts(specials.findViewById(R.id.pageIndicatorCompany)).equals("BAT 出身|名企高管|"));
        // Page 0 of the company pager lists the first collection's startups and then its footer.
        waitFor(() -> rows(page(specials, R.id.viewPagerCompany, 0)).equals("云图科技|钱包管家|共2个项目|"));

        ViewGroup tabs = (ViewGroup) ((ViewGroup) specials.findViewById(R.id.pageIndicatorCompany)).getChildAt(0);
        // Tapping the second indicator tab moves the pager to item 1 and moves the selected state
        // from tab 0 to tab 1.
        click(tabs.getChildAt(1));
        assertEquals(1, ((ViewPager) specials.findViewById(R.id.viewPagerCompany)).getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected() && !tabs.getChildAt(0).isSelected());
        waitFor(() -> rows(page(specials, R.id.viewPagerCompany, 1)).equals("康健医生|共1个项目|"));

        // Switching the title tab swaps which panel is visible.
        click(specials.findViewById(R.id.btnTitleTabUniversity));
        assertTrue(shown(specials.findViewById(R.id.panelUniversity)) && !shown(specials.findViewById(R.id.panelCompany)));
        assertEquals("清华大学|北京大学|", texts(specials.findViewById(R.id.pageIndicatorUniversity)));
        waitFor(() -> rows(page(specials, R.id.viewPagerUniversity, 0)).equals("云图科技|共1个项目|"));

        // a second visit gets the collections from the cache, then from the network: each one once
        click(header().findViewById(R.id.panelUniversity));
        StartupSpecialsActivity colleges = waitForActivity(StartupSpecialsActivity.class);
        assertTrue(colleges.findViewById(R.id.btnTitleTabUniversity).isSelected());
        assertEquals("清华大学|北京大学|", texts(colleges.findViewById(R.id.pageIndicatorUniversity)));
        // Five rounds of waitFor(() -> true) only give pending tasks a chance to run before the
        // labels are read again.
        for (int i = 0; i < 5; i++) waitFor(() -> true);
        assertEquals("清华大学|北京大学|", texts(colleges.findViewById(R.id.pageIndicatorUniversity)));
    }

    @Test
    public void aFailedLoadOfTheCollectionsIsShown() throws Exception {
        // Binding port 0 gets a free local port. When the try block closes the socket, nothing is
        // listening there any more, so the load fails to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            ConfigUtil.setConfig("staticUrl", "http://127.0.0.1:" + s.getLocalPort(), false);
        }
        // Built directly, without main, so the collection load starts from this activity's own
        // setup.
        Robolectric.buildActivity(StartupSpecialsActivity.class).setup();
        assertEquals("无法连接到网络", toast());
    }

    @Test
    public void bannerTopicsAdvanceAndOpenTheirLinks() {
        final ViewPager pages = (ViewPager) header().findViewById(R.id.vPages);
        // The banner holds three topic pages.
        waitFor(() -> pages.getAdapter().getCount() == 3);
        // the pager moves on by itself every 3 s
        waitFor(() -> pages.getCurrentItem() == 1);

        // topic() searches only the pager's current children, so the named topic must be among the
        // pages the pager has built.
        click(topic(pages, "孵化器加盟"));
        WebViewActivity web = waitForActivity(WebViewActivity.class);
        // The incubator topic opens a WebViewActivity whose url ends in the enroll page.
        assertTrue(web.getIntent().getStringExtra("url").endsWith("/enroll/union2.html"));

        click(topic(pages, "最新项目"));
        StartupListActivity news = waitForActivity(StartupListActivity.class);
        assertTrue(texts(news.findViewById(R.id.title)).contains("最新项目|"));
        final ListView newList = fragmentList(news);
        waitFor(() -> newList.getAdapter().getCount() > 1);
        assertEquals("智能硬件工坊", text(row(newList, 0), R.id.lbName));

        click(topic(pages, "融资成功案例"));
        StartupListActivity succeeds = waitForActivity(StartupListActivity.class);
        final ListView succeedList = fragmentList(succeeds);
        // 3 rows: two cases plus the footer row.
        waitFor(() -> succeedList.getAdapter().getCount() == 3);
        assertEquals("潮玩电商|学而思远|共2个成功案例|", rows(succeedList));
    }

    @Test
    public void successCasesListWithTheirTimelinesAndOpenTheStartup() {
        login("13901020003");
        StartupSucceedListActivity a = Robolectric.buildActivity(StartupSucceedListActivity.class).setup().get();
        final ListView list = (ListView) a.findViewById(R.id.lsStartups);
        // Built directly after login, without going through the banner.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("潮玩电商|学而思远|共2个成功案例|", rows(list));
        View first = row(list, 0);
        assertEquals("开放认投", text(first, R.id.lbTimelineEvent1));
        // The first case's timeline shows two events, and its third slot is hidden.
        assertEquals("融资完成", text(first, R.id.lbTimelineEvent2));
        assertTrue(!shown(first.findViewById(R.id.panelTimeLine3)));
        click(first);
        // Tapping the row opens the detail screen for id 106.
        assertEquals(106L, waitForActivity(StartupDetailActivity.class).getIntent().getLongExtra(StartupDetailActivity.INTENT_STARTUP_ID, 0));
    }

    static ListView fragmentList(StartupListActivity a) {
        // The list lives in the fragment placed in panelContainer.
        return (ListView) a.getSupportFragmentManager().findFragmentById(R.id.panelContainer).getView().findViewById(R.id.lsStartups);
    }

    static View topic(ViewPager pages, String name) {
        // Compares each child's bound topic name and returns its image view, which is the view
        // that gets clicked. A missing name fails the test with an AssertionError that names it.
        for (int i = 0; i < pages.getChildCount(); i++) {
            StartupListItemImageLinkView v = (StartupListItemImageLinkView) pages.getChildAt(i);
            if (v.topicImageLink.name.equals(name)) return v.imgContent;
        }
        throw new AssertionError("no topic page " + name);
    }
}
