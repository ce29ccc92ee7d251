/*
 * Fetches one user's info by GET, with userId in the path; userId 42 gives base + "/user/42". It
 * sends no parameters.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.Map;

public class GetUserInfoReq extends BaseRequest {

    public long userId;
    
    @Override
    public int getMethod() {
        return Request.Method.GET;
    }

    @Override
    public String getUrl() {
        return super.getUrl() + "/user/"+userId;
    }

    @Override
    public Map<String, Object> getParams() {
        return null;
    }

}
