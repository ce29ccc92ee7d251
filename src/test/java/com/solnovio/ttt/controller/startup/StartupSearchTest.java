/*
 * Robolectric tests for the search screen reached from the main activity's search button. A typed
 * keyword is saved to the history and opens a result list that loads pages as it scrolls. Hot
 * keywords and history chips also start searches, and an empty keyword starts nothing. The test
 * keeps using the same search activity after each result opens, and reads its chip panels for the
 * next checks.
 */
package com.solnovio.ttt.controller.startup;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.testutil.StartupListHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search startups: keyword, history, hot keywords; results open the detail. */
public class StartupSearchTest extends StartupListHelper {

    /**
     * The chips of one panel, such as the history or the hot keywords, "|"-joined.
     */
    static String chips(StartupSearchActivity search, int panelId) {
        return texts(search.findViewById(panelId));
    }

    /**
     * Starts main and taps its search button. Callers that need a logged-in user call login first.
     */
    StartupSearchActivity openSearch() {
        startMain();
        click(main.findViewById(R.id.btnSearch));
        return waitForActivity(StartupSearchActivity.class);
    }

    /**
     * Types the keyword and taps start. Checking what follows is left to the caller.
     */
    static void search(StartupSearchActivity search, String keyword) {
        ((EditText) search.findViewById(R.id.txtSearch)).setText(keyword);
        click(search.findViewById(R.id.btnStartSearch));
    }

    @Test
    public void searchesByKeywordPagesAndOpensAResult() {
        login("13901020003");
        StartupSearchActivity search = openSearch();
        // This user has no history yet, so the empty-history placeholder is shown.
        assertTrue(shown(search.findViewById(R.id.vNoHistory)));
        search(search, "分页样本");
        // The history updates at once, before the result screen is awaited.
        assertEquals("分页样本|", chips(search, R.id.panelHistoryContainer));
        StartupSearchResult result = waitForActivity(StartupSearchResult.class);
        assertTrue(texts(result.findViewById(R.id.title)).contains("分页样本|"));
        final ListView list = (ListView) result.findViewById(R.id.lssStartups);
        // 20 rows plus one footer row means the first page holds 20 startups.
        waitFor(() -> list.getAdapter().getCount() == 20 + 1);
        list.setSelection(20);
        waitFor(() -> list.getLastVisiblePosition() == 20);
        // Selecting the last row and then calling the scroll listener directly with
        // SCROLL_STATE_IDLE triggers the load of the next page.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // 22 + 1: the second page adds the remaining 2 startups, and the footer now sits at
        // position 22.
        waitFor(() -> list.getAdapter().getCount() == 22 + 1);
        assertEquals("共22个项目", text(row(list, 22), R.id.lbLoadedInfo));

        View first = row(list, 0);
        assertEquals("分页样本00", text(first, R.id.lbName));
        click(first.findViewById(R.id.panelContentItem));
        StartupDetailActivity detail = waitForActivity(StartupDetailActivity.class);
        // The first result's id, 1200, reaches the detail screen as its intent extra.
        assertEquals(1200L, detail.getIntent().getLongExtra(StartupDetailActivity.INTENT_STARTUP_ID, 0));
    }

    @Test
    public void hotKeywordsAndHistorySearchToo_historyKeepsTheNewestFirstOnce() {
        StartupSearchActivity search = openSearch();
        waitFor(() -> chips(search, R.id.panelHotKeyContainer).equals("医疗|教育|企业服务|电商|"));
        // Each chip sits one level inside a child of the panel, so the click goes to the inner
        // view of the first child.
        click(((ViewGroup) ((ViewGroup) search.findViewById(R.id.panelHotKeyContainer)).getChildAt(0)).getChildAt(0));
        StartupSearchResult result = waitForActivity(StartupSearchResult.class);
        final ListView list = (ListView) result.findViewById(R.id.lssStartups);
        waitFor(() -> list.getAdapter().getCount() > 1);
        // A hot keyword opens the result screen directly, with no text typed.
        assertEquals("康健医生", text(row(list, 0), R.id.lbName));
        // a hot keyword is not put in the history
        assertTrue(shown(search.findViewById(R.id.vNoHistory)));

        search(search, "无此项目");
        StartupSearchResult none = waitForActivity(StartupSearchResult.class);
        waitFor(() -> shown(none.findViewById(R.id.panelNoResult)));
        assertTrue(!shown(none.findViewById(R.id.panelData)));
        search(search, "教育");
        search(search, "无此项目");
        // Searching 无此项目 a second time moves it to the front instead of adding a copy, giving 无此项目
        // then 教育.
        assertEquals("无此项目|教育|", chips(search, R.id.panelHistoryContainer));
        // Drains the queued started activities, so the next getNextStartedActivity sees only the
        // history click.
        while (shadowOf(app()).getNextStartedActivity() != null) { }

        // Child 1 is 教育, the second history entry.
        click(((ViewGroup) ((ViewGroup) search.findViewById(R.id.panelHistoryContainer)).getChildAt(1)).getChildAt(0));
        assertEquals("教育", shadowOf(app()).getNextStartedActivity().getStringExtra("searchKey"));
        // Clearing the history brings the placeholder back.
        click(search.findViewById(R.id.btnClearHistory));
        assertTrue(shown(search.findViewById(R.id.vNoHistory)));
        // an empty keyword searches nothing
        search(search, "");
        // After an empty search the queue is still empty, so no result screen was started.
        assertTrue(shadowOf(app()).getNextStartedActivity() == null);
    }
}
