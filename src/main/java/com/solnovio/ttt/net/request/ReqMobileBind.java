package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds a verified phone number (trId and smsCode from the SMS steps) to the signed-in account,
 * together with the name and password given for it.
 */
public class ReqMobileBind extends BaseRequest {
    public String trId;
    public String smsCode;
    public String password;
    public String name;

    @Override
    public String getUrl() {
        return super.getUrl() + "/mobile/bind";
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
        params.put("password", password);
        params.put("name", name);
        return params;
    }
}
