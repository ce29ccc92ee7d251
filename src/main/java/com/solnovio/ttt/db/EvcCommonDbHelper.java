/*
 * Manages a shared SQLite database, common.db, through ORMLite. It holds EvcConfig key/value rows
 * and does not depend on which user is logged in. When the database is first created, it builds
 * the table and copies every entry from the ttt_config SharedPreferences into it as string rows,
 * then clears those preferences. Upgrades and clearData drop the table and run onCreate again,
 * which repeats the copy step on whatever preferences remain.
 */
package com.solnovio.ttt.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.solnovio.ttt.model.EvcConfig;
import com.solnovio.ttt.utils.Log;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Map;

public class EvcCommonDbHelper extends OrmLiteSqliteOpenHelper {

    public static String getDBName() {return "common.db";}

    public static final String TAG = "EvcCommonHelper";

    protected static final int DATABASE_VERSION = 1;

    /**
     * Kept so onCreate can reach the old SharedPreferences.
     */
    private Context mContext;

    public EvcCommonDbHelper(Context context) {
        super(context, getDBName(), null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource cs) {
        Log.i(TAG, "evc db onCreate");
        try {
            TableUtils.createTable(cs, EvcConfig.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        //move old SharedPreferences settings into EvcConfig
        SharedPreferences sharedata = mContext.getSharedPreferences("ttt_config", 0);
        // getAll returns every stored key. Each value of any type is stored with String.valueOf,
        // so a boolean true becomes "true".
        Map<String, ?> oldSettings = sharedata.getAll();

        if(oldSettings != null && oldSettings.size() > 0) {
            try {
                Dao<EvcConfig, String > daoConfig = DaoManager.createDao(cs, EvcConfig.class);
                for(String item : oldSettings.keySet()) {
                    EvcConfig config = new EvcConfig(item, String.valueOf(oldSettings.get(item)));
                    daoConfig.create(config);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Clearing after the copy means a later onCreate, from onUpgrade or clearData, finds
            // nothing left to migrate.
            sharedata.edit().clear().apply();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource cs, int oldVersion, int newVersion) {
        try {
            // The true argument ignores errors when the table does not exist.
            TableUtils.dropTable(cs, EvcConfig.class, true);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        onCreate(sqLiteDatabase, cs);
    }


    public void clearData() {
        try {
            TableUtils.dropTable(connectionSource, EvcConfig.class, true);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // onCreate is called directly because the framework only calls it for a database file that
        // does not exist yet.
        onCreate(getWritableDatabase(), connectionSource);
    }

    /**
     * Returns null if the DAO cannot be created, so callers must check. The id type is fixed to
     * Long.
     */
    public <T> Dao<T, Long> createDao(Class<T> clazz) {
        Dao<T, Long> dao = null;
        try {
            dao = DaoManager.createDao(getConnectionSource(), clazz);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }

}
