/*
 * An action strip on a user's detail page offering refer, talk, follow and unfollow. setUser hides
 * every action when the user is the signed-in account. Otherwise it shows refer and talk, labels
 * talk by friend status, and shows the follow or following panel from the cached isFollowing flag.
 * It then calls refreshFollow, which asks the server once per view instance whether a relationship
 * exists and swaps the panels to match. Follow and unfollow clicks go through FollowService and
 * swap the panels on success, restoring the previous panel on failure.
 */
package com.solnovio.ttt.view.investor;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.investor.ReferStartup2Investor;
import com.solnovio.ttt.im.service.ContactService;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.ReqGetRelationships;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.FollowService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.view.startup.TalkSendView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class InvestorActionsView extends FrameLayout implements IUserDetailItem {

    public InvestorActionsView(Context context) {
        super(context);
        init();
    }

    public InvestorActionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InvestorActionsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private View panelRefer;
    private View panelTalk;
    private TextView lbTalkTitle;
    private View panelFollow;
    private View panelFollowing;
    /**
     * The listener fields are instance initializers, which run right after super(...) and before
     * this method. They are therefore non-null when assigned below.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(
                R.layout.investor_detail_actions, this);

        panelRefer = findViewById(R.id.panelRefer);
        panelTalk = findViewById(R.id.panelTalk);
        lbTalkTitle = (TextView) findViewById(R.id.lbTalkTitle);
        panelFollow = findViewById(R.id.panelFollow);
        panelFollowing = findViewById(R.id.panelFollowing);

        // 引荐项
        panelRefer.setOnClickListener(onClickPanelRefer);
        // 约谈/聊天
        panelTalk.setOnClickListener(onClickTalk);
        // 关注
        panelFollow.setOnClickListener(onClickBtnFollow);
        // 已关注
        panelFollowing.setOnClickListener(onClickBtnFollowing);
    }

    @Override
    public int getViewType() {
        return TYPE_ITEM_DETAIL;
    }

    private User user;
    /**
     * The last follow state reported by the relationship query. The follow and unfollow click
     * handlers switch the panels without updating it.
     */
    private boolean isFollowing = false;
    /**
     * Once set, refreshFollow makes no further requests from this instance, even if setUser is
     * later called with a different user.
     */
    private boolean hasRefreshFollow = false;

    @Override
    public void setUser(User u) {
        user = u;

        AccountService as = AccountService.getInstance();
        // Unboxes user.id, so the user must have a non-null id. A match with the signed-in account
        // hides all four action panels.
        boolean isMe = user.id.longValue() == as.userId;
        if (isMe) {
            panelRefer.setVisibility(GONE);
            panelTalk.setVisibility(GONE);
            panelFollow.setVisibility(GONE);
            panelFollowing.setVisibility(GONE);
        } else {
            panelRefer.setVisibility(VISIBLE);
            panelTalk.setVisibility(VISIBLE);
            // Shows the cached state right away; the relationship reply may change it afterwards.
            if (isFollowing) {
                showFollowing();
            } else {
                showFollow();
            }

            // Contacts get the 聊天 (chat) label; everyone else gets 约谈 (request a meeting).
            if(ContactService.getInstance().isFriend(getContext(), user.id)){
                lbTalkTitle.setText("聊天");
            }else{
                lbTalkTitle.setText("约谈");
            }
            refreshFollow();
        }
    }

    private void refreshFollow() {
        if (!hasRefreshFollow) {
            hasRefreshFollow = true;
            ReqGetRelationships req = new ReqGetRelationships();
            // The query asks about the signed-in account's relationship to exactly one User
            // entity, this user's id.
            req.userId = AccountService.getInstance().userId;
            req.entityType = Const.EntityType.User;
            req.entityIds = new ArrayList<Long>();
            req.entityIds.add(user.id);
            // The cache key joins the URL, entity type, signed-in id and target id, so each
            // viewer–target pair gets its own cache entry. The callback ignores fromCache, so
            // every delivery overwrites the panel state.
            NetworkManager.startQuery(req, new CacheJsonResponseHandler(getContext(), req.getUrl() + req.entityType+req.userId+user.id) {
                @Override
                public boolean onSuccessJson(JsonElement response, boolean fromCache) {
                    JsonObject jo = response.getAsJsonObject();
                    JsonArray ja = jo.getAsJsonArray("data");
                    // A non-empty data array means a relationship exists and is treated as
                    // following. An empty array shows the follow button.
                    if (!ja.isJsonNull() && ja.size() > 0) {
                        isFollowing = true;
                        showFollowing();
                    } else {
                        isFollowing = false;
                        showFollow();
                    }
                    return false;
                }
            });
        }
    }

    // 引荐项
    private OnClickListener onClickPanelRefer = new OnClickListener() {
        @Override
        public void onClick(View view) {
            AccountService as = AccountService.getInstance();
            // The referral screen opens only when checkHasBindPhone returns true; otherwise this
            // click does nothing further.
            boolean hasBindPhone = as.checkHasBindPhone(getContext());
            if(hasBindPhone){
                Intent intent = new Intent(getContext(), ReferStartup2Investor.class);
                // The user is handed to the referral screen as a JSON string under the "investor"
                // extra.
                intent.putExtra("investor", GSONUtil.getGsonInstence().toJson(user));
                getContext().startActivity(intent);
            }
        }
    };

    // 约谈
    private OnClickListener onClickTalk = new OnClickListener() {
        @Override
        public void onClick(View view) {
            TalkSendView.startTalk(getContext(), user, panelTalk, null);
        }
    };

    // 关注
    private OnClickListener onClickBtnFollow = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The panels switch only when the server confirms. On failure the follow button is
            // shown again and error handling is left to the base handler.
            FollowService.getInstance().follow(getContext(), Const.EntityType.User, user.id, user.name, true,
                    new UiSafeHttpJsonResponseHandler(getContext()) {
                        @Override
                        public boolean onSuccessJson(JsonElement response) {
                            showFollowing();
                            return false;
                        }

                        @Override
                        public boolean onFailure(int statusCode, String errorInfo) {
                            showFollow();
                            return super.onFailure(statusCode, errorInfo);
                        }
                    });
        }
    };

    // 已关注
    private OnClickListener onClickBtnFollowing = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same pattern as follow: show the follow button only after a confirmed delete, and go
            // back to following on failure.
            FollowService.getInstance().deleteFollow(getContext(), Const.EntityType.User, user.id, true,
                    new UiSafeHttpJsonResponseHandler(getContext()) {
                        @Override
                        public boolean onSuccessJson(JsonElement response) {
                            showFollow();
                            return false;
                        }

                        @Override
                        public boolean onFailure(int statusCode, String errorInfo) {
                            showFollowing();
                            return super.onFailure(statusCode, errorInfo);
                        }
                    });
        }
    };

    /**
     * Apart from the isMe branch, these two helpers are the only code that changes the two panels.
     * Each one keeps exactly one of them visible.
     */
    private void showFollow() {
        panelFollow.setVisibility(VISIBLE);
        panelFollowing.setVisibility(GONE);
    }

    private void showFollowing() {
        panelFollow.setVisibility(GONE);
        panelFollowing.setVisibility(VISIBLE);
    }
}
