package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers a new account from a WeChat login that matched no account; trId is the one that login
 * returned.
 */
public class ReqWXAPPRegister extends BaseRequest {
    public String trId;
    public String deviceId;
    public String pushId;

    @Override
    public String getUrl() {
        return super.getUrl() + "/wxapp/register";
    }

    @Override
    public int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("trId", trId);
        params.put("deviceId", deviceId);
        params.put("pushId", pushId);
        return params;
    }
}
