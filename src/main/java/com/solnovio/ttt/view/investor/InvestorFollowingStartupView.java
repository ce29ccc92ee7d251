/*
 * Shows a row of startup avatars that a user follows, as one item of a user detail screen. setUser
 * first fills the list from the startups already on the User and draws them, then asks
 * FollowService for the user's followed startups; on success the answer replaces the list and the
 * row is drawn again. The hasGetFollowStartups flag, set inside getFollowStartups, makes only the
 * first setUser call seed the list and send the request. Later calls only swap the user whose id
 * the "more" tile uses.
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
import com.solnovio.ttt.controller.investor.InvestorFollowingStartupsActivity;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.service.FollowService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.ViewUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户关注的项目
 */
public class InvestorFollowingStartupView extends FrameLayout implements IUserDetailItem {

    private User user;
    /**
     * The startups being drawn. They are seeded from the User on the first setUser call and
     * replaced wholesale by each successful response.
     */
    public List<Startup> followStartups = new ArrayList<Startup>();
    /**
     * The slot limit for the row. setUser overwrites it to 4 or 5 before the first draw, so the
     * initial 5 only matters until then.
     */
    public int maxItemCount = 5;
    private LinearLayout panelFounders;
    /**
     * Set to true at the start of getFollowStartups, before the request returns, so it also stops
     * setUser from seeding and requesting a second time.
     */
    private boolean hasGetFollowStartups = false;

    public InvestorFollowingStartupView(Context context) {
        super(context);
        init();
    }

    public InvestorFollowingStartupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InvestorFollowingStartupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.investor_following_startup, this);

        panelFounders = (LinearLayout) findViewById(R.id.panelFounders);
    }

    @Override
    public int getViewType() {
        return TYPE_ITEM_DETAIL;
    }

    @Override
    public void setUser(User user) {
        this.user = user;

        if (!hasGetFollowStartups) {
            // 根据分辨率显示个数不同
            if (ViewUtils.densityDpi() <= 240) {
                // For example, a density of 240 gets four slots and 320 gets five.
                maxItemCount = 4;
            } else {
                maxItemCount = 5;
            }

            // Seeding from the User lets something show before the network answers. The list is
            // still empty at this point on the first call, so addAll cannot duplicate entries.
            List<Startup> startups = user.getFollowingStartups();
            if (startups != null) {
                followStartups.addAll(startups);
            }

            showFollowsStartups();
            // This runs after the first draw, so the seeded row is visible while the request is
            // outstanding. The handler may answer from cache, which redraws the row.
            getFollowStartups();
        }
    }

    private void showFollowsStartups() {
        // Removing the old children first lets the seeded draw and the response draw replace each
        // other instead of stacking.
        panelFounders.removeAllViews();
        if (followStartups != null && followStartups.size() > 0) {
            // With 7 startups and a limit of 5, i runs from 0 to 4, and i == 4 becomes the "more"
            // tile, giving four avatars plus "more". With exactly 5, all five avatars show and no
            // tile is added.
            for (int i = 0; i < Math.min(followStartups.size(), maxItemCount); i++) {
                // 如果超过最大个数，最后要显示更多的Item
                if (i == maxItemCount - 1 && followStartups.size() > maxItemCount) {
                    StartupPhotoNameView itemView = new StartupPhotoNameView(getContext());
                    panelFounders.addView(itemView);
                    itemView.showAsMoreStyle();
                    itemView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), InvestorFollowingStartupsActivity.class);
                            // This reads the user field when the tile is clicked, so a later
                            // setUser changes which user's list opens.
                            intent.putExtra("userId", user.id);
                            getContext().startActivity(intent);
                        }
                    });
                } else {
                    Startup startup = followStartups.get(i);
                    StartupPhotoNameView itemView = new StartupPhotoNameView(getContext());
                    panelFounders.addView(itemView);
                    itemView.setStartup(startup);
                }
            }
        }
    }

    private void getFollowStartups() {
        if (!hasGetFollowStartups) {
            // The flag is set before the call, so a second call made while the request is in
            // flight does not send another.
            hasGetFollowStartups = true;

            FollowService.getInstance()
                    .loadUserFollows(getContext(), user.id, Const.Followable.Startup, 1,
                            new CacheJsonResponseHandler(getContext(), "users/" + user.id + "/followings") {
                                @Override
                                public boolean onSuccessJson(JsonElement response, boolean fromCache) {
                                    JsonObject res = response.getAsJsonObject();
                                    List<Startup> st = GSONUtil.getGsonInstence().fromJson(
                                            res.get("data"), new TypeToken<List<Startup>>() {
                                            }.getType());

                                    // Clearing first means a null or empty "data" array leaves an
                                    // empty list, and the redraw then shows an empty row.
                                    followStartups.clear();
                                    if (st != null && st.size() > 0) {
                                        followStartups.addAll(st);
                                    }
                                    showFollowsStartups();

                                    return false;
                                }

                                @Override
                                public boolean onFailure(int statusCode, String errorInfo) {
                                    return super.onFailure(statusCode, errorInfo);
                                }
                            });
        }
    }
}
