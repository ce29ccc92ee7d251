/*
 * Second step of SMS login: requests a login code for the phone number in its arguments as soon as
 * its view is built, lets the user enter the code, and sends it with device and push identifiers
 * to log in. The apply response supplies mTrID, which the next button requires, so the user cannot
 * submit before that request succeeds. A Handler countdown kept in countdown and mRunableRetry
 * shows the seconds left before a retry button appears; retrying issues a new request and replaces
 * mTrID. A successful login stores the account data and restarts the app.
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
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.ReqSmsLogin;
import com.solnovio.ttt.net.request.SMApplyRequest;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.DeviceUtil;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.utils.ToastUtil;
import com.solnovio.ttt.view.dialog.DialogWaittingProgress;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsLoginValidateFragment extends Fragment {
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
	private String mSmsCode;
	/**
	 * Transaction id from the latest successful code request; it stays empty until then, which
	 * blocks submitting.
	 */
	private String mTrID;
	private Handler mhandler;
	private static final int COUNT_DOWN_MAX = 40;
	private int countdown = COUNT_DOWN_MAX;
	private Runnable mRunableRetry;

	public static final String ARGUMENT_PHONE_NUMBER = "phoneNumber";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		mhandler = new Handler();
		mStrPhoneNumber = (getArguments() != null ? getArguments().getString(ARGUMENT_PHONE_NUMBER) : null);
		// mStrCountryCode is a fixed non-empty value, so in practice only a missing phone number
		// triggers the error toast and the pop.
		if(TextUtils.isEmpty(mStrCountryCode) || TextUtils.isEmpty(mStrPhoneNumber)) {
			Toast.makeText(getActivity(), "出错啦，请重试", Toast.LENGTH_SHORT).show();
			back();
		}
	}

	private void back() {
		getFragmentManager().popBackStack();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.sms_login_validate_activity, null);
		bindView();
		lbPhone.setText("+86 " + mStrPhoneNumber);
		showRetryButton(false);
		// The code is requested here rather than on the previous screen, so each time this view is
		// created a new SMS request goes out.
		smValidateApply(mStrCountryCode, mStrPhoneNumber);
		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		txtSmsCode.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The post runs 500 ms later, when the fragment may already be detached; returning
				// early avoids using a null activity.
				if (getActivity() == null) return;
				txtSmsCode.requestFocus();
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(txtSmsCode, 0);
			}
		}, 500);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops a queued countdown tick from running after the fragment is gone.
		if (mhandler != null && mRunableRetry != null) {
			mhandler.removeCallbacks(mRunableRetry);
		}
	}

	private void bindView() {
		btnBack = contentView.findViewById(R.id.btnBack);

		areaRetryNotify = contentView.findViewById(R.id.area_retry_notify);
		areaRetry = contentView.findViewById(R.id.area_retry);
		lbPhone = (TextView) contentView.findViewById(R.id.lbPhone);
		lbRetryNotifyTimer = (TextView) contentView.findViewById(R.id.lb_retry_notify_timer);
		btnRetry = (Button) contentView.findViewById(R.id.btn_retry);
		btnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				smValidateApply(mStrCountryCode, mStrPhoneNumber);
				showRetryButton(false);
			}
		});

		txtSmsCode = (EditText) contentView.findViewById(R.id.txt_sms_code);
		btnNext = (Button) contentView.findViewById(R.id.btn_regist_next);

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A transaction id must exist and the trimmed code must not be empty; only then is
				// the code stored and sent.
				if (TextUtils.isEmpty(mTrID)) {
					Toast.makeText(getActivity(), "短信验证码未正常发送，请重试", Toast.LENGTH_SHORT).show();
				} else {
					String strSmsCode = txtSmsCode.getText().toString().trim();
					if (strSmsCode.length() == 0) {
						Toast.makeText(getActivity(), "请输入短信验证码", Toast.LENGTH_SHORT).show();
					} else {
						mSmsCode = strSmsCode;
						smsLoginValidation();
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

	private void smsLoginValidation() {
		ReqSmsLogin req = new ReqSmsLogin();
		req.trId = mTrID;
		req.smsCode = mSmsCode;
		// Besides the transaction id and code, the request carries the device IMEI and the push id
		// held by the account service.
		req.deviceId = DeviceUtil.getInstance(getActivity()).getIMEI();
		req.pushId = AccountService.getInstance().getPushId();
		// The waiting dialog stays up until one of the two callbacks dismisses it.
		final DialogWaittingProgress waittingProgress = new DialogWaittingProgress(getActivity(), R.style.dialogWaitting);
		waittingProgress.show();
		waittingProgress.updateInfo("登录中...");

		NetworkManager.startQuery(req, new UiSafeHttpJsonResponseHandler(getActivity()) {
			@Override
			public boolean onSuccessJson(JsonElement obj) {
				if(waittingProgress.isShowing()) {
					waittingProgress.dismiss();
				}
				// If the response cannot be parsed as a JSON object, the error is printed and the
				// app is still restarted.
				try {
					AccountService.getInstance().registerLoginSuccessedInfo(getActivity(), new JSONObject(obj.toString()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				AccountService.getInstance().restartApp(getActivity());
				return false;
			}

			@Override
			public boolean onFailure(int statusCode, String errorInfo) {
				if(waittingProgress.isShowing()) {
					waittingProgress.dismiss();
				}
				ToastUtil.showToast(getActivity(), errorInfo);
				// On this path the base handler's result is returned, whereas the success path
				// returns false.
				return super.onFailure(statusCode, errorInfo);
			}
		});
	}

	/**
	 * true shows the retry button with the label at 0; false restarts the countdown from
	 * COUNT_DOWN_MAX with the label showing.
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
	 * Each tick shows countdown, decrements it and reposts itself after 1000 ms. The first tick
	 * comes 1 s after this call, so the label reaches 0 at about 41 s and the retry button
	 * replaces it at about 42 s.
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
		mhandler.postDelayed(mRunableRetry, 1000);
	}

	private void gotoRegisterNext() {
		RegisterUserInfoFragment fragment = new RegisterUserInfoFragment();
		Bundle argument = new Bundle();
		argument.putString("smsCode", mSmsCode);
		argument.putString("trId", mTrID);
		fragment.setArguments(argument);
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, fragment)
				.addToBackStack("registerUserInfo")
				.commit();
	}

	private void smValidateApply(String strCountryCode, String strPhoneNumber) {
		SMApplyRequest req = new SMApplyRequest();
		req.countryCode = strCountryCode;
		req.phone = strPhoneNumber;
		// This screen sends type Login; the registration screen sends Register in an otherwise
		// identical request.
		req.type = "Login";
		NetworkManager.startQuery(req, new UiSafeHttpJsonResponseHandler(getActivity()) {
			@Override
			public boolean onSuccessJson(JsonElement res) {
				JsonObject response = res.getAsJsonObject();
				Log.d("UiSafeHttpJsonResponseHandler", "onResponse : " + response.toString());
				// Each success replaces the stored id, so validation always uses the id of the
				// latest request.
				mTrID = response.get("trId").getAsString();
				return false;
			}

			@Override
			public boolean onFailure(int statusCode, String errorInfo) {
				super.onFailure(statusCode, errorInfo);
				Toast.makeText(getActivity(), errorInfo, Toast.LENGTH_SHORT).show();
				return false;
			}
		});
	}
}
