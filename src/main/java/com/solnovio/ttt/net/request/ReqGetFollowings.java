package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * What a user follows, one page at a time: startups for type Startup, users for type User.
 */
public class ReqGetFollowings extends BaseRequest {
    public long userId;
    public Const.Followable type;
    public int page;

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }

    @Override
    public String getUrl() {
        return super.getUrl() + "/users/" + userId + "/followings";
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", type);
        params.put("page", page);
        return params;
    }
}
