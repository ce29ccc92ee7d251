/*
 * Shows a paged, scroll-loaded list of users whose request target is the strFilter extra passed to
 * showInvestorList. onCreate builds the list with a footer and asks for page 1. loadInvestors
 * sends one page request, and its success handler fills the shared investors list and refreshes
 * the adapter. The scroll listener asks for the next page when the list stops at its end and no
 * request is pending. curPage and loadingPage together act as that pending-request guard, and
 * totalCount decides when paging stops and what the footer and position indicator show.
 */
package com.solnovio.ttt.controller.investor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.net.request.ReqGetStartupsList;
import com.solnovio.ttt.service.PreferService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.common.ListViewFooter;
import com.solnovio.ttt.view.investor.InvestorItemView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvestorListActivity extends BaseActivity {
	/**
	 * Intent extra keys read back in onCreate; both values may be absent, which leaves strFilter
	 * or the title null.
	 */
	public static final String INTENT_TITLE="title";
	public static final String INTENT_STRING_FILTER="strFilter";
    /**
     * strFilter is passed unchanged as the target of every page request this screen makes.
     */
    public static void showInvestorList(Context ctx,String title,String strFilter){
        Intent intent=new Intent(ctx, InvestorListActivity.class);
        intent.putExtra(INTENT_TITLE, title);
        intent.putExtra(INTENT_STRING_FILTER, strFilter);
        ctx.startActivity(intent);
    }
	
    	private TitleDefault title;
    	private ViewGroup contentView;
    	private ListView lsInvestors;
        private TextView lbListIndicator;
    	private ReqGetStartupsList reqGetStartupList;
    	private List<User> investors=new ArrayList<User>();
    	private MAdapter mAdapter;
        private String strFilter;
        /**
         * Local page size, used only to work out whether more pages remain; the request itself
         * sends just the page number.
         */
        private int pageSize=20;
        private ListViewFooter footerLoadMore;
        /**
         * Last page that loaded successfully; 0 means nothing has loaded yet.
         */
        private int curPage=0;
        /**
         * Page currently requested; when it equals curPage no request is in flight.
         */
        private int loadingPage=0;
        /**
         * Total item count reported by the server in the "count" field of the latest response.
         */
        private int totalCount;
        private Handler mHandler;
        /**
         * Created lazily on the first idle scroll and reused, so removeCallbacks can cancel a
         * pending hide.
         */
        private Runnable runUpdateListIndicator;
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
            strFilter=getIntent().getStringExtra(INTENT_STRING_FILTER);
            String strTitle=getIntent().getStringExtra(INTENT_TITLE);
			contentView=(ViewGroup)LayoutInflater.from(this).inflate(R.layout.investor_list_activity, null);
			setContentView(contentView);
	    		title=(TitleDefault)contentView.findViewById(R.id.title);
	    		lsInvestors=(ListView)contentView.findViewById(R.id.lsInvestors);
                lbListIndicator=(TextView)contentView.findViewById(R.id.lbListIndicator);
            
                // The footer is wrapped in a gray FrameLayout and added as a list footer, so it is
                // not counted by the adapter's getCount.
                footerLoadMore=new ListViewFooter(this);
                FrameLayout footerParent=new FrameLayout(this);
                footerParent.addView(footerLoadMore);
                footerParent.setBackgroundColor(Color.parseColor("#dddddd"));
                lsInvestors.addFooterView(footerParent);

	    		mAdapter=new MAdapter();
	    		lsInvestors.setAdapter(mAdapter);
                
                lsInvestors.setOnScrollListener(onScrollListener);
                
                lbListIndicator.setVisibility(View.GONE);
	    		// Falls back to a built-in default title when the intent carries none.
	    		title.setTitle(strTitle==null?"投资人列表":strTitle);
	    		
	    		mHandler=new Handler();
	    		loadInvestors(1);
		}
		private void loadInvestors(int page){
            Log.d("//", ">>>>>>>> loadInvestors");
            // Set before the request is sent, so the scroll listener sees curPage != loadingPage
            // and starts no second request.
            loadingPage=page;
            UiSafeHttpJsonResponseHandler handler=new UiSafeHttpJsonResponseHandler(this){
                    public boolean onSuccessJson(JsonElement res){
                        Log.d("//", ">>>>>>>> getProject response");
                        JsonObject response=res.getAsJsonObject();
                        // The requested page only becomes current once its response has arrived.
                        curPage=loadingPage;
                        // Page 1 replaces the list contents; later pages are appended.
                        if(loadingPage==1){
                            investors.clear();
                        }
                        // The response must carry a numeric "count"; Gson's get returns null for a
                        // missing key, and getAsInt would then throw.
                        totalCount=response.get("count").getAsInt();
                        if(curPage*pageSize>=totalCount){
                        }

                        // The "data" array is parsed into User objects with the shared Gson
                        // instance; a null or empty result adds nothing.
                        List<User> data=GSONUtil.getGsonInstence().fromJson(response.get("data"),new TypeToken<List<User>>(){}.getType());
                        PreferService.getInstance();
                        
                        if(data!=null && data.size()>0){
                            investors.addAll(data);
                        }
                        InvestorListActivity.this.notifyDataSetChanged();
                        return false;
                    }

                    public boolean onFailure(int statusCode, String errorInfo){
                        // Rolls loadingPage back on failure so the equality guard lets a later
                        // idle scroll retry the same page.
                        loadingPage=curPage;
                        return super.onFailure(statusCode, errorInfo);
                    }
                };

            Map<String,Object> params=new HashMap<String, Object>();
            params.put("page", page);
            NetworkManager.startQuery(new GetRequest(strFilter,params),handler);
		}

        private AbsListView.OnScrollListener onScrollListener=new AbsListView.OnScrollListener(){
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                        // Example: with 40 items loaded, curPage 2 and totalCount 55, 2*20=40 <
                        // 55, so page 3 is requested; with totalCount 40 the check fails and
                        // loading stops. curPage==0 lets a failed first page be retried.
                        if((lsInvestors.getLastVisiblePosition()+1>=mAdapter.getCount()) 
                           && curPage==loadingPage
                           && (curPage==0 || pageSize*loadingPage<totalCount)){
                            //load more data
                            loadInvestors(curPage+1);
                        }
                        if(runUpdateListIndicator==null){
                            runUpdateListIndicator=new Runnable(){
                                    public void run(){
                                        lbListIndicator.setVisibility(View.GONE);
                                    }
                                };
                        }
                        // Restarts a 500 ms timer that hides the position indicator after
                        // scrolling settles.
                        mHandler.removeCallbacks(runUpdateListIndicator);
                        mHandler.postDelayed(runUpdateListIndicator, 500);
                    }else if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
                        // A finger-driven scroll cancels any pending hide and shows the indicator;
                        // fling leaves its visibility as it is.
                        mHandler.removeCallbacks(runUpdateListIndicator);
                    
                        lbListIndicator.setVisibility(View.VISIBLE);
                    }
				}
                

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
                    if(lbListIndicator.getVisibility()!=View.GONE){
                        // Example: first visible 10 with 8 visible gives "18/55". The count can
                        // include the footer, so with 40 items, first 35 and 6 visible, 41 is
                        // clamped to 40.
                        int curPosition=firstVisibleItem+visibleItemCount;
                        if(curPosition>mAdapter.getCount()){
                            curPosition=mAdapter.getCount();
                        }
                        lbListIndicator.setText(curPosition+"/"+totalCount);
                    }
				}
			};
		private void notifyDataSetChanged(){
            if(mAdapter!=null){
                mAdapter.notifyDataSetChanged();
            }
		}
		private class MAdapter extends BaseAdapter{
            @Override
            public void notifyDataSetChanged(){
               // Example: curPage 3 and totalCount 55 give 60 >= 55, so the footer shows the
               // total-count message; before any page loads (curPage 0) it shows the loading
               // state.
               if(curPage>0 && pageSize*curPage>=totalCount){
                  footerLoadMore.showLoadedInfo("共"+totalCount+"个项目");
               }else{
                  footerLoadMore.showLoadingStatus();
               }
               super.notifyDataSetChanged();
            }
			@Override
			public int getCount() {
				return investors.size();
			}
			@Override
			public User getItem(int position) {
				return investors.get(position);
			}
			@Override
			public long getItemId(int position) {
				// Item ids are just list positions.
				return position;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				InvestorItemView holder;
				// Reuses a recycled row only when it is already an InvestorItemView; any other
				// view is replaced by a new one.
				if(convertView!=null && convertView instanceof InvestorItemView ){
					holder=(InvestorItemView)convertView;
				}else{
					holder=new InvestorItemView(InvestorListActivity.this);
				}
				User user=getItem(position);
				if(user!=null){
					  holder.setInvestor(user);
				}
				return holder;
			}
		}
}
