/*
 * Fetches notifications with a GET. The parameters hold the access-token entries added by
 * fillAccessTokenParams, plus since and page.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.Map;

public class GetNotifications extends BaseRequest{
    public long since;
    public int page;
    
    @Override
    public int getMethod() {
        return Request.Method.GET;
    }
    
    @Override
    public String getUrl() {
        return super.getUrl() + "/notifications";
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        fillAccessTokenParams(params);
        // since and page are always sent and are 0 when never set.
        params.put("since", since);
        params.put("page", page);
        return params;
    }

}
