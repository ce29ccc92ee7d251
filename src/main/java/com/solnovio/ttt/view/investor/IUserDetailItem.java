/*
 * A contract for rows on a user detail page: each row reports a view type constant for the list
 * adapter and is bound to a User through setUser.
 */
package com.solnovio.ttt.view.investor;

import com.solnovio.ttt.model.User;

public interface IUserDetailItem {

    public static final int TYPE_ITEM_DETAIL = 1;
    public static final int TYPE_SECIONT_HEADER = 2;
    public static final int TYPE_ACTION = 3;

    /**
     * @return
     * TYPE_ITEM_DETAIL 代表普通item
     * TYPE_SECIONT_HEADER 代表section
     */
    int getViewType();

    void setUser(User u);
}
