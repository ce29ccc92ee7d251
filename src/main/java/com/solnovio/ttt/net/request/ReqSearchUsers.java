/*
 * Issues a GET to /search/users that carries the keyword and page from the public fields in a
 * small parameter map.
 */
package com.solnovio.ttt.net.request;

import android.support.v4.util.ArrayMap;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.Map;

public class ReqSearchUsers extends BaseRequest {
    public String keyword;
    /**
     * Defaults to 0 when not set, since it is a primitive int.
     */
    public int page ;

    @Override
    public String getUrl() {
        return super.getUrl() + "/search/users";
    }

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }

    @Override
    public Map<String, Object> getParams() {
        // ArrayMap accepts a null keyword, so an unset keyword is still put under its key.
        Map<String, Object> params = new ArrayMap<>();

        params.put("keyword", keyword);
        params.put("page", page) ;
        return params;
    }
}
