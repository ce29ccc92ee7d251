/*
 * Covers the Me tab's remaining entries: help and terms pages, the settings screen with its tour
 * and upgrade check, sharing, feedback, promoting your own startup, and the photo upload screen.
 * Screens are opened by clicking panels. A started activity is either awaited or rebuilt from the
 * shadow's next started intent, so that its own clicks can be driven and its controller paused and
 * resumed. Sharing to WeChat is checked through the intent the share leaves queued; the private
 * helper takes that intent, asserts its target and returns it. One test feeds that intent back
 * into WXEntryActivity to show that the promotion screen closes only after the answer.
 */
package com.solnovio.ttt.controller.me;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.common.WebViewActivity;
import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.controller.welcome.WelcomeActivity;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.service.FileStoreService;
import com.solnovio.ttt.testutil.AppTest;
import com.solnovio.ttt.testutil.BackendServer;
import com.solnovio.ttt.view.dialog.DialogShare;
import com.solnovio.ttt.view.startup.topic.StartupListItemImageLinkView;
import com.solnovio.ttt.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static com.solnovio.ttt.testutil.MeHelper.clickText;
import static com.solnovio.ttt.testutil.MeHelper.loadedUrl;
import static com.solnovio.ttt.testutil.MeHelper.openTab;
import static com.solnovio.ttt.testutil.MeHelper.pickAndCropPhoto;
import static com.solnovio.ttt.testutil.MeHelper.root;
import static com.solnovio.ttt.testutil.MeHelper.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web pages, settings, sharing the app, feedback, promoting my startup, photo upload. */
public class MeSettingsTest extends AppTest {


    /** WeChat's answer to a share, which names the transaction: "web-" + the shared page + "-" + time. */
    private static Intent wechatAnswer(Activity from) {
        // getNextStartedActivity consumes the queued intent, so each share can be read only once.
        // Callers that must wait for it poll with peekNextStartedActivity first.
        Intent wx = shadowOf(from).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), wx.getComponent().getClassName());
        return wx;
    }

    @Test
    public void settingsTourTermsAndUpgrade() throws Exception {
        // The controller is kept so the main activity can later be paused and resumed to refresh
        // its badges.
        ActivityController<MainActivity> controller = startMain("13901051508", R.id.ll_tab_my);
        final MainActivity main = controller.get();
        waitFor(() -> "设置测试员辛".equals(text(main, R.id.lbName)));
        click(main.findViewById(R.id.panelHelp));
        WebViewActivity guide = waitForActivity(WebViewActivity.class);
        assertNotNull(findText(root(guide), "投融指南"));
        // Both the title and the address the web view loaded are checked.
        assertEquals("http://www.help-portal.example/app/helps", loadedUrl(guide));

        click(main.findViewById(R.id.panelSetting));
        // The setting screen is rebuilt from main's queued intent rather than awaited, so its
        // controller can be paused and resumed later.
        ActivityController<MySettingActivity> settingController = Robolectric.buildActivity(MySettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        MySettingActivity setting = settingController.get();
        // Before any check for updates, the upgrade badge is INVISIBLE.
        assertEquals(View.INVISIBLE, setting.findViewById(R.id.vCheckUpgradeNewFlag).getVisibility());
        click(setting.findViewById(R.id.panelWelcomePage));
        Intent tour = shadowOf(setting).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), tour.getComponent().getClassName());
        // The tour intent must carry isForShow set to true; with the false default the assertion
        // fails.
        assertTrue(tour.getBooleanExtra("isForShow", false));
        click(setting.findViewById(R.id.btnServiceAgreement));
        WebViewActivity terms = waitForActivity(WebViewActivity.class);
        assertNotNull(findText(root(terms), "天天投服务协议"));
        // The terms page is a bundled asset, not a page from the server.
        assertEquals("file:///android_asset/html/terms_user.html", loadedUrl(terms));

        // the server offers 2.1.0 over the installed 1.0: the dialog downloads the package
        click(setting.findViewById(R.id.panelCheckUpgrade));
        // The dialog is polled until its update button appears, after which its title must name
        // version 2.1.0.
        waitFor(() -> findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "立即更新") != null);
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "天天投 2.1.0"));
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "立即更新");
        // The downloaded package lands under the app's storage root as update.apk.
        final File apk = new File(FileStoreService.getSDRootDir(), "update.apk");
        waitFor(() -> findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "安装失败了？") != null);
        // Decoding as ISO-8859-1 maps each byte to one char, so the first two chars are the first
        // two bytes. They must be PK, the zip signature an APK begins with.
        assertEquals("PK", new String(Files.readAllBytes(apk.toPath()), "ISO-8859-1").substring(0, 2));
        // Resuming each screen refreshes its badge: once an upgrade is known, the setting screen's
        // badge and then the main tab's setting badge become visible.
        settingController.pause().resume();
        assertEquals(View.VISIBLE, setting.findViewById(R.id.vCheckUpgradeNewFlag).getVisibility());
        controller.pause().resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.vTabMeItemSettingNewFlag).getVisibility());
    }

    @Test
    public void bannerPageOpensInTheAppAndCanBeShared() {
        final MainActivity main = openTab("13901051508", 0);
        // Banner items are matched by their link name, and clicking the image opens the linked
        // page inside the app.
        waitFor(() -> find(root(main), StartupListItemImageLinkView.class, v -> "孵化器加盟".equals(v.topicImageLink.name)) != null);
        click(find(root(main), StartupListItemImageLinkView.class, v -> "孵化器加盟".equals(v.topicImageLink.name)).imgContent);
        final WebViewActivity page = waitForActivity(WebViewActivity.class);
        assertNotNull(findText(root(page), "孵化器加盟"));
        assertEquals(BackendServer.URL + "/enroll/union2.html", loadedUrl(page));
        click(page.findViewById(R.id.vRightIcon));
        View share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // When a web page is shared, the share-to-following option is hidden.
        assertEquals(View.GONE, share.findViewById(R.id.btnShareFollowing).getVisibility());
        click(share.findViewById(R.id.btnShareWeiXin));
        // The WeChat intent is not queued at once here, so the test peeks until it exists before
        // consuming it.
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertTrue(wechatAnswer(page).getStringExtra("wx.resp.transaction").startsWith("web-" + BackendServer.URL + "/enroll/union2.html-"));
    }

    @Test
    public void shareTheAppAndSendFeedback() {
        final MainActivity main = openTab("13901051508", R.id.ll_tab_my);
        waitFor(() -> "设置测试员辛".equals(text(main, R.id.lbName)));
        click(main.findViewById(R.id.panelShare));
        // The share dialog is cast to DialogShare to reach its session button directly.
        click(((DialogShare) ShadowDialog.getLatestDialog()).btnShareSession);
        // The transaction name embeds the shared page, whose query carries the logged-in user's
        // id.
        assertTrue(wechatAnswer(main).getStringExtra("wx.resp.transaction").startsWith("web-http://www.share-host.example/topic/appios.html?userId=1508-"));

        click(main.findViewById(R.id.panelFeedback));
        final FeedbackActivity feedback = waitForActivity(FeedbackActivity.class);
        clickText(root(feedback), "提交");
        // Empty content is refused with a toast. With content and contact filled in, submitting
        // finishes the screen.
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.txtContent)).setText("希望增加夜间模式");
        ((EditText) feedback.findViewById(R.id.txtContact)).setText("13901051508");
        clickText(root(feedback), "提交");
        waitFor(feedback::isFinishing);
    }

    @Test
    public void promoteMyStartupClosesWhenTheShareSucceeds() {
        final MainActivity main = openTab("13901051506", R.id.ll_tab_my);
        waitFor(() -> "推广测试员己".equals(text(main, R.id.lbName)));
        click(main.findViewById(R.id.btnTitleLeft));
        waitFor(() -> main.findViewById(R.id.lbCopyEmail) != null);
        click(main.findViewById(R.id.lbCopyEmail));
        // Tapping the email copies it to the clipboard and changes the label to a copied notice.
        assertEquals("已复制", text(main, R.id.lbCopyEmail));
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("plans@company.example", clip.getPrimaryClip().getItemAt(0).getText().toString());
        click(main.findViewById(R.id.panelNext));
        waitFor(() -> main.findViewById(R.id.btnShareToFriend) != null);
        click(main.findViewById(R.id.btnShareToFriend));

        // two startups of mine: the picker opens
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        ActivityController<ShareMyStartupForPromotionActivity> controller = Robolectric.buildActivity(
                ShareMyStartupForPromotionActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        final ShareMyStartupForPromotionActivity share = controller.get();
        final ListView list = (ListView) share.findViewById(R.id.lsStartups);
        // Waits for the list to load: two startups plus a footer row give a count of 3.
        waitFor(() -> list.getAdapter().getCount() == 3);  // two startups and the footer
        click(share.findViewById(R.id.btnSend));
        // Sending with no startup selected is refused with a toast.
        assertEquals("请选择提交的项目", ShadowToast.getTextOfLatestToast());
        // The list order is not fixed, so the second startup is located by name: position 1 if it
        // is there, otherwise 0.
        int second = "推广项目二".equals(((Startup) list.getAdapter().getItem(1)).name) ? 1 : 0;
        // Selects the row by position and id; no row view is needed.
        list.performItemClick(null, second, second);
        click(share.findViewById(R.id.btnSend));
        waitFor(() -> shadowOf(share).peekNextStartedActivity() != null);
        long id = ((Startup) list.getAdapter().getItem(second)).id;
        // The chosen startup's id is 1501, which must also appear in the shared page address
        // checked below.
        assertEquals(1501, id);
        Intent answer = wechatAnswer(share);
        assertTrue(answer.getStringExtra("wx.resp.transaction").startsWith("web-http://www.startup-site.example/startups/1501-"));
        // Resuming before any WeChat answer leaves the screen open.
        controller.pause().resume();
        assertFalse(share.isFinishing());
        // WeChat answers success; back on the screen, it closes
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        controller.pause().resume();
        assertTrue(share.isFinishing());
    }

    @Test
    public void photoUploadReturnsTheFetchUrl() throws Exception {
        loginAs("13901051508");
        final PhotoUploadActivity upload = Robolectric.buildActivity(PhotoUploadActivity.class).setup().get();
        click(upload.findViewById(R.id.panelPickPhoto));
        // After the shared gallery-and-crop helper runs, the upload screen finishes on its own.
        pickAndCropPhoto(upload);
        waitFor(upload::isFinishing);
        // The result extra holds the URL from which the uploaded photo can be fetched on
        // BackendServer.
        String fetchUrl = shadowOf(upload).getResultIntent().getStringExtra(PhotoUploadActivity.RESULT_FETCH_URL);
        assertTrue(fetchUrl, fetchUrl.startsWith(BackendServer.URL + "/files/photo-"));
    }
}
