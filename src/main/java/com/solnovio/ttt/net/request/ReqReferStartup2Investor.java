/*
 * Posts to /refers/startup to refer one startup to one investor, along with a note and a leader
 * flag.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.Map;

public class ReqReferStartup2Investor extends BaseRequest {
    /**
     * The ids are primitive longs and leader is a primitive boolean, so unset values go out as 0
     * and false rather than being left out.
     */
    public long investor;
    public long startupId;
    public String note;
    public boolean leader;

    @Override
    public String getUrl() {
        return super.getUrl() + "/refers/startup";
    }

    @Override
    public int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public Map<String, Object> getParams() {
        // The primitives are autoboxed to Long and Boolean when they are put in the map.
        HashMap<String, Object> map = new HashMap<>();
        map.put("investor", investor);
        map.put("startupId", startupId);
        map.put("note", note);
        map.put("leader", leader);
        return map;
    }
}
