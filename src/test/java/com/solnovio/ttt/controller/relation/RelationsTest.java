/*
 * Covers uploading the phone's address book and the network screens that follow. Contacts is a
 * ContentProvider registered under the contacts authority before each test, so the app's contact
 * reads return its static rows. A null value for rows makes every query throw SecurityException.
 * resultFromMeTab goes from the Me tab through MyRelationshipActivity to the started
 * MyRelationshipResultActivity and returns its controller, so a test can pause and resume that
 * screen. The tests check the degree in /me, the list rows, the rank and share dialogs, the counts
 * that open the investor and startup lists, and the re-upload that resets the update counter.
 */
package com.solnovio.ttt.controller.relation;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.investor.InvestorListActivity;
import com.solnovio.ttt.controller.startup.StartupListActivity;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.testutil.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static com.solnovio.ttt.testutil.InvestorsHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Upload the address book, see my network and rank (1400 uploads; 1440 has 赵磊, 周晓, 共同好友甲 in its book). */
public class RelationsTest extends AppTest {

    /** The phone's address book: name and number rows; null rows: reading is refused. */
    public static class Contacts extends ContentProvider {
        /**
         * Static, so each test sets it before anything reads contacts, and every test here assigns
         * it first.
         */
        static String[][] rows = {};

        @Override public boolean onCreate() { return true; }
        /**
         * The projection, selection and sort are ignored. Each query returns the same two columns
         * with one row per entry, and an empty array gives an empty cursor.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            if (rows == null) throw new SecurityException("READ_CONTACTS not granted");
            MatrixCursor c = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
            for (String[] r : rows) c.addRow(r);
            return c;
        }
        /**
         * Writes are not supported: these return null or 0 and change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void addressBook() {
        // com.android.contacts is the ContactsContract authority, so the Phone queries the app
        // makes resolve to this provider.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
    }

    /** Me tab, "my relations": the upload screen first if need be, then the result screen (kept under control to resume it). */
    static ActivityController<MyRelationshipResultActivity> resultFromMeTab(String phone) {
        click(mainOnTab(phone, R.id.ll_tab_my).findViewById(R.id.panelRelationship));
        Activity upload = waitForActivity(MyRelationshipActivity.class);
        // If the upload screen is already finishing, it has moved on by itself. Only otherwise is
        // the upload button tapped.
        if (!upload.isFinishing()) click(upload.findViewById(R.id.btnUpload));
        // A one-element array lets the anonymous Callable hand out the intent it found, since
        // captured locals must be final. The poll ends at the first started intent.
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return (next[0] = started()) != null; }
        });
        assertEquals(MyRelationshipResultActivity.class.getName(), next[0].getComponent().getClassName());
        // A controller is built from that intent, because the started activity is only recorded
        // and not created.
        return Robolectric.buildActivity(MyRelationshipResultActivity.class, next[0]).setup();
    }

    @Test
    public void uploadMyContactsFromTheMeTabAndSeeWhoIsInMyNetwork() {
        // Three entries, with numbers written in different formats, including a short service
        // number. The result below lists two rows.
        Contacts.rows = new String[][]{{"老王", "139 0104 1450"}, {"小李", "+86 139-0104-1451"}, {"客服", "10086"}};
        login("13901041400");
        // Before the upload, the backend reports degree -2 for this account.
        assertTrue(getJson("/me").contains("\"degree\":-2"));
        ListView list = (ListView) resultFromMeTab("13901041400").get().findViewById(R.id.lsRelations);
        waitFor(hasRows(list, 2));
        assertEquals("[项目推荐人, 无关注者]", names(list.getAdapter()).toString());
        waitFor(new Callable<Boolean>() { // the upload reloads me, no longer "not uploaded"
            public Boolean call() { return AccountService.getInstance().me.degree != null; }
        });
        assertEquals(0, (int) AccountService.getInstance().me.degree);
    }

    @Test
    public void myNetworkShowsRankInvestorsAndStartupsAndReuploadsNewContacts() {
        // Two entries carry the same number written in different formats.
        Contacts.rows = new String[][]{{"周晓", "13901041401"}, {"周晓手机", "139-0104-1401"}}; // one number
        ActivityController<MyRelationshipResultActivity> screen = resultFromMeTab("13901041440");
        MyRelationshipResultActivity result = screen.get();
        ListView list = (ListView) result.findViewById(R.id.lsRelations);
        // Five rows load: the three first-degree contacts come first in a fixed order, then the
        // second-degree ones.
        waitFor(hasRows(list, 5)); // degree 1, then degree 2
        assertEquals("[赵磊, 周晓, 共同好友甲]", names(list.getAdapter()).subList(0, 3).toString());
        assertTrue(names(list.getAdapter()).containsAll(Arrays.asList("未开人脉者", "唐果")));
        // Row 0 is inflated through getView to read the rank header. Its counts load later, hence
        // the wait.
        View info = list.getAdapter().getView(0, null, list);
        waitFor(shows(info, "共有3个人脉，在好友中排名第"));
        assertEquals("2", ((TextView) info.findViewById(R.id.lbInvestorsInRelations)).getText().toString());
        // The latest dialog is the share dialog raised by the first rank. After it is dismissed,
        // btnButton must open a different dialog that is showing.
        Dialog share = ShadowDialog.getLatestDialog(); // shown once, on the first rank
        assertTrue(findTextContaining(share.getWindow().getDecorView(), "你的人脉在好友中排第") != null);
        share.dismiss();
        click(info.findViewById(R.id.btnButton));
        assertTrue(ShadowDialog.getLatestDialog() != share && ShadowDialog.getLatestDialog().isShowing());

        // The investor count of 2 must match the two rows listed in InvestorListActivity.
        click(info.findViewById(R.id.panelInvestorsInRelations));
        ListView investors = (ListView) waitForActivity(InvestorListActivity.class).findViewById(R.id.lsInvestors);
        waitFor(hasRows(investors, 2));
        assertEquals("[周晓, 赵磊]", names(investors.getAdapter()).toString());
        click(info.findViewById(R.id.panelStartupsInRelation));
        StartupListActivity startups = waitForActivity(StartupListActivity.class);
        waitFor(shows(startups.getWindow().getDecorView(), "云图科技"));
        // The startup count label must equal the number of rows in the list it opens. That list is
        // found in the fragment inside panelContainer of StartupListActivity.
        assertEquals(text(info, R.id.lbStartupsInRelation), String.valueOf(names(((ListView) startups.getSupportFragmentManager() // the count is the list it opens
                .findFragmentById(R.id.panelContainer).getView().findViewById(R.id.lsStartups)).getAdapter()).size()));

        final TextView update = (TextView) result.findViewById(R.id.lbRightButton);
        // The label counts contacts not yet uploaded. Tapping its panel starts
        // MyRelationshipActivity for a result.
        waitFor(shows(update, "更新(1)"));
        final User before = AccountService.getInstance().me;
        click(result.findViewById(R.id.panelRightButton));
        // The result is passed by hand. The upload activity is built from the recorded intent and
        // given result as its calling activity. The test waits until it finishes, then sends its
        // result code back through receiveResult.
        ShadowActivity.IntentForResult forResult = shadowOf(result).getNextStartedActivityForResult();
        ActivityController<MyRelationshipActivity> upload = Robolectric.buildActivity(MyRelationshipActivity.class, forResult.intent);
        shadowOf(upload.get()).setCallingActivity(new ComponentName(result, MyRelationshipResultActivity.class));
        final Activity up = upload.setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return up.isFinishing(); }
        });
        shadowOf(result).receiveResult(forResult.intent, shadowOf(up).getResultCode(), null);
        waitFor(hasRows(list, 5));
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return AccountService.getInstance().me != before; } // me reloaded after the upload
        });
        // pause then resume makes the screen recount. With nothing new since the upload, the label
        // reads without a number.
        screen.pause().resume();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return update.getText().toString().equals("更新"); } // nothing new since
        });
    }

    @Test
    public void unreadableContactsAreReportedAndNothingIsSent() {
        Contacts.rows = null;
        login("13901041430");
        // actionUpload is false, and the upload is started by tapping btnUpload.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MyRelationshipActivity.class).putExtra("actionUpload", false);
        MyRelationshipActivity upload = Robolectric.buildActivity(MyRelationshipActivity.class, open).setup().get();
        click(upload.findViewById(R.id.btnUpload));
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return "无法读取通讯录".equals(ShadowToast.getTextOfLatestToast()); }
        });
        // After the failed read, the button is enabled again, and /me still reports -2, so no
        // upload reached the backend.
        assertTrue(upload.findViewById(R.id.btnUpload).isEnabled());
        assertTrue(getJson("/me").contains("\"degree\":-2"));
    }

    @Test
    public void aNetworkWithNobodyInItOffersToInviteFriends() {
        // An empty array, not null: the read succeeds but finds nobody.
        Contacts.rows = new String[0][];
        MyRelationshipResultActivity result = resultFromMeTab("13901041442").get();
        waitFor(visible(result.findViewById(R.id.panelEmpty)));
        click(result.findViewById(R.id.btnShareAppForRelation));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Dialog d : ShadowDialog.getShownDialogs())  // the rank dialog may come after it
                    if (d.isShowing() && findTextContaining(d.getWindow().getDecorView(), "拓展人脉") != null) return true;
                return false;
            }
        });
    }
}
