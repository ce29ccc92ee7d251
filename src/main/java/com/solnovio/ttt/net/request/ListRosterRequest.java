/*
 * Fetches the roster with a GET to the base URL plus "/roster". It sends no params, so only the
 * access token ends up in the query string.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.Map;

/**
 * The signed-in user's IM roster: {count, data:[ContactModel]}.
 */
public class ListRosterRequest extends BaseRequest {

    @Override
    public String getUrl() {
        return super.getUrl() + "/roster";
    }

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }

    @Override
    public Map<String, Object> getParams() {
        return null;
    }
}
