/*
 * Tests login by account and password, by WeChat for unseen and known openids, and the two account
 * screens. WeChat tests first set the openid as a system property, which deviceWeChat clears after
 * each test, and then tap the WeChat button. A new openid leads to RegistPhoneFragment, where the
 * user either registers, skips to an account made from WeChat, or logs in to an existing account,
 * which then gets bound. Outcomes are checked through AccountService state and the user id kept in
 * the config.
 */
package com.solnovio.ttt.controller.login;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.controller.register.RegisterFragment;
import com.solnovio.ttt.fragment.main.TabMsgFragment;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.testutil.AcctTest;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AcctTest {

    /** Taps the WeChat button: the stand-in answers through WXEntryActivity, whose broadcast reaches LoginFragment. */
    static void weChat(LoginFragment login, String openid) {
        // The openid is passed through a system property, so it has to be cleared after each test
        // or it would carry into the next one.
        System.setProperty("backend.wxOpenid", openid);
        tap(login, R.id.btnWeiXinLogin);
        waitForActivity(WXEntryActivity.class);
    }

    @After
    public void deviceWeChat() {
        System.clearProperty("backend.wxOpenid");
    }

    @Test
    public void guestLogsInWithAccountAndPassword() {
        LoginFragment login = openLogin(main());
        type(login, R.id.txtUserName, "13800000001");
        type(login, R.id.txtPassword, "pass1234");
        tap(login, R.id.btnLogin);
        MainActivity again = waitForActivity(MainActivity.class);
        assertTrue(AccountService.getInstance().isAuthed());
        // Account 13800000001 maps to user id 7 in the seeded data.
        assertEquals(7L, ConfigUtil.getLongConfig("userId", 0));
        click(again.findViewById(R.id.ll_tab_msg));
        // Once authed, the message tab shows TabMsgFragment rather than the guest login page.
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.panelTabContent) instanceof TabMsgFragment);
    }

    @Test
    public void emptyFieldsAndWrongPasswordShowTheirMessages() {
        MainActivity main = main();
        click(main.findViewById(R.id.ll_tab_my));
        click(main.findViewById(R.id.btnLogin));
        LoginFragment login = top(main, LoginFragment.class);
        // The user name is checked before the password, so an empty form reports the missing
        // account name first.
        tap(login, R.id.btnLogin);
        assertEquals("请输入账户名", toast());
        type(login, R.id.txtUserName, "13800000001");
        tap(login, R.id.btnLogin);
        assertEquals("请输入密码", toast());
        type(login, R.id.txtPassword, "wrong-pass");
        tap(login, R.id.btnLogin);
        // A wrong password is rejected by the server, so the test waits for the toast instead of
        // reading it at once.
        waitToast("账号或密码错误");
        assertFalse(AccountService.getInstance().isAuthed());
        // A failed login leaves the same LoginFragment instance on top.
        assertTrue(top(main, LoginFragment.class) == login);
    }

    @Test
    public void newWeChatUserCanRegisterOrSkipToAnAccountMadeFromWeChat() {
        MainActivity main = main();
        // The nanoTime suffix gives an openid the backend has never seen, which sends the user to
        // RegistPhoneFragment.
        weChat(openLogin(main), "wxacct-skip-" + System.nanoTime());
        RegistPhoneFragment regist = top(main, RegistPhoneFragment.class);
        assertTrue(AccountService.getInstance().hasWxLoginButNotBind(main));
        tap(regist, R.id.btnRegister);
        top(main, RegisterFragment.class);
        // Going back from registration returns to RegistPhoneFragment, so skipping can be tried in
        // the same flow.
        main.onBackPressed();
        tap(top(main, RegistPhoneFragment.class), R.id.btnIgnore);
        waitForActivity(MainActivity.class);
        assertTrue(AccountService.getInstance().isAuthed());
        assertFalse(AccountService.getInstance().hasWxLoginButNotBind(main));
        // The account made from WeChat gets a default name starting with "微信用户", which arrives
        // once "me" has loaded.
        waitFor(() -> AccountService.getInstance().me != null && String.valueOf(AccountService.getInstance().me.name).startsWith("微信用户"));
    }

    @Test
    public void newWeChatUserLogsInToAnAccountWhichGetsBound() throws Exception {
        MainActivity main = main();
        weChat(openLogin(main), "wxacct-bind-" + System.nanoTime());
        tap(top(main, RegistPhoneFragment.class), R.id.btnLogin);
        LoginFragment login = top(main, LoginFragment.class);
        // The WeChat button is hidden while an unbound WeChat login is waiting to be attached to
        // an account.
        assertEquals(View.GONE, v(login, R.id.btnWeiXinLogin).getVisibility());
        type(login, R.id.txtUserName, "13901010003");
        type(login, R.id.txtPassword, "pass1234");
        tap(login, R.id.btnLogin);
        waitForActivity(MainActivity.class);
        assertEquals(1103L, AccountService.getInstance().userId);
        assertFalse(AccountService.getInstance().hasWxLoginButNotBind(main));
        // The account list of the logged-in user now includes a WxApp entry, showing the openid
        // was bound to 1103.
        assertTrue(backend("/accounts", token()).contains("\"WxApp\""));
    }

    @Test
    public void knownWeChatUserLogsStraightIn() {
        // A fixed openid already tied to user 1107 skips registration and logs straight in.
        weChat(openLogin(main()), "wxacct1107");
        waitForActivity(MainActivity.class);
        assertEquals(1107L, AccountService.getInstance().userId);
        waitFor(() -> AccountService.getInstance().me != null && "账户测试辛".equals(AccountService.getInstance().me.name));
    }

    @Test
    public void accountProtectionAndReloginShowTheirLayouts() {
        // Each screen is only checked for inflating a LinearLayout as its root view.
        ViewGroup content = (ViewGroup) Robolectric.buildActivity(AccountProtectionActivity.class).setup().get().findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof LinearLayout);
        content = (ViewGroup) Robolectric.buildActivity(ReloginActivity.class).setup().get().findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof LinearLayout);
    }
}
