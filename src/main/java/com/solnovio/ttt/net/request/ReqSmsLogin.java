package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Login with an SMS code: trId comes from the /sms/request step, smsCode is what the user typed.
 */
public class ReqSmsLogin extends BaseRequest {
    public String trId;
    public String smsCode;
    public String deviceId;
    public String pushId;

    @Override
    public String getUrl() {
        return super.getUrl() + "/sms/login";
    }

    @Override
    public int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("trId", trId);
        params.put("smsCode", smsCode);
        params.put("deviceId", deviceId);
        params.put("pushId", pushId);
        return params;
    }
}
