/*
 * GETs "/my/leadRaising" with startupId and raisingId as query params.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.Map;

/*
 * 获取我对某次融资的领投申请，没有申请时返回空
 */
public class ReqGetLeadRaising extends BaseRequest {

    public long startupId;
    public String raisingId;

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }

    @Override
    public String getUrl() {
        return super.getUrl() + "/my/leadRaising";
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("startupId", startupId);
        // A null raisingId is skipped when the query is built. Then only startupId (e.g.
        // startupId=7) and the token are sent.
        params.put("raisingId", raisingId);
        return params;
    }
}
