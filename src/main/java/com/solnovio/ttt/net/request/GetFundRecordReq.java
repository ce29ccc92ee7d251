/*
 * Builds a GET for the records of one raising of a startup, with both ids placed in the path and
 * no parameters sent.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.Map;

public class GetFundRecordReq extends BaseRequest {

    public String raisingId;
    public long startupId;
    
    @Override
    public String getUrl() {
        // For example, startupId 5 and raisingId "r1" give base +
        // "/startups/5/raisings/r1/records".
        return super.getUrl() + "/startups/"+startupId+"/raisings/"+raisingId+"/records";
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
