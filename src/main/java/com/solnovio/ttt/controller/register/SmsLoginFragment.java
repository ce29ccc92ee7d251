/*
 * First step of SMS login: validates the phone number the user types and hands it to the
 * code-entry screen. startRegister pushes this fragment over the activity content. The next button
 * replaces it with SmsLoginValidateFragment on the back stack, so pressing back returns here.
 */
package com.solnovio.ttt.controller.register;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solnovio.ttt.R;

/**
 * 短信登录-输入手机号
 */
public class SmsLoginFragment extends Fragment {
	public static final String TAG = "RegisterActivity";
	private ViewGroup contentView;
	private View btnBack;

	private EditText txtPhone;
	private Button btnNext;

	/**
	 * Only a FragmentActivity can host the fragment; for any other Context the call does nothing.
	 */
	public static void startRegister(Context ctx) {
		SmsLoginFragment fragment = new SmsLoginFragment();
		if(ctx instanceof FragmentActivity) {
			FragmentTransaction ft = ((FragmentActivity) ctx).getSupportFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.add(android.R.id.content, fragment).addToBackStack("logon").commit();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.sms_login_activity, null);
		bindView();
		return contentView;
	}

	public void bindView() {
		btnBack = contentView.findViewById(R.id.btnBack);

		txtPhone = (EditText) contentView.findViewById(R.id.txt_phone);
		btnNext = (Button) contentView.findViewById(R.id.btn_register);

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After trimming, an entry must be exactly 11 digits. An empty field gets one
				// message, and a 10-digit entry or one containing a letter gets the other.
				String strPhone = txtPhone.getText().toString().trim();
				if (strPhone == null || strPhone.length() == 0) {
					Toast.makeText(getActivity(), "请填写手机号", Toast.LENGTH_SHORT).show();
				} else if (strPhone.length() != 11 || !TextUtils.isDigitsOnly(strPhone)) {
					Toast.makeText(getActivity(), "请填写11位有效手机号", Toast.LENGTH_SHORT).show();
				} else {
					gotoValidation("0086", strPhone);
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

	/**
	 * Only the phone number goes into the arguments; the validation screen uses its own country
	 * code field.
	 */
	private void gotoValidation(String strCountryCode, String strPhoneNumber) {
		SmsLoginValidateFragment fragment = new SmsLoginValidateFragment();
		Bundle bundle = new Bundle();
		bundle.putString(SmsLoginValidateFragment.ARGUMENT_PHONE_NUMBER, strPhoneNumber);
		fragment.setArguments(bundle);
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, fragment)
				.addToBackStack("smsLoginValidate")
				.commit();
	}
}
