/*
 * Shows a paged, filterable list of startups in a tab, switching between funding, succeeded and
 * recently updated lists. The title panel opens a popup where the user picks a list and a
 * category, and the category counts in it are fetched from the network. Picking a list or category
 * calls showStartups or showSucceeds, which reset the shared list state, swap in the matching
 * adapter and request page 1. getProjects and getSucceeds fill the backing lists from each
 * response and work out totalPage, and the scroll listener asks for the next page once the user
 * stops scrolling at the end of the list.
 */
package com.solnovio.ttt.fragment.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.startup.StartupSearchActivity;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.StartupSucceed;
import com.solnovio.ttt.model.StatsCategory;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.request.GetStatsCategory;
import com.solnovio.ttt.net.request.ReqGetStartupSucceedsList;
import com.solnovio.ttt.net.request.ReqGetStartupsList;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.view.common.ListViewFooter;
import com.solnovio.ttt.view.startup.StartupViewHolder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class TabProjectFragment extends Fragment {

    /**
     * Taken from AccountService.getInstance() in onCreate, so it is null until then.
     */
    public AccountService accountService;

    /**
     * Kept across view recreation so that onCreateView can hand back the already built hierarchy
     * instead of inflating and loading again.
     */
    private View contentView;

    private TextView lbTitle;
    private TextView lbSubTitle;
    private View btnSearch;
    private View panelTitle;
    private View panelFilterToggle;
    private ListView lsProjects;

    /**
     * Shown while more pages may exist and hidden once the last page has loaded; it sits inside a
     * FrameLayout that is the list's footer.
     */
    private ViewGroup footerLoadMore;

    private PopupWindow popupWindowFilter;

    /**
     * Holds either a ProjectAdapter or a SucceedAdapter. Its runtime type tells the scroll
     * listener and response handlers which list is active.
     */
    private BaseAdapter mAdapter;

    /**
     * Backing data read live by ProjectAdapter. It is cleared when a new list starts and appended
     * to as pages arrive.
     */
    private List<Startup> startups;

    /**
     * The latest startups request. Each showStartups call replaces it with a new object, and
     * responses whose request is not this object are dropped. The scroll listener reuses it and
     * only bumps its page.
     */
    private ReqGetStartupsList getStartupsListReq;

    /**
     * Backing data read live by SucceedAdapter, handled in the same way as startups.
     */
    private List<StartupSucceed> succeeds;

    /**
     * The latest succeeded-list request, compared by identity in getSucceeds in the same way as
     * getStartupsListReq.
     */
    private ReqGetStartupSucceedsList getSucceedsListReq;

    /**
     * Which list is shown. It decides which count the filter popup displays and which loader a
     * category click calls.
     */
    private Const.Startups curListId;

    /**
     * Selected category id, where 0 is the catch-all entry. It is reset to 0 whenever the list
     * changes.
     */
    private long curCateId;

    /**
     * Items per page, used only to turn the server's total count into a page count. The requests
     * shown here never send it.
     */
    private int pageSize = 20;

    /**
     * Page count for whichever list is active, shared by both lists and overwritten by every
     * response.
     */
    private int totalPage;

    private int curPage;

    /**
     * Starts on the funding list with category 0. This matches the values onCreateView passes to
     * its first showStartups call.
     */
    public TabProjectFragment() {
        super();
        this.curListId = Const.Startups.Funding;
        this.curCateId = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountService = AccountService.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so the kept view is detached from its old container
        // before being returned again. This path skips the rest of the setup, so no reload
        // happens.
        if (contentView != null) {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
            return contentView;
        }

        contentView = inflater.inflate(R.layout.tab_project_fragment, null);

        panelTitle = contentView.findViewById(R.id.panelTile);
        lbTitle = (TextView) contentView.findViewById(R.id.lbTitle);
        lbSubTitle = (TextView) contentView.findViewById(R.id.lbSubTitle);
        btnSearch = contentView.findViewById(R.id.btnSearch);
        panelFilterToggle = contentView.findViewById(R.id.panelFilterToggle);
        lsProjects = (ListView) contentView.findViewById(R.id.lsProjects);

        // The footer is wrapped in a FrameLayout so that hiding footerLoadMore with GONE collapses
        // its space while the list's footer entry stays in place.
        footerLoadMore = new ListViewFooter(getActivity());
        FrameLayout footerParent = new FrameLayout(getActivity());
        footerParent.addView(footerLoadMore);

        lsProjects.addFooterView(footerParent);

        lsProjects.setOnScrollListener(onScrollListener);
        lsProjects.setOnItemClickListener(onItemClickListener);
        btnSearch.setOnClickListener(onClickSearch);
        panelTitle.setOnClickListener(onClickPanelTitle);

        // Loads page 1 of the funding list with category 0. This runs only on the first inflation.
        showStartups(Const.Startups.Funding, 0, 1);

        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private View.OnClickListener onClickPanelTitle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Guards against stacking a second popup while one is already open.
            if (popupWindowFilter == null || !popupWindowFilter.isShowing())
                showFilter();
        }
    };

    /**
     * Builds a new popup on every open and sizes it to cover the window below the title panel. It
     * wires the three list choices and then fills the category panel asynchronously from
     * GetStatsCategory. The popup is shown straight away, so categories appear once the response
     * arrives.
     */
    private void showFilter() {

        final Context ctx = getActivity();

        ViewGroup filterView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.startups_filter, null);
        Activity act = getActivity();
        // Decor view size is the full window. It is read at click time, when layout has finished
        // and the sizes are not zero.
        int curActWidth = act.getWindow().getDecorView().getWidth();
        int curActHeight = act.getWindow().getDecorView().getHeight();

        // Height runs from the bottom of the title panel to the bottom of the window. For example,
        // a 1920 px tall decor with the panel at top 0 and 150 px high gives a 1770 px popup.
        int startY = panelTitle.getTop() + panelTitle.getHeight();
        int filterHeight = curActHeight - startY;
        int filterWidth = curActWidth;

        popupWindowFilter = new PopupWindow(filterView, filterWidth, filterHeight);
        // A transparent background drawable, together with setFocusable(true), lets the popup take
        // key events such as back.
        popupWindowFilter.setBackgroundDrawable(new ColorDrawable(0));
        popupWindowFilter.setTouchable(true);
        popupWindowFilter.setFocusable(true);

        View.OnClickListener onClickFilterListId = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Const.Startups listId = (Const.Startups) v.getTag();
                // Choosing the list already shown does nothing and leaves the popup open. A new
                // list always starts again at category 0 and page 1.
                if (listId != null && TabProjectFragment.this.curListId != listId) {

                    TabProjectFragment.this.curListId = listId;
                    TabProjectFragment.this.curCateId = 0;
                    lbSubTitle.setText("全部");

                    // The succeeded list uses its own loader and adapter. The other two lists
                    // share showStartups and differ only by listId.
                    if (listId == Const.Startups.Succeed) {
                        lbTitle.setText("融资成功");
                        showSucceeds(curCateId, 1);
                    } else {
                        if (listId == Const.Startups.Funding) {
                            lbTitle.setText("在线融资");
                        } else if (listId == Const.Startups.New) {
                            lbTitle.setText("最近更新");
                        }
                        showStartups(listId, curCateId, 1);
                    }

                    popupWindowFilter.dismiss();
                }
            }
        };

        final View.OnClickListener onClickFilterCate = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                StatsCategory stat = (StatsCategory) v.getTag();
                // Only a different category triggers a reload. The list id is kept and paging
                // restarts at page 1.
                if (stat != null && curCateId != stat.id) {

                    curCateId = stat.id;

                    lbSubTitle.setText(stat.name);


                    if (curListId == Const.Startups.Succeed) {
                        showSucceeds(curCateId, 1);
                    } else {
                        showStartups(curListId, curCateId, 1);
                    }

                    popupWindowFilter.dismiss();
                }

            }
        };

        filterView.findViewById(R.id.panelClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowFilter.dismiss();
            }
        });

        // Each list entry carries its Const.Startups value as its tag, which onClickFilterListId
        // reads back. The entry for the current list is marked as selected.
        View panelFileterListId = filterView.findViewById(R.id.panelFilterFunding);
        panelFileterListId.setTag(Const.Startups.Funding);
        panelFileterListId.setOnClickListener(onClickFilterListId);
        panelFileterListId.setSelected(this.curListId == Const.Startups.Funding);

        panelFileterListId = filterView.findViewById(R.id.panelFilterSucceed);
        panelFileterListId.setTag(Const.Startups.Succeed);
        panelFileterListId.setOnClickListener(onClickFilterListId);
        panelFileterListId.setSelected(this.curListId == Const.Startups.Succeed);

        panelFileterListId = filterView.findViewById(R.id.panelFilterNew);
        panelFileterListId.setTag(Const.Startups.New);
        panelFileterListId.setOnClickListener(onClickFilterListId);
        panelFileterListId.setSelected(this.curListId == Const.Startups.New);

        final LinearLayout panelCategores = (LinearLayout) filterView.findViewById(R.id.panelCategories);
        GetStatsCategory req = new GetStatsCategory();
        // Category stats come from the network through a handler keyed by the request URL. Which
        // count is shown depends on curListId at the time the response arrives.
        NetworkManager.startQuery(req, new CacheJsonResponseHandler(getActivity(), req.getUrl()) {

            @Override
            public boolean onSuccessJson(JsonElement response, boolean fromCache) {

                List<StatsCategory> stats = GSONUtil.getGsonInstence().fromJson(response, new TypeToken<List<StatsCategory>>() {
                }.getType());

                // Cleared first so a later callback for the same panel replaces rows instead of
                // adding to them.
                panelCategores.removeAllViews();
                // 没有分类
                if (stats == null || stats.size() == 0) {
                    LinearLayout cateItemView = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.startups_filter_cate_item, null);
                    TextView lbCateName = (TextView) cateItemView.findViewById(R.id.lbCateName);
                    lbCateName.setText("全部");

                    TextView lbCateCount = (TextView) cateItemView.findViewById(R.id.lbCateCount);
                    lbCateCount.setText("");

                    // A synthetic category 0 tag, so clicking this entry with curCateId already 0
                    // does nothing.
                    cateItemView.setTag(new StatsCategory(0L, "全部"));
                    cateItemView.setOnClickListener(onClickFilterCate);

                    panelCategores.addView(cateItemView);
                    cateItemView.setSelected(true);

                } else if (TabProjectFragment.this.curListId == Const.Startups.Funding) {

                    // Funding list: one row per category, showing its startupFunding count. The
                    // row whose id equals curCateId is marked as selected.
                    for (StatsCategory stat : stats) {

                        LinearLayout cateItemView = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.startups_filter_cate_item, null);

                        TextView lbCateName = (TextView) cateItemView.findViewById(R.id.lbCateName);
                        lbCateName.setText(stat.name);

                        TextView lbCateCount = (TextView) cateItemView.findViewById(R.id.lbCateCount);
                        lbCateCount.setText(String.valueOf(stat.startupFunding));

                        cateItemView.setTag(stat);
                        cateItemView.setOnClickListener(onClickFilterCate);

                        panelCategores.addView(cateItemView);

                        cateItemView.setSelected(curCateId == stat.id);
                    }

                } else if (TabProjectFragment.this.curListId == Const.Startups.Succeed) {
                    // 分类固定为全部
                    StatsCategory allCate = null;
                    // Looks for the id 0 stat to get the succeeded total. If none exists, the
                    // count shows "0" and a synthetic category 0 is used as the tag.
                    for (StatsCategory stat : stats) {
                        if (stat.id == 0) {
                            allCate = stat;
                            break;
                        }
                    }

                    LinearLayout cateItemView = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.startups_filter_cate_item, null);

                    TextView lbCateName = (TextView) cateItemView.findViewById(R.id.lbCateName);
                    lbCateName.setText("全部");

                    TextView lbCateCount = (TextView) cateItemView.findViewById(R.id.lbCateCount);
                    lbCateCount.setText(allCate != null ? String.valueOf(allCate.startupSucceed) : "0");

                    cateItemView.setTag((allCate != null ? allCate : new StatsCategory(0L, "全部")));
                    cateItemView.setOnClickListener(onClickFilterCate);

                    panelCategores.addView(cateItemView);
                    cateItemView.setSelected(true);

                } else if (TabProjectFragment.this.curListId == Const.Startups.New) {

                    // Recently updated list: same as the funding case but showing each category's
                    // startupNew count.
                    for (StatsCategory stat : stats) {

                        LinearLayout cateItemView = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.startups_filter_cate_item, null);

                        TextView lbCateName = (TextView) cateItemView.findViewById(R.id.lbCateName);
                        lbCateName.setText(stat.name);

                        TextView lbCateCount = (TextView) cateItemView.findViewById(R.id.lbCateCount);
                        lbCateCount.setText(String.valueOf(stat.startupNew));

                        cateItemView.setTag(stat);
                        cateItemView.setOnClickListener(onClickFilterCate);

                        panelCategores.addView(cateItemView);

                        cateItemView.setSelected(curCateId == stat.id);

                    }
                }
                return false;
            }
        });

        popupWindowFilter.showAsDropDown(panelTitle, 0, 0);
    }

    private View.OnClickListener onClickSearch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(TabProjectFragment.this.getActivity(), StartupSearchActivity.class);
            TabProjectFragment.this.getActivity().startActivity(intent);
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        }
    };

    /**
     * Empties the shared startups list, makes sure a ProjectAdapter is attached and builds a new
     * request for a single category and page. Setting the adapter again scrolls the list back to
     * the top. Creating a new request object makes responses from any earlier request fail the
     * identity check in getProjects.
     */
    private void showStartups(final Const.Startups listId, final long cate, final int page) {

        if (this.startups == null) {
            this.startups = new ArrayList<Startup>();
        } else if (this.startups.size() > 0) {
            this.startups.clear();
        }

        // The adapter is replaced only when switching from the succeeded list, because a
        // ProjectAdapter already reads the same startups list.
        if (mAdapter == null || !(mAdapter instanceof ProjectAdapter)) {
            this.mAdapter = new ProjectAdapter();
        }

        lsProjects.setAdapter(mAdapter);
        // Shown again on every reset, since an earlier list may have hidden it after its last
        // page.
        footerLoadMore.setVisibility(View.VISIBLE);
        mAdapter.notifyDataSetChanged();

        getStartupsListReq = new ReqGetStartupsList();
        getStartupsListReq.listId = listId;
        getStartupsListReq.cates = new ArrayList<Long>();
        // The request always carries exactly one category id, and 0 means the catch-all.
        getStartupsListReq.cates.add(Long.valueOf(cate));
        getStartupsListReq.page = page;

        getProjects(getStartupsListReq);
    }

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            // State 0 is the idle state, so paging waits until scrolling stops. The footer takes
            // position getCount(), so a last visible position of at least getCount()-1 means the
            // last data row or the footer is on screen.
            if (scrollState == 0 && lsProjects.getLastVisiblePosition() >= (mAdapter.getCount() - 1)) {

                if (mAdapter instanceof ProjectAdapter) {
                    // Asks for the next page only while pages remain. With totalPage 3 and page 2,
                    // page becomes 3 and is fetched, and after that the check fails.
                    if (getStartupsListReq.page < totalPage) {
                        getStartupsListReq.page += 1;
                        getProjects(getStartupsListReq);
                    }
                } else if (mAdapter instanceof SucceedAdapter) {
                    if (getSucceedsListReq.page < totalPage) {
                        getSucceedsListReq.page += 1;
                        getSucceeds(getSucceedsListReq);
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    /**
     * Sends the request and, on success, merges that page into startups. requestPage captures the
     * page at send time, because the scroll listener mutates the same request object later.
     */
    private void getProjects(final ReqGetStartupsList request) {
        Log.d("//", ">>>>>>>> aaa getProject");
        final int requestPage = request.page;
        CacheJsonResponseHandler handler = new CacheJsonResponseHandler(getActivity(), request.getCacheKey()) {
            @Override
            public boolean onSuccessJson(JsonElement root, boolean fromCache) {
                Log.d("//", ">>>>>>>> aaa getProject response");
                // Ignores responses for a request that has since been replaced, or that arrive
                // after the succeeded list took over the view.
                if (request != getStartupsListReq || !(mAdapter instanceof ProjectAdapter))
                    return false;
                JsonObject response = root.getAsJsonObject();
                // A first-page response replaces the contents. Later pages are appended.
                if (requestPage == 1)
                    startups.clear();

                int count = response.get("count").getAsInt();
                // Ceiling division of the total count by pageSize: 45 gives 2 + 1 = 3 pages, 40
                // gives 2, and 0 gives 0.
                totalPage = count / pageSize + (count % pageSize > 0 ? 1 : 0);
                // Once the fetched page reaches the last page, the footer is hidden. This includes
                // count 0, where totalPage is 0 and page 1 already passes it.
                if (totalPage <= requestPage)
                    footerLoadMore.setVisibility(View.GONE);

                List<Startup> data = GSONUtil.getGsonInstence().fromJson(response.get("data"), new TypeToken<List<Startup>>() {
                }.getType());
                if (data != null && data.size() > 0) {
                    startups.addAll(data);
                }
                mAdapter.notifyDataSetChanged();
                return false;
            }
        };

        // Caching is turned on only for first-page requests.
        handler.enableCache = request.page == 1;
        NetworkManager.startQuery(request, handler);
    }

    /**
     * Counterpart of showStartups for the succeeded list. It takes no list id and makes sure a
     * SucceedAdapter is attached.
     */
    private void showSucceeds(final long cate, final int page) {
        if (this.succeeds == null) {
            this.succeeds = new ArrayList<StartupSucceed>();
        } else if (this.succeeds.size() > 0) {
            this.succeeds.clear();
        }

        if (mAdapter == null || !(mAdapter instanceof SucceedAdapter)) {
            this.mAdapter = new SucceedAdapter();
        }

        // Adds footerLoadMore only when the list has no footer at all. Since onCreateView already
        // adds the FrameLayout footer, this branch does not run after a normal setup.
        if (lsProjects.getFooterViewsCount() == 0) {
            lsProjects.addFooterView(footerLoadMore);
        }

        lsProjects.setAdapter(mAdapter);
        footerLoadMore.setVisibility(View.VISIBLE);
        mAdapter.notifyDataSetChanged();


        getSucceedsListReq = new ReqGetStartupSucceedsList();
        getSucceedsListReq.cates = new ArrayList<Long>();
        getSucceedsListReq.cates.add(Long.valueOf(cate));
        getSucceedsListReq.page = page;

        getSucceeds(getSucceedsListReq);

    }

    /**
     * Same flow as getProjects but for StartupSucceed items: a stale-request check, a reset on
     * page 1, totalPage worked out from count, then the page is appended.
     */
    private void getSucceeds(final ReqGetStartupSucceedsList request) {
        final int requestPage = request.page;
        CacheJsonResponseHandler handler = new CacheJsonResponseHandler(getActivity(), request.getCacheKey()) {
            @Override
            public boolean onSuccessJson(JsonElement root, boolean fromCache) {
                if (request != getSucceedsListReq || !(mAdapter instanceof SucceedAdapter))
                    return false;
                JsonObject response = root.getAsJsonObject();
                if (requestPage == 1)
                    succeeds.clear();

                int count = response.get("count").getAsInt();
                totalPage = count / pageSize + (count % pageSize > 0 ? 1 : 0);
                if (totalPage <= requestPage)
                    footerLoadMore.setVisibility(View.GONE);

                List<StartupSucceed> data = GSONUtil.getGsonInstence().fromJson(response.get("data"), new TypeToken<List<StartupSucceed>>() {
                }.getType());
                if (data != null && data.size() > 0) {
                    succeeds.addAll(data);
                }
                mAdapter.notifyDataSetChanged();
                return false;
            }
        };

        // As with startups, only page 1 uses the cache.
        handler.enableCache = request.page == 1;
        NetworkManager.startQuery(request, handler);
    }

    /**
     * Reads the fragment's startups list directly, so it reflects whatever the response handlers
     * last put there once notifyDataSetChanged is called.
     */
    public class ProjectAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return startups != null ? startups.size() : 0;
        }

        @Override
        public Startup getItem(int position) {
            // Positions beyond the list return null rather than throwing, and getView then leaves
            // the row unbound.
            return position < startups.size() ? startups.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            StartupViewHolder holder;
            if (view == null) {
                // Rows are recycled through a StartupViewHolder stored in the view's tag. Both
                // adapters use the same row layout and holder type.
                view = LayoutInflater.from(getActivity()).inflate(R.layout.tab_project_list_item, null);
                holder = new StartupViewHolder();
                holder.setView(view);
                view.setTag(holder);
            } else {
                holder = (StartupViewHolder) view.getTag();
            }

            Startup startup = this.getItem(position);
            if (startup != null) {
                holder.showStartup(startup);
            }

            return view;
        }
    }

    /**
     * Mirrors ProjectAdapter over the succeeds list and binds rows with showSucceed instead of
     * showStartup.
     */
    public class SucceedAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return succeeds != null ? succeeds.size() : 0;
        }

        @Override
        public StartupSucceed getItem(int position) {
            // Returns null past the end, and getView then leaves the recycled row as it was.
            return position < succeeds.size() ? succeeds.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            StartupViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.tab_project_list_item, null);
                holder = new StartupViewHolder();
                holder.setView(view);
                view.setTag(holder);
            } else {
                holder = (StartupViewHolder) view.getTag();
            }

            StartupSucceed succeed = this.getItem(position);
            if (succeed != null) {
                holder.showSucceed(succeed);
            }

            return view;
        }
    }
}
