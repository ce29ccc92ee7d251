/*
 * Settings screen with logout, a replay of the welcome pages, the service agreement from a bundled
 * HTML asset, and an upgrade check. The check loads update info through UpdateService behind a
 * progress dialog. When UpdateService.checkUpgrade returns false for a non-blank version, the
 * dialog shows "已是最新版本". onResume shows a new-version marker whenever UpdateService holds update
 * info, so it is refreshed each time the screen comes back.
 */
package com.solnovio.ttt.controller.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.controller.common.WebViewActivity;
import com.solnovio.ttt.controller.welcome.WelcomeActivity;
import com.solnovio.ttt.model.UpdateInfo;
import com.solnovio.ttt.net.ProgressBarResponseHandler;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.UpdateService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.dialog.DialogProcessProgress;
import com.google.gson.JsonElement;

import org.apache.http.util.TextUtils;

public class MySettingActivity extends BaseActivity {

	private View panelWelcome;
	private View panelCheckUpgrade;
	private Button btnLogout;
	private View btnServiceAgreement;
	private View vCheckUpgradeNewFlag;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_setting_activity);
		TitleDefault title = (TitleDefault) findViewById(R.id.title);
		title.setTitle("设置");
		
		panelWelcome = findViewById(R.id.panelWelcomePage);
		panelCheckUpgrade = findViewById(R.id.panelCheckUpgrade);
		btnLogout = (Button) findViewById(R.id.btnLogout);
		btnServiceAgreement = findViewById(R.id.btnServiceAgreement);
		vCheckUpgradeNewFlag = findViewById(R.id.vCheckUpgradeNewFlag);
			
		btnLogout.setOnClickListener(onClickBtnLogout);
		panelWelcome.setOnClickListener(onClickWelcome);
		panelCheckUpgrade.setOnClickListener(onClickPanelCheckUpgrade);
		btnServiceAgreement.setOnClickListener(onClickBtnServiceAgreement);
	}
	
	View.OnClickListener onClickBtnLogout = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			AccountService.getInstance().logout(MySettingActivity.this);
		}
	};
	
	View.OnClickListener onClickWelcome = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MySettingActivity.this, WelcomeActivity.class);
			intent.putExtra("isForShow", true);
			startActivity(intent);
		}
	};
	
	View.OnClickListener onClickPanelCheckUpgrade = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			UpdateService.getInstance().loadUpgradeInfo(MySettingActivity.this, new ProgressBarResponseHandler(MySettingActivity.this, "检查中...", null, null, false) {
				
				@Override
				public boolean onSuccessJson(JsonElement response) {
					UpdateInfo updateInfo = GSONUtil.getGsonInstence().fromJson(response, UpdateInfo.class);
					
					// A null result or blank version skips the message. When checkUpgrade returns
					// true, it handles the newer version itself and no message is shown here.
					if (updateInfo != null && !TextUtils.isBlank(updateInfo.ver) 
							&& !UpdateService.getInstance().checkUpgrade(context, updateInfo)) {
						DialogProcessProgress dialog = getDialogProgress();
						// The dialog is only updated if it is still open.
						if (dialog != null && dialog.isShowing()) {
							dialog.updateSucceedInfo("已是最新版本");
						}
					}
					
					return false;
				}
				
			});
		}
	};
	
	View.OnClickListener onClickBtnServiceAgreement = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			WebViewActivity.showWebView(MySettingActivity.this, "天天投服务协议", "file:///android_asset/html/terms_user.html");
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		
		// INVISIBLE rather than GONE keeps the marker's space in the layout.
		if (UpdateService.getInstance().getUpdaeInfo() != null) {
			vCheckUpgradeNewFlag.setVisibility(View.VISIBLE);
		} else {
			vCheckUpgradeNewFlag.setVisibility(View.INVISIBLE);
		}
	}
	
	
}
