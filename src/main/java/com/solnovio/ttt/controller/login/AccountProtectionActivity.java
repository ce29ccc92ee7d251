/*
 * Activity that only runs the base setup and shows the account_protection_activity layout, with no
 * behavior of its own.
 */
package com.solnovio.ttt.controller.login;

import android.os.Bundle;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;

public class AccountProtectionActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_protection_activity);


	}

}
