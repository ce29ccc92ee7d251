/*
 * Shows paged search results for the keyword passed in the intent, and closes at once if the
 * keyword is missing or empty. search() requests one page at a time, guarded by isSearching. It
 * appends the parsed Startup items to the shared startups list that StartupAdapter renders, and
 * page 1 replaces that list. The scroll listener asks for the next page when the end of the list
 * is reached while idle, and shows a short-lived "position/total" label during touch scrolling.
 * curPage, pageSize and totalCount together decide both when more pages are fetched and whether
 * the footer shows loading or a final count.
 */
package com.solnovio.ttt.controller.startup;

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
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.ReqSearchStartups;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.common.ListViewFooter;
import com.solnovio.ttt.view.startup.StartupListItemView2;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class StartupSearchResult extends BaseActivity {
    public static final String INTENT_SEARCH_KEY = "searchKey";

    /**
     * Keyword from the intent; onCreate makes sure it is non-empty before any view is built.
     */
    private String seachKey;
    private TitleDefault titleDefault;
    private TextView lbListIndicator;
    private ListView lsStartups;
    private View panelData;
    private View panelNoResult;

    private List<Startup> startups = new ArrayList<Startup>();
    /**
     * Lets only one request run at a time; search() drops calls while this is true, and both
     * response paths clear it.
     */
    private boolean isSearching = false;
    private int pageSize = 20;
    /**
     * Last page that loaded successfully; 0 means none has, which the scroll listener and the
     * adapter treat as more to load.
     */
    private int curPage = 0;
    /**
     * Page being requested; it becomes curPage on success and is set back to curPage on failure.
     */
    private int loadingPage = 0;
    /**
     * Match count from the last response's count field, shown in the label and compared with
     * pageSize * curPage.
     */
    private int totalCount = 0;

    private Handler mHandler;
    private StartupAdapter mAdatper;
    private ListViewFooter footerLoadMore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        seachKey = getIntent().getStringExtra(INTENT_SEARCH_KEY);
        // Without a keyword there is nothing to search, so the activity closes and returns before
        // setContentView, and every view field stays null.
        if (seachKey == null || seachKey.length() == 0){
            finish();
            return;
        }

        setContentView(R.layout.startup_search_result);
        titleDefault = (TitleDefault)findViewById(R.id.title);
        panelData = (View) findViewById(R.id.panelData);
        lbListIndicator = (TextView)findViewById(R.id.lbListIndicator);
        lsStartups = (ListView) findViewById(R.id.lssStartups);
        panelNoResult = findViewById(R.id.panelNoResult);

        titleDefault.setTitle(seachKey);

        // The footer is added before setAdapter, which ListView on older Android versions requires
        // for footer views.
        footerLoadMore = new ListViewFooter(this);
        lsStartups.addFooterView(footerLoadMore);
        mAdatper = new StartupAdapter();
        lsStartups.setAdapter(mAdatper);
        lsStartups.setOnItemClickListener(onItemClickListener);
        lsStartups.setOnScrollListener(onScrollListener);

        lbListIndicator.setVisibility(View.GONE);

        mHandler = new Handler();

        // Loads the first page at once; later pages are requested only by the scroll listener.
        search(1);

        // Reports the keyword to the stats service as a custom key-value event named
        // search_startup.
        Properties props = new Properties();
        props.put("key", seachKey);
        StatService.trackCustomKVEvent(this, "search_startup", props);

    }


    /**
     * Requests one page for the keyword. There is no queue: a call made while a request runs is
     * dropped with a warning, so a scroll that stops during a load must happen again to fetch the
     * next page.
     */
    private void search(int page){
        if (isSearching){
            Log.w("StartupSearch", "is searching");
            return;
        }

        isSearching = true;
        loadingPage = page;
        final ReqSearchStartups req = new ReqSearchStartups();
        req.keyword = seachKey;
        req.page = page;

        NetworkManager.startQuery(req,new UiSafeHttpJsonResponseHandler(this){
            @Override
            public boolean onSuccessJson(JsonElement res) {
                // Success commits the requested page number even when the body lacks count, so the
                // next scroll asks for the page after it.
                curPage = loadingPage;
                isSearching = false;
                JsonObject response = res.getAsJsonObject();
                if (response!=null && response.has("count")) {
                    // Page 1 is a fresh search, so earlier results are dropped before the new ones
                    // are added; later pages append.
                    if (req.page == 1) {
                        startups.clear();
                    }
                    totalCount = response.get("count").getAsInt();
                    // A zero count swaps the list panel for the no-result panel, and the adapter
                    // is not notified in that case.
                    if (totalCount==0) {
                        showNoResult();
                    }else{
                        if (curPage * pageSize >= totalCount){
                            //nomore result
                        }
                        // The data array is parsed into Startup objects through the shared Gson
                        // instance. A null or empty array adds nothing, but the adapter is still
                        // refreshed, which updates the footer.
                        List<Startup> data = GSONUtil.getGsonInstence().fromJson(response.get("data"), new TypeToken<List<Startup>>() {
                        }.getType());
                        if (data != null && data.size() > 0) {
                            startups.addAll(data);
                        }
                        mAdatper.notifyDataSetChanged();
                    }

                }
                return false;
            }
            @Override
            public boolean onFailure(int statusCode, String errorInfo) {
                // Failure leaves curPage unchanged and rolls loadingPage back, so the next scroll
                // retries the same page.
                isSearching = false;
                loadingPage = curPage;
                return super.onFailure(statusCode, errorInfo);
            }
        });
    }

    /**
     * Hides the list panel and shows the no-result panel; nothing in this class switches them
     * back.
     */
    private void showNoResult() {
        panelData.setVisibility(View.GONE);
        panelNoResult.setVisibility(View.VISIBLE);
    }

    /**
     * Created on the first idle scroll and then reused, so that removeCallbacks can cancel the
     * pending hide.
     */
    private Runnable runUpdateListIndicator;
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    };

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // Fetch the next page only when the list is idle, the last item or the footer is
                // visible, and no page has loaded yet or loaded pages cover less than the total.
                // For example, 2 pages of 20 make 40, which is less than 45, so page 3 is requested.
                if (lsStartups.getLastVisiblePosition() >= mAdatper.getCount() - 1
                        && (curPage == 0 || pageSize * curPage < totalCount)) {
                    search(curPage + 1);
                }

                if (runUpdateListIndicator == null) {
                    runUpdateListIndicator = new Runnable() {
                        @Override
                        public void run() {
                            lbListIndicator.setVisibility(View.GONE);
                        }
                    };
                }
                // Cancelling first keeps at most one hide pending, so the label disappears 500 ms
                // after scrolling last stops.
                mHandler.removeCallbacks(runUpdateListIndicator);
                mHandler.postDelayed(runUpdateListIndicator, 500);
            } else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                mHandler.removeCallbacks(runUpdateListIndicator);
                lbListIndicator.setVisibility(View.VISIBLE);
                refreshIndicator(lsStartups.getLastVisiblePosition());
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Updates only while the label is visible; firstVisibleItem + visibleItemCount is one
            // past the last visible row.
            if (lbListIndicator.getVisibility() != View.GONE) {
                refreshIndicator(firstVisibleItem + visibleItemCount);
            }
        }

        // Writes "position/total", clamping positions past the data, such as the footer row, to
        // the item count. For example, with 20 items loaded, 15 first visible and 6 visible, 21 is
        // clamped and shown as 20/45 when totalCount is 45.
        private void refreshIndicator(int lastVisibleItem) {
            int curPosition = lastVisibleItem;
            if (curPosition > startups.size()) curPosition = startups.size();
            lbListIndicator.setText(curPosition + "/" + totalCount);

        }
    };

    /**
     * Renders the shared startups list; its notifyDataSetChanged also sets the footer state.
     */
    public class StartupAdapter extends BaseAdapter {

        @Override
        public void notifyDataSetChanged() {
            // Once a page has loaded and the loaded pages reach the total, the footer shows how
            // many items are loaded; otherwise it shows loading. For example, curPage 3 with
            // pageSize 20 gives 60, which is at least 45, so loading is over.
            if (curPage > 0 && pageSize * curPage >= totalCount) {
                //nomore
                footerLoadMore.showLoadedInfo("共" + startups.size() + "个项目");
            } else {
                footerLoadMore.showLoadingStatus();
            }

            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return startups != null ? startups.size() : 0;
        }

        @Override
        public Startup getItem(int position) {
            return startups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StartupListItemView2 itemView;
            // New rows get setScrollHidden(false); recycled rows are reused as they are and cast
            // back to StartupListItemView2.
            if (convertView == null) {
                itemView = new StartupListItemView2(StartupSearchResult.this);
                convertView = itemView;
                itemView.setScrollHidden(false);
            } else {
                itemView = (StartupListItemView2) convertView;
            }

            Startup sp = getItem(position);
            itemView.setStartup(mAdatper, sp);
            return convertView;
        }
    }

}
