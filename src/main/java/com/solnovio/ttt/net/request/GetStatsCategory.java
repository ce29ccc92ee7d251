/*
 * Fetches category statistics with a GET on the base URL plus "/stats/category". It sends no
 * parameters and has no fields to set.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.Map;

public class GetStatsCategory extends BaseRequest {

    @Override
    public String getUrl() {
        return super.getUrl()+"/stats/category";
    }
    
    @Override
    public int getMethod() {
        return Request.Method.GET;
    }

    @Override
    public Map<String, Object> getParams() {
        return null;
    }

}
