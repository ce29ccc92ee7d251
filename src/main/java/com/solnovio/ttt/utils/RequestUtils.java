package com.solnovio.ttt.utils;

import java.util.List;

public class RequestUtils {

    /**
     * Joins the items with "," for use in a cache key, for example [1, 2] gives "1,2". A null
     * list gives "".
     */
    public static String getArrayCacheKey(List<?> list) {
        if (list == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(String.valueOf(list.get(i)));
        }
        return sb.toString();
    }
}
