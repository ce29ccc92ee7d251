/*
 * Creates an investment commitment with a POST to /commitments. The startup and raising ids go in
 * the body, not the path.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.Map;

/*
 * 新增commitments
 * 
 */
public class ReqCommitments extends BaseRequest {
    public long startupId;
    public String raisingId;
    
    public int amount;
    public float share;
    public String note;
    public boolean leader;
    public boolean acceptAny;
    public String clause;
    
    @Override
    public int getMethod() {
        return Request.Method.POST;
    }
    
    @Override
    public String getUrl() {
        return super.getUrl() + "/commitments";
    }
    
    @Override
    public Map<String, Object> getParams() {
        // All eight fields are always sent. The primitives are boxed, so an unset amount or share
        // goes as 0 and unset flags as false, while note, clause and raisingId may be null.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("startupId", startupId);
        params.put("raisingId", raisingId);
        
        params.put("amount", amount);
        params.put("share", share);
        params.put("note", note);
        params.put("acceptAny", acceptAny);
        params.put("leader", leader);
        params.put("clause", clause);
        
        
        return params;
    }
    

}
