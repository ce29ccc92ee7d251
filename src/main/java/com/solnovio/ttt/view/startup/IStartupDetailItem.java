/*
 * Defines a contract for startup detail rows: each row binds a Startup and reports an integer view
 * type, such as one of the constants declared here.
 */
package com.solnovio.ttt.view.startup;

import com.solnovio.ttt.model.Startup;

public interface IStartupDetailItem {
    /**
     * Interface fields are implicitly public static final.
     */
    public int TYPE_ITEM_DETAIL = 1;
    public int TYPE_SECIONT_HEADER = 2;
    public int TYPE_ACTION = 3;

    public void setStartup(Startup startup);
    public int getViewType();
}
