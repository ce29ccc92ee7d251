/*
 * Shows the signed-in user's talk records as a list of the startups they refer to, fetched from
 * the server with ReqGetUserIntros. onCreate hands the shared items list to the list view and
 * requests page 1. The response handler edits items in place and then notifies the view, so the
 * screen always shows what items holds. exitStartupIds records which startup ids are already
 * listed, so a startup named by several records is shown once.
 */
package com.solnovio.ttt.controller.me;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.solnovio.ttt.R;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.UserIntroRecord;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.request.ReqGetUserIntros;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.common.EmptyView;
import com.solnovio.ttt.view.common.StartupListView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class MyTalksActivity extends Activity {

    private StartupListView lsItems;
    private EmptyView emptyView;
    private TitleDefault titleDefault;

    private List<Startup> items = new ArrayList<Startup>();
    /**
     * Ids of the startups already in items, kept in step with it (both are cleared together on
     * page 1). Example: records whose startups are 5, 7, 5 add only 5 and 7.
     */
    private List<Long> exitStartupIds = new ArrayList<Long>();

    private int                 currentPage                 = 0;
    private int                 loadingPage                 = 0;
    private int                 pageSize                    = 20;
    private int                 count                       = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_talks_activity);

        titleDefault = (TitleDefault) findViewById(R.id.title);
        lsItems = (StartupListView) findViewById(R.id.lsItems);
        emptyView = (EmptyView)findViewById(R.id.panelEmpty);

        titleDefault.setTitle("我的约谈");
        // The view keeps this same list object, so later edits to items appear after
        // notifyDataSetChanged without handing the list over again.
        lsItems.setStartups(items);
        loadMyTalks(1);
    }

    private void loadMyTalks(final int page) {
        ReqGetUserIntros req = new ReqGetUserIntros();
        // The query is scoped to the account service's current user id.
        req.userId = AccountService.getInstance().userId;
        req.page = page;
        // The handler is built with the request URL; fromCache reports whether the reply came from
        // that cache, and both cases take the same path below.
        NetworkManager.startQuery(req, new CacheJsonResponseHandler(this, req.getUrl()) {
            @Override
            public boolean onSuccessJson(JsonElement response, boolean fromCache) {
                JsonObject res = response.getAsJsonObject();
                // Parses the "data" member as a list of UserIntroRecord; a missing member gives
                // null, which the checks below handle.
                List<UserIntroRecord> records = GSONUtil.getGsonInstence().fromJson(res.get("data"), new TypeToken<List<UserIntroRecord>>() {}.getType());
                
                // Page 1 replaces the list. An empty first page clears it, hides the footer and
                // shows the empty view.
                if (page == 1) {
                    items.clear();
                    exitStartupIds.clear();
                    if (records == null || records.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        emptyView.setInfo("没有约谈记录");
                        lsItems.notifyDataSetChanged();
                        lsItems.setLoadingFooterVisible(false);
                        return false;
                    }
                }
                
                if (records != null && records.size() > 0) {
                    for (int i=0; i<records.size(); i++) {
                        UserIntroRecord r = records.get(i);
                        // Records without a startup are skipped; contains is a linear scan over
                        // the ids seen so far.
                        if ( r.startup != null && ! exitStartupIds.contains(r.startup.id)) {
                            exitStartupIds.add(r.startup.id);
                            items.add(r.startup);
                        }
                    }
                }
                // Also runs for a later page that came back empty, so the loading footer is still
                // hidden.
                lsItems.notifyDataSetChanged();
                lsItems.setLoadingFooterVisible(false);
                return false;
            }
        });
    }
}
