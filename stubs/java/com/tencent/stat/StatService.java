// Stand-in for the Tencent MTA analytics SDK: accepts and drops events.
package com.tencent.stat;

import android.content.Context;

import java.util.Properties;

/**
 * Event tracking of the analytics SDK. There is no analytics server, so every event and error
 * report is accepted and dropped.
 */
public class StatService {

    public static void trackCustomEvent(Context ctx, String event, String... args) {
    }

    public static void trackCustomKVEvent(Context ctx, String event, Properties properties) {
    }

    public static void trackCustomBeginKVEvent(Context ctx, String event, Properties properties) {
    }

    public static void trackCustomEndKVEvent(Context ctx, String event, Properties properties) {
    }

    public static void reportError(Context ctx, String error) {
    }
}
