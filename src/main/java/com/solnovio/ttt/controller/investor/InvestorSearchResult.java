/*
 * Shows a paged list of users matching a search keyword taken from the launching intent, and
 * closes at once when that keyword is missing or empty. onCreate wires the list, footer and scroll
 * listener, then requests page 1. When scrolling stops with the last row or the footer in view,
 * the next page is requested; search allows only one request at a time. The response handler
 * replaces or appends rows and sets totalCount, which drives both the footer state and a
 * "shown/total" indicator. The indicator appears during touch scrolling and hides 500 ms after
 * scrolling stops.
 */
package com.solnovio.ttt.controller.investor;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.ReqSearchUsers;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.common.ListViewFooter;
import com.solnovio.ttt.view.investor.InvestorItemView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 投资人搜索
 * 
 */
public class InvestorSearchResult extends BaseActivity {
	public static final String INTENT_SEARCH_KEY = "searchKey";
	private TitleDefault titleDefault;
	private String seachKey;
	private ListView lsInvestors;
	private InvestorAdapter mAdatper;
	private ListViewFooter footerLoadMore;
	private List<User> investors = new ArrayList<User>();
	private int pageSize = 20;
	/**
	 * curPage is the last page that arrived, or 0 before any; loadingPage is the page in flight,
	 * committed to curPage on success and rolled back on failure.
	 */
	private int curPage = 0;
	private int loadingPage = 0;
	/**
	 * Server-reported total from the "count" field; it is the denominator of the indicator and
	 * decides whether more pages exist.
	 */
	private int totalCount = 0;
	private View panelNoResult;
	private View panelData;
	/**
	 * Guards against overlapping requests; both the success and failure handlers clear it.
	 */
	private boolean isSearching = false;
	private ReqSearchUsers reqSearchUsers;
	private TextView lbListIndicator;
	private Handler mHandler;
	private Runnable runUpdateListIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		seachKey = getIntent().getStringExtra(InvestorSearchResult.INTENT_SEARCH_KEY);
		// Finishes before setContentView, so no view is touched when there is nothing to search.
		if (seachKey == null || seachKey.length() == 0) {
			this.finish();
			return;
		}
		setContentView(R.layout.startup_search_result);
		titleDefault = (TitleDefault) findViewById(R.id.title);
		lsInvestors = (ListView) findViewById(R.id.lssStartups);
		panelNoResult = (View) findViewById(R.id.panelNoResult);
		panelData = (View) findViewById(R.id.panelData);
		lbListIndicator = (TextView) findViewById(R.id.lbListIndicator);
		titleDefault.setTitle(seachKey);

		footerLoadMore = new ListViewFooter(this);
		// The footer is added before setAdapter, which older ListView versions require for
		// footers.
		lsInvestors.addFooterView(footerLoadMore);
		mAdatper = new InvestorAdapter();
		lsInvestors.setAdapter(mAdatper);
		lsInvestors.setOnItemClickListener(onItemClickListener);
		lsInvestors.setOnScrollListener(onScrollListener);

		lbListIndicator.setVisibility(View.GONE);
		mHandler = new Handler();
		search(1);
		
		Properties props = new Properties();
		props.put("key", seachKey);
		StatService.trackCustomKVEvent(this, "search_user", props);
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}
	};

	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE) {
				// getCount excludes the footer, so this holds once the last data row or the footer
				// is visible; with no rows, count - 1 is -1 and it always holds.
				if (lsInvestors.getLastVisiblePosition() >= mAdatper.getCount() - 1) {
					// Loads the next page only while fewer rows than totalCount are loaded, or page 1
					// while no page has arrived yet. For example, pageSize 20, curPage 2, totalCount
					// 45: 40 < 45, so page 3 is requested.
					if (curPage == 0 || pageSize * curPage < totalCount) {
						search(curPage + 1);
					}
				}
				// Built once and reused so that removeCallbacks can cancel a hide that was posted
				// earlier.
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
				mHandler.removeCallbacks(runUpdateListIndicator);
				lbListIndicator.setVisibility(View.VISIBLE);
				// Converts the 0-based position into a count of rows shown.
				refreshIndicator(lsInvestors.getLastVisiblePosition() + 1);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Updates only while the indicator is visible, that is, between a touch scroll and the
			// delayed hide.
			if (lbListIndicator.getVisibility() != View.GONE) {
				refreshIndicator(firstVisibleItem + visibleItemCount);
			}
		}

		private void refreshIndicator(int lastVisibleItem) {
			int curPosition = lastVisibleItem;
			// Visible positions include the footer, so the count is clamped: with 20 rows and the
			// footer visible, 21 becomes 20 and the text reads "20/45" when the total is 45.
			if (curPosition > investors.size()) {
				curPosition = investors.size();
			}
			lbListIndicator.setText(curPosition + "/" + totalCount);
		}
	};

	private void search(final int page) {
		if (isSearching) {
			Log.w("InvestorSearch", "is searching");
			return;
		}
		loadingPage = page;
		isSearching = true;
		final ReqSearchUsers req = new ReqSearchUsers();
		req.keyword = seachKey;
		req.page = page;
		NetworkManager.startQuery(req, new UiSafeHttpJsonResponseHandler(this) {
			@Override
			public boolean onSuccessJson(JsonElement res) {
				// State is committed before the response is checked, so a reply without "count"
				// still releases the guard.
				reqSearchUsers = req;
				curPage = loadingPage;
				isSearching = false;
				JsonObject response = res.getAsJsonObject();
				if (response == null || !response.has("count")) {
					return false;
				}
				// Page 1 replaces the list, while later pages append to it.
				if (page == 1) {
					investors.clear();
				}
				totalCount = response.get("count").getAsInt();
				// A zero count swaps to the no-result panel and leaves the adapter untouched.
				if (totalCount == 0) {
					showNoResult();
				} else {
					if (curPage * pageSize >= totalCount) {
					}
					List<User> data = GSONUtil.getGsonInstence().fromJson(response.get("data"), new TypeToken<List<User>>() {
					}.getType());
					if (data != null && data.size() > 0) {
						investors.addAll(data);
					}
					// Goes through the adapter override, which also updates the footer.
					mAdatper.notifyDataSetChanged();
				}

				return false;
			}

			@Override
			public boolean onFailure(int statusCode, String errorInfo) {
				// Restores loadingPage to the last page that arrived, so the next scroll retries
				// the same page.
				loadingPage = curPage;
				isSearching = false;
				return super.onFailure(statusCode, errorInfo);
			}
		});
	}

	private void showNoResult() {
		panelData.setVisibility(View.GONE);
		panelNoResult.setVisibility(View.VISIBLE);
	}

	public class InvestorAdapter extends BaseAdapter {

		@Override
		public void notifyDataSetChanged() {
			// Example: pageSize 20, curPage 3 and totalCount 45 give 60 >= 45, so the footer shows
			// the final row count; it shows loading while curPage is 0.
			if (curPage > 0 && pageSize * curPage >= totalCount) {
				footerLoadMore.showLoadedInfo("共" + investors.size() + "个投资人");
			} else {
				footerLoadMore.showLoadingStatus();
			}
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return investors != null ? investors.size() : 0;
		}

		@Override
		public User getItem(int position) {
			return investors.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InvestorItemView holder;
			// Reuses only an InvestorItemView; any other recycled view is replaced by a new one.
			if (convertView != null && convertView instanceof InvestorItemView) {
				holder = (InvestorItemView) convertView;
			} else {
				holder = new InvestorItemView(InvestorSearchResult.this);
			}
			User user = getItem(position);
			if (user != null) {
				holder.setInvestor(user);
			}
			return holder;
		}

	}

}
