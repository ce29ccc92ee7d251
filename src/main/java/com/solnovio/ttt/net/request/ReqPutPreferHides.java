package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Replaces only the hidden startups of the preference record; hides is the comma-joined id list,
 * e.g. "5,9".
 */
public class ReqPutPreferHides extends BaseRequest {
    public String hides;

    @Override
    public String getUrl() {
        return super.getUrl() + "/me/prefer/hides";
    }

    @Override
    public int getMethod() {
        return Request.Method.PUT;
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("hides", hides);
        return params;
    }
}
