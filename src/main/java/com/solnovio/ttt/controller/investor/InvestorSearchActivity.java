/*
 * Search screen with a text box and two panels of tappable keyword chips: recent searches and hot
 * keywords. Submitting typed text records it in the history and opens InvestorSearchResult with it
 * under "searchKey". Tapping a chip opens results directly and leaves the history untouched. The
 * history is kept as a JSON string list under CK_HISTORY, restored in onCreate and rewritten after
 * every change. Hot keywords come from a static resource through a caching handler, with a bundled
 * asset used when nothing is cached.
 */
package com.solnovio.ttt.controller.investor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.request.GetStaticResourceRequest;
import com.solnovio.ttt.service.CacheService;
import com.solnovio.ttt.utils.AssetUtils;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.extra.AutoLineView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.List;

public class InvestorSearchActivity extends BaseActivity {
    private View btnBack;
    private EditText txtSearch;
    private Button btnStartSearch;
    private View vNohistory;
    private View btnClearHistory;
    private AutoLineView panelHistoryContainer;
    private AutoLineView panelHotKeyContainer;
    /**
     * Most recent search first; the whole list is serialized as-is on each save.
     */
    List<String> histories=new ArrayList<String>();
    /**
     * Shared by both chip panels; the chip's text is used as the search key.
     */
    View.OnClickListener onItemClickListener=new View.OnClickListener(){
            public void onClick(View v){
                TextView button=(TextView)v;
                String searchKey=button.getText().toString();
                startSearch(searchKey);
            }
        };
    public static final String CK_HISTORY="invest_search_history";
    /**
     * Upper bound on stored history entries, enforced in addNewHistory.
     */
    public static final int MAX_HISTORIES=10;
    View.OnClickListener onClickBtnStartSearch=new View.OnClickListener(){
            public void onClick(View v){
                String searchKey=txtSearch.getText().toString();
                // Empty input is ignored, so no blank history entry or search is made.
                if(searchKey==null || searchKey.length()==0){
                    return;
                }
                addNewHistory(searchKey);
                // The box is cleared after the key is recorded and before the result screen opens.
                txtSearch.setText("");
                startSearch(searchKey);
            }
        };
    View.OnClickListener onClickBtnBack=new View.OnClickListener(){
            public void onClick(View v){
                InvestorSearchActivity.this.finish();
            }
        };
    View.OnClickListener onClickPanelClear=new View.OnClickListener(){
            public void onClick(View v){
                clearHistory();
            }
        };
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.investor_search);

        btnBack=findViewById(R.id.btnBack);
        txtSearch=(EditText)findViewById(R.id.txtSearch);
        btnStartSearch=(Button)findViewById(R.id.btnStartSearch);
        vNohistory=findViewById(R.id.vNoHistory);
        btnClearHistory=findViewById(R.id.btnClearHistory);
        panelHistoryContainer=(AutoLineView)findViewById(R.id.panelHistoryContainer);
        panelHotKeyContainer=(AutoLineView)findViewById(R.id.panelHotKeyContainer);
        
        btnBack.setOnClickListener(onClickBtnBack);
        btnStartSearch.setOnClickListener(onClickBtnStartSearch);
        ViewUtils.onTouchStyleHelper(btnStartSearch);
        ViewUtils.editTextClearHelper(txtSearch, findViewById(R.id.btnClear));
        btnClearHistory.setOnClickListener(onClickPanelClear);
        loadHistory();
        loadHotKey();
        // Enter goes through the same handler as the search button, so the empty check and history
        // update apply; returning false lets the key event continue to other handlers.
        txtSearch.setOnKeyListener(new View.OnKeyListener(){
    			@Override
    			public boolean onKey(View v, int keyCode, KeyEvent event) {
    				Log.d("//", ">>>>>>>>>>>>>>>>>>>>>>StartupSearchActivity. onKey keyCode:"+String.valueOf(keyCode));
    				if(keyCode==KeyEvent.KEYCODE_ENTER){
    					onClickBtnStartSearch.onClick(btnStartSearch);
    				}
    				return false;
    			}
    		});

        // Records a custom analytics event each time this screen is created.
        StatService.trackCustomEvent(this, "search_startup_entry");
    }
    private void startSearch(String searchKey){
        // The result screen reads the key from the "searchKey" extra.
        Intent intent=new Intent(InvestorSearchActivity.this, InvestorSearchResult.class);
        intent.putExtra("searchKey", searchKey);
        startActivity(intent);
    }

    private void loadHotKey(){
        // The handler caches the response under "static/hot_keywords.json", and onStart can show
        // that cached copy before the network answers.
        NetworkManager.startQuery(new GetStaticResourceRequest("/static/hot_keywords.json",null),
                                  new CacheJsonResponseHandler(this,"static/hot_keywords.json"){
                                      public boolean onStart(){
                                          boolean ret=super.onStart();
                                          // With nothing cached, the bundled asset is fed in as if
                                          // it came from the cache, so the panel has content
                                          // before the network reply.
                                          if(!hasCacheValue()){
                                              onSuccessJson(AssetUtils.readAsJsonElement(context, "data/hot_keywords.json"),true);
                                          }
                                          return ret;
                                      }
                                      public boolean onSuccessJson(JsonElement response,boolean fromCache){
                                          // Only an object holding a "user" key is used; anything
                                          // else is ignored and the panel keeps what it shows.
                                          if(response.isJsonNull() || !response.isJsonObject() 
                                             || !response.getAsJsonObject().has("user")){
                                              return false;
                                          }
                                          JsonArray jsonKeywords=response.getAsJsonObject().get("user").getAsJsonArray();
                                          
                                          List<String> hotUserKeys=new ArrayList<String>();
                                          // Each element of the "user" array must be a JSON
                                          // string.
                                          for(int i=0;i<jsonKeywords.size();i++){
                                              hotUserKeys.add(jsonKeywords.get(i).getAsString());
                                          }
                                          showHotItems(hotUserKeys);
                                          return false;
                                      }
                                  });
    }
    private void showHotItems(List<String> hotItems){
        // Clears the panel first, so a later callback (asset or cache, then network) replaces the
        // chips rather than adding to them.
        panelHotKeyContainer.removeAllViews();
        for(String item:hotItems){
            ItemView itemView=new ItemView(this);
            itemView.button.setText(item);
            itemView.button.setOnClickListener(onItemClickListener);
            panelHotKeyContainer.addView(itemView);
        }
    }
    private void loadHistory(){
        // A missing or empty cache value leaves histories as it is, and the empty state is still
        // shown.
        String strCache=CacheService.getInstance().getCache(this, CK_HISTORY);
        if(strCache!=null && strCache.length()>0){
            List<String> his=GSONUtil.getGsonInstence().fromJson(strCache,new TypeToken<List<String>>(){}.getType());
            histories.clear();
            if(his!=null && his.size()>0){
                histories.addAll(his);
            }
        }
        showHistoryItems();
    }
    private void showHistoryItems(){
        // With no history, only the placeholder is shown; the clear button and chip panel are
        // hidden.
        if(histories.size()==0){
            vNohistory.setVisibility(View.VISIBLE);
            panelHistoryContainer.setVisibility(View.GONE);
            btnClearHistory.setVisibility(View.GONE);
        }else{
            vNohistory.setVisibility(View.GONE);
            panelHistoryContainer.setVisibility(View.VISIBLE);
            btnClearHistory.setVisibility(View.VISIBLE);

            // Chips are rebuilt from scratch on every change, in list order.
            panelHistoryContainer.removeAllViews();
            for(String item:histories){
                ItemView itemView=new ItemView(this);
                itemView.button.setText(item);
                itemView.button.setOnClickListener(onItemClickListener);
                panelHistoryContainer.addView(itemView);
            }
        }
    }
    private void storeHstory(){
        // Written in the same JSON list format that loadHistory parses.
        String cacheValue=GSONUtil.getGsonInstence().toJson(histories);
        CacheService.getInstance().putCache(this, CK_HISTORY, cacheValue);
    }
    private void addNewHistory(String strSearchKey){
        if(histories==null){
            histories=new ArrayList<String>();
        }
        // The scan keeps the last index that matches.
        int existPos=-1;
        for(int i=0;i<histories.size();i++){
            if(strSearchKey.equals(histories.get(i))){
                existPos=i;
            }
        }
        // A key already at the front changes nothing, so there is no redraw or save.
        if(existPos==0){
            return;
        }
        // Example: [a, b, c] and a search for c gives [c, a, b].
        if(existPos>0){
            histories.remove(existPos);
        }
        histories.add(0,strSearchKey);
        // Example: with 10 entries, adding a new key gives 11, and the loop removes the entry at
        // index 10, the oldest.
        if(histories.size()>MAX_HISTORIES){
            for(int i=MAX_HISTORIES;i<histories.size();i++){
                histories.remove(i);
            }
        }
        showHistoryItems();
        storeHstory();
    }

    /**
     * Saves the now-empty list, so the cleared state survives a restart.
     */
    private void clearHistory(){
        if(histories!=null){
            histories.clear();
        }
        showHistoryItems();
        storeHstory();
    }
    /**
     * A chip: a FrameLayout wrapping a TextView, so the margins set in init space the chips apart
     * inside the AutoLineView.
     */
    private class ItemView extends FrameLayout{
        public TextView button;
        public ItemView(Context context){
            super(context);
            init();
        }
        public ItemView(Context context, AttributeSet attrs){
            super(context, attrs);
            init();
        }
        public ItemView(Context context, AttributeSet attrs, int defStyleAttr){
            super(context, attrs, defStyleAttr);
            init();
        }
        private void init(){
            button=new TextView(getContext());
            addView(button);
            // The layout params exist only after addView, which gives the TextView
            // FrameLayout.LayoutParams; this is why the casts on the next lines hold. The chip is
            // 25dp high with 8dp right and top margins.
            button.getLayoutParams().height=ViewUtils.dp2px(25);
            ((FrameLayout.LayoutParams)button.getLayoutParams()).rightMargin=ViewUtils.dp2px(8);
            ((FrameLayout.LayoutParams)button.getLayoutParams()).topMargin=ViewUtils.dp2px(8);
            button.setPadding(ViewUtils.dp2px(8), 0, ViewUtils.dp2px(8), 0);
            button.setBackgroundResource(R.drawable.round_corner_border_flat_gray_bg);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
            button.setTextColor(getResources().getColorStateList(R.color.search_history_item_txt));
            button.setGravity(Gravity.CENTER_VERTICAL);
        }
    }
}
