/*
 * Checks the main screen's tab bar: which tab is selected, which page fills the content area, the
 * filter drawers on the list tabs and the unread message badge. The tab helper taps a tab by its
 * index in TABS and checks the bar and content area every time, so all tests share its checks.
 * Guests see login pages on the message and me tabs, while logged-in users see the real ones.
 */
package com.solnovio.ttt.controller.main;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.fragment.main.TabIncubatorFragment;
import com.solnovio.ttt.fragment.main.TabInvestorFragment;
import com.solnovio.ttt.fragment.main.TabMeFragment;
import com.solnovio.ttt.fragment.main.TabMeLoginFragment;
import com.solnovio.ttt.fragment.main.TabMsgFragment;
import com.solnovio.ttt.fragment.main.TabMsgLoginFragment;
import com.solnovio.ttt.fragment.main.TabStartupsFragment;
import com.solnovio.ttt.im.provider.ChatProvider;
import com.solnovio.ttt.testutil.AcctTest;
import com.solnovio.ttt.utils.ConfigUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MainShellTest extends AcctTest {
    /**
     * Index order is the tab bar order: startups, investors, incubators, messages, me.
     */
    static final int[] TABS = {R.id.ll_tab_project, R.id.ll_tab_investor, R.id.ll_tab_incubator, R.id.ll_tab_msg, R.id.ll_tab_my};

    /**
     * Taps tab i, lets pending work run, then checks that only that tab is selected and that its
     * page is the single view in the content area.
     */
    static Fragment tab(MainActivity m, int i) {
        click(m.findViewById(TABS[i]));
        idle();
        for (int j = 0; j < TABS.length; j++) assertEquals(i == j, m.findViewById(TABS[j]).isSelected());
        Fragment page = m.getSupportFragmentManager().findFragmentById(R.id.panelTabContent);
        // the tab's page is the one view in the content area
        ViewGroup content = (ViewGroup) m.findViewById(R.id.panelTabContent);
        assertEquals(1, content.getChildCount());
        assertSame(content, page.getView().getParent());
        return page;
    }

    @Test
    public void guestSwitchesTheFiveTabsAndSeesGuestPages() {
        MainActivity m = main();
        Class<?>[] shown = {TabStartupsFragment.class, TabInvestorFragment.class, TabIncubatorFragment.class,
                TabMsgLoginFragment.class, TabMeLoginFragment.class};
        // each tab tapped twice, then another tab and back: each time its own page
        for (int i = 0; i < shown.length; i++) {
            // The modulo wraps the neighbour of the last tab to tab 0, so i = 4 checks the me tab,
            // then the startups tab, then the me tab again.
            assertTrue(shown[i].isInstance(tab(m, i)));
            assertTrue(shown[i].isInstance(tab(m, i)));
            assertTrue(shown[(i + 1) % 5].isInstance(tab(m, (i + 1) % 5)));
            assertTrue(shown[i].isInstance(tab(m, i)));
        }
    }

    @Test
    public void loggedInUserSeesMessagesAndMe() {
        loginAs("13901010000");
        MainActivity m = main();
        // Logged in, tabs 3 and 4 show TabMsgFragment and TabMeFragment instead of their login
        // pages.
        assertTrue(tab(m, 3) instanceof TabMsgFragment);
        assertTrue(tab(m, 4) instanceof TabMeFragment);
    }

    @Test
    public void filterDrawerOpensOnTheThreeListTabs() {
        MainActivity m = main();
        // Indexed by tab number: the startups tab uses btnFilter, the investor and incubator tabs
        // use btnListFilter.
        int[] buttons = {R.id.btnListFilter, R.id.btnListFilter, R.id.btnFilter};
        for (int i : new int[]{1, 2, 0}) {   // tab 0 last, as it is shown first
            click(tab(m, i).getView().findViewById(buttons[i]));
            assertNotNull(m.slidingAboveMenu.getCurOpenSlideView());
            assertNotNull(m.slidingAboveMenu.getRightView().getContentView());
            // Back closes the open drawer instead of leaving the screen.
            m.onBackPressed();
            assertNull(m.slidingAboveMenu.getCurOpenSlideView());
        }
    }

    @Test
    public void unreadBadgeFollowsNewMsgCount() {
        loginAs("13901010005");
        final MainActivity m = main();
        final TextView badge = (TextView) m.findViewById(R.id.lbMsgCount);
        // the first /me of a user new to this device brings the secretary's welcome: one unread message
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        // A lone welcome message makes the badge show "1".
        assertEquals("1", badge.getText().toString());
        ConfigUtil.setConfig("newMsgCount", 120, true);   // as ChatProvider counts unread incoming messages
        // The change is reported on the new-message-count URI with the count appended, which is
        // what the badge listens to.
        m.getContentResolver().notifyChange(Uri.withAppendedPath(ChatProvider.URI_NEW_MSG_COUNT, "120"), null);
        // Counts above 99 are shown as "99+", so 120 displays that way.
        waitFor(() -> "99+".equals(badge.getText().toString()));
        tab(m, 3);
        // Opening the message tab hides the badge and sets the stored count to 0; the -1 default
        // tells a reset apart from a missing key.
        assertEquals(View.INVISIBLE, badge.getVisibility());
        assertEquals(0, ConfigUtil.getIntConfig("newMsgCount", -1));
    }
}
