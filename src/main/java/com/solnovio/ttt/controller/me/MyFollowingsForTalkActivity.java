/*
 * Lists the users the signed-in user follows in one paged list whose rows are set to the talk
 * click mode. onCreate gives the activity's users list to the list view and asks for page 1.
 * loadInvestors marks the page as loading. Its handler then records that page as current, fills
 * the list from the reply and hides the footer once the count is reached. The scroll listener asks
 * for the next page only while those two counters match, which keeps to one request at a time.
 */
package com.solnovio.ttt.controller.me;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.request.ReqGetFollowings;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.common.EmptyView;
import com.solnovio.ttt.view.common.InvestorsListView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class MyFollowingsForTalkActivity extends Activity {
	private InvestorsListView lsInvestors;
	
	private EmptyView panelInvestorEmpty;
	
	private List<User> users=new ArrayList<User>();
	
	private int iPageSize=20;
	/**
	 * Stays 0 until the first reply; the scroll rule treats 0 as no count known yet and allows a
	 * load.
	 */
	private int iCurPage=0;
	//请求中的页数，与当前页一致时才允许加载下一页
	private int iLoadingPage=0;
	private int iCount;
	
	AbsListView.OnScrollListener onScrollLsInvestors= new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
				// A new page is requested only when the last row is visible, no request is
				// pending, and no page has loaded yet or iCurPage * 20 is below iCount.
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
		
		setContentView(R.layout.my_followings_for_talk_activity);
		
		TitleDefault titleDefault=(TitleDefault)findViewById(R.id.title);
		
		lsInvestors=(InvestorsListView)findViewById(R.id.lsInvestors);
		panelInvestorEmpty=(EmptyView)findViewById(R.id.panelInvestorEmpty);
		
		titleDefault.setTitle("我关注的人");
		
		// Rows in this list use InvestorsListView's talk click mode.
		lsInvestors.setClickItemFor(InvestorsListView.CLICK_FOR_TALK);
		lsInvestors.setUsers(users);
		lsInvestors.setOnScrollListener(onScrollLsInvestors);
		
		loadInvestors(1);
	}
	
	private void loadInvestors(int page) {
		// Recorded before the request, so scrolls wait until onSuccessJson sets iCurPage to the
		// same page.
		iLoadingPage=page;

		ReqGetFollowings req = new ReqGetFollowings();
		req.userId=AccountService.getInstance().userId;
		req.page=page;
		req.type=Const.Followable.User;
		
		final CacheJsonResponseHandler handler = new CacheJsonResponseHandler(this,"/my/followings/user"){
			@Override
			public boolean onSuccessJson(JsonElement response,boolean fromCache) {
				iCurPage=page;
				JsonObject res = response.getAsJsonObject();
				iCount=res.get("count").getAsInt();
				
				List<User> data = GSONUtil.getGsonInstence().fromJson(res.get("data"), new TypeToken<List<User>>(){}.getType());
				// An empty first page shows the empty panel and hides the footer, then returns
				// without adding rows.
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
				
				// With a count of 20, page 1 gives 20 >= 20 and the footer hides; with 45, page 2
				// gives 40 < 45 and it stays.
				if(page*iPageSize>=iCount){
					lsInvestors.setLoadingFooterVisible(false);
				}
				
				lsInvestors.notifyDataSetChanged();
				
				return false;
			}

			@Override
			public boolean onFailure(int statusCode, String errorInfo) {
				// Rolling back lets the next idle scroll ask for the same page again.
				iLoadingPage=iCurPage;
				return super.onFailure(statusCode, errorInfo);
			}
		};
		// Caching is enabled for page 1 only.
		handler.enableCache = page==1;
		NetworkManager.startQuery(req, handler);
	}
}
