package com.solnovio.ttt.controller.register;

import android.os.Bundle;

/**
 * Second step of binding a phone number: the same SMS-code screen as registration's, whose next step
 * is ValidatePhoneUserInfoFragment, handed the code and trId.
 */
public class ValidatePhoneValidateCodeFragment extends RegisterValidateFragment {

	@Override
	protected void gotoRegisterNext() {
		ValidatePhoneUserInfoFragment fragment = new ValidatePhoneUserInfoFragment();
		Bundle argument = new Bundle();
		argument.putString(ValidatePhoneUserInfoFragment.ARGUMENT_SMS_CODE, mSmsCode);
		argument.putString(ValidatePhoneUserInfoFragment.ARGUMENT_TR_ID, mTrId);
		fragment.setArguments(argument);
		// Back from the user info step returns to this screen.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, fragment)
				.addToBackStack("ValidatePhoneUserInfoFragment")
				.commitAllowingStateLoss();
	}
}
