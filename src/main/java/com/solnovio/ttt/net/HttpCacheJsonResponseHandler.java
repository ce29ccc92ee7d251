package com.solnovio.ttt.net;

import com.solnovio.ttt.service.CacheService;
import com.solnovio.ttt.utils.GSONUtil;
import com.google.gson.JsonElement;

/**
 * Non-UI JSON handler with a response cache. onStart hands the cached body (if any) to
 * onSuccessJson(json, true); the network body is stored under the cache key and then handed to
 * onSuccessJson(json, false). Only the network body is forwarded to the child.
 */
public abstract class HttpCacheJsonResponseHandler extends HttpJsonResponseHandler {

    private String cacheKey;

    public HttpCacheJsonResponseHandler(IHttpResponseHandler child, String cacheKey) {
        super(child);
        this.cacheKey = cacheKey;
    }

    /**
     * fromCache tells a cached body from the network's. Returning true for a cached body ends the
     * request; returning false for a network body forwards it to the child.
     */
    public abstract boolean onSuccessJson(JsonElement json, boolean fromCache);

    @Override
    public boolean onStart() {
        boolean ret = super.onStart();
        if (cacheKey != null) {
            String value = CacheService.getInstance().getCache(getContext(), cacheKey);
            if (value != null && value.length() > 0) {
                JsonElement json = GSONUtil.getGsonParser().parse(value);
                if (onSuccessJson(json, true)) {
                    cancelTask();
                }
            }
        }
        return ret;
    }

    @Override
    public boolean onSuccessJson(JsonElement json) {
        // Stored before the subclass runs, so whatever it reloads from the cache is already new.
        if (cacheKey != null) {
            CacheService.getInstance().putCache(getContext(), cacheKey, json.toString());
        }
        return onSuccessJson(json, false);
    }
}
