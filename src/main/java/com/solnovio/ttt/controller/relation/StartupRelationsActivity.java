/*
 * Lists the users connected to one startup, which arrives as a Gson JSON string extra, by paging
 * "/mutual/startups/{id}". loadingPage holds the page in flight and curPage the last page that
 * succeeded. The scroll listener requests the next page only when the two are equal, so only one
 * request runs at a time. The first second-degree user found in any page adds a header row at
 * position 0 that names that user's first mutual contact as someone who can introduce them.
 * Opening the screen records a stat event carrying the startup's info.
 */
package com.solnovio.ttt.controller.relation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.constant.StatUtils;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.common.ListViewFooter;
import com.solnovio.ttt.view.common.SessionHeaderView;
import com.solnovio.ttt.view.relation.RelationshipListItemView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class StartupRelationsActivity extends Activity {
    /**
     * Intent extra key; its value is the startup serialized to JSON with the shared Gson instance.
     */
    public static final String INTENT_STARTUP = "startup";


    TitleDefault title;
    ListView lsRelations;
    
    MAdapter mAdapter;
    List<User> users = new ArrayList<User>();
    ListViewFooter footer;
    
    SessionHeaderView headerView;
    
    
    private Startup startup;
    
    private int pageSize = 20;
    /**
     * curPage and loadingPage both start at 0 so they are equal before any request. totalCount
     * starts at 1 so that 0 users count as "more to load" until the first response sets the real
     * count.
     */
    private int curPage = 0;
    private int loadingPage = 0;
    private int totalCount = 1;
    
    /**
     * Set once, from the first page that holds a degree-2 user, and never cleared; while set, it
     * shifts every adapter position by one.
     */
    User firstDegree2Relation;
    
    public static void showStartupRelations(Context ctx, Startup startup) {
        // Startups that are null or have id 0 open nothing, since the request path is built from
        // the id.
        if(startup==null||startup.id==0) {
            return;
        }

        Intent intent = new Intent(ctx, StartupRelationsActivity.class);
        intent.putExtra(INTENT_STARTUP, GSONUtil.getGsonInstence().toJson(startup));
        ctx.startActivity(intent);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String strStartup = getIntent().getStringExtra(INTENT_STARTUP);
        // A missing or unparseable extra closes the screen before any layout is set.
        if(strStartup==null) {
            finish();
            return;
        }
        startup = GSONUtil.getGsonInstence().fromJson(strStartup, Startup.class);
        if(startup == null) {
            finish();
            return;
        }

        setContentView(R.layout.startup_relations_activity);

        title =  (TitleDefault)findViewById(R.id.title);
        lsRelations = (ListView)findViewById(R.id.lsRelations);
    
        title.setTitle("人脉关系-"+startup.name);
        
        footer = new ListViewFooter(this);
        lsRelations.addFooterView(footer);
        mAdapter = new MAdapter();
        lsRelations.setAdapter(mAdapter);
        lsRelations.setOnScrollListener(onScrollListener);
        
        loadRelations(1);
        
        Properties props = new Properties();
        props.put("startup_info", StatUtils.buildStartupInfo(startup));
        StatService.trackCustomKVEvent(this, "relation_startup", props);
    }
    
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        
        @Override
        public void onScrollStateChanged(AbsListView l, int scrollState) {
            // Example: curPage 2, no request running, 40 users held and totalCount 55 give a
            // request for page 3 once the last row is visible.
            if(scrollState == 0&&curPage==loadingPage&&(lsRelations.getLastVisiblePosition()+1) >= mAdapter.getCount() && users.size() < totalCount) {
                loadRelations(curPage+1);
            }
        }
        
        @Override
        public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
            
        }
    };
    
    private void loadRelations(int page) {
        loadingPage = page;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("page", page);
        NetworkManager.startQuery(new GetRequest("/mutual/startups/" + String.valueOf(startup.id), params), new UiSafeHttpJsonResponseHandler(this) {
            
            @Override
            public boolean onSuccessJson(JsonElement response) {
                // Committing the page here makes curPage equal to loadingPage again, which
                // re-enables scroll loading.
                curPage = loadingPage;
                JsonObject res = response.getAsJsonObject();
                totalCount = res.get("count").getAsInt();
                List<User> data = GSONUtil.getGsonInstence().fromJson(res.get("data"), new TypeToken<List<User>>(){}.getType());
                if(data!=null&&data.size()>0) {
                    users.addAll(data);
                    // The scan stops at the first degree-2 user, so later pages cannot replace the
                    // header's source.
                    if(firstDegree2Relation == null) {
                        for(User u:data) {
                            if(u.degree==2) {
                                firstDegree2Relation = u;
                                break;
                            }
                        }
                    }
                }
                // With totalCount 0 and an empty page, 0 >= 0 shows the loaded footer at once.
                if(users.size() >= totalCount) {
                    footer.showLoadedStatus();
                }
                mAdapter.notifyDataSetChanged();
                return false;
            }
            
            @Override
            public boolean onFailure(int statusCode, String errorInfo) {
                // Rolls back to the last committed page so the next idle scroll retries the same
                // page. The footer stops only when that committed page is 0 or 1.
                loadingPage = curPage;
                if(loadingPage <= 1) {
                    footer.showLoadedStatus();
                }
                return super.onFailure(statusCode, errorInfo);
            }
        });
    }
    
    /**
     * With a header, getCount is users.size() + 1 and rows shift down by one: 30 users give 31
     * rows, and getItem(5) returns users[4]. Without a header, positions map straight onto users.
     */
    public class MAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            int c = users.size();
            if(firstDegree2Relation != null) c++;
            return c;
        }

        @Override
        public User getItem(int position) {
            return firstDegree2Relation != null ? (position == 0 ? null : users.get(position-1)) : users.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(position == 0&&firstDegree2Relation!=null) {
                // Created once and reused; only its title is refreshed each time position 0 is
                // drawn.
                if(headerView==null)
                    headerView = new SessionHeaderView(StartupRelationsActivity.this);
                // The title names the first mutual of the first degree-2 user followed by
                // "等人可帮你引荐", or is blank when that user has no mutuals.
                if(firstDegree2Relation.mutuals!=null&&firstDegree2Relation.mutuals.size()>0) {
                    String headerTitle = firstDegree2Relation.mutuals.get(0).name+"等人可帮你引荐";
                    headerView.setTitle(headerTitle);
                } else 
                    headerView.setTitle("");
                return headerView;
            }
            RelationshipListItemView itemView;
            // The header view can come back as convertView; the instanceof check makes a fresh row
            // view instead of casting it.
            if(convertView==null||!(convertView instanceof RelationshipListItemView)) {
                itemView = new RelationshipListItemView(StartupRelationsActivity.this);
                convertView = itemView;
            } else {
                itemView = (RelationshipListItemView)convertView;
            }
            
            User user = getItem(position);
            itemView.setUser(user);
            return convertView;
        }
        
    }
}
