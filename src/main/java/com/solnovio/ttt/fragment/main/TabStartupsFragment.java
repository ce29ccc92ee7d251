/*
 * Shows a tab with a paged list of startups or of success cases, with sort buttons, a collapsible
 * filter bar, a search button and a toggle that filters by the user's saved preferences. All
 * startup filter state lives in one ReqGetStartupsList. Every startup reload writes it to the
 * cache, so the next view creation can restore the last query and its subtitle. Reloads reset the
 * paging counters and go through loadStartups or loadSucceeds, whose handlers fill the shared
 * lists and call notifyDataSetChanged. The adapter then prunes hidden startups, updates the footer
 * and may ask for another page, while scrolling to the end pages in more items through curPage and
 * loadingPage.
 */
package com.solnovio.ttt.fragment.main;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.constant.StatUtils;
import com.solnovio.ttt.controller.login.LoginFragment;
import com.solnovio.ttt.controller.main.MainActivity;
import com.solnovio.ttt.controller.me.prefer.MyPreferActivity;
import com.solnovio.ttt.controller.startup.StartupSearchActivity;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Prefer;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.StartupSucceed;
import com.solnovio.ttt.model.StatsCategory;
import com.solnovio.ttt.model.Tag;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.UiSafeHttpResponseHandler;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.net.request.ReqGetStartupSucceedsList;
import com.solnovio.ttt.net.request.ReqGetStartupsList;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.CacheService;
import com.solnovio.ttt.service.PreferService;
import com.solnovio.ttt.utils.ActivityUtils;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.utils.ToastUtil;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.common.FullScreenPopWindow;
import com.solnovio.ttt.view.common.ListViewFooter;
import com.solnovio.ttt.view.dialog.DialogConfirm;
import com.solnovio.ttt.view.extra.slidingabovemenu.BaseSlideMenu;
import com.solnovio.ttt.view.extra.slidingabovemenu.SlidingAboveMenu;
import com.solnovio.ttt.view.newguide.FullScreenImageGuideView;
import com.solnovio.ttt.view.promotion.relation.UploadRelationGuide;
import com.solnovio.ttt.view.startup.CreateStartupGuideFragment;
import com.solnovio.ttt.view.startup.StartupFilterView;
import com.solnovio.ttt.view.startup.StartupFiltersBarView;
import com.solnovio.ttt.view.startup.StartupListItemView2;
import com.solnovio.ttt.view.startup.topic.StartupListItemHeader;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tencent.stat.StatService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class TabStartupsFragment extends Fragment {

	/**
	 * Cache keys for the serialized last startup request and its subtitle; reloadStartups and
	 * setSubTitleAndSave write them, and onCreateView reads them.
	 */
	private static final String LAST_SEARCH_STARTUP_REQUEST = "last_search_startup_req";
	private static final String LAST_SEARCH_STARTUP_TITLE = "last_search_startup_title";
	/**
	 * Values of curListType, which decides which list the adapter, the scroll paging and the
	 * position indicator work on.
	 */
	private static final int LIST_TYPE_STARTUP = 1;
	private static final int LIST_TYPE_SUCCEED = 2;
	/**
	 * Request code passed to startActivityForResult when the preference setup screen is opened
	 * from the "no preference" dialog; onActivityResult reacts to it.
	 */
	public static final int REQEST_SET_PREFER_FAV = 1;

	private Context mContext;
	private TextView lbTitle;
	private TextView lbSubTitle;
	private View btnSearch;
	private View btnAdd;
	private View btnFilterByFav;
	private StartupFiltersBarView panelFilters;
	private View btnListDefault;
	private View btnListHot;
	private View btnListNew;
	private View btnListFilter;
	private ListView lsStartups;
	/**
	 * Extra list header, created only for some signed-in users; it is set to null when the hide
	 * broadcast removes it.
	 */
	private UploadRelationGuide uploadRelationGuide;
	private ListViewFooter footerLoadMore;
	private TextView lbListIndicator;
	private Handler mHandler;
	private MAdapter mAdapter;
	private PreferService preferService;
	private StartupFilterView filterView;
	/**
	 * Registered while the relation guide header exists and unregistered in onDestroyView, because
	 * it is registered on the activity context.
	 */
	private BroadcastReceiver hideUploadRelationGuideReceiver;

	/**
	 * Total item count reported by the server for the current list; the footer, the scroll paging
	 * and the indicator compare loaded counts against it.
	 */
	private int totalCount;
	private List<Startup> startups = new ArrayList<Startup>();
	private List<StartupSucceed> succeeds = new ArrayList<StartupSucceed>();
	private int curListType = LIST_TYPE_STARTUP;
	/**
	 * curPage is the last page whose response was applied, and loadingPage is the page last
	 * requested. They are equal when no request is in flight, and 0 means nothing is loaded. For
	 * example, with page 2 applied, a next-page load sets loadingPage to 3; success copies 3 into
	 * curPage, and failure puts loadingPage back to 2.
	 */
	private int pageSize = 20;
	private int curPage = 0;
	private int loadingPage = 0;

	private ViewGroup contentView;
	/**
	 * Created lazily on the first idle scroll; it hides the position indicator 500 ms after
	 * scrolling stops.
	 */
	private Runnable runUpdateListIndicator;

	// 当前startup列表的filter，即各种搜索条件
	private ReqGetStartupsList reqGetStartupList;
	private ReqGetStartupSucceedsList reqGetStartupSucceedsList;
	/**
	 * The last handlers are kept so that starting a new load can cancel the previous one before
	 * its stale page is appended.
	 */
	private UiSafeHttpResponseHandler resGetStartupList;
	private UiSafeHttpResponseHandler resGEtStartupSucceedsList;

	/**
	 * Y of the gesture start used for swipe detection; 0 means no start has been recorded yet.
	 */
	private float touchDownY = 0f;

	/**
	 * Vertical finger travel in pixels, 25dp converted, needed before a drag opens or closes the
	 * filter bar.
	 */
	private float detectLength = ViewUtils.dp2px(25);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hosting activity serves as the context for views, caches, receivers and network
		// handlers for the whole lifetime.
		mContext = getActivity();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The receiver must be unregistered from the activity context when the view goes away.
		// Nulling it makes the next registration create a fresh receiver.
		if (hideUploadRelationGuideReceiver != null && mContext != null) {
			mContext.unregisterReceiver(hideUploadRelationGuideReceiver);
			hideUploadRelationGuideReceiver = null;
		}
	}

	@Override
	public void onResume() {
		// Refreshing on resume lets the adapter drop startups hidden elsewhere in the meantime and
		// redraw the footer.
		mAdapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across view destruction, so the list, its data and the running
		// requests survive. It must be detached from its old parent before it is returned again.
		if (contentView != null) {
			ViewGroup parent = (ViewGroup) contentView.getParent();
			if (parent != null) {
				parent.removeView(contentView);
			}
			// 创建释放重用view时，取消动画
			panelFilters.openWithoutAnim();

			// The receiver was unregistered in onDestroyView, so it is registered again while the
			// guide header is still in the list.
			if (uploadRelationGuide != null) {
				registUploadRelationGuideReceiver();
			}
		} else {
			mHandler = new Handler();

			preferService = PreferService.getInstance();
			// Default query is the Funding list with empty filter lists. The lists must be
			// non-null, because loadStartups and reloadByFilter clear them and add to them.
			reqGetStartupList = new ReqGetStartupsList();
			reqGetStartupList.listId = Const.Startups.Funding;
			reqGetStartupList.cates = new ArrayList<>();
			reqGetStartupList.fundStages = new ArrayList<>();
			reqGetStartupList.residences = new ArrayList<>();
			reqGetStartupSucceedsList = new ReqGetStartupSucceedsList();

			contentView = (ViewGroup) inflater.inflate(
					R.layout.tab_startups_fragment, null);
			lbTitle = (TextView) contentView.findViewById(R.id.lbTitle);
			lbSubTitle = (TextView) contentView.findViewById(R.id.lbSubTitle);
			btnSearch = contentView.findViewById(R.id.btnSearch);
			btnFilterByFav = contentView.findViewById(R.id.btnFilterByFav);
			panelFilters = (StartupFiltersBarView) contentView
					.findViewById(R.id.panelFilters);
			btnListDefault = contentView.findViewById(R.id.btnListDefault);
			btnListHot = contentView.findViewById(R.id.btnListHot);
			btnListNew = contentView.findViewById(R.id.btnListNew);
			btnListFilter = contentView.findViewById(R.id.btnListFilter);
			lsStartups = (ListView) contentView.findViewById(R.id.lsStartups);
			lbListIndicator = (TextView) contentView
					.findViewById(R.id.lbListIndicator);

			// Reserves 90dp of blank space at the top of the list. The FrameLayout wrapper is
			// needed because the header's layout params exist only after it is added to a parent.
			FrameLayout headerParent = new FrameLayout(mContext);
			View header = new View(mContext);
			headerParent.addView(header);
			header.getLayoutParams().height = ViewUtils.dp2px(90);
			lsStartups.addHeaderView(headerParent);

			// 对 degree 为 -2 的用户显示上传关系引导
			if (AccountService.getInstance().isAuthed()) {
				User me = AccountService.getInstance().me;
				if (me.degree != null && me.degree == -2) {
					// The stored timestamp defaults to 0, so the guide appears the first time and
					// afterwards only when more than 14 days have passed since the stored time.
					long lastShowTime = ConfigUtil.getLongConfig(
							"upload_relation_guide_show", 0);
					if (System.currentTimeMillis() - lastShowTime > 1000l * 60 * 60 * 24 * 14) { // 14天显示一次
						uploadRelationGuide = new UploadRelationGuide(mContext);
						lsStartups.addHeaderView(uploadRelationGuide);
						registUploadRelationGuideReceiver();
						// The guide is added hidden and becomes visible only when the relation
						// request in loadMyRelationReverse succeeds.
						uploadRelationGuide.hideThis();

						loadMyRelationReverse();
					}
				}
			}

			// The footer is wrapped the same way as the header; it shows either a loading state or
			// a summary, as set by MAdapter.notifyDataSetChanged.
			footerLoadMore = new ListViewFooter(mContext);
			FrameLayout footerParent = new FrameLayout(mContext);
			footerParent.addView(footerLoadMore);
			lsStartups.addFooterView(footerParent);

			mAdapter = new MAdapter();
			lsStartups.setAdapter(mAdapter);
			lsStartups.setOnScrollListener(onScrollListener);
			lsStartups.setOnTouchListener(onTouchList);

			lbListIndicator.setVisibility(View.GONE);
			btnSearch.setOnClickListener(onClickBtnSearch);
			if (btnAdd != null) {
				btnAdd.setOnClickListener(onClickBtnAdd);
			}
			btnFilterByFav.setOnClickListener(onClickBtnFilterByFav);

			// Each sort button carries its Const.Startups id as a tag, which onClickBtnList reads.
			// Funding starts as the selected one.
			btnListDefault.setSelected(true);
			btnListDefault.setTag(Const.Startups.Funding);
			btnListDefault.setOnClickListener(onClickBtnList);
			btnListHot.setTag(Const.Startups.Hot);
			btnListHot.setOnClickListener(onClickBtnList);
			btnListNew.setTag(Const.Startups.New);
			btnListNew.setOnClickListener(onClickBtnList);
			btnListFilter.setOnClickListener(onClickBtnListFilter);

			// Two loading timers are started, one for a cached response and one for a network
			// response. The first-page success handler in loadStartups ends the one that matches
			// its fromCache flag.
			Properties props = new Properties();
			props.put("where", "主界面-数据加载-缓存");
			StatService.trackCustomBeginKVEvent(mContext, "time_loading", props);
			props = new Properties();
			props.put("where", "主界面-数据加载");
			StatService.trackCustomBeginKVEvent(mContext, "time_loading", props);

			// Restore order: a signed-in user with no saved request gets the preference filter or
			// "all" based on their loaded preference. A saved request is deserialized and reused.
			// A user who is not signed in always gets the unfiltered list.
			String strLastSearchStartupReq = CacheService.getInstance()
					.getCache(mContext, LAST_SEARCH_STARTUP_REQUEST);
			if (AccountService.getInstance().isAuthed()) {
				if (strLastSearchStartupReq == null) {
					PreferService.getInstance().loadMyPrefer(
							mContext.getApplicationContext(),
							new CacheJsonResponseHandler(mContext,
									"/me/prefer") {
								// Each success call, cached or not, chooses the preference filter
								// again from the stored Prefer and reloads the list.
								@Override
								public boolean onSuccessJson(
										JsonElement requestResult,
										boolean fromCache) {
									Prefer prefer = preferService
											.getPrefer(mContext);
									if (prefer != null
											&& prefer.hasSetMyPrefer()) {
										setSubTitleAndSave("我的偏好");
										reqGetStartupList.isFilterByPrefer = true;
									} else {
										setSubTitleAndSave("全部");
										reqGetStartupList.isFilterByPrefer = false;
									}

									reloadStartups();
									return fromCache;
								}

								@Override
								public boolean onFailure(int statusCode,
										String errorInfo) {
									setSubTitleAndSave("全部");
									reloadStartups();
									return super.onFailure(statusCode,
											errorInfo);
								}

							});
				} else {
					ReqGetStartupsList temp = null;
					String strTitle = null;
					// A malformed saved request leaves temp null, and the code falls back to the
					// unfiltered "all" list with the default sort.
					try {
						temp = GSONUtil.getGsonInstence().fromJson(
								strLastSearchStartupReq,
								ReqGetStartupsList.class);
						strTitle = CacheService.getInstance().getCache(mContext, LAST_SEARCH_STARTUP_TITLE);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}

					if (temp != null) {
						reqGetStartupList = temp;
						lbSubTitle.setText(strTitle);
						// Re-highlights the sort button that matches the restored list id.
						setBtnListSelectedByListId(reqGetStartupList.listId);
					} else {
						lbSubTitle.setText("全部");
						reqGetStartupList.isFilterByPrefer = false;
					}

					reloadStartups();
				}
			} else {
				lbSubTitle.setText("全部");
				reqGetStartupList.isFilterByPrefer = false;

				reloadStartups();
			}

			// 新功能引导：偏好筛选
			if (ConfigUtil.getBooleanConfig("new_filterByPrefer", false)) {
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// 只加载首页一次
						ConfigUtil.setConfig("new_filterByPrefer", false, true);
						// Opens the filter menu through the same listener a tap would use, then
						// overlays a guide image anchored at the filter button that closes on tap.
						onClickBtnListFilter.onClick(btnListFilter);

						FullScreenImageGuideView guideView = new FullScreenImageGuideView(
								mContext);
						guideView.imgView.setImageResource(R.drawable.img_mask_filter);
						final FullScreenPopWindow fullScreenPopWindow = new FullScreenPopWindow(
								guideView);
						fullScreenPopWindow.show(btnListFilter);

						guideView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								fullScreenPopWindow.dismiss();
							}
						});
						
					}
				}, 700);
			}

			return contentView;
		}
		return contentView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled. After preferences are set, the result replays a tap on the
		// preference toggle so the new preference is applied at once.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQEST_SET_PREFER_FAV:
				onClickBtnFilterByFav.onClick(btnFilterByFav);
				break;

			default:
				break;
			}

			// 设置偏好
			Log.d("//",
					">>>>>>>>>>> set fav: requestCode:"
							+ String.valueOf(requestCode) + " resultCode:"
							+ String.valueOf(resultCode));
		}
	}

	/**
	 * The receiver object is created once but registered on every call, so each call must be
	 * paired with the unregistration in onDestroyView. On receipt it removes the guide header and
	 * nulls the field, so later view re-creations skip registering.
	 */
	private void registUploadRelationGuideReceiver() {
		if (hideUploadRelationGuideReceiver == null) {
			hideUploadRelationGuideReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if (uploadRelationGuide != null) {
						lsStartups.removeHeaderView(uploadRelationGuide);
						uploadRelationGuide = null;
					}
				}
			};
		}

		if (mContext != null) {
			mContext.registerReceiver(
					hideUploadRelationGuideReceiver,
					new IntentFilter(
							"com.solnovio.ttt.broadcast.HideUploadRelationGuide"));
		}
	}

	/**
	 * Hot and New select their buttons; Funding and any other id fall through to the default
	 * button.
	 */
	private void setBtnListSelectedByListId(Const.Startups listId) {
		switch (listId) {
		case Hot:
			setBtnListSelected(btnListHot);
			break;
		case New:
			setBtnListSelected(btnListNew);
			break;
		default:
			setBtnListSelected(btnListDefault);
			break;
		}
	}

	/**
	 * Highlights exactly the given sort button; a view that is none of the three clears all of
	 * them.
	 */
	private void setBtnListSelected(View selectedView) {
		btnListDefault.setSelected(selectedView == btnListDefault);
		btnListNew.setSelected(selectedView == btnListNew);
		btnListHot.setSelected(selectedView == btnListHot);
	}

	/**
	 * Resets paging and persists the query before loading. If items are present, it empties the
	 * list, redraws, and calls itself again 50 ms later. The second pass finds the list empty and
	 * requests page 1.
	 */
	private void reloadStartups() {
		curListType = LIST_TYPE_STARTUP;
		totalCount = 0;
		loadingPage = 0;
		curPage = 0;
		reqGetStartupList.page = 1;
		CacheService.getInstance().putCache(mContext,
				LAST_SEARCH_STARTUP_REQUEST,
				GSONUtil.getGsonInstence().toJson(reqGetStartupList));

		btnFilterByFav.setSelected(reqGetStartupList.isFilterByPrefer);

		// A fresh list always starts with the filter bar open.
		if (!panelFilters.isOpen()) {
			panelFilters.open();
		}

		if (startups.size() > 0) {
			startups.clear();
			notifyDataSetChanged();

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					reloadStartups();
				}
			}, 50);
		} else {
			loadStartups(reqGetStartupList);
		}
	}

	/**
	 * Proceeds only when no request is in flight; for example, curPage 2 requests page 3.
	 */
	private void loadNextPageStartups() {
		if (curPage == loadingPage) {
			reqGetStartupList.page = curPage + 1;
			loadStartups(reqGetStartupList);
		}
	}

	private void loadStartups(ReqGetStartupsList request) {

		// When filtering by preference, a clone of the request is sent with its category, stage
		// and location lists replaced by the saved Prefer. Any part missing from the Prefer stays
		// empty.
		if (request.isFilterByPrefer) {
			ReqGetStartupsList preferFilter = request.clone();
			Prefer prefer = PreferService.getInstance().getPrefer(mContext);
			preferFilter.cates.clear();
			if (prefer != null && prefer.cates != null) {
				preferFilter.cates.addAll(prefer.cates);
			}

			preferFilter.fundStages.clear();
			if (prefer != null && prefer.stages != null) {
				preferFilter.fundStages.addAll(prefer.stages);
			}

			preferFilter.residences.clear();
			if (prefer != null && prefer.locs != null) {
				preferFilter.residences.addAll(prefer.locs);
			}

			request = preferFilter;
		}

		// Records the requested page; the success handler copies it into curPage, and failure
		// restores curPage.
		loadingPage = request.page;

		// Cancels the previous request so its response cannot be applied after the new one.
		if (resGetStartupList != null) {
			resGetStartupList.cancelTask();
		}
		CacheJsonResponseHandler handler = new CacheJsonResponseHandler(
				mContext, request.getCacheKey()) {
			@Override
			public boolean onSuccessJson(JsonElement res, boolean fromCache) {

				Log.d("//", ">>>>>>>> getProject response");
				JsonObject response = res.getAsJsonObject();

				// Marks the requested page as applied, which re-opens paging for the next page.
				curPage = loadingPage;
				// Page 1 replaces the list rather than appending to it, and ends the loading timer
				// that matches the response source.
				if (loadingPage == 1) {
					startups.clear();

					if (fromCache) {
						Properties props = new Properties();
						props.put("where", "主界面-数据加载-缓存");
						StatService.trackCustomEndKVEvent(mContext,
								"time_loading", props);
					} else {
						Properties props = new Properties();
						props.put("where", "主界面-数据加载");
						StatService.trackCustomEndKVEvent(mContext,
								"time_loading", props);
					}
				}

				int totalCountTemp;
				List<Startup> startupsTemp = new ArrayList<Startup>();
				// The server count includes startups the user has hidden, which is why the footer
				// can report how many were hidden.
				totalCountTemp = response.get("count").getAsInt();
				if (pageSize * loadingPage >= totalCountTemp) {
				}

				TypeToken<List<Startup>> typeToken = new TypeToken<List<Startup>>() {
				};
				List<Startup> data = GSONUtil.getGsonInstence().fromJson(
						response.get("data"), typeToken.getType());
				PreferService preferService = PreferService.getInstance();
				if (data != null && data.size() > 0) {
					startupsTemp.clear();

					// Startups the user has hidden are dropped before they are appended.
					for (Startup startup : data) {
						if (!preferService.hasStartupHiden(startup.id)) {
							startupsTemp.add(startup);
						}
					}
				}

				totalCount = totalCountTemp;
				startups.addAll(startupsTemp);
				startupsTemp.clear();
				notifyDataSetChanged();

				// Stores the time the startup list was last loaded.
				ConfigUtil.setConfig("lastViewStartups",
						System.currentTimeMillis(), true);

				return false;
			}

			@Override
			public boolean onFailure(int statusCode, String errorInfo) {
				// On failure loadingPage falls back to curPage, so the next idle scroll can retry
				// the same page.
				loadingPage = curPage;
				return super.onFailure(statusCode, errorInfo);
			}

		};
		// Caching is enabled only for page-1 requests.
		handler.enableCache = request.page == 1;
		resGetStartupList = handler;
		NetworkManager.startQuery(request, handler);

	}

	/**
	 * Uses the same reset-then-retry pattern as reloadStartups, with a 100 ms retry. It does not
	 * persist anything or touch the filter bar.
	 */
	private void reloadSucceeds() {
		curListType = LIST_TYPE_SUCCEED;
		totalCount = 0;
		loadingPage = 0;
		curPage = 0;
		reqGetStartupSucceedsList.page = 1;
		if (succeeds.size() > 0) {
			succeeds.clear();
			notifyDataSetChanged();

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					reloadSucceeds();
				}
			}, 100);
		} else {
			loadSucceeds(reqGetStartupSucceedsList);
		}
	}

	private void loadNextPageSucceeds() {
		if (curPage == loadingPage) {
			reqGetStartupSucceedsList.page = curPage + 1;
			loadSucceeds(reqGetStartupSucceedsList);
		}
	}

	/**
	 * Success cases are appended as received, with no hidden-item filtering, after any earlier
	 * request is cancelled.
	 */
	private void loadSucceeds(ReqGetStartupSucceedsList request) {
		if (resGEtStartupSucceedsList != null) {
			resGEtStartupSucceedsList.cancelTask();
		}

		loadingPage = request.page;

		CacheJsonResponseHandler handler = new CacheJsonResponseHandler(
				mContext, request.getCacheKey()) {
			@Override
			public boolean onSuccessJson(JsonElement res, boolean fromCache) {

				// Marks the page as applied; page 1 replaces the previous items.
				curPage = loadingPage;

				JsonObject response = res.getAsJsonObject();
				if (loadingPage == 1) {
					succeeds.clear();
				}

				totalCount = response.get("count").getAsInt();
				if (pageSize * curPage >= totalCount) {
				}

				TypeToken<List<StartupSucceed>> typeToken = new TypeToken<List<StartupSucceed>>() {
				};
				List<StartupSucceed> data = GSONUtil.getGsonInstence()
						.fromJson(response.get("data"), typeToken.getType());
				if (data != null && data.size() > 0) {
					succeeds.addAll(data);
				}

				// This calls the adapter directly, which works because the adapter exists once any
				// load has started.
				mAdapter.notifyDataSetChanged();

				return false;
			}

			@Override
			public boolean onFailure(int statusCode, String errorInfo) {
				loadingPage = curPage;
				return super.onFailure(statusCode, errorInfo);
			}

		};
		handler.enableCache = request.page == 1;

		resGEtStartupSucceedsList = handler;
		NetworkManager.startQuery(request, handler);
	}

	/**
	 * The null check allows calls before the adapter has been created.
	 */
	private void notifyDataSetChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// getLastVisiblePosition counts header and footer rows but getCount does not, so
				// this fires about a row before the last data row is reached. The next page is
				// requested only when no load is in flight and no page has loaded yet or more items
				// remain. For example,
				// with pageSize 20, 2 pages loaded and a total of 45, 40 < 45 loads page 3; with a
				// total of 40 it stops.
				if (lsStartups.getLastVisiblePosition() + 1 >= mAdapter
						.getCount() && curPage == loadingPage
						&& (curPage == 0 || pageSize * loadingPage < totalCount)) {
					if (curListType == LIST_TYPE_STARTUP) {
						loadNextPageStartups();
					} else if (curListType == LIST_TYPE_SUCCEED) {
						loadNextPageSucceeds();
					}
				}
				// The indicator is shown while the list is dragged and hidden 500 ms after it
				// stops. Removing the pending callback before posting keeps only one hide
				// scheduled.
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

				// Reaching the top of the list reopens a closed filter bar.
				if (lsStartups.getFirstVisiblePosition() == 0) {
					if (panelFilters.isClosed()) {
						panelFilters.open();
					}
				}
			} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				mHandler.removeCallbacks(runUpdateListIndicator);
				lbListIndicator.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (lbListIndicator.getVisibility() != View.GONE) {
				// Shows "shown/total", where shown is the first visible row plus the visible row
				// count, capped at the loaded item count. For example, 10 plus 8 with 15 loaded
				// shows 15 over totalCount.
				int curPosition = firstVisibleItem + visibleItemCount;
				if (curListType == LIST_TYPE_STARTUP) {
					if (curPosition > startups.size()) {
						curPosition = startups.size();
					}
				} else if (curListType == LIST_TYPE_SUCCEED) {
					if (curPosition > succeeds.size()) {
						curPosition = succeeds.size();
					}
				}
				lbListIndicator.setText(curPosition + "/" + totalCount);
			}
		}
	};

	/**
	 * Swipe detection: a drag more than 25dp down opens the filter bar and more than 25dp up
	 * closes it, unless it is animating. Lifting or cancelling the touch clears the start point.
	 * It returns false, so the list still scrolls, and an empty list ignores touches.
	 */
	private View.OnTouchListener onTouchList = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (curListType == LIST_TYPE_STARTUP && startups.size() == 0
					|| curListType == LIST_TYPE_SUCCEED && succeeds.size() == 0) {

			} else {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchDownY = event.getY();

				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// If no down event was recorded, the first move becomes the start point.
					if (touchDownY == 0) {
						touchDownY = event.getY();
					} else {
						int deltaY = (int) (event.getY() - touchDownY);
						if (deltaY > detectLength) {
							if (!panelFilters.isScrolling()) {
								if (!panelFilters.isOpen()) {
									panelFilters.open();
								}
							}
						} else if (deltaY < -detectLength) {
							if (!panelFilters.isScrolling()) {
								if (!panelFilters.isClosed()) {
									panelFilters.close();
								}
							}
						}
					}

				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					touchDownY = 0;
				}
			}

			return false;
		}
	};

	private View.OnClickListener onClickBtnSearch = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(mContext, StartupSearchActivity.class);
			mContext.startActivity(intent);

			StatUtils.trackCustomKVEvent(mContext, "event_click", "component",
					"列表项目-搜索按钮");
		}

	};

	private View.OnClickListener onClickBtnList = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Views without a tag and taps on the sort that is already active do nothing, so the
			// list is not reloaded needlessly.
			Const.Startups listId = (Const.Startups) v.getTag();

			if (listId == null)
				return;

			if (reqGetStartupList.listId == listId)
				return;

			reqGetStartupList.listId = listId;
			setBtnListSelected(v);

			// While success cases are shown, only the sort is stored; it applies at the next
			// startup reload.
			if (curListType == LIST_TYPE_STARTUP) {
				reloadStartups();
			}

			switch (listId) {
			case Hot:
				StatUtils.trackCustomKVEvent(mContext, "event_click",
						"component", "项目列表-排序-热门");
				break;
			case New:
				StatUtils.trackCustomKVEvent(mContext, "event_click",
						"component", "项目列表-排序-最新");
				break;
			case Funding:
				StatUtils.trackCustomKVEvent(mContext, "event_click",
						"component", "项目列表-排序-默认");
				break;
			default:
				break;
			}
		}

	};

	private StartupFilterView.OnSubmitListener onListenerFilterSubmit = null;
	View.OnClickListener onClickBtnListFilter = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Works only inside MainActivity. The filter view is created once, refreshed from the
			// current request, and set as the right-hand menu. That menu may slide out to the
			// screen width minus 60dp.
			Activity activity = ActivityUtils.scanForActivity(mContext);
			if (activity instanceof MainActivity) {
				SlidingAboveMenu slidingAboveMenu = ((MainActivity) activity).slidingAboveMenu;
				
				if (filterView == null) {
					initFilterView();
				}

				filterView.refreshSelections(reqGetStartupList, curListType);

				slidingAboveMenu.setRightView(filterView);
				slidingAboveMenu.getRightView().setAllowSlideLength(
						ViewUtils.getScreenWidth() - ViewUtils.dp2px(60));
				slidingAboveMenu.openSlideMenu(SlidingAboveMenu.SlideDirection.Right);
			}

			StatUtils.trackCustomKVEvent(mContext, "event_click", "component",
					"项目列表-筛选面板-打开");
		}
	};

	View.OnClickListener onClickBtnAdd = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CreateStartupGuideFragment.startGuide(mContext);
		}
	};

	View.OnClickListener onClickBtnFilterByFav = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Captured so the dialog callback below uses the same context.
			final Context context = mContext;

			if (!AccountService.getInstance().isAuthed()) {
				// 没有登录则去注册登录
				LoginFragment.startLogin(context);
			} else {
				Prefer prefer = PreferService.getInstance().getPrefer(context);

				if (prefer != null && prefer.hasSetMyPrefer()) {
					Properties props = new Properties();

					// Turning the filter on goes through reloadByFavFilter. Turning it off goes
					// through reloadByFilter, which rebuilds the request from the filter view's
					// selections. The properties record which way it was switched.
					if (!reqGetStartupList.isFilterByPrefer) {
						reqGetStartupList.isFilterByPrefer = true;
						reloadByFavFilter();
						ToastUtil.showToast(mContext, "按投资偏好筛选");
						
						props.put("turn_on",StatUtils.buildUserInfo(AccountService.getInstance().me));
						StatUtils.trackCustomKVEvent(mContext, "event_click",  "component", "项目列表-偏好筛选-开启");
					} else {
						reqGetStartupList.isFilterByPrefer = false;
						if (filterView == null) {
							initFilterView();
						}
						reloadByFilter();
						
						props.put("turn_off",StatUtils.buildUserInfo(AccountService.getInstance().me));
						ToastUtil.showToast(mContext, "取消按投资偏好筛选");
						StatUtils.trackCustomKVEvent(mContext, "event_click",  "component", "项目列表-偏好筛选-关闭");
					}
					
					StatService.trackCustomKVEvent(mContext, "search_startup_prefer", props);
				} else {
					// With no preference set, a dialog offers setup; a successful result returns
					// through onActivityResult with REQEST_SET_PREFER_FAV.
					new DialogConfirm(context).show("未设置偏好",
							"按偏好筛选项目，需要先设置你的投资偏好。", "立即设置",
							new DialogConfirm.OnClickListener() {

								@Override
								public boolean onClick(AlertDialog dialog) {
									Intent intent = new Intent(context,
											MyPreferActivity.class);
									intent.putExtra("openFor", "quickSet");

									startActivityForResult(intent,
											REQEST_SET_PREFER_FAV);

									return false;
								}
							}, "取消", null, true);
				}
			}
		}
	};

	/**
	 * Serves either the startup or the success list, depending on curListType. In the Funding
	 * list, row 0 is a recommendation header, so the count is one higher and later positions shift
	 * down by one.
	 */
	private class MAdapter extends BaseAdapter {

		private StartupListItemHeader recommendHeader = null;
		private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");

		/**
		 * Hidden startups are collected first and removed afterwards, because removing while
		 * iterating the same list would throw.
		 */
		@Override
		public void notifyDataSetChanged() {
			// 移除已隐藏的项目
			List<Startup> hides = null;
			for (Startup startup : startups) {
				if (preferService.hasStartupHiden(startup.id)) {
					if (hides == null)
						hides = new ArrayList<Startup>();
					hides.add(startup);
				}
			}

			if (hides != null) {
				for (Startup startup : hides) {
					startups.remove(startup);
				}
			}
			
			// The footer stays in loading state while nothing is loaded or more pages remain. For
			// example, with pageSize 20 and curPage 2, a total of 45 keeps loading. A total of 40
			// with 37 startups left shows a summary that 3 were hidden.
			if (curPage <= 0 || pageSize * curPage < totalCount) {
				footerLoadMore.showLoadingStatus();
				
				// 若只显示了少于4条，则自动加载下一页
				if (curListType == LIST_TYPE_STARTUP && curPage > 0 && startups.size() < 4) {
					loadNextPageStartups();
				}
			}
			else if (curListType == LIST_TYPE_STARTUP) {
				if (totalCount == startups.size()) {
					footerLoadMore.showLoadedInfo("共"+totalCount+"个项目");
				} else {
					footerLoadMore.showLoadedInfo("共"+totalCount+"个项目,隐藏了"+(totalCount-startups.size())+"个");
				}
			} else {
				footerLoadMore.showLoadedInfo("共"+succeeds.size()+"个成功案例");
			}
			
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			int count = 0;
			if (curListType == LIST_TYPE_SUCCEED) {
				count = succeeds.size();
			} else if (curListType == LIST_TYPE_STARTUP) {
				count = startups.size();
				if (reqGetStartupList.listId == Const.Startups.Funding) {
					count++;
				}
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Indexes the lists directly; getView removes the header offset before calling this.
			Object item = null;
			if (curListType == LIST_TYPE_SUCCEED) {
				item = succeeds.get(position);
			} else if (curListType == LIST_TYPE_STARTUP) {
				item = startups.get(position);
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int postion, View convertView, ViewGroup parent) {

			// The recommendation header is a single instance, returned for row 0 each time.
			if (curListType == LIST_TYPE_STARTUP
					&& reqGetStartupList.listId == Const.Startups.Funding) {
				if (postion == 0) {
					if (recommendHeader == null) {
						recommendHeader = new StartupListItemHeader(mContext);
					}
					return recommendHeader;
				} else {
					postion = postion - 1;
				}
			}

			StartupListItemView2 startupListItemView;

			View view = convertView;

			// A recycled view may be the header rather than a list item view, so a new item view
			// is created then.
			if (view == null || !(view instanceof StartupListItemView2)) {
				startupListItemView = new StartupListItemView2(mContext);
				view = startupListItemView;
			} else {
				startupListItemView = (StartupListItemView2) view;
			}

			Object item = getItem(postion);
			Object lastItem = null;
			if (postion - 1 >= 0) {
				lastItem = getItem(postion - 1);
			}

			if (item instanceof Startup) {
				startupListItemView.setStartup(this, (Startup) item);

				// In the New list, a date divider is shown on the first item and wherever an
				// item's day, compared as a yyyy-MM-dd string, differs from the previous item's.
				// Items from the same day share one divider.
				if (reqGetStartupList.listId == Const.Startups.New) {
					// listView item添加显示“日期分割”
					if (lastItem != null && lastItem instanceof Startup
							&& ((Startup) lastItem).createdAt != null
							&& ((Startup) item).createdAt != null) {
						if (!dayFormat.format(((Startup) lastItem).createdAt)
								.equals(dayFormat
										.format(((Startup) item).createdAt))) {
							startupListItemView.showCreatedTime(View.VISIBLE);
						} else {
							startupListItemView.showCreatedTime(View.GONE);
						}
					} else if (lastItem == null) {
						startupListItemView.showCreatedTime(View.VISIBLE);
					} else {
						startupListItemView.showCreatedTime(View.GONE);
					}
				} else {
					startupListItemView.showCreatedTime(View.GONE);
				}
			} else if (item instanceof StartupSucceed) {
				startupListItemView.setStartupSucceed(this,
						(StartupSucceed) item);
			}

			return view;
		}

	}

	/**
	 * Casts the hosting activity to MainActivity. It builds the filter view and a submit listener
	 * that applies the choices and closes the menu. When the menu closes, a listener resets the
	 * panel to the current request, so unsubmitted changes are discarded.
	 */
	private void initFilterView() {
		SlidingAboveMenu slidingAboveMenu = null;

		Activity activity = ActivityUtils.scanForActivity(mContext);
		slidingAboveMenu = ((MainActivity) activity).slidingAboveMenu;

		filterView = new StartupFilterView(mContext);
		filterView.setFilterType(StartupFilterView.FILTER_TYPE_STARTUP);
		final SlidingAboveMenu temp = slidingAboveMenu;
		onListenerFilterSubmit = new StartupFilterView.OnSubmitListener() {
			@Override
			public void onSubmit() {
				// The request is built from the panel before the menu closes, as closing resets
				// the panel to the request (didClosed) and would drop the new choice.
				reloadByFilter();
				temp.closeSlideMenu();
				StatUtils.trackCustomKVEvent(mContext, "event_click",
						"component", "项目列表-筛选面板-提交");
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
			public void didDragIn(final BaseSlideMenu slideView) {
			}

			@Override
			public void didClosed(BaseSlideMenu slideView) {
				filterView.refreshSelections(reqGetStartupList, curListType);
			}
		};
		temp.registMenuListener(onMenuListener);
	}

	private SlidingAboveMenu.OnMenuListener onMenuListener;

	private void reloadByFilter() {
		// The preference option in the panel routes to the preference reload. Success cases switch
		// the list type, and anything else rebuilds the startup request.
		if (filterView.isFilterByMyPrefer) {
			reloadByFavFilter();
		} else {
			reqGetStartupList.isFilterByPrefer = false;
			String subTitle = "";
			Const.Startups listId = filterView.selStartups;

			if (listId != null && listId == Const.Startups.Succeed) {
				curListType = LIST_TYPE_SUCCEED;
				subTitle += "融资成功";
				lbSubTitle.setText(subTitle);
				reloadSucceeds();
			} else {
				// Rebuilds categories, stages and locations from the panel while building a
				// subtitle from the chosen names, each followed by a space. For example, one
				// category and one stage give their two names joined by a space.
				curListType = LIST_TYPE_STARTUP;

				// 创投类别
				reqGetStartupList.cates.clear();
				if (filterView.selStatsCategories != null
						&& filterView.selStatsCategories.size() > 0) {
					for (StatsCategory stat : filterView.selStatsCategories) {
						subTitle += stat.name + " ";
						reqGetStartupList.cates.add(stat.id);
					}
				}

				// 融资阶段
				reqGetStartupList.fundStages.clear();
				if (filterView.selFundStages != null
						&& filterView.selFundStages.size() > 0) {
					for (Const.FundStage fundStage : filterView.selFundStages) {
						subTitle += fundStage.desc + " ";
						reqGetStartupList.fundStages.add(fundStage);
					}
				}

				// 所处地区
				reqGetStartupList.residences.clear();
				if (filterView.selResidences != null
						&& filterView.selResidences.size() > 0) {
					for (Tag residence : filterView.selResidences) {
						subTitle += residence.name + " ";
						reqGetStartupList.residences.add(residence.id);
					}
				}

				// The trailing separator is dropped, and an empty selection is shown as "全部".
				if (subTitle.endsWith(" ")) {
					subTitle = subTitle.substring(0, subTitle.length() - 1);
				}

				if (subTitle.length() == 0) {
					subTitle = "全部";
				}

				// 显示选中的筛选条件
				setSubTitleAndSave(subTitle);
				
				reloadStartups();
			}
		}
	}

	/**
	 * Clears the panel's preference flag so a later reloadByFilter uses the panel's own
	 * selections, then reloads the startup list with the preference filter.
	 */
	private void reloadByFavFilter() {
		if (filterView != null) {
			filterView.isFilterByMyPrefer = false;
		}
		curListType = LIST_TYPE_STARTUP;
		reqGetStartupList.isFilterByPrefer = true;
		
		setSubTitleAndSave("我的偏好");

		reloadStartups();
	}

	/**
	 * Also saves the subtitle, so the next view creation can restore it together with the saved
	 * request.
	 */
	public void setSubTitleAndSave(String subTitle) {
		lbSubTitle.setText(subTitle);
		CacheService.getInstance().putCache(mContext, LAST_SEARCH_STARTUP_TITLE, subTitle);
	}
	
	/**
	 * Runs only while the guide exists. The response shows the guide and fills it, unless a
	 * broadcast removed the guide while the request was running.
	 */
	private void loadMyRelationReverse() {
		if (uploadRelationGuide != null) {
			NetworkManager.startQuery(new GetRequest("/relation/reverse", null),
					new UiSafeHttpJsonResponseHandler(mContext) {

						@Override
						public boolean onSuccessJson(JsonElement response) {
							if (uploadRelationGuide == null) {
								return false;
							}
							uploadRelationGuide.showThis();

							UploadRelationGuide.RelationReserve relationReserve = GSONUtil
									.getGsonInstence().fromJson(response,
											UploadRelationGuide.RelationReserve.class);
							uploadRelationGuide
									.setRelationReserve(relationReserve);

							return false;
						}
					});
		}
	}

}
