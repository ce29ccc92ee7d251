/*
 * A GET for one startup list chosen by listId, with filter lists, geo, page and since as
 * parameters. getCacheKey gives a storage key for a filter and page combination, and clone lets
 * callers derive a new request without sharing the filter lists.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.net.BaseRequest;
import com.solnovio.ttt.utils.RequestUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReqGetStartupsList extends BaseRequest {

	public List<Long> cates;//优先行业
	public List<Const.FundStage> fundStages;//融资阶段
	public List<Long> residences;
	public String geo;//地理位置
	/**
	 * Neither sent as a parameter nor part of the cache key; only clone copies it.
	 */
	public boolean isFilterByPrefer;
	
	public Const.Startups listId;
	public int page;
	public long since;
	
	@Override
	public int getMethod() {
		return Request.Method.GET;
	}

	@Override
	public String getUrl() {
		return super.getUrl() + "/startups_list/" + listId;
	}

		
	@Override
	public Map<String, Object> getParams() {
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("cates", cates);
		params.put("fundStages", fundStages);
		params.put("residences", residences);
		params.put("geo", geo);
		params.put("page", page);
		// since is always sent and is 0 when unset.
		params.put("since", since);
		return params;

	}
	
	public String getCacheKey() {
		// The key joins the URL, cates, fundStages, residences and page with ":". geo and since
		// are left out, so requests differing only in those share one key.
		return this.getUrl()+":"
		+RequestUtils.getArrayCacheKey(cates)+":"
		+RequestUtils.getArrayCacheKey(fundStages)+":"
		+RequestUtils.getArrayCacheKey(residences)+":"
		+String.valueOf(page);
	}

	@Override
	public ReqGetStartupsList clone() {
		// Built with new instead of super.clone. Each non-null list is copied into a new
		// ArrayList, so changes to the clone's lists leave the original untouched, while null
		// lists stay null and the elements themselves are shared.
		ReqGetStartupsList clone = new ReqGetStartupsList();
		clone.listId=this.listId;
		if(this.cates!=null){
			clone.cates=new ArrayList<>();
			clone.cates.addAll(this.cates);
		}
		
		if(this.fundStages!=null){
			clone.fundStages=new ArrayList<>();
			clone.fundStages.addAll(this.fundStages);
		}
		
		if(this.residences!=null){
			clone.residences=new ArrayList<>();
			clone.residences.addAll(this.residences);
		}
		
		clone.geo=this.geo;
		clone.page=this.page;
		clone.since=this.since;
		clone.isFilterByPrefer = this.isFilterByPrefer;
		
		return clone;
	}
}
