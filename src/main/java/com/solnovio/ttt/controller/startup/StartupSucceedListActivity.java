/*
 * Shows a paged list of StartupSucceed records fetched from "/succeeds". onCreate builds the list
 * with a footer and requests page 1. The scroll listener asks for the next page when the list
 * comes to rest at its end, and the response handler appends the records and refreshes the
 * adapter, whose notifyDataSetChanged switches the footer between a loading state and the final
 * total. curPage and loadingPage differ only while a request is pending, which holds off further
 * requests; a failure resets loadingPage so the page can be asked for again. A position indicator
 * shows "shown/total" while the user drags and hides 500 ms after scrolling stops.
 */
package com.solnovio.ttt.controller.startup;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.model.StartupSucceed;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.net.request.ReqGetStartupsList;
import com.solnovio.ttt.service.PreferService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.common.ListViewFooter;
import com.solnovio.ttt.view.startup.StartupListItemView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartupSucceedListActivity extends BaseActivity {

	/**
	 * Backing data for MAdapter; a page-1 response empties it before adding, and later pages
	 * append.
	 */
	private List<StartupSucceed> succeeds = new ArrayList<StartupSucceed>();
	/**
	 * Server-reported total from the response's "count", used both for the end-of-list test and
	 * for the indicator text.
	 */
	private int totalCount;
	private TitleDefault title;
	private ListView lsStartups;
	private TextView lbListIndicator;
	private ListViewFooter footerLoadMore;
	private ViewGroup contentView;
	private MAdapter mAdapter;
	private ReqGetStartupsList reqGetStartupList;
	private Runnable runUpdateListIndicator;
	private Handler mHandler;
	
	/**
	 * Not sent with the request, only compared with totalCount: with curPage 1 and totalCount
	 * 1500, 1000 < 1500, so another page may be requested.
	 */
	private int pageSize = 1000;
	private int curPage = 0;
	/**
	 * Page most recently requested; equals curPage when no request is pending.
	 */
	private int loadingPage = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.startup_list_activity, null);
		setContentView(contentView);
		title = (TitleDefault) contentView.findViewById(R.id.title);
		lsStartups = (ListView) contentView.findViewById(R.id.lsStartups);
		lbListIndicator = (TextView) contentView.findViewById(R.id.lbListIndicator);
		footerLoadMore = new ListViewFooter(this);
		FrameLayout footerParent = new FrameLayout(this);
		footerParent.addView(footerLoadMore);
		lsStartups.addFooterView(footerParent);
		mAdapter = new MAdapter();
		lsStartups.setAdapter(mAdapter);
		lsStartups.setOnScrollListener(onScrollListener);
		
		// Starts hidden, and onScroll only updates the text while it is visible.
		lbListIndicator.setVisibility(View.GONE);
		title.setTitle("成功案例");
		mHandler = new Handler();

		// curPage stays 0 until this succeeds, which keeps the footer in its loading state.
		loadStartups(1);
	}

	private void loadStartups(int page) {
		Log.d("//", ">>>>>>>> loadStartups");
		// Set before the request so the scroll listener sees a pending load (loadingPage !=
		// curPage) and won't start another.
		loadingPage = page;
		UiSafeHttpJsonResponseHandler handler = new UiSafeHttpJsonResponseHandler(this) {
			@Override
			public boolean onSuccessJson(JsonElement res) {
				Log.d("//", ">>>>>>>> getProject response");
                JsonObject response = res.getAsJsonObject();
				// The requested page becomes the loaded page only on success.
				curPage = loadingPage;
				if (loadingPage == 1) {
					succeeds.clear();
				}
				totalCount = response.get("count").getAsInt();
				if (pageSize * loadingPage >= totalCount) {
				}
				List<StartupSucceed> data = GSONUtil.getGsonInstence().fromJson(response.get("data"),
                        new TypeToken<List<StartupSucceed>>() {}.getType());
				PreferService.getInstance();
				if (data != null && data.size() > 0) {
					succeeds.addAll(data);
				}
				// Goes through MAdapter's override, which also decides the footer's state.
				notifyDataSetChanged();

				return false;
			}
			
			@Override
			public boolean onFailure(int statusCode, String errorInfo) {
				loadingPage = curPage;
				return super.onFailure(statusCode, errorInfo);
			}
		};
		// Only the page number is sent; the page size is left to the server.
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("page", page);
		NetworkManager.startQuery(new GetRequest( "/succeeds", params), handler);
	}

	private void notifyDataSetChanged() {
		// Guards calls made before onCreate has created the adapter.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private class MAdapter extends BaseAdapter {
		@Override
		public void notifyDataSetChanged() {
			// curPage 0 means nothing has loaded yet, so the footer keeps loading; with curPage 2
			// and totalCount 1500, 2000 >= 1500 and the footer shows the total instead.
			if (curPage > 0 && pageSize * curPage >= totalCount) {
				footerLoadMore.showLoadedInfo("共" + totalCount+ "个成功案例");
			} else {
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StartupListItemView startupListItemView;
			// A recycled view is reused only if it is a StartupListItemView; otherwise a new one
			// is made.
			if (convertView == null || !(convertView instanceof StartupListItemView)) {
				startupListItemView = new StartupListItemView(StartupSucceedListActivity.this);
				convertView = startupListItemView;
			} else {
				startupListItemView = (StartupListItemView) convertView;
			}
			StartupSucceed data = getItem(position);
			// Hands the adapter itself to the item view along with its record.
			startupListItemView.setStartupSucceed(this, data);
			return convertView;
		}
	}

	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE) {
				// The footer sits at position getCount(), so with 20 items this holds once item 19
				// or the footer is visible, and at once on an empty list.
				if (lsStartups.getLastVisiblePosition() + 1 >= mAdapter.getCount()) {
					// A page is requested only when none is pending and either no page has loaded
					// yet or more items remain.
					if (curPage == loadingPage && (curPage == 0 || pageSize * loadingPage < totalCount)) {
						loadStartups(curPage + 1);
					}
				}

				// Created once and kept so that removeCallbacks can cancel the same pending hide.
				if (runUpdateListIndicator == null) {
					runUpdateListIndicator = new Runnable() {
						@Override
						public void run() {
							lbListIndicator.setVisibility(View.GONE);
						}
					};
				}

				mHandler.removeCallbacks(runUpdateListIndicator);
				mHandler.postDelayed(runUpdateListIndicator, 500);
			} else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
				// Cancels a pending hide so the indicator stays up while the user drags.
				mHandler.removeCallbacks(runUpdateListIndicator);
				lbListIndicator.setVisibility(View.VISIBLE);
			}

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			if (lbListIndicator.getVisibility() != View.GONE) {
				// visibleItemCount can include the footer, so with 20 items, first 13 and 8
				// visible this gives 21, which is clamped to 20.
				int curPosition = firstVisibleItem + visibleItemCount;
				if (curPosition > mAdapter.getCount()) {
					curPosition = mAdapter.getCount();
				}
				lbListIndicator.setText(curPosition + "/" + totalCount);
			}
		}
	};
}
