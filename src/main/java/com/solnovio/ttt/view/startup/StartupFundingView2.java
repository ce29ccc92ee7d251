/*
 * Renders a startup's funding section in compact form: the raising's figures with a progress bar,
 * an investors heading with the count, and the first funding record as a full
 * StartupFundRecordView row. A link to the complete record list appears when more records exist.
 * setStartup chooses between the locked panel and the figures, draws the raising it already has,
 * then requests the full raising once. The reply replaces the raising and triggers a redraw. Once
 * that request is sent, later setStartup calls only store the startup.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.startup.StartupFundRecordsListActivity;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.FundRecord;
import com.solnovio.ttt.model.Raising;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.GetFundRecordReq;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.view.dialog.DialogConfirm;
import com.google.gson.JsonElement;

import java.text.DecimalFormat;

public class StartupFundingView2 extends FrameLayout implements IStartupDetailItem{
	
	private TextView lbMinAmount;
	private TextView lbAmount;
	private TextView lbRaised;
	private TextView lbProgress;
	private TextView lbInvestorsTitle;
	private TextView lbFundError;
	private TextView lbAllFundRecords;
	
	private View panelInvestors;
	
	private LinearLayout panelInvestorContainer;
	
	/**
	 * This flips when the detail request is sent; from then on, setStartup skips all the panel
	 * logic.
	 */
	private boolean hasLoadRaisingDetail = false;
	private Raising raising;
	private Startup startup;
	
	private View panelFundError;
	private View panelFundInfo;
	private ProgressBar pgsRaised;
	
	public StartupFundingView2(Context ctx){
		super(ctx);
		init();
	}
	
	public StartupFundingView2(Context ctx, AttributeSet paras){
		super(ctx, paras);
		init();
	}
	
	public StartupFundingView2(Context ctx, AttributeSet paras, int defStyle){
		super(ctx, paras, defStyle);
		init();
	}
	
	@Override
	public int getViewType(){
		return TYPE_ITEM_DETAIL;
	}
	
	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.startup_detail_funding_2, this);
		
		lbMinAmount = (TextView) findViewById(R.id.lbMinAmount);
		lbAmount = (TextView) findViewById(R.id.lbAmount);
		lbRaised = (TextView) findViewById(R.id.lbRaised);
		lbProgress = (TextView) findViewById(R.id.lbProgress);
		lbInvestorsTitle = (TextView) findViewById(R.id.lbInvestorsTitle);
		lbAllFundRecords = (TextView) findViewById(R.id.lbAllFundRecords);
		
		pgsRaised = (ProgressBar) findViewById(R.id.pgsRaised);
		
		panelInvestors = findViewById(R.id.panelInvestors);
		
		panelInvestorContainer = (LinearLayout) findViewById(R.id.panelInvestorsContainer);
		
		lbFundError = (TextView) findViewById(R.id.lbFundError);
		panelFundError = findViewById(R.id.panelFundError);
		panelFundInfo = findViewById(R.id.panelFundInfo);
		
		// The all-records link starts hidden, and showRaising shows it only when there is more
		// than one record.
		lbAllFundRecords.setVisibility(View.GONE);
		
		panelFundError.setVisibility(View.GONE);
		panelFundInfo.setVisibility(View.GONE);
		
		panelFundError.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// startup is set by now, because only setStartup makes this panel visible.
				DialogConfirm.showStartInvestorAudit(getContext(), startup.pfund);
			}
		});
		
		lbAllFundRecords.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), StartupFundRecordsListActivity.class);
				// Sends the raising held at click time, serialized by Gson, to the list screen.
				intent.putExtra("raising", GSONUtil.getGsonInstence().toJson(raising));
				getContext().startActivity(intent);
			}
		});
	}
	
	@Override
	public void setStartup(Startup startup){
		this.startup = startup;
		if(!hasLoadRaisingDetail){
			if(startup.fundState == Const.FundState.Funding){
				int myLevel = AccountService.getInstance().getMyLevel();
				// If the account level is under pfund, the locked panel shows instead of the
				// figures, with its own text only for pfund 2 or 1.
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
						loadRaisingDetail(startup.id, raising.raisingId);
					}
				}
			}else{
				panelFundError.setVisibility(View.GONE);
				panelFundInfo.setVisibility(View.GONE);
			}
		}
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
			
			// The bar takes a whole percent, truncated. Raised 500,000 of 2,000,000 gives 25.
			// Raised 10 of 2,000,000 gives 0, which hides the bar while the label still reads 0%.
			int progress = (int) ((float)raising.raised / raising.amount * 100.0F);
			if(progress>0){
				pgsRaised.setVisibility(View.VISIBLE);
				pgsRaised.setProgress(progress);
			}else{
				pgsRaised.setVisibility(View.GONE);
			}
			
			if(raising.investors == 0){
				panelInvestors.setVisibility(View.GONE);
				// No investors hides both the list and the link, which may still be showing from
				// an earlier draw.
				lbAllFundRecords.setVisibility(View.GONE);
			}else{
				panelInvestors.setVisibility(View.VISIBLE);
				lbInvestorsTitle.setText("本轮投资人(" + raising.investors + "人)");
				// Clearing before adding keeps the redraw after the fetch from leaving two rows.
				panelInvestorContainer.removeAllViews();
				if(raising.records!=null && raising.records.size()>0){
					
					FundRecord record = raising.records.get(0);
					StartupFundRecordView item = new StartupFundRecordView(getContext());
					panelInvestorContainer.addView(item);
					item.setFundRecord(record);
					// Only one row is shown, so its bottom separator is dropped.
					item.showAsSingle();
					
					// The link appears only when records has more than one entry. The heading's
					// count comes from investors, not from records.
					if(raising.records.size()>1){
						lbAllFundRecords.setVisibility(View.VISIBLE);
					}else{
						lbAllFundRecords.setVisibility(View.GONE);
					}
					
				}
			}
		}
	}
	
	private void loadRaisingDetail(long startupId, String raisingId){
		if(!hasLoadRaisingDetail){
			// This is set before sending, so a second setStartup during the request does not start
			// another one.
			hasLoadRaisingDetail = true;
			GetFundRecordReq req = new GetFundRecordReq();
			req.startupId = startupId;
			req.raisingId = raisingId;
			
			NetworkManager.startQuery(req, new UiSafeHttpJsonResponseHandler(getContext()){

				@Override
				public boolean onSuccessJson(JsonElement response) {
					// If parsing gives null, the current raising stays on screen.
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
}
