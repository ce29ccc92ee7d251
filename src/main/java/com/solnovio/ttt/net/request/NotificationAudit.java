/*
 * Posts an audit decision for one notification, with notificationId in the path and the audit
 * value and note as parameters.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.Map;

public class NotificationAudit extends BaseRequest {

    public long notificationId;
    public Const.Audit audit;
    public String note;
    
    @Override
    public int getMethod() {
        return Request.Method.POST;
    }
    
    @Override
    public String getUrl() {
        return super.getUrl()+"/notifications/"+notificationId +"/audit";
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params=new HashMap<String, Object>();
        // The Const.Audit enum object itself is stored, so how it appears on the wire depends on
        // how the map is serialized.
        params.put("audit", audit);
        params.put("note", note);
        return params;
    }
}
