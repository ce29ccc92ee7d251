/*
 * Sets the investment preference in two ways and checks what reaches the backend and local
 * storage. The first test uses the preference screen, where each of three rows opens a popup
 * picker; the private helper opens a picker, waits for its items to load, taps them and commits.
 * Validation is exercised by saving with nothing set and by saving a minimum above the maximum;
 * each is expected to show a toast and leave the screen open. The saved preference is then read
 * back from the server, from PreferService and by reopening the screen. The second test walks the
 * four-step wizard with the same checks.
 */
package com.solnovio.ttt.controller.me;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.controller.me.prefer.MyPreferActivity;
import com.solnovio.ttt.controller.me.prefer.MyPreferEditActivity;
import com.solnovio.ttt.model.Prefer;
import com.solnovio.ttt.service.PreferService;
import com.solnovio.ttt.testutil.AppTest;
import com.solnovio.ttt.utils.ConfigUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.solnovio.ttt.testutil.MeHelper.clickText;
import static com.solnovio.ttt.testutil.MeHelper.get;
import static com.solnovio.ttt.testutil.MeHelper.root;
import static com.solnovio.ttt.testutil.MeHelper.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My investment preference with its three pickers, the four-step wizard. */
public class MePreferTest extends AppTest {

    /** Opens the picker behind this row, taps the named items once loaded, and commits. */
    private static void pick(MyPreferActivity prefer, int row, String... items) {
        click(prefer.findViewById(row));
        // The row click shows a popup window, and its content view holds both the items and the
        // commit button.
        final View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Items load asynchronously, so the helper polls for the first name before tapping
        // anything. Calling it with no items throws ArrayIndexOutOfBoundsException.
        waitFor(() -> findText(popup, items[0]) != null);
        for (String item : items) clickText(popup, item);
        // Committing writes the picks to the row's description label, which the caller then
        // asserts.
        click(popup.findViewById(R.id.btnCommit));
    }

    @Test
    public void setMyPreferenceWithThePickers() {
        // Forces the new-item badge on so the test can see it shown and then cleared by the first
        // tap.
        ConfigUtil.setConfig("new_vTabMeItemPreferNewFlag", true, false);
        ActivityController<MainActivity> controller = startMain("13901051504", R.id.ll_tab_my);
        final MainActivity main = controller.get();
        waitFor(() -> "偏好测试员丁".equals(text(main, R.id.lbName)));
        assertEquals("", text(main, R.id.lbMyPreferDesc));
        assertEquals(View.VISIBLE, main.findViewById(R.id.vTabMeItemPreferNewFlag).getVisibility());
        click(main.findViewById(R.id.panelMyPrefer));
        // Opening the panel hides the badge at once and also stores the flag as false.
        assertEquals(View.GONE, main.findViewById(R.id.vTabMeItemPreferNewFlag).getVisibility());
        assertFalse(ConfigUtil.getBooleanConfig("new_vTabMeItemPreferNewFlag", false));

        MyPreferActivity prefer = waitForActivity(MyPreferActivity.class);
        clickText(root(prefer), "保存");
        // Saving with no picks is rejected with a toast, and the screen stays usable for the picks
        // that follow.
        assertEquals("请设置偏好", ShadowToast.getTextOfLatestToast());

        pick(prefer, R.id.panelCates, "医疗健康", "教育");
        // Every picked name is followed by a space, so two picks end with a trailing space.
        assertEquals("医疗健康 教育 ", text(prefer, R.id.lbCatesDesc));
        pick(prefer, R.id.panelFundStages, "Pre-A轮", "A轮");
        assertEquals("Pre-A轮 A轮 ", text(prefer, R.id.lbFundStagesDesc));
        pick(prefer, R.id.panelLocations, "上海");
        assertEquals("上海 ", text(prefer, R.id.lbLocationsDesc));
        ((EditText) prefer.findViewById(R.id.txtAmountMin)).setText("300");
        ((EditText) prefer.findViewById(R.id.txtAmountMax)).setText("200");
        ((EditText) prefer.findViewById(R.id.txtExtra)).setText("看重团队");
        clickText(root(prefer), "保存");
        // A minimum of 300 above a maximum of 200 fails the amount check. Changing only the
        // minimum to 50 then lets the save go through.
        assertEquals("输入的“最小金额”大于“最大投资”", ShadowToast.getTextOfLatestToast());
        ((EditText) prefer.findViewById(R.id.txtAmountMin)).setText("50");
        clickText(root(prefer), "保存");
        waitFor(prefer::isFinishing);

        // The server stores ids and codes, not labels: the two category picks become 3 and 4, the
        // stages become PreA and SeriesA, and the location becomes 2.
        JsonObject saved = get("/me/prefer");
        assertEquals("[3,4]", saved.get("cates").toString());
        assertEquals("[\"PreA\",\"SeriesA\"]", saved.get("stages").toString());
        assertEquals("[2]", saved.get("locs").toString());
        // Amounts from this screen are saved as entered, so 50 stays 50. The wizard below scales
        // its amounts.
        assertEquals(50, saved.get("minAmount").getAsInt());
        assertEquals(200, saved.get("maxAmount").getAsInt());
        assertEquals("看重团队", saved.get("extra").getAsString());
        // The same category ids are also kept locally, read back as Long values.
        Prefer local = PreferService.getInstance().getNewInstancePrefer(prefer);
        assertEquals(Arrays.asList(3L, 4L), local.cates);
        // Pausing and resuming main refreshes its preference description to the set state.
        controller.pause().resume();
        assertEquals("已设置", text(main, R.id.lbMyPreferDesc));

        // opened again, it shows what was saved
        click(main.findViewById(R.id.panelMyPrefer));
        final MyPreferActivity again = waitForActivity(MyPreferActivity.class);
        // Reopening loads the saved picks back into the labels, which confirms the round trip.
        waitFor(() -> "医疗健康 教育 ".equals(text(again, R.id.lbCatesDesc)) && "上海 ".equals(text(again, R.id.lbLocationsDesc)));
        assertEquals("Pre-A轮 A轮 ", text(again, R.id.lbFundStagesDesc));
        assertEquals("50", text(again, R.id.txtAmountMin));
    }

    @Test
    public void fourStepWizardSavesThePreference() {
        loginAs("13901051505");
        // Waits until PreferService can build a preference for the logged-in account before the
        // wizard opens.
        waitFor(() -> PreferService.getInstance().getNewInstancePrefer(RuntimeEnvironment.getApplication()) != null);
        // The wizard is started from a plain host activity and then awaited as the started
        // activity.
        MyPreferEditActivity.startEditMyPrefer(Robolectric.buildActivity(Activity.class).setup().get());
        final MyPreferEditActivity wizard = waitForActivity(MyPreferEditActivity.class);
        ((CheckBox) wizard.findViewById(R.id.ckbSeed)).setChecked(true);
        ((CheckBox) wizard.findViewById(R.id.ckbA)).setChecked(true);
        clickText(root(wizard), "下一步");
        waitFor(() -> findText(root(wizard), "金融") != null);
        ((CheckBox) findText(root(wizard), "金融")).setChecked(true);
        clickText(root(wizard), "下一步");
        ((EditText) wizard.findViewById(R.id.txtMinAmount)).setText("300");
        ((EditText) wizard.findViewById(R.id.txtMaxAmount)).setText("100");
        // A minimum of 300 over a maximum of 100 trips the same amount check, and the wizard stays
        // on the amount step until the maximum is raised to 500.
        clickText(root(wizard), "下一步");
        assertEquals("输入的“最小金额”大于“最大投资”", ShadowToast.getTextOfLatestToast());
        ((EditText) wizard.findViewById(R.id.txtMaxAmount)).setText("500");
        clickText(root(wizard), "下一步");
        ((EditText) wizard.findViewById(R.id.txtExtra)).setText("偏好硬科技");
        clickText(root(wizard), "完成");
        waitFor(wizard::isFinishing);

        JsonObject saved = get("/me/prefer");
        assertEquals("[\"Seed\",\"SeriesA\"]", saved.get("stages").toString());
        assertEquals("[5]", saved.get("cates").toString());
        // Wizard amounts are multiplied by 10,000 before saving: 300 becomes 3,000,000 and 500
        // becomes 5,000,000.
        assertEquals(3000000, saved.get("minAmount").getAsInt());
        assertEquals(5000000, saved.get("maxAmount").getAsInt());
        assertEquals("偏好硬科技", saved.get("extra").getAsString());
        // The locally stored preference must also report that it is set once the wizard finishes.
        assertTrue(PreferService.getInstance().getPrefer(wizard).hasSetMyPrefer());
    }
}
