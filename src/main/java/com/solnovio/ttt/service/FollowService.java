/*
 * Sends follow, unfollow and following-list requests through NetworkManager, and after a
 * successful follow or unfollow updates the locally held counters and followed-startup ids. follow
 * and deleteFollow share one shape. An optional progress dialog is shown before the request, and a
 * JSON handler wrapping the caller's handler updates the dialog on the result. That handler also
 * adjusts AccountService's me.statistic counts and, for startups, PreferService's id set. Failures
 * only update and dismiss the dialog before deferring to the wrapper's default failure handling.
 * loadUserFollows passes the caller's handler straight through.
 */
package com.solnovio.ttt.service;

import android.content.Context;

import com.solnovio.ttt.R;
import com.solnovio.ttt.model.Const.EntityType;
import com.solnovio.ttt.model.Const.Followable;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.UiSafeHttpResponseHandler;
import com.solnovio.ttt.net.request.ReqDeleteFollows;
import com.solnovio.ttt.net.request.ReqGetFollowings;
import com.solnovio.ttt.net.request.ReqPostFollows;
import com.solnovio.ttt.view.dialog.DialogProcessProgress;
import com.google.gson.JsonElement;
import com.tencent.stat.StatService;

import java.util.Properties;

public class FollowService {
    private static FollowService instance;

    public static FollowService getInstance() {
        if (instance == null) {
            instance = new FollowService();
        }
        return instance;
    }

    /**
     * 关注某个项目/用户
     *
     * @param ctx                   上下文
     * @param entityType            项目/用户
     * @param entityId              实体id
     * @param isShowProgressDialog  是否显示进度条
     */
    public void follow(final Context ctx, final EntityType entityType, final long entityId, final String entityName, final boolean isShowProgressDialog, final UiSafeHttpResponseHandler responseHandler) {
        // The dialog is built only when requested; every later use is guarded by the flag or a
        // null check, so passing false leaves it null and untouched.
        final DialogProcessProgress dialogProcess = isShowProgressDialog ? new DialogProcessProgress(ctx, R.style.dialogWaitting) : null;
        if(isShowProgressDialog) {
            dialogProcess.show();
            dialogProcess.updateInfo("添加关注...");
        }

        ReqPostFollows req = new ReqPostFollows();
        req.entityType = entityType;
        req.entityId = entityId;
        NetworkManager.startQuery(req, new UiSafeHttpJsonResponseHandler(ctx, responseHandler) {
            @Override
            public boolean onSuccessJson(JsonElement resultJson) {
                // The dialog is touched only while it is still on screen; the result text stays
                // for 700 ms before postDelayed dismisses it.
                if (dialogProcess != null && dialogProcess.isShowing()) {
                    dialogProcess.updateInfo(R.drawable.icon_pop_followed, "已关注");
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialogProcess.dismiss();
                        }
                    }, 700);
                }
                // Any exception here, such as a NullPointerException when me or its statistic is
                // not loaded, is printed and swallowed, so the analytics event below still fires.
                try {
                    AccountService accountService = AccountService.getInstance();
                    PreferService preferService = PreferService.getInstance();
                    // following counts all follows while followStartup and followUser split them
                    // by type; following a startup turns following 5 and followStartup 2 into 6
                    // and 3.
                    accountService.me.statistic.following = AccountService.getInstance().me.statistic.following + 1;
                    if (entityType == EntityType.Startup) {
                        accountService.me.statistic.followStartup = AccountService.getInstance().me.statistic.followStartup + 1;
                        // The startup id is also added to the preference set and written out at
                        // once through cacheMyPreferToLocal.
                        preferService.followedStartupsIds.add(entityId);
                        preferService.cacheMyPreferToLocal(ctx);
                    } else if (entityType == EntityType.User) {
                        accountService.me.statistic.followUser = AccountService.getInstance().me.statistic.followUser + 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The analytics event is chosen by entity type and its value joins id and name, so
                // id 42 with name Alpha gives 42-Alpha; other entity types send no event.
                if(entityType == EntityType.Startup) {
                    Properties prop = new Properties();
                    String info = entityId + "-" + entityName;
                    prop.put("startup_info", info);
                    StatService.trackCustomKVEvent(ctx, "follow_startup", prop);
                } else if(entityType == EntityType.User) {
                    Properties prop = new Properties();
                    String info = entityId + "-" + entityName;
                    prop.put("user_info", info);
                    StatService.trackCustomKVEvent(ctx, "follow_user", prop);
                }
                return false;
            }

            @Override
            public boolean onFailure(int httpStatus, String errorMsg) {
                // A failure shows a retry prompt for 700 ms; the return value comes from the
                // superclass, so its default failure handling still applies.
                if (dialogProcess != null && dialogProcess.isShowing()) {
                    dialogProcess.updateInfo("请重试！");
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {dialogProcess.dismiss();}
                    }, 700);
                }
                return super.onFailure(httpStatus, errorMsg);
            }
        });
    }

    /**
     * 取消关注某个项目/用户
     *
     * @param ctx                   上下文
     * @param entityType            项目/用户
     * @param entityId              实体id
     * @param isShowProgressDialog  是否显示进度条
     */
    public void deleteFollow(final Context ctx, final EntityType entityType, final long entityId, final boolean isShowProgressDialog, final UiSafeHttpResponseHandler responseHandler) {
        // Same flow as follow, but without an entity name and without an analytics event.
        final DialogProcessProgress dialogProcess = isShowProgressDialog ? new DialogProcessProgress(ctx, R.style.dialogWaitting) : null;
        if(isShowProgressDialog) {
            dialogProcess.show();
            dialogProcess.updateInfo("取消关注...");
        }

        ReqDeleteFollows req = new ReqDeleteFollows();
        req.entityType = entityType;
        req.entityId = entityId;
        NetworkManager.startQuery(req, new UiSafeHttpJsonResponseHandler(ctx, responseHandler) {
            @Override
            public boolean onSuccessJson(JsonElement resultJson) {
                if (dialogProcess != null && dialogProcess.isShowing()) {
                    dialogProcess.updateInfo(R.drawable.icon_pop_succ, "已取消");
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {dialogProcess.dismiss();}
                    }, 700);
                }
                try {
                    AccountService accountService = AccountService.getInstance();
                    PreferService preferService = PreferService.getInstance();
                    // Each counter drops by one, so following 6 becomes 5.
                    accountService.me.statistic.following = AccountService.getInstance().me.statistic.following - 1;
                    if (entityType == EntityType.Startup) {
                        accountService.me.statistic.followStartup = AccountService.getInstance().me.statistic.followStartup - 1;
                        // The id is removed and the cache rewritten only if the id was present, so
                        // unfollowing an id missing from the set leaves the stored preferences
                        // untouched.
                        if(preferService.followedStartupsIds.contains(entityId)) {
                            preferService.followedStartupsIds.remove(entityId);
                            preferService.cacheMyPreferToLocal(ctx);
                        }
                    } else if (entityType == EntityType.User) {
                        accountService.me.statistic.followUser = AccountService.getInstance().me.statistic.followUser - 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public boolean onFailure(int httpStatus, String errorMsg) {
                if (dialogProcess != null && dialogProcess.isShowing()) {
                    dialogProcess.updateInfo("请重试！");
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {dialogProcess.dismiss();}
                    }, 700);
                }
                return super.onFailure(httpStatus, errorMsg);
            }
        });
    }

    /**
     * User, follow type and page are copied onto the request; no local state is updated.
     */
    public void loadUserFollows(Context ctx, long userId, Followable followType, int page, UiSafeHttpResponseHandler responseHandler) {
        ReqGetFollowings req = new ReqGetFollowings();
        req.userId = userId;
        req.type = followType;
        req.page = page;
        NetworkManager.startQuery(req, responseHandler);
    }

}
