package com.solnovio.ttt.net;

import android.content.Context;

import com.solnovio.ttt.db.EvcDbHelper;
import com.solnovio.ttt.model.Cache;
import com.solnovio.ttt.service.CacheService;
import com.solnovio.ttt.utils.GSONUtil;
import com.google.gson.JsonElement;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;

/**
 * UI-thread JSON handler with a response cache. onStart delivers the cached body first through
 * onSuccessJson(json, true); if that returns true the cached answer is enough and the request is
 * canceled before it is sent. Otherwise the network body is stored under the cache key and
 * delivered through onSuccessJson(json, false). enableCache false skips both reading and writing.
 */
public abstract class CacheJsonResponseHandler extends UiSafeHttpJsonResponseHandler {

    public boolean enableCache = true;

    private String cacheKey;
    /**
     * Lifetime of a stored body in ms; 0 means the entry does not expire.
     */
    private long cacheLife;
    private boolean hasCacheValue = false;

    public CacheJsonResponseHandler(Context context, String cacheKey) {
        super(context);
        this.cacheKey = cacheKey;
    }

    public CacheJsonResponseHandler(Context context, UiSafeHttpResponseHandler childHandler, String cacheKey) {
        super(context, childHandler);
        this.cacheKey = cacheKey;
    }

    public CacheJsonResponseHandler(Context context, UiSafeHttpResponseHandler childHandler, String cacheKey, long cacheLife) {
        super(context, childHandler);
        this.cacheKey = cacheKey;
        this.cacheLife = cacheLife;
    }

    /**
     * fromCache tells a cached body from the network's. Returning true for a cached body ends the
     * request; returning false for a network body forwards it to the child.
     */
    public abstract boolean onSuccessJson(JsonElement json, boolean fromCache);

    /**
     * True once onStart has delivered a cached body.
     */
    public boolean hasCacheValue() {
        return hasCacheValue;
    }

    @Override
    public boolean onStart() {
        boolean ret = super.onStart();
        if (enableCache && cacheKey != null) {
            String value = readCache();
            if (value != null && value.length() > 0) {
                hasCacheValue = true;
                JsonElement json = GSONUtil.getGsonParser().parse(value);
                if (onSuccessJson(json, true)) {
                    // NetworkManager checks isCanceled right after onStart, so nothing is sent.
                    cancelTask();
                }
            }
        }
        return ret;
    }

    @Override
    public boolean onSuccessJson(JsonElement json) {
        if (enableCache && cacheKey != null) {
            writeCache(json.toString());
        }
        return onSuccessJson(json, false);
    }

    /**
     * Without a lifetime the plain CacheService entry is used. With one, only an entry stored with an
     * expiry that has not passed yet counts; an entry written without a lifetime (expiredAt 0) is
     * treated as stale.
     */
    private String readCache() {
        if (cacheLife <= 0) {
            return CacheService.getInstance().getCache(context, cacheKey);
        }
        try {
            Dao<Cache, String> cacheDao = DaoManager.createDao(EvcDbHelper.getInstance().getConnectionSource(), Cache.class);
            Cache cache = cacheDao.queryForId(cacheKey);
            if (cache != null && cache.expiredAt > System.currentTimeMillis()) {
                return cache.value;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void writeCache(String value) {
        if (cacheLife <= 0) {
            CacheService.getInstance().putCache(context, cacheKey, value);
            return;
        }
        try {
            Dao<Cache, String> cacheDao = DaoManager.createDao(EvcDbHelper.getInstance().getConnectionSource(), Cache.class);
            synchronized (EvcDbHelper.WRITE_LOACK) {
                cacheDao.createOrUpdate(new Cache(cacheKey, value, System.currentTimeMillis() + cacheLife));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
