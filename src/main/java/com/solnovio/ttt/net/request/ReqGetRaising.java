package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.Map;

public class ReqGetRaising extends BaseRequest {

	public long startupId;
	public String raisingId;

	@Override
	public int getMethod() {
		return Request.Method.GET;
	}

	@Override
	public String getUrl() {
		// Both ids go into the path, and no parameters are sent.
		return super.getUrl() + "/startups/" + startupId + "/raisings/"
				+ raisingId + "/records";
	}

	@Override
	public Map<String, Object> getParams() {
		return null;
	}

}
