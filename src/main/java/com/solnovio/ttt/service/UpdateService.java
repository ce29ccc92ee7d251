package com.solnovio.ttt.service;

import android.app.AlertDialog;
import android.content.Context;

import com.solnovio.ttt.SolnoVioApplication;
import com.solnovio.ttt.model.UpdateInfo;
import com.solnovio.ttt.net.HttpJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpResponseHandler;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.view.dialog.DialogConfirm;
import com.solnovio.ttt.view.dialog.DialogUpdate;
import com.google.gson.JsonElement;

/**
 * App upgrades: reads the latest version info (UpdateInfo) from the server, remembers it while it
 * is newer than the installed version (the "new" badges), and offers the download.
 */
public class UpdateService {
    /** GET: the latest version, UpdateInfo{ver,title,url,desc,force,date}. */
    public static final String UPDATE_INFO_URL = "/update";

    private static UpdateService instance;

    private UpdateInfo updateInfo;

    public static UpdateService getInstance() {
        if (instance == null) {
            instance = new UpdateService();
        }
        return instance;
    }

    /** The last loaded version info if it is newer than the installed app, otherwise null. */
    public UpdateInfo getUpdaeInfo() {
        return updateInfo;
    }

    /**
     * Loads the version info; keeps it when newer, then passes the response on to the handler.
     */
    public void loadUpgradeInfo(Context ctx, UiSafeHttpResponseHandler handler) {
        NetworkManager.startQuery(new GetRequest(UPDATE_INFO_URL, null), new HttpJsonResponseHandler(handler) {
            @Override
            public boolean onSuccessJson(JsonElement json) {
                UpdateInfo info = GSONUtil.getGsonInstence().fromJson(json, UpdateInfo.class);
                updateInfo = info != null && isNewer(info.ver, SolnoVioApplication.getVersionName()) ? info : null;
                return false;
            }
        });
    }

    /**
     * Returns false when info is not newer than the installed version. Otherwise shows the
     * upgrade dialog (only "update" when info.force) and returns true.
     */
    public boolean checkUpgrade(final Context ctx, final UpdateInfo info) {
        if (info == null || !isNewer(info.ver, SolnoVioApplication.getVersionName())) {
            updateInfo = null;
            return false;
        }
        updateInfo = info;
        String title = info.title != null ? info.title : "发现新版本 " + info.ver;
        new DialogConfirm(ctx).show(title, info.desc, "立即更新", new DialogConfirm.OnClickListener() {
            @Override
            public boolean onClick(AlertDialog dialog) {
                new DialogUpdate(ctx).startUpdate(info.url, !info.force);
                return false;
            }
        }, info.force ? null : "以后再说", null, !info.force);
        return true;
    }

    /**
     * Compares dotted versions part by part as numbers ("1.10" > "1.9"); a missing part counts as
     * 0, the non-digits of a part are ignored.
     */
    public static boolean isNewer(String ver, String current) {
        if (ver == null) {
            return false;
        }
        String[] newParts = ver.trim().split("\\.");
        String[] currentParts = current == null ? new String[0] : current.trim().split("\\.");
        for (int i = 0; i < Math.max(newParts.length, currentParts.length); i++) {
            long newPart = i < newParts.length ? number(newParts[i]) : 0;
            long currentPart = i < currentParts.length ? number(currentParts[i]) : 0;
            if (newPart != currentPart) {
                return newPart > currentPart;
            }
        }
        return false;
    }

    private static long number(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
