/*
 * Checks the Me tab's profile header and counters, the investor certification screens and editing
 * your own profile, all against BackendServer. The first two tests log in as an uncertified
 * account and a certified one; the same panel opens an apply screen or a result screen depending
 * on that state. The third test edits the intro through a text editor started for a result and
 * hands that result back by hand. It then replaces the avatar through the gallery-and-crop helper
 * and binds WeChat, confirming each change on the server.
 */
package com.solnovio.ttt.controller.me;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.im.ChatActivity;
import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.testutil.AppTest;
import com.solnovio.ttt.testutil.BackendServer;
import com.solnovio.ttt.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static com.solnovio.ttt.testutil.MeHelper.clickText;
import static com.solnovio.ttt.testutil.MeHelper.get;
import static com.solnovio.ttt.testutil.MeHelper.openTab;
import static com.solnovio.ttt.testutil.MeHelper.pickAndCropPhoto;
import static com.solnovio.ttt.testutil.MeHelper.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My profile summary, editing my profile, investor certification. */
public class MeProfileTest extends AppTest {

    @Test
    public void meTabShowsMyProfileCountersAndCertification() {
        // This account has fixed counters. Its name is awaited first, so the counters below are
        // read only after the profile has loaded.
        final MainActivity main = openTab("13901051501", R.id.ll_tab_my);
        waitFor(() -> "关注测试员甲".equals(text(main, R.id.lbName)));
        assertEquals("北京", text(main, R.id.lbTags));
        assertEquals("关注了很多", text(main, R.id.lbDesc));
        // three talk requests, two startups and one investor followed, one follower
        assertEquals("3", text(main, R.id.lbTalksCount));
        assertEquals("3", text(main, R.id.lbFollowingsCount));
        assertEquals("1", text(main, R.id.lbFollowersCount));
        // The account is not certified and has no preference set, so the preference description is
        // empty.
        assertEquals("未认证", text(main, R.id.lbMyInvestorApplyDesc));
        assertEquals("", text(main, R.id.lbMyPreferDesc));

        // not certified: the apply page, whose button opens the chat with the secretary
        click(main.findViewById(R.id.panelMyInvestorApply));
        MyInvestorApplyActivity apply = waitForActivity(MyInvestorApplyActivity.class);
        click(apply.findViewById(R.id.btnContactSecretary));
        // Only the queued intent is checked and the chat is never launched. The user id extra must
        // match, and if the extra were missing, the 0 default would fail the assertion.
        Intent chat = shadowOf(apply).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(189L, chat.getLongExtra(ChatActivity.INTENT_USER_ID, 0));
    }

    @Test
    public void certifiedLeadInvestorSeesHisCertification() {
        final MainActivity main = openTab("13901051503", R.id.ll_tab_my);
        // For a certified account the same panel leads to the result screen instead of the apply
        // screen.
        waitFor(() -> "已认证".equals(text(main, R.id.lbMyInvestorApplyDesc)));
        click(main.findViewById(R.id.panelMyInvestorApply));
        MyInvestorApplyResultActivity result = waitForActivity(MyInvestorApplyResultActivity.class);
        assertEquals("认证投资人丙", text(result, R.id.lbName));
        // Multiple types and roles are joined with the full-width enumeration comma.
        assertEquals("机构投资、个人投资", text(result, R.id.lbType));
        assertEquals("领投、投资", text(result, R.id.lbPrivacy));
    }

    @Test
    public void editIntroAvatarAndBindWeChat() throws Exception {
        final MainActivity main = openTab("13901051500", R.id.ll_tab_my);
        waitFor(() -> "资料测试员".equals(text(main, R.id.lbName)));
        click(main.findViewById(R.id.panelPhotoAndName));
        final MyInfoActivity info = waitForActivity(MyInfoActivity.class);
        waitFor(() -> "13901051500".equals(text(info, R.id.lbPhone)));
        assertEquals("未绑定", text(info, R.id.lbWeChat));
        assertEquals("原来的一句话介绍", text(info, R.id.lbDesc));

        // the one-line intro: required, then saved to the server
        click(info.findViewById(R.id.panelDesc));
        // The intro editor is started for a result, and the test builds it from that exact intent
        // so it receives the current text.
        ShadowActivity.IntentForResult editIntent = shadowOf(info).getNextStartedActivityForResult();
        TextEditActivity edit = Robolectric.buildActivity(TextEditActivity.class, editIntent.intent).setup().get();
        assertEquals("原来的一句话介绍", text(edit, R.id.txtText));
        ((EditText) edit.findViewById(R.id.txtText)).setText("");
        clickText(root(edit), "保存");
        assertEquals("请输入文字", ShadowToast.getTextOfLatestToast());
        // An empty intro is rejected with a toast and the editor stays open.
        assertFalse(edit.isFinishing());
        ((EditText) edit.findViewById(R.id.txtText)).setText("专注早期项目");
        clickText(root(edit), "保存");
        assertTrue(edit.isFinishing());
        // The editor was built separately, so its result is delivered to info explicitly, matched
        // to the original request intent.
        shadowOf(info).receiveResult(editIntent.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals("专注早期项目", text(info, R.id.lbDesc));
        // The label updates locally straight away, while the server copy is polled until it shows
        // the new intro.
        waitFor(() -> "专注早期项目".equals(get("/users/1500").get("intro").getAsString()));

        // the avatar: from the gallery, cropped, uploaded, then stored as the photo
        click(info.findViewById(R.id.panelPhoto));
        // The photo panel shows a chooser dialog, and the gallery entry is tapped inside its decor
        // view.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选取");
        pickAndCropPhoto(info);
        // The uploaded photo is recorded as a file URL on BackendServer.
        waitFor(() -> get("/users/1500").get("photo").getAsString().startsWith(BackendServer.URL + "/files/photo-"));

        // WeChat: the stand-in answers at once with an auth code, which binds the device's WeChat account
        System.setProperty("backend.wxOpenid", "wxme1500");
        try {
            click(info.findViewById(R.id.panelWeChat));
            waitForActivity(WXEntryActivity.class);
            waitFor(() -> "已绑定".equals(text(info, R.id.lbWeChat)));
        } finally {
            System.clearProperty("backend.wxOpenid");
        }
        // The account list then includes a WxApp entry.
        assertTrue(get("/accounts").toString().contains("\"WxApp\""));
    }
}
