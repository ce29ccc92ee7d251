package com.solnovio.ttt.utils;

/**
 * Image style suffixes of the media server: "url@!style". Only http(s) URLs get a suffix;
 * drawable://, file:// and empty values pass through unchanged.
 */
public class MediaUtils {

    /** small logo / avatar */
    public static String logos(String url) {
        return style(url, "logos");
    }

    /** medium logo */
    public static String logom(String url) {
        return style(url, "logom");
    }

    /** medium picture */
    public static String picm(String url) {
        return style(url, "picm");
    }

    /** big picture */
    public static String picb(String url) {
        return style(url, "picb");
    }

    private static String style(String url, String style) {
        if (url == null || url.length() == 0) return url;
        if (!(url.startsWith("http://") || url.startsWith("https://"))) return url;
        if (url.contains("@!")) return url;

        int queryIndex = url.indexOf('?');
        if (queryIndex >= 0) {
            return url.substring(0, queryIndex) + "@!" + style + url.substring(queryIndex);
        }
        return url + "@!" + style;
    }
}
