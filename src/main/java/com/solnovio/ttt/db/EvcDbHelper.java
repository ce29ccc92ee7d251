/*
 * Manages a per-user SQLite database through ORMLite. The file is named after the current user id
 * and holds Notification and Cache tables. getInstance keeps one helper and replaces it, closing
 * the old one, whenever the computed name stops matching the open database. That way callers get
 * the current user's file. onCreate builds both tables, while onUpgrade and clearData drop them
 * and rebuild, discarding stored rows.
 */
package com.solnovio.ttt.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.solnovio.ttt.SolnoVioApplication;
import com.solnovio.ttt.model.Cache;
import com.solnovio.ttt.model.Notification;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.Log;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class EvcDbHelper extends OrmLiteSqliteOpenHelper {
    private static EvcDbHelper _instance;
    // reopens the helper when the current user's database differs
    public static EvcDbHelper getInstance() {
        // Compares the open file's name with the name for the current user. For example, if userId
        // changes from 12 to 34, "12.db" differs from "34.db", so the old helper is closed and a
        // new one is opened.
        if(_instance == null || !_instance.getDatabaseName().equals(getDBName())) {
            if(_instance != null)
                _instance.close();
            _instance = new EvcDbHelper(SolnoVioApplication.getInstance());
        }
        return _instance;
    }

    public static String getDBName() {
        // The name follows AccountService's userId, so it changes as soon as that field does.
        return AccountService.getInstance().userId + ".db";
    }

    public static final byte[] WRITE_LOACK = new byte[0];
    public static final String TAG = "EvcDbHelper";

    protected static final int DATABASE_VERSION = 1;

    public EvcDbHelper(Context context) {
        super(context, getDBName(), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource cs) {
        Log.i(TAG, "evc db onCreate");
        try {
            // Both tables share one try block, so if creating Notification throws, Cache is not
            // created.
            TableUtils.createTable(cs, Notification.class);
            TableUtils.createTable(cs, Cache.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource cs, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(cs, Notification.class, true);
            TableUtils.dropTable(cs, Cache.class, true);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        onCreate(sqLiteDatabase, cs);
    }


    public void clearData() {
        try {
            // The true argument ignores errors when a table is missing. As in onCreate, a failure
            // on the first drop skips the second.
            TableUtils.dropTable(connectionSource, Notification.class, true);
            TableUtils.dropTable(connectionSource, Cache.class, true);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Called directly because the framework runs onCreate only for a new database file.
        onCreate(getWritableDatabase(), connectionSource);
    }

    /**
     * Returns null when DAO creation fails. The id type is fixed to Long.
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
