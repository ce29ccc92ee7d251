// Stand-in for the Tencent MTA analytics SDK: accepts and drops events.
package com.tencent.stat;

/**
 * Settings of the analytics SDK. Every setting is accepted and has no effect, because the
 * stand-in never sends anything.
 */
public class StatConfig {

    public static void setStatSendStrategy(StatReportStrategy strategy) {
    }

    public static void setDebugEnable(boolean enable) {
    }

    public static void setEnableStatService(boolean enable) {
    }

    public static void setEnableSmartReporting(boolean enable) {
    }

    public static void setAutoExceptionCaught(boolean enable) {
    }
}
