/*
 * Runs WXEntryActivity under Robolectric as if WeChat had replied. A service call starts an
 * activity, and answer() takes that started intent, adds the chosen error code and builds the
 * activity from it. The sign-in test listens for the broadcast action it passes to
 * startWechatLogin and checks the extras and toasts of each answer. The share test checks that the
 * answer is stored in config under a key built from the returned transaction. freshApp resets the
 * singletons before every test so state does not carry over.
 */
package com.solnovio.ttt.wxapi;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.WeChatService;
import com.solnovio.ttt.testutil.AppTest;
import com.solnovio.ttt.testutil.ChatTest;
import com.solnovio.ttt.utils.ConfigUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The WeChat callback (WXEntryActivity) for sign-in and share answers. */
public class WXEntryActivityTest extends AppTest {

    @Before
    public void freshApp() throws Exception {
        ChatTest.resetSingletons();
        // The reset comes first so that this initialisation runs on fresh instances.
        AccountService.getInstance().initAccountLocal(RuntimeEnvironment.getApplication());
    }

    /** WeChat answers: the intent the WeChat stand-in starts WXEntryActivity with, errCode set as the user chose. */
    static WXEntryActivity answer(int errCode) {
        // This needs a preceding startWechatLogin or shareWebPage to have started an activity; if
        // none was started, this yields null and putExtra throws.
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        answer.putExtra("wx.resp.errCode", errCode);
        WXEntryActivity a = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        // Draining the main looper delivers what the activity posts, such as the broadcast and the
        // toast, before the assertions run and before the isFinishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        return a;
    }

    @Test
    public void signInAnswersGoToTheWaitingScreen() {
        Application app = RuntimeEnvironment.getApplication();
        final List<Intent> got = new ArrayList<Intent>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter("com.solnovio.ttt.WechatLogin"));

        AccountService.getInstance().startWechatLogin(app, "com.solnovio.ttt.WechatLogin");
        answer(0);
        // The default of -1 makes a missing errCode fail here.
        assertEquals(0, got.get(0).getIntExtra("errCode", -1));
        assertEquals(32, got.get(0).getStringExtra("code").length());

        AccountService.getInstance().startWechatLogin(app, "com.solnovio.ttt.WechatLogin");
        answer(-2);  // the user cancelled
        assertEquals("取消微信登陆", ShadowToast.getTextOfLatestToast());
        // A cancelled sign-in still broadcasts, but the broadcast has no code.
        assertEquals(-2, got.get(1).getIntExtra("errCode", 0));
        assertFalse(got.get(1).hasExtra("code"));

        AccountService.getInstance().startWechatLogin(app, "com.solnovio.ttt.WechatLogin");
        answer(-4);  // denied
        assertEquals("微信登陆失败", ShadowToast.getTextOfLatestToast());
        // There is one broadcast per answer, including the denial, so got.get(i) follows the order
        // of the answers.
        assertEquals(3, got.size());
    }

    @Test
    public void shareAnswerIsKeptUnderItsTransaction() {
        String transaction = WeChatService.getInstance().shareWebPage(RuntimeEnvironment.getApplication(), 0,
                "http://h.example/s", "标题", "描述", (byte[]) null);
        answer(-2);
        // The default of 1 makes this fail if no answer was stored.
        assertEquals(-2, ConfigUtil.getIntConfig("wxResp:" + transaction, 1));
    }
}
