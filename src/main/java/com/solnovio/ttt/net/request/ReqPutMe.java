/*
 * Builds a PUT request to the base URL plus /me that carries the user's profile, investment and
 * identity card fields in one parameter map. The caller sets whichever public fields it needs, and
 * the three overrides supply the URL, the verb and the body map.
 */
package com.solnovio.ttt.net.request;

import com.android.volley.Request;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.net.BaseRequest;

import java.util.HashMap;
import java.util.Map;

public class ReqPutMe extends BaseRequest {
    public String name ;
    /**
     * The enum value itself goes into the map, not a string, so how it is encoded is left to
     * whatever serializes the map.
     */
    public Const.Gender gender ;
    public String photo ;
    public String cover ;
    public String description ;
    public String intro ;
    /**
     * This field and the other numeric fields are boxed types, so an unset one stays null instead
     * of becoming 0 in the map.
     */
    public Integer residence ;
    public String address ;
    public String homePage ;
    public String linkedin ;
    public String weibo ;
    public String wechat ;

    public String concept ;
    public Integer minInvestAmount ;
    public Integer maxInvetAmount ;
    public Integer dealsYr ;
    public String achievement ;
    public Float minCommission ;
    public Float maxCommission ;
    public Long minBackAmount ;
    public String backClause ;

    public String idCardNo;
    public String idCardPic;
    public String nameCardPic;

    @Override
    public String getUrl() {
        return super.getUrl() + "/me" ;
    }

    @Override
    public int getMethod() {
        return Request.Method.PUT;
    }

    @Override
    public Map<String, Object> getParams() {
        // Each call puts every field under a key spelled like the field, 24 keys in all. Fields
        // left null are still kept, because HashMap stores null values, so the key set never
        // changes with what the caller filled in.
        Map<String, Object> params = new HashMap<>();

        params.put("name", name);
        params.put("gender", gender);
        params.put("photo", photo);
        params.put("cover", cover);
        params.put("description", description);
        params.put("intro", intro) ;
        params.put("residence", residence);
        params.put("address", address) ;
        params.put("homePage", homePage) ;
        params.put("linkedin", linkedin) ;
        params.put("weibo", weibo);
        params.put("wechat", wechat);

        params.put("concept", concept);
        params.put("minInvestAmount", minInvestAmount) ;
        params.put("maxInvetAmount", maxInvetAmount);
        params.put("dealsYr", dealsYr);
        params.put("achievement", achievement) ;
        params.put("minCommission", minCommission) ;
        params.put("maxCommission", maxCommission);
        params.put("minBackAmount", minBackAmount) ;
        params.put("backClause", backClause);

        params.put("idCardNo", idCardNo) ;
        params.put("idCardPic", idCardPic) ;
        params.put("nameCardPic", nameCardPic) ;

        return params;
    }
}
