/*
 * Registers a new account with a POST to /register, combining the SMS verification ids, profile
 * fields and device details. validate runs the required-field checks, and getParams builds the
 * body only when the method is POST.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;
import com.solnovio.ttt.utils.ValidateUtil;

import java.util.HashMap;
import java.util.Map;

public class RegisterRequest extends BaseRequest {
    public String trId;
    public String smsCode;
    public String photo;
    public String name;
    public String password;
    public String email;
    
    public String deviceId;
    public String deviceName;
    public String deviceOs;
    public String pushId;
    
    @Override
    public int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public String getUrl() {
        return super.getUrl()+"/register";
    }
    
    @Override
    public String validate() {
        // trId and smsCode are checked together and share one message, then name and then
        // password, each only for emptiness. photo, email and the device fields are optional.
        if (ValidateUtil.isEmpty(trId)||ValidateUtil.isEmpty(smsCode)){
            return "短信验证出错了";
        }else if(ValidateUtil.isEmpty(name)){
        	return "请输入您的真实姓名";
        }else if(ValidateUtil.isEmpty(password)){
        	return "请输入6-20位数字和字母的有效密码";
        }
        return super.validate();
    }
    
    private Map<String, Object> getHashParams() {
        // Every field is put even when null, so the map always holds ten keys.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("trId", trId);
        params.put("smsCode", smsCode);
        params.put("name", name);
        params.put("photo", photo);
        params.put("password", password);
        params.put("email", email);
        params.put("deviceId", deviceId);
        params.put("deviceName", deviceName);
        params.put("deviceOs", deviceOs);
        params.put("pushId", pushId);

        return params;
    }

    @Override
    public Map<String, Object> getParams() {
        // getMethod returns POST here, so this branch is taken and the full map is returned.
        Map<String, Object> params = null;
        int method = getMethod();
        switch (method) {
        case Request.Method.POST:
            params = getHashParams();
            break;
        default:
            break;
        }
        return params;
    }

}
