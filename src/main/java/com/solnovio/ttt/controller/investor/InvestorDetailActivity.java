/*
 * Shows one investor's profile as a scrolling list of section views. Callers start it through
 * showUser, which puts the user id and/or the user serialized as JSON into the intent. onCreate
 * reads these back and, if a user object came with the intent, draws the page at once; it then
 * always requests /users/{id}. Each successful parse replaces user, rebuilds the ordered row list
 * (initContentViews) and pushes user into every row (refreshUser). The adapter returns the
 * prebuilt row views directly, and viewCache keeps one instance per section class so rebuilds
 * reuse them.
 */
package com.solnovio.ttt.controller.investor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.constant.StatUtils;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Role;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.BaseRequest;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.vender.PinnedSectionListView;
import com.solnovio.ttt.view.common.ShareView;
import com.solnovio.ttt.view.startup.DetailSeparatorView;
import com.solnovio.ttt.view.investor.IUserDetailItem;
import com.solnovio.ttt.view.investor.InvestorActionsView;
import com.solnovio.ttt.view.investor.InvestorCollegeView;
import com.solnovio.ttt.view.investor.InvestorCompanyView;
import com.solnovio.ttt.view.investor.InvestorDetailHeader;
import com.solnovio.ttt.view.investor.InvestorFollowingStartupView;
import com.solnovio.ttt.view.investor.InvestorHasInvestStartupView;
import com.solnovio.ttt.view.investor.InvestorIntroView;
import com.solnovio.ttt.view.investor.InvestorStatView;
import com.solnovio.ttt.view.relation.UserRelationView;
import com.solnovio.ttt.view.startup.SectionHeader;
import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.util.TextUtils;

public class InvestorDetailActivity extends BaseActivity {
    public static final String TAG = "InvestorDetailActivity";
    /**
     * INTENT_USER holds the User as a JSON string, and INTENT_USER_ID holds a long; onCreate can
     * work from either one alone.
     */
    public static final String INTENT_USER = "user";
    public static final String INTENT_USER_ID = "userId";

    private ImageView imgPhotoBg;
    private PinnedSectionListView lsDetails;
    private View panelTitleBack;
    private View panelTitleShare;
    private TextView  lbTitleTitle;

    private User user;
    private long userId;
    /**
     * Rows in on-screen order; MAdapter reads this list directly, and initContentViews clears and
     * refills it on every rebuild.
     */
    private List<View> items = new ArrayList<View>();
    /**
     * One view per section class, so a later rebuild puts the same instances back into items
     * instead of creating new ones; section headers and the separator are not cached.
     */
    private Map<Class, View> viewCache = new HashMap<Class, View>();
    private BaseAdapter mAdatper;

    /**
     * Share does nothing until user is known, which happens only through the intent JSON or the
     * network response.
     */
    View.OnClickListener onClickPanelTitleShare = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (user != null) {
                ShareView.showSharePanel(InvestorDetailActivity.this, user);
            }
        }
    };

    View.OnClickListener onClickTitleBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    public static final void showUser(Context ctx, Long userId) {
        showUser(ctx, userId, null);
    }

    /**
     * Reads user.id straight away, so user must not be null here.
     */
    public static final void showUser(Context ctx, User user) {
        showUser(ctx, user.id, user);
    }

    /**
     * Returns without starting anything when neither the id nor user.id is usable. For example,
     * (0L, null) does nothing, while (null, u) with u.id 42 sends only the JSON extra. The id
     * extra is added only when it is positive, and the JSON extra only when user.id is non-zero.
     */
    public static final void showUser(Context ctx, Long userId, User user) {
        if ((userId == null || userId == 0) && (user == null || user.id == null || user.id == 0)) {
            return;
        }
        Intent intent = new Intent(ctx, InvestorDetailActivity.class);
        if (userId != null && userId > 0) {
            intent.putExtra(INTENT_USER_ID, userId);
        }
        if (user != null && user.id != null && user.id != 0) {
            intent.putExtra(INTENT_USER, GSONUtil.getGsonInstence().toJson(user));
        }
        ctx.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.investor_detail_activity);
        // 0 means no id extra was sent.
        userId = getIntent().getLongExtra(INTENT_USER_ID, 0);

        String strUser = getIntent().getStringExtra(INTENT_USER);

        // Neither extra is present, so there is nothing to show or request.
        if (userId == 0 && (strUser == null || strUser.length() == 0)) {
            Log.e(TAG, "finish! intent param is null");
            finish();
            return;
        } else {
            // When only the id was passed, strUser is null and Gson returns null, which leaves
            // user null while userId is still valid.
            user = GSONUtil.getGsonInstence().fromJson(strUser, User.class);
            if (userId == 0 && user == null) {
                Log.e(TAG, "finish! entity is null from parse form json");
                finish();
                return;
            }
            // With only the JSON supplied, the id comes from it so loadUserDetail has a path to
            // request.
            if (userId == 0) {
                userId = user.id;
            }
        }

        panelTitleBack = findViewById(R.id.panelTitleBack);
        panelTitleShare = findViewById(R.id.panelTitleShare);
        lbTitleTitle = (TextView) findViewById(R.id.lbTitleTitle);

        imgPhotoBg = (ImageView) findViewById(R.id.imgPhotoBg);
        lsDetails = (PinnedSectionListView) findViewById(R.id.lsDetail);

        panelTitleBack.setOnClickListener(onClickTitleBack);
        panelTitleShare.setOnClickListener(onClickPanelTitleShare);
        ViewUtils.onTouchStyleHelper(panelTitleShare);

        mAdatper = new MAdapter();
        lsDetails.setAdapter(mAdatper);
        lsDetails.setOnScrollListener(onScrollListener);

        // A user carried in the intent lets the page render before the request returns; without
        // one the list stays empty until the response arrives.
        if (user != null) {
            initContentViews();
            refreshUser();
        }

        // Runs in every case so the intent's copy is replaced by server data.
        loadUserDetail();
    }

    /**
     * Rebuilds items from the current user, so user must be non-null (user.id is read directly).
     * The header, the related-people section and the trailing separator are always added, and the
     * other sections depend on user fields. Views are only placed here; their content is set
     * afterwards by refreshUser.
     */
    private void initContentViews() {
        items.clear();

        InvestorDetailHeader detailHeader = (InvestorDetailHeader) viewCache.get(InvestorDetailHeader.class);
        if (detailHeader == null) {
            detailHeader = new InvestorDetailHeader(this);
            viewCache.put(InvestorDetailHeader.class, detailHeader);
        }
        items.add(detailHeader);

        // The actions row is left out when the profile belongs to the signed-in account, that is,
        // when the id equals AccountService's userId.
        if (user.id.longValue() != AccountService.getInstance().userId) {
            InvestorActionsView detailAction = (InvestorActionsView) viewCache.get(InvestorActionsView.class);
            if (detailAction == null) {
                detailAction = new InvestorActionsView(this);
                viewCache.put(InvestorActionsView.class, detailAction);
            }
            items.add(detailAction);
        }

        // The relation row needs a degree other than null, 0 or -1, and non-empty relation text.
        if (user.degree != null && user.degree != 0 && user.degree != -1 && user.relation != null && user.relation.length() > 0) {
            UserRelationView relationView = (UserRelationView) viewCache.get(UserRelationView.class);
            if (relationView == null) {
                relationView = new UserRelationView(this);
                viewCache.put(UserRelationView.class, relationView);
            }
            items.add(relationView);
        }

        // 个人简介
        if (!TextUtils.isBlank(user.description)) {
            // Headers are created anew on each rebuild, unlike the cached section views.
            SectionHeader companyHeader = new SectionHeader(this);
            items.add(companyHeader);
            companyHeader.setTitle("个人简介");

            InvestorIntroView detailIntro = (InvestorIntroView) viewCache.get(InvestorIntroView.class);
            if (detailIntro == null) {
                detailIntro = new InvestorIntroView(this);
                viewCache.put(InvestorIntroView.class, detailIntro);
            }
            items.add(detailIntro);
        }

        // The investment-cases section appears only when the user has at least one role of type
        // Investor.
        List<Role> roleInvestors = user.getRoleByType(Const.RoleType.Investor);
        if (roleInvestors != null && roleInvestors.size() > 0) {
            //投资的案例
            SectionHeader followingStartupHeader = new SectionHeader(this);
            items.add(followingStartupHeader);
            followingStartupHeader.setTitle("投资案例");
            InvestorHasInvestStartupView investedStartupView = (InvestorHasInvestStartupView)viewCache.get(InvestorHasInvestStartupView.class);
            if(investedStartupView == null){
                investedStartupView = new InvestorHasInvestStartupView(this);
                viewCache.put(InvestorHasInvestStartupView.class,investedStartupView);
            }
            items.add(investedStartupView);

        }

        if (user.getCurrentRole() != null) {
            // 公司
            SectionHeader companyHeader = new SectionHeader(this);
            items.add(companyHeader);
            companyHeader.setTitle("所在公司");

            InvestorCompanyView companyView = (InvestorCompanyView) viewCache.get(InvestorCompanyView.class);
            if (companyView == null) {
                companyView = new InvestorCompanyView(this);
                viewCache.put(InvestorCompanyView.class, companyView);
            }
            items.add(companyView);

        }

        //关注的项目
        if (user.getFollowingStartups() != null && user.getFollowingStartups().size() > 0) {

            SectionHeader followingStartupHeader = new SectionHeader(this);
            items.add(followingStartupHeader);
            followingStartupHeader.setTitle("关注项目");

            InvestorFollowingStartupView followingStartupView = (InvestorFollowingStartupView) viewCache.get(InvestorFollowingStartupView.class);
            if (followingStartupView == null) {
                followingStartupView = new InvestorFollowingStartupView(this);
                viewCache.put(InvestorFollowingStartupView.class, followingStartupView);
            }
            items.add(followingStartupView);
        }

        // 教育
        if (user.colleges != null && user.colleges.size() > 0) {
            SectionHeader collegeHeader = new SectionHeader(this);
            items.add(collegeHeader);
            collegeHeader.setTitle("教育背景");

            InvestorCollegeView collegeView = (InvestorCollegeView) viewCache.get(InvestorCollegeView.class);
            if (collegeView == null) {
                collegeView = new InvestorCollegeView(this);
                viewCache.put(InvestorCollegeView.class, collegeView);
            }
            items.add(collegeView);
        }

        // 相关人
        SectionHeader statHeader = new SectionHeader(this);
        items.add(statHeader);
        statHeader.setTitle("相关人");

        // Added without any condition, so every profile ends with this section.
        InvestorStatView statView = (InvestorStatView) viewCache.get(InvestorStatView.class);
        if (statView == null) {
            statView = new InvestorStatView(this);
            viewCache.put(InvestorStatView.class, statView);
        }
        items.add(statView);

        // A new separator is appended as the last row on each rebuild.
        DetailSeparatorView separatorView = new DetailSeparatorView(this);
        items.add(separatorView);
    }

    /**
     * Loads the background photo from the URL that MediaUtils.logom derives, and hands user to
     * each row implementing IUserDetailItem; rows that don't implement it are skipped.
     * notifyDataSetChanged then makes the list re-read items, which initContentViews may have
     * reordered or resized.
     */
    private void refreshUser() {
        if (user != null && user.photo != null) {
            ImageLoader.getInstance().displayImage(MediaUtils.logom(user.photo), this.imgPhotoBg, ImageLoaderUtils.getDefaultOptions());
        }

        for (View v : items) {
            if (v instanceof IUserDetailItem) {
                ((IUserDetailItem) v).setUser(user);
            }
        }
        mAdatper.notifyDataSetChanged();
    }

    /**
     * Records which title is showing, so setText runs only when that changes and not on every
     * scroll callback.
     */
    boolean hasSetTitle = false;
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Once the first row scrolls off, the title switches to the user's name, and back at
            // the top it returns to the default. A firstVisibleItem above 0 needs rows, and rows
            // exist only after user has been set.
            if (firstVisibleItem > 0 && !hasSetTitle) {
                hasSetTitle = true;
                lbTitleTitle.setText(user.name);
            } else if (firstVisibleItem == 0 && hasSetTitle) {
                hasSetTitle = false;
                lbTitleTitle.setText("个人简介");
            }
        }
    };

    /**
     * Sends GET /users/{userId} through a handler keyed by the request URL. Every response that
     * parses to a user rebuilds and refreshes the page; only responses not flagged fromCache
     * record the view_user statistics event.
     */
    private void loadUserDetail() {
        BaseRequest request = new GetRequest("/users/" + userId, null);
        NetworkManager.startQuery(request, new CacheJsonResponseHandler(this, request.getUrl()) {
            @Override
            public boolean onSuccessJson(JsonElement response, boolean fromCache) {
                User u = GSONUtil.getGsonInstence().fromJson(response, User.class);
                // A null parse leaves the previous user and rows on screen unchanged.
                if (u != null) {
                    user = u;

                    initContentViews();
                    refreshUser();
                    if (!fromCache) {
                        // 埋自定义事件
                        Properties propViewUser = new Properties();
                        propViewUser.put("user_info", StatUtils.buildUserInfo(user));
                        StatService.trackCustomKVEvent(InvestorDetailActivity.this, "view_user", propViewUser);
                    }

                }
                return false;
            }
        });
    }

    /**
     * Serves the views stored in items as rows. getView ignores convertView, so rows are never
     * recycled. Row types come from IUserDetailItem.getViewType, and other views fall back to
     * BaseAdapter's default. Android requires every type to be below getViewTypeCount (3). No type
     * is pinned.
     */
    public class MAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            View view = getItem(position);
            if (view instanceof IUserDetailItem) {
                return ((IUserDetailItem) view).getViewType();
            }
            return super.getItemViewType(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return items.get(position);
        }
    }
}
