/*
 * Sends a POST to the contact action of one notification, with the id in the path and no body
 * parameters.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.Map;

public class NotificationContactReq extends BaseRequest {
    
    public long notificationId;

    @Override
    public int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public String getUrl() {
        return super.getUrl()+"/notifications/"+notificationId +"/contact ";
    }

    @Override
    public Map<String, Object> getParams() {
        return null;
    }

}
