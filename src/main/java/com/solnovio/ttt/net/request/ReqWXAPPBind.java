package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds a WeChat account to the signed-in account, either by the trId of an earlier WeChat login
 * or by a fresh WeChat code; the other one stays null.
 */
public class ReqWXAPPBind extends BaseRequest {
    public String trId;
    public String code;

    @Override
    public String getUrl() {
        return super.getUrl() + "/wxapp/bind";
    }

    @Override
    public int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("trId", trId);
        params.put("code", code);
        return params;
    }
}
