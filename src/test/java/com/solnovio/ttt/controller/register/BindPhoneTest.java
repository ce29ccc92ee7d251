/*
 * Tests binding a phone number to an account that has none, starting from the invest button on a
 * startup detail screen. The shared helper logs in, waits for the account list, opens startup 101,
 * taps invest and confirms the bind dialog, which leaves the first fragment of a three-step flow
 * on top. The steps are phone input, SMS code, then name and password, and the code is fetched
 * through smsCode. One test completes the flow and checks that the back stack empties and the
 * server lists the number. The other triggers each validation message in turn.
 */
package com.solnovio.ttt.controller.register;

import android.content.Intent;
import android.view.View;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.testutil.AcctTest;
import com.solnovio.ttt.view.dialog.DialogConfirm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BindPhoneTest extends AcctTest {

    /** A user without a phone taps "invest" on a funding startup and agrees to bind one. */
    static StartupDetailActivity investWithoutPhone(String account) {
        loginAs(account);
        // Waits for the account list to load after login, before any screen is opened.
        waitFor(() -> AccountService.getInstance().accounts != null);
        Intent it = new Intent(RuntimeEnvironment.getApplication(), StartupDetailActivity.class).putExtra(StartupDetailActivity.INTENT_STARTUP_ID, 101L);
        StartupDetailActivity detail = Robolectric.buildActivity(StartupDetailActivity.class, it).setup().get();
        // The invest panel may not exist yet while the detail loads, so both its presence and its
        // visibility are polled.
        waitFor(() -> detail.findViewById(R.id.panelInvest) != null && detail.findViewById(R.id.panelInvest).getVisibility() == View.VISIBLE);
        click(detail.findViewById(R.id.panelInvest));
        // Tapping invest shows a confirm dialog titled for binding a phone, and its OK button
        // starts the bind flow.
        DialogConfirm ask = (DialogConfirm) ShadowDialog.getLatestDialog();
        assertEquals("绑定手机号", ask.lbTitle.getText().toString());
        click(ask.btnOk);
        return detail;
    }

    @Test
    public void investingAsksForAPhoneWhichGetsBound() throws Exception {
        StartupDetailActivity detail = investWithoutPhone("acct1101@mail.example");
        ValidatePhoneInputPhoneFragment input = top(detail, ValidatePhoneInputPhoneFragment.class);
        type(input, R.id.txt_phone, "13901010017");
        tap(input, R.id.btn_register);
        ValidatePhoneValidateCodeFragment code = top(detail, ValidatePhoneValidateCodeFragment.class);
        // The code step shows the number with the +86 prefix.
        assertEquals("+86 13901010017", text(code, R.id.lbPhone));
        type(code, R.id.txt_sms_code, smsCode("13901010017", null));
        tap(code, R.id.btn_regist_next);
        ValidatePhoneUserInfoFragment info = top(detail, ValidatePhoneUserInfoFragment.class);
        type(info, R.id.txtUserName, "绑定用户");
        type(info, R.id.txtPassword, "abc12345");
        tap(info, R.id.btn_register);
        // Success requires both that the account reports a bound phone and that every bind
        // fragment has been popped off the back stack.
        waitFor(() -> AccountService.getInstance().hasBindPhone() && detail.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertTrue(backend("/accounts", token()).contains("13901010017"));
    }

    @Test
    public void badPhoneCodeAndUserInfoShowTheirMessages() throws Exception {
        StartupDetailActivity detail = investWithoutPhone("acct1106@mail.example");
        ValidatePhoneInputPhoneFragment input = top(detail, ValidatePhoneInputPhoneFragment.class);
        tap(input, R.id.btn_register);
        // The phone checks run in order: empty, then a non-digit, then a number already
        // registered. That last one is refused by the server, so its toast is awaited.
        assertEquals("请填写手机号", toast());
        type(input, R.id.txt_phone, "1390101001x");
        tap(input, R.id.btn_register);
        assertEquals("请填写11位有效手机号", toast());
        type(input, R.id.txt_phone, "13800000001");
        tap(input, R.id.btn_register);
        waitToast("该手机号已注册");

        type(input, R.id.txt_phone, "13901010018");
        tap(input, R.id.btn_register);
        ValidatePhoneValidateCodeFragment code = top(detail, ValidatePhoneValidateCodeFragment.class);
        tap(code, R.id.btn_regist_next);
        assertEquals("请输入短信验证码", toast());
        // Appending a digit makes the code wrong, and that error arrives as a dialog rather than a
        // toast.
        type(code, R.id.txt_sms_code, smsCode("13901010018", null) + "9");
        tap(code, R.id.btn_regist_next);
        waitDialogText("验证码错误");
        type(code, R.id.txt_sms_code, smsCode("13901010018", null));
        tap(code, R.id.btn_regist_next);

        ValidatePhoneUserInfoFragment info = top(detail, ValidatePhoneUserInfoFragment.class);
        tap(info, R.id.btn_register);
        assertEquals("请输入您的真实姓名", toast());
        type(info, R.id.txtUserName, "某人");
        type(info, R.id.txtPassword, "12345678");
        tap(info, R.id.btn_register);
        // An all-digit password fails the rule that needs both digits and letters, 6 to 20
        // characters long.
        assertEquals("请输入6-20位数字和字母的有效密码", toast());
        // Because the last step was refused, the phone stays unbound.
        assertFalse(AccountService.getInstance().hasBindPhone());
    }
}
