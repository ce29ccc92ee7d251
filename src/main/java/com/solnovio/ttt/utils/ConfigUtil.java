package com.solnovio.ttt.utils;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.solnovio.ttt.db.EvcCommonDbHelper;
import com.solnovio.ttt.model.EvcConfig;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * App config and state, kept as strings. init loads the shipped settings file
 * (assets/config.properties: server addresses, debug flag...) and then the rows saved in
 * common.db, which override them. setConfig with persist=true writes through to common.db;
 * persist=false keeps the value in memory for this process only.
 */
public class ConfigUtil {
    public static final String TAG = "ConfigUtil";

    /** Settings file shipped in the assets folder. */
    public static final String CONFIG_FILE = "config.properties";

    private static final Map<String, String> values = new ConcurrentHashMap<String, String>();
    private static final Map<String, String> envValues = new HashMap<String, String>();

    private static Context appContext;
    private static EvcCommonDbHelper dbHelper;
    private static Dao<EvcConfig, String> configDao;
    private static boolean isInit = false;

    /**
     * Loads the settings file, then the saved rows. Calling it again with the same application
     * does nothing.
     */
    public static synchronized void init(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (isInit && app == appContext) {
            return;
        }
        appContext = app;
        values.clear();
        envValues.clear();

        Properties props = new Properties();
        InputStream is = null;
        try {
            is = app.getAssets().open(CONFIG_FILE);
            props.load(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        for (String key : props.stringPropertyNames()) {
            envValues.put(key, props.getProperty(key).trim());
        }
        values.putAll(envValues);

        try {
            dbHelper = new EvcCommonDbHelper(app);
            configDao = DaoManager.createDao(dbHelper.getConnectionSource(), EvcConfig.class);
            List<EvcConfig> saved = configDao.queryForAll();
            for (EvcConfig config : saved) {
                if (config.key != null && config.value != null) {
                    values.put(config.key, config.value);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        isInit = true;
    }

    public static boolean isInit() {
        return isInit;
    }

    public static String getStringConfig(String key, String def) {
        String value = values.get(key);
        return value == null ? def : value;
    }

    public static int getIntConfig(String key, int def) {
        String value = values.get(key);
        if (value == null) return def;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long getLongConfig(String key, long def) {
        String value = values.get(key);
        if (value == null) return def;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean getBooleanConfig(String key, boolean def) {
        String value = values.get(key);
        if (value == null) return def;
        return Boolean.parseBoolean(value.trim());
    }

    /**
     * Stores String.valueOf(value). persist=true also saves it in common.db so that it survives a
     * restart. A null value removes the key.
     */
    public static synchronized void setConfig(String key, Object value, boolean persist) {
        if (value == null) {
            removeConfig(key);
            return;
        }
        String strValue = String.valueOf(value);
        values.put(key, strValue);
        if (persist && configDao != null) {
            try {
                configDao.createOrUpdate(new EvcConfig(key, strValue));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the key from memory and from common.db. A key of the settings file falls back to
     * its shipped value.
     */
    public static synchronized void removeConfig(String key) {
        values.remove(key);
        String envValue = envValues.get(key);
        if (envValue != null) {
            values.put(key, envValue);
        }
        if (configDao != null) {
            try {
                configDao.deleteById(key);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops every saved row and every value in memory, then puts back the values of the settings
     * file, so the server and IM settings stay in place.
     */
    public static synchronized void clearSavedConfig(Context ctx) {
        if (!isInit) {
            init(ctx);
        }
        if (dbHelper != null) {
            dbHelper.clearData();
        }
        values.clear();
        values.putAll(envValues);
        Log.i(TAG, "saved config cleared");
    }
}
