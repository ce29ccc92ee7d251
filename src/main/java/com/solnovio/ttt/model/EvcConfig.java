/*
 * ORMLite row of the config table: a string value stored under a string primary key that cannot be
 * null and is indexed.
 */
package com.solnovio.ttt.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "config")
public class EvcConfig {
    @DatabaseField(id = true, canBeNull = false, index = true)
    public String key;
    @DatabaseField
    public String value;

    public EvcConfig() {
    }

    public EvcConfig(String k, String v) {
        this.key = k;
        this.value = v;
    }
}
