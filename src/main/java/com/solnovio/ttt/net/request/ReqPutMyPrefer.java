/*
 * Sends the user's preference settings as a PUT to /me/prefer by copying the fields of one Prefer
 * object into the body map.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.model.Prefer;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.Map;

public class ReqPutMyPrefer extends BaseRequest {
    /**
     * Must be set before getParams runs, because the first field read on a null prefer throws
     * NullPointerException.
     */
    public Prefer prefer;

    @Override
    public String getUrl() {
        return super.getUrl() + "/me/prefer" ;
    }

    @Override
    public int getMethod() {
        return Request.Method.PUT;
    }

    @Override
    public Map<String, Object> getParams() {
        // Each of the seven keys takes the Prefer field of the same name, and each value is passed
        // through unchanged.
        Map<String, Object> params = new HashMap<>();

        params.put("hides", prefer.hides);
        params.put("minAmount", prefer.minAmount);
        params.put("maxAmount", prefer.maxAmount);
        params.put("locs", prefer.locs);
        params.put("stages", prefer.stages);
        params.put("cates", prefer.cates);
        params.put("extra", prefer.extra);

        return params;
    }
}
