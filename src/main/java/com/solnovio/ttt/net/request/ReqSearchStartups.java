/*
 * Issues a GET to /search/startups with a search keyword and a page number, both taken from public
 * fields.
 */
package com.solnovio.ttt.net.request;

import android.support.v4.util.ArrayMap;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.Map;

public class ReqSearchStartups extends BaseRequest {
    public String keyword;
    /**
     * A primitive int, so a request built without setting page sends 0.
     */
    public int page ;

    @Override
    public String getUrl() {
        return super.getUrl() + "/search/startups";
    }

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }

    @Override
    public Map<String, Object> getParams() {
        // Uses the support library ArrayMap, which keeps its two entries in compact arrays instead
        // of hash buckets.
        Map<String, Object> params = new ArrayMap<>();

        params.put("keyword", keyword);
        params.put("page", page) ;
        return params;
    }
}
