/*
 * Shows the invest, talk and follow actions for a startup and handles taps on them. setStartup
 * stores the startup, hides invest and talk for the user's own startup, and shows invest only
 * while funding. It also picks the talk label from friendship and starts a single follow-state
 * query. The invest tap first checks phone binding and investor level, then fetches the fund
 * record, opening the record screen on success or the invest screen on error 20002. Follow and
 * unfollow taps switch the two follow panels to match each request's result.
 */
package com.solnovio.ttt.view.startup;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.constant.StatUtils;
import com.solnovio.ttt.controller.im.ChatActivity;
import com.solnovio.ttt.controller.startup.InvestActivity;
import com.solnovio.ttt.controller.startup.InvestRecordActivity;
import com.solnovio.ttt.im.service.ContactService;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.FundRecord;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.net.CacheJsonResponseHandler;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.ProgressBarResponseHandler;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.ReqGetFundRecord;
import com.solnovio.ttt.net.request.ReqGetRelationships;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.FollowService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.view.dialog.DialogConfirm;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.Properties;

public class StartupActionsView extends FrameLayout implements IStartupDetailItem {

	private View panelInvest;
	private View panelTalk;
	private View panelFollow;
	private View panelFollowing;
	private TextView lbTalkTitle;

	private Startup startup;

	/**
	 * Ensures the relationship query is sent only once per view instance, even when setStartup is
	 * called repeatedly.
	 */
	private boolean hasRefreshFollow = false;

	public StartupActionsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StartupActionsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public StartupActionsView(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.startup_detail_actions, this);
		panelInvest = findViewById(R.id.panelInvest);
		panelTalk = findViewById(R.id.panelTalk);
		lbTalkTitle = (TextView)findViewById(R.id.lbTalkTitle);
		panelFollow = findViewById(R.id.panelFollow);
		panelFollowing = findViewById(R.id.panelFollowing);

		panelInvest.setOnClickListener(onClickInvest);
		panelTalk.setOnClickListener(onClickTalk);
		panelFollow.setOnClickListener(onClickBtnFollow);
		panelFollowing.setOnClickListener(onClickBtnFollowing);
	}

	private OnClickListener onClickInvest = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (AccountService.getInstance().checkHasBindPhone(getContext())) {
				int myLevel = AccountService.getInstance().getMyLevel();

				// The gates are checked in order. For example, with myLevel 1 and pfund 2, the
				// audit dialog opens with 2 and "viewRaising". With myLevel 2, pfund 2 and
				// raising.level 3, it opens with 3 and "invest". Only when both levels pass is the
				// fund record requested.
				if (startup != null && myLevel < startup.pfund)
					DialogConfirm.showStartInvestorAudit(getContext(), startup.pfund, "viewRaising");
				else if (startup.raising != null && myLevel < startup.raising.level)
					DialogConfirm.showStartInvestorAudit(getContext(), startup.raising.level, "invest");
				else if (startup != null && startup.raising != null) {
					// 进入融资界面

					ReqGetFundRecord req = new ReqGetFundRecord();
					req.startupId = startup.id;
					req.raisingId = startup.raising.raisingId;

					NetworkManager.startQuery(req, new ProgressBarResponseHandler(getContext(), "请稍等...", "请稍等...", 0L) {

						@Override
						public boolean onSuccessJson(JsonElement inputJsonElem) {
							FundRecord allRecord = GSONUtil.getGsonInstence().fromJson(inputJsonElem, FundRecord.class);
							InvestRecordActivity.showInvestRecord(getContext(), startup, allRecord);
							return false;
						}

						@Override
						public boolean onFailure(int errorNo, String strMsg) {
							// Error 20002 closes the progress dialog and opens the invest screen
							// with a null record; any other error code goes to the base handler.
							if (errorNo == 20002) {
								closeProgressDialog();
								InvestActivity.startInvest(getContext(), startup, null);
							} else {
								return super.onFailure(errorNo, strMsg);
							}

							return false;
						}
					});

				} else {
					// Reached when raising is null, so neither screen can be opened.
					Log.e("StartupActiionsView", "不能启动融资，项目融资信息未空");
				}
			}
		}
	};

	private OnClickListener onClickTalk = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Uses the same friendship check as setStartup; when it passes, chat opens with the
			// first operator id, otherwise the TalkSendView popup is anchored to the talk panel.
			if (ContactService.getInstance().isFriendsStartup(getContext(), startup.operatorIds)) {
				Intent intent;
				intent = new Intent(getContext(), ChatActivity.class);
				intent.putExtra("contactId", startup.operatorIds.get(0));
				getContext().startActivity(intent);
			} else {
				TalkSendView.startTalk(getContext(), startup, panelTalk, null);
			}
		}
	};

	private OnClickListener onClickBtnFollow = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The panels switch to the following state only after the request succeeds, and a
			// failure shows the follow panel again.
			FollowService.getInstance().follow(getContext(), Const.EntityType.Startup, startup.id, startup.name, true, new UiSafeHttpJsonResponseHandler(getContext()) {

				@Override
				public boolean onSuccessJson(JsonElement inputJsonElem) {
					showFollowing();
					return false;
				}
				
				@Override
				public boolean onFailure(int errorNo, String strMsg) {
					showFollow();
					return super.onFailure(errorNo, strMsg);
				}
			});
			
			// The stats event is sent as soon as the request is started, whatever its outcome.
			Properties properties = new Properties();
			properties.put("startup_info", StatUtils.buildStartupInfo(startup));
			properties.put("from", "startup_detail");
			StatService.trackCustomKVEvent(getContext(), "follow_startup", properties);
		}
	};

	private OnClickListener onClickBtnFollowing = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Mirrors the follow handler: success shows the follow panel, failure restores the
			// following panel, and no stats event is sent.
			FollowService.getInstance().deleteFollow(getContext(), Const.EntityType.Startup, startup.id, true, new UiSafeHttpJsonResponseHandler(getContext()) {

				@Override
				public boolean onSuccessJson(JsonElement inputJsonElem) {
					showFollow();
					return false;
				}
				
				@Override
				public boolean onFailure(int errorNo, String strMsg) {
					showFollowing();
					return super.onFailure(errorNo, strMsg);
				}
			});
		}
	};

	@Override
	public int getViewType() {
		return TYPE_ITEM_DETAIL;
	}

	@Override
	public void setStartup(Startup startup) {
		this.startup = startup;
		AccountService as = AccountService.getInstance();
		boolean myStartup = as.isMyStartup(startup.id);
		// Invest is offered only for a startup the user does not own whose fund state is Funding.
		if (!myStartup && startup.fundState == Const.FundState.Funding)
			panelInvest.setVisibility(View.VISIBLE);
		else
			panelInvest.setVisibility(View.GONE);

		if (!myStartup) {
			if (ContactService.getInstance().isFriendsStartup(getContext(), startup.operatorIds))
				lbTalkTitle.setText("聊天");
			else
				lbTalkTitle.setText("约谈");
			
			panelTalk.setVisibility(View.VISIBLE);
		} else {
			panelTalk.setVisibility(View.GONE);
		}
		
		refreshFollow();
	}
	
	private void refreshFollow() {
		if (!hasRefreshFollow) {
			hasRefreshFollow = true;
			ReqGetRelationships req = new ReqGetRelationships();
			req.userId = AccountService.getInstance().userId;
			req.entityType = Const.EntityType.Startup;
			req.entityIds = new ArrayList<Long>();
			req.entityIds.add(startup.id);
			
			// The cache key joins the request URL, entity type, user id and startup id. The
			// isCache flag is ignored, so cached and fresh replies set the panels in the same way.
			NetworkManager.startQuery(req, new CacheJsonResponseHandler(getContext(), req.getUrl() + req.entityType + req.userId + startup.id) {
				
				@Override
				public boolean onSuccessJson(JsonElement inputJsonElem, boolean isCache) {
					// A non-empty "data" array means the user already follows this startup.
					JsonArray relations = inputJsonElem.getAsJsonObject().getAsJsonArray("data");
					if (!relations.isJsonNull() && relations.size() > 0)
						showFollowing();
					else
						showFollow();
					
					return false;
				}
			});
		}
	}
	
	private void showFollow() {
		panelFollow.setVisibility(View.VISIBLE);
		panelFollowing.setVisibility(View.GONE);
	}
	
	private void showFollowing() {
		panelFollow.setVisibility(View.GONE);
		panelFollowing.setVisibility(View.VISIBLE);
	}

}
