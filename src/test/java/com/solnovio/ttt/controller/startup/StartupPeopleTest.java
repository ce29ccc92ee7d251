/*
 * Robolectric tests that tap the three header counters on a startup detail screen and check the
 * follower, talk and visitor lists they open. A second test checks the empty-list messages for a
 * startup that has none. Lists load asynchronously, so each check polls with waitFor before it
 * reads the screen text.
 */
package com.solnovio.ttt.controller.startup;

import android.app.Activity;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.me.MyFollowersActivity;
import com.solnovio.ttt.testutil.StartupsHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Who follows a startup, investors who talked with it, its recent visitors: the header counters of the detail screen. */
public class StartupPeopleTest extends StartupsHelper {

    /**
     * All visible texts of the activity window, as the helper's texts() joins them.
     */
    private static String screen(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    @Test
    public void headerCountersOpenFollowersTalksAndVisitors() {
        StartupDetailActivity d = openDetail("13901030004", 1302);
        // Both counters read 2, which matches the two names each list shows below.
        assertEquals("2", ((TextView) view(d, R.id.lbFollowersCount)).getText().toString());
        assertEquals("2", ((TextView) view(d, R.id.lbTalksCount)).getText().toString());

        // The detail activity stays usable after each list opens, so all three counters are tapped
        // from the same detail screen.
        click(view(d, R.id.panelFollowers));
        MyFollowersActivity f = waitForActivity(MyFollowersActivity.class);
        waitFor(() -> screen(f).contains("跟投人丙") && screen(f).contains("跟投人丁"));
        assertTrue(screen(f).contains("关注的人|"));

        click(view(d, R.id.panelTalks));
        StartupTalksActivity t = waitForActivity(StartupTalksActivity.class);
        waitFor(() -> screen(t).contains("跟投人丙") && screen(t).contains("跟投人丁"));
        assertTrue(screen(t).contains("约谈记录"));

        // opening the detail screen made this user a visitor
        click(view(d, R.id.panelViews));
        StartupViewersActivity v = waitForActivity(StartupViewersActivity.class);
        waitFor(() -> screen(v).contains("浏览测试员"));
        assertTrue(screen(v).contains("最近访客"));
    }

    @Test
    public void emptyListsSaySo() {
        // Startup 1303 has no followers or talks, so both lists show their empty messages.
        StartupDetailActivity d = openDetail("13901030005", 1303);
        click(view(d, R.id.panelFollowers));
        Activity f = waitForActivity(MyFollowersActivity.class);
        waitFor(() -> screen(f).contains("还没有人关注"));
        click(view(d, R.id.panelTalks));
        Activity t = waitForActivity(StartupTalksActivity.class);
        waitFor(() -> screen(t).contains("还没有投资人约谈"));
    }
}
