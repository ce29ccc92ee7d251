/*
 * Shows the login screen as a fragment stacked over the activity content and offers three ways in:
 * account and password, SMS through the forgot-password button, and WeChat authorization. A
 * password login posts a LoginRequest. On success it stores the session through AccountService,
 * then either links a pending unbound WeChat login to this account or restarts the app. WeChat
 * login starts in AccountService and comes back as a broadcast caught by WxLoginReceiver. The
 * receiver exchanges the code for a session or, for an unbound WeChat account, opens
 * RegistPhoneFragment. The receiver is registered in onCreateView and unregistered in
 * onDestroyView, so the two must stay paired.
 */
package com.solnovio.ttt.controller.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.solnovio.ttt.Manifest;
import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.common.WebViewActivity;
import com.solnovio.ttt.controller.register.RegisterFragment;
import com.solnovio.ttt.controller.register.SmsLoginFragment;
import com.solnovio.ttt.model.WeChatUser;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.ProgressBarResponseHandler;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.LoginRequest;
import com.solnovio.ttt.net.request.ReqWXAPPLogin;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.ActivityUtils;
import com.solnovio.ttt.utils.DeviceUtil;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.utils.ToastUtil;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.dialog.DialogWaittingProgress;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class LoginFragment extends Fragment {

	public static final String TAG = "LoginActivity";
	private EditText txtUserName;
	private EditText txtPassword;
	private View btnClose;
	private Button btnLogin;
	private Button btnRegister;
	private Button btnForgetPwd;
	private View btnServiceAgreement;
	private View btnWeiXinLogin;
	/**
	 * Host activity captured in onCreate. It is used to register and unregister the receiver and
	 * by the WeChat callbacks, so it must be set before onCreateView runs.
	 */
	private Context mContext;

	/**
	 * Does nothing unless ctx is a FragmentActivity. The fragment is added, not replaced, over
	 * android.R.id.content and pushed on the back stack under "logon", which is what lets close()
	 * pop it and reveal the screen underneath.
	 */
	public static void startLogin(Context ctx) {
		LoginFragment fragment = new LoginFragment();
		if (ctx instanceof FragmentActivity) {
			FragmentTransaction ft = ((FragmentActivity) ctx).getSupportFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.add(android.R.id.content, fragment).addToBackStack("logon").commit();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext =  getActivity();
	}

	/**
	 * Root view inflated in onCreateView; bindView looks up every control in it, so bindView must
	 * run only after the inflate.
	 */
	private ViewGroup contentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflated without a parent; the fragment manager attaches the returned view to the
		// container itself.
		contentView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(
				R.layout.login_activity, null);
		bindView();

		// The action matches the one passed to startWechatLogin in bindView. With the broadcast
		// permission given, only senders holding ACCOUNT_BROADCAST can deliver to this receiver.
		wxLoginReceiver =new WxLoginReceiver();
		mContext.registerReceiver(wxLoginReceiver, new IntentFilter("com.solnovio.ttt.WechatLogin"),
				Manifest.permission.ACCOUNT_BROADCAST, null);

		return contentView;
	}

	@Override
	public void onDestroyView() {
		// 销毁Fragment时要解绑
		if(null != wxLoginReceiver){
			// Pairs with the registration in onCreateView. Each new view creation registers a
			// fresh receiver, so without this the old one would stay registered on the context.
			mContext.unregisterReceiver(wxLoginReceiver);
		}
		super.onDestroyView();
	}

	private void bindView() {
		btnClose = contentView.findViewById(R.id.btnClose);
		txtUserName = (EditText) contentView.findViewById(R.id.txtUserName);
		txtPassword = (EditText) contentView.findViewById(R.id.txtPassword);
		btnLogin = (Button) contentView.findViewById(R.id.btnLogin);
		btnForgetPwd = (Button) contentView.findViewById(R.id.btnForgetPwd);
		btnRegister = (Button) contentView.findViewById(R.id.btnRegister);
		btnServiceAgreement = contentView.findViewById(R.id.btnServiceAgreement);
		btnWeiXinLogin = contentView.findViewById(R.id.btnWeiXinLogin);

		// Each text field is tied to its own clear button found in the same layout.
		ViewUtils.editTextClearHelper(txtUserName, contentView.findViewById(R.id.btnClearAccount));
		ViewUtils.editTextClearHelper(txtPassword, contentView.findViewById(R.id.btnClearPassword));
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				close();
			}
		});

		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}
		});

		btnRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoRegistorActivity();
			}
		});
		btnServiceAgreement.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WebViewActivity.showWebView(getActivity(), "天天投服务协议",
						"file:///android_asset/html/terms_user.html");
			}
		});
		btnForgetPwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SmsLoginFragment fragment = new SmsLoginFragment();
				// Uses replace rather than add, so the login view leaves the container; back
				// navigation restores it through the "smsLogon" entry.
				getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack("smsLogon").commit();
			}
		});
		// 微信登陆
		ViewUtils.onTouchStyleHelper(btnWeiXinLogin);
		btnWeiXinLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The action string must match the IntentFilter registered in onCreateView, or the
				// result never reaches WxLoginReceiver.
				AccountService.getInstance().startWechatLogin(getActivity(), "com.solnovio.ttt.WechatLogin");
			}
		});
		// While a WeChat login is pending but not yet bound, the WeChat button is hidden, so the
		// user logs in with a password and login() then binds that WeChat identity.
		if (AccountService.getInstance().hasWxLoginButNotBind(getActivity())) {
			btnWeiXinLogin.setVisibility(View.GONE);
		}
	}

	private void close() {
		getFragmentManager().popBackStack();
	}

	/**
	 * Builds the request from trimmed field values with a fixed country code of 0086. validate()
	 * returns null when the request may be sent; otherwise its message is shown as a toast and no
	 * network call is made.
	 */
	private void login() {
		LoginRequest request = new LoginRequest();
		request.countryCode = "0086";
		request.account = txtUserName.getText().toString().trim();
		request.password = txtPassword.getText().toString().trim();
		request.deviceId = DeviceUtil.getInstance(getActivity()).getIMEI();
		request.pushId = AccountService.getInstance().getPushId();

		String validteInfo = request.validate();
		if (validteInfo != null) {
			ToastUtil.showToast(getActivity(), validteInfo);
		} else {
			// The waiting dialog is dismissed in both the success and the failure callback, each
			// guarded by isShowing.
			final DialogWaittingProgress waittingProgress = new DialogWaittingProgress(getActivity(), R.style.dialogWaitting);
			waittingProgress.show();
			waittingProgress.updateInfo("登录中...");

			NetworkManager.startQuery(request, new UiSafeHttpJsonResponseHandler(getActivity()) {
				@Override
				public boolean onSuccessJson(JsonElement response) {

					Log.d("UiSafeHttpJsonResponseHandler", ">>>>>>>>>>>>>Login success:" + response.toString());
					if (waittingProgress.isShowing()) {
						waittingProgress.dismiss();
					}

					// 登录成功
					JsonObject res = response.getAsJsonObject();
					// The session is stored first; only then does the pending-WeChat check choose
					// between binding and a plain restart.
					AccountService.getInstance().registerLoginSuccessedInfo(LoginFragment.this.getActivity(), res);

					// 去绑定微信
					if (AccountService.getInstance().hasWxLoginButNotBind(context)) {

						bindWxToAccount(context);

					} else {

						// 直接关键盘以及重启app
						restartApp(context);
					}

					return false;
				}

				@Override
				public boolean onFailure(int statusCode, String errorInfo) {
					super.onFailure(statusCode, errorInfo);
					if (waittingProgress.isShowing()) {
						waittingProgress.dismiss();
					}
					ToastUtil.showToast(LoginFragment.this.getActivity(), errorInfo);
					return false;
				}
			});
		}
	}

	// 如果之前有流程走到“微信登陆但是未绑定”
	private void bindWxToAccount(Context ctx) {
		// Links the pending WeChat identity to the account that just logged in. On success the
		// saved unbound-WeChat info is cleared before the restart; failures fall to the handler's
		// default handling.
		AccountService.getInstance().bindAccountWithWx(
				ctx,
				new ProgressBarResponseHandler(ctx, "关联微信中...", "关联成功",0L) {

					@Override
					public boolean onSuccessJson(JsonElement response) {
						AccountService.getInstance().clearWXLoginInfoWhenNoBind(context);

						restartApp(context);
						return false;
					}

					@Override
					public boolean onFailure(int statusCode, String errorInfo) {
						return super.onFailure(statusCode, errorInfo);
					}
				});
	}

	/**
	 * Hides the soft keyboard of the activity behind ctx, then calls AccountService.restartApp.
	 * Both lookups sit in try blocks, so a missing activity, a null focus or an input-method
	 * failure only prints a stack trace and the restart still happens.
	 */
	private void restartApp(Context ctx) {


			// 隐藏键盘
			try {
				Activity activity = ActivityUtils.scanForActivity(ctx);
				View focusView = activity.getCurrentFocus();
				if (null != focusView) {
					try {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								focusView.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}


		AccountService.getInstance().restartApp(getActivity());
	}

	private void gotoRegistorActivity() {
		RegisterFragment registerActivity = new RegisterFragment();
		// Replaces the login view with RegisterFragment under the back-stack name "regist", so
		// back returns to login.
		getFragmentManager().beginTransaction().replace(android.R.id.content, registerActivity).addToBackStack("regist").commit();
	}

	// -------------------------微信登陆--------------------------//

	private WxLoginReceiver wxLoginReceiver;

	/**
	 * errCode defaults to -1 when the extra is absent, and only ERR_OK is acted on; any other code
	 * is ignored with no message.
	 */
	public class WxLoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 接收从微信返回的数据，如果没有则提示错误

			int errCode = intent.getIntExtra("errCode", -1);

			switch (errCode) {
				case BaseResp.ErrCode.ERR_OK:
					// An OK result without a code gets a toast and stops, because the server
					// exchange needs the code.
					String code = intent.getStringExtra("code");
					if (code == null || code.length() == 0) {
						// 没有code 返回
						ToastUtil.showToast(context,"未获取到微信授权数据，请重试");
						return;
					}

					ReqWXAPPLogin reqWXAPPLogin = new ReqWXAPPLogin();
					reqWXAPPLogin.code = code;
					reqWXAPPLogin.deviceId = DeviceUtil.getInstance(mContext).getIMEI();
					reqWXAPPLogin.pushId = AccountService.getInstance().getPushId();

					// Sends the authorization code with the device id and push id so the server
					// can return either a session or an unbound marker.
					NetworkManager.startQuery(
							reqWXAPPLogin,
							new ProgressBarResponseHandler(mContext, null, null, 0L) {
								@Override
								public boolean onSuccessJson(JsonElement response) {
									JsonObject res = response.getAsJsonObject();
									// The response shape decides the path. A token means the
									// WeChat account is already linked, so a session is stored. A
									// trId means it is not linked, so the pending info is saved
									// and the binding screen opens. A response with neither does
									// nothing.
									if (res.has("token")) {
										// 登陆成功
										if (!AccountService.getInstance().registerLoginSuccessedInfo(mContext, res)) {
											ToastUtil.showToast(mContext, "无法获取到登陆的账户。");
										} else {
											// 直接自动登陆微信
											AccountService.getInstance().restartApp(getActivity());
										}
									} else if (res.has("trId")) {

										// 微信账号未绑定
										String trId = res.get("trId").getAsString();
										// wechatUser is parsed with the shared Gson instance and
										// handed on with trId, so RegistPhoneFragment can show the
										// avatar.
										WeChatUser weChatUser = GSONUtil.getGsonInstence().fromJson(res.get("wechatUser"), WeChatUser.class);

										// 保存登陆信息并跳转到绑定页面
										AccountService.getInstance().saveWXLoginInfoWhenNoBind(this.context, trId, weChatUser);
										RegistPhoneFragment.startRegistPhone(getActivity(), trId, weChatUser);
									}



									return false;
								}

								@Override
								public boolean onFailure(int statusCode, String errorInfo) {
									// The error text is shown with a prefix before the default
									// failure handling runs.
									ToastUtil.showToast(mContext, "登陆失败：" + errorInfo);
									return super.onFailure(statusCode, errorInfo);
								}
							});


					break;
				default:
					break;
			}
		}
	}
}
