/*
 * Covers the investment commitment form reached from a startup's invest panel. Tests apply as lead
 * with amount, share and clause, then read the saved commitment and lead clause from the backend
 * as JSON. Opening invest again shows InvestRecordActivity, whose adjust button reopens
 * InvestActivity filled from the record. Other tests cover a raising that already has a lead, the
 * form's amount and share checks, and the dialogs shown before the form to an unaudited investor
 * or an account without a phone. type writes whole values, and the error labels are read right
 * after each write.
 */
package com.solnovio.ttt.controller.startup;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.me.MyInvestorApplyActivity;
import com.solnovio.ttt.testutil.StartupsHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Invest: the commitment form, lead terms and records, the existing record and its adjustment, the gates before. */
public class InvestTest extends StartupsHelper {

    /**
     * Sets the whole text at once, without key events. The form's error labels are read right
     * after each call.
     */
    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    @Test
    public void investAsLeadThenSeeAndAdjustTheRecord() {
        StartupDetailActivity detail = openDetail("13901030002", 1301);
        click(view(detail, R.id.panelInvest));
        InvestActivity invest = waitForActivity(InvestActivity.class);
        assertTrue(shown(view(invest, R.id.panelApplyLeader)));
        click(view(invest, R.id.btnApplyLeader));
        // Amounts are entered in 万 (ten thousand yuan). Here "10" is below the lead minimum of
        // 20万, which the message states as 10% of the raising, so the raising is 200万. "50" is
        // then saved as 500000.
        type(invest, R.id.txtAmount, "10");
        assertEquals("投资额至少20万元（占融资额10%）", text(invest, R.id.lbAmountError));
        type(invest, R.id.txtAmount, "50");
        click(view(invest, R.id.btnRequireShare));
        // Share is a percentage: "5" is saved as 0.05 and shown as 5% on the record screen.
        type(invest, R.id.txtRequireShare, "5");
        type(invest, R.id.txtNote, "看好团队");
        type(invest, R.id.txtApplyLeaderClause, "要求一个董事会观察员席位");
        click(view(invest, R.id.btnCommit));
        View done = popup();
        assertTrue(done.findViewById(R.id.btnFinished) != null);
        // Committing sets RESULT_OK on the form and opens a popup that holds btnFinished.
        assertEquals(Activity.RESULT_OK, shadowOf(invest).getResultCode());
        JsonObject record = get("/my/lastCommitment?startupId=1301&raisingId=r1301");
        assertEquals(500000, record.get("amount").getAsLong());
        assertEquals(0.05, record.get("share").getAsDouble(), 1e-6);
        // The lead clause is stored apart from the commitment and read from its own path.
        assertEquals("要求一个董事会观察员席位", get("/my/leadRaising?startupId=1301&raisingId=r1301").get("clause").getAsString());

        // investing again shows the record, and "adjust" opens the form filled with it
        click(view(openDetail(detail, 1301), R.id.panelInvest));
        InvestRecordActivity rec = waitForActivity(InvestRecordActivity.class);
        assertEquals("你已提交了认领请求，等待创业者确认", text(rec, R.id.lbAuditState));
        assertEquals("50万元，占股5%", text(rec, R.id.lbAmount));
        assertEquals("看好团队", text(rec, R.id.lbNote));
        assertEquals("调整", text(rec, R.id.lbRightButton));
        click(view(rec, R.id.panelRightButton));
        InvestActivity adjust = waitForActivity(InvestActivity.class);
        assertEquals("50", text(adjust, R.id.txtAmount));
        assertEquals("5", text(adjust, R.id.txtRequireShare));
        waitFor(() -> text(adjust, R.id.txtApplyLeaderClause).equals("要求一个董事会观察员席位"));
        assertTrue(view(adjust, R.id.btnApplyLeader).isSelected());
    }

    @Test
    public void leadTermsAndRecordsOfARaisingWithALeader() {
        click(view(openDetail("13901030008", 1302), R.id.panelInvest));
        InvestActivity invest = waitForActivity(InvestActivity.class);
        // This raising already has a lead, so the apply-lead panel is hidden. The lead's name and
        // clause are shown instead.
        assertFalse(shown(view(invest, R.id.panelApplyLeader)));
        assertEquals("测试创始人", text(invest, R.id.lbLeaderName));
        click(view(invest, R.id.lbLeaderClause));
        assertTrue(texts(popup()).contains("领投人享有一票否决权"));
        shadowOf(app()).getLatestPopupWindow().dismiss();
        click(view(invest, R.id.btnRecords));
        waitFor(() -> texts(popup()).contains("丁的认投"));
        String records = texts(popup());
        // The records text is also the assertion message. Each investor line ends in a separator,
        // followed by a total of two investors and 150万.
        assertTrue(records, records.contains("跟投人丙|") && records.contains("共2位投资者，累计认领：150万元"));

        // 丁's own record asks for no minimum share
        click(view(openDetail("13901030007", 1302), R.id.panelInvest));
        assertEquals("50万元，不要求最低占股", text(waitForActivity(InvestRecordActivity.class), R.id.lbAmount));
    }

    @Test
    public void formRules_amountBoundsShareRangeAndChoice() {
        click(view(openDetail("13901030008", 1302), R.id.panelInvest));
        InvestActivity invest = waitForActivity(InvestActivity.class);
        // An empty amount shows its prompt as soon as the form opens.
        assertEquals("请输入认领额度", text(invest, R.id.lbAmountError));
        type(invest, R.id.txtAmount, "10");
        // For this raising the minimum is 25万, which is 2.5% of the 1000万 raising. The 2000
        // entered next exceeds that 1000万.
        assertEquals("投资额至少25万元（占融资额2.5%）", text(invest, R.id.lbAmountError));
        type(invest, R.id.txtAmount, "2000");
        assertEquals("投资额不能大于融资额1000万元", text(invest, R.id.lbAmountError));
        type(invest, R.id.txtAmount, "100");
        assertFalse(shown(view(invest, R.id.lbAmountError)));
        // A valid amount is not enough, because the form also needs the choice of whether a
        // minimum share is required.
        click(view(invest, R.id.btnCommit));
        assertEquals("请选择是否要求最低占股", toast());
        click(view(invest, R.id.btnRequireShare));
        type(invest, R.id.txtRequireShare, "9");
        // A share of 9 is outside the range for 100万. Committing repeats the message as a toast,
        // and no record reaches the backend.
        assertEquals("100万元投资额占股范围1%~4%", text(invest, R.id.lbRequireShareError));
        click(view(invest, R.id.btnCommit));
        assertEquals("100万元投资额占股范围1%~4%", toast());
        assertFalse(get("/startups/1302/raisings/r1302/records").toString().contains("询价测试员"));
        EditText share = (EditText) view(invest, R.id.txtRequireShare);
        share.setText("");
        // The keys are sent down and up as the keyboard would send them, so the decimal point goes
        // through the field's input handling. A value of 2.5 is in range, so the error hides.
        for (int key : new int[]{KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_5}) { // typed on the keyboard
            share.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            share.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals("2.5", share.getText().toString());
        assertFalse(shown(view(invest, R.id.lbRequireShareError)));
    }

    @Test
    public void gates_levelBelowTheStartupsAsksForAudit_noPhoneAsksToBind() {
        // This account's level is below the startup's, so a dialog asks for an audit first, and OK
        // starts MyInvestorApplyActivity. An account signed in without a phone is asked to bind
        // one.
        click(view(openDetail("13901030004", 1303), R.id.panelInvest));
        assertTrue(dialogTexts().contains("认证为投资人才能查看本项目的融资信息，立即认证？"));
        dialogOk();
        started(MyInvestorApplyActivity.class);
        click(view(openDetail("u1309@mail.example", 1301), R.id.panelInvest));
        assertTrue(dialogTexts().contains("约谈，询价等服务需要验证你的手机号"));
    }
}
