/*
 * Keeps one shared set of filter options and starts the network request that fetches them.
 * loadFilter sends the request only while no options are stored. Once setFilterOptions has stored
 * a value, later calls just log a warning and never invoke the caller's handler, so callers must
 * read getFilterOptions instead.
 */
package com.solnovio.ttt.service;

import android.content.Context;

import com.solnovio.ttt.net.IHttpResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.request.ReqGetFilters;
import com.solnovio.ttt.utils.Log;

import java.util.List;

public class FilterService {
	private FilterOptions filterOptions;
	private static FilterService instance;
	
	public static FilterService getInstance() {
        if (instance == null) {
        	instance = new FilterService();
        }
		return instance;
	}
	
	public FilterOptions getFilterOptions() {
		return filterOptions;
	}
	
	public void setFilterOptions(FilterOptions options) {
		this.filterOptions = options;
	}
	
	public void loadFilter(Context ctx, IHttpResponseHandler responseHandler) {
		// Any non-null value blocks a reload; setting the options back to null is the only way to
		// allow another request.
		if(this.filterOptions != null) {
			Log.w("FilterService", "filter options has loaded, should try to fetch it by filterOptions property");
		} else {
			ReqGetFilters req = new ReqGetFilters();
			NetworkManager.startQuery(req, responseHandler);
		}
	}
	
	/**
	 * Three option lists, each made of groups whose items pair a display label with a value.
	 */
	public static class FilterOptions {
		public List<FilterGroup> incubator;
		public List<FilterGroup> startup;
		public List<FilterGroup> user;
	}
	
	public static class FilterGroup {
		public String label;
		public String key;
		public List<FilterItem> options;
	}
	
	public static class FilterItem {
		public String label;
		public String val;
	}

}
