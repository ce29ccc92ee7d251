/*
 * Drives phone registration end to end through MainActivity under Robolectric. The register button
 * opens RegisterFragment, and a phone number leads to RegisterValidateFragment. The SMS code read
 * back from the test backend then leads to RegisterUserInfoFragment, and submitting a name and
 * password returns to MainActivity signed in. openRegister and toUserInfo are chained steps, and
 * each returns the fragment now on top so the next step types into it. The other tests cover the
 * validation messages, a code step that arrives while the activity is stopped, and the terms page
 * shipped in the assets.
 */
package com.solnovio.ttt.controller.register;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.common.WebViewActivity;
import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.testutil.AcctTest;
import com.solnovio.ttt.view.common.WebViewWithProgress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends AcctTest {

    /**
     * Entry from the Me tab. top must find RegisterFragment on MainActivity after both clicks, or
     * the step fails here instead of in the caller.
     */
    static RegisterFragment openRegister(MainActivity main) {
        click(main.findViewById(R.id.ll_tab_my));
        click(main.findViewById(R.id.btnRegist));
        return top(main, RegisterFragment.class);
    }

    /** Phone, then the SMS code the backend sent: the user info step. */
    static RegisterUserInfoFragment toUserInfo(MainActivity main, RegisterFragment reg, String phone) throws Exception {
        // The validate step shows the number with the +86 prefix, and the assertion checks this
        // before the code is typed. smsCode reads the code that was sent to this number.
        type(reg, R.id.txt_phone, phone);
        tap(reg, R.id.btn_register);
        RegisterValidateFragment validate = top(main, RegisterValidateFragment.class);
        assertEquals("+86 " + phone, text(validate, R.id.lbPhone));
        type(validate, R.id.txt_sms_code, smsCode(phone, null));
        tap(validate, R.id.btn_regist_next);
        return top(main, RegisterUserInfoFragment.class);
    }

    @Test
    public void guestRegistersWithPhoneAndIsLoggedIn() throws Exception {
        MainActivity main = main();
        RegisterUserInfoFragment info = toUserInfo(main, openRegister(main), "13901010011");
        type(info, R.id.txtUserName, "新注册用户");
        type(info, R.id.txtPassword, "abc12345");
        tap(info, R.id.btn_register);
        // me is polled instead of asserted because it can still be null, or hold the old name,
        // when isAuthed already returns true.
        waitForActivity(MainActivity.class);
        assertTrue(AccountService.getInstance().isAuthed());
        waitFor(() -> AccountService.getInstance().me != null && "新注册用户".equals(AccountService.getInstance().me.name));
        // The account list fetched with the new token must contain the number, so the account
        // exists on the backend and not only in the app.
        assertTrue(backend("/accounts", token()).contains("13901010011"));
    }

    @Test
    public void theCodeStepOpensWhenTheSmsReplyArrivesAfterTheAppWasLeft() throws Exception {
        // The controller is kept so the activity can be taken through pause, saveInstanceState and
        // stop while the SMS request is still pending.
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = left.get();
        idle();
        RegisterFragment reg = openRegister(main);
        type(reg, R.id.txt_phone, "13901010019");
        // The click goes straight to the view, and the activity is stopped on the next line. The
        // reply is therefore handled after onSaveInstanceState, and the wait below proves that the
        // validate fragment is still put on top in that state.
        reg.getView().findViewById(R.id.btn_register).performClick();
        left.pause().saveInstanceState(new Bundle()).stop();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof RegisterValidateFragment);
        left.start().resume();
        // After start and resume, the validate fragment must be on top and show the number entered
        // before the app was left.
        assertEquals("+86 13901010019", text(top(main, RegisterValidateFragment.class), R.id.lbPhone));
    }

    @Test
    public void badPhoneCodeAndUserInfoShowTheirMessages() throws Exception {
        MainActivity main = main();
        // Second entry point to registration: the register button on the login screen.
        tap(openLogin(main), R.id.btnRegister);
        RegisterFragment reg = top(main, RegisterFragment.class);
        // Three phone errors in order: an empty field, ten digits, and a number the backend
        // already knows. The backend's answer comes as a dialog instead of a toast.
        tap(reg, R.id.btn_register);
        assertEquals("请填写手机号", toast());
        type(reg, R.id.txt_phone, "1390101001");
        tap(reg, R.id.btn_register);
        assertEquals("请填写11位有效手机号", toast());
        type(reg, R.id.txt_phone, "13800000001");
        tap(reg, R.id.btn_register);
        waitDialogText("该手机号已注册");

        type(reg, R.id.txt_phone, "13901010012");
        tap(reg, R.id.btn_register);
        RegisterValidateFragment validate = top(main, RegisterValidateFragment.class);
        tap(validate, R.id.btn_regist_next);
        assertEquals("请输入短信验证码", toast());
        // One extra digit makes the code wrong while it is still built from the real one.
        type(validate, R.id.txt_sms_code, smsCode("13901010012", null) + "9");
        tap(validate, R.id.btn_regist_next);
        waitDialogText("验证码错误");
        // The first code is kept and handed to smsCode after the resend, when the code to type is
        // read.
        String first = smsCode("13901010012", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(42));   // the resend countdown runs out
        // Once the countdown has run out, the retry area is visible, and btn_retry asks for a new
        // code.
        assertEquals(View.VISIBLE, v(validate, R.id.area_retry).getVisibility());
        tap(validate, R.id.btn_retry);
        type(validate, R.id.txt_sms_code, smsCode("13901010012", first));
        tap(validate, R.id.btn_regist_next);

        RegisterUserInfoFragment info = top(main, RegisterUserInfoFragment.class);
        // User info errors: a missing name first, then a missing password. After both refusals the
        // account must still be signed out.
        tap(info, R.id.btn_register);
        assertEquals("请输入您的真实姓名", toast());
        type(info, R.id.txtUserName, "某人");
        tap(info, R.id.btn_register);
        assertEquals("请输入6-20位数字和字母的有效密码", toast());
        assertFalse(AccountService.getInstance().isAuthed());
    }

    @Test
    public void termsLinkOpensTheShippedTermsPage() throws Exception {
        // The agreement link starts WebViewActivity, which must load the page from the asset URL.
        // The asset is also read as UTF-8 and checked for its title, so a wrong path fails and so
        // does an empty page.
        tap(openRegister(main()), R.id.btnServiceAgreement);
        WebViewActivity web = waitForActivity(WebViewActivity.class);
        WebView view = ((WebViewWithProgress) web.findViewById(R.id.webViewWithProgress)).webView;
        assertEquals("file:///android_asset/html/terms_user.html", shadowOf(view).getLastLoadedUrl());
        try (InputStream page = web.getAssets().open("html/terms_user.html")) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("天天投服务协议"));
        }
    }
}
