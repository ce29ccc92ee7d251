/*
 * Shows one investor's funding inquiry for a startup: its audit state, amount and share, note, and
 * the round leader, with an adjust button while the inquiry can still change. The static
 * showInvestRecord turns both models into JSON extras and starts this screen for a result.
 * onCreate parses them back and binds the views, and the private showInvestRecord fills those
 * views. Any result that reaches this screen, such as one from the adjust screen, is passed
 * straight back to the caller and the screen closes.
 */
package com.solnovio.ttt.controller.startup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.FundRecord;
import com.solnovio.ttt.model.FundStates;
import com.solnovio.ttt.model.Role;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.utils.ActivityUtils;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.view.base.TitleDefault;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;

public class InvestRecordActivity extends Activity{
	
	private TitleDefault titleDefault;
	
	private TextView lbAuditState;
	private TextView lbAmount;
	private TextView lbNote;
	
	private View panelLeader;
	private ImageView imgLeaderPhoto;
	private TextView lbLeaderName;
	private TextView lbLeaderDesc;
	
	/**
	 * Both fields are parsed from the intent's JSON extras in onCreate and read by
	 * showInvestRecord and the adjust button.
	 */
	public FundRecord fundRecord;
	public Startup startup;
	
	public final static String INTENT_STARTUP = "startup";
	public final static String INTENT_FUND_RECORD = "fundRecord";
	
	/**
	 * Both models travel as JSON strings. The screen is started with request code 1 from the
	 * activity that ActivityUtils.scanForActivity returns for ctx, so that activity receives the
	 * result.
	 */
	public static void showInvestRecord(Context ctx, Startup startup, FundRecord fundRecord) {
		Intent intent = new Intent(ctx, InvestRecordActivity.class);
		intent.putExtra(INTENT_STARTUP, GSONUtil.getGsonInstence().toJson(startup));
		intent.putExtra(INTENT_FUND_RECORD, GSONUtil.getGsonInstence().toJson(fundRecord));
		ActivityUtils.scanForActivity(ctx).startActivityForResult(intent, 1);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String strStartup = getIntent().getStringExtra(INTENT_STARTUP);
		String strRecord = getIntent().getStringExtra(INTENT_FUND_RECORD);
		
		// Both extras must be present and non-empty, or the screen closes before any layout is
		// set.
		if(strStartup!=null && strStartup.length()!=0 && strRecord!=null && strRecord.length()!=0) {
			try{
				startup = GSONUtil.getGsonInstence().fromJson(strStartup, Startup.class);
				fundRecord = GSONUtil.getGsonInstence().fromJson(strRecord, FundRecord.class);
			}catch(JsonSyntaxException je){
				je.printStackTrace();
			}
			if(startup==null && fundRecord==null) {
				finish();
				return;
			}
		}else{
			finish();
			return;
		}
		
		setContentView(R.layout.invest_record_activity);
		
		titleDefault = (TitleDefault) this.findViewById(R.id.title);
		titleDefault.setTitle("询价");
		
		lbAuditState = (TextView) this.findViewById(R.id.lbAuditState);
		lbAmount = (TextView) this.findViewById(R.id.lbAmount);
		lbNote = (TextView) this.findViewById(R.id.lbNote);
		
		panelLeader = this.findViewById(R.id.panelLeader);
		imgLeaderPhoto = (ImageView) this.findViewById(R.id.imgLeaderHeader);
		lbLeaderName = (TextView) this.findViewById(R.id.lbLeaderName);
		lbLeaderDesc = (TextView) this.findViewById(R.id.lbLeaderDesc);

		showInvestRecord();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Copies the child's result code and data onto this screen's own result and finishes. An
		// adjustment made in InvestActivity therefore closes this screen too and reaches the
		// original caller.
		setResult(resultCode, data);
		finish();
	}
	
	/**
	 * Reads fundRecord.status and fundRecord.amount through unboxing, so both models must be set,
	 * with those fields non-null.
	 */
	private void showInvestRecord() {
		String strDesc = FundStates.getStateDescForInvestor(fundRecord.status);
		lbAuditState.setText(strDesc);
		
		// Integer division truncates to whole 万元: 1,234,567 gives "123万元". The "#.##%" pattern
		// multiplies by 100 and keeps up to two decimals: 0.1234 gives "12.34%", 0.05 gives "5%". A
		// record that accepts any share, or has no positive share, shows "no minimum share", as in
		// InvestActivity.
		String strShare = fundRecord.acceptAny || fundRecord.share <= 0 ? "不要求最低占股" : "占股" + new DecimalFormat("#.##%").format(fundRecord.share);
		String strAmount = String.valueOf(fundRecord.amount.longValue() / 10000L) + "万元，" + strShare;
		lbAmount.setText(strAmount);
		
		// A null note becomes an empty string.
		lbNote.setText(fundRecord.note==null?"":fundRecord.note);
		
		// The leader panel shows only when the startup has a raising with a leader. The
		// description reads "<startup name> <title>" from the leader's current role, and is blank
		// when there is no current role.
		if(startup.raising!=null && startup.raising.leader!=null) {
			panelLeader.setVisibility(View.VISIBLE);
			User leader = startup.raising.leader;
			ImageLoader.getInstance().displayImage(MediaUtils.logos(leader.photo), imgLeaderPhoto, ImageLoaderUtils.getHeaderImageOptions());
			lbLeaderName.setText(leader.name);
			Role leaderCurRole = leader.getCurrentRole();
			if(leaderCurRole!=null) {
				String strLeaderDesc = leaderCurRole.startup.name + " " + leaderCurRole.title;
			    lbLeaderDesc.setText(strLeaderDesc);
			}else{
				lbLeaderDesc.setText("");
			}
		}else{
			panelLeader.setVisibility(View.GONE);
		}
		
		// The adjust button appears only when all of these hold: the startup is Funding, its
		// raising is Valid, and the record is pending or rejected. For example, an approved record
		// on a funding startup gets setRightButton(null, null), which clears the button.
		if(startup.fundState == Const.FundState.Funding && startup.raising!=null && startup.raising.status==Const.RaisingStatus.Valid
		 && (fundRecord.status.intValue()==FundStates.S_PENDING || fundRecord.status.intValue()==FundStates.S_REJECTED)) {
			titleDefault.setRightButton("调整", new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					//adjust inquiry
					InvestActivity.startInvest(InvestRecordActivity.this, startup, fundRecord);
				}
				
			});
		}else{
			titleDefault.setRightButton(null, null);
		}
		
	}
}
