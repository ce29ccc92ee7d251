/*
 * Fetches the specials and colleges lists as a static resource from the fixed path
 * /api/data/specials, with no parameters.
 */
package com.solnovio.ttt.net.request;

import java.util.List;
import java.util.Map;

/**
 *  学校和专业列表数据的获取
 */
public class ReqGetDataSpecials extends GetStaticResourceRequest {

    public ReqGetDataSpecials() {
        this("/api/data/specials", null);
    }

    private ReqGetDataSpecials(String url, Map<String, Object> params) {
        super(url, params);
    }
    
    /**
     * Shape of the response: two lists of the same item type, each item carrying an id, name and
     * logo.
     */
    public static class ResponseSpecials {
        public List<SpecialItem> specials;
        public List<SpecialItem> colleges;
    }
    
    public static class SpecialItem {
        public long id;
        public String name;
        public String logo;
    }

}
