/*
 * Shows a paged list of StartupSucceed entries with the same request, paging and scroll-indicator
 * scheme as the startup list. Page 1 is requested when the view is created, and each later page
 * when an idle scroll reaches the end. The response handler appends the parsed page to succeeds
 * and refreshes the adapter. The adapter's notifyDataSetChanged then shows a loading state or,
 * after the last page, the total count in the footer. curPage and loadingPage are shared by the
 * handler, scroll listener and adapter, and they are equal only when no request is pending.
 */
package com.solnovio.ttt.fragment.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.model.StartupSucceed;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.net.request.ReqGetStartupsList;
import com.solnovio.ttt.service.PreferService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.view.common.ListViewFooter;
import com.solnovio.ttt.view.startup.StartupListItemView2;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartupSucceedListFragment extends Fragment {
	public static final String ARG_STRING_FILTER = "strFilter";
	private String strFilter;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context ctx = getActivity();
		// The argument bundle must be present, and strFilter is used unchanged as the target of
		// every page request.
		strFilter = getArguments().getString(ARG_STRING_FILTER);
		
		contentView = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.startup_list_fragment, null);
		lsStartups = (ListView) contentView.findViewById(R.id.lsStartups);
		lbListIndicator = (TextView) contentView.findViewById(R.id.lbListIndicator);
		footerLoadMore = new ListViewFooter(ctx);
		FrameLayout footerParent = new FrameLayout(ctx);
		footerParent.addView(footerLoadMore);
		// The footer occupies position getCount(), which the end-of-list check in the scroll
		// listener relies on.
		lsStartups.addFooterView(footerParent);
		mAdapter = new MAdapter();
		lsStartups.setAdapter(mAdapter);
		lsStartups.setOnScrollListener(onScrollListener);
		lbListIndicator.setVisibility(View.GONE);
		mHandler = new Handler();
		
		loadStartups(1);
		return contentView;
	}
	
	private ViewGroup contentView;
	private ListView lsStartups;
	private TextView lbListIndicator;
	private MAdapter mAdapter;
	private Handler mHandler;
	private Runnable runUpdateListIndicator;
	private ReqGetStartupsList reqGetStartupList;
	private List<StartupSucceed> succeeds = new ArrayList<StartupSucceed>();
	/**
	 * pageSize only decides whether more pages exist: with 20 per page and a count of 30, page 2
	 * is the last.
	 */
	private int pageSize = 20;
	private int curPage = 0;
	private int loadingPage = 0;
	private int totalCount;
	private ListViewFooter footerLoadMore;
	
	private void loadStartups(final int page) {
		Log.d("//", ">>>>>>>> loadStartups");
		// Setting loadingPage ahead of curPage marks a request as in flight.
		loadingPage = page;
		UiSafeHttpJsonResponseHandler handler = new UiSafeHttpJsonResponseHandler(getActivity()) {
			@Override
			public boolean onSuccessJson(JsonElement res) {
				Log.d("//", ">>>>>>>> getProject response");
				JsonObject response = res.getAsJsonObject();
				// curPage advances only on success, which re-enables scroll-triggered loads.
				curPage = loadingPage;
				// A page-1 response replaces the list instead of appending to it.
				if (loadingPage == 1) succeeds.clear();
				totalCount = response.get("count").getAsInt();
				if (pageSize * loadingPage >= totalCount) {
					//no more load
				}
				List<StartupSucceed> data = GSONUtil.getGsonInstence().fromJson(response.get("data"), new TypeToken<List<StartupSucceed>>(){}.getType());
				PreferService.getInstance();
				if (data != null && data.size() > 0) {
					succeeds.addAll(data);
				}
				notifyDataSetChanged();
				return false;
			}
			@Override
			public boolean onFailure(int statusCode, String errorInfo) {
				// On failure the pending page is dropped, so the same page can be requested again.
				loadingPage = curPage;
				return super.onFailure(statusCode, errorInfo);
			}
		};
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("page", page);
		NetworkManager.startQuery(new GetRequest(strFilter, params), handler);
	}
	
	private void notifyDataSetChanged() {
		if (mAdapter != null) mAdapter.notifyDataSetChanged();
	}
	
	private OnScrollListener onScrollListener = new OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				if (lsStartups.getLastVisiblePosition() +1 >= mAdapter.getCount()) {
					// A load needs no pending request, and either no successful page yet or
					// pageSize * loadingPage below totalCount.
					if (curPage == loadingPage
							&& (curPage == 0 || pageSize * loadingPage < totalCount)) {
						loadStartups(curPage + 1);
					}
				}
				
				if (runUpdateListIndicator == null) {
					runUpdateListIndicator = new Runnable() {
						
						@Override
						public void run() {
							lbListIndicator.setVisibility(View.GONE);
						}
					};
				}
				mHandler.removeCallbacks(runUpdateListIndicator);
				// The indicator hides 500 ms after scrolling stops, and a new touch scroll cancels
				// that hide.
				mHandler.postDelayed(runUpdateListIndicator, 500);
			} else if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				mHandler.removeCallbacks(runUpdateListIndicator);
				lbListIndicator.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (lbListIndicator.getVisibility() == View.GONE) return;
			int curPosition = firstVisibleItem + visibleItemCount;
			// The value is capped because visibleItemCount also counts the footer row.
			if (curPosition > mAdapter.getCount()) curPosition = mAdapter.getCount();
			lbListIndicator.setText(curPosition + "/" + totalCount);
		}
	};
	
	private class MAdapter extends BaseAdapter {
		PreferService preferService = PreferService.getInstance();
		@Override
		public void notifyDataSetChanged() {
			// With a count of 30, curPage 2 gives 40 >= 30, so the footer switches from the
			// loading state to the total.
			if (curPage > 0 && (pageSize * curPage >= totalCount)) {
				//所有数据加载完
				footerLoadMore.showLoadedInfo("共" + totalCount + "个成功案例");
			} else {
				if (curPage > 0 && pageSize <= 4) loadStartups(curPage + 1);
				footerLoadMore.showLoadingStatus();
			}
			
			super.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return succeeds.size();
		}

		@Override
		public StartupSucceed getItem(int position) {
			return succeeds.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StartupListItemView2 startupListItemView;
			// A recycled row is reused when it is already a StartupListItemView2.
			if (convertView != null && convertView instanceof StartupListItemView2) {
				startupListItemView = (StartupListItemView2) convertView;
			} else {
				startupListItemView = new StartupListItemView2(getActivity());
				// New rows get setScrollHidden(false), whereas the startup list passes its
				// isEnableHidden argument.
				startupListItemView.setScrollHidden(false);
				convertView = startupListItemView;
			}
			StartupSucceed item = getItem(position);
			// Rows are bound through setStartupSucceed rather than setStartup, with this adapter
			// passed along.
			startupListItemView.setStartupSucceed(this, item);
			return convertView;
		}
		
	}
}
