/*
 * Offers a user whose WeChat login is not yet bound three choices: log in with a password,
 * register a new account, or skip and register directly with the WeChat identity named by trId.
 * startRegistPhone sets trId and weChatUser on the instance. It also copies trId and the avatar
 * URL into the arguments, so those two values survive the fragment being recreated. Destroying the
 * fragment clears the stored unbound-WeChat info through AccountService.
 */
package com.solnovio.ttt.controller.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.register.RegisterFragment;
import com.solnovio.ttt.model.WeChatUser;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.ProgressBarResponseHandler;
import com.solnovio.ttt.net.request.ReqWXAPPRegister;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.utils.DeviceUtil;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.utils.ViewUtils;
import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.ImageLoader;

public class RegistPhoneFragment extends Fragment {

	public static final String TAG = "LoginActivity";

	/**
	 * Set directly by startRegistPhone and null after the fragment is recreated; onCreateView then
	 * falls back to the headimgurl argument.
	 */
	public WeChatUser weChatUser;
	/**
	 * Identifies the pending WeChat identity from the login response. onCreate restores it from
	 * the arguments when the field is null.
	 */
	public String trId;

	private View btnBack;
	private ImageView imgPhoto;
	private View btnLogin;
	private View btnRegistor;
	private View btnIgnore;

	/**
	 * Does nothing unless ctx is a FragmentActivity. The fragment is added over
	 * android.R.id.content under the back-stack name "logon", the same name
	 * LoginFragment.startLogin uses.
	 */
	public static void startRegistPhone(Context ctx, String trId, WeChatUser weChatUser) {
		if (ctx instanceof FragmentActivity) {
			RegistPhoneFragment fragment = new RegistPhoneFragment();
			fragment.trId = trId;
			fragment.weChatUser = weChatUser;
			Bundle args = new Bundle();
			args.putString("trId", trId);
			if (weChatUser != null) {
				args.putString("headimgurl", weChatUser.headimgurl);
			}
			fragment.setArguments(args);

			FragmentTransaction ft = ((FragmentActivity) ctx).getSupportFragmentManager()
					.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.add(android.R.id.content, fragment).addToBackStack("logon").commit();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only fills trId when startRegistPhone did not already set it, as after a recreation.
		if (trId == null && getArguments() != null) {
			trId = getArguments().getString("trId");
		}
	}

	private ViewGroup contentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		contentView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(
				R.layout.regist_phone_fragment, null);

		btnBack = contentView.findViewById(R.id.btnBack);
		imgPhoto = (ImageView) contentView.findViewById(R.id.imgPhoto);
		btnLogin = contentView.findViewById(R.id.btnLogin);
		btnRegistor = contentView.findViewById(R.id.btnRegister);
		btnIgnore = contentView.findViewById(R.id.btnIgnore);

		btnBack.setOnClickListener(onClickBtnBack);
		ViewUtils.onTouchStyleHelper(btnLogin);
		btnLogin.setOnClickListener(onClickBtnLogin);

		ViewUtils.onTouchStyleHelper(btnRegistor);
		btnRegistor.setOnClickListener(onClickBtnRegistor);

		ViewUtils.onTouchStyleHelper(btnIgnore);
		btnIgnore.setOnClickListener(onClickBtnIgnore);

		// Example: after recreation weChatUser is null, so the URL comes from the "headimgurl"
		// argument; if that is also absent, no image is loaded.
		String headimgurl = weChatUser != null ? weChatUser.headimgurl
				: (getArguments() != null ? getArguments().getString("headimgurl") : null);
		if (weChatUser != null || headimgurl != null) {
			ImageLoader.getInstance().displayImage(headimgurl, imgPhoto, ImageLoaderUtils.getUserPhotoCircleBorderOptions());
		}

		return contentView;
	}

	@Override
	public void onDestroy() {

		// Runs when the fragment is destroyed and drops the saved unbound-WeChat info, whatever
		// path led away from this screen.
		AccountService.getInstance().clearWXLoginInfoWhenNoBind(getActivity());

		super.onDestroy();
	}

	View.OnClickListener onClickBtnBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getFragmentManager().popBackStack();
		}
	};

	View.OnClickListener onClickBtnLogin = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// LoginFragment is added on top, so this fragment stays in the stack and is not
			// destroyed, and the pending WeChat info remains for the password login to bind.
			LoginFragment.startLogin(getActivity());
		}
	};
	View.OnClickListener onClickBtnRegistor = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RegisterFragment.startRegister(getActivity());
		}
	};
	/**
	 * If the user is already authed and the bNotBindPhone flag (default false) is set, the screen
	 * just goes back. Otherwise the pending trId is sent as a WeChat registration. On success the
	 * pending info is cleared, the session is stored and the app restarts; if storing fails, only
	 * an error is logged.
	 */
	View.OnClickListener onClickBtnIgnore = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// 已登陆
			if (AccountService.getInstance().isAuthed()
					&& ConfigUtil.getBooleanConfig("bNotBindPhone", false)) {

				// Pops synchronously, so this fragment is gone when the click handler returns.
				getFragmentManager().popBackStackImmediate();

			} else {
				// 未登陆则直接用微信账号注册
				ReqWXAPPRegister request = new ReqWXAPPRegister();
				request.trId = trId;
				request.deviceId = DeviceUtil.getInstance(getActivity()).getIMEI();
				request.pushId = AccountService.getInstance().getPushId();

				NetworkManager.startQuery(request, new ProgressBarResponseHandler(getActivity()) {
					@Override
					public boolean onSuccessJson(JsonElement response) {
						AccountService.getInstance().clearWXLoginInfoWhenNoBind(context);
						if (!AccountService.getInstance().registerLoginSuccessedInfo(context, response.getAsJsonObject())) {
							Log.e("UiSafeHttpJsonResponseHandler", "register user info failed. after register by wx account");
						} else {
							// 直接登陆
							AccountService.getInstance().restartApp(context);
						}

						return false;
					}

					@Override
					public boolean onFailure(int statusCode, String errorInfo) {
						return super.onFailure(statusCode, errorInfo);
					}
				});
			}


		}
	};

}
