/*
 * Robolectric tests for the media and funding parts of the startup detail screen. Each test opens
 * a detail through openDetail with a user and a startup id. The tests follow taps into the image
 * pager, the plan page list, the video player and the fund records list. Some built URLs are also
 * fetched over HTTP from BackendServer to check their content types. The tests that log in as the
 * lower-level user check that the full plan is replaced by a request panel, or by an audit prompt
 * when funding is hidden.
 */
package com.solnovio.ttt.controller.startup;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.common.ImageListViewActivity;
import com.solnovio.ttt.controller.common.ImageViewPagerActivity;
import com.solnovio.ttt.controller.common.VideoPlayActivity;
import com.solnovio.ttt.im.model.message.msgbody.RequestPlanApplyMsgBody;
import com.solnovio.ttt.im.service.ChatService;
import com.solnovio.ttt.testutil.BackendServer;
import com.solnovio.ttt.testutil.StartupListHelper;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Product photos and plan pages, asking for a limited plan, the video, funding rounds and records. */
public class StartupMediaTest extends StartupListHelper {

    @Test
    public void productPhotosPageAndCloseOnTap() {
        StartupDetailActivity d = openDetail("13901030004", 1302);
        // The count label reports 2 product pictures for startup 1302.
        assertEquals("2", text(d.getWindow().getDecorView(), R.id.lbImagesCount));
        click(view(d, R.id.panelImages));
        ImageViewPagerActivity p = waitForActivity(ImageViewPagerActivity.class);
        // Joins the current label and the total label. Since the current label alone reads "2" on
        // the next page, the total label must supply "/2", which gives "1/2" here.
        assertEquals("1/2", text(p.getWindow().getDecorView(), R.id.lbCurImage) + text(p.getWindow().getDecorView(), R.id.lbTotalImages));
        ViewPager pager = (ViewPager) view(p, R.id.vpImages);
        View page = pager.getChildAt(0);
        // The picture loads asynchronously, so the test waits for the first page's spinner to hide
        // before it reads the drawable.
        waitFor(() -> !shown(page.findViewById(R.id.pgsLoading)));
        assertEquals(240, find(page, PhotoView.class).getDrawable().getIntrinsicWidth());  // the backend's picture, not img_nopic
        pager.setCurrentItem(1);
        assertEquals("2", text(p.getWindow().getDecorView(), R.id.lbCurImage));
        PhotoView photo = find(pager.getChildAt(1), PhotoView.class);
        // A down event and an up event 50 ms apart at the same point make a tap, not a drag. After
        // the tap, the test waits for the pager activity to finish.
        long t = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        waitFor(p::isFinishing);
    }

    @Test
    public void businessPlanPagesShowTheBackendImages() throws Exception {
        StartupDetailActivity d = openDetail("13901030004", 1302);
        click(view(d, R.id.panelBP));
        ImageListViewActivity bp = waitForActivity(ImageListViewActivity.class);
        // Reads the HTML that the activity passed to its WebView, taken from the shadow's last
        // loadData call.
        String html = shadowOf(find(bp.getWindow().getDecorView(), WebView.class)).getLastLoadData().data;
        assertFalse("a data URL ends at a bare #", html.contains("#"));
        Matcher m = Pattern.compile("src=\"([^\"]*)\"").matcher(html);
        int pages = 0;
        while (m.find()) {
            // Attribute values are HTML-escaped, so &amp; is turned back into & before the URL is
            // used.
            String url = m.group(1).replace("&amp;", "&");
            // Page n, counted from 0, must point at media 1302 followed by 4+n. That gives 13024
            // for the first page and 13025 for the second, each with an access token.
            assertTrue(url, url.startsWith(BackendServer.URL + "/resources/startups/1302/media/1302" + (4 + pages) + "@!picb?access_token="));
            // Opening each URL checks that the backend really serves a PNG there.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            assertEquals("image/png", c.getContentType());
            pages++;
        }
        // Exactly two src attributes means the plan has two pages.
        assertEquals(2, pages);
    }

    @Test
    public void askForALimitedPlanFromTheStartupList() {
        login("13901030005");   // level 0, below 云图科技's pbp 9: the backend leaves its plan out
        startMain();
        waitFor(() -> footer().equals("共3个项目"));
        // This user logs in before opening main, so the row tap opens the detail directly.
        click(row(ls, position("云图科技")).findViewById(R.id.panelContentItem));
        StartupDetailActivity d = waitForActivity(StartupDetailActivity.class);
        // The limited panel appears only once the detail data has loaded. The full plan panel
        // stays hidden for this user.
        waitFor(() -> shown(view(d, R.id.panelBPLimited)));
        assertFalse(shown(view(d, R.id.panelBP)));
        click(view(d, R.id.panelBPLimited));
        View apply = popup();
        // A send with an empty note is refused with a toast, and the popup stays open for the
        // retry below.
        click(apply.findViewById(R.id.btnSend));
        assertEquals("请输入发送内容", toast());
        ((EditText) apply.findViewById(R.id.txtNote)).setText("想查看完整商业计划书");
        click(apply.findViewById(R.id.btnSend));
        // The success panel shows inside the same popup once the request has gone through.
        waitFor(() -> shown(apply.findViewById(R.id.panelSucceed)));
        waitFor(() -> ChatService.getInstance().getUserLastChatRecord(d, 7) != null);   // 张伟, its founder
        // The last chat record with user 7 carries the request as a plan-apply body. Its title
        // wraps the startup name in parentheses.
        RequestPlanApplyMsgBody body = (RequestPlanApplyMsgBody) ChatService.getInstance().getUserLastChatRecord(d, 7).message.getMsgBody();
        assertEquals("想查看完整商业计划书", body.desc);
        assertEquals("(云图科技)查阅请求", body.title);
    }

    @Test
    public void playTheVideo() throws Exception {
        StartupDetailActivity d = openDetail("13901030004", 1302);
        click(view(d, R.id.panelVideo));
        VideoPlayActivity v = waitForActivity(VideoPlayActivity.class);
        // The player gets the video location as the "url" extra, built from the backend's files
        // path.
        assertEquals(BackendServer.URL + "/files/v1302.mp4", v.getIntent().getStringExtra("url"));
        WebView web = find(v.getWindow().getDecorView(), WebView.class);
        // The player builds its page asynchronously with loadDataWithBaseURL, so the test waits
        // for the first such call.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<video src=\"" + BackendServer.URL + "/files/v1302.mp4\"") && page.contains("autoplay"));
        // Fetching the same URL confirms that the backend serves it as video/mp4.
        assertEquals("video/mp4", new URL(BackendServer.URL + "/files/v1302.mp4").openConnection().getContentType());
    }

    @Test
    public void fundingRoundAndAllItsRecords() {
        StartupDetailActivity d = openDetail("13901030004", 1302);
        View root = d.getWindow().getDecorView();
        // The all-records link turns visible once funding has loaded, so the labels below are read
        // only after that.
        waitFor(() -> shown(view(d, R.id.lbAllFundRecords)));
        assertEquals("1000万", text(root, R.id.lbAmount));
        assertEquals("150万", text(root, R.id.lbRaised));
        // The investor count in the section title is 2.
        assertEquals("本轮投资人(2人)", text(root, R.id.lbInvestorsTitle));
        assertTrue(texts(view(d, R.id.panelInvestorsContainer)).contains("跟投人丙"));
        click(view(d, R.id.lbAllFundRecords));
        Activity all = waitForActivity(StartupFundRecordsListActivity.class);
        String list = texts(all.getWindow().getDecorView());
        // The full records list holds an investor comment and both subscriptions.
        assertTrue(list, list.contains("投资人评论") && list.contains("丙的认投") && list.contains("丁的认投"));
    }

    @Test
    public void levelGates_fundingHiddenAndLimitedPlanAsksForAudit() {
        // The lower-level user on startup 1303 sees an error label in place of the funding
        // details.
        StartupDetailActivity d = openDetail("13901030005", 1303);
        assertEquals("投资人可见", text(d.getWindow().getDecorView(), R.id.lbFundError));
        assertFalse(shown(view(d, R.id.panelFundInfo)));
        click(view(d, R.id.panelBPLimited));
        // For this user the limited plan panel opens an audit prompt dialog instead of the request
        // popup.
        assertTrue(dialogTexts().contains("认证为投资人才能查看本项目的融资信息，立即认证？"));
    }
}
