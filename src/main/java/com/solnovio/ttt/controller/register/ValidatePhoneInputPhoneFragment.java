/*
 * Collects a phone number for registration, checks its form locally, sends it to the server, and
 * on success hands the returned trId and the number to ValidatePhoneValidateCodeFragment.
 * startValidatePhone places this fragment over the activity content on the back stack.
 * onCreateView inflates the layout and calls bindView, which wires the back, agreement and
 * register buttons. A register click validates the input, then smValidateApply sends the request,
 * and its success callback calls gotoRegisterValidation to replace this screen with the code-entry
 * fragment.
 */
package com.solnovio.ttt.controller.register;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.common.WebViewActivity;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.ProgressBarResponseHandler;
import com.solnovio.ttt.net.request.SMApplyRequest;
import com.solnovio.ttt.utils.Log;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ValidatePhoneInputPhoneFragment extends Fragment {
    public static final String TAG = "RegisterActivity";

    private ViewGroup contentView;

    private View btnBack;
    private EditText txtPhone;
    private View btnServiceAgreement;
    private Button btnRegister;

    /**
     * 启动这个 Fragment
     *
     * @param ctx
     */
    public static void startValidatePhone(Context ctx) {
        ValidatePhoneInputPhoneFragment fragment = new ValidatePhoneInputPhoneFragment();

        // Only a FragmentActivity has a support fragment manager, so any other Context shows
        // nothing and gives no error.
        if (ctx instanceof FragmentActivity) {
            FragmentTransaction ft = ((FragmentActivity) ctx).getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Adding to android.R.id.content, instead of replacing, layers the fragment over the
            // activity's own views. The named back stack entry lets the back key or popBackStack
            // remove it again.
            ft.add(android.R.id.content, fragment).addToBackStack(ValidatePhoneInputPhoneFragment.class.getSimpleName()).commit();
        }
    }

    public ValidatePhoneInputPhoneFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, and the container argument is not used.
        contentView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.phone_validate_input_phone_fragment, null);

        // bindView looks up every view inside contentView, so contentView must be inflated first.
        bindView();

        return contentView;
    }

    public void bindView() {
        btnBack = contentView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping the back stack undoes the add from startValidatePhone and returns to the
                // screen underneath.
                getFragmentManager().popBackStack();
            }
        });

        txtPhone = (EditText) contentView.findViewById(R.id.txt_phone);

        btnServiceAgreement = contentView.findViewById(R.id.btnServiceAgreement);

        // btn register
        btnRegister = (Button) contentView.findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means surrounding spaces do not count toward the 11-character length.
                String strPhone = txtPhone.getText().toString().trim();
                if (strPhone == null || strPhone.length() == 0) {
                    Toast.makeText(getActivity(), "请填写手机号", Toast.LENGTH_SHORT).show();
                } else {
                    // Input with any non-digit, or other than 11 characters after trimming, is
                    // rejected. For example, 10 or 12 digits fail, and so do 11 characters
                    // containing a dash.
                    if (strPhone.length() != 11 || !TextUtils.isDigitsOnly(strPhone)) {
                        Toast.makeText(getActivity(), "请填写11位有效手机号", Toast.LENGTH_SHORT).show();
                    } else {
                        // 发送信息到服务器

                        String countryCode = "0086"; // 国家代码
                        // This is reached only for exactly 11 digits, for example "13800000000".
                        smValidateApply(countryCode, strPhone);
                    }
                }
            }
        });

        btnServiceAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a page bundled in the app's assets in WebViewActivity, with the agreement
                // title.
                WebViewActivity.showWebView(getActivity(), "天天投服务协议", "file:///android_asset/html/terms_user.html");
            }
        });
    }

    private void smValidateApply(String countryCode, final String phoneNumber) {
        SMApplyRequest request = new SMApplyRequest();
        request.countryCode = countryCode;
        request.phone = phoneNumber;
        // The request is tagged "Register", together with the country code and the checked number.
        request.type = "Register";
        NetworkManager.startQuery(request, new ProgressBarResponseHandler(getActivity(), null, null, (long) 0) {
            @Override
            public boolean onSuccessJson(JsonElement res) {
                JsonObject response = res.getAsJsonObject();
                Log.d("UiSafeHttpJsonResponseHandler", "onResponse : " + response.toString());

                // The trId from the JSON response is forwarded with the number to the code-entry
                // fragment.
                String trId = response.get("trId").getAsString();
                gotoRegisterValidation(phoneNumber, trId);

                return false;
            }

            @Override
            public boolean onFailure(int statusCode, String errorInfo) {
                // The handler's default failure handling runs first, then the server's error text
                // is shown as a toast using the handler's context.
                super.onFailure(statusCode, errorInfo);
                Toast.makeText(context, errorInfo, Toast.LENGTH_SHORT).show();
                return false;
            }
        });
    }

    private void gotoRegisterValidation(String phoneNumber, String trId) {
        ValidatePhoneValidateCodeFragment fragment = new ValidatePhoneValidateCodeFragment();

        // The next fragment receives the trId and the phone number under these keys.
        Bundle bundle = new Bundle();
        bundle.putString("trId", trId);
        bundle.putString("phoneNumber", phoneNumber);
        fragment.setArguments(bundle);

        // Replace swaps this screen out, and the back stack entry lets back return here.
        // commitAllowingStateLoss keeps the commit from throwing if the network callback arrives
        // after the activity saved its state.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment)
                .addToBackStack("ValidatePhoneValideCodeFragment")
                .commitAllowingStateLoss();
    }
}
