/*
 * POSTs to "/plans/apply" with startupId and note as a JSON body. This is the same shape
 * PostIntrosReq sends to "/intros".
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks a startup for its business plan, with a note to the team.
 */
public class ReqPostPlanApply extends BaseRequest {
    public long startupId;
    public String note;

    @Override
    public String getUrl() {
        return super.getUrl() + "/plans/apply";
    }

    @Override
    public int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>();
        // startupId is a primitive, so an unset one goes out as 0 rather than being left out.
        params.put("startupId", startupId);
        params.put("note", note);
        return params;
    }
}
