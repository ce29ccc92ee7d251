/*
 * Shows the signed-in user's investor certification from AccountService.me: name, investor type,
 * rights and icon. A tap on the contact label opens a chat with the secretary. onCreate finishes
 * before setting the layout when there is no user or level is 0, so showMyLevel can read me
 * without null checks.
 */
package com.solnovio.ttt.controller.me;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.controller.im.ChatActivity;
import com.solnovio.ttt.im.model.ContactModel;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.view.base.TitleDefault;

public class MyInvestorApplyResultActivity extends BaseActivity {

	private View vInvestorIcon;
	private TextView lbName;
	private TextView lbType;
	private TextView lbPrivacy;
	private TextView lbContactSecretary;
	
	private User me;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		me = AccountService.getInstance().me;
		if (me == null || me.level == 0) {
			// finish does not end onCreate, so the return keeps the views from being set up.
			finish();
			return;
		}
		
		setContentView(R.layout.my_investor_apply_result_activity);
		TitleDefault title = (TitleDefault) findViewById(R.id.title);
		title.setTitle("认证材料");
		
		vInvestorIcon = findViewById(R.id.vInvestorIcon);
		lbName = (TextView) findViewById(R.id.lbName);
		lbType = (TextView) findViewById(R.id.lbType);
		lbPrivacy = (TextView) findViewById(R.id.lbPrivacy);
		lbContactSecretary = (TextView) findViewById(R.id.lbContactSecretary);
		lbContactSecretary.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatActivity.startChat(MyInvestorApplyResultActivity.this, ContactModel.ACCOUNT_SECRETARY);	
			}
		});
		
		showMyLevel();
	}
	
	private void showMyLevel() {
		// Strings are built from leader and level. Example: a leader at level 2 gets "领投、投资" and
		// "机构投资、个人投资"; a non-leader at level 1 gets "投资" and "个人投资". A leader at any other level
		// keeps "领投、" with an empty type.
		String strPrivacy = "";
		
		if (me.leader) {
			strPrivacy += "领投、";
			vInvestorIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_ling));
		} else {
			vInvestorIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_tou));
		}
		
		lbName.setText(me.name);
		
		String strType = "";
		if (me.level == 2) { // 机构和个人投资人
			strPrivacy += "投资";
			strType = "机构投资、个人投资";
		} else if (me.level == 1) { // 个人投资人
			strPrivacy += "投资";
			strType = "个人投资";
		}
		
		lbType.setText(strType);
		if (strPrivacy.length() > 0) {
			lbPrivacy.setText(strPrivacy);
		} else {
			lbPrivacy.setText("");
		}
	}

}
