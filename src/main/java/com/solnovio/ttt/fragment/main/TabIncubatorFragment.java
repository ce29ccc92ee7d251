/*
 * Shows a paged list of incubators with a subtitle that sums up the chosen filters, a slide-in
 * filter panel and a join button. Filter choices are saved to the cache as JSON and restored when
 * the view is first built. reloadByFilter rebuilds the subtitle and calls reloadIncubators, which
 * resets paging and starts a ReqGetIncubators query through loadIncubator. The scroll listener,
 * the response handler and the adapter's footer logic share the paging fields, and a request is in
 * flight whenever loadingPage differs from curPage.
 */
package com.solnovio.ttt.fragment.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.common.WebViewActivity;
import com.solnovio.ttt.controller.login.LoginFragment;
import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpResponseHandler;
import com.solnovio.ttt.net.request.ReqGetIncubators;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.CacheService;
import com.solnovio.ttt.service.FilterService;
import com.solnovio.ttt.utils.ActivityUtils;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.common.ListViewFooter;
import com.solnovio.ttt.view.extra.slidingabovemenu.BaseSlideMenu;
import com.solnovio.ttt.view.extra.slidingabovemenu.SlidingAboveMenu;
import com.solnovio.ttt.view.startup.IncubatorFilterView;
import com.solnovio.ttt.view.startup.IncubatorListItemView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class TabIncubatorFragment extends Fragment {

	private List<FilterService.FilterGroup> selectedFilters;
	/**
	 * Keeps the selection and also writes it to the cache as JSON so onCreateView can restore it
	 * later; mContext must already be set by onCreate.
	 */
	public void setSelectedFilters(List<FilterService.FilterGroup> selectedFilters) {
		this.selectedFilters = selectedFilters;

		CacheService.getInstance().putCache(mContext, LAST_SELECTED_FILTERS, GSONUtil.getGsonInstence().toJson(selectedFilters));
	}
	
	/** 上次选中的过滤项 */
	private static final String LAST_SELECTED_FILTERS = "incubator_last_selected_filters";

	private View contentView;
	private Context mContext;
	private Handler mHandler;
	private View btnIncubatorJoin;
	private View btnFilter;
	private TextView lbTitle;
	private TextView lbSubTitle;
	private TextView lbListIndicator;
	
	private MAdapter mAdapter;
	private ListView listView;
	private ListViewFooter footerLoadMore;
	private List<Startup> startups = new ArrayList<Startup>();
	private int pageSize = 20;
	/**
	 * curPage is the last page loaded successfully and loadingPage is the page last requested, so
	 * equal values mean no request is pending; totalCount comes from the response's "count" field.
	 */
	private int curPage = 0,loadingPage = 0,totalCount = 0;
	
	private Runnable runUpdateListIndicator;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// On a repeat call the existing view is detached from its old parent, because a view can
		// have only one parent, and setup is skipped so the list and paging state are kept.
		if (contentView != null) {
			ViewGroup parent = (ViewGroup) contentView.getParent();
			if (parent != null) {
				parent.removeView(contentView);
			}
		} else {
			contentView = inflater.inflate(R.layout.tab_incubator_fragment, null);
			btnIncubatorJoin = contentView.findViewById(R.id.btnIncubatorJoin);
			lbTitle = (TextView) contentView.findViewById(R.id.lbTitle);
			lbSubTitle = (TextView) contentView.findViewById(R.id.lbSubTitle);
			btnFilter = contentView.findViewById(R.id.btnFilter);
			listView = (ListView) contentView.findViewById(R.id.lsInvestors);
			lbListIndicator = (TextView) contentView.findViewById(R.id.lbListIndicator);
			// Wrapping the blank view in a FrameLayout gives it layout params through addView, so
			// its height can be set to 50dp, which reserves space at the top of the list.
			FrameLayout headerParent = new FrameLayout(mContext);
			View header = new View(mContext);
			headerParent.addView(header);
			header.getLayoutParams().height = ViewUtils.dp2px(50);
			listView.addHeaderView(headerParent);
			footerLoadMore = new ListViewFooter(mContext);
			listView.addFooterView(footerLoadMore);
			mAdapter = new MAdapter();
			listView.setAdapter(mAdapter);
			lbListIndicator.setVisibility(View.GONE);
			listView.setOnScrollListener(onScrollListener);
			
			btnIncubatorJoin.setOnClickListener(onClickBtnIncubatorJoin);
			btnFilter.setOnClickListener(onClickBtnFilter);
			
			mHandler = new Handler();
			
			reqGetIncubators = new ReqGetIncubators();
			
			// If the saved JSON is malformed, the exception is printed, selectedFilters stays null
			// and the request keeps its own filters; reloadByFilter runs in every case.
			String strSavedFilters = CacheService.getInstance().getCache(mContext, LAST_SELECTED_FILTERS);
			if (null != strSavedFilters){
				try {
					selectedFilters = GSONUtil.getGsonInstence().fromJson(strSavedFilters, new TypeToken<List<FilterService.FilterGroup>>(){}.getType());
					reqGetIncubators.setFilters(selectedFilters);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}
			}
			reloadByFilter();
		}
		return contentView;
	}

	/**
	 * Acts only when the host activity is a MainActivity; the filter view is built once and
	 * refreshed with the current selection before each opening, and it may slide over all but 60dp
	 * of the screen width.
	 */
	View.OnClickListener onClickBtnFilter = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Activity act = ActivityUtils.scanForActivity(mContext);
			if (act instanceof MainActivity) {
				SlidingAboveMenu slidingAboveMenu = ((MainActivity)act).slidingAboveMenu;
				if(null == filterView) {
					initFilterView();
				}
				filterView.refreshSelections(selectedFilters);
				slidingAboveMenu.setRightView(filterView);
				slidingAboveMenu.getRightView().setAllowSlideLength(ViewUtils.getScreenWidth() - ViewUtils.dp2px(60));
				slidingAboveMenu.openSlideMenu(SlidingAboveMenu.SlideDirection.Right);
			}
		}
	};
	
	private IncubatorFilterView.OnSubmitListener onListenerFilterSubmit = null;
	
	private IncubatorFilterView filterView;
	private SlidingAboveMenu.OnMenuListener onMenuListener;
	
	private void initFilterView(){
		Activity act = ActivityUtils.scanForActivity(mContext);
		final SlidingAboveMenu slidingAboveMenu = ((MainActivity)act).slidingAboveMenu;
		
		filterView = new IncubatorFilterView(mContext);
		
		// A submit closes the menu, saves and applies the filters, and reloads after a 200ms
		// delay.
		onListenerFilterSubmit = new IncubatorFilterView.OnSubmitListener() {

			@Override
			public void onSubmit(final List<FilterService.FilterGroup> selectedFilters) {
				slidingAboveMenu.closeSlideMenu();
				
				TabIncubatorFragment.this.setSelectedFilters(selectedFilters);
				reqGetIncubators.setFilters(selectedFilters);
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						reloadByFilter();
					}
				}, 200);
			}

			
		};
		filterView.setOnSubmitListener(onListenerFilterSubmit);
		
		onMenuListener = new SlidingAboveMenu.OnMenuListener() {
			
			@Override
			public void didOpened(BaseSlideMenu slideView) {
				
			}
			
			@Override
			public void didDragOut(BaseSlideMenu slideView) {
				
			}
			
			@Override
			public void didDragIn(BaseSlideMenu slideView) {
				
			}
			
			@Override
			public void didClosed(BaseSlideMenu slideView) {
				
			}
		};
		slidingAboveMenu.registMenuListener(onMenuListener);
	}
	
	View.OnClickListener onClickBtnIncubatorJoin = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Users who are not logged in are sent to login; others get the join page in a web
			// view, whose address is built from the configured "staticUrl" with a default.
			if (!AccountService.getInstance().isAuthed()) {
				LoginFragment.startLogin(mContext);
			} else {
				//申请加盟协议页面
				WebViewActivity.showWebView(mContext, "孵化器加盟", ConfigUtil.getStringConfig("staticUrl", "http://www.static-host.example") + "/enroll/union2.html");
			}
		}
	};
	
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				
				// getLastVisiblePosition counts the header row but getCount does not; with 20
				// startups, this holds once list position 19 is visible.
				if (listView.getLastVisiblePosition() >= mAdapter.getCount() - 1) {
					// Example: with pageSize 20 and totalCount 45, loadingPage 2 gives 40 < 45, so
					// page 3 is requested; at loadingPage 3, 60 is not below 45 and paging stops.
					if (curPage == loadingPage && pageSize * (loadingPage) < totalCount) {//加载下一分页
						reqGetIncubators.page = curPage + 1;
						loadIncubator();
					}
				}
				// The runnable is created once and reused so removeCallbacks can cancel a pending
				// hide; the indicator disappears 500ms after scrolling stops and reappears on a
				// touch scroll.
				if (runUpdateListIndicator == null) {
					runUpdateListIndicator = new Runnable() {
						public void run() {
							lbListIndicator.setVisibility(View.GONE);
						}
					};
				}
				mHandler.removeCallbacks(runUpdateListIndicator);
				mHandler.postDelayed(runUpdateListIndicator, 500);
			} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				mHandler.removeCallbacks(runUpdateListIndicator);
				lbListIndicator.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (lbListIndicator.getVisibility() != View.GONE) {
				// The sum also counts the header and footer rows, so it is capped at the loaded
				// count; for example, with 20 loaded, first 15 and 7 visible give 22, which shows
				// as "20/45".
				int curNunber = firstVisibleItem + visibleItemCount;
				if (curNunber > startups.size()) {
					curNunber = startups.size();
				}
				
				lbListIndicator.setText(curNunber + "/" + totalCount);
			}
		}
	};
	
	public class MAdapter extends BaseAdapter
	{
		@Override
		public void notifyDataSetChanged() {
			// The footer shows the total once at least one page has loaded and the loaded pages
			// cover totalCount; for example, curPage 3 gives 60 >= 45. While curPage is 0 after a
			// reset, it shows the loading status.
			if(curPage>0 && (pageSize * curPage >= totalCount)) {
				footerLoadMore.showLoadedInfo("共" + startups.size() + "个孵化器");
			} else {
				footerLoadMore.showLoadingStatus();
			}
			super.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return startups.size();
		}

		@Override
		public Startup getItem(int position) {
			// Positions past the list give null, and getView then returns the view without setting
			// a startup.
			return position < startups.size() ? startups.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			IncubatorListItemView holder;
			// A recycled view is reused only if it is an IncubatorListItemView; otherwise a new
			// one is created.
			if (convertView != null && convertView instanceof IncubatorListItemView){
				holder = (IncubatorListItemView) convertView;
			}else{
				holder = new IncubatorListItemView(mContext);
			}
			
			Startup startup = getItem(position);
			if (startup != null) {
				holder.setStartup(this, startup);
			}
			
			return holder;
		}
	}

	private void reloadIncubators(){
		// A reset to 0 makes curPage equal loadingPage, so the guard in loadIncubator always lets
		// the reload through.
		totalCount = loadingPage = curPage = 0;
		
		reqGetIncubators.page = 1;
		
		// A non-empty list is cleared and redrawn first, and the method runs again after 100ms;
		// that run finds the list empty and calls loadIncubator.
		if (startups.size() > 0) {
			startups.clear();
			mAdapter.notifyDataSetChanged();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					TabIncubatorFragment.this.reloadIncubators();
				}
			}, 100);
		} else {
			loadIncubator();
		}
		
	}
	
	/**
	 * Built once in onCreateView; it carries the page number and filters between calls, and
	 * reqHandler holds the handler of the latest request.
	 */
	ReqGetIncubators reqGetIncubators;
	UiSafeHttpResponseHandler reqHandler;
	
	private void loadIncubator() {
		// Calls made while a request is pending are ignored.
		if (curPage == loadingPage) {
			loadingPage = reqGetIncubators.page;

			// The previous handler's task is cancelled before a new one starts.
			if (null != reqHandler) {
				reqHandler.cancelTask();
			}
			CacheJsonResponseHandler handler = new CacheJsonResponseHandler(mContext, reqGetIncubators.getCacheKey()) {

				@Override
				public boolean onSuccessJson(JsonElement res,
						boolean fromCache) {
					// Committing loadingPage as curPage reopens the guard for the next page; page
					// 1 replaces the list rather than appending to it.
					curPage = loadingPage;

					JsonObject response = res.getAsJsonObject();

					if (loadingPage == 1) {
						startups.clear();
					}

					totalCount = response.get("count").getAsInt();
					if (pageSize * curPage >= totalCount) {
					}

					// Missing or empty "data" adds nothing, but the adapter is still notified so
					// the footer state updates.
					List<Startup> data = GSONUtil
							.getGsonInstence()
							.fromJson(
									response.get("data"),
									new TypeToken<List<Startup>>() {
									}.getType());
					if (data != null && data.size() > 0) {
						startups.addAll(data);
					}

					mAdapter.notifyDataSetChanged();

					return false;
				}

				@Override
				public boolean onFailure(int statusCode, String errorInfo) {
					// Rolling loadingPage back lets the same page be requested again on the next
					// idle scroll.
					loadingPage = curPage;
					return super.onFailure(statusCode, errorInfo);
				}
			};
			// The cache keyed by the request is enabled only for the first page.
			handler.enableCache = reqGetIncubators.page == 1;
			reqHandler = handler;
			NetworkManager.startQuery(reqGetIncubators, handler);
		}
		
	}
	
	/**
	 * Only options whose val is not empty add their label, and a group whose only option has an
	 * empty val is skipped; for example, options labelled A with val "1" and B with val "" give
	 * the subtitle "A".
	 */
	private void reloadByFilter(){
		StringBuilder subTitle = new StringBuilder();
		if (null != selectedFilters && selectedFilters.size() > 0) {
			for (FilterService.FilterGroup group : selectedFilters) {
				if (null == group.options || group.options.size() <= 0) {
					continue;
				}
				if (group.options.size() == 1 && "".equals(group.options.get(0).val)) {
					continue;
				}
				for (FilterService.FilterItem item : group.options) {
					if ("".equals(item.val)) {
						continue;
					}
					
					subTitle.append(item.label).append(" ");
				}
			}
		}
		// Removes the space left after the last label; with no labels the subtitle becomes "全部".
		if (subTitle.length() > 0 && subTitle.lastIndexOf(" ") == subTitle.length() - 1) {
			subTitle.deleteCharAt(subTitle.length() - 1);
		} else if (subTitle.length() == 0) {
			subTitle.append("全部");
		}
		lbSubTitle.setText(subTitle);
		reloadIncubators();
	}
	
}
