/*
 * Stores string values by string key in a database table through ORMLite. Each call creates a Dao
 * for Cache from EvcDbHelper's connection source, then reads a row by id, tests whether it exists,
 * or creates or updates it. SQL errors are printed and turned into null or false results. Writes
 * hold EvcDbHelper.WRITE_LOACK, and reads take no lock.
 */
package com.solnovio.ttt.service;

import android.content.Context;

import com.solnovio.ttt.db.EvcDbHelper;
import com.solnovio.ttt.model.Cache;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.sql.SQLException;

/**
 * 数据库缓存存取相关
 * @Description:缓存相关存取
 */
public class CacheService {
    //缓存的key
    public static final String ME = "me";
    public static final String ME_PREFER = "/me/prefer";
    //实例
    public static CacheService instance;
    /**
     * Lazily creates the one shared instance; the class keeps no state of its own beyond it.
     */
    public static CacheService getInstance() {
        if(instance == null)
            instance = new CacheService();
        return instance;
    }

    /**
     * 获取缓存内容
     * @param ctx   上下文
     * @param key   key
     * @return value
     */
    public String getCache(Context ctx, String key){
        // Returns null both for a missing key and for an SQL error, so callers cannot tell the two
        // apart.
        try {
            EvcDbHelper evcDbHelper = EvcDbHelper.getInstance();
            Dao<Cache, String> cacheDao = DaoManager.createDao(evcDbHelper.getConnectionSource(), Cache.class);

            Cache cache = cacheDao.queryForId(key);
            if(null != cache){
                return cache.value;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 是否已经有这个cache
     * @param ctx    上下文
     * @param key    key
     * @return    是否存在
     */
    public boolean hasCache(Context ctx, String key) {
        // Reports false when the lookup throws, the same as for an absent key.
        boolean isExist = false;
        try {
            EvcDbHelper evcDbHelper = EvcDbHelper.getInstance();
            Dao<Cache, String> cacheDao = DaoManager.createDao(evcDbHelper.getConnectionSource(), Cache.class);
            isExist = cacheDao.idExists(key);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return isExist;
    }

    /**
     * 存储缓存，或者保存版本
     * @param ctx            上下文
     * @param key            key
     * @param value          value
     * @return               是否成功
     */
    public boolean putCache(Context ctx, String key, String value) {
        // A null or empty key returns false without touching the database; createOrUpdate replaces
        // the value stored under an existing key.
        if(null != key && key.length() != 0 ) {
            Cache cache = new Cache(key, value);
            try {
                EvcDbHelper evcDbHelper = EvcDbHelper.getInstance();
                Dao<Cache, String> cacheDao = DaoManager.createDao(evcDbHelper.getConnectionSource(), Cache.class);
                synchronized(EvcDbHelper.WRITE_LOACK) {
                    cacheDao.createOrUpdate(cache);
                }
                return true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
