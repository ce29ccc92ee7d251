/*
 * A Volley listener that turns a JSON object reply into a Response holding a count and a list of
 * ContactModel, then hands it to the subclass through onRes.
 */
package com.solnovio.ttt.net.response;

import com.solnovio.ttt.im.model.ContactModel;
import com.solnovio.ttt.utils.GSONUtil;

import java.util.List;

import org.json.JSONObject;

public abstract class ListRosterResponse implements com.android.volley.Response.Listener<JSONObject> {
    public abstract void onRes(Response res) ;

    @Override
    public void onResponse(org.json.JSONObject o) {
        // The JSONObject is turned back into a string so Gson can map it onto Response by field
        // name. The reply's keys must match count and data, or those fields stay at their
        // defaults.
        Response res = GSONUtil.getGsonInstence().fromJson(o.toString(), Response.class) ;
        onRes(res) ;
    }

    public static class Response {
        public int count;
        public List<ContactModel> data;
    }
}
