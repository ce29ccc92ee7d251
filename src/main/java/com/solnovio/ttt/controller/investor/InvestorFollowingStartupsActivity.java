/*
 * Lists the startups a user follows in a grid and loads them page by page. onCreate requires a
 * userId extra and loads page 1. When the grid comes to rest with its last cell visible, the next
 * page is requested, until curPage reaches totalPage. Each response updates the count label,
 * derives totalPage from count and pageSize, and either replaces the list (page 1) or appends to
 * it. It then refreshes the adapter, which always adds the load-more footer as one extra cell
 * after the startups. isLoading allows only one request at a time and is reset in both the success
 * and the failure callback.
 */
package com.solnovio.ttt.controller.investor;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.service.FollowService;
import com.solnovio.ttt.utils.CircleBitmapDisplayer;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.common.ListViewFooter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 关注的项目
 */
public class InvestorFollowingStartupsActivity extends BaseActivity {
    public static final String INTENT_USER_ID = "userId";
    private TitleDefault titleDefault;
    private TextView lbCount;
    private GridView gdRoles;

    private long userId;
    private MAdapter mAdapter;
    private ViewGroup footerLoadMore;

    private List<Startup> startups = new ArrayList<>();
    /**
     * curPage is the last page loaded successfully. totalPage starts at 1, so scrolling requests
     * nothing more until the first response sets the real count.
     */
    private int curPage = 1;
    /**
     * Used only to derive totalPage from the returned count; it is not passed to loadUserFollows
     * here.
     */
    private int pageSize = 20;
    private int totalPage = 1;

    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener(){

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The last adapter position is always the footer cell, so seeing it means the end of
            // the grid is on screen. For example, 20 startups give 21 cells, and the last one is
            // position 20.
            if(scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == mAdapter.getCount()
                    - 1 && curPage < totalPage){
                loadFollowingStartup(curPage + 1);
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.investor_following_startups_activity);

        titleDefault = (TitleDefault)findViewById(R.id.title);
        lbCount = (TextView)findViewById(R.id.lbCount);
        gdRoles = (GridView)findViewById(R.id.gdRoles);

        titleDefault.setTitle("关注的项目");
        userId = getIntent().getLongExtra(INTENT_USER_ID,0);
        // With no user id there is nothing to request.
        if(userId == 0){
            finish();
            return;
        }

        // Placeholder text shown until the first response replaces it with the real count.
        lbCount.setText("共_个关注的项目");

        mAdapter = new MAdapter();
        // Created before setAdapter because getView returns this view for the final cell; it spans
        // the full width and is 120dp tall.
        footerLoadMore = new ListViewFooter(this);
        footerLoadMore.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT,ViewUtils.dp2px(120)));
        gdRoles.setAdapter(mAdapter);
        gdRoles.setOnScrollListener(onScrollListener);



        loadFollowingStartup(1);

    }

    private int getDisplayWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }


    private boolean isLoading = false;
    /**
     * A second call made while a request is in flight is dropped rather than queued.
     */
    private void loadFollowingStartup(final int page){
       if(isLoading){
           return;
       }else{
           isLoading = true;
       }
        FollowService.getInstance().loadUserFollows(this,userId, Const.Followable.Startup,page, new UiSafeHttpJsonResponseHandler(InvestorFollowingStartupsActivity.this) {
            @Override
            public boolean onSuccessJson(JsonElement response) {
                JsonObject res = response.getAsJsonObject();

                int count = res.get("count").getAsInt();

                lbCount.setText("共"+count+"个关注的项目");
                // Rounds the page count up. For example, count 45 with pageSize 20 gives 2 + 1 = 3
                // pages, and count 40 gives 2.
                totalPage = count/pageSize + (count%pageSize > 0?1:0);

                // With no results or on the last page, the footer is hidden and its padding
                // removed; nothing in this code makes it visible again.
                if(count == 0 || totalPage == page ){
                    footerLoadMore.setVisibility(View.GONE);
                    footerLoadMore.setPadding(0,0,0,0);
                }

                // Page 1 replaces the list so a reload does not duplicate entries; later pages
                // append to it.
                if(page ==1){
                    startups.clear();
                }
                List<Startup> st = GSONUtil.getGsonInstence().fromJson(res.get("data"),new TypeToken<List<Startup>>(){}.getType());
                if(st!= null && st.size() > 0){
                    startups.addAll(st);
                }

                mAdapter.notifyDataSetChanged();

                // Set only on success, so after a failed request the same next page is requested
                // again on the next qualifying scroll.
                curPage = page;
                isLoading = false;
                return false;
            }

            @Override
            public boolean onFailure(int statusCode, String errorInfo) {
                isLoading = false;
                return super.onFailure(statusCode, errorInfo);
            }
        });

    }






    /**
     * The cell count is the number of startups plus one footer cell. startups is initialised at
     * declaration, so the null branch does not arise here.
     */
    public class MAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if(startups == null){
                return 1;
            }else{
                return startups.size()+1;
            }
        }

        @Override
        public Startup getItem(int position) {
            // Valid only for positions below startups.size(); getView never calls it for the
            // footer position.
            return startups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            if(position == getCount() - 1){
                v  = footerLoadMore;
            }else{
               ViewHolder holder = null;
                // A recycled footer carries no ViewHolder tag, so a fresh row is inflated in its
                // place.
                if(convertView != null && convertView != footerLoadMore){

                    holder = (ViewHolder)convertView.getTag();

                }else{
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(InvestorFollowingStartupsActivity.this).inflate(R.layout.investors_following_startup_item,null);

                    holder.imgLogo = (ImageView)convertView.findViewById(R.id.imgLogo);
                    holder.lbName = (TextView)convertView.findViewById(R.id.lbName);

                    convertView.setTag(holder);

                    // Attached once per inflated row. It reads the holder from the tag at click
                    // time, so after recycling it opens whichever startup was bound last.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewHolder hd = (ViewHolder)v.getTag();
                            if(hd.startup!=null){
                                StartupDetailActivity.showStartup(InvestorFollowingStartupsActivity.this,hd.startup.id,hd.startup);
                            }
                        }
                    });

                }

                Startup startup = getItem(position);
                holder.startup = startup;
                ImageLoader.getInstance().displayImage(MediaUtils.logos(startup.logo),holder.imgLogo,displayImageOptions);
                holder.lbName.setText(startup.name);
                v = convertView;
            }
            return v;
        }

        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_default_head_loading) //设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.drawable.icon_default_head)//设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.icon_default_head)  //设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)//设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)//设置下载的图片是否缓存在SD卡中
                .displayer(new CircleBitmapDisplayer(1,Color.parseColor("#cccccc")))
                .build();

        /**
         * startup is overwritten on each bind and read by the row's click listener.
         */
        public class ViewHolder{
            public ImageView imgLogo;
            public TextView lbName;

            private Startup startup;
        }



    }
}
