/*
 * Covers signing in with an SMS code from the forgot-password button on the login screen.
 * SmsLoginFragment takes the phone number, and SmsLoginValidateFragment takes the code. A right
 * code returns to MainActivity signed in as the account that owns that number. openSmsLogin and
 * next are chained steps, each returning the fragment now on top. The second test walks through
 * the phone checks, an unknown number and a wrong code.
 */
package com.solnovio.ttt.controller.register;

import android.os.Looper;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.testutil.AcctTest;
import com.solnovio.ttt.testutil.BackendServer;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class SmsLoginTest extends AcctTest {

    /** LoginFragment's "forgot password": the phone step of the SMS login. */
    static SmsLoginFragment openSmsLogin(MainActivity main) {
        tap(openLogin(main), R.id.btnForgetPwd);
        return top(main, SmsLoginFragment.class);
    }

    /**
     * Uses the same button id as the register screen. The fragment on top after the tap is
     * returned.
     */
    static SmsLoginValidateFragment next(MainActivity main, SmsLoginFragment sms, String phone) {
        type(sms, R.id.txt_phone, phone);
        tap(sms, R.id.btn_register);
        return top(main, SmsLoginValidateFragment.class);
    }

    @Test
    public void forgotPasswordLogsInWithAnSmsCode() throws Exception {
        MainActivity main = main();
        SmsLoginValidateFragment validate = next(main, openSmsLogin(main), "13901010004");
        assertEquals("+86 13901010004", text(validate, R.id.lbPhone));
        type(validate, R.id.txt_sms_code, smsCode("13901010004", null));
        tap(validate, R.id.btn_regist_next);
        waitForActivity(MainActivity.class);
        // The account id must match the one the backend holds for this number. The profile name
        // loads later, so it is polled.
        assertEquals(1104L, AccountService.getInstance().userId);
        waitFor(() -> AccountService.getInstance().me != null && "账户测试戊".equals(AccountService.getInstance().me.name));
    }

    @Test
    public void badPhoneUnknownPhoneAndWrongCodeShowTheirMessages() throws Exception {
        MainActivity main = main();
        SmsLoginFragment sms = openSmsLogin(main);
        tap(sms, R.id.btn_register);
        assertEquals("请填写手机号", toast());
        type(sms, R.id.txt_phone, "139010");
        tap(sms, R.id.btn_register);
        assertEquals("请填写11位有效手机号", toast());

        next(main, sms, "13901010099");
        waitToast("该手机号未注册");
        // The toast stays on screen for one second before going back. The SMS login fragment is
        // then looked up again with top instead of reusing sms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // a moment on the screen before going back
        main.onBackPressed();

        // The current code is read before the new request and handed to smsCode afterwards.
        String old = BackendServer.smsCode("13800000002");
        SmsLoginValidateFragment validate = next(main, top(main, SmsLoginFragment.class), "13800000002");
        type(validate, R.id.txt_sms_code, smsCode("13800000002", old) + "9");
        tap(validate, R.id.btn_regist_next);
        waitToast("验证码错误");
        // After the wrong code the user must still be signed out.
        assertFalse(AccountService.getInstance().isAuthed());
    }
}
