/*
 * Lets an investor enter a commitment to a startup's funding round: the amount in units of 10,000
 * yuan, an optional minimum share, a note, and an optional application to lead the round.
 * startInvest packs the startup and an optional earlier record into the intent as JSON, and
 * onCreate unpacks them, binds the views and calls initView. initView fills the form and may ask
 * the server for an existing lead application. Every input change runs valideInput, which resets
 * the hints and refreshes the error labels; the commit button reruns the same checks before
 * sending a ReqCommitments request.
 */
package com.solnovio.ttt.controller.startup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.common.TextDetailView;
import com.solnovio.ttt.model.FundLead;
import com.solnovio.ttt.model.FundRecord;
import com.solnovio.ttt.model.Raising;
import com.solnovio.ttt.model.Role;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.ProgressBarResponseHandler;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.ReqCommitments;
import com.solnovio.ttt.net.request.ReqGetLeadRaising;
import com.solnovio.ttt.utils.ActivityUtils;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.ToastUtil;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.startup.InvestRecordsPopWin;
import com.solnovio.ttt.view.startup.InvestSucceedPopWin;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class InvestActivity extends Activity {
	public static final String INTENT_STARTUP = "startup";
	public static final String INTENT_FUND_RECORD = "fundRecord";
	/**
	 * Parsed from the intent extras in onCreate. startup is required; fundRecord is present only
	 * when an earlier commitment is being edited and is used to prefill the form.
	 */
	public Startup startup;
	public FundRecord fundRecord;

	/**
	 * The share and lead choices are tracked with View.setSelected/isSelected, not the radio
	 * checked state, so every check in this class reads isSelected.
	 */
	private View panelLeader;
	private View panelApplyLeader;
	private ImageView imgLeaderPhoto;
	private TextView lbLeaderName, lbLeaderDesc, lbLeaderClause,//
			lbAmountError, lbRequireShareError;
	private RadioButton btnRequireShare, btnNoneShare, btnApplyLeader;
	private EditText txtAmount, txtRequireShare, txtNote, txtApplyLeaderClause;
	private Button btnCommit, btnRecords;
	private View panelRequireShareInput, panelApplyLeaderInput;

	/**
	 * Both objects travel as JSON strings so the model classes need no Parcelable support. The
	 * launching activity is found from ctx and started with request code 1; it gets RESULT_OK back
	 * only after a successful commit.
	 */
	public static void startInvest(Context ctx, Startup s, FundRecord record) {
		Intent intent = new Intent(ctx, InvestActivity.class);
		if (s != null)
			intent.putExtra(InvestActivity.INTENT_STARTUP,//
					GSONUtil.getGsonInstence().toJson(s));
		if (record != null)
			intent.putExtra(InvestActivity.INTENT_FUND_RECORD,//
					GSONUtil.getGsonInstence().toJson(record));
		ActivityUtils.scanForActivity(ctx).startActivityForResult(intent, 1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String strStartup = getIntent().getStringExtra(
				InvestActivity.INTENT_STARTUP);
		String strRecord = getIntent()
				.getStringExtra(InvestActivity.INTENT_FUND_RECORD);
		// Without a startup there is nothing to invest in, so the screen closes before inflating
		// any layout.
		if (strStartup == null || strStartup.length() == 0) {
			finish();
			return;
		}
		try {
			startup = GSONUtil.getGsonInstence().fromJson(strStartup,
					Startup.class);
			if (!TextUtils.isEmpty(strRecord))
				fundRecord = GSONUtil.getGsonInstence().fromJson(strRecord,
						FundRecord.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		if (startup == null) {
			finish();
			return;
		}

		// 默认隐藏软键盘
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.invest_activity);

		TitleDefault titleDefault = (TitleDefault) findViewById(R.id.title);
		panelLeader = findViewById(R.id.panelLeader);
		panelApplyLeader = findViewById(R.id.panelApplyLeader);
		imgLeaderPhoto = (ImageView) findViewById(R.id.imgLeaderPhoto);
		lbLeaderName = (TextView) findViewById(R.id.lbLeaderName);
		lbLeaderDesc = (TextView) findViewById(R.id.lbLeaderDesc);
		lbLeaderClause = (TextView) findViewById(R.id.lbLeaderClause);
		lbAmountError = (TextView) findViewById(R.id.lbAmountError);
		lbRequireShareError = (TextView) findViewById(R.id.lbRequireShareError);

		btnRequireShare = (RadioButton) findViewById(R.id.btnRequireShare);
		btnNoneShare = (RadioButton) findViewById(R.id.btnNoneShare);
		btnApplyLeader = (RadioButton) findViewById(R.id.btnApplyLeader);
		txtAmount = (EditText) findViewById(R.id.txtAmount);
		txtRequireShare = (EditText) findViewById(R.id.txtRequireShare);
		txtNote = (EditText) findViewById(R.id.txtNote);
		txtApplyLeaderClause = (EditText) findViewById(R.id.txtApplyLeaderClause);
		btnCommit = (Button) findViewById(R.id.btnCommit);
		btnRecords = (Button) findViewById(R.id.btnRecords);

		panelRequireShareInput = findViewById(R.id.panelRequireShareInput);
		panelApplyLeaderInput = findViewById(R.id.panelApplyLeaderInput);

		btnCommit.setOnClickListener(onClickBtnCommit);
		// btnRequireShare and btnNoneShare act as an exclusive pair. Clicking the one already
		// selected does nothing, and choosing "require share" reveals the share input.
		btnRequireShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!btnRequireShare.isSelected()) {
					btnRequireShare.setSelected(true);
					btnNoneShare.setSelected(false);
					panelRequireShareInput.setVisibility(View.VISIBLE);
					valideInput();
				}
			}
		});

		btnNoneShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!btnNoneShare.isSelected()) {
					btnRequireShare.setSelected(false);
					btnNoneShare.setSelected(true);
					panelRequireShareInput.setVisibility(View.GONE);
					valideInput();
				}
			}
		});

		// Unlike the share pair, the lead option toggles on each click. The hints and minimum
		// amount are recomputed because the minimum is 10% of the round for a lead and 2.5%
		// otherwise.
		btnApplyLeader.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (btnApplyLeader.isSelected()) {
					btnApplyLeader.setSelected(false);
					panelApplyLeaderInput.setVisibility(View.GONE);
				} else {
					btnApplyLeader.setSelected(true);
					panelApplyLeaderInput.setVisibility(View.VISIBLE);
				}
				valideInput();
			}
		});

		btnRecords.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				InvestRecordsPopWin win = new InvestRecordsPopWin(
						InvestActivity.this, startup);
				win.show(btnRecords);
			}
		});

		lbLeaderClause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The lead clause opens in a detail view only when it has non-blank text;
				// otherwise initView labels it as absent and the click does nothing.
				if (startup.raising.clause != null
						&& startup.raising.clause.trim().length() != 0)
					TextDetailView.showTextDetail(InvestActivity.this, "领投条款",
							startup.raising.clause);
			}
		});

		txtAmount.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				valideInput();
			}
		});

		txtRequireShare.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable edt) {
				String temp = edt.toString();
				int posDot = temp.indexOf(".");
				if (posDot < 0) {
					valideInput();
					return;
				}
				if (posDot == 0) {
					edt.insert(0, "0");
					afterTextChanged(edt);
					return;
				}
				if (temp.length() - posDot - 1 > 2) {
					edt.delete(posDot + 3, edt.length());
				}
				valideInput();
			}
		});

		titleDefault.setTitle("询价");
		initView();
	}

	// onClick
	// ===================================================================================
	OnClickListener onClickBtnCommit = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The amount is checked before the share because the share range depends on the
			// amount. The first failure is shown as a toast and focuses its field.
			String errorInfo = valideAmount();
			if (errorInfo != null) {// 认领额度非法
				ToastUtil.showToast(InvestActivity.this, errorInfo);
				txtAmount.requestFocus();
				return;
			}

			errorInfo = valideShare();
			if (errorInfo != null) {// 占股比例非法
				ToastUtil.showToast(InvestActivity.this, errorInfo);
				txtRequireShare.requestFocus();
				return;
			}

			ReqCommitments req = new ReqCommitments();
			req.startupId = startup.id;
			req.raisingId = startup.raising.raisingId;
			try {
				// The field holds units of 10,000 yuan, so "50" is sent as 500000.
				req.amount = Integer.parseInt(txtAmount.getText().toString()
						.trim()) * 10000;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			if (btnRequireShare.isSelected()) {
				req.acceptAny = false;
				try {
					// The share is typed as a percentage and sent as a fraction: "12.5" becomes
					// 0.125. When "no requirement" is chosen, share is left unset and acceptAny is
					// true.
					req.share = Float.parseFloat(txtRequireShare.getText()
							.toString().trim());
					req.share = req.share / 100.0f;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} else {
				req.acceptAny = true;
			}
			req.note = txtNote.getText().toString();
			if (btnApplyLeader.isSelected()) {
				req.leader = true;
			}
			// The clause is always copied from its field, even when the lead option is not
			// selected.
			req.clause = txtApplyLeaderClause.getText().toString().trim();
			ProgressBarResponseHandler resHandler = new ProgressBarResponseHandler(
					InvestActivity.this, "提交中...", "提交成功", null, true) {
				@Override
				public boolean onSuccessJson(JsonElement response) {
					// The caller's intent is returned with RESULT_OK. The screen stays open behind
					// the success popup and closes only when its finish button is pressed.
					InvestActivity.this.setResult(RESULT_OK,
							InvestActivity.this.getIntent());
					final InvestSucceedPopWin popWin = new InvestSucceedPopWin(
							InvestActivity.this);
					popWin.setStartup(startup);
					popWin.show(btnCommit);
					popWin.btnFinish.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (popWin.isShowing())
								popWin.dismiss();
							InvestActivity.this.finish();
						}
					});
					// The popup replaces the usual success dialog, whose close delay is set to
					// zero below.
					return false;
				}
			};
			resHandler.setSucceedDialogCloseDelay(0);
			NetworkManager.startQuery(req, resHandler);
		}
	};

	// ===================================================================================
	// Ui

	private void valideInput() {
		BigDecimal minAmount;
		if (btnApplyLeader.isSelected()) {
			// Example: a round of 1,000,000 gives 100000 for a lead, hint "10万元起", and 25000
			// otherwise, hint "2.5万元起".
			minAmount = new BigDecimal(startup.raising.amount * 0.1);
		} else {
			minAmount = new BigDecimal(startup.raising.amount * 0.025);
		}
		String tip = new DecimalFormat("#.#").format(minAmount
				.divide(new BigDecimal("10000")))
				+ "万元起";
		txtAmount.setHint(tip);
		try {
			BigDecimal amount;
			String strAmount = txtAmount.getText().toString().trim();
			// With no amount typed, the share hint is based on the minimum amount, so a range is
			// shown before anything is entered.
			if (strAmount.length() == 0)
				amount = minAmount;
			else
				amount = new BigDecimal(strAmount)
						.multiply(new BigDecimal("10000"));

			final BigDecimal minTotalShare = new BigDecimal("0.1");
			final BigDecimal maxTotalShare = new BigDecimal("0.4");

			// The allowed share scales with the investor's part of the round: part × 0.1 to part ×
			// 0.4. Example: 100000 of 1,000,000 is 0.1, so the range is 0.01 to 0.04 and the hint
			// reads "1~4" in percent.
			BigDecimal minShare = amount.divide(
					new BigDecimal(startup.raising.amount), 6, RoundingMode.UP).multiply(
					minTotalShare);
			BigDecimal maxShare = amount.divide(
					new BigDecimal(startup.raising.amount), 6, RoundingMode.UP).multiply(
					maxTotalShare);
			DecimalFormat shareFormat = new DecimalFormat("#.##");
			txtRequireShare.setHint(shareFormat.format(minShare
					.multiply(new BigDecimal("100")))
					+ "~"
					+ shareFormat.format(maxShare.multiply(new BigDecimal(
							"100"))));
		} catch (Exception e) {
			e.printStackTrace();
		}

		valideAmount();
		valideShare();
	}

	/**
	 * Returns null when the amount is valid, or else the error text, which is also shown in
	 * lbAmountError. The label is made visible first and hidden only on success.
	 */
	private String valideAmount() {
		lbAmountError.setVisibility(View.VISIBLE);

		String errorInfo;
		String strAmount = txtAmount.getText().toString().trim();
		if (strAmount.length() == 0) {// 请输入认领额度
			errorInfo = "请输入认领额度";
			lbAmountError.setText(errorInfo);
			return errorInfo;
		}

		int amount;
		try {
			// Input is in units of 10,000 and may have decimals. Example: "2.5" becomes 25000,
			// truncated to int.
			amount = (int) (Float.parseFloat(strAmount) * 10000.0f);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			errorInfo = "请输入正确的认领金额";
			lbAmountError.setText(errorInfo);
			return errorInfo;
		}

		// With a round of 1,000,000, an input of "2" (20000) fails the 2.5% minimum of 25000. The
		// same input also fails when applying to lead, since that minimum is 100000.
		if (btnApplyLeader.isSelected()) {
			double minAmount = startup.raising.amount * 0.1;
			if (amount < startup.raising.amount * 0.10) {// 投资额至少xx
				errorInfo = "投资额至少"
						+ new DecimalFormat("#.#").format(minAmount / 10000.0)
						+ "万元（占融资额10%）";

				lbAmountError.setText(errorInfo);
				return errorInfo;
			}
		} else {
			double minAmount = startup.raising.amount * 0.025;
			if (amount < startup.raising.amount * 0.025) {// 投资额至少xx
				errorInfo = "投资额至少"
						+ new DecimalFormat("#.#").format(minAmount / 10000.0)
						+ "万元（占融资额2.5%）";

				lbAmountError.setText(errorInfo);
				return errorInfo;
			}
		}
		// The upper bound is the whole round amount. The message shows it in units of 10,000,
		// using integer division.
		if (amount > startup.raising.amount) {// 投资额不能大于融资额xx
			errorInfo = "投资额不能大于融资额" + startup.raising.amount / 10000 + "万元";

			lbAmountError.setText(errorInfo);
			return errorInfo;
		}

		lbAmountError.setVisibility(View.GONE);
		return null;
	}

	/**
	 * Returns null when the share choice and value are valid, or else the error text. When no
	 * share requirement is chosen, the label is hidden. If neither option has been picked, the
	 * error is returned without a label, so it only shows as a toast on commit.
	 */
	private String valideShare() {
		String errorInfo;
		lbRequireShareError.setVisibility(View.VISIBLE);
		if (!btnRequireShare.isSelected()) {
			lbRequireShareError.setVisibility(View.GONE);
			if (!btnNoneShare.isSelected()) {
				// 请选择是否要求最低占股
				errorInfo = "请选择是否要求最低占股";
				return errorInfo;
			}
			return null;
		}
		String strAmount = txtAmount.getText().toString().trim();
		// The share range depends on the amount, so an empty amount is reported against the share
		// field as well.
		if (strAmount.length() == 0) {
			errorInfo = "请先输入认领额度";
			lbRequireShareError.setText(errorInfo);
			return errorInfo;
		}
		String strShare = txtRequireShare.getText().toString().trim();
		if (strShare.length() == 0) {
			// 请输入最低占股比例
			errorInfo = "请输入最低占股比例";
			lbRequireShareError.setText(errorInfo);
			return errorInfo;
		}

		BigDecimal amount, share;
		try {
			amount = new BigDecimal(strAmount).multiply(new BigDecimal(10000));
			// The percentage becomes a fraction with six decimals, rounded up, so "12.5" becomes
			// 0.125000.
			share = new BigDecimal(strShare).divide(new BigDecimal(100), 6,
					RoundingMode.UP);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			errorInfo = "请输入正确的最低占股比例";
			lbRequireShareError.setText(errorInfo);
			return errorInfo;
		}

		final BigDecimal minTotalShare = new BigDecimal("0.1");
		final BigDecimal maxTotalShare = new BigDecimal("0.4");

		BigDecimal minShare = amount.divide(
				new BigDecimal(startup.raising.amount), 6, RoundingMode.UP)
				.multiply(minTotalShare);
		BigDecimal maxShare = amount.divide(
				new BigDecimal(startup.raising.amount), 6, RoundingMode.UP)
				.multiply(maxTotalShare);
		// Uses the same range formula as the hint in valideInput. Example: 100000 of a 1,000,000
		// round allows 1% to 4%, so "5" fails with "10万元投资额占股范围1%~4%".
		if (share.compareTo(minShare) < 0 || share.compareTo(maxShare) > 0) {
			DecimalFormat shareFormat = new DecimalFormat("#.##%");
			// amount.intValue() / 10000 is integer division, so the figure in the message drops
			// any fraction of 10,000.
			errorInfo = new DecimalFormat("#.#").format(amount.intValue()
					/ 10000)
					+ "万元投资额占股范围"
					+ shareFormat.format(minShare)
					+ "~"
					+ shareFormat.format(maxShare);
			lbRequireShareError.setText(errorInfo);
			return errorInfo;
		}

		lbRequireShareError.setVisibility(View.GONE);
		return null;
	}

	/**
	 * Fills the form from startup.raising and fundRecord. It closes the screen if the round is
	 * missing, and ends with valideInput so the hints and labels match the prefilled values.
	 */
	private void initView() {
		Raising raising = startup.raising;
		if (raising == null) {
			finish();
			return;
		}

		// With a lead investor already set, that leader's details are shown and the option to
		// apply as lead is hidden. Without one, the apply option is shown with its clause input
		// collapsed.
		if (raising.leader != null) {// 标识已有领投人
			panelLeader.setVisibility(View.VISIBLE);
			panelApplyLeader.setVisibility(View.GONE);

			User leader = raising.leader;
			ImageLoader.getInstance().displayImage(
					MediaUtils.logom(leader.photo), imgLeaderPhoto,
					ImageLoaderUtils.getHeaderImageOptions());
			lbLeaderName.setText(leader.name);
			Role leaderCurRole = leader.getCurrentRole();
			if (leaderCurRole != null) {
				String strLeaderDesc = leaderCurRole.startup.name + " "
						+ leaderCurRole.title;
				lbLeaderDesc.setText(strLeaderDesc);
			} else
				lbLeaderDesc.setText("");
			if (startup.raising.clause != null
					&& startup.raising.clause.trim().length() != 0)
				lbLeaderClause.setText(Html.fromHtml("<u>领投条款</u>"));
			else
				lbLeaderClause.setText("无领投条款");
		} else {
			panelLeader.setVisibility(View.GONE);
			panelApplyLeader.setVisibility(View.VISIBLE);
			panelApplyLeaderInput.setVisibility(View.GONE);
		}

		if (fundRecord != null) {
			// The stored amount is in yuan and is shown in units of 10,000 using long division, so
			// 500000 shows as "50".
			txtAmount.setText(String.valueOf(fundRecord.amount.longValue() / 10000L));
			// A record that accepts any share, or has no positive share, selects "no requirement".
			// Otherwise the stored fraction is shown as a percentage: 0.125 shows as "12.5".
			if (fundRecord.acceptAny || fundRecord.share <= 0) {
				panelRequireShareInput.setVisibility(View.GONE);
				btnRequireShare.setSelected(false);
				btnNoneShare.setSelected(true);
			} else {
				btnRequireShare.setSelected(true);
				btnNoneShare.setSelected(false);
				panelRequireShareInput.setVisibility(View.VISIBLE);
				txtRequireShare
						.setText(fundRecord.share == null ? ""
								: new DecimalFormat("#.##")
										.format(fundRecord.share * 100));
			}
			txtNote.setText(fundRecord.note == null ? "" : fundRecord.note);

			// 查询领投信息
			loadMyLeaderApplyRecord();
		} else {
			// A new commitment starts with neither share option selected, so valideShare reports
			// an error until the investor picks one.
			panelRequireShareInput.setVisibility(View.GONE);
			btnRequireShare.setSelected(false);
			btnNoneShare.setSelected(false);
		}
		valideInput();
	}

	/**
	 * 加载我申请领投该项目的记录
	 */
	private void loadMyLeaderApplyRecord() {
		// A lead application is possible only when the round exists and has no leader yet,
		// matching the panel shown in initView.
		if (startup.raising == null || startup.raising.leader != null)
			return;
		ReqGetLeadRaising req = new ReqGetLeadRaising();
		req.startupId = startup.id;
		req.raisingId = startup.raising.raisingId;
		NetworkManager.startQuery(req, new UiSafeHttpJsonResponseHandler(this) {
			@Override
			public boolean onSuccessJson(JsonElement response) {
				// An empty response means no earlier application. The option is deselected and its
				// clause cleared, and the panel keeps the collapsed state set by initView.
				if (response == null || response.isJsonNull()) {
					btnApplyLeader.setSelected(false);
					txtApplyLeaderClause.setText("");
					return false;
				}

				FundLead fundLead = GSONUtil.getGsonInstence().fromJson(
						response, FundLead.class);
				// An earlier application is shown as selected, with its clause loaded for editing.
				btnApplyLeader.setSelected(true);
				panelApplyLeaderInput.setVisibility(View.VISIBLE);
				txtApplyLeaderClause.setText(fundLead.clause);
				return false;
			}

			@Override
			public boolean onFailure(int statusCode, String errorInfo) {
				// On failure the lead option is reset to unselected and collapsed before the base
				// handler runs.
				btnApplyLeader.setSelected(false);
				panelApplyLeaderInput.setVisibility(View.GONE);
				txtApplyLeaderClause.setText("");
				return super.onFailure(statusCode, errorInfo);
			}
		});
	}
}
