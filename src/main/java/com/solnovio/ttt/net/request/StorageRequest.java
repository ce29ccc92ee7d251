/*
 * Posts to /storage/request with a storage type and a content type, and also sends trId and
 * smsCode in the same body. getParams picks its map builder by verb in the same way as the SMS
 * requests, so POST yields a four-key map.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 存储相关接口对应请求类
 */
public class StorageRequest extends BaseRequest {
    public String type;
    public String contentType;

    /**
     * These two go into the same map as type and contentType, and a null one still appears as a
     * key.
     */
    public String trId;
    public String smsCode;


    @Override
    public int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public String getUrl() {
        return super.getUrl() + "/storage/request";
    }

    @Override
    public Map<String, Object> getParams() {

        int method = getMethod();
        Map<String, Object> methodParams = null;

        // With no case for other verbs, methodParams stays null for anything but POST and is
        // returned as null.
        switch (method) {
            case Request.Method.POST:
                methodParams = getHashParams();
        }

        return methodParams;
    }

    private Map<String, Object> getHashParams() {
        Map<String, Object> params = new HashMap<>();

        params.put("type", type);
        params.put("contentType", contentType);

        params.put("trId", trId);
        params.put("smsCode", smsCode);

        return params;
    }

}
