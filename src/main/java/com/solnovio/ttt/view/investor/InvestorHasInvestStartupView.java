/*
 * Shows up to five startups that a user has invested in, taken from the user's Investor roles, as
 * one item of a user detail screen. setUser rebuilds investedStartups from the roles carried on
 * the User and draws them. loadInvestedStartups instead requests the Investor roles through
 * NetworkManager and redraws from the response. When there are more than five, the fifth slot
 * becomes a "more" tile that opens RoleDetailActivity with every Investor role serialized to JSON.
 */
package com.solnovio.ttt.view.investor;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.common.RoleDetailActivity;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Role;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.request.ReqGetRoles;
import com.solnovio.ttt.utils.GSONUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class InvestorHasInvestStartupView extends FrameLayout implements IUserDetailItem {

    private LinearLayout panelStartups;

    private User user;
    /**
     * The startups currently drawn, filled either from the User's roles or from a roles response.
     */
    public List<Startup> investedStartups = new ArrayList<Startup>();
    /**
     * Only loadInvestedStartups sets this to true. Until it has run, every setUser call rebuilds
     * the list.
     */
    private boolean hasLoadedData = false;

    public InvestorHasInvestStartupView(Context context) {
        super(context);
        init();
    }

    public InvestorHasInvestStartupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InvestorHasInvestStartupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.investor_has_invest_startup, this);

        panelStartups = (LinearLayout) findViewById(R.id.panelStartups);
    }

    @Override
    public int getViewType() {
        return TYPE_ITEM_DETAIL;
    }

    @Override
    public void setUser(User user) {
        this.user = user;

        if (!hasLoadedData) {
            // Clearing first keeps repeated setUser calls from appending the same startups again.
            investedStartups.clear();
            List<Role> roles = user.getRoleByType(Const.RoleType.Investor);
            if (roles != null && roles.size() > 0) {
                for (Role r : roles) {
                    // Roles without a startup are skipped, so the count shown can be lower than
                    // the number of Investor roles.
                    if (r.startup != null) {
                        investedStartups.add(r.startup);
                    }
                }
            }

            showStartups();
        }
    }

    private void showStartups() {
        panelStartups.removeAllViews();
        if (investedStartups != null && investedStartups.size() > 0) {
            // The limit of five is fixed here, unlike the density-based limit in the following
            // view. With 6 startups, i == 4 becomes "more", giving four avatars plus the tile.
            // With 5 startups, all five avatars show.
            for (int i = 0; i < Math.min(investedStartups.size(), 5); i++) {
                // 如果超过最大个数，最后要显示更多的Item
                if (i == 4 && investedStartups.size() > 5) {
                    StartupPhotoNameView itemView = new StartupPhotoNameView(getContext());
                    panelStartups.addView(itemView);
                    itemView.showAsMoreStyle();
                    itemView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), RoleDetailActivity.class);
                            intent.putExtra("title", "投资案例");
                            // The literal {{count}} placeholder is passed as-is inside the
                            // description extra.
                            intent.putExtra("roleDesc", "共{{count}}个投资案例");
                            intent.putExtra("showRolePart", "startup");
                            // The roles are fetched again from the User at click time. The detail
                            // screen therefore gets all Investor roles, including those without a
                            // startup, not just the five drawn here.
                            intent.putExtra("roles",
                                    GSONUtil.getGsonInstence().toJson(user.getRoleByType(Const.RoleType.Investor)));
                            getContext().startActivity(intent);
                        }
                    });
                } else {
                    Startup startup = investedStartups.get(i);
                    StartupPhotoNameView itemView = new StartupPhotoNameView(getContext());
                    panelStartups.addView(itemView);
                    itemView.setStartup(startup);
                }
            }
        }
    }

    private void loadInvestedStartups() {
        if (!hasLoadedData) {
            // The flag is set before the request is sent, so this method starts at most one
            // request per view.
            hasLoadedData = true;

            ReqGetRoles req = new ReqGetRoles();
            req.entityType = Const.EntityType.User;
            req.entityId = user.id;
            req.roleType = Const.RoleType.Investor;
            NetworkManager.startQuery(req,
                    new CacheJsonResponseHandler(getContext(), "user/" + user.id + "/roles/Investor") {
                        @Override
                        public boolean onSuccessJson(JsonElement response, boolean fromCache) {
                            JsonObject res = response.getAsJsonObject();
                            // The response replaces the list entirely. A null or empty "data"
                            // array leaves the row empty after showStartups.
                            investedStartups.clear();
                            List<Role> data = GSONUtil.getGsonInstence().fromJson(
                                    res.get("data"), new TypeToken<List<Role>>() {
                                    }.getType());

                            if (data != null && data.size() > 0) {
                                for (Role r : data) {
                                    investedStartups.add(r.startup);
                                }
                            }
                            showStartups();

                            return false;
                        }
                    });
        }
    }
}
