package com.solnovio.ttt.utils;

/**
 * Thin wrapper over android.util.Log. Debug and info lines are written only when the config value
 * "debug" is true; warnings and errors are always written.
 */
public class Log {

    private static boolean isDebug() {
        return ConfigUtil.getBooleanConfig("debug", false);
    }

    public static void d(String tag, String msg) {
        if (isDebug()) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isDebug()) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
