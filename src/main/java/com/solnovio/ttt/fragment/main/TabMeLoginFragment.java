/*
 * Shows two buttons that hand off to the login and registration flows. onCreateView inflates the
 * layout on every call and wires each button to a listener field. The listeners pass the current
 * activity to LoginFragment.startLogin and RegisterFragment.startRegister.
 */
package com.solnovio.ttt.fragment.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.login.LoginFragment;
import com.solnovio.ttt.controller.register.RegisterFragment;

/**
 * 一般用于未登录时，使用Me的页面
 */
public class TabMeLoginFragment extends Fragment{
	
	public static final String TAG = "TabMeLoginFragment";
	
	private ViewGroup contentView;
	private Button btnLogin;
	private Button btnRegist;
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		// Rebuilt on each call with a null root, replacing any previous contentView.
		contentView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.tab_me_login_fragment, null);
		
		btnLogin = (Button) contentView.findViewById(R.id.btnLogin);
		btnRegist = (Button) contentView.findViewById(R.id.btnRegist);
		
		btnLogin.setOnClickListener(onClickBtnLogin);
		btnRegist.setOnClickListener(onClickBtnRegist);
		
		return contentView;
	}
	
	/**
	 * Listener fields are initialised at construction, before onCreateView attaches them.
	 */
	View.OnClickListener onClickBtnLogin = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LoginFragment.startLogin(getActivity());
		}
	};
	
	View.OnClickListener onClickBtnRegist = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RegisterFragment.startRegister(getActivity());
		}
	};
	
}
