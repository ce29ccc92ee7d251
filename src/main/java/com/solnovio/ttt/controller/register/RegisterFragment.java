/*
 * Collects a phone number, checks it, asks the server to send a registration SMS for it, and then
 * opens the code-entry screen. startRegister puts this fragment over the activity content, and
 * onCreateView inflates the layout and hands off to bindView to wire the buttons. A valid number
 * goes to smValidateApply, which sends an SMApplyRequest. The "trId" in the reply then goes to
 * gotoRegisterValidation, which swaps in RegisterValidateFragment with that id and the phone
 * number as arguments.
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

public class RegisterFragment extends Fragment {
    public static final String TAG = "RegisterActivity";

    private EditText txtPhone;
    private Button btnRegister;
    private View btnBack;
    private View btnServiceAgreement;
    private ViewGroup contentView;

    /**
     * Does nothing unless ctx is a FragmentActivity. The fragment is added on top of
     * android.R.id.content rather than replacing it, and it is pushed under the "logon" back-stack
     * name so a back press or popBackStack removes it.
     */
    public static void startRegister(Context ctx) {
        RegisterFragment fragment = new RegisterFragment();
        if (ctx instanceof FragmentActivity) {
            FragmentTransaction ft =((FragmentActivity) ctx).getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.add(android.R.id.content, fragment).addToBackStack("logon").commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with no parent, so the root view's layout params are not resolved against the
        // container.
        contentView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.register_activity, null);
        bindView();
        return contentView;
    }

    /**
     * Must run after contentView is inflated, since every lookup reads from it.
     */
    public void bindView() {
        btnBack = contentView.findViewById(R.id.btnBack);
        txtPhone = (EditText) contentView.findViewById(R.id.txt_phone);
        btnServiceAgreement = contentView.findViewById(R.id.btnServiceAgreement);
        btnRegister = (Button) contentView.findViewById(R.id.btn_register);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strPhone = txtPhone.getText().toString().trim();
                // An input of only spaces trims to an empty string and gets the empty-number
                // toast.
                if (strPhone == null || strPhone.length() == 0) {
                    Toast.makeText(getActivity(), "请填写手机号", Toast.LENGTH_SHORT).show();
                } else if (strPhone.length() != 11 || (TextUtils.isDigitsOnly(strPhone) == false)) {
                    Toast.makeText(getActivity(), "请填写11位有效手机号", Toast.LENGTH_SHORT).show();
                }else {
                    // The country code is fixed at "0086"; only the number the user typed varies.
                    smValidateApply("0086", strPhone);
                }
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        btnServiceAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.showWebView(getActivity(), "天天投服务协议", "file:///android_asset/html/terms_user.html");
            }
        });
    }

    private void smValidateApply(final String countryCode, final String phoneNumber) {
        SMApplyRequest request = new SMApplyRequest();
        request.countryCode = countryCode;
        request.phone = phoneNumber;
        // The "Register" type marks this SMS request as being for sign-up.
        request.type = "Register";
        NetworkManager.startQuery(request, new ProgressBarResponseHandler(getActivity(), null, null, 0l) {

            @Override
            public boolean onSuccessJson(JsonElement res) {
                JsonObject response = res.getAsJsonObject();
                Log.d("UiSafeHttpJsonResponseHandler", "onResponse : " + response.toString());
                String phone = phoneNumber;
                // The server's transaction id for this SMS request travels on to the validation
                // screen together with the number.
                String trId = response.get("trId").getAsString();
                gotoRegisterValidation(phone, trId);
                return false;
            }

            @Override
            public boolean onFailure(int statusCode, String errorInfo) {
                // Failure handling is left entirely to the base handler's behaviour.
                super.onFailure(statusCode, errorInfo);
                return false;
            }
        });
    }

    private void gotoRegisterValidation(String phoneNumber, String trId) {
        RegisterValidateFragment fragment = new RegisterValidateFragment();
        Bundle bundle=new Bundle();
        bundle.putString("trId", trId);
        bundle.putString("phoneNumber", phoneNumber);

        fragment.setArguments(bundle);
        // Uses replace rather than add, so this screen's view is swapped out but stays on the back
        // stack under "registValidate". commitAllowingStateLoss lets the commit go through even if
        // the network reply arrives after the activity has saved its state.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack("registValidate").commitAllowingStateLoss();
    }

}
