/*
 * Runs the project search entry screen: a text box, chips for past searches and chips for hot
 * keywords. Submitting by button or Enter records the key in history, clears the box and opens
 * StartupSearchResult with the key. History is kept newest first, capped at MAX_HISTORIES, and
 * persisted as a JSON list through CacheService under CK_HISTORY. Tapping a chip searches its text
 * directly without changing history. Hot keywords come from a request with a caching handler; when
 * no cached copy exists, a bundled asset fills the panel.
 */
package com.solnovio.ttt.controller.startup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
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

public class StartupSearchActivity extends BaseActivity {
	public static final String CK_HISTORY = "startup_search_history";
	/**
	 * Cap on stored history. addNewHistory trims anything past this count.
	 */
	public static final int MAX_HISTORIES = 10;

	private View btnBack;
	private EditText txtSearch;
	private Button btnStartSearch;
	private AutoLineView panelHistoryContainer;
	private AutoLineView panelHotKeyContainer;
	private View vNohistory;
	private View btnClearHistory;

	/**
	 * In-memory history with the newest entry at index 0. It mirrors what storeHstory writes and
	 * what showHistoryItems draws.
	 */
	List<String> histories = new ArrayList<String>();
	
	/**
	 * Shared by history and hot-keyword chips. The search key is the chip's own label, so no
	 * separate value is stored per chip.
	 */
	OnClickListener onItemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			TextView button = (TextView) v;
			String searchKey = button.getText().toString();
			startSearch(searchKey);
		}		
	};
	
	OnClickListener onClickBtnStartSearch = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String searchKey = txtSearch.getText().toString();
			// Empty input is ignored. Whitespace is not trimmed, so text made only of spaces is
			// still searched and saved.
			if (searchKey == null || searchKey.length() == 0)
				return;

			StartupSearchActivity.this.addNewHistory(searchKey);
			StartupSearchActivity.this.txtSearch.setText("");
			startSearch(searchKey);
		}
	};
	
	
	private void startSearch(String searchKey){
		Intent intent = new Intent(StartupSearchActivity.this, StartupSearchResult.class);
		// The key is passed under the extra name "searchKey".
		intent.putExtra("searchKey", searchKey);
		startActivity(intent);
	}
	
	OnClickListener onClickBtnBack = new OnClickListener() {
		@Override
		public void onClick(View v) {
			StartupSearchActivity.this.finish();
		}
	};

	OnClickListener onClickPanelClear = new OnClickListener() {
		@Override
		public void onClick(View v) {
			StartupSearchActivity.this.clearHistory();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup_search);

		btnBack = findViewById(R.id.btnBack);
		txtSearch = (EditText) findViewById(R.id.txtSearch);
		btnStartSearch = (Button) findViewById(R.id.btnStartSearch);
		vNohistory = findViewById(R.id.vNoHistory);
		btnClearHistory = findViewById(R.id.btnClearHistory);

		panelHistoryContainer = (AutoLineView) findViewById(R.id.panelHistoryContainer);
		panelHotKeyContainer = (AutoLineView) findViewById(R.id.panelHotKeyContainer);

		btnBack.setOnClickListener(onClickBtnBack);
		btnStartSearch.setOnClickListener(onClickBtnStartSearch);
		ViewUtils.onTouchStyleHelper(btnStartSearch);
		ViewUtils.editTextClearHelper(txtSearch, findViewById(R.id.btnClear));

		btnClearHistory.setOnClickListener(onClickPanelClear);

		// History is drawn from the cache first. The hot-keyword panel is filled by the handler
		// callbacks in loadHotKey.
		loadHistory();
		loadHotKey();
		
		txtSearch.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Log.d("//", ">>>>>>>>>>>>>>>>>>>>>>StartupSearchActivity. onKey keyCode:"+String.valueOf(keyCode));
				// Returning false lets the EditText keep handling every key, including Enter.
				if(keyCode == KeyEvent.KEYCODE_ENTER){
					onClickBtnStartSearch.onClick(btnStartSearch);
				}
				return false;
			}
		});
		
		StatService.trackCustomEvent(this, "search_startup_entry");
	}

	private void loadHotKey() {
		NetworkManager.startQuery(new GetStaticResourceRequest("/static/hot_keywords.json", null), new CacheJsonResponseHandler(this, "static/hot_keywords.json") {

			@Override
			public boolean onStart() {
				// When hasCacheValue reports no cached copy, the bundled asset
				// data/hot_keywords.json is parsed and shown through onSuccessJson, so the panel
				// is filled even without a cache.
				boolean ret = super.onStart();
				if (!hasCacheValue()) {
					onSuccessJson(AssetUtils.readAsJsonElement(context, "data/hot_keywords.json"), true);
				}
				return ret;
			}

			@Override
			public boolean onSuccessJson(JsonElement response, boolean fromCache) {
				// Expects an object with a "startup" array of strings; for example,
				// {"startup":["a","b"]} gives two chips. Any other shape leaves the panel
				// unchanged.
				if (!response.isJsonNull() && response.isJsonObject()) {
					if (response.getAsJsonObject().has("startup")) {
						JsonArray jsonStartups = response.getAsJsonObject().get("startup").getAsJsonArray();
						List<String> hotStartupKeys = new ArrayList<String>();
						for (int i = 0; i < jsonStartups.size(); i++) {
							hotStartupKeys.add(jsonStartups.get(i).getAsString());
						}
						showHotItems(hotStartupKeys);
					}
				}
				return false;
			}

		});
	}

	private void showHotItems(List<String> hotItems) {
		// Clears old chips, so a later result replaces the asset or cached set instead of adding
		// to it.
		this.panelHotKeyContainer.removeAllViews();
		for (String item : hotItems) {
			ItemView itemView = new ItemView(this);
			itemView.button.setText(item);
			itemView.button.setOnClickListener(onItemClickListener);
			this.panelHotKeyContainer.addView(itemView);
		}
	}

	private class ItemView extends FrameLayout {
		public TextView button;

		public ItemView(Context context) {
			super(context);
			init();
		}

		public ItemView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		public ItemView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init();
		}

		private void init() {
			button = new TextView(getContext());
			addView(button);
			// addView has already given the button default FrameLayout params, so getLayoutParams
			// is non-null and can be adjusted here. The 25dp height plus 8dp right and top margins
			// space the chips inside AutoLineView.
			button.getLayoutParams().height = ViewUtils.dp2px(25);
			((FrameLayout.LayoutParams) button.getLayoutParams()).rightMargin = ViewUtils.dp2px(8);
			((FrameLayout.LayoutParams) button.getLayoutParams()).topMargin = ViewUtils.dp2px(8);
			button.setPadding(ViewUtils.dp2px(8), 0, ViewUtils.dp2px(8), 0);
			button.setBackgroundResource(R.drawable.round_corner_border_flat_gray_bg);
			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			button.setTextColor(getResources().getColorStateList(R.color.search_history_item_txt));
			button.setGravity(Gravity.CENTER_VERTICAL);
		}
	}

	private void loadHistory() {
		String strCache = CacheService.getInstance().getCache(this, CK_HISTORY);
		// A missing or empty cache leaves histories as it is (empty at start). A null parse result
		// leaves it cleared.
		if (strCache != null && strCache.length() > 0) {
			List<String> his = GSONUtil.getGsonInstence().fromJson(strCache, new TypeToken<List<String>>() {
			}.getType());
			histories.clear();
			if (his != null && his.size() > 0) {
				histories.addAll(his);
			}
		}
		this.showHistoryItems();
	}

	private void showHistoryItems() {
		// The placeholder on one side, and the chip panel plus clear button on the other, are
		// toggled together so only one state shows.
		if (histories.size() == 0) {
			vNohistory.setVisibility(View.VISIBLE);
			panelHistoryContainer.setVisibility(View.GONE);
			btnClearHistory.setVisibility(View.GONE);
		} else {
			vNohistory.setVisibility(View.GONE);
			panelHistoryContainer.setVisibility(View.VISIBLE);
			btnClearHistory.setVisibility(View.VISIBLE);

			// Rebuilds every chip on each call, so the chip order always matches histories.
			panelHistoryContainer.removeAllViews();

			for (String item : histories) {
				ItemView itemView = new ItemView(this);
				itemView.button.setText(item);
				itemView.button.setOnClickListener(onItemClickListener);
				panelHistoryContainer.addView(itemView);
			}
		}
	}

	private void storeHstory() {
		// The whole list is written each time; for example, histories [b, a] is stored as
		// ["b","a"].
		String cacheValue = GSONUtil.getGsonInstence().toJson(histories);
		CacheService.getInstance().putCache(this, CK_HISTORY, cacheValue);
	}

	private void addNewHistory(String strSearchKey) {
		if (histories == null) {
			histories = new ArrayList<String>();
		}
		// existPos stays -1 for a new key. If the key appears more than once, the last index found
		// wins.
		int existPos = -1;
		for (int i = 0; i < histories.size(); i++) {
			if (strSearchKey.equals(histories.get(i))) {
				existPos = i;
			}
		}

		// Already the most recent entry: nothing to change
		if (existPos != 0) {
			// Example: [a,b,c] searched with c gives existPos 2; c is removed and reinserted,
			// giving [c,a,b]. With 10 entries, a new key makes 11, and the loop removes index 10,
			// which ends the loop at size 10.
			if (existPos > 0) {
				histories.remove(existPos);
			}
			histories.add(0, strSearchKey);
			if (histories.size() > MAX_HISTORIES) {
				for (int i = MAX_HISTORIES; i < histories.size(); i++) {
					histories.remove(i);
				}
			}
			// The history is redrawn and persisted only when its order or contents changed.
			showHistoryItems();
			storeHstory();
		}
	}

	private void clearHistory() {
		// After clearing, storeHstory writes an empty JSON list, so the next load shows the
		// no-history placeholder.
		if (histories != null) {
			histories.clear();
		}
		this.showHistoryItems();
		storeHstory();
	}
}
