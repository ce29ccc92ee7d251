/*
 * Shows a paged list of startups, requesting page 1 when the view is created and each later page
 * when an idle scroll reaches the end of the list. loadStartups sends a GetRequest built from
 * strFilter. Its response handler appends the parsed page to startups and calls the adapter's
 * notifyDataSetChanged, which drops entries PreferService marks hidden, updates the footer and may
 * chain another load. curPage and loadingPage are shared by the handler, the scroll listener and
 * the adapter. They are equal only when no request is pending, and that is how further page
 * requests are held back.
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
import com.solnovio.ttt.model.Startup;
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

public class StartupListFragment extends Fragment {
	public static final String ARG_STRING_FILTER = "strFilter";
	/**
	 * When this argument is absent, new rows are created with setScrollHidden(true).
	 */
	public static final String ARG_IS_ENABLE_HIDDEN = "isEnableHidden";
	private String strFilter;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context ctx = getActivity();
		// The argument bundle must be present, and strFilter becomes the target of every page
		// request.
		strFilter = getArguments().getString(ARG_STRING_FILTER);
		isEnableHidden = getArguments().getBoolean(ARG_IS_ENABLE_HIDDEN, true);
		
		contentView = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.startup_list_fragment, null);
		lsStartups = (ListView) contentView.findViewById(R.id.lsStartups);
		lbListIndicator = (TextView) contentView.findViewById(R.id.lbListIndicator);
		footerLoadMore = new ListViewFooter(ctx);
		FrameLayout footerParent = new FrameLayout(ctx);
		footerParent.addView(footerLoadMore);
		// The footer sits at adapter position getCount(), so the end-of-list check in the scroll
		// listener fires once the footer or the last row is visible.
		lsStartups.addFooterView(footerParent);
		mAdapter = new MAdapter();
		lsStartups.setAdapter(mAdapter);
		lsStartups.setOnScrollListener(onScrollListener);
		lbListIndicator.setVisibility(View.GONE);
		mHandler = new Handler();
		
		// Page numbers start at 1, and a page-1 response clears any rows already held.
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
	private List<Startup> startups = new ArrayList<Startup>();
	/**
	 * Pages are taken to hold pageSize rows, so all pages are loaded once pageSize * curPage >=
	 * totalCount; for example, 45 results need pages 1 to 3. curPage is the last page received and
	 * loadingPage the one requested, and they differ only while a request is pending.
	 */
	private int pageSize = 20;
	private int curPage = 0;
	private int loadingPage = 0;
	/**
	 * Comes from the latest response's "count" field and counts entries before any are hidden.
	 */
	private int totalCount;
	private boolean isEnableHidden;
	private ListViewFooter footerLoadMore;
	
	private void loadStartups(final int page) {
		Log.d("//", ">>>>>>>> loadStartups");
		// Marking the page as in flight blocks scroll-triggered loads until the response or
		// failure arrives.
		loadingPage = page;
		UiSafeHttpJsonResponseHandler handler = new UiSafeHttpJsonResponseHandler(getActivity()) {
			@Override
			public boolean onSuccessJson(JsonElement res) {
				Log.d("//", ">>>>>>>> getProject response");
				JsonObject response = res.getAsJsonObject();
				// The response is taken as the answer to loadingPage, so curPage catches up and
				// loads are allowed again.
				curPage = loadingPage;
				if (loadingPage == 1) startups.clear();
				totalCount = response.get("count").getAsInt();
				if (pageSize * loadingPage >= totalCount) {
					//no more load
				}
				List<Startup> data = GSONUtil.getGsonInstence().fromJson(response.get("data"), new TypeToken<List<Startup>>(){}.getType());
				if (data != null && data.size() > 0) {
					startups.addAll(data);
				}
				
				// The listener receives the page as parsed, before the adapter removes hidden
				// entries, and data may be null or empty.
				if (loadDataListener != null) {
					loadDataListener.loadNewData(loadingPage, data);
				}
				
				notifyDataSetChanged();
				return false;
			}
			@Override
			public boolean onFailure(int statusCode, String errorInfo) {
				// Rolling loadingPage back to curPage lets the next idle scroll at the end retry
				// the same page.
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
				// With 20 rows the footer is position 20, so a last visible position of 19 or 20
				// counts as reaching the end.
				if (lsStartups.getLastVisiblePosition() +1 >= mAdapter.getCount()) {
					// A load starts only when nothing is pending and either no page has arrived
					// yet (curPage 0, as after a failed first request) or more results remain.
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
				// Any pending hide is replaced, so the indicator stays visible until 500 ms after
				// the latest stop.
				mHandler.removeCallbacks(runUpdateListIndicator);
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
			// visibleItemCount includes the footer, so the sum is capped at the row count: rows 15
			// to 19 plus the footer give 15 + 6 = 21, shown as 20/45.
			if (curPosition > mAdapter.getCount()) curPosition = mAdapter.getCount();
			lbListIndicator.setText(curPosition + "/" + totalCount);
		}
	};
	
	/**
	 * The adapter's notifyDataSetChanged also filters hidden entries and sets the footer, so every
	 * refresh goes through it.
	 */
	private class MAdapter extends BaseAdapter {
		PreferService preferService = PreferService.getInstance();
		@Override
		public void notifyDataSetChanged() {
			// Hidden entries are collected first and removed after the loop, because removing
			// inside a for-each over the same list throws ConcurrentModificationException.
			List<Startup> hides = null;
			for (Startup startup : startups) {
				if (preferService.hasStartupHiden(startup.id)) {
					if (hides == null) hides = new ArrayList<Startup>();
					hides.add(startup);
				}
			}
			if (hides != null) {
				for (Startup startup : hides) {
					startups.remove(startup);
				}
			}
			
			// Once every page is in, the footer shows totalCount and, if rows were removed, how
			// many; 45 total with 42 left reports 3 hidden.
			if (curPage > 0 && (pageSize * curPage >= totalCount)) {
				//所有数据加载完
				if (totalCount == startups.size()) {
					//没有隐藏项目
					footerLoadMore.showLoadedInfo("共" + totalCount + "个项目");
				} else {
					//有隐藏项目
					footerLoadMore.showLoadedInfo("共" + totalCount + "个项目," + 
								"隐藏了" + (totalCount - startups.size()) + "个");
				}
			} else {
				// If hiding leaves four or fewer rows, the list may be too short to scroll, so the
				// next page is requested directly when none is pending.
				if (curPage > 0 && curPage == loadingPage && startups.size() <= 4) loadStartups(curPage + 1);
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
			return startups.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they shift when hidden entries are removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StartupListItemView2 startupListItemView;
			// A recycled row keeps the setScrollHidden value it got at creation, and only the
			// bound startup changes.
			if (convertView != null && convertView instanceof StartupListItemView2) {
				startupListItemView = (StartupListItemView2) convertView;
			} else {
				startupListItemView = new StartupListItemView2(getActivity());
				startupListItemView.setScrollHidden(isEnableHidden);
				convertView = startupListItemView;
			}
			Startup item = getItem(position);
			startupListItemView.setStartup(this, item);
			return convertView;
		}
		
	}
	
	public interface LoadDataListener {
		public void loadNewData(int page, List<Startup> data);
	}
	
	/**
	 * The listener is optional and sees page 1 only if it is set before that response arrives.
	 */
	private LoadDataListener loadDataListener;
	public void setLoadDataListener(LoadDataListener loadDataListener) {
		this.loadDataListener = loadDataListener;
	}
}
