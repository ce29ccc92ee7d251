/*
 * A GET for one investor list named by listId in the path. Its parameters are categories, fund
 * stages, locations, level, geo, page and connected, and getCacheKey derives a storage key from
 * the URL and most of those filters.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.net.BaseRequest;
import com.solnovio.ttt.utils.RequestUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReqGetInvestorList extends BaseRequest {

    public List<Long> cates;//优先行业
    public List<Const.FundStage> fundStages;//融资阶段
    public String geo;//地理位置
    public int level;
    public List<Long> locations;

    public Const.Investors listId;
    public int page;
    /**
     * connected starts at 0 and is always sent.
     */
    public int connected = 0;

    @Override
    public int getMethod() {
        return Request.Method.GET;
    }

    @Override
    public String getUrl() {
        // listId is concatenated through its string form, and a null listId yields "null" in the
        // path.
        return super.getUrl() + "/investors_list/" + listId;
    }

    public String getCacheKey() {
        // The key joins the URL, cates, fundStages, locations, page and connected with ":". level
        // and geo are not part of it, so requests that differ only in those share one key.
        return this.getUrl() + ":"
                + RequestUtils.getArrayCacheKey(cates) + ":"
                + RequestUtils.getArrayCacheKey(fundStages) + ":"
                + RequestUtils.getArrayCacheKey(locations) + ":"
                + String.valueOf(page)+":"+String.valueOf(connected)
                ;
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("cates", cates);
        params.put("fundStages", fundStages);
        params.put("locations", locations);
        params.put("level", level);
        params.put("geo", geo);
        params.put("page", page);
        params.put("connected", connected);
        return params;

    }

}
