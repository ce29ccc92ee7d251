/*
 * Finishes phone registration or binding by collecting a name and password and sending them with
 * the trId and SMS code passed in as arguments. onCreate reads those arguments first and pops this
 * fragment if either is missing or empty. The register button calls bind, which runs
 * collectUserInfo and, only if it passes, sends a ReqMobileBind. A successful bind triggers
 * refreshAccounts, which reloads the account and then clears the whole back stack.
 */
package com.solnovio.ttt.controller.register;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solnovio.ttt.R;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.ProgressBarResponseHandler;
import com.solnovio.ttt.net.request.ReqMobileBind;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.ToastUtil;
import com.google.gson.JsonElement;

/**
 * 手机注册、绑定时，完善用户信息的页面
 */
public class ValidatePhoneUserInfoFragment extends Fragment {
    public static final String TAG = "ValidatePhoneUserInfoFragment";

    /**
     * These are the argument keys a caller must use in the Bundle passed to setArguments.
     */
    public static final String ARGUMENT_TR_ID = "trId";
    public static final String ARGUMENT_SMS_CODE = "smsCode";

    private ViewGroup contentView;

    private EditText txtUserName, txtEmail, txtPassword;
    private Button btnRegister;

    /**
     * These are read once in onCreate and sent unchanged in every bind request.
     */
    private String mTrId, mSmsCode;

    /**
     * collectUserInfo overwrites these fields on each click. bind reads them only after
     * collectUserInfo returns true.
     */
    private String userName, email, password;

    public ValidatePhoneUserInfoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle data = getArguments();
        // popBackStack is asynchronous, so the view is still created after close is called here.
        if (data == null) {
            close();
        } else {
            mTrId = data.getString(ARGUMENT_TR_ID);
            mSmsCode = data.getString(ARGUMENT_SMS_CODE);

            // A missing or empty trId or code shows an error toast and leaves this screen.
            if (TextUtils.isEmpty(mTrId) || TextUtils.isEmpty(mSmsCode)) {
                Toast.makeText(getActivity(), "出错啦，请重试", Toast.LENGTH_SHORT).show();
                close();
            }
        }
    }

    /**
     * 退出到上一个页面
     */
    private void close() {
        getFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.validate_phone_user_info_fragment, null);

        bindView();

        return contentView;
    }


    private void bindView() {
        txtUserName = (EditText) contentView.findViewById(R.id.txtUserName);
        txtEmail = (EditText) contentView.findViewById(R.id.txtEmail);
        txtPassword = (EditText) contentView.findViewById(R.id.txtPassword);

        btnRegister = (Button) contentView.findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bind();
            }
        });

        contentView.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
    }

    private boolean collectUserInfo() {
        userName = txtUserName.getText().toString().trim();
        // A name made only of spaces trims to empty and is rejected.
        if (userName.length() == 0) {
            ToastUtil.showToast(getActivity(), "请输入您的真实姓名");
            return false;
        }

        email = txtEmail.getText().toString().trim();
        password = txtPassword.getText().toString().trim();

        // The password must be 6 to 20 characters after trimming and not all digits. "abc123"
        // passes, while "12345678" and "ab1" are rejected.
        if (password.length() < 6 || password.length() > 20 || TextUtils.isDigitsOnly(password)) {
            ToastUtil.showToast(getActivity(), "请输入6-20位数字和字母的有效密码");
            return false;
        }

        return true;
    }

    private void bind() {
        // When validation fails, nothing is sent, and collectUserInfo has already shown the toast.
        if (collectUserInfo()) {
            // 绑定手机
            ReqMobileBind req = new ReqMobileBind();
            req.trId = mTrId;
            req.password = password;
            req.smsCode = mSmsCode;
            req.name = userName;

            NetworkManager.startQuery(req, new ProgressBarResponseHandler(getActivity(), "绑定...", "绑定成功", null) {
                @Override
                public boolean onSuccessJson(JsonElement response) {

                    // The account is reloaded before leaving, using the handler's context.
                    refreshAccounts(context);
                    return false;
                }
            });
        }
    }

    private void refreshAccounts(Context ctx) {
        AccountService.getInstance().loadMyAccount(ctx, new ProgressBarResponseHandler(ctx, "刷新账户...", null, (long) 0) {
            @Override
            public boolean onSuccessJson(JsonElement response) {
                // Popping with a null name and INCLUSIVE removes every back stack entry, which
                // closes all registration screens at once.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return false;
            }

            @Override
            public boolean onFailure(int statusCode, String errorInfo) {
                // The back stack is cleared even when the reload fails, so the user still leaves
                // the flow. The default failure handling then runs through super.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return super.onFailure(statusCode, errorInfo);
            }
        });
    }
}
