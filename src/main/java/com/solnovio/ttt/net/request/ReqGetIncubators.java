/*
 * Fetches a page of incubators. Optional filter groups become list parameters keyed by each
 * group's key. getCacheKey combines the page with the filters serialized as JSON, so each page and
 * filter combination gets its own key.
 */
package com.solnovio.ttt.net.request;

import com.solnovio.ttt.net.BaseRequest;
import com.solnovio.ttt.service.FilterService;
import com.solnovio.ttt.utils.GSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReqGetIncubators extends BaseRequest {

    public int page;
    
    private List<FilterService.FilterGroup> filters;
    
    @Override
    public String getUrl() {
        return super.getUrl()+"/incubators";
    }
    
    public String getCacheKey() {
        // Page 2 without filters gives "/incubators2". With filters, the JSON text of the whole
        // list is appended.
        String cacheKey = "/incubators"+String.valueOf(page);
        
        if(filters != null) {
            cacheKey+=GSONUtil.getGsonInstence().toJson(filters);
        }
        return cacheKey;
    }
    
    public void setFilters(List<FilterService.FilterGroup> filters){
        this.filters=filters;
    }
    
    public List<FilterService.FilterGroup> getFilters(){
    	return this.filters;
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        
        params.put("page", page);

        // A group is skipped when it has no options, or when its only option has an empty val. For
        // the other groups, options with an empty val are dropped, so options "", "a", "b" give
        // key -> [a, b].
        if(filters!=null && filters.size()!=0){
	        for(FilterService.FilterGroup group : filters){
	        	if(group.options==null || group.options.size()==0 || (group.options.size()==1 && "".equals(group.options.get(0).val))){
	        		continue;
	        	}
	        	List<String> filterVals=new ArrayList<String>();
	        	
	        	// The list is put into the map before it is filled. The map holds the same list,
	        	// so the values added below appear in it.
	        	params.put(group.key, filterVals);
	        	for(FilterService.FilterItem item : group.options){
	        		if("".equals(item.val)){
	        			continue;
	        		}
	        		filterVals.add(item.val);
	        	}
	        }
        }
        
        return params;
    }
}
