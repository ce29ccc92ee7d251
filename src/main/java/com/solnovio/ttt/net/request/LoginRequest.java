/*
 * Logs in with a POST to /login. validate checks the required fields, and getParams sends all six
 * fields as one map.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;
import com.solnovio.ttt.utils.ValidateUtil;

import java.util.HashMap;
import java.util.Map;

public class LoginRequest extends BaseRequest {
	public String account;
	public String password;
	public String deviceId;
	public String type;
	public String countryCode;
	public String pushId;
	
	@Override
	public int getMethod() {
		return Request.Method.POST;
	}

	@Override
	public String getUrl() {
		return super.getUrl() + "/login";
	}
	
	@Override
    public String validate() {
        // Checks account, password and deviceId in that order and returns the message for the
        // first empty one. Only when all three are set does the base validation decide.
        // countryCode, type and pushId are not checked and may be sent as null.
        if (ValidateUtil.isEmpty(account)) {
            return "请输入账户名";
        }else if (ValidateUtil.isEmpty(password)) {
            return "请输入密码";
        }else if (ValidateUtil.isEmpty(deviceId)) {
            return "不能识别您的设备";
        }
        return super.validate();
    }
	
	
	private Map<String, Object> getHashParams() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("countryCode", countryCode);
		params.put("account", account);
		params.put("type", type);
		params.put("password", password);
		params.put("deviceId", deviceId);
		params.put("pushId", pushId);
		return params;
	}

	@Override
	public Map<String, Object> getParams() {
		// Parameters are built only for POST. Since getMethod here returns POST, the map is built
		// every time, but a subclass that changes the method would get null.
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
