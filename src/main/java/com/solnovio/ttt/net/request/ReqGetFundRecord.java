/*
 * Sends a GET to /my/lastCommitment with startupId and raisingId as parameters instead of path
 * segments.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.Map;

/*
 * 获取最近一次的投资承诺记录
 */
public class ReqGetFundRecord extends BaseRequest {

    public String raisingId;
    public long startupId;
    
    @Override
    public int getMethod() {
        return Request.Method.GET;
    }

    @Override
    public String getUrl() {
        return super.getUrl() + "/my/lastCommitment";
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        // startupId is always sent and is 0 when unset; raisingId may be null.
        params.put("startupId", startupId);
        params.put("raisingId", raisingId);
        return params;
    }

}
