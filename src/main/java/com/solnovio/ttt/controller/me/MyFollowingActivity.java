/*
 * Shows the signed-in user's followed startups in a paged list that loads the next page when
 * scrolling stops at the bottom. onCreate closes the screen if AccountService reports user id 0.
 * Otherwise it wires the adapter, footer and listeners, then asks for page 1. loadFollowingStartup
 * sends a ReqGetStartupsList for the following list. Its handler fills the shared startups list,
 * derives totalPage from the reply's count and hides the footer on the last page. The scroll
 * listener reads curPage and totalPage, and isLoading keeps to one request at a time.
 */
package com.solnovio.ttt.controller.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.request.ReqGetStartupsList;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.RequestUtils;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.common.ListViewFooter;
import com.solnovio.ttt.view.startup.StartupViewHolder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class MyFollowingActivity extends BaseActivity{
	
	private TitleDefault titleDefault;
	private ListView lsStartups;
	/**
	 * Backing list read by MAdapter; a page-1 reply replaces its contents and later pages append
	 * to it.
	 */
	private List<Startup> startups=new ArrayList<Startup>();
	
	private ViewGroup footerLoadMore;
	
	private MAdapter mAdapter;
	
	private int curPage=1;
	/**
	 * Used only to derive totalPage from the reply's count and never set on the request, so
	 * totalPage is right only while this matches the rows the server returns per page.
	 */
	private int pageSize=20;
	/**
	 * Starts equal to curPage, so curPage < totalPage is false and scrolling asks for nothing
	 * before the first reply arrives.
	 */
	private int totalPage=1;

	
	private AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View view,
				int position, long id) {

		}
	};

	AbsListView.OnScrollListener onScrollListener=new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
				// The footer sits after the adapter's rows, so position getCount() - 1 is the last
				// startup; reaching it while idle counts as hitting the bottom.
				if(view.getLastVisiblePosition()>=mAdapter.getCount()-1){
					if(curPage<totalPage){
						loadFollowingStartup(curPage+1);
					}
				}
			}
		}
		
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_following_activity);

		titleDefault=(TitleDefault)findViewById(R.id.title);
		lsStartups = (ListView)findViewById(R.id.lsStartups);

		titleDefault.setTitle("我的关注");
		
		userId = AccountService.getInstance().userId;
		
		// With no signed-in user the activity closes before the adapter or listeners are set, so
		// no request is sent.
		if (userId == 0){
			this.finish();
			return;
		}
		mAdapter=new MAdapter();
		footerLoadMore = new ListViewFooter(this);

		footerLoadMore.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,  AbsListView.LayoutParams.FILL_PARENT));
		
		lsStartups.addFooterView(footerLoadMore);
		lsStartups.setAdapter(mAdapter);
		lsStartups.setOnScrollListener(onScrollListener);
		lsStartups.setOnItemClickListener(onItemClickListener);

		loadFollowingStartup(1);
	}
	
	private boolean isLoading=false;
	private long userId;

	private void loadFollowingStartup(int page) {
		
		// While a request is in flight, further calls are ignored; isLoading is cleared when the
		// request ends.
		if(!isLoading){
			isLoading=true;
			this.curPage=page;

			final ReqGetStartupsList req = new ReqGetStartupsList();
			req.listId = Const.Startups.Following;
			
			req.page = page;
			final int requestPage=req.page;
			
			// The cache key joins the request URL, the list id and a key built from req.cates, so
			// different category filters are cached apart.
			final CacheJsonResponseHandler handler = new CacheJsonResponseHandler(this,req.getUrl()+":"+req.listId+":"+RequestUtils.getArrayCacheKey(req.cates)){
				@Override
				public boolean onSuccessJson(JsonElement res,boolean fromCache) {
					isLoading=false;
					JsonObject dataObject = res.getAsJsonObject();
					// Clearing on page 1 makes a repeated page-1 delivery replace the rows instead
					// of adding them twice.
					if (requestPage == 1){
						startups.clear();
					}
					int totalCount=dataObject.get("count").getAsInt();
					// Ceiling division: a count of 45 with page size 20 gives 2 + 1 = 3 pages, 40
					// gives 2, and 0 gives 0.
					totalPage=totalCount/pageSize+(totalCount%pageSize>0?1:0);
					
					// When the page just loaded is the last one, or beyond it as with a count of
					// 0, the footer is hidden and pulled up by its own height so it takes no room.
					if(totalPage<=requestPage){
						footerLoadMore.setVisibility(View.GONE);
						footerLoadMore.setPadding(0, -footerLoadMore.getHeight(), 0, 0);
					}
					
					List<Startup> dataList = GSONUtil.getGsonInstence().fromJson(dataObject.get("data"), new TypeToken<List<Startup>>(){}.getType());
					if (dataList != null && dataList.size()>0){
						startups.addAll(dataList);
					}
					mAdapter.notifyDataSetChanged();
					return false;
				}

				@Override
				public boolean onFailure(int statusCode, String errorInfo) {
					// Rolling back lets the next idle scroll ask for the same page again.
					isLoading=false;
					// If page 1 fails, curPage becomes 0; totalPage is still 1, so an idle scroll
					// at the bottom retries page 1.
					curPage=requestPage-1;
					return super.onFailure(statusCode, errorInfo);
				}
			};
			// Only the first page is cached.
			handler.enableCache = req.page==1;
			NetworkManager.startQuery(req, handler);
		}
	}

	/**
	 * Adapter over the activity's startups list that draws each row through a StartupViewHolder
	 * kept in the cell's tag.
	 */
	public class MAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return startups!=null?startups.size():0;
		}

		@Override
		public Startup getItem(int itemIndex) {
			return startups.get(itemIndex);
		}

		@Override
		public long getItemId(int itemIndex) {
			return itemIndex;
		}

		@Override
		public View getView(int location, View vCell, ViewGroup parent) {
			StartupViewHolder holder;
			// A recycled cell is reused only if it carries a holder; otherwise a new row is
			// inflated and tagged.
			if (vCell == null || vCell.getTag() == null){
				vCell = LayoutInflater.from(MyFollowingActivity.this).inflate(R.layout.tab_project_list_item,null);

				holder = new StartupViewHolder();
				holder.setView(vCell);
				vCell.setTag(holder);
			} else {
				holder = (StartupViewHolder)vCell.getTag();
			}
			
			final Startup startup = this.getItem(location);
			holder.showStartup(startup);
			return vCell;
		}
		
	}
}
