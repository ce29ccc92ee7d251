/*
 * POSTs a talk request to "/intros". startupId and note travel in the JSON body, and the access
 * token goes in the query string.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks a startup's team for a talk (约谈), with a note to them.
 */
public class PostIntrosReq extends BaseRequest {
    public long startupId;
    public String note;

    @Override
    public String getUrl() {
        return super.getUrl() + "/intros";
    }

    @Override
    public int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("startupId", startupId);
        // A null note is left out of the JSON body rather than sent as null.
        params.put("note", note);
        return params;
    }
}
