/*
 * Shows a startup's detail page inside a scroll view: a header, action and relation views, then
 * titled sections for intro, funding, team, milestones and related startups. Callers pass an id, a
 * startup object, or both. A startup object passed in the intent is drawn at once, and
 * loadStartupDetail then fetches /startups/<id> and redraws with each reply. initDetailViews
 * builds the section views once, guarded by hasInitDetailViews. refreshStartup then chooses which
 * sections are visible and hands the startup to each view in items that implements
 * IStartupDetailItem. A RESULT_OK for REQUEST_RAISING clears the view cache and reloads the
 * detail.
 */
package com.solnovio.ttt.controller.startup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.constant.StatUtils;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.net.BaseRequest;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.request.GetRequest;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.vender.PinnedSectionListView;
import com.solnovio.ttt.view.common.ShareView;
import com.solnovio.ttt.view.extra.ScrollViewWithListener;
import com.solnovio.ttt.view.relation.StartupRelationView;
import com.solnovio.ttt.view.startup.DetailSeparatorView;
import com.solnovio.ttt.view.startup.IStartupDetailItem;
import com.solnovio.ttt.view.startup.SectionHeader;
import com.solnovio.ttt.view.startup.StartupActionsView;
import com.solnovio.ttt.view.startup.StartupDetailHeader;
import com.solnovio.ttt.view.startup.StartupFundingView2;
import com.solnovio.ttt.view.startup.StartupIntro;
import com.solnovio.ttt.view.startup.StartupMilestoneView;
import com.solnovio.ttt.view.startup.StartupRelevantView;
import com.solnovio.ttt.view.startup.StartupTeamView2;
import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class StartupDetailActivity extends BaseActivity{
	/**
	 * Holds the startup serialized as JSON. It is read back with Gson in onCreate.
	 */
	public final static String INTENT_STARTUP = "startup";
	/**
	 * Request code that onActivityResult checks before reloading the detail.
	 */
	public final static int REQUEST_RAISING = 1;
	public static final String TAG = "StartupDetailActivity";
	
	/**
	 * {@code startup}似乎有可能为{@code null}，但是{@code startupId}一定不能为{@code null}
	 */
	private long startupId;
	private Startup startup;
	public final static String INTENT_STARTUP_ID = "startupId";	
	/**
	 * Views that receive the startup in refreshStartup. initDetailViews fills it in display order
	 * and leaves out the footer spacer.
	 */
	private List<View> items = new ArrayList<View>();

	/**
	 * 打开项目详情页
	 * @param context
	 * @param startupId
	 */
	public static void showStartup(Context context, Long startupId) {
		// A null or zero id opens nothing. Otherwise the page opens with no startup object and
		// waits for the network load before it draws.
		if(startupId==null || startupId==0)	return;
		showStartup(context, startupId, null);
	}
	
	/**
	 * 打开项目详情页 
	 * @param context
	 * @param startup
	 */
	public static void showStartup(Context context, Startup startup) {
		// The object's own id is used as the id. A null object, or one with id 0, opens nothing.
		if(startup==null || startup.id==0)	return;
		showStartup(context, startup.id, startup);
	}

	/**
	 * 打开项目详情页
	 * @param context
	 * @param startupId 不得为 {@code null}
	 * @param startup 可为 {@code null}
	 */
	public static void showStartup(Context context, Long startupId, final Startup startup) {
		// Delegates with no stat properties, so the full overload creates a fresh Properties.
		showStartup(context, startupId, startup, null);
	}
	
	/**
	 * 打开项目详情页
	 * @param context
	 * @param startupId
	 * @param startup
	 * @param statProperties
	 */
	public static void showStartup(Context context, Long startupId, final Startup startup, Properties statProperties) {
		Intent intent = new Intent(context, StartupDetailActivity.class);
		// The page opens only when the id or the object's id is nonzero. For example, with id 0
		// and startup.id 42, no id extra is written, and onCreate falls back to startup.id.
		if(!((startupId==null || startupId == 0) && (startup==null || startup.id==0))) {
			// Only a positive id is written. onCreate reads a missing id as 0.
			if(startupId>0)
				intent.putExtra(INTENT_STARTUP_ID, startupId);
			if(startup!=null && startup.id!=0) {
				// A failure while serializing, even an Error, is only logged. The page then opens
				// with just the id extra.
				try{
					intent.putExtra(INTENT_STARTUP, GSONUtil.getGsonInstence().toJson(startup));
				}catch(Exception e) {
					e.printStackTrace();
				}catch(Error e){
					e.printStackTrace();
				}
			}
			// A Properties passed in by the caller is reused and gains a "startup_info" entry. The
			// view_startup event is sent before the activity starts.
			if(statProperties==null) {
				statProperties = new Properties();
			}
			statProperties.put("startup_info", StatUtils.buildStartupInfo(startup));
			StatService.trackCustomKVEvent(context, "view_startup", statProperties); 
			context.startActivity(intent);
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup_detail_activity);
		// Defaults to 0 when the extra is absent.
		startupId = this.getIntent().getLongExtra(INTENT_STARTUP_ID, 0);
		String strStartup = this.getIntent().getStringExtra(INTENT_STARTUP);
		// Closes only when neither the id nor the JSON is present.
		if(startupId==0 && (strStartup==null || strStartup.length()==0)) {
			//finish if startup argument is null
			Log.e(TAG, "finish! startup is null in intent");
			finish();
			return;
		}else{
			// With no JSON extra, Gson returns null for the null input and only the id is used. If
			// an id came in, a null parse result does not close the page.
			startup = GSONUtil.getGsonInstence().fromJson(strStartup, Startup.class);
			if(startupId==0 && startup == null) {
				Log.e(TAG, "finish! startup is null from parse form json");
				finish();
				return;
			}
			// When both are given, the id extra wins over startup.id.
			if(startupId==0) {
				startupId = startup.id;
			}
		}

		panelTitleBack = this.findViewById(R.id.panelTitleBack);
		panelTitleShare = this.findViewById(R.id.panelTitleShare);
		lbTitleTitle = (TextView) this.findViewById(R.id.lbTitleTitle);
		imgCoverBg = (ImageView) this.findViewById(R.id.imgCoverBg);
		slDetailViews = (ScrollViewWithListener) this.findViewById(R.id.slDetailViews);
		panelDetailViews = (LinearLayout) this.findViewById(R.id.panelDetailViews);
		// hasSetTitle makes the title change once per crossing of the header's height, not on
		// every scroll event. For example, with a 600px header, t = 650 shows the startup name,
		// and scrolling back to t = 600 restores "项目详情".
		slDetailViews.setOnScrollChangedListener(new ScrollViewWithListener.OnScrollChangedListener() {
			
			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
				if(t>detailHeader.getHeight() && !hasSetTitle) {
					hasSetTitle = true;
					lbTitleTitle.setText(startup.name);
				}else if(t<=detailHeader.getHeight() && hasSetTitle) {
					hasSetTitle = false;
					lbTitleTitle.setText("项目详情");
				}
			}
		});
		panelTitleBack.setOnClickListener(onClickTitleBack);
		panelTitleShare.setOnClickListener(onClickPanelTitleShare);
		ViewUtils.onTouchStyleHelper(panelTitleShare);
		// A startup from the intent is drawn at once. An Exception while building the views is
		// logged and the refresh still runs, while an Error closes the page. loadStartupDetail
		// runs in every case, so the network copy replaces the intent copy.
		if(startup!=null) {
			try{
				initDetailViews();
			}catch(Exception e){
				e.printStackTrace();
			}catch(Error e){
				e.printStackTrace();
				finish();
				return;
			}
			refreshStartup();
		}
		loadStartupDetail();
	}
	
		@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled. For REQUEST_RAISING the page clears the view cache and
		// refetches, so changes made to the raising show up.
		if(resultCode==RESULT_OK) {
			switch(requestCode) {
				case REQUEST_RAISING:{
					viewCache.clear();
					loadStartupDetail();
				}break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * True while the title bar shows the startup's name instead of the default title.
	 */
	private boolean hasSetTitle = false;
	private View panelTitleBack;
	private View panelTitleShare;
	private TextView lbTitleTitle;
	
	private ImageView imgCoverBg;
	private ScrollViewWithListener slDetailViews;
	private LinearLayout panelDetailViews;
	
	/**
	 * Share does nothing until a startup has come from the intent or the network.
	 */
	View.OnClickListener onClickPanelTitleShare = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(startup!=null) {
				ShareView.showSharePanel(StartupDetailActivity.this, startup);
			}
		}
	};
	
	/**
	 * Built by initDetailViews. refreshStartup sets their visibility and expects them to exist.
	 */
	StartupDetailHeader detailHeader;
	SectionHeader introHeader;
	StartupIntro introView;
	SectionHeader fundingHeader;
	StartupFundingView2 fundingView;
	SectionHeader teamHeader;
	StartupTeamView2 teamView;
	SectionHeader milestoneHeader;
	StartupMilestoneView milestoneView;
	SectionHeader releStartupHeader;
	StartupRelevantView startupRelevantView;
	DetailSeparatorView footer;	
	StartupRelationView relationView;
	
	/**
	 * Lets the views be built once, whether the intent or the first network reply supplies the
	 * startup first.
	 */
	private boolean hasInitDetailViews = false;
	
	/**
	 * Clears the panel, then adds the header, actions and relation views, followed by a title and
	 * body pair for each section, in a fixed order. Every view starts visible, and refreshStartup
	 * hides the empty sections. The footer spacer is added last and kept out of items, so it never
	 * receives the startup.
	 */
	private void initDetailViews() {
		hasInitDetailViews = true;
		panelDetailViews.removeAllViews();
		detailHeader = new StartupDetailHeader(this);
		panelDetailViews.addView(detailHeader);
		items.add(detailHeader);
		
		StartupActionsView actionView = new StartupActionsView(this);
		panelDetailViews.addView(actionView);
		items.add(actionView);
		
		relationView = new StartupRelationView(this);
		panelDetailViews.addView(relationView);
		items.add(relationView);
		
		introHeader = new SectionHeader(this);
		panelDetailViews.addView(introHeader);
		items.add(introHeader);
		introHeader.setTitle("项目介绍");
		introView = new StartupIntro(this);
		panelDetailViews.addView(introView);
		items.add(introView);
		
		fundingHeader = new SectionHeader(this);
		panelDetailViews.addView(fundingHeader);
		items.add(fundingHeader);
		fundingHeader.setTitle("融资动态");
		fundingView = new StartupFundingView2(this);
		panelDetailViews.addView(fundingView);
		items.add(fundingView);
		
		teamHeader = new SectionHeader(this);
		panelDetailViews.addView(teamHeader);
		items.add(teamHeader);
		teamHeader.setTitle("初创团队");
		teamView = new StartupTeamView2(this);
		panelDetailViews.addView(teamView);
		items.add(teamView);
		
		milestoneHeader = new SectionHeader(this);
		panelDetailViews.addView(milestoneHeader);
		items.add(milestoneHeader);
		milestoneHeader.setTitle("发展历程");
		milestoneView = new StartupMilestoneView(this);
		panelDetailViews.addView(milestoneView);
		items.add(milestoneView);
		
		releStartupHeader = new SectionHeader(this);
		panelDetailViews.addView(releStartupHeader);
		items.add(releStartupHeader);
		releStartupHeader.setTitle("相关项目");
		startupRelevantView = new StartupRelevantView(this);
		panelDetailViews.addView(startupRelevantView);
		items.add(startupRelevantView);
		
		footer = new DetailSeparatorView(this);
		panelDetailViews.addView(footer);
		// Initial height only. refreshStartup resets it to 200dp or 15dp.
		footer.setHeight(ViewUtils.dp2px(100));
	}
	
	private void initContentViews() {
		items.clear();
		StartupDetailHeader detailHeader = (StartupDetailHeader) viewCache.get(StartupDetailHeader.class);
		if(detailHeader==null) {
			detailHeader = new StartupDetailHeader(this);
			viewCache.put(StartupDetailHeader.class, detailHeader);
		}
		items.add(detailHeader);
		
		StartupActionsView actionView = (StartupActionsView) viewCache.get(StartupActionsView.class);
		if(actionView==null) {
			actionView = new StartupActionsView(this);
			viewCache.put(StartupActionsView.class, actionView);
		}
		items.add(actionView);
		
		if(!TextUtils.isEmpty(startup.concept) || (startup.productMedia!=null && startup.productMedia.size()>0) || (startup.planMedia!=null && startup.planMedia.size()>0)) {
			items.add(new DetailSeparatorView(this));
			SectionHeader introHeader = new SectionHeader(this);
			items.add(introHeader);
			introHeader.setTitle("项目介绍");
			StartupIntro intro = (StartupIntro) viewCache.get(StartupIntro.class);
			if(intro==null) {
				intro = new StartupIntro(this);
				viewCache.put(StartupIntro.class, intro);
			}
			items.add(intro);
		}
		
		if(startup.fundState == Const.FundState.Funding) {
			items.add(new DetailSeparatorView(this));
			SectionHeader fundingHeader = new SectionHeader(this);
			items.add(fundingHeader);
			fundingHeader.setTitle("融资动态");
			StartupFundingView2 fundingView = (StartupFundingView2) viewCache.get(StartupFundingView2.class);
			if(fundingView==null) {
				fundingView = new StartupFundingView2(this);
				viewCache.put(StartupFundingView2.class, fundingView);
			}
			items.add(fundingView);
		}
		
		if((startup.founders!=null && startup.founders.size()>0) || (startup.members!=null && startup.members.size()>0) || (startup.investors!=null && startup.investors.size()>0)) {
			items.add(new DetailSeparatorView(this));
			SectionHeader teamHeader = new SectionHeader(this);
			items.add(teamHeader);
			teamHeader.setTitle("项目团队");
			StartupTeamView2 teamView = (StartupTeamView2) viewCache.get(StartupTeamView2.class);
			if(teamView==null) {
				teamView = new StartupTeamView2(this);
				viewCache.put(StartupTeamView2.class, teamView);
			}
			items.add(teamView);
		}
		
		if(startup.milestones!=null && startup.milestones.size()>0) {
			items.add(new DetailSeparatorView(this));
			SectionHeader statHeader = new SectionHeader(this);
			items.add(statHeader);
			statHeader.setTitle("发展历程");
			StartupMilestoneView milestoneView = (StartupMilestoneView) viewCache.get(StartupMilestoneView.class);
			if(milestoneView==null) {
				milestoneView = new StartupMilestoneView(this);
				viewCache.put(StartupMilestoneView.class, milestoneView);
			}
			items.add(milestoneView);
			
			items.add(new DetailSeparatorView(this));
		}
	}
	
	/**
	 * Shows or hides each section from the startup's data, counts the visible sections to size the
	 * footer, loads the cover image, and pushes the startup into every IStartupDetailItem. It runs
	 * after every successful load, so both cached and fresh replies redraw the page.
	 */
	private void refreshStartup() {
		int visiableSectionCount = 0;
		
		// The relation row shows only when degree is set, is neither 0 nor -1, and the relation
		// text is non-empty. It is not counted as a section.
		if(startup.degree!=null && startup.degree.intValue()!=0 && startup.degree.intValue()!=-1 && !TextUtils.isEmpty(startup.relation)) {
			relationView.setVisibility(View.VISIBLE);
		}else{
			relationView.setVisibility(View.GONE);
		}
		
		// The intro shows when there is concept text or any product or plan media.
		if(!TextUtils.isEmpty(startup.concept) || (startup.productMedia!=null && startup.productMedia.size()>0) || (startup.planMedia!=null && startup.planMedia.size()>0)) {
			visiableSectionCount++;
			introHeader.setVisibility(View.VISIBLE);
			introView.setVisibility(View.VISIBLE);
		}else{
			introHeader.setVisibility(View.GONE);
			introView.setVisibility(View.GONE);
		}
		
		if(startup.fundState == Const.FundState.Funding) {
			visiableSectionCount++;
			fundingHeader.setVisibility(View.VISIBLE);
			fundingView.setVisibility(View.VISIBLE);
		}else {
			fundingHeader.setVisibility(View.GONE);
			fundingView.setVisibility(View.GONE);
		}
		// The team section also shows when only companyName or companyDesc is non-null, even if it
		// is empty.
		if((startup.founders!=null && startup.founders.size()>0) || (startup.members!=null && startup.members.size()>0) || (startup.investors!=null && startup.investors.size()>0)
				|| startup.companyName!=null || startup.companyDesc!=null) {
			visiableSectionCount++;
			teamHeader.setVisibility(View.VISIBLE);
			teamView.setVisibility(View.VISIBLE);
		}else{
			teamHeader.setVisibility(View.GONE);
			teamView.setVisibility(View.GONE);
		}
		
		if(startup.milestones!=null && startup.milestones.size()>0) {
			visiableSectionCount++;
			milestoneHeader.setVisibility(View.VISIBLE);
			milestoneView.setVisibility(View.VISIBLE);
		}else {
			milestoneHeader.setVisibility(View.GONE);
			milestoneView.setVisibility(View.GONE);
		}
		
		if(startup.relevants!=null && startup.relevants.size()>0) {
			visiableSectionCount++;
			releStartupHeader.setVisibility(View.VISIBLE);
			startupRelevantView.setVisibility(View.VISIBLE);
		}else{
			releStartupHeader.setVisibility(View.GONE);
			startupRelevantView.setVisibility(View.GONE);
		}
		
		// Zero or one visible section gets a tall 200dp spacer, and two or more get 15dp. For
		// example, a page with only funding gets 200dp, while funding plus team gets 15dp.
		if(visiableSectionCount<=1) {
			footer.setHeight(ViewUtils.dp2px(200));
		}else{
			footer.setHeight(ViewUtils.dp2px(15));
		}
		
		// The cover is loaded only when its URL is non-empty. Otherwise the image view keeps
		// whatever it showed before.
		if(this.startup!=null) {
			String cover = startup.getCoverUrl();
			if(cover!=null && cover.length()>0) {
				ImageLoader.getInstance().displayImage(MediaUtils.logom(cover), imgCoverBg, ImageLoaderUtils.getDefaultOptions());
			}
		}
		// Only views implementing IStartupDetailItem are updated. Plain views such as section
		// headers are skipped.
		for(View item: items) {
			if(item instanceof IStartupDetailItem) {
				((IStartupDetailItem) item).setStartup(startup);
			}
		}
	}
	
	/**
	 * Maps a view class to one reused instance. It is cleared after a raising result so the views
	 * are rebuilt with new data.
	 */
	private Map<Class, View> viewCache = new HashMap<Class, View>();
	
	private void loadStartupDetail() {
		// GET /startups/<id> with no parameters. The handler is keyed on the request URL.
		BaseRequest request = new GetRequest("/startups/" + startupId, null);
		NetworkManager.startQuery(request, new CacheJsonResponseHandler(this, request.getUrl()){
			@Override
			public boolean onSuccessJson(JsonElement response, boolean fromCache) {
				// A reply that parses to a non-null startup replaces the current one. If the
				// intent carried no startup, the section views are built here on the first such
				// reply, and an Error during the build closes the page. A null parse leaves the
				// page as it is.
				Startup st = GSONUtil.getGsonInstence().fromJson(response, Startup.class);
				if(st!=null) {
					startup = st;
					if(!hasInitDetailViews) {
						try{
							initDetailViews();
						}catch(Exception e){
							e.printStackTrace();
						}catch(Error e){
							e.printStackTrace();
							finish();
							return false;
						}
					}
					refreshStartup();
				}
				return false;
			}
		});
	}
	
	/**
	 * The back panel closes the page without setting a result.
	 */
	View.OnClickListener onClickTitleBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			StartupDetailActivity.this.finish();
		}
	};
	
	public class MAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter{
		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			return false;
		}
		
		@Override
		public int getItemViewType(int position) {
			View item = getItem(position);
			if(item instanceof IStartupDetailItem) {
				return ((IStartupDetailItem) item).getViewType();
			}else {
				return super.getItemViewType(position);
			}
		}
		
		public MAdapter() {
			super();
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return items.get(position);
		}		
	}
}
