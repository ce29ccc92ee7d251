/*
 * Lists recent visitors to a startup that is passed into the activity as JSON. showStartupViews
 * puts the serialized Startup into the intent, and onCreate parses it, binds the items list to an
 * InvestorsListView and loads page 1. When scrolling stops at the end of the list, the next page
 * is requested if no request is pending and more records remain. Each response appends the
 * returned users as they are, without dropping duplicates, and hides the loading footer once the
 * pages cover the server count.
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
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.request.ReqGetStartupViews;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.common.EmptyView;
import com.solnovio.ttt.view.common.InvestorsListView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class StartupViewersActivity extends Activity {

	public static final String INTENT_STARTUP = "startup";
	
	private TitleDefault titleDefault;
	private InvestorsListView lsItems;
	private EmptyView panelEmpty;
	
	/**
	 * onCreate finishes the activity if this extra is missing or empty.
	 */
	public  static void showStartupViews(Context ctx, Startup startup) {
		Intent intent = new Intent(ctx, StartupViewersActivity.class);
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
				finish();
				return;
			}
			
			startup = GSONUtil.getGsonInstence().fromJson(strStartup, Startup.class);
			
			setContentView(R.layout.my_followers_activity);
			titleDefault = (TitleDefault) findViewById(R.id.title);
			lsItems = (InvestorsListView) findViewById(R.id.lsItems);
			panelEmpty = (EmptyView) findViewById(R.id.panelEmpty);
			
			titleDefault.setTitle("最近访客");
			
			lsItems.setUsers(items);
			lsItems.setOnScrollListener(onScrollListeners);

			loadViewers(1);
		}

	/**
	 * currentPage is the last page loaded; loadingPage differs from it only while a request is
	 * pending.
	 */
	private int currentPage = 0;
	private int loadingPage = 0;
	private int pageSize = 20;
	private int count = 0;
	
	AbsListView.OnScrollListener onScrollListeners = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE) {
				
				// Fires once the last item is visible and no request is pending.
				if (lsItems.getLastVisiblePosition() >= items.size() - 1 && loadingPage == currentPage) {
					// currentPage 0 means nothing has loaded yet; otherwise, with currentPage 1
					// and count 30, 20 < 30 lets page 2 load.
					if (currentPage == 0 || currentPage * pageSize < count) {
						loadViewers(currentPage + 1);
					}
				}

			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
		}
	};

	private void loadViewers(int page) {
		// Marks the request as pending until the handler succeeds or rolls it back.
		loadingPage = page;

		ReqGetStartupViews req = new ReqGetStartupViews();
		req.startupId = startup.id;
		req.page = page;
		
		CacheJsonResponseHandler handler = new CacheJsonResponseHandler(this,req.getUrl()) {

			@Override
			public boolean onSuccessJson(JsonElement response, boolean fromCache) {
				currentPage = page;

                JsonObject res = response.getAsJsonObject();
				count = res.get("count").getAsInt();

				List<User> data = GSONUtil.getGsonInstence().fromJson(res.get("data"),
                        new TypeToken<List<User>>() {}.getType());

				if (currentPage == 1) {
					// An empty first page shows the empty panel and returns before clearing items
					// or hiding the footer.
					if (data == null || data.size() == 0) {
						panelEmpty.setVisibility(View.VISIBLE);
						panelEmpty.setInfo("没有最近访问记录");
						return false;
					}

					items.clear();
				}

				if (data != null && data.size() > 0) {
					items.addAll(data);
				}

				// With page 2 and count 30, 40 >= 30, so no more pages are offered.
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
		// Only the first page uses the cache; later pages are always fetched fresh.
		handler.enableCache = page == 1;
		NetworkManager.startQuery(req, handler);
	}
}
