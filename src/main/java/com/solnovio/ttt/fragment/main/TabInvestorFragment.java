/*
 * Shows a paged list of investors with three list-type buttons, a filter panel in the host
 * activity's sliding menu, and an optional relation-guide header. All of these edit one shared
 * ReqGetInvestorList. reloadInvestors resets paging, saves that request to cache and calls
 * loadInvestors, which fetches one page and appends the results to the investors list that
 * MAdapter reads. curPage is the last page received and loadingPage is the page requested; a new
 * request starts only when the two are equal. The view is inflated once and reused, and for
 * logged-in users the cached request and subtitle are restored when the view is first built.
 */
package com.solnovio.ttt.fragment.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.investor.InvestorSearchActivity;
import com.solnovio.ttt.controller.login.LoginFragment;
import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.StatsCategory;
import com.solnovio.ttt.model.Tag;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.UiSafeHttpResponseHandler;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.net.request.ReqGetInvestorList;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.CacheService;
import com.solnovio.ttt.service.RelationService;
import com.solnovio.ttt.utils.ActivityUtils;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.common.ListViewFooter;
import com.solnovio.ttt.view.extra.slidingabovemenu.BaseSlideMenu;
import com.solnovio.ttt.view.extra.slidingabovemenu.SlidingAboveMenu;
import com.solnovio.ttt.view.investor.InvestorItemView;
import com.solnovio.ttt.view.promotion.relation.UploadRelationGuide;
import com.solnovio.ttt.view.startup.StartupFilterView;
import com.solnovio.ttt.view.startup.StartupFiltersBarView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class TabInvestorFragment extends Fragment {
    /**
     * Cache keys for the last request as JSON and its subtitle, so the tab reopens with the same
     * list type and filters.
     */
    private static final String LAST_SEARCH_INVESTOR_REQ = "last_search_investor_req";
    private static final String LAST_SEARCH_INVESTOR_TITLE = "last_search_investor_title";

    private Context mContext;
    private View contentView;
    private TextView lbTitle;
    private TextView lbSubTitle;
    private View btnSearch;
    private ListView lsInvestors;
    private StartupFiltersBarView panelFilters;
    private View btnListDefault;
    private View btnListRelation;
    private View btnListNew;
    private View btnListFilter;
	private TextView lbListIndicator;
    private UploadRelationGuide uploadRelationGuide;
    private StartupFilterView filterView;

    private MAdapter mAdapter;
    private List<User> investors = new ArrayList<User>();
    private ListViewFooter footerLoadMore;

    /**
     * pageSize stays at 20. curPage equal to loadingPage means no request is in flight. Example:
     * after page 1 of a count of 45 arrives, both are 1, and 20 < 45 means more pages remain.
     */
    private int pageSize = 20;
    private int curPage = 0;
    private int loadingPage = 0;
    private int totalCount = 0;

    /**
     * The handler for the latest list request, kept so it can be cancelled when another page
     * request starts.
     */
    UiSafeHttpResponseHandler reqGetInvestorListHandler;
    ReqGetInvestorList reqGetInvestorList;

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity is kept as the context used for views, receivers, cache access and
        // starting activities.
        mContext = getActivity();
    }

    @Override
    public void onDestroyView() {
        Log.d("//", ">>>>>>>>>>>>>> check onDestroyView");
        super.onDestroyView();
        // The receiver is registered again each time the view is handed out, so it is unregistered
        // here. Nulling it makes registUploadRelationGuideReceiver build a new one next time.
        if (hideUploadRelationGuideReceiver != null && mContext != null) {
            mContext.unregisterReceiver(hideUploadRelationGuideReceiver);
            hideUploadRelationGuideReceiver = null;
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        Log.d("//", ">>>>>>>>>>>>>> check onCreateView");
        // Reuse path: the cached view is detached from its old parent, since a view can have only
        // one parent. The filter bar is reopened and the guide receiver registered again. List,
        // paging and request state are kept, and nothing is reloaded.
        if (contentView != null ) {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
            panelFilters.openWithoutAnim();
            if (uploadRelationGuide != null) {
                registUploadRelationGuideReceiver();
            }
            return contentView;
        }
		contentView = inflater.inflate(R.layout.tab_investor_fragment, null);

        lbTitle = (TextView)contentView.findViewById(R.id.lbTitle);
        lbSubTitle = (TextView)contentView.findViewById(R.id.lbSubTitle);
        btnSearch = (contentView.findViewById(R.id.btnSearch));
        lsInvestors = (ListView)contentView.findViewById(R.id.lsInvestors);
        panelFilters = (StartupFiltersBarView)contentView.findViewById(R.id.panelFilters);
        btnListDefault = contentView.findViewById(R.id.btnListDefault);
        btnListRelation = contentView.findViewById(R.id.btnListRelation);
        btnListNew = contentView.findViewById(R.id.btnListNew);
        btnListFilter = contentView.findViewById(R.id.btnListFilter);
		lbListIndicator = (TextView)contentView.findViewById(R.id.lbListIndicator);

        // A blank 90dp header pushes the first row down. The header gets its layout params only
        // when it is added to the FrameLayout, so addView must come before the height is set.
        FrameLayout headerParent = new FrameLayout(mContext);
        View header = new View(mContext);
        headerParent.addView(header);
        header.getLayoutParams().height = ViewUtils.dp2px(90);
        lsInvestors.addHeaderView(headerParent);
        if (AccountService.getInstance().isAuthed()) {
            User me = AccountService.getInstance().me;
            if (me.degree != null && me.degree == -2) { // 人脉未开启
                // A missing config value reads as 0, so the 14-day check passes on first use.
                // 86400000 * 14 is 1,209,600,000, which still fits in an int.
                long lastShowTime = ConfigUtil.getLongConfig("upload_relation_guide_show", 0);
                if (System.currentTimeMillis() - lastShowTime > (86400000 * 14)) { // 14天
                    uploadRelationGuide = new UploadRelationGuide(mContext);
                    // The guide is a second header. It starts hidden and appears only when
                    // loadMyRelationReverse gets a successful response.
                    lsInvestors.addHeaderView(uploadRelationGuide);
                    registUploadRelationGuideReceiver();
                    uploadRelationGuide.hideThis();
                    loadMyRelationReverse();
                }
            }
        }
        // All header and footer views are added before setAdapter, which older ListView versions
        // require.
        footerLoadMore = new ListViewFooter(mContext);
        lsInvestors.addFooterView(footerLoadMore);
        mAdapter = new MAdapter();
        lsInvestors.setAdapter(mAdapter);
        lsInvestors.setOnTouchListener(onTouchList);
        lbListIndicator.setVisibility(View.GONE);

        lsInvestors.setOnItemClickListener(onItemClickListener);
        lsInvestors.setOnScrollListener(onScrollListener);
        btnSearch.setOnClickListener(onClickSearch);
        btnListDefault.setSelected(true);
        // onClickBtnList reads these tags. The relation button's Relation tag is never stored as a
        // listId; it becomes listId All with connected set to 1.
        btnListDefault.setTag(Const.Investors.All);
        btnListDefault.setOnClickListener(onClickBtnList);

        btnListRelation.setTag(Const.Investors.Relation);
        btnListRelation.setOnClickListener(onClickBtnList);

        btnListNew.setTag(Const.Investors.New);
        btnListNew.setOnClickListener(onClickBtnList);
        btnListFilter.setOnClickListener(onClickBtnListFilter);

        // The handler is created on the main thread, so the runnables posted for reloading and the
        // indicator run on the UI thread.
        mHandler = new Handler();
        // The filter lists start non-null because reloadByFilter clears and appends to them.
        reqGetInvestorList = new ReqGetInvestorList();
        reqGetInvestorList.listId = Const.Investors.All;
        reqGetInvestorList.locations = new ArrayList<>();
        reqGetInvestorList.fundStages = new ArrayList<Const.FundStage>();
        reqGetInvestorList.cates = new ArrayList<>();
        //检查是否保存过搜索历史记录
        String strLastSearchInvestorReq = CacheService.getInstance().getCache(mContext, LAST_SEARCH_INVESTOR_REQ);
        // The cached request is used only for logged-in users; everyone else starts with the full
        // list. If parsing fails, temp stays null and the default request is kept. The title is
        // read only when parsing succeeds.
        if (AccountService.getInstance().isAuthed()) {
            if (strLastSearchInvestorReq == null) {

                setSubTitleAndSave("全部");
                reloadInvestors();
            } else {//加载搜索过的历史数据
                ReqGetInvestorList temp = null;
                String strTitle = null;
                try{
                    temp = GSONUtil.getGsonInstence().fromJson(strLastSearchInvestorReq, ReqGetInvestorList.class);
                    strTitle = CacheService.getInstance().getCache(mContext, LAST_SEARCH_INVESTOR_TITLE);
                }catch(JsonSyntaxException e){
                    e.printStackTrace();
                }

                if (temp != null) {
                    reqGetInvestorList = temp;
                    // Cached JSON may leave these lists null. They are recreated because
                    // reloadByFilter and the filter view use them.
                    if(reqGetInvestorList.locations == null)
                    {
                        reqGetInvestorList.locations = new ArrayList<>();
                    }
                    if(reqGetInvestorList.fundStages == null)
                    {
                        reqGetInvestorList.fundStages = new ArrayList<Const.FundStage>();
                    }
                    if(reqGetInvestorList.cates == null)
                    {
                        reqGetInvestorList.cates = new ArrayList<>();
                    }
                    // If no title was cached, strTitle is null and the label shows empty text.
                    lbSubTitle.setText(strTitle);
                    // Highlights the button that matches the restored listId and connected flag.
                    setBtnListSelectedByListId(reqGetInvestorList.listId);
                } else {
                    lbSubTitle.setText("全部");
                }
                reloadInvestors();
            }
        } else {
            lbSubTitle.setText("全部");
            reloadInvestors();
        }

		return contentView;
	}

    /**
     * The receiver is created once. It removes the guide header and nulls the field, so a later
     * guide response is ignored. Registration happens on every call and is paired with
     * unregistering in onDestroyView.
     */
    private void registUploadRelationGuideReceiver() {
        if (hideUploadRelationGuideReceiver == null) {
            hideUploadRelationGuideReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (uploadRelationGuide != null) {
                        lsInvestors.removeHeaderView(uploadRelationGuide);
                        uploadRelationGuide = null;
                    }
                }
            };
        }
        if (mContext != null) {
            mContext.registerReceiver(hideUploadRelationGuideReceiver, new IntentFilter("com.solnovio.ttt.broadcast.HideUploadRelationGuide"));
        }
    }

    private BroadcastReceiver hideUploadRelationGuideReceiver;

    /**
     * Resets paging to page 1 and saves the request JSON for the next restore. If rows are shown,
     * the list is cleared, the adapter notified, and the same method runs again 100ms later. That
     * second pass finds the list empty and calls loadInvestors. Setting curPage and loadingPage to
     * 0 lets loadInvestors pass its guard even while an older page is in flight; that older
     * request is cancelled there.
     */
    private void reloadInvestors() {
    	totalCount = 0;
        loadingPage = 0;
        this.curPage = 0;
        this.reqGetInvestorList.page = 1;
        CacheService.getInstance().putCache(mContext, LAST_SEARCH_INVESTOR_REQ, GSONUtil.getGsonInstence().toJson(reqGetInvestorList));

		if (!panelFilters.isOpen()) {
			panelFilters.open();
        }

        if (investors.size() > 0) {
            investors.clear();
            mAdapter.notifyDataSetChanged();

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadInvestors();
                }
            }, 100);
        } else {
            loadInvestors();
        }
    }
    private void loadInvestors() {

        // Skips the call while a page is loading. loadingPage is set before the response so that
        // scrolling does not start a duplicate request.
        if (curPage == loadingPage) {

            loadingPage = reqGetInvestorList.page;
            if (reqGetInvestorListHandler != null) {
                reqGetInvestorListHandler.cancelTask();
            }
            CacheJsonResponseHandler handler = new CacheJsonResponseHandler(mContext, reqGetInvestorList.getCacheKey()) {
                @Override
                public boolean onSuccessJson(JsonElement res, boolean fromCache) {
                    // A successful response commits the requested page. Page 1 replaces the list;
                    // later pages append to it.
                    curPage = loadingPage;
                    JsonObject response = res.getAsJsonObject();
                    if (loadingPage == 1) {
                        investors.clear();
                    }
                    // The server's count drives paging and the footer. Example: with count 45,
                    // after page 2 we have 40 < 45, so reaching the end loads page 3. After page 3
                    // we have 60 >= 45, and the footer shows the loaded total.
                    totalCount = response.get("count").getAsInt();
                    boolean hasMore = (pageSize * curPage) < totalCount;

                    List<User> data = GSONUtil.getGsonInstence().fromJson(response.get("data"), new TypeToken<List<User>>() {}.getType());
                    if (data != null && data.size() > 0) {
                        investors.addAll(data);
                    }
                    mAdapter.notifyDataSetChanged();
                    return false;
                }

                @Override
                public boolean onFailure(int statusCode, String errorInfo) {
                    // Rolling loadingPage back lets the loadInvestors guard and the scroll check
                    // request the same page again later.
                    loadingPage = curPage; // 恢复原有页数
                    return super.onFailure(statusCode, errorInfo);
                }
            };
            handler.enableCache = reqGetInvestorList.page == 1 ? true : false ; // 第一页才考虑缓存
            reqGetInvestorListHandler = handler;
            NetworkManager.startQuery(reqGetInvestorList, handler);
        }
    }

    //按筛选条件重新加载
    private void reloadByFilter() {
        // Rebuilds the filter lists from the panel's selections in order: categories, fund stages,
        // locations. The selected names are joined with spaces to form the subtitle. Example:
        // names X and Y give "X Y " and then "X Y" after trimming. With nothing selected the
        // default label is used. listId and connected are left unchanged.
        String subTitle = "";

        reqGetInvestorList.cates.clear();
        if (filterView.selStatsCategories != null && filterView.selStatsCategories.size() > 0) {
            for (StatsCategory stat : filterView.selStatsCategories) {
                subTitle += stat.name + " ";
                reqGetInvestorList.cates.add(stat.id);
            }
        }

        reqGetInvestorList.fundStages.clear();
        if (filterView.selFundStages != null && filterView.selFundStages.size() > 0) {
            for (Const.FundStage fundStage : filterView.selFundStages) {
                subTitle += fundStage.desc + " ";
                reqGetInvestorList.fundStages.add(fundStage);
            }
        }

        reqGetInvestorList.locations.clear();
        if (filterView.selResidences != null && filterView.selResidences.size() > 0) {
            for (Tag residence : filterView.selResidences) {
                subTitle += residence.name + " ";
                reqGetInvestorList.locations.add(residence.id);
            }
        }

        if (subTitle.endsWith(" ")) {
            subTitle = subTitle.substring(0, subTitle.length() - 1);
        }
        if (subTitle.length() == 0) {
            subTitle = "全部";
        }
        setSubTitleAndSave(subTitle);
        reloadInvestors();
    }

    public void setSubTitleAndSave(String subTitle)
    {
        // The title is cached too, so a restored request shows the matching subtitle.
        lbSubTitle.setText(subTitle);
        CacheService.getInstance().putCache(mContext, LAST_SEARCH_INVESTOR_TITLE, subTitle);
    }

    private Handler mHandler;
    private float touchDownY;
    /**
     * A vertical drag longer than 25dp opens or closes the filter bar.
     */
    private float detectLength = ViewUtils.dp2px(25);

    private View.OnTouchListener onTouchList = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returns false in every case, so the ListView still handles the touch and scrolls. A
            // touchDownY of 0 means no gesture is being tracked. If a move arrives without a down
            // event, the first move becomes the start point.
            if (investors.size() == 0) {
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchDownY = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (touchDownY == 0) {
                    touchDownY = event.getY();
                } else {
                    int deltaY = (int) (event.getY() - touchDownY);
                    // A downward drag past the threshold opens the bar, and an upward drag closes
                    // it. Both are skipped while the bar is animating or already in that state.
                    if (deltaY > detectLength &&
                            !panelFilters.isScrolling() &&
                            !panelFilters.isOpen()) {
                        panelFilters.open();
                    } else if (deltaY < - detectLength &&
                            !panelFilters.isScrolling() &&
                            !panelFilters.isClosed()) {
                        panelFilters.close();
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                touchDownY = 0;
            }
            return false;
        }
    };

    private View.OnClickListener onClickSearch = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, InvestorSearchActivity.class);
            mContext.startActivity(intent);
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    };

    private StartupFilterView.OnSubmitListener onListenerFilterSubmit = null;

    View.OnClickListener onClickBtnListFilter = new View.OnClickListener() {
         @Override
         public void onClick(View v)
         {
             // Works only inside MainActivity, whose sliding menu hosts the filter panel. The
             // panel is built once and then reset from the current request on each open, so it
             // shows the active filters.
             Activity activity = ActivityUtils.scanForActivity(mContext);
             if (activity instanceof MainActivity) {
                 SlidingAboveMenu slidingAboveMenu = ((MainActivity) activity).slidingAboveMenu;
                 if (filterView == null) {
                     initFilterView();
                 }

                 filterView.refreshSelections(reqGetInvestorList);
                 slidingAboveMenu.setRightView(filterView);
                 // The panel can slide out to the screen width minus 60dp.
                 slidingAboveMenu.getRightView().setAllowSlideLength(ViewUtils.getScreenWidth() - ViewUtils.dp2px(60));
                 slidingAboveMenu.openSlideMenu(SlidingAboveMenu.SlideDirection.Right);
             }
         }
    };

    private View.OnClickListener onClickBtnList = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Relation requires login and uploaded contacts, and is stored as listId All with
            // connected 1. A tap on the button that is already active returns early. Example:
            // while in Relation mode (All, connected 1), tapping the default All button is not
            // skipped, because connected is 1. It sets connected to 0 and reloads.
            Const.Investors listId = (Const.Investors)v.getTag();
            if (listId != null) {
                if (listId == Const.Investors.Relation) {
                    if (!AccountService.getInstance().isAuthed()) {
                        LoginFragment.startLogin(mContext);
                        return;
                    } else if (!RelationService.getInstance().checkHasUploadContacts(mContext,"你尚未开启人脉，开启后可查看你人脉圈中的投资人")) {
                        return;
                    } else if (reqGetInvestorList.listId == Const.Investors.All &&
                            reqGetInvestorList.connected == 1) {
                        return;
                    } else {
                        reqGetInvestorList.connected = 1;
                        reqGetInvestorList.listId = Const.Investors.All;
                    }
                } else {
                    if (reqGetInvestorList.listId == listId &&
                            reqGetInvestorList.connected == 0) {
                        return;
                    } else {
                        reqGetInvestorList.connected = 0;
                        reqGetInvestorList.listId = listId;
                    }
                }
                setBtnListSelected(v);
                reloadInvestors();
            }
        }
    };

    private void setBtnListSelectedByListId(Const.Investors listId) {
        // Maps a restored request back to a button: All with connected 1 selects relation, New
        // selects new, and any other value selects default.
        switch (listId) {
            case All:
                if (reqGetInvestorList != null &&
                        reqGetInvestorList.connected == 1) {
                    setBtnListSelected(btnListRelation);
                } else {
                    setBtnListSelected(btnListDefault);
                }
                break;
            case New:
                setBtnListSelected(btnListNew);
                break;
            default:
                setBtnListSelected(btnListDefault);
                break;
        }
    }

    private void setBtnListSelected(View selectedView) {
        // Exactly one of the three list buttons is highlighted. The filter button is not part of
        // this group.
        btnListDefault.setSelected(selectedView == btnListDefault);
        btnListNew.setSelected(selectedView == btnListNew);
        btnListRelation.setSelected(selectedView == btnListRelation);
    }

    private SlidingAboveMenu.OnMenuListener onMenuListener;
    private void initFilterView()
    {
        // Casts without checking, so it relies on the caller's instanceof MainActivity test. The
        // panel and its menu listener are set up once, because filterView is created only once.
        final Activity activity = ActivityUtils.scanForActivity(mContext);
        final SlidingAboveMenu slidingAboveMenu = ((MainActivity)activity).slidingAboveMenu;
        filterView = new StartupFilterView(mContext);
        filterView.setFilterType(StartupFilterView.FILTER_TYPE_INVESTOR);
        onListenerFilterSubmit = new StartupFilterView.OnSubmitListener() {
            @Override
            public void onSubmit() {
                // The request is built from the panel before the menu closes, as closing resets
                // the panel to the request (didClosed) and would drop the new choice.
                reloadByFilter();
                slidingAboveMenu.closeSlideMenu();
            }
        };
        filterView.setOnSubmitListener(onListenerFilterSubmit);
        onMenuListener = new SlidingAboveMenu.OnMenuListener() {
            @Override
            public void didDragIn(BaseSlideMenu menu) {

            }

            @Override
            public void didDragOut(BaseSlideMenu menu) {

            }

            @Override
            public void didOpened(BaseSlideMenu slideView) {

            }

            @Override
            public void didClosed(BaseSlideMenu slideView) {

                 // Closing the menu resets the panel to the request, so choices made without
                 // submitting are discarded.
                 filterView.refreshSelections(reqGetInvestorList);
            }

        };
        slidingAboveMenu.registMenuListener(onMenuListener);
    }

	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
		public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

			// The indicator text updates only while the indicator is shown, which happens during a
			// touch scroll.
			if (lbListIndicator.getVisibility() == View.GONE) {
                return;
            }
            // ListView positions include the header and footer rows, so the sum is capped at the
            // number of investors. Example: first item 10 plus 8 visible rows, with 45 total,
            // shows "18/45".
            int curPosition = firstVisibleItem + visibleItemCount;
            if (curPosition > investors.size()) {
                curPosition = investors.size();
            }
            lbListIndicator.setText(curPosition + "/" + totalCount);
		}

		Runnable runUpdateListIndicator;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

                // ListView positions count the header rows, but getCount counts only investors.
                // The check therefore passes a row or two before the last investor is on screen.
                if (lsInvestors.getLastVisiblePosition() >= mAdapter.getCount() - 1) {
                    // The next page is requested only when no page is loading and more remain.
                    // Example: curPage 2 with count 45 gives 40 < 45, so page 3 is requested.
                    if (curPage == loadingPage && (pageSize * loadingPage) < totalCount) {
                        reqGetInvestorList.page = curPage + 1;
                        loadInvestors();
                    }
                }
				
				if (runUpdateListIndicator == null) {
					runUpdateListIndicator =  new Runnable() {

						@Override
						public void run() {
							lbListIndicator.setVisibility(View.GONE);
						}
					};
				}
				// Hides the indicator 500ms after scrolling stops. Any pending hide is removed
				// first, so repeated stops restart the delay.
				mHandler.removeCallbacks(runUpdateListIndicator);
				mHandler.postDelayed(runUpdateListIndicator, 500);

                // Reaching the top while the filter bar is closed reopens it.
                if (lsInvestors.getFirstVisiblePosition() == 0 &&
                        panelFilters.isClosed()) {
                    panelFilters.open();
                }
			} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
				mHandler.removeCallbacks(runUpdateListIndicator);
				lbListIndicator.setVisibility(View.VISIBLE);
			}
		}
	};
    /**
     * The adapter reads the fragment's investors list directly, so the list changes only together
     * with a notifyDataSetChanged call.
     */
    public class MAdapter extends BaseAdapter {

        @Override
        public void notifyDataSetChanged() {
            // The footer shows the loaded total only after at least one page has arrived and every
            // page is loaded. Example: a count of 0 leaves curPage 1 and 20 >= 0, so the footer
            // reports 0 investors. While curPage is 0, the footer shows the loading state.
            if (curPage > 0 && pageSize * curPage >= totalCount) {
                footerLoadMore.showLoadedInfo("共" + investors.size() + "个投资人");
            } else {
                footerLoadMore.showLoadingStatus();
            }
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return investors.size();
        }

        @Override
        public User getItem(int position) {
            if (position < investors.size()) {
                return investors.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InvestorItemView holder;
            // Reuses recycled rows only when they are InvestorItemView. Otherwise a new row is
            // built.
            if (convertView != null && convertView instanceof InvestorItemView) {
                holder = (InvestorItemView)convertView;
            } else {
                holder = new InvestorItemView(mContext);
            }

            // getItem returns null outside the list's range, and the row is then returned
            // unfilled.
            User user = getItem(position);
            if (user != null) {
                holder.setInvestor(user);
            }

            return holder;
        }
    }

    private void loadMyRelationReverse() {
        // The guide is shown only after /relation/reverse succeeds. The null check inside the
        // callback covers the broadcast removing the guide while the request was in flight.
        if (uploadRelationGuide != null) {
            NetworkManager.startQuery(new GetRequest("/relation/reverse", null), new UiSafeHttpJsonResponseHandler(mContext) {
                @Override
                public boolean onSuccessJson(JsonElement response) {
                    if (uploadRelationGuide == null) {
                        return false;
                    }
                    uploadRelationGuide.showThis();
                    UploadRelationGuide.RelationReserve relationReserve = GSONUtil.getGsonInstence().fromJson(response, UploadRelationGuide.RelationReserve.class);
                    uploadRelationGuide.setRelationReserve(relationReserve);
                    return false;
                }
            });
        }
    }
}
