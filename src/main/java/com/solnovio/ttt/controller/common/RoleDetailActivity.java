/*
 * Shows a grid of people or startups tied to one entity, and the roleType extra picks where the
 * data comes from: an intro list, paged followers, a Const.RoleType roles query, or only roles
 * passed in as JSON. Loaded items go into roles or users, and the adapter shows roles whenever
 * that list is non-empty, else users, always followed by one footer cell. An idle scroll that
 * reaches the footer calls loadMoreData, which uses currentPage, loadingPage and count to skip
 * requests once everything is in or while one is pending. Tapping a cell opens the startup or user
 * detail screen.
 */
package com.solnovio.ttt.controller.common;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.controller.investor.InvestorDetailActivity;
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Role;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.StartupIntrosRecord;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.net.request.ReqGetRoles;
import com.solnovio.ttt.utils.CircleBitmapDisplayer;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.common.ListViewFooter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @Title: RoleDetailActivity.java
 * @Package com.solnovio.ttt.controller.common
 * @Description: 显示全部角色
 */
public class RoleDetailActivity extends BaseActivity {

    /**
     * Role types outside Const.RoleType; loadMoreData checks for these two before trying
     * Const.RoleType.valueOf.
     */
    public static final String CUSTOM_ROLE_TYPE_FOLLOWER = "Follower";
    public static final String CUSTOM_ROLE_TYPE_INTRO = "Intro";
    /**
     * Intent extra keys read in onCreate. INTENT_ROLES carries a JSON array of Role objects, and
     * INTENT_DESC carries a template whose {{count}} placeholder is replaced with the item total.
     */
    public static final String INTENT_ENTITY_TYPE = "entityType";
    public static final String INTENT_ENTITY_ID = "entityId";
    public static final String INTENT_ROLE_TYPE = "roleType";
    public static final String INTENT_TITLE = "title";
    public static final String INTENT_ROLES = "roles";
    public static final String INTENT_ROLE_SHOW_PART = "showRolePart";
    /**
     * Accepted values of INTENT_ROLE_SHOW_PART: startup makes each Role cell show and open
     * role.startup, and member shows role.member. A missing extra falls back to member.
     */
    public static final String ROLE_SHOW_PART_STARTUP = "startup";
    public static final String ROLE_SHOW_PART_MEMBER = "member";
    public static final String INTENT_DESC = "roleDesc";
    private TitleDefault titleDefault;
    private TextView lbDesc;
    private String mStrDesc;
    private GridView gdRoles;

    private Const.EntityType entityType;
    private long entityId;
    private String roleType;
    private String showRolePart;

    private View footerLoadMore;
    /**
     * Total item count from the last successful response; together with currentPage it decides
     * hasLoadAllData.
     */
    private int count;
    /**
     * Last page applied to the lists; 0 means nothing has loaded yet, which keeps hasLoadAllData
     * false.
     */
    private int currentPage = 0;
    private int pageSize = 20;
    /**
     * Page most recently requested; while it is above currentPage a request is in flight and
     * loadMoreData does nothing. Each failure handler resets it to currentPage.
     */
    private int loadingPage = 0;
    /**
     * The adapter shows roles when that list is non-empty and users otherwise, so only one of
     * these lists feeds the grid at a time.
     */
    private List<Role> roles = new ArrayList<Role>();
    private List<User> users = new ArrayList<User>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String strEntityType = intent.getStringExtra(INTENT_ENTITY_TYPE);
        if (!TextUtils.isEmpty(strEntityType)) {
            // A non-empty extra must be the exact name of a Const.EntityType constant, because
            // valueOf throws IllegalArgumentException for any other string; an empty or missing
            // extra leaves entityType null.
            entityType = Const.EntityType.valueOf(strEntityType);
        }
        // A missing extra gives id 0.
        entityId = intent.getLongExtra(INTENT_ENTITY_ID, 0L);
        roleType = intent.getStringExtra(INTENT_ROLE_TYPE);
        showRolePart = intent.getStringExtra(INTENT_ROLE_SHOW_PART);
        if (showRolePart == null) {
            showRolePart = ROLE_SHOW_PART_MEMBER;
        }
        setContentView(R.layout.role_detail);
        titleDefault = (TitleDefault) findViewById(R.id.title);
        lbDesc = (TextView) findViewById(R.id.lbRoleDesc);
        gdRoles = (GridView) findViewById(R.id.gdRoles);
        String title = getIntent().getStringExtra(INTENT_TITLE);
        titleDefault.setTitle(title == null ? "" : title);
        mStrDesc = getIntent().getStringExtra(INTENT_DESC);
        if (TextUtils.isEmpty(mStrDesc)) {
            // Default template; a template without {{count}} is shown unchanged.
            mStrDesc = "共{{count}}个";
        }
        // An underscore stands in for the count until a total is known.
        lbDesc.setText(mStrDesc.replace("{{count}}", "_"));
        footerLoadMore = new ListViewFooter(this);
        // The adapter must exist before the scroll listener is attached, because
        // onScrollStateChanged calls mAdapter.getCount without a null check.
        mAdapter = new MAdapter();
        gdRoles.setAdapter(mAdapter);
        gdRoles.setOnScrollListener(onScrollListener);
        String strRoles = getIntent().getStringExtra(INTENT_ROLES);

        // Seeded roles fill the grid at once and set the label to their size; if a Const.RoleType
        // load follows, its result replaces them.
        if (strRoles != null && strRoles.length() > 0) {
            List<Role> rs = GSONUtil.getGsonInstence().fromJson(strRoles, new TypeToken<List<Role>>() {
            }.getType());
            if (rs != null) {
                roles.addAll(rs);
                lbDesc.setText(mStrDesc.replace("{{count}}", String.valueOf(roles.size())));
            }
        }
        // currentPage is still 0 here, so hasLoadAllData is false and this first request for page
        // 1 passes the guard.
        loadMoreData(currentPage + 1);
    }

    /**
     * True only after some load has succeeded and the pages seen cover count. For followers with
     * count 45: after page 2, 40 < 45 gives false; after page 3, 60 >= 45 gives true. Before any
     * success currentPage is 0, so this stays false even when count is 0.
     */
    private boolean hasLoadAllData() {
        return currentPage > 0 && currentPage * pageSize >= count;
    }

    private void loadMoreData(int page) {
        // loadingPage above currentPage means an earlier request is still pending, for example
        // loadingPage 2 against currentPage 1.
        if (hasLoadAllData() || loadingPage > currentPage) {
            return;
        }
        loadingPage = page;
        // Only the follower query sends the page number; the intro and role requests carry no
        // page.
        if (CUSTOM_ROLE_TYPE_INTRO.equals(roleType)) {
            loadIntros();
        } else if (CUSTOM_ROLE_TYPE_FOLLOWER.equals(roleType)) {
            loadFollowers(page);
        } else if (roleType != null && roleType.length() > 0) {
            Const.RoleType rType = null;
            try {
                rType = Const.RoleType.valueOf(roleType);
            } catch (IllegalArgumentException e) {
                // An unrecognised roleType name is only logged and no request is sent. Because
                // loadingPage was already raised above currentPage, later calls return early.
                e.printStackTrace();
            }
            if (rType != null) {
                loadRoles(rType);
            }
        } else {
            // With no roleType the grid holds only seeded roles. Setting currentPage to 1 makes
            // hasLoadAllData true while count is still 0 (1 * 20 >= 0), so the footer is hidden.
            currentPage = 1;
            notifyDataSetChanged();
        }
    }

    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                // The footer is the adapter's last position, so this is true only when the footer
                // cell is on screen as scrolling stops.
                boolean loadMore = view.getLastVisiblePosition() == mAdapter.getCount() - 1;
                if (loadMore && !hasLoadAllData()) {
                    loadMoreData(currentPage + 1);
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    private void loadRoles(Const.RoleType rType) {
        ReqGetRoles req = new ReqGetRoles();
        req.entityType = entityType;
        req.entityId = entityId;
        req.roleType = rType;
        // The cache key is the entity type's string lowercased plus "s/", the id, "/roles/" and
        // the role type name; a null entityType contributes "null".
        NetworkManager.startQuery(req, new CacheJsonResponseHandler(this, String.valueOf(entityType).toLowerCase() + "s/" + entityId + "/roles/" + rType) {
            @Override
            public boolean onSuccessJson(JsonElement response, boolean fromCache) {
                JsonObject res = response.getAsJsonObject();
                count = res.get("count").getAsInt();
                // Rounds count up to whole pages, so hasLoadAllData turns true after this single
                // response. Count 45 gives (45 + 19) / 20 = 3, and 3 * 20 >= 45; count 0 still
                // gives page 1.
                currentPage = Math.max(1, (count + pageSize - 1) / pageSize);
                lbDesc.setText(mStrDesc.replace("{{count}}", String.valueOf(count)));
                List<Role> data = GSONUtil.getGsonInstence().fromJson(res.get("data"), new TypeToken<List<Role>>() {
                }.getType());
                // Clearing first makes each success replace the list, including any roles seeded
                // from the intent.
                roles.clear();
                roles.addAll(data);
                notifyDataSetChanged();
                return false;
            }

            @Override
            public boolean onFailure(int statusCode, String errorInfo) {
                // Rolling back lets the next idle scroll ask for the same page again.
                loadingPage = currentPage;
                return super.onFailure(statusCode, errorInfo);
            }
        });
    }

    private void loadFollowers(final int page) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("page", page);
        NetworkManager.startQuery(new GetRequest("/startups/" + entityId + "/followers", params), new UiSafeHttpJsonResponseHandler(this) {
            @Override
            public boolean onSuccessJson(JsonElement response) {
                // currentPage advances only on success, so a failed page can be requested again.
                currentPage = page;
                JsonObject res = response.getAsJsonObject();
                count = res.get("count").getAsInt();
                lbDesc.setText(mStrDesc.replace("{{count}}", String.valueOf(count)));
                // Page 1 starts a fresh list and later pages append. Null or empty data adds
                // nothing but still updates count and currentPage.
                if(page == 1){
                    users.clear();
                }
                List<User> data = GSONUtil.getGsonInstence().fromJson(res.get("data"), new TypeToken<List<User>>() {
                }.getType());
                if (data != null && data.size() > 0) {
                    users.addAll(data);
                }
                notifyDataSetChanged();
                return false;
            }

            @Override
            public boolean onFailure(int statusCode, String errorInfo) {
                // Rolling back lets the next idle scroll ask for the same page again.
                loadingPage = currentPage;
                return super.onFailure(statusCode, errorInfo);
            }
        });
    }

    private void loadIntros() {
        NetworkManager.startQuery(new GetRequest("/startups/" + entityId + "/intros", null), new UiSafeHttpJsonResponseHandler(this) {
            @Override
            public boolean onSuccessJson(JsonElement response) {
                currentPage = 1;
                JsonObject res = response.getAsJsonObject();
                count = 0;
                users.clear();
                // Each record contributes its investor, and investors already in users with the
                // same non-null id are skipped, so count is the number kept. For example, records
                // with investor ids 5, 5 and 8 give count 2 and users [5, 8]. An existing entry
                // with a null id never matches, so each null-id investor is added.
                List<StartupIntrosRecord> data = GSONUtil.getGsonInstence().fromJson(res.get("data"), new TypeToken<List<StartupIntrosRecord>>() {
                }.getType());
                if (data != null && data.size() > 0) {
                    for (StartupIntrosRecord r : data) {
                        User user = r.investor;
                        boolean isExist = false;
                        for (User u : users) {
                            if(u.id != null && u.id.equals(user.id)){
                                isExist = true;
                                break;
                            }
                        }
                        if(!isExist){
                            count ++;
                            users.add(r.investor);
                        }
                    }
                }
                // Same page arithmetic as the roles load, so hasLoadAllData is true after this
                // response.
                currentPage = Math.max(1, (count + pageSize - 1) / pageSize);
                lbDesc.setText(mStrDesc.replace("{{count}}", String.valueOf(count)));
                notifyDataSetChanged();
                return false;
            }

            @Override
            public boolean onFailure(int statusCode, String errorInfo) {
                // Rolling back lets the next idle scroll ask for the same page again.
                loadingPage = currentPage;
                return super.onFailure(statusCode, errorInfo);
            }
        });
    }

    private void notifyDataSetChanged() {
        // The footer is hidden once all data is in; nothing in this class makes it visible again.
        if (hasLoadAllData()) {
            hideLoadMoreFooter();
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void hideLoadMoreFooter() {
        footerLoadMore.setVisibility(View.GONE);
    }

    /**
     * @Package com.solnovio.ttt.controller.common
     * @Description: 显示角色的列表
     */
    public class MAdapter extends BaseAdapter {
        /**
         * Avatars show a loading placeholder and fall back to the default head on an empty URI or
         * a failure. They are cached in memory and on disk and drawn through
         * CircleBitmapDisplayer.
         */
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_default_head_loading)
                .showImageForEmptyUri(R.drawable.icon_default_head)
                .showImageOnFail(R.drawable.icon_default_head).cacheInMemory(true)
                .cacheOnDisk(true).displayer(new CircleBitmapDisplayer(1, Color.parseColor("#cccccc")))
                .build();

        @Override
        public int getCount() {
            // Counts roles if there are any, else users, then adds one for the footer. With both
            // lists empty it returns 1, so the grid always has the footer cell.
            int c = 0;
            if (roles != null && roles.size() > 0) {
                c = roles.size();
            } else {
                if (users != null && users.size() > 0) {
                    c = users.size();
                }
            }
            return c + 1;
        }

        @Override
        public Object getItem(int position) {
            if (roles != null && roles.size() > 0 && position < roles.size()) {
                return roles.get(position);
            }
            if (users != null && users.size() > 0 && position < users.size()) {
                return users.get(position);
            }
            // The footer position lies past the end of the list and gets null.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The footer's height is copied from a freshly built item at the previous position, so
            // it matches the grid row. At position 0 there are no items, and the footer keeps its
            // own size.
            if (position == getCount() - 1) {
                // 最后一行，加载更多
                if (position > 0) {
                    View beforeItem = getView(position - 1, null, gdRoles);
                    beforeItem.measure(0, 0);
                    footerLoadMore.setLayoutParams(new AbsListView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, beforeItem.getMeasuredHeight()));
                }
                return footerLoadMore;
            }
            ViewHolder holder;
            // Only a convertView tagged with a holder is reused; anything else is replaced by a
            // new inflated cell.
            if (convertView != null && convertView.getTag() != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(RoleDetailActivity.this)
                        .inflate(R.layout.role_detail_item, null);
                holder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);
                holder.lbName = (TextView) convertView.findViewById(R.id.lbName);
                holder.lbTitle = (TextView) convertView.findViewById(R.id.lbTitle);
                convertView.setTag(holder);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The holder is read from the clicked view at click time, so a recycled
                        // cell opens the entity it currently shows rather than the one it was
                        // inflated for.
                        ViewHolder hd = (ViewHolder) v.getTag();
                        Startup startup = null;
                        User user = null;

                        if (hd.entity instanceof Role) {
                            Role role = (Role) hd.entity;
                            if (ROLE_SHOW_PART_STARTUP.equals(showRolePart)) {
                                startup = role.startup;
                            } else if (role.member instanceof User) {
                                user = (User) role.member;
                            } else if (role.member instanceof Startup) {
                                startup = (Startup) role.member;
                            }
                        } else if (hd.entity instanceof User) {
                            user = (User) hd.entity;
                        }
                        if (startup != null) {
                            StartupDetailActivity.showStartup(RoleDetailActivity.this, startup.id, startup);
                        } else if (user != null) {
                            // A null user id is passed on as 0.
                            InvestorDetailActivity.showUser(RoleDetailActivity.this, user.id == null ? 0L : user.id, user);
                        }
                    }
                });
            }
            Object entity = getItem(position);
            // Stored on the holder so the click listener can find the entity.
            holder.entity = entity;
            if (entity instanceof Role) {
                Role role = (Role) entity;
                if (ROLE_SHOW_PART_STARTUP.equals(showRolePart)) {
                    Startup startup = role.startup;
                    ImageLoader.getInstance().displayImage(MediaUtils.logos(startup.logo),
                            holder.imgPhoto, displayImageOptions);
                    holder.lbName.setText(startup.name);
                    holder.lbTitle.setText(role.title);
                } else if (role.member instanceof User) {
                    User user = (User) role.member;
                    ImageLoader.getInstance().displayImage(MediaUtils.logos(user.photo),
                            holder.imgPhoto, displayImageOptions);
                    holder.lbName.setText(user.name);
                    holder.lbTitle.setText(role.title);
                } else if (role.member instanceof Startup) {
                    Startup startup = (Startup) role.member;
                    ImageLoader.getInstance().displayImage(MediaUtils.logos(startup.logo),
                            holder.imgPhoto, displayImageOptions);
                    holder.lbName.setText(startup.name);
                    holder.lbTitle.setText(role.title);
                }
            } else if (entity instanceof User) {
                User user = (User) entity;
                ImageLoader.getInstance().displayImage(MediaUtils.logos(user.photo),
                        holder.imgPhoto, displayImageOptions);
                holder.lbName.setText(user.name);
                // User cells hide the title line, while Role cells fill it with role.title.
                holder.lbTitle.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Caches a cell's views plus the entity bound to them; kept as the cell's tag.
         */
        public class ViewHolder {
            public ImageView imgPhoto;
            public TextView lbName;
            public TextView lbTitle;
            public Object entity;

        }
    }

    /**
     * Assigned in onCreate; notifyDataSetChanged checks it for null.
     */
    private MAdapter mAdapter;
}
