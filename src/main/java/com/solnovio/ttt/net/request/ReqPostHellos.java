/*
 * POSTs a greeting to "/hellos". The target userId and the message go in the JSON body.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a greeting (打招呼) to a user.
 */
public class ReqPostHellos extends BaseRequest {
    public long userId;
    public String message;

    @Override
    public String getUrl() {
        return super.getUrl() + "/hellos";
    }

    @Override
    public int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        // A null message is dropped from the body. userId is a primitive, so it is always sent,
        // even when left at 0.
        params.put("message", message);
        return params;
    }
}
