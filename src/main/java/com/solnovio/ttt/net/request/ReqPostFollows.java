/*
 * POSTs to "/follows" with entityType and entityId in the JSON body. ReqDeleteFollows uses the
 * same path and params with DELETE.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows a user or a startup.
 */
public class ReqPostFollows extends BaseRequest {
    public Const.EntityType entityType;
    public long entityId;

    @Override
    public String getUrl() {
        return super.getUrl() + "/follows";
    }

    @Override
    public int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>();
        // The enum is serialized into the body by Gson. A null entityType is dropped, while
        // entityId, a primitive, is always sent.
        params.put("entityType", entityType);
        params.put("entityId", entityId);
        return params;
    }
}
