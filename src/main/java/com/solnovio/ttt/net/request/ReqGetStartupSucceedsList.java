/*
 * A GET for a page of succeeded startups, filtered by a list of category ids.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReqGetStartupSucceedsList extends BaseRequest {

	public List<Long> cates;
	public int page;

	@Override
	public int getMethod() {
		return Request.Method.GET;
	}

	@Override
	public String getUrl() {
		return super.getUrl() + "/succeeds";
	}

	@Override
	public Map<String, Object> getParams() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("cates", cates);
		params.put("page", page);
		return params;
	}
	
    public String getCacheKey() {
        // The key is only the URL, so it does not change with cates or page, and every page and
        // filter shares one key.
        return getUrl();
    }

}
