/*
 * Shows the message tab's signed-out screen, inflating a layout with a login button and a register
 * button. Each button hands the host activity to LoginFragment.startLogin or
 * RegisterFragment.startRegister, which take over from there.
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

public class TabMsgLoginFragment extends Fragment {
    public static final String TAG = TabMsgLoginFragment.class.getSimpleName();

    private ViewGroup contentView;
    private Button btnLogin;
    private Button btnRegist;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent, so its root layout parameters are not applied
        // from a container.
        contentView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.tab_msg_login_fragment, null);
        btnLogin = (Button) contentView.findViewById(R.id.btnLogin);
        btnRegist = (Button) contentView.findViewById(R.id.btnRegist);
        btnLogin.setOnClickListener(onClickBtnLogin);
        btnRegist.setOnClickListener(onClickBtnRegist);
        return contentView;
    }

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
