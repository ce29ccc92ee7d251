/*
 * POSTs this device's push id to "/push/bind" as a JSON body. The access token is added to the
 * query string when one is stored.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds the push client id of this device to the signed-in account.
 */
public class ReqPushBind extends BaseRequest {
    public String pushId;

    @Override
    public String getUrl() {
        return super.getUrl() + "/push/bind";
    }

    @Override
    public int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>();
        // A null pushId is left out, which leaves an empty JSON object as the body.
        params.put("pushId", pushId);
        return params;
    }
}
