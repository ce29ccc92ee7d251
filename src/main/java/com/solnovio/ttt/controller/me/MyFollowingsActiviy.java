/*
 * Shows two tabbed lists of what the signed-in user follows, startups and users, each loaded page
 * by page with its own request, counters and empty panel. onCreate hands the activity's startups
 * and users lists to the two list views. The handlers change those lists and then call
 * notifyDataSetChanged. Both first pages load at once, and the tab buttons only swap selection and
 * panel visibility. For each list, loadX stores the requested page in the loading counter and
 * success copies it to the current counter, so the two differ while a request is pending. The
 * scroll listeners ask for more only when the two agree.
 */
package com.solnovio.ttt.controller.me;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;

import com.solnovio.ttt.R;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.request.ReqGetFollowings;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.common.EmptyView;
import com.solnovio.ttt.view.common.InvestorsListView;
import com.solnovio.ttt.view.common.StartupListView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class MyFollowingsActiviy extends Activity {
	private Button btnTabStartups;
	private ViewGroup panelStartups;
	private StartupListView lsStartups;
	private Button btnTabInvestors;
	private ViewGroup panelInvestors;
	private InvestorsListView lsInvestors;
	
	private EmptyView panelStartupEmpty;
	private EmptyView panelInvestorEmpty;
	
	private List<Startup> startups=new ArrayList<Startup>();
	private List<User> users=new ArrayList<User>();
	
	/**
	 * Used only to decide whether rows remain (sCurPage * sPageSize < sCount); it is not sent with
	 * the request.
	 */
	private int sPageSize=20;
	/**
	 * Last startup page received, 0 until page 1 succeeds. If page 1 fails, onFailure sets
	 * sLoadingPage to 0 as well, and the sCurPage == 0 branch lets an idle scroll retry page 1.
	 */
	private int sCurPage=0;
	//请求中的页数，与当前页一致时才允许加载下一页
	private int sLoadingPage=1;
	private int iPageSize=20;
	private int iCurPage=0;
	//请求中的页数，与当前页一致时才允许加载下一页
	private int iLoadingPage=0;
	/**
	 * Total followed startups from the latest reply, shown on the tab and compared against the
	 * pages loaded.
	 */
	private int sCount;
	/**
	 * Total followed users from the latest reply, used the same way as sCount for the investor
	 * list.
	 */
	private int iCount;
	
	AbsListView.OnScrollListener onScrollLsStartup = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			Log.d("//", ">>>>>>>>>>>>>>>>lsStartups.getLastVisiblePosition():"+lsStartups.getLastVisiblePosition()+" startups.size()-1:"+(startups.size()-1));
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
				// Three conditions must hold: the last row is visible, no request is pending
				// (sLoadingPage equals sCurPage), and rows remain or no page has loaded yet. With
				// sCurPage 2, page size 20 and count 45, 40 < 45 asks for page 3; a loaded empty
				// list with count 0 asks for nothing.
				if(lsStartups.getLastVisiblePosition()>=startups.size()-1 && sLoadingPage==sCurPage && (sCurPage==0 || sCurPage*sPageSize<sCount)){
					loadStartups(sCurPage+1);
				}
			}
		}
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};
	
	AbsListView.OnScrollListener onScrollLsInvestors= new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
				// Same rule as the startup list, using the investor counters: with iCurPage 1,
				// page size 20 and a count of 20, 20 < 20 is false, so page 2 is never asked for.
				if(lsInvestors.getLastVisiblePosition()>=users.size()-1 && iLoadingPage==iCurPage && (iCurPage==0 || iCurPage*iPageSize<iCount)){
					loadInvestors(iCurPage+1);
				}
			}
		}
		
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.my_followings_activity);
		
		TitleDefault titleDefault=(TitleDefault)findViewById(R.id.title);
		
		btnTabStartups=(Button)findViewById(R.id.btnTabStartups);
		btnTabInvestors=(Button)findViewById(R.id.btnTabInvestors);
		panelStartups=(ViewGroup)findViewById(R.id.panelStartups);
		panelInvestors=(ViewGroup)findViewById(R.id.panelInvestors);
		lsStartups=(StartupListView)findViewById(R.id.lsStartups);
		lsInvestors=(InvestorsListView)findViewById(R.id.lsInvestors);
		
		panelStartupEmpty=(EmptyView)findViewById(R.id.panelStartupEmpty);
		panelInvestorEmpty=(EmptyView)findViewById(R.id.panelInvestorEmpty);
		
		titleDefault.setTitle("我的关注");
		
		// The handlers below change these same lists and then call notifyDataSetChanged on the
		// views.
		lsStartups.setStartups(startups);
		lsStartups.setOnScrollListener(onScrollLsStartup);
		lsInvestors.setUsers(users);
		lsInvestors.setOnScrollListener(onScrollLsInvestors);
		
		// The startup tab starts selected; both click handlers only flip selection and panel
		// visibility and do not reload anything.
		btnTabStartups.setSelected(true);
		btnTabStartups.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnTabStartups.setSelected(true);
				btnTabInvestors.setSelected(false);
				panelStartups.setVisibility(View.VISIBLE);
				panelInvestors.setVisibility(View.GONE);
			}
		});
		btnTabInvestors.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnTabStartups.setSelected(false);
				btnTabInvestors.setSelected(true);
				panelStartups.setVisibility(View.GONE);
				panelInvestors.setVisibility(View.VISIBLE);
			}
		});
		
		// Both lists request page 1 here, whichever tab is selected.
		loadStartups(1);
		loadInvestors(1);
	}
	

	private void loadStartups(int page) {
		// Set before sending, so the scroll guard sLoadingPage == sCurPage fails until this
		// request ends.
		sLoadingPage=page;

		ReqGetFollowings req = new ReqGetFollowings();
		req.userId=AccountService.getInstance().userId;
		req.page=page;
		req.type=Const.Followable.Startup;
		
		// Uses a fixed cache key, with caching turned on only for page 1 below.
		final CacheJsonResponseHandler handler = new CacheJsonResponseHandler(this,"/my/followings/startup"){
			@Override
			public boolean onSuccessJson(JsonElement response,boolean fromCache) {
				// Setting sCurPage to the page just received makes it equal to sLoadingPage again,
				// which reopens the scroll guard.
				sCurPage=page;
				JsonObject res = response.getAsJsonObject();
				sCount=res.get("count").getAsInt();
				
				// The tab label shows the server's total count, not the number of rows loaded so
				// far.
				btnTabStartups.setText("项目（"+sCount+"）");
				
				List<Startup> data = GSONUtil.getGsonInstence().fromJson(res.get("data"), new TypeToken<List<Startup>>(){}.getType());
				// An empty first page clears the list, hides the footer and shows the empty panel
				// before returning.
				if(page==1){
					startups.clear();
					if(data==null || data.size()==0){
						panelStartupEmpty.setVisibility(View.VISIBLE);
						panelStartupEmpty.setInfo("没有关注的项目");
						lsStartups.setLoadingFooterVisible(false);
						lsStartups.notifyDataSetChanged();
						return false;
					}
				}
				
				if(data!=null && data.size()>0){
					startups.addAll(data);
				}
				
				// The footer hides once the loaded pages cover the count: page 3 with a count of
				// 45 gives 60 >= 45, while page 2 gives 40 < 45 and keeps it.
				if(page*sPageSize>=sCount){
					lsStartups.setLoadingFooterVisible(false);
				}
				
				
				lsStartups.notifyDataSetChanged();
				
				return false;
			}

			@Override
			public boolean onFailure(int statusCode, String errorInfo) {
				// Rolling back lets the next idle scroll ask for the same page again.
				sLoadingPage=sCurPage;
				return super.onFailure(statusCode, errorInfo);
			}
		};
		handler.enableCache = page==1;
		NetworkManager.startQuery(req, handler);
	}
	
	private void loadInvestors(int page) {
		// Mirrors loadStartups, using the user counters, list, tab label and empty panel.
		iLoadingPage=page;

		ReqGetFollowings req = new ReqGetFollowings();
		req.userId=AccountService.getInstance().userId;
		req.page=page;
		req.type=Const.Followable.User;
		
		final CacheJsonResponseHandler handler = new CacheJsonResponseHandler(this,"/my/followings/user"){
			@Override
			public boolean onSuccessJson(JsonElement response,boolean fromCache) {
				// Matching iLoadingPage again here lets the investor scroll listener request the
				// next page.
				iCurPage=page;
				JsonObject res = response.getAsJsonObject();
				iCount=res.get("count").getAsInt();
				
				btnTabInvestors.setText("投资人（"+iCount+"）");
				
				List<User> data = GSONUtil.getGsonInstence().fromJson(res.get("data"), new TypeToken<List<User>>(){}.getType());
				if(page==1){
					users.clear();
					if(data==null || data.size()==0){
						panelInvestorEmpty.setVisibility(View.VISIBLE);
						panelInvestorEmpty.setInfo("没有关注的投资人");
						lsInvestors.setLoadingFooterVisible(false);
						lsInvestors.notifyDataSetChanged();
						return false;
					}
				}
				
				if(data!=null && data.size()>0){
					users.addAll(data);
				}
				
				if(page*iPageSize>=iCount){
					lsInvestors.setLoadingFooterVisible(false);
				}
				
				lsInvestors.notifyDataSetChanged();
				
				return false;
			}

			@Override
			public boolean onFailure(int statusCode, String errorInfo) {
				// Failure returns iLoadingPage to the last page received, so the guard reopens and
				// the same page can be asked for again.
				iLoadingPage=iCurPage;
				return super.onFailure(statusCode, errorInfo);
			}
		};
		handler.enableCache = page==1;
		NetworkManager.startQuery(req, handler);
	}
}
