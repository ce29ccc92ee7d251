/*
 * GETs "/relationships" with userId, entityType and entityIds as query params. The access token is
 * added alongside them.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The follow relations of userId towards the given entities; a non-empty data list means following.
 */
public class ReqGetRelationships extends BaseRequest {
    public long userId;
    public Const.EntityType entityType;
    public List<Long> entityIds;

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }

    @Override
    public String getUrl() {
        return super.getUrl() + "/relationships";
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", userId);
        // The enum goes into the query by its name.
        params.put("entityType", entityType);
        // The id list is comma-joined and then URL-encoded. For example, [3, 8] becomes
        // entityIds=3%2C8. A null list leaves the param out.
        params.put("entityIds", entityIds);
        return params;
    }
}
