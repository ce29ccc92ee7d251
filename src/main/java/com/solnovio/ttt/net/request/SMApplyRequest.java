/*
 * Asks the server to send an SMS code by posting a country code, a phone number and a purpose type
 * to /sms/request. getParams picks its map builder by the verb getMethod reports, and for POST
 * getHashParams supplies the three fields.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Auth/SMS网络请求
 */
public class SMApplyRequest extends BaseRequest {

    /**
     * These constants are the purpose strings the class offers for type. Nothing checks that type
     * holds one of them, so any string set there is sent as is.
     */
    public static final String TYPE_Register = "Register";
    public static final String TYPE_Login = "Login";
    public static final String TYPE_ResetPassword = "ResetPassword";
    public static final String TYPE_ChangeEmail = "ChangeEmail";
    public static final String TYPE_ChangePassword = "ChangePassword";
    public static final String TYPE_BindDevice = "BindDevice";

    public String countryCode;
    public String phone;
    public String type;


    @Override
    public int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public String getUrl() {
        return super.getUrl() + "/sms/request";
    }

    @Override
    public Map<String, Object> getParams() {

        // The verb is read back through getMethod instead of being assumed, so a subclass that
        // overrides getMethod changes which branch runs.
        int method = getMethod();
        Map<String, Object> methodParams = null;

        // Only POST has a case. Any other verb leaves methodParams null, and getParams then
        // returns null.
        switch (method) {
            case Request.Method.POST:
                methodParams = getHashParams();
        }

        return methodParams;
    }

    private Map<String, Object> getHashParams() {
        Map<String, Object> params = new HashMap<>();

        params.put("countryCode", countryCode);
        params.put("phone", phone);
        params.put("type", type);

        return params;
    }
}
