/*
 * Second registration step: takes a phone number and a transaction id from its arguments, collects
 * the SMS code the user received, checks it with the server, and on success opens the user-info
 * screen with both the code and the id. A countdown driven by a Handler, kept in countdown and
 * mRunableRetry, shows a seconds label and then swaps it for a retry button. Retrying asks the
 * server for a new code and replaces mTrId with the id it returns. Arguments must be set before
 * onCreate, and onDestroy drops any pending tick so it cannot update views afterwards.
 */
package com.solnovio.ttt.controller.register;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solnovio.ttt.R;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.ProgressBarResponseHandler;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.SMApplyRequest;
import com.solnovio.ttt.net.request.SMValidateRequest;
import com.solnovio.ttt.utils.Log;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class RegisterValidateFragment extends Fragment {
	public static final String TAG = "RegisterValidateActivity";
	private ViewGroup contentView;
	private View btnBack;

	private View areaRetryNotify;
	private View areaRetry;
	private TextView lbPhone;
	private TextView lbRetryNotifyTimer;
	private Button btnRetry;
	private Button btnNext;
	private EditText txtSmsCode;

	private String mStrPhoneNumber;
	private String mStrCountryCode = "0086";
	protected String mSmsCode;
	/**
	 * Transaction id taken from the arguments and replaced by each successful retry; it is sent
	 * with the code and passed on to the next screen.
	 */
	protected String mTrId;
	private Handler mhandler;
	/**
	 * Seconds shown at the start of each countdown; with one tick per second the retry button
	 * appears after COUNT_DOWN_MAX + 2 seconds, which is 42 here.
	 */
	private static final int COUNT_DOWN_MAX = 40;
	private int countdown = COUNT_DOWN_MAX;
	private Runnable mRunableRetry;

	public static final String ARGUMENT_PHONE_NUMBER = "phoneNumber";
	public static final String ARGUMENT_TRID = "trId";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		mhandler = new Handler();
		mStrPhoneNumber = (getArguments() != null ? getArguments().getString(ARGUMENT_PHONE_NUMBER) : null);
		mTrId = (getArguments() != null ? getArguments().getString(ARGUMENT_TRID) : null);
		// Both values are required; if either is missing or empty the fragment shows an error
		// toast and pops itself off the back stack instead of continuing.
		if(TextUtils.isEmpty(mTrId) || TextUtils.isEmpty(mStrPhoneNumber)) {
			Toast.makeText(getActivity(), "出错啦，请重试", Toast.LENGTH_SHORT).show();
			back();
		}
	}

	private void back() {
		getFragmentManager().popBackStack();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.register_validate_activity, null);
		bindView();
		// The prefix is fixed text; mStrCountryCode is sent to the server but never shown.
		lbPhone.setText("+86 " + mStrPhoneNumber);
		// The screen opens with the countdown visible and the retry button hidden.
		showRetryButton(false);
		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Delayed by 500 ms so the view is in place before focus and the soft keyboard are
		// requested; if the fragment has been detached by then, getActivity returns null and the
		// resulting exception is caught and printed.
		txtSmsCode.postDelayed(new Runnable() {
			@Override
			public void run() {
				txtSmsCode.requestFocus();
				InputMethodManager imm = null;
				try {
					imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(txtSmsCode, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 500);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Without this, a tick still queued on the handler would run after the fragment is
		// destroyed and touch its views.
		if (mhandler != null && mRunableRetry != null) {
			mhandler.removeCallbacks(mRunableRetry);
		}
	}

	private void bindView() {
		btnBack = contentView.findViewById(R.id.btnBack);

		areaRetryNotify = contentView.findViewById(R.id.area_retry_notify);
		areaRetry = (View) contentView.findViewById(R.id.area_retry);
		lbPhone = (TextView) contentView.findViewById(R.id.lbPhone);
		lbRetryNotifyTimer = (TextView) contentView.findViewById(R.id.lb_retry_notify_timer);
		btnRetry = (Button) contentView.findViewById(R.id.btn_retry);
		btnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends a new code request and restarts the countdown; the old trId stays in use
				// until the response arrives.
				smValidateApply(mStrCountryCode, mStrPhoneNumber);
				showRetryButton(false);
			}
		});

		txtSmsCode = (EditText) contentView.findViewById(R.id.txt_sms_code);
		btnNext = (Button) contentView.findViewById(R.id.btn_regist_next);

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A code is sent only when there is a transaction id and the trimmed entry is not
				// blank; the trimmed text becomes mSmsCode.
				if (TextUtils.isEmpty(mTrId)) {
					Toast.makeText(getActivity(), "短信验证码未正常发送，请重试", Toast.LENGTH_SHORT).show();
				} else {
					String strSmsCode = txtSmsCode.getText().toString().trim();
					if (strSmsCode.length() == 0) {
						Toast.makeText(getActivity(), "请输入短信验证码", Toast.LENGTH_SHORT).show();
					} else {
						mSmsCode = strSmsCode;
						smValidation();
					}
				}
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
	}

	private void smValidation() {
		SMValidateRequest req = new SMValidateRequest();
		req.trId = mTrId;
		req.smsCode = mSmsCode;
		// The response body is ignored: any successful response moves on to the next screen.
		NetworkManager.startQuery(req, new ProgressBarResponseHandler(getActivity(), null, null, Long.valueOf(0L)) {
			@Override
			public boolean onSuccessJson(JsonElement response) {
				gotoRegisterNext();
				return false;
			}
		});
	}

	/**
	 * true shows the retry button and pins the label at 0; false resets the countdown to
	 * COUNT_DOWN_MAX, shows the label and starts ticking.
	 */
	private void showRetryButton(Boolean isShow) {
		if (isShow) { //retry
			lbRetryNotifyTimer.setText("0");
			areaRetryNotify.setVisibility(View.GONE);
			areaRetry.setVisibility(View.VISIBLE);
		} else {
			countdown = COUNT_DOWN_MAX;
			lbRetryNotifyTimer.setText(String.valueOf(countdown));
			areaRetryNotify.setVisibility(View.VISIBLE);
			areaRetry.setVisibility(View.GONE);

			startRetryTimer();
		}
	}

	/**
	 * Each tick shows countdown, decrements it and reposts itself a second later. Trace: the label
	 * shows 40 at 1 s and 0 at 41 s; at 42 s countdown is -1, so the retry button replaces the
	 * label. The runnable is created once and reused.
	 */
	private void startRetryTimer() {
		countdown = COUNT_DOWN_MAX;
		if(mRunableRetry == null) {
			mRunableRetry = new Runnable() {
				@Override
				public void run() {
					if (countdown < 0) {
						showRetryButton(true);
					} else {
						lbRetryNotifyTimer.setText(String.valueOf(countdown));
						countdown--;
						mhandler.postDelayed(mRunableRetry, 1000);
					}
				}
			};
		}
		// Clearing any queued tick first keeps a single chain running; two chains would decrement
		// twice per second.
		mhandler.removeCallbacks(mRunableRetry);
		mhandler.postDelayed(mRunableRetry, 1000);
	}

	private void smValidateApply(String strCountryCode, String strPhoneNumber) {
		SMApplyRequest req = new SMApplyRequest();
		req.countryCode = strCountryCode;
		req.phone = strPhoneNumber;
		req.type = "Register";
		NetworkManager.startQuery(req, new UiSafeHttpJsonResponseHandler(getActivity()) {
			@Override
			public boolean onSuccessJson(JsonElement res) {
				JsonObject response = res.getAsJsonObject();
				Log.d("UiSafeHttpJsonResponseHandler", "onResponse : " + response.toString());
				// The new transaction id replaces the old one, so the next validation uses the id
				// from this latest request.
				mTrId = response.get("trId").getAsString();
				return false;
			}

			@Override
			public boolean onFailure(int statusCode, String errorInfo) {
				super.onFailure(statusCode, errorInfo);
				Toast.makeText(context, errorInfo, Toast.LENGTH_SHORT).show();
				return false;
			}
		});
	}

	protected void gotoRegisterNext() {
		RegisterUserInfoFragment fragment = new RegisterUserInfoFragment();
		Bundle argument = new Bundle();
		argument.putString("smsCode", mSmsCode);
		argument.putString("trId", mTrId);
		fragment.setArguments(argument);
		// commitAllowingStateLoss lets the switch happen even after the activity has saved its
		// state, at the cost of the transaction possibly being lost when that state is restored;
		// the back stack entry returns here.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, fragment)
				.addToBackStack("registerUserInfo")
				.commitAllowingStateLoss();
	}
}
