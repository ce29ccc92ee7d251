package com.solnovio.ttt.net;

import com.android.volley.Request;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.ConfigUtil;

import java.util.Map;

/**
 * Base of every API request. getUrl gives the API base URL (setting serverUrl, no trailing slash) and
 * subclasses append their path to it. Method codes are Volley's Request.Method codes (GET 0, POST 1,
 * PUT 2, DELETE 3). Some subclasses are stored with Gson as cache entries, so only plain fields
 * belong here.
 */
public abstract class BaseRequest implements IRequest {

    private int method = Request.Method.GET;

    @Override
    public String getUrl() {
        return ConfigUtil.getStringConfig("serverUrl", "");
    }

    @Override
    public int getMethod() {
        return method;
    }

    @Override
    public void setMethod(int method) {
        this.method = method;
    }

    @Override
    public Map<String, Object> getParams() {
        return null;
    }

    /**
     * Returns null when the request may be sent, otherwise the message to show.
     */
    @Override
    public String validate() {
        return null;
    }

    /**
     * Puts the current access token under "access_token"; nothing is put when there is no token.
     */
    protected void fillAccessTokenParams(Map<String, Object> params) {
        String token = AccountService.getInstance().getAccessToken();
        if (token != null) {
            params.put("access_token", token);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getMethod() + " " + getUrl() + "]";
    }
}
