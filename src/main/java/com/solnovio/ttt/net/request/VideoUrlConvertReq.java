/*
 * Posts a video URL with an autoplay flag and an optional size to /videos/convert/mobile.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.Map;

public class VideoUrlConvertReq extends BaseRequest {
    public String url;
    /**
     * autoplay is primitive and defaults to false, while width and height are boxed and stay null
     * unless set.
     */
    public boolean autoplay ;
    public Integer width ;
    public Integer height ;

    @Override
    public String getUrl() {
        return super.getUrl() + "/videos/convert/mobile"; }

    @Override
    public int getMethod() {
        return Request.Method.POST;
    }

    @Override
    public Map<String, Object> getParams() {
        // All four keys are always present, and width and height may be null values.
        Map<String, Object> params = new HashMap<>();

        params.put("url", url);
        params.put("autoplay", autoplay ) ;
        params.put("width", width ) ;
        params.put("height", height ) ;

        return params;
    }
}
