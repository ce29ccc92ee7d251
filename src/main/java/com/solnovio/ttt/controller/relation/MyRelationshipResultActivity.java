/*
 * Shows the signed-in user's contacts in two phases and keeps them in one shared users list.
 * First-degree users come page by page from "/friends", then second-degree users from "/degree2".
 * A single adapter shows them below a summary header row filled from "/relation/rank". An idle
 * scroll at the bottom compares users.size() with the two server-reported counts to pick the next
 * endpoint and page, and isLoadingData stops overlapping page requests. The title button opens
 * MyRelationshipActivity; on RESULT_OK the list is cleared and reloaded from page 1, and each
 * resume relabels that button with a contact count from ContactsUtil.
 */
package com.solnovio.ttt.controller.relation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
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
import com.solnovio.ttt.controller.investor.InvestorListActivity;
import com.solnovio.ttt.controller.startup.StartupListActivity;
import com.solnovio.ttt.helper.UiSafeHandler;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.utils.ContactsUtil;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.ToastUtil;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.common.ListViewFooter;
import com.solnovio.ttt.view.dialog.DialogShare;
import com.solnovio.ttt.view.relation.RelationshipListItemView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyRelationshipResultActivity extends BaseActivity {
    /**
     * Request code for the title button's startActivityForResult; onActivityResult resets the list
     * only for this code together with RESULT_OK.
     */
    public static final int REQUEST_UPDATE = 1;

    
    TitleDefault title;
    /**
     * Header row: the adapter returns this one instance at position 0 instead of inflating or
     * recycling a row view.
     */
    ItemRelationInfo itemRelationInfo;
    ListView lsRelations;
    ListViewFooter footer;
    
    MAdapter mAdapter;
    /**
     * First-degree users are appended before any second-degree ones, so the first degree1Count
     * entries are degree 1; the paging arithmetic in the scroll listener relies on this order.
     */
    List<User> users = new ArrayList<User>();
    
    View panelEmpty;
    View btnShareAppForRelation;
    
    private Handler mHandler;
    
    /**
     * Both the next-page arithmetic in the scroll listener and the short-page check in
     * loadRelationFriends compare against this value.
     */
    private int pageSize = 20;
    /**
     * Both counts start at 1 so that users.size() < degree1Count + degree2Count (0 < 2) holds
     * before any response arrives; each successful response overwrites them with the server's
     * "count".
     */
    private int degree1Count = 1;
    private int degree2Count = 1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_relationship_result_activity);

        // Created on the UI thread in onCreate; refreshNewData uses it to delay the contacts
        // check.
        mHandler = new Handler();
        title =  (TitleDefault)findViewById(R.id.title);
        lsRelations = (ListView)findViewById(R.id.lsRelations);
        panelEmpty = findViewById(R.id.panelEmpty);
        btnShareAppForRelation = findViewById(R.id.btnShareAppForRelation);

        title.setTitle("我的人脉");
        title.setRightButton("更新", new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyRelationshipResultActivity.this, MyRelationshipActivity.class);
                // The extra asks the launched screen to upload; FLAG_ACTIVITY_NO_HISTORY keeps
                // that screen off the back stack once the user leaves it.
                intent.putExtra("actionUpload", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivityForResult(intent, REQUEST_UPDATE);
            }
        });
        
        itemRelationInfo = new ItemRelationInfo(this);
        footer = new ListViewFooter(this);
        lsRelations.addFooterView(footer);
        mAdapter = new MAdapter();
        lsRelations.setAdapter(mAdapter);
        lsRelations.setOnScrollListener(onScrollListener);
        btnShareAppForRelation.setOnClickListener(onClickBtnShareAppForRelation);
        
        loadRelationFriends(1);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate, so the button label
        // follows the current contacts.
        refreshNewData();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super.onActivityResult is reached only inside this branch, so results other than
        // RESULT_OK are dropped here.
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == REQUEST_UPDATE) {
                // Same reset as a fresh start: counts back to 1, the footer back to loading, and
                // the list emptied and redrawn (adapter count 0, so the header row disappears)
                // before page 1 is requested again.
                degree1Count = 1;
                degree2Count = 1;
                footer.showLoadingStatus();
                users.clear();
                mAdapter.notifyDataSetChanged();
                loadRelationFriends(1);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Set true when either loader starts a request and false when it succeeds or fails; while
     * true, idle scrolls request nothing.
     */
    boolean isLoadingData = false;
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView l, int scrollState) {
            // Loads more only when scrolling has stopped (state 0 is idle), no request is running,
            // the last adapter row or the footer after it is visible, and fewer users are held
            // than the two counts together.
            if(scrollState == 0
                    && !isLoadingData
                    && (lsRelations.getLastVisiblePosition()+1) >= mAdapter.getCount() 
                    && users.size() < degree1Count + degree2Count) {
                if(users.size() < degree1Count) {
                    // Page number is one past the full pages held, plus one more if a partial page
                    // is held. With pageSize 20: 40 users gives page 3, 43 users gives 3 + 1 =
                    // page 4.
                    int currentPage = (users.size() / pageSize)+1, left = users.size()%pageSize;
                    loadRelationFriends(currentPage + (left>0?1:0));
                } else if(users.size() < degree1Count + degree2Count) {
                    // Same arithmetic on the second-degree part only. With degree1Count 45 and 65
                    // users, the offset is 20, so page 2 is requested with no remainder.
                    int currentPage = ((users.size() - degree1Count) / pageSize)+1, left = (users.size() - degree1Count)%pageSize;
                    loadDegree2RelationFriends(currentPage + (left>0?1:0));
                }
            }
        }

        @Override
        public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
            
        }
    };
    
    View.OnClickListener onClickBtnShareAppForRelation = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Share prompt for the empty-result panel.
            DialogShare.shareAppWhenRelationNone(MyRelationshipResultActivity.this);
        }
    };
    
    /**
     * Requests one page of first-degree contacts, tags each user with degree 1 and appends them.
     * An empty page, or one shorter than pageSize, means first-degree paging is done, and
     * second-degree page 1 is chained at once. Every call also issues a new rank request.
     */
    private void loadRelationFriends(int page) {
        isLoadingData = true;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("page", page);
        NetworkManager.startQuery(new GetRequest("/friends", params), new UiSafeHttpJsonResponseHandler(this) {
            @Override
            public boolean onSuccessJson(JsonElement response) {
                JsonObject res = response.getAsJsonObject();
                degree1Count= res.get("count").getAsInt();
                // Cleared before a possible chain into loadDegree2RelationFriends, which sets it
                // true again, so the flag stays set across the chained request.
                isLoadingData = false;
                List<User> data = GSONUtil.getGsonInstence().fromJson(res.get("data"), new TypeToken<List<User>>(){}.getType());
                if(data!=null&&data.size()>0) {
                    for(User u:data)
                        u.degree=1;
                    users.addAll(data);
                    // For example, 7 users on a page of size 20 means this was the last
                    // first-degree page.
                    if(data.size()<pageSize) {
                        loadDegree2RelationFriends(1);
                    }
                } else {
                    loadDegree2RelationFriends(1);
                }
                mAdapter.notifyDataSetChanged();
                return false;
            }
            
            @Override
            public boolean onFailure(int statusCode, String errorInfo) {
                isLoadingData = false;
                // The toast appears only when nothing has loaded yet, so a failed later page
                // leaves a populated list without a message.
                if(users.size() == 0) {
                    ToastUtil.showToast(MyRelationshipResultActivity.this, "未正常获取到数据，请重试");
                }
                return super.onFailure(statusCode, errorInfo);
            }
        });
        
        loadRank();
    }
    
    /**
     * Requests one page of second-degree contacts, tags them with degree 2 and appends them after
     * the first-degree ones. The loaded footer and empty panel are decided here, because
     * second-degree results always arrive last.
     */
    private void loadDegree2RelationFriends(int page) {
        isLoadingData = true;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("page", page);
        NetworkManager.startQuery(new GetRequest("/degree2", params), new UiSafeHttpJsonResponseHandler(this) {
            
            @Override
            public boolean onSuccessJson(JsonElement response) {
                JsonObject res = response.getAsJsonObject();
                degree2Count = res.get("count").getAsInt();
                List<User> data = GSONUtil.getGsonInstence().fromJson(res.get("data"), new TypeToken<List<User>>(){}.getType());
                if(data!=null&&data.size()>0) {
                    for(User u:data)
                        u.degree=2;
                    users.addAll(data);
                }
                
                // Paging is complete once the list holds both counts. For example, if both counts
                // are 0 and no data arrives, 0 >= 0 shows the loaded footer, and the empty panel
                // is shown and tracked.
                if(users.size()>=degree1Count+degree2Count) {
                    footer.showLoadedStatus();
                    if(users.size() == 0) {
                        panelEmpty.setVisibility(View.VISIBLE);
                        StatService.trackCustomEvent(MyRelationshipResultActivity.this, "relation_my_noresult");
                    }
                }
                
                mAdapter.notifyDataSetChanged();
                isLoadingData = false;
                return false;
            }
            
            @Override
            public boolean onFailure(int statusCode, String errorInfo) {
                isLoadingData = false;
                return super.onFailure(statusCode, errorInfo);
            }
        });
    }
    
    private void loadRank() {
        // The cache handler is keyed by the request path, and the callback gets a fromCache flag
        // but handles cached and fresh responses the same way.
        NetworkManager.startQuery(new GetRequest("/relation/rank", null), new CacheJsonResponseHandler(this, "/relation/rank") {
            @Override
            public boolean onSuccessJson(JsonElement response, boolean fromCache) {
                Rank rank = GSONUtil.getGsonInstence().fromJson(response, Rank.class);
                itemRelationInfo.setRank(rank);
                
                // 自动弹出邀请对话框
                if(rank.all > 0) {
                    // A stored one-time flag that is set before the dialog shows, so the automatic
                    // invite dialog opens at most once while the stored config keeps it, and only
                    // when rank.all is positive.
                    boolean hasShowRelationPromotionDialog = ConfigUtil.getBooleanConfig("hasShowRelationPromotionDialog", false);
                    if(!hasShowRelationPromotionDialog) {
                        ConfigUtil.setConfig("hasShowRelationPromotionDialog", true, true);
                        DialogShare.shareAppWhenRelationRank(MyRelationshipResultActivity.this, rank);
                    }
                }
                return false;
            }
            
            @Override
            public boolean onFailure(int statusCode, String errorInfo) {
                // Without rank data the whole header row is hidden; a later successful setRank
                // makes it visible again.
                itemRelationInfo.setVisibility(View.GONE);
                return super.onFailure(statusCode, errorInfo);
            }
        });
    }
    
    /**
     * One second after being called, asks ContactsUtil for contacts asynchronously and shows the
     * size of the returned list on the title button.
     */
    private void refreshNewData() {
        // 对比已有人脉数据，确定是否有更新内容
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ContactsUtil.getContactsAsync(MyRelationshipResultActivity.this, new UiSafeHandler(MyRelationshipResultActivity.this) {
                    @Override
                    public boolean onSuccess(Object resBody) {
                        if(resBody != null) {
                            List<ContactsUtil.Contact> newContacts = (List<ContactsUtil.Contact>)resBody;
                            if(newContacts.size() > 0) {
                                // For example, 3 returned contacts give the label "更新(3)"; an
                                // empty list restores the plain label.
                                title.setRightButtonText("更新("+newContacts.size()+")");
                            } else {
                                title.setRightButtonText("更新");
                            }
                        }
                        return false;
                    }
                });
            }
        }, 1000);
    }
    
    
    /**
     * Position 0 is the header and positions 1..n map to users[position-1]. With 5 users getCount
     * is 6; with none it is 0, so the header stays hidden until the first user arrives.
     */
    public class MAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return users.size() == 0 ? 0 : users.size()+1;
        }

        @Override
        public User getItem(int position) {
            // Null for the header position; only row positions index into users.
            return position == 0 ? null : users.get(position-1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(position == 0) {
                // The same header instance is returned every time. The ListView may later pass it
                // back as convertView for a row, which the instanceof check below rejects so it is
                // never cast.
                return itemRelationInfo;
            }
            
            RelationshipListItemView itemView;
            if(convertView==null||!(convertView instanceof RelationshipListItemView)) {
                itemView = new RelationshipListItemView(MyRelationshipResultActivity.this);
                // Sub-items are hidden for rows created in this list.
                itemView.setShowSubItems(false);
                convertView = itemView;
            } else {
                itemView = (RelationshipListItemView)convertView;
            }
            
            User user = getItem(position);
            itemView.setUser(user);
            return convertView;
        }
        
    }
    
    /**
     * Header row inflated from its own layout. The info label and the button start INVISIBLE,
     * which keeps their space, until setRank receives a rank. The two panels open startup and
     * investor lists filtered with connected=1.
     */
    private class ItemRelationInfo extends FrameLayout {
        public TextView lbInfo;
        public View btnButton;
        public TextView lbButton;
        public View panelStartupsInRelations;
        public View panelInvestorsInRelation;
        public TextView lbStartupsInRelation;
        public TextView lbInvestorsInRelation;
        
        public Rank rank;
        
        public ItemRelationInfo(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        public ItemRelationInfo(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public ItemRelationInfo(Context context) {
            super(context);
            init();
        }
        
        private void init() {
            LayoutInflater.from(getContext()).inflate(R.layout.my_relation_list_item_info, this);
            lbInfo = (TextView)findViewById(R.id.lbInfo);
            btnButton = findViewById(R.id.btnButton);
            lbButton = (TextView)findViewById(R.id.lbButton);
            panelStartupsInRelations = findViewById(R.id.panelStartupsInRelation);
            panelInvestorsInRelation = findViewById(R.id.panelInvestorsInRelations);
            lbStartupsInRelation = (TextView)findViewById(R.id.lbStartupsInRelation);
            lbInvestorsInRelation = (TextView)findViewById(R.id.lbInvestorsInRelations);
            
            lbInfo.setVisibility(View.INVISIBLE);
            btnButton.setVisibility(View.INVISIBLE);
            
            ViewUtils.onTouchStyleHelper(btnButton);
            btnButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // rank stays null until the first rank response, so a tap before then does
                    // nothing.
                    if(rank != null) {
                        DialogShare.shareAppWhenRelationRank(MyRelationshipResultActivity.this, rank);
                    }
                }
            });
            
            panelStartupsInRelations.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    StartupListActivity.showStartupList(MyRelationshipResultActivity.this, "人脉圈中的项目", "/startups_list/Funding?connected=1");
                }
            });
            panelInvestorsInRelation.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    InvestorListActivity.showInvestorList(MyRelationshipResultActivity.this, "人脉圈中的投资人", "/investors_list/All?connected=1");
                }
            });
        }
        
        /**
         * A non-null rank makes the whole header visible again, which undoes the GONE set when the
         * rank request fails. It also shows the label and button and fills the texts; brag picks
         * the button wording. For example, relations 12 and rank 3 give "共有12个人脉，在好友中排名第3".
         */
        public void setRank(Rank rank) {
            if(rank == null) {
                lbInfo.setVisibility(View.INVISIBLE);
                btnButton.setVisibility(View.INVISIBLE);
            } else {
                setVisibility(View.VISIBLE);
                lbInfo.setVisibility(View.VISIBLE);
                btnButton.setVisibility(View.VISIBLE);
            }
            this.rank = rank;
            
            if(rank.brag) {
                lbButton.setText("低调炫耀");
            } else {
                lbButton.setText("求人脉");
            }
            lbInfo.setText("共有"+String.valueOf(rank.relations)+"个人脉，在好友中排名第"+String.valueOf(rank.rank));
            lbStartupsInRelation.setText(String.valueOf(rank.startups));
            lbInvestorsInRelation.setText(String.valueOf(rank.investors));
        }
    }
    
    /**
     * Gson target for the "/relation/rank" response. A positive all allows the one-time invite
     * dialog, and brag chooses the header button label.
     */
    public static class Rank {
        public int relations;
        public int investors;
        public int startups;
        public int rank;
        public int all;
        public boolean brag;
    }
}
