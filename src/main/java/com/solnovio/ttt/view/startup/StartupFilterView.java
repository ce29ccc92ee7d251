/*
 * Builds a filter panel where the user picks industry categories, funding stages and locations as
 * rows of chips, plus a Funding/Succeed toggle. The picks are exposed through public selection
 * lists. Construction inflates the layout, fills the fund-stage row from a fixed list, and starts
 * cached loads for categories and locations that first fall back to bundled asset JSON, then
 * rebuild their rows when data arrives. refreshSelections copies a startup or investor request's
 * filters into the lists and chip states, while chip taps replace a group's list with at most one
 * pick. The submit and prefer buttons only notify the registered listener, which is expected to
 * read the public fields.
 */
package com.solnovio.ttt.view.startup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.login.LoginFragment;
import com.solnovio.ttt.controller.me.prefer.MyPreferActivity;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Prefer;
import com.solnovio.ttt.model.StatsCategory;
import com.solnovio.ttt.model.Tag;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.net.request.GetStatsCategory;
import com.solnovio.ttt.net.request.ReqGetInvestorList;
import com.solnovio.ttt.net.request.ReqGetStartupsList;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.PreferService;
import com.solnovio.ttt.utils.AssetUtils;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.dialog.DialogConfirm;
import com.solnovio.ttt.view.extra.AutoLineView;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StartupFilterView extends FrameLayout{
	
	public static final int FILTER_TYPE_STARTUP =	1;
	public static final int FILTER_TYPE_INVESTOR =	2;

	/**
	 * Set by the Funding/Succeed buttons and by refreshSelections, and null until one of them
	 * runs. refreshSelections enables chips only when this equals Funding, while showCategories
	 * and showResidences disable them only when it equals Succeed, so a null value enables chips
	 * on rebuild.
	 */
	public Const.Startups selStartups;
	/**
	 * Filled by loadFundStages in a fixed order with None first; it drives the order of the
	 * fund-stage chips.
	 */
	public List<Const.FundStage> allFundStages = new ArrayList<Const.FundStage>();
	/**
	 * For each selection list an empty list means no restriction. The click handlers never add the
	 * None stage or an item whose id is not above zero, so the "all" chip maps to an empty list.
	 */
	public List<Const.FundStage> selFundStages = new ArrayList<Const.FundStage>();
	public List<StatsCategory> selStatsCategories = new ArrayList<>();
	/**
	 * Stays null until the first category payload (asset or network) is parsed; showCategories
	 * does nothing while it is null.
	 */
	public List<StatsCategory> statsCategories;
	public List<Tag> selResidences = new ArrayList<Tag>();
	/**
	 * Once loaded, this always starts with a single synthetic id 0 "全部" entry, because any id 0
	 * entries from the payload are removed first.
	 */
	public List<Tag> residences;
	/**
	 * Only the prefer button sets this to true, and nothing in this class resets it.
	 */
	public boolean isFilterByMyPrefer = false;
	
	private OnSubmitListener onSubmitListener;
	
	private ReqGetStartupsList reqGetStartupsList;
	
	private Button btnSubmit;
	private Button btnPrefer;
	private TextView lbCategoryTitle;
	private TextView lbFundStageTitle;
	private TextView lbLocationTitle;
	private AutoLineView panelCategores;
	private AutoLineView panelFundStages;
	private AutoLineView panelLocations;
	private Button btnFunding;
	private Button btnSucceed;
	
	/**
	 * Stored here, but within this class its only effect is the fund-stage title chosen in
	 * setFilterType.
	 */
	private int filterType =  FILTER_TYPE_STARTUP;
	
	public StartupFilterView(Context context) {
		super(context);
		init();
	}
	public StartupFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public StartupFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	/**
	 * Must run after construction, since it writes to a label bound in init. Any value other than
	 * the two constants is stored but leaves the label unchanged.
	 */
	public void setFilterType(int type) {
		filterType = type;
		switch (type) {
		case FILTER_TYPE_STARTUP:
			lbFundStageTitle.setText("融资阶段");
			break;
		case FILTER_TYPE_INVESTOR:
			lbFundStageTitle.setText("投资阶段");
			break;
		}
	}
	
	public void setOnSubmitListener(OnSubmitListener onSubmitListener) {
		this.onSubmitListener = onSubmitListener;
	}
	
	/**
	 * Inflation has to come first so the findViewById calls can resolve. Fund stages are built
	 * synchronously. Categories and locations may fill in during the load's onStart from assets,
	 * or later from the network response.
	 */
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.startup_filter_view, this);
		
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnPrefer = (Button) findViewById(R.id.btnPrefer);
		lbCategoryTitle = (TextView) findViewById(R.id.lbCategoryTitle);
		lbFundStageTitle = (TextView) findViewById(R.id.lbFundStageTitle);
		lbLocationTitle = (TextView) findViewById(R.id.lbLocationTitle);
		panelCategores = (AutoLineView) findViewById(R.id.panelCategories);
		panelFundStages = (AutoLineView) findViewById(R.id.panelFundStages);
		panelLocations = (AutoLineView) findViewById(R.id.panelLocations);
		btnFunding = (Button) findViewById(R.id.btnFunding);
		btnSucceed = (Button) findViewById(R.id.btnSucceed);
		
		ViewUtils.onTouchStyleHelper(btnSubmit);
		ViewUtils.onTouchStyleHelper(btnPrefer);
		
		btnSubmit.setOnClickListener(onClickBtnSubmit);
		btnPrefer.setOnClickListener(onClickBtnPrefer);
		btnFunding.setOnClickListener(onClickStartups);
		btnSucceed.setOnClickListener(onClickStartups);
		
		loadCategories();
		loadFundStages();
		loadResidences();
	}
	
	/**
	 * listType 1 selects Funding and 2 selects Succeed; any other value keeps the previous
	 * selStartups. For each group, chips whose tag matches any id in the request are selected and
	 * collected; with no ids, only the id 0 or None chip is highlighted. Example: req.cates = [3,
	 * 7] with chips 0, 3 and 5 selects chip 3 only, giving selStatsCategories = [category 3]; id 7
	 * is ignored. Chips that have not loaded yet cannot be matched, so their ids are lost.
	 */
	public void refreshSelections(ReqGetStartupsList req, int listType) {
		if (listType == 1) {
			btnFunding.setSelected(true);
			btnSucceed.setSelected(false);
			selStartups = Const.Startups.Funding;
		}
		else if (listType == 2) {
			btnFunding.setSelected(false);
			btnSucceed.setSelected(true);
			selStartups = Const.Startups.Succeed;
		}
		
		// 行业
		selStatsCategories.clear();
		if (req.cates!=null&&req.cates.size()!=0) {
			for (int i = 0; i < panelCategores.getChildCount(); i++) {
				ItemView child = (ItemView) panelCategores.getChildAt(i);
				StatsCategory itemValue = (StatsCategory)child.button.getTag();
				boolean hasSelected = false;
				// Long.equals compares values; comparing boxed ids with == would compare
				// references.
				for (Long id : req.cates) {
					if (id.equals(itemValue.id)) {
						hasSelected = true;
						selStatsCategories.add(itemValue);
						break;
					}
				}
				child.button.setSelected(hasSelected);
				child.button.setEnabled(selStartups == Const.Startups.Funding);
			}
		}
		else {
			for (int i = 0; i < panelCategores.getChildCount(); i++) {
				ItemView child = (ItemView) panelCategores.getChildAt(i);
				StatsCategory itemStatsCategory = (StatsCategory)child.button.getTag();
				if (itemStatsCategory.id == 0)
					child.button.setSelected(true);
				else
					child.button.setSelected(false);
				child.button.setEnabled(selStartups == Const.Startups.Funding);
			}
		}
		
		// 融资阶段
		selFundStages.clear();
		if (req.fundStages!=null&&req.fundStages.size()!=0) {
			for (int i = 0; i < panelFundStages.getChildCount(); i++) {
				ItemView child = (ItemView) panelFundStages.getChildAt(i);
				Const.FundStage itemFundStage = (Const.FundStage)child.button.getTag();
				boolean hasSelected = false;
				for (Const.FundStage selFundStage : req.fundStages) {
					// Enum constants are singletons, so identity comparison is exact here.
					if (selFundStage == itemFundStage) {
						hasSelected = true;
						selFundStages.add(itemFundStage);
						break;
					}
				}
				child.button.setSelected(hasSelected);
				child.button.setEnabled(selStartups == Const.Startups.Funding);
			}
		}
		else {
			for (int i = 0; i < panelFundStages.getChildCount(); i++) {
				ItemView child = (ItemView) panelFundStages.getChildAt(i);
				Const.FundStage itemFundStage = (Const.FundStage)child.button.getTag();
				if (itemFundStage == Const.FundStage.None)
					child.button.setSelected(true);
				else
					child.button.setSelected(false);
				child.button.setEnabled(selStartups == Const.Startups.Funding);
			}
		}
		
		// 地域
		selResidences.clear();
		if (req.residences!=null&&req.residences.size()!=0) {
			for (int i = 0; i < panelLocations.getChildCount(); i++) {
				ItemView child = (ItemView) panelLocations.getChildAt(i);
				Tag itemValue = (Tag)child.button.getTag();
				boolean hasSelected = false;
				for (Long id : req.residences) {
					if (id.equals(itemValue.id)) {
						hasSelected = true;
						selResidences.add(itemValue);
						break;
					}
				}
				child.button.setSelected(hasSelected);
				child.button.setEnabled(selStartups == Const.Startups.Funding);
			}
		}
		else {
			for (int i = 0; i < panelLocations.getChildCount(); i++) {
				ItemView child = (ItemView) panelLocations.getChildAt(i);
				Tag itemValue = (Tag)child.button.getTag();
				if (itemValue.id == 0)
					child.button.setSelected(true);
				else
					child.button.setSelected(false);
				child.button.setEnabled(selStartups == Const.Startups.Funding);
			}
		}
	}
	
	
	/**
	 * Investor variant: it always forces Funding, so every chip stays enabled. It retitles the
	 * location row and reads req.locations instead of residences; otherwise the matching and
	 * defaulting rules match the startup variant.
	 */
	public void refreshSelections(ReqGetInvestorList req) {
		lbLocationTitle.setText("按地域偏好");
		
		btnFunding.setSelected(true);
		btnSucceed.setSelected(false);
		selStartups = Const.Startups.Funding;
		
		// 行业
		selStatsCategories.clear();
		if (req.cates!=null&&req.cates.size()!=0) {
			for (int i = 0; i < panelCategores.getChildCount(); i++) {
				ItemView child = (ItemView) panelCategores.getChildAt(i);
				StatsCategory itemValue = (StatsCategory)child.button.getTag();
				boolean hasSelected = false;
				for (Long id : req.cates) {
					if (id.equals(itemValue.id)) {
						hasSelected = true;
						selStatsCategories.add(itemValue);
						break;
					}
				}
				child.button.setSelected(hasSelected);
				child.button.setEnabled(selStartups == Const.Startups.Funding);
			}
		}
		else {
			for (int i = 0; i < panelCategores.getChildCount(); i++) {
				ItemView child = (ItemView) panelCategores.getChildAt(i);
				StatsCategory itemStatsCategory = (StatsCategory)child.button.getTag();
				if (itemStatsCategory.id == 0)
					child.button.setSelected(true);
				else
					child.button.setSelected(false);
				child.button.setEnabled(selStartups == Const.Startups.Funding);
			}
		}
		
		// 融资阶段
		selFundStages.clear();
		if (req.fundStages!=null&&req.fundStages.size()!=0) {
			for (int i = 0; i < panelFundStages.getChildCount(); i++) {
				ItemView child = (ItemView) panelFundStages.getChildAt(i);
				Const.FundStage itemFundStage = (Const.FundStage)child.button.getTag();
				boolean hasSelected = false;
				for (Const.FundStage selFundStage : req.fundStages) {
					if (selFundStage == itemFundStage) {
						hasSelected = true;
						selFundStages.add(itemFundStage);
						break;
					}
				}
				child.button.setSelected(hasSelected);
				child.button.setEnabled(selStartups == Const.Startups.Funding);
			}
		}
		else {
			for (int i = 0; i < panelFundStages.getChildCount(); i++) {
				ItemView child = (ItemView) panelFundStages.getChildAt(i);
				Const.FundStage itemFundStage = (Const.FundStage)child.button.getTag();
				if (itemFundStage == Const.FundStage.None)
					child.button.setSelected(true);
				else
					child.button.setSelected(false);
				child.button.setEnabled(selStartups == Const.Startups.Funding);
			}
		}
		
		// 地域
		selResidences.clear();
		if (req.locations!=null&&req.locations.size()!=0) {
			for (int i = 0; i < panelLocations.getChildCount(); i++) {
				ItemView child = (ItemView) panelLocations.getChildAt(i);
				Tag itemValue = (Tag)child.button.getTag();
				boolean hasSelected = false;
				for (Long id : req.locations) {
					if (id.equals(itemValue.id)) {
						hasSelected = true;
						selResidences.add(itemValue);
						break;
					}
				}
				child.button.setSelected(hasSelected);
				child.button.setEnabled(selStartups == Const.Startups.Funding);
			}
		}
		else {
			for (int i = 0; i < panelLocations.getChildCount(); i++) {
				ItemView child = (ItemView) panelLocations.getChildAt(i);
				Tag itemValue = (Tag)child.button.getTag();
				if (itemValue.id == 0)
					child.button.setSelected(true);
				else
					child.button.setSelected(false);
				child.button.setEnabled(selStartups == Const.Startups.Funding);
			}
		}
	}
	
	
	/**
	 * Changes only whether chips can be tapped; their highlight and the selection lists are left
	 * as they are.
	 */
	public void refreshSelectionsEnable(boolean enable) {
		for (int i = 0; i < panelCategores.getChildCount(); i++) {
			ItemView child = (ItemView) panelCategores.getChildAt(i);
			child.button.setEnabled(enable);
		}
		
		for (int i = 0; i < panelFundStages.getChildCount(); i++) {
			ItemView child = (ItemView) panelFundStages.getChildAt(i);
			child.button.setEnabled(enable);
		}
		
		for (int i = 0; i < panelLocations.getChildCount(); i++) {
			ItemView child = (ItemView) panelLocations.getChildAt(i);
			child.button.setEnabled(enable);
		}
	}
	
	
	public interface OnSubmitListener {
		void onSubmit();
	}
	
	/**
	 * Shared by both toggle buttons. Choosing Succeed disables every chip but keeps the current
	 * selections in the lists, so the listener still sees them.
	 */
	OnClickListener onClickStartups = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v == btnFunding) {
				selStartups = Const.Startups.Funding;
				btnFunding.setSelected(true);
				btnSucceed.setSelected(false);
				refreshSelectionsEnable(true);
			}
			else if (v == btnSucceed) {
				selStartups = Const.Startups.Succeed;
				btnFunding.setSelected(false);
				btnSucceed.setSelected(true);
				refreshSelectionsEnable(false);
			}
			
		}
	};
	
	/**
	 * Single-select: it clears the list, adds the tapped stage unless it is None, then highlights
	 * only the tapped chip. The null branch exists because the list field is public and can be
	 * replaced from outside.
	 */
	private OnClickListener onClickFundStage = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v.getTag() != null && v.getTag() instanceof Const.FundStage) {
				Const.FundStage fundStage = (Const.FundStage)v.getTag();
				
				if (selFundStages == null) {
					selFundStages = new ArrayList<>();
				}
				else {
					selFundStages.clear();
				}
				if (fundStage!=Const.FundStage.None) {
					selFundStages.add(fundStage);
				}
				
				for (int i = 0; i < panelFundStages.getChildCount(); i++) {
					ItemView child = (ItemView) panelFundStages.getChildAt(i);
					child.button.setSelected(child.button == v);
				}
			}
		}
	};
	
	/**
	 * Same single-select rule as fund stages; a category id of zero or less counts as "all" and
	 * leaves the list empty.
	 */
	private OnClickListener onClickCategory = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v.getTag() != null && v.getTag() instanceof StatsCategory) {
				StatsCategory statsCategory = (StatsCategory)v.getTag();
				
				if (selStatsCategories == null) {
					selStatsCategories = new ArrayList<>();
				}
				else {
					selStatsCategories.clear();
				}
				
				if (statsCategory.id > 0) {
					selStatsCategories.add(statsCategory);
				}
				
				for (int i = 0; i < panelCategores.getChildCount(); i++) {
					ItemView child = (ItemView) panelCategores.getChildAt(i);
					child.button.setSelected(child.button == v);
				}
			}
		}
	};
	
	/**
	 * Same single-select rule for locations, using the Tag id.
	 */
	private OnClickListener onClickResidence = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v.getTag() != null && v.getTag() instanceof Tag) {
				Tag residence = (Tag)v.getTag();
				
				if (selResidences == null) {
					selResidences = new ArrayList<>();
				}
				else {
					selResidences.clear();
				}
				
				if (residence.id > 0) {
					selResidences.add(residence);
				}
				
				for (int i = 0; i < panelLocations.getChildCount(); i++) {
					ItemView child = (ItemView) panelLocations.getChildAt(i);
					child.button.setSelected(child.button == v);
				}
			}
		}
	};
	
	/**
	 * Only notifies the listener, which reads the public selection fields itself.
	 */
	private OnClickListener onClickBtnSubmit = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (onSubmitListener != null) {
				onSubmitListener.onSubmit();
			}
		}
	};
	
	/**
	 * Users who are not signed in are sent to login. Signed-in users with no saved preference get
	 * a confirm dialog that can open MyPreferActivity. Otherwise the handler sets
	 * isFilterByMyPrefer, notifies the listener and records the "search_startup_prefer" custom
	 * event with StatService.
	 */
	private OnClickListener onClickBtnPrefer = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!AccountService.getInstance().isAuthed()) {
				LoginFragment.startLogin(getContext());
			}
			else {
				Prefer prefer = PreferService.getInstance().getPrefer(getContext());
				if (prefer == null || !prefer.hasSetMyPrefer()) {
					
					DialogConfirm dialogConfirm =  new DialogConfirm(getContext());
					dialogConfirm.show("未设置偏好", 
							"按偏好筛选项目，需要先设置你的投资偏好。", 
							"立即设置", new DialogConfirm.OnClickListener() {
						
						@Override
						public boolean onClick(AlertDialog dialog) {
							
							Intent i = new Intent(getContext(), MyPreferActivity.class);
							getContext().startActivity(i);
							return false;
						}
					}, "取消", null, 
							true);
					
				}
				else {
					isFilterByMyPrefer = true;
					if (onSubmitListener != null) {
						onSubmitListener.onSubmit();
					}
					StatService.trackCustomEvent(getContext(), "search_startup_prefer");
				}
			}
		}
	};
	
	
	/**
	 * The stage list is fixed and needs no network; clearing first makes repeated calls replace
	 * the list instead of appending to it.
	 */
	private void loadFundStages() {
		allFundStages.clear();
		allFundStages.add(Const.FundStage.None);
		allFundStages.add(Const.FundStage.Seed);
		allFundStages.add(Const.FundStage.PreA);
		allFundStages.add(Const.FundStage.SeriesA);
		allFundStages.add(Const.FundStage.SeriesB);
		
		showFundStages();
	}
	
	/**
	 * The None chip starts highlighted as "全部", and selFundStages is not consulted. Any earlier
	 * selection is shown only after a later refreshSelections call.
	 */
	private void showFundStages() {
		panelFundStages.removeAllViews();
		
		for (Const.FundStage stage : allFundStages) {
			ItemView itemView = new ItemView(getContext());
			itemView.button.setOnClickListener(onClickFundStage);
			if (stage == Const.FundStage.None) {
				itemView.button.setText("全部");
				itemView.button.setSelected(true);
			}
			else {
				itemView.button.setText(stage.desc);
			}
			itemView.button.setTag(stage);
			
			panelFundStages.addView(itemView);
		}
	}
	
	/**
	 * onStart checks for a cached value. When there is none, it pushes the bundled category JSON
	 * through onSuccessJson at once, so the row is filled before the request completes. A later
	 * network or cached response parses again and rebuilds the row.
	 */
	private void loadCategories() {
		GetStatsCategory req = new GetStatsCategory();
		NetworkManager.startQuery(req, new CacheJsonResponseHandler(getContext(), null, req.getUrl()) {
			public boolean onStart() {
				boolean re = super.onStart();
				if (!hasCacheValue()) {
					JsonElement json = AssetUtils.readAsJsonElement(getContext(), "data/category.json");
					onSuccessJson(json, true);
				}
				return re;
			};

			@Override
			public boolean onSuccessJson(JsonElement response, boolean fromCache) {
				
				// Each response replaces the whole list, and showCategories then carries over the
				// selections by id.
				StartupFilterView.this.statsCategories = GSONUtil.getGsonInstence(
						).fromJson(response, 
								new TypeToken<List<StatsCategory>>(){}.getType());

				showCategories();
				return false;
			}
		});
	}
	
	private void showCategories() {
		if (statsCategories != null) {
			// Rebuilding keeps the current selection and enabled state. Selected ids with no
			// matching item are dropped, and with no selection the id 0 item is highlighted.
			List<StatsCategory> prevSelected = new ArrayList<StatsCategory>(selStatsCategories);
			selStatsCategories.clear();
			panelCategores.removeAllViews();
			
			List<ItemView> allItem = new ArrayList<ItemView>();
			for (StatsCategory sta : statsCategories) {
				ItemView itemView = new ItemView(getContext());
				itemView.button.setTag(sta);
				itemView.button.setOnClickListener(onClickCategory);
				itemView.button.setText(sta.name);
				// Disabled only when Succeed is active, so chips built before any toggle or
				// refresh are enabled.
				itemView.button.setEnabled(selStartups != Const.Startups.Succeed);
				
				panelCategores.addView(itemView);
				
				for (StatsCategory prev : prevSelected) {
					// The id > 0 guard keeps the id 0 item out of the selection. Example: prev =
					// [category 5] and new ids 0, 5, 9 highlight chip 5 and store the new category
					// 5 object. If 5 is absent from the new data, the list ends up empty and the
					// id 0 chip is highlighted.
					if (sta.id > 0 && prev.id.equals(sta.id)) {
						selStatsCategories.add(sta);
						itemView.button.setSelected(true);
						break;
					}
				}
				if (sta.id == 0) {
					allItem.add(itemView);
				}
			}
			if (selStatsCategories.isEmpty()) {
				for (ItemView itemView : allItem) {
					itemView.button.setSelected(true);
				}
			}
		}
	}
	
	
	/**
	 * Same cache-then-asset pattern as loadCategories, except the asset JSON is used only when it
	 * reads as non-null.
	 */
	private void loadResidences() {
		NetworkManager.startQuery(new GetRequest("/hots/location",null), 
				new CacheJsonResponseHandler(getContext(), "/hots/location") {
			public boolean onStart() {
				boolean re = super.onStart();
				if (!hasCacheValue()) {
					JsonElement json = AssetUtils.readAsJsonElement(getContext(), "data/hot_location.json");
					if (json != null) {
						onSuccessJson(json, true);
					}
				}
				return re;
			};
			
			@Override
			public boolean onSuccessJson(JsonElement response,
					boolean fromCache) {
				
				// The TypeToken makes Gson build a mutable ArrayList here, so the removal and
				// insertion below work.
				StartupFilterView.this.residences = GSONUtil.getGsonInstence(
						).fromJson(response, 
								new TypeToken<List<Tag>>(){}.getType());
				
				// 去掉服务端返回的“全部”项，统一在首位插入
				Iterator<Tag> it = StartupFilterView.this.residences.iterator();
				while (it.hasNext()) {
					if (it.next().id == 0) {
						it.remove();
					}
				}
				// Inserting at index 0 keeps "全部" first whatever order the server returns.
				StartupFilterView.this.residences.add(0, new Tag(0L, "全部"));
				
				showResidences();

				return false;
			}
		});
	}
	
	private void showResidences() {
		if (residences != null) {
			// As with categories, rebuilding keeps the current selection and enabled state.
			List<Tag> prevSelected = new ArrayList<Tag>(selResidences);
			selResidences.clear();
			panelLocations.removeAllViews();
			
			List<ItemView> allItem = new ArrayList<ItemView>();
			for (Tag tag : residences) {
				ItemView itemView = new ItemView(getContext());
				itemView.button.setTag(tag);
				itemView.button.setOnClickListener(onClickResidence);
				itemView.button.setText(tag.name);
				itemView.button.setEnabled(selStartups != Const.Startups.Succeed);
				
				panelLocations.addView(itemView);
				
				for (Tag prev : prevSelected) {
					// Matching follows showCategories: ids above zero are compared by Long value,
					// and the id 0 item is highlighted only when nothing carried over.
					if (tag.id > 0 && prev.id.equals(tag.id)) {
						selResidences.add(tag);
						itemView.button.setSelected(true);
						break;
					}
				}
				if (tag.id == 0) {
					allItem.add(itemView);
				}
			}
			if (selResidences.isEmpty()) {
				for (ItemView itemView : allItem) {
					itemView.button.setSelected(true);
				}
			}
		}
	}
	
	
	/**
	 * A single chip. Its button's tag holds the item value (StatsCategory, Const.FundStage or Tag)
	 * that the click handlers and refreshSelections cast back. Its drawable and color state list
	 * make setSelected and setEnabled change how it looks.
	 */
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
		public ItemView(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			init();
		}
		private void init() {
			button = new TextView(getContext());
			
			addView(button);
			// Layout params exist only after addView, so the view must be added before its height
			// and margins are set. The cast to LayoutParams fits because the parent is this
			// FrameLayout. The 30dp height and 8dp right and top margins space the chips inside an
			// AutoLineView row.
			button.getLayoutParams().height = ViewUtils.dp2px(30);
			((LayoutParams)button.getLayoutParams()).rightMargin = ViewUtils.dp2px(8);
			((LayoutParams)button.getLayoutParams()).topMargin = ViewUtils.dp2px(8);
			
			button.setPadding(ViewUtils.dp2px(10), 0, ViewUtils.dp2px(10), 0);
			button.setBackgroundResource(R.drawable.btn_startup_filter_item);
			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			button.setTextColor(getResources().getColorStateList(R.color.btn_text_startup_filter_item));
			button.setGravity(Gravity.CENTER_VERTICAL);
		}
	}
	
}
