/*
 * A general GET whose path and parameters are given at construction. The path is appended to the
 * BaseRequest base URL.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.Map;

public class GetRequest extends BaseRequest {

    public String url;
    public Map<String, Object> params;

    public GetRequest(String url, Map<String, Object> params) {
        this.url = url;
        this.params = params;
    }

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }

    @Override
    public String getUrl() {
        return super.getUrl() + url;
    }

    @Override
    public Map<String, Object> getParams() {
        // Returns the caller's own map reference, so later changes to that map affect this
        // request.
        return params;
    }
}
