/*
 * Shows a paged list of users who follow some entity. onCreate builds the endpoint path once into
 * strUrl and loads page 1, and idle scroll events fetch further pages. Paging is coordinated by
 * loadingPage (the page requested), currentPage (the last page received), count (the server's
 * total) and a fixed pageSize of 20. A load only starts when the two page counters agree, so one
 * request at a time is started from scrolling. Success advances currentPage and failure rolls
 * loadingPage back. Rows go into one shared list that the list view displays.
 */
package com.solnovio.ttt.controller.me;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.common.EmptyView;
import com.solnovio.ttt.view.common.InvestorsListView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the followers of an entity page by page. Without extras it lists the followers of the
 * logged-in user (GET /users/{me}/followers); showFollowers picks another entity, e.g. a startup
 * (GET /startups/{id}/followers).
 */
public class MyFollowersActivity extends Activity {

	public static final String INTENT_ENTITY_TYPE = "entityType";
	public static final String INTENT_ENTITY_ID = "entityId";

	private TitleDefault titleDefault;
	private InvestorsListView lsItems;
	private EmptyView panelEmpty;

	private String strUrl;
	private List<User> items = new ArrayList<User>();

	/**
	 * Stores the enum's name, not its ordinal; onCreate builds the URL path from that name.
	 */
	public static void showFollowers(Context ctx, Const.EntityType entityType, long entityId) {
		Intent intent = new Intent(ctx, MyFollowersActivity.class);
		intent.putExtra(INTENT_ENTITY_TYPE, entityType.name());
		intent.putExtra(INTENT_ENTITY_ID, entityId);
		ctx.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String strEntityType = getIntent().getStringExtra(INTENT_ENTITY_TYPE);
		// A missing id reads as 0. Either a missing type or a zero id selects the logged-in user's
		// own followers.
		long entityId = getIntent().getLongExtra(INTENT_ENTITY_ID, 0);

		setContentView(R.layout.my_followers_activity);
		titleDefault = (TitleDefault) findViewById(R.id.title);
		lsItems = (InvestorsListView) findViewById(R.id.lsItems);
		panelEmpty = (EmptyView) findViewById(R.id.panelEmpty);

		// The path is the lowercased entity type plus "s", e.g. Startup 7 gives /startups/7/followers.
		if (strEntityType == null || entityId == 0) {
			titleDefault.setTitle("关注我的人");
			strUrl = "/users/" + AccountService.getInstance().userId + "/followers";
		} else {
			titleDefault.setTitle("关注的人");
			strUrl = "/" + strEntityType.toLowerCase() + "s/" + entityId + "/followers";
		}

		// The view is given this same list, so rows added later show up after
		// notifyDataSetChanged.
		lsItems.setUsers(items);
		lsItems.setOnScrollListener(onScrollListeners);

		loadFollowers(1);
	}

	private int currentPage = 0;
	private int loadingPage = 0;
	/**
	 * Used only in the end-of-list checks, as page times pageSize compared with count.
	 */
	private int pageSize = 20;
	/**
	 * Total followers reported by the last response; 0 until the first one arrives.
	 */
	private int count = 0;

	AbsListView.OnScrollListener onScrollListeners = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE) {
				// The next page loads when the last row is visible and no page is pending.
				if (lsItems.getLastVisiblePosition() >= items.size() - 1 && loadingPage == currentPage) {
					// currentPage 0 means page 1 never arrived, so it is requested regardless of
					// count. Example: count 45 with currentPage 2 gives 40 < 45, so page 3 is
					// fetched; after page 3, 60 >= 45 stops further loads.
					if (currentPage == 0 || currentPage * pageSize < count) {
						loadFollowers(currentPage + 1);
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
		}
	};

	private void loadFollowers(int page) {
		// Set before sending, so scroll events during the request see loadingPage ahead of
		// currentPage and start no second load.
		loadingPage = page;

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		NetworkManager.startQuery(new GetRequest(strUrl, params), new UiSafeHttpJsonResponseHandler(this) {

			@Override
			public boolean onSuccessJson(JsonElement response) {
				currentPage = loadingPage;

				JsonObject res = response.getAsJsonObject();
				// The response must be an object carrying both "count" and "data"; neither is
				// checked for null.
				count = res.get("count").getAsInt();

				List<User> data = GSONUtil.getGsonInstence().fromJson(res.get("data"),
						new TypeToken<List<User>>() {}.getType());

				if (currentPage == 1) {
					// An empty first page shows the empty panel and hides the loading footer, then
					// returns before the list is touched.
					if (data == null || data.size() == 0) {
						lsItems.setLoadingFooterVisible(false);
						panelEmpty.setVisibility(View.VISIBLE);
						panelEmpty.setInfo("还没有人关注");
						return false;
					}
					// Clearing only when page 1 arrives makes a reload of page 1 replace the old
					// rows instead of duplicating them.
					items.clear();
				}

				if (data != null && data.size() > 0) {
					items.addAll(data);
				}

				// The loading footer is hidden once every page implied by count has arrived.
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
		});
	}
}
