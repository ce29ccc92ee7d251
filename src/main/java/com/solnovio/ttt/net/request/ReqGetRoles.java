package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.net.BaseRequest;

import java.util.Map;

/**
 * The roles of one type held by a user or a startup, e.g. /users/5/roles/Investor. Not paged.
 */
public class ReqGetRoles extends BaseRequest {
    public Const.EntityType entityType;
    public long entityId;
    public Const.RoleType roleType;

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }

    @Override
    public String getUrl() {
        return super.getUrl() + "/" + String.valueOf(entityType).toLowerCase() + "s/" + entityId + "/roles/" + roleType;
    }

    @Override
    public Map<String, Object> getParams() {
        return null;
    }
}
