/*
 * ORMLite-mapped row of the cache table that holds a string value under a string key, with an
 * expiry time stamp.
 */
package com.solnovio.ttt.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "cache")
public class Cache {
    /**
     * key is the table's primary key, so each key maps to at most one row.
     */
    @DatabaseField(id = true)
    public String key;
    @DatabaseField
    public String  value;

    @DatabaseField
    public long    expiredAt;

    public Cache() {
    }

    public Cache(String key, String value) {
        this.key = key;
        this.value = value;
        // The two-argument form sets expiredAt to zero.
        this.expiredAt = 0;
    }

    public Cache(String key, String value, long expiredAt) {
        this.key = key;
        this.value = value;
        this.expiredAt = expiredAt;
    }
}
