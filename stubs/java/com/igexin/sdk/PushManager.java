// Stand-in for the GeTui push SDK: hands the app a client id through its push receiver.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.UUID;

/**
 * Entry point of the push SDK. There is no push server here: initialize does what the push
 * service does once it is registered, it broadcasts the install's client id to the app. The
 * broadcast goes to the app's own package with the action "com.igexin.sdk.action." followed by
 * the PUSH_APPID meta-data of the manifest's application element; the app's receiver must be
 * declared with that action.
 */
public class PushManager {
    private static final String TAG = "PushManager";

    private static final String ACTION_PREFIX = "com.igexin.sdk.action.";
    private static final String META_APPID = "PUSH_APPID";
    private static final String PREFS = "igexin_stub";
    private static final String PREF_CLIENTID = "clientid";

    private static PushManager instance;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    private PushManager() {
    }

    /**
     * Starts the push service for the app and delivers the client id (GET_CLIENTID) to it. The
     * client id is made once and kept, so it stays the same for this install.
     */
    public boolean initialize(Context context) {
        Context app = context.getApplicationContext();

        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String clientId = prefs.getString(PREF_CLIENTID, null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(PREF_CLIENTID, clientId).commit();
        }

        String appId = null;
        try {
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(
                    app.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                appId = info.metaData.getString(META_APPID);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no package info for " + app.getPackageName());
        }
        if (appId == null) {
            Log.e(TAG, "no " + META_APPID + " meta-data in the manifest, push service not started");
            return false;
        }

        Intent intent = new Intent(ACTION_PREFIX + appId);
        intent.setPackage(app.getPackageName());
        intent.putExtra(PushConsts.CMD_ACTION, PushConsts.GET_CLIENTID);
        intent.putExtra("clientid", clientId);
        app.sendBroadcast(intent);
        return true;
    }

    /**
     * Reports that the app handled a pass-through message. Nothing is sent; a report is accepted
     * when it names the message.
     */
    public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
        return taskid != null && messageid != null;
    }
}
