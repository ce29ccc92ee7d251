/*
 * Shows the friends a given user shares with the current user and loads them page by page from the
 * mutual-users endpoint as the list is scrolled. The user arrives as JSON in an intent extra, and
 * onCreate finishes early when that extra is missing or does not parse. loadRelations records the
 * requested page, and its response handler appends the results and advances curPage on success or
 * rolls loadingPage back on failure. The scroll listener compares the two page counters to avoid
 * starting a second request while one is pending.
 */
package com.solnovio.ttt.controller.relation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.AbsListView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.constant.StatUtils;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.common.EmptyView;
import com.solnovio.ttt.view.common.InvestorsListView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 用户共同好友信息
 */
public class UserRelationsActivity extends Activity {
    /**
     * Intent extra key that holds the user serialized to JSON by showUserRelations.
     */
    public static final String INTENT_USER = "user";
    private User user;
    private TitleDefault titleDefault;
    private InvestorsListView lsItems;
    private EmptyView panelEmpty;

    public static void showUserRelations(Context ctx, User user) {
        // A null user or an id of 0 opens nothing, so the activity is only started with an id it
        // can query.
        if (user != null && user.id != 0) {
            Intent intent = new Intent(ctx, UserRelationsActivity.class);
            intent.putExtra(INTENT_USER, GSONUtil.getGsonInstence().toJson(user));
            ctx.startActivity(intent);
        }
    }

    /**
     * This list instance is handed to the list view and appended to in place, so
     * notifyDataSetChanged is enough to refresh it.
     */
    private List<User> items = new ArrayList<User>();
    /**
     * curPage is the last page loaded (0 before any), and loadingPage is the page last requested;
     * they differ only while a request is pending.
     */
    private int curPage = 0;
    private int loadingPage = 0;
    private int pageSize = 20;
    /**
     * Set from the response's count field and used to decide when paging stops.
     */
    private int totalCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String strUser = getIntent().getStringExtra(INTENT_USER);
        // Finishing before setContentView means no view is touched when there is no user to show.
        if (strUser == null || strUser.length() == 0) {
            finish();
            return;
        }
        user = GSONUtil.getGsonInstence().fromJson(strUser, User.class);
        if (user == null) {
            finish();
            return;
        }

        setContentView(R.layout.user_relations_activity);
        titleDefault = (TitleDefault) findViewById(R.id.title);
        lsItems = (InvestorsListView) findViewById(R.id.lsItems);
        panelEmpty = (EmptyView) findViewById(R.id.panelEmpty);

        titleDefault.setTitle("共同好友-" + user.name);

        lsItems.setUsers(items);
        lsItems.setOnScrollListener(onScrollListeners);
        loadRelations(1);

        Properties props = new Properties();
        props.put("user_info", StatUtils.buildUserInfo(user));
        StatService.trackCustomKVEvent(this, "relation_user", props);
    }

    private void loadRelations(final int page) {
        // Marking the request as pending blocks the scroll listener until success copies this
        // value to curPage or failure resets it.
        loadingPage = page;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("page", page);

        NetworkManager.startQuery(new GetRequest("/mutual/users/" + user.id, params), new UiSafeHttpJsonResponseHandler(this) {
            @Override
            public boolean onSuccessJson(JsonElement response) {
                curPage = loadingPage;

                JsonObject res = response.getAsJsonObject();
                totalCount = res.get("count").getAsInt();
                List<User> data = GSONUtil.getGsonInstence().fromJson(res.get("data"), new TypeToken<List<User>>() {
                }.getType());
                if (data != null && data.size() > 0) {
                    items.addAll(data);
                }
                // With a count of 45, the footer hides once the third page brings the list to 45
                // items.
                if (items.size() >= totalCount) {
                    lsItems.setLoadingFooterVisible(false);
                }
                lsItems.notifyDataSetChanged();

                return false;
            }

            @Override
            public boolean onFailure(int statusCode, String errorInfo) {
                // The rollback lets the next idle scroll retry the same page, and the footer is
                // hidden only when nothing was ever loaded.
                loadingPage = curPage;
                if (curPage == 0) {
                    lsItems.setLoadingFooterVisible(false);
                }

                return super.onFailure(statusCode, errorInfo);
            }
        });

    }

    AbsListView.OnScrollListener onScrollListeners = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Loads the next page only when the scroll is idle, the last row is visible, no
            // request is pending and no page has loaded yet or more remain. For example, curPage 2
            // with pageSize 20 gives 40, which is under a count of 45, so page 3 is requested.
            // pageSize is not sent, so this assumes 20 items per page.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                    lsItems.getLastVisiblePosition() >= items.size() - 1 && loadingPage == curPage &&
                    (curPage == 0 || curPage * pageSize < totalCount)) {
                loadRelations(curPage + 1);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };
}
