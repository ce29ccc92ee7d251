/*
 * Checks the screens that show how the signed-in user is linked to others through uploaded address
 * books. These are the startups-in-my-network screen and its empty state, the connection row on a
 * user's profile, the team-connection panel on a startup's detail, and the upload reminder in the
 * startup list. Each test signs in as a fixture phone whose backend data decides what appears.
 * Each test waits for the asynchronous loads with waitFor and the shows, visible and hasRows
 * conditions before clicking. The reminder test also checks that ignoring the reminder stores a
 * value in ConfigUtil that keeps it off the next tab.
 */
package com.solnovio.ttt.controller.relation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.testutil.AppTest;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.view.promotion.relation.UploadRelationGuide;
import com.solnovio.ttt.view.relation.UserRelationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static com.solnovio.ttt.testutil.InvestorsHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Startups in my network, how I am connected to a user or a startup, the upload reminder (1440 uploaded, 1430 not). */
public class RelationViewsTest extends AppTest {

    /** The main screen opens on the startups tab. */
    static MainActivity startupsTab(String phone) {
        // The activity is built after login, so it loads with this account.
        login(phone);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startupsInMyNetworkFromTheStartupsTab() {
        final MainActivity main = startupsTab("13901041440");
        // panelRelations may not exist yet when setup returns, so it is polled before the click.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return main.findViewById(R.id.panelRelations) != null; }
        });
        click(main.findViewById(R.id.panelRelations));
        StartupsInMyRelationActivity mine = waitForActivity(StartupsInMyRelationActivity.class);
        waitFor(shows(mine.findViewById(R.id.panelContainer), "云图科技"));
        // When a startup is in the network, the empty notice stays GONE.
        assertEquals(View.GONE, mine.findViewById(R.id.panelEmptyNotify).getVisibility());
    }

    @Test
    public void noStartupInMyNetworkOffersToInviteFriends() {
        login("13901041442");
        StartupsInMyRelationActivity mine = Robolectric.buildActivity(StartupsInMyRelationActivity.class).setup().get();
        // With nothing in the network, the empty notice shows, and its invite button opens a
        // dialog whose text is checked.
        waitFor(visible(mine.findViewById(R.id.panelEmptyNotify)));
        click(mine.findViewById(R.id.btnInvite));
        assertTrue(findTextContaining(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拓展人脉") != null);
    }

    @Test
    public void commonFriendsWithAUserOrAnOfferToUploadFirst() {
        login("13901041440");
        // The connection row on the profile of user 1431 states one common friend. Its item opens
        // UserRelationsActivity, which lists exactly that friend.
        View row = row(profileRows(1431), UserRelationView.class);
        assertTrue(findTextContaining(row, "你们有1位共同好友") != null);
        click(row.findViewById(R.id.panelItem));
        ListView list = (ListView) waitForActivity(UserRelationsActivity.class).findViewById(R.id.lsItems);
        waitFor(hasRows(list, 1));
        assertEquals("[共同好友甲]", names(list.getAdapter()).toString());

        // Signed in as an account without an upload, the same kind of row offers to upload. Its
        // item starts MyRelationshipActivity instead.
        login("13901041450"); // contacts not uploaded
        row = row(profileRows(1401), UserRelationView.class);
        assertTrue(findTextContaining(row, "开启二度人脉，找熟人推荐") != null);
        click(row.findViewById(R.id.panelItem));
        assertEquals(MyRelationshipActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void whoInMyNetworkIsInAStartupsTeam() {
        login("13901041440");
        // The detail screen is opened directly, with the startup id as a long extra.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), StartupDetailActivity.class).putExtra("startupId", 1400L);
        View detail = Robolectric.buildActivity(StartupDetailActivity.class, i).setup().get().getWindow().getDecorView();
        waitFor(shows(detail, "团队中有你的通讯录好友"));
        // The clickable panel is the parent of the matched label, so the click goes to getParent.
        click((View) findTextContaining(detail, "团队中有你的通讯录好友").getParent());
        ListView list = (ListView) waitForActivity(StartupRelationsActivity.class).findViewById(R.id.lsRelations);
        waitFor(hasRows(list, 2));
        // Two team members are in the network. The first row also names the common friend who can
        // introduce.
        assertEquals("[唐果, 周晓]", names(list.getAdapter()).toString());
        assertTrue(findTextContaining(list.getAdapter().getView(0, null, list), "共同好友甲等人可帮你引荐") != null);
    }

    @Test
    public void uploadReminderOnTheFirstTabsUntilIgnored() {
        MainActivity main = startupsTab("13901041430");
        final ListView list = (ListView) main.findViewById(R.id.lsStartups);
        // The reminder is a row inside the startup list that appears after loading. It is polled
        // until the row exists and is visible.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { UploadRelationGuide g = row(list, UploadRelationGuide.class); return g != null && g.getVisibility() == View.VISIBLE; }
        });
        UploadRelationGuide guide = row(list, UploadRelationGuide.class);
        assertTrue(findTextContaining(guide, "2位朋友的通讯录里有你，开启人脉看看他们") != null);
        assertTrue(findTextContaining(guide, "周晓") != null && findTextContaining(guide, "唐果") != null);
        click(guide.findViewById(R.id.btnUpload));
        Intent upload = started();
        assertEquals(MyRelationshipActivity.class.getName(), upload.getComponent().getClassName());
        // btnUpload starts MyRelationshipActivity with actionUpload set to true.
        assertTrue(upload.getBooleanExtra("actionUpload", false));

        click(guide.findViewById(R.id.btnIgnore));
        // Ignoring removes the guide from the list at once and stores a positive value under
        // upload_relation_guide_show. The investors tab opened next must then show no guide.
        assertNull(row(list, UploadRelationGuide.class));
        assertTrue(ConfigUtil.getLongConfig("upload_relation_guide_show", 0) > 0);
        click(main.findViewById(R.id.ll_tab_investor)); // not again within 14 days
        assertNull(row((ListView) main.findViewById(R.id.lsInvestors), UploadRelationGuide.class));

        // Without an upload, the relation filter button opens a confirm dialog instead of
        // filtering. OK starts MyRelationshipActivity, and the button stays unselected.
        click(main.findViewById(R.id.btnListRelation)); // the relation list asks to upload first
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(findTextContaining(ask.getWindow().getDecorView(), "你尚未开启人脉，开启后可查看你人脉圈中的投资人") != null);
        click(ask.findViewById(R.id.btnOk));
        assertEquals(MyRelationshipActivity.class.getName(), started().getComponent().getClassName());
        assertFalse(main.findViewById(R.id.btnListRelation).isSelected());
    }
}
