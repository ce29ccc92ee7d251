/*
 * Checks the investor tab's list modes, the region filter with paging, and keyword search with its
 * history, all signed in as 1440 except one guest test. Lists fill in from the backend, so each
 * test waits on row counts or on a prefix of the listed names before asserting. Search tests go
 * from InvestorSearchActivity to InvestorSearchResult and on to a profile.
 */
package com.solnovio.ttt.controller.investor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.login.LoginFragment;
import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.testutil.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.solnovio.ttt.testutil.InvestorsHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Browse, filter and search investors (seed: 周晓 1401 and 成都投资人02-21 in 成都; 1440 has 周晓 and 赵磊 in its contacts). */
public class InvestorsTest extends AppTest {

    /**
     * Matches on a prefix of the list's string form, so "[A, B]" requires exactly those two names,
     * while a prefix without the closing bracket lets more names follow.
     */
    static Callable<Boolean> listed(final ListView list, final String expected) {
        return new Callable<Boolean>() {
            public Boolean call() { return names(list.getAdapter()).toString().startsWith(expected); }
        };
    }

    @Test
    public void browseAllNewAndMyRelations() {
        MainActivity main = mainOnTab("13901041440", R.id.ll_tab_investor);
        final ListView list = (ListView) main.findViewById(R.id.lsInvestors);
        waitFor(hasRows(list, 20));
        List<String> all = names(list.getAdapter());
        assertEquals("刘洋", all.get(0)); // highest level first
        // The first page holds 20 rows, so investor 21 is not on it yet.
        assertTrue(all.indexOf("成都投资人10") < all.indexOf("成都投资人11") && !all.contains("成都投资人21"));

        click(main.findViewById(R.id.btnListNew));
        waitFor(new Callable<Boolean>() {
            // In the new list investor 21 is listed ahead of investor 20, which is newest first.
            public Boolean call() { List<String> n = names(list.getAdapter()); return n.indexOf("成都投资人21") >= 0 && n.indexOf("成都投资人21") < n.indexOf("成都投资人20"); }
        });
        assertTrue(main.findViewById(R.id.btnListNew).isSelected()); // newest first

        click(main.findViewById(R.id.btnListRelation));
        waitFor(listed(list, "[周晓, 赵磊]"));
        // The relation list holds only the two contacts of 1440.
        assertEquals(2, names(list.getAdapter()).size());
        assertTrue(main.findViewById(R.id.btnListRelation).isSelected());
    }

    @Test
    public void filterByRegionFromTheDrawerThenScrollForPageTwo() {
        MainActivity main = mainOnTab("13901041440", R.id.ll_tab_investor);
        final ListView list = (ListView) main.findViewById(R.id.lsInvestors);
        waitFor(hasRows(list, 20));
        click(main.findViewById(R.id.btnListFilter));
        // The region options live in the drawer's right view, which fills in asynchronously.
        View regions = main.slidingAboveMenu.getRightView().findViewById(R.id.panelLocations);
        waitFor(shows(regions, "成都"));
        click(findTextContaining(regions, "成都"));
        click(main.slidingAboveMenu.getRightView().findViewById(R.id.btnSubmit));
        waitFor(listed(list, "[周晓, 成都投资人02"));
        // The filtered first page is still limited to 20 rows.
        assertEquals(20, names(list.getAdapter()).size());
        assertEquals("成都", ((TextView) main.findViewById(R.id.lbSubTitle)).getText().toString());
        // Scrolling to the end loads page two, which brings the total to 21, and the count line
        // appears in the list.
        scrollToEnd(list);
        waitFor(hasRows(list, 21));
        assertTrue(findTextContaining(list, "共21个投资人") != null);
    }

    @Test
    public void searchByNameThenOpenTheProfile() {
        MainActivity main = mainOnTab("13901041440", R.id.ll_tab_investor);
        click(main.findViewById(R.id.btnSearch));
        InvestorSearchActivity search = waitForActivity(InvestorSearchActivity.class);
        // Waits for the hot keywords, so the search screen has finished loading before the keyword
        // is typed.
        waitFor(shows(search.findViewById(R.id.panelHotKeyContainer), "领投"));
        ((EditText) search.findViewById(R.id.txtSearch)).setText("周晓");
        click(search.findViewById(R.id.btnStartSearch));
        InvestorSearchResult result = waitForActivity(InvestorSearchResult.class);
        ListView list = (ListView) result.findViewById(R.id.lssStartups);
        waitFor(hasRows(list, 1));
        assertEquals("[周晓]", names(list.getAdapter()).toString());
        click(list.getAdapter().getView(0, null, list));
        assertEquals(1401L, waitForActivity(InvestorDetailActivity.class).getIntent().getLongExtra("userId", 0));
    }

    @Test
    public void searchKeepsNewestKeywordsFirstAndReportsNoResult() {
        login("13901041440");
        InvestorSearchActivity search = Robolectric.buildActivity(InvestorSearchActivity.class).setup().get();
        ViewGroup history = (ViewGroup) search.findViewById(R.id.panelHistoryContainer);
        // With an empty keyword the button starts no activity.
        click(search.findViewById(R.id.btnStartSearch)); // nothing typed: nothing happens
        assertNull(started());
        // Three searches with one keyword repeated: the history shows each keyword once, newest
        // first.
        for (String k : new String[]{"天使", "无此人", "天使"}) {
            ((EditText) search.findViewById(R.id.txtSearch)).setText(k);
            click(search.findViewById(R.id.btnStartSearch));
        }
        List<String> chips = new ArrayList<>();
        // Each history chip is a ViewGroup whose first child is the TextView holding the keyword.
        for (int i = 0; i < history.getChildCount(); i++) chips.add(((TextView) ((ViewGroup) history.getChildAt(i)).getChildAt(0)).getText().toString());
        assertEquals("[天使, 无此人]", chips.subList(0, 2).toString()); // a repeated keyword moves to the front, once
        assertEquals(chips.indexOf("天使"), chips.lastIndexOf("天使"));
        started();
        InvestorSearchResult none = waitForActivity(InvestorSearchResult.class);
        assertEquals("无此人", none.getIntent().getStringExtra("searchKey"));
        // A keyword with no match shows panelNoResult on the result screen.
        waitFor(visible(none.findViewById(R.id.panelNoResult)));
        // Clearing the history hides the chip container and shows the empty-history view.
        click(search.findViewById(R.id.btnClearHistory));
        assertEquals(View.VISIBLE, search.findViewById(R.id.vNoHistory).getVisibility());
        assertEquals(View.GONE, history.getVisibility());
    }

    @Test
    public void aGuestSeesInvestorsButMustLogInToOpenOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.ll_tab_investor));
        ListView list = (ListView) main.findViewById(R.id.lsInvestors);
        waitFor(hasRows(list, 20));
        // The first investor row comes after the header views; a guest's tap replaces the content
        // with LoginFragment and starts no activity.
        click(list.getAdapter().getView(list.getHeaderViewsCount(), null, list));
        assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof LoginFragment);
        assertNull(started());
    }
}
