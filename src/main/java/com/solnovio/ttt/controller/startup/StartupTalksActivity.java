/*
 * Lists investors who have had talks with a startup that is passed into the activity as JSON.
 * showStartupTalks puts the serialized Startup into the intent, and onCreate parses it, binds the
 * items list to an InvestorsListView and loads page 1. When scrolling stops at the end of the
 * list, the next page is requested if no request is pending and more records remain. The response
 * handler keeps each investor only once by id, appends them, and hides the loading footer once the
 * pages cover the server count. Only the page-1 request uses the response cache.
 */
package com.solnovio.ttt.controller.startup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.StartupIntroRecord;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.request.ReqGetStartupIntros;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.common.EmptyView;
import com.solnovio.ttt.view.common.InvestorsListView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class StartupTalksActivity extends Activity {

	public static final String INTENT_STARTUP = "startup";
	
	private TitleDefault titleDefault;
	private InvestorsListView lsItems;
	private EmptyView panelEmpty;
	
	/**
	 * onCreate finishes the activity if this extra is missing or empty, so callers must pass a
	 * Startup.
	 */
	public  static void showStartupTalks(Context ctx, Startup startup) {
		Intent intent = new Intent(ctx, StartupTalksActivity.class);
		intent.putExtra(INTENT_STARTUP, GSONUtil.getGsonInstence().toJson(startup));
		ctx.startActivity(intent);
	}
	
	private Startup startup;
	private List<User> items = new ArrayList<User>();
		@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			String strStartup = getIntent().getStringExtra(INTENT_STARTUP);
			if (strStartup == null || strStartup.length() == 0) {
				// Returns before any view is set up or any request is made.
				finish();
				return;
			}
			
			startup = GSONUtil.getGsonInstence().fromJson(strStartup, Startup.class);
			
			setContentView(R.layout.my_followers_activity);
			titleDefault = (TitleDefault) findViewById(R.id.title);
			lsItems = (InvestorsListView) findViewById(R.id.lsItems);
			panelEmpty = (EmptyView) findViewById(R.id.panelEmpty);
			
			titleDefault.setTitle("约谈记录");
			
			lsItems.setUsers(items);
			lsItems.setOnScrollListener(onScrollListeners);
			loadIntros(1);
		}
	

	/**
	 * Last page loaded successfully; loadingPage differs from it only while a request is pending.
	 */
	private int currentPage = 0;
	private int loadingPage = 0;
	/**
	 * Used only to judge whether more pages remain, compared against count.
	 */
	private int pageSize = 20;
	private int count = 0;

	AbsListView.OnScrollListener onScrollListeners = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE) {

				// The list counts as scrolled to the end once its last item is visible, and the
				// check on loadingPage stops a second request while one is pending.
				if (lsItems.getLastVisiblePosition() >= items.size() - 1 && loadingPage == currentPage) {
					// With currentPage 2 and count 45, 40 < 45, so page 3 is requested.
					if (currentPage == 0 || currentPage * pageSize < count) {
						loadIntros(currentPage + 1);
					}
				}

			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
		}
	};

	/**
	 * final because the anonymous handler reads page after this method returns.
	 */
	private void loadIntros(final int page) {
		loadingPage = page;
		ReqGetStartupIntros req = new ReqGetStartupIntros();
		req.startupId = startup.id;
		req.page = page;
		CacheJsonResponseHandler handler = new CacheJsonResponseHandler(this,req.getUrl()) {
			@Override
			public boolean onSuccessJson(JsonElement response, boolean fromCache) {
				// Set before the empty check, so an empty first page still counts as loaded.
				currentPage = page;
                JsonObject res = response.getAsJsonObject();
				count = res.get("count").getAsInt();

				List<StartupIntroRecord> data = GSONUtil.getGsonInstence().fromJson(res.get("data"),
                        new TypeToken<List<StartupIntroRecord>>() {}.getType());

				if (currentPage == 1) {
					// An empty first page shows the empty panel and returns before clearing items
					// or touching the footer.
					if (data == null || data.size() == 0) {
						panelEmpty.setVisibility(View.VISIBLE);
						panelEmpty.setInfo("还没有投资人约谈");
						return false;
					}

					items.clear();
				}

				// Collect each investor once, skipping those already listed or already collected
				ArrayList<User> temp = new ArrayList<User>();
				if (data != null && data.size() > 0){
					for (StartupIntroRecord introRecord : data) {
						boolean isExist = false;
						for (User item : items) {
							// Matches by User.id with equals, scanning both the shown list and
							// this page's collected investors.
							if (introRecord.investor != null && introRecord.investor.id.equals(item.id)) {
								isExist = true;
								break;
							}
						}
						
						if (!isExist) {
							for (User item : temp) {
								if (introRecord.investor != null && introRecord.investor.id.equals(item.id)) {
									isExist = true;
									break;
								}
							}
						}
						if (!isExist) {
							temp.add(introRecord.investor);
						}
					}
				}
				
				if (data != null && data.size() > 0) {
					items.addAll(temp);
				}

				// The end test counts pages rather than items, because dropping duplicates can
				// leave fewer items than currentPage * pageSize; with page 3 and count 45, 60 >=
				// 45 hides the footer.
				if (currentPage * pageSize >= count) {
					lsItems.setLoadingFooterVisible(false);
				}

				lsItems.notifyDataSetChanged();

				return false;
			}

			@Override
			public boolean onFailure(int statusCode, String errorInfo) {
				// Rolling back lets the next idle scroll ask for the same page again.
				loadingPage = currentPage;
				return super.onFailure(statusCode, errorInfo);
			}
		};
		// Later pages are always fetched fresh.
		handler.enableCache = page == 1;
		NetworkManager.startQuery(req, handler);
	}
}
