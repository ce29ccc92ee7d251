/*
 * ORMLite-mapped notification row that keeps its nested Startup, User and label and value list as
 * JSON string columns. Only the annotated fields are persisted, so startup, user and props live
 * only in memory. beforeSave copies those objects into the JSON columns and the id columns, and
 * afterQuery rebuilds them from those columns. Callers must run beforeSave before persisting and
 * afterQuery after loading, or the two sides drift apart.
 */
package com.solnovio.ttt.model;

import android.text.TextUtils;

import com.solnovio.ttt.utils.GSONUtil;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "notification")
public class Notification {

    @DatabaseField(id = true)
    public Long id;
   
    @DatabaseField
    public Const.NotifyType type;

    @DatabaseField
    public String title;

    @DatabaseField
    public String message;

    @DatabaseField
    public String result;

    @DatabaseField
    public Boolean read;

    @DatabaseField
    public String jsonStartup;

    @DatabaseField
    public String jsonUser;

    /**
     * In-memory form of jsonProps; without an annotation it is never written to the table
     * directly.
     */
    public List<KeyValuePair> props;

    @DatabaseField
    public String jsonProps;

    @DatabaseField
    public Long startupId;

    @DatabaseField
    public Long userId;

    @DatabaseField
    public Long time;

    @DatabaseField
    public String relId;

    public Startup startup;
    public User user;

    // support de/serialize to json
    public Notification() {
    }

    /**
     * The column default makes rows stored without a value read as not hidden.
     */
    @DatabaseField(defaultValue = "false")
    public boolean hidden;

    public void beforeSave() {
        // A null startup leaves jsonStartup and startupId as they were, so older values survive a
        // save.
        if (startup != null) {
            jsonStartup = GSONUtil.getGsonInstence().toJson(startup);
            startupId = startup.id;
        }

        if (user != null) {
            jsonUser = GSONUtil.getGsonInstence().toJson(user);
            userId = user.id;
        }

        // A null or empty list leaves jsonProps unchanged rather than writing an empty JSON array.
        if (props != null && props.size() > 0) {
            jsonProps = GSONUtil.getGsonInstence().toJson(props);
        }
    }

    public void afterQuery() {
        // isEmpty is true for both null and the empty string, so either one skips parsing and
        // keeps the current startup.
        if (!TextUtils.isEmpty(jsonStartup)) {
            startup = GSONUtil.getGsonInstence().fromJson(jsonStartup, Startup.class);
        }

        if (!TextUtils.isEmpty(jsonUser)) {
            user = GSONUtil.getGsonInstence().fromJson(jsonUser, User.class);
        }

        if (!TextUtils.isEmpty(jsonProps)) {
            // The anonymous TypeToken keeps the generic element type, so Gson builds KeyValuePair
            // items rather than untyped maps.
            props = GSONUtil.getGsonInstence().fromJson(jsonProps,
                    new TypeToken<List<KeyValuePair>>() {
                    }.getType());
        }

    }

    public static class KeyValuePair {
        public String label;
        public String value;
    }

}
