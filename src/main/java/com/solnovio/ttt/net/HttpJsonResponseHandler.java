package com.solnovio.ttt.net;

import com.solnovio.ttt.utils.GSONUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;

/**
 * The non-UI counterpart of UiSafeHttpJsonResponseHandler: callbacks run on whatever thread triggers
 * them, and the body arrives parsed as JSON.
 */
public abstract class HttpJsonResponseHandler extends HttpResponseHandler {

    public HttpJsonResponseHandler() {
    }

    public HttpJsonResponseHandler(IHttpResponseHandler child) {
        super(child);
    }

    /**
     * Return true to consume the result; false lets trigSuccess forward the raw body to the child.
     */
    public abstract boolean onSuccessJson(JsonElement json);

    @Override
    public boolean onSuccess(byte[] resBody) {
        try {
            // Always decoded as UTF-8, like UiSafeHttpJsonResponseHandler.
            String jsonString = new String(resBody, "UTF-8");
            JsonElement json = GSONUtil.getGsonParser().parse(jsonString);
            return onSuccessJson(json);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            onFailure(-1, "数据无法解析");
        } catch (JsonParseException e) {
            e.printStackTrace();
            onFailure(-1, "数据无法解析");
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            onFailure(-1, "数据无法解析,请重试");
        }
        return false;
    }
}
