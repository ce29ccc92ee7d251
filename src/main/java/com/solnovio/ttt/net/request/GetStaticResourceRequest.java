/*
 * A GET for static resources whose host comes from the "staticUrl" config value instead of the
 * normal base URL.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;
import com.solnovio.ttt.utils.ConfigUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class GetStaticResourceRequest extends BaseRequest {

    public String url;
    public Map<String, Object> params;

    public GetStaticResourceRequest(String url, Map<String, Object> params) {
        this.url=url;
        this.params=params;
    }

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }

    @Override
    public String getUrl() {
        String s=null;
        String baseUrl=ConfigUtil.getStringConfig("staticUrl", null);
        try {
            URL u=new URL(baseUrl);
            if(u.getPort()>0) {
                s=u.getProtocol()+"://"+u.getHost()+":"+u.getPort()+url;
            } else {
                s=u.getProtocol()+"://"+u.getHost()+url;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            s=super.getUrl()+url;
        }
        return s;
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }
}
