/*
 * GETs a startup's talk requests at "/startups/{startupId}/intros". The page number is the only
 * query param besides the token.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * The talk requests (约谈) a startup has received, one page at a time.
 */
public class ReqGetStartupIntros extends BaseRequest {
    public long startupId;
    public int page;

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }

    @Override
    public String getUrl() {
        return super.getUrl() + "/startups/" + startupId + "/intros";
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        // page is an int, so it is always sent; an unset page goes out as page=0.
        params.put("page", page);
        return params;
    }
}
