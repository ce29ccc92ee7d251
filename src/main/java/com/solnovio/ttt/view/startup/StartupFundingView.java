/*
 * Renders a startup's funding section: the raising's targets and progress, its investor avatars,
 * and rows for people who booked talks and people following the startup. setStartup is the public
 * entry point for data. It uses the fund state and the account level to choose between a locked
 * panel and the figures, draws the raising it already has, then requests the full raising once and
 * redraws when the reply arrives. Talks and followers are rebuilt on every setStartup call, but
 * the funding part is only configured until the first detail request is sent. Each avatar row
 * holds at most maxItemCount tiles; when there are more, the last tile becomes a "more" tile that
 * opens a full list.
 */
package com.solnovio.ttt.view.startup;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.common.RoleDetailActivity;
import com.solnovio.ttt.controller.startup.StartupFundRecordsListActivity;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.FundRecord;
import com.solnovio.ttt.model.Raising;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.GetFundRecordReq;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.dialog.DialogConfirm;
import com.google.gson.JsonElement;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StartupFundingView extends FrameLayout implements IStartupDetailItem{
	
	private TextView lbMinAmount;
	private TextView lbAmount;
	private TextView lbRaised;
	private TextView lbProgress;
	private TextView lbFundError;
	
	private View panelInvestors;
	private View panelTalks;//约谈的人
	private View panelFollowers;//关注的人
	
	private LinearLayout panelInvestorContainer;
	private LinearLayout panelTalksContainer;
	private LinearLayout panelFollowersContainer;
	
	/**
	 * This is set when the detail request is sent, not when it returns. After that, setStartup
	 * leaves the funding panels untouched.
	 */
	private boolean hasLoadRaisingDetail = false;
	private Raising raising;
	private Startup startup;
	
	private View panelFundError;
	private View panelFundInfo;
	/**
	 * Tiles per avatar row; setStartup resets it from screen density.
	 */
	private int maxItemCount = 5;
	
	public StartupFundingView(Context ctx){
		super(ctx);
		init();
	}
	
	public StartupFundingView(Context ctx, AttributeSet paras){
		super(ctx, paras);
		init();
	}
	
	public StartupFundingView(Context ctx, AttributeSet paras, int defStyle){
		super(ctx, paras, defStyle);
		init();
	}
	
	@Override
	public int getViewType(){
		return TYPE_ITEM_DETAIL;
	}
	
	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.startup_detail_funding, this);
		
		lbMinAmount = (TextView) findViewById(R.id.lbMinAmount);
		lbAmount = (TextView) findViewById(R.id.lbAmount);
		lbRaised = (TextView) findViewById(R.id.lbRaised);
		lbProgress = (TextView) findViewById(R.id.lbProgress);
		
		panelInvestors = findViewById(R.id.panelInvestors);
		panelTalks = findViewById(R.id.panelTalks);
		panelFollowers = findViewById(R.id.panelFollowers);
		
		panelInvestorContainer = (LinearLayout) findViewById(R.id.panelInvestorsContainer);
		panelTalksContainer = (LinearLayout) findViewById(R.id.panelTalksContainer);
		panelFollowersContainer = (LinearLayout) findViewById(R.id.panelFollowersContainer);
		
		lbFundError = (TextView) findViewById(R.id.lbFundError);
		panelFundError = findViewById(R.id.panelFundError);
		panelFundInfo = findViewById(R.id.panelFundInfo);
		
		// Both funding panels start hidden, so a startup that is not funding shows neither.
		panelFundError.setVisibility(View.GONE);
		panelFundInfo.setVisibility(View.GONE);
		
		panelFundError.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// startup is non-null here, because this panel is only made visible inside
				// setStartup after startup has been assigned.
				DialogConfirm.showStartInvestorAudit(getContext(), startup.pfund);
			}
		});
	}
	
	@Override
	public void setStartup(Startup startup){
		this.startup = startup;
		
		// Screens at 240 dpi or less fit 4 tiles per row; other screens fit 5.
		if(ViewUtils.densityDpi()<=240){
			maxItemCount = 4;
		}else{
			maxItemCount = 5;
		}
		
		if(!hasLoadRaisingDetail){
			if(startup.fundState == Const.FundState.Funding){
				int myLevel = AccountService.getInstance().getMyLevel();
				// If the level is below the startup's pfund, the figures stay behind the locked
				// panel. pfund 2 and pfund 1 each set its text, and any other value keeps the text
				// from the layout. If the level is high enough but no raising is attached, both
				// panels stay as they were.
				if(myLevel < startup.pfund){
					panelFundError.setVisibility(View.VISIBLE);
					panelFundInfo.setVisibility(View.GONE);
					if(startup.pfund == 2){
						lbFundError.setText("投资机构可见");
					}else if(startup.pfund == 1){
						lbFundError.setText("投资人可见");
					}
				}else{
					if(startup.raising!=null){
						panelFundError.setVisibility(View.GONE);
						panelFundInfo.setVisibility(View.VISIBLE);
						raising = startup.raising;
						showRaising();
						// The embedded raising is drawn at once and is replaced by the fetched
						// detail when the response comes back.
						loadRaisingDetail(startup.id, raising.raisingId);
					}
				}
			}else{
				panelFundError.setVisibility(View.GONE);
				panelFundInfo.setVisibility(View.GONE);
			}
		}
		
		showTalks();
		showFollowers();
	}
	
	private void showRaising(){
		if(raising == null){
			Log.e("StartupFundingView", "the startup's raising is null");
		}else{
			//投资额度=融资额度*2.5%
			double minAmount = raising.amount*0.025/10000.0;
			lbMinAmount.setText(new DecimalFormat("#.#万").format(minAmount));
			lbAmount.setText(new DecimalFormat("#.#万").format(raising.amount/10000.0));
			lbRaised.setText(new DecimalFormat("#.#万").format(raising.raised/10000.0));
			lbProgress.setText(new DecimalFormat("#.#%").format((float)raising.raised/raising.amount));
			
			if(raising.investors == 0){
				panelInvestors.setVisibility(View.GONE);
			}else{
				panelInvestors.setVisibility(View.VISIBLE);
				// Clearing first stops the two draws (the embedded raising and the fetched detail)
				// from stacking duplicate tiles.
				panelInvestorContainer.removeAllViews();
				if(raising.records!=null && raising.records.size()>0){
					// With maxItemCount 5, five records show five avatars. Seven records show
					// avatars for indices 0 to 3, put the more tile in slot 4, then stop.
					for(int i=0; i<Math.min(maxItemCount, raising.records.size()); i++){
						if(i == maxItemCount-1 && raising.records.size()>maxItemCount){
							UserPhotoNameView item = new UserPhotoNameView(getContext());
							panelInvestorContainer.addView(item);
							item.showAsMoreStyle();
							item.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(getContext(), StartupFundRecordsListActivity.class);
									// The list screen receives the raising held at click time,
									// serialized to a JSON string by Gson.
									intent.putExtra("raising", GSONUtil.getGsonInstence().toJson(raising));
									getContext().startActivity(intent);
								}
							});
							break;
						}else{
							FundRecord record = raising.records.get(i);
							UserPhotoNameView item = new UserPhotoNameView(getContext());
							panelInvestorContainer.addView(item);
							item.setFundRecord(record);
						}
					}
				}
			}
		}
	}
	
	private void loadRaisingDetail(long startupId, String raisingId){
		// The guard and the flag make the request go out at most once per view instance, even if
		// setStartup runs again.
		if(!hasLoadRaisingDetail){
			hasLoadRaisingDetail = true;
			GetFundRecordReq req = new GetFundRecordReq();
			req.startupId = startupId;
			req.raisingId = raisingId;
			
			NetworkManager.startQuery(req, new UiSafeHttpJsonResponseHandler(getContext()){

				@Override
				public boolean onSuccessJson(JsonElement response) {
					// If parsing gives null, the raising already shown stays.
					Raising r = GSONUtil.getGsonInstence().fromJson(response, Raising.class);
					if(r!=null){
						raising = r;
						showRaising();
					}
					return false;
				}
			});
		}
	}
	
	private void showFollowers(){
		if(startup!=null && startup.followers!=null && startup.followers.size()!=0){
			panelFollowers.setVisibility(View.VISIBLE);
			List<User> followers = startup.followers;
			panelFollowersContainer.removeAllViews();
			// This uses the same cap as the investors row. With 7 followers and a cap of 5, there
			// are four faces and a more tile at index 4; with exactly 5 followers, all five faces
			// show.
			for(int i=0; i<followers.size(); i++){
				User follower = followers.get(i);
				if(i == maxItemCount-1 && followers.size()>maxItemCount){
					UserPhotoNameView item = new UserPhotoNameView(getContext());
					panelFollowersContainer.addView(item);
					item.showAsMoreStyle();
					item.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getContext(), RoleDetailActivity.class);
							// The more tile opens the shared role list with this startup as the
							// entity and Follower as the role. roleDesc carries a {{count}}
							// placeholder for that screen.
							intent.putExtra("title", "关注的人");
							intent.putExtra("roleDesc", "共{{count}}个关注的人");
							intent.putExtra("entityType", "Startup");
							intent.putExtra("entityId", startup.id);
							intent.putExtra("roleType", "Follower");
							getContext().startActivity(intent);
						}
					});
					break;
				}else{
					UserPhotoNameView item = new UserPhotoNameView(getContext());
					panelFollowersContainer.addView(item);
					item.setUser(follower);
				}
			}
		}else{
			panelFollowers.setVisibility(View.GONE);
		}
	}
	
	private void showTalks(){
		if(startup!=null && startup.intros!=null && startup.intros.size()!=0){
			panelTalks.setVisibility(View.VISIBLE);
			List<User> intros = startup.intros;
			panelTalksContainer.removeAllViews();
			
			// ids holds users already placed, so repeated entries for the same user are skipped
			// and do not use up a slot.
			List<Long> ids = new ArrayList<Long>();
			
			int count = 0;
			
			for(int i=0; i<intros.size(); i++){
				User intro = intros.get(i);
				
				// skip users already shown
				if(ids.contains(intro.id)){
					continue;
				}
				
				// count numbers distinct users only, while i still indexes the raw list.
				count ++;
				
				// The more tile takes the place of the maxItemCount-th distinct user, unless that
				// user is the list's last entry. With a cap of 5, six distinct intros give four
				// faces and a more tile, and five give five faces.
				if(count == maxItemCount && i<intros.size()-1 ){
					UserPhotoNameView item = new UserPhotoNameView(getContext());
					panelTalksContainer.addView(item);
					item.showAsMoreStyle();
					item.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getContext(), RoleDetailActivity.class);
							intent.putExtra("title", "约谈的人");
							intent.putExtra("roleDesc", "共{{count}}个约谈的人");
							intent.putExtra("entityType", "Startup");
							intent.putExtra("entityId", startup.id);
							intent.putExtra("roleType", "Intro");
							getContext().startActivity(intent);
						}
					});
					break;
				}else{
					ids.add(intro.id);
					UserPhotoNameView item = new UserPhotoNameView(getContext());
					panelTalksContainer.addView(item);
					item.setUser(intro);
				}
			}
		}else{
			panelTalks.setVisibility(View.GONE);
		}
	}
	
}
