/*
 * Shows the investor-certification page, whose only action opens a chat with the secretary
 * contact.
 */
package com.solnovio.ttt.controller.me;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.controller.im.ChatActivity;
import com.solnovio.ttt.im.model.ContactModel;
import com.solnovio.ttt.view.base.TitleDefault;

public class MyInvestorApplyActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_investor_apply_activity);
		TitleDefault title = (TitleDefault) findViewById(R.id.title);
		title.setTitle("投资人认证");
		
		Button btnContactSecretary = (Button) findViewById(R.id.btnContactSecretary);
		btnContactSecretary.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ContactModel.ACCOUNT_SECRETARY picks the chat partner passed to
				// ChatActivity.startChat.
				ChatActivity.startChat(MyInvestorApplyActivity.this, ContactModel.ACCOUNT_SECRETARY);
			}
		});
	}
	
}
