/*
 * Logs in by posting an authorization code together with the device and push identifiers to
 * /wxapp/login.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.Map;

public class ReqWXAPPLogin extends BaseRequest {
    public String code;
    public String deviceId;
    public String pushId;

    @Override
    public String getUrl() {
        return super.getUrl() + "/wxapp/login";
    }

    @Override
    public int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public Map<String, Object> getParams() {
        // All three values go in as given, nulls included, so the map always holds the keys code,
        // deviceId and pushId.
        Map<String, Object> parmas = new HashMap<>();
        parmas.put("code", code);
        parmas.put("deviceId", deviceId);
        parmas.put("pushId", pushId);
        return parmas;
    }
}
