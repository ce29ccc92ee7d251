/*
 * Submits an SMS code for checking by posting trId and smsCode to /sms/validate. getParams picks
 * its map builder by verb in the same way as the SMS request class.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 短信验证接口对应请求类
 */
public class SMValidateRequest extends BaseRequest {
    /**
     * Both values are put in the map as given, so an unset one is sent as a null entry.
     */
    public String trId;
    public String smsCode;


    @Override
    public int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public String getUrl() {
        return super.getUrl() + "/sms/validate";
    }

    @Override
    public Map<String, Object> getParams() {

        // getMethod returns POST here, so getHashParams runs, but a subclass reporting another
        // verb would get null.
        int method = getMethod();
        Map<String, Object> methodParams = null;

        switch (method) {
            case Request.Method.POST:
                methodParams = getHashParams();
        }

        return methodParams;
    }

    private Map<String, Object> getHashParams() {
        Map<String, Object> params = new HashMap<>();

        params.put("trId", trId);
        params.put("smsCode", smsCode);

        return params;
    }

}
