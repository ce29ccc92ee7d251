/*
 * Binds one list row to either an ongoing startup or a completed funding round. setView must run
 * first, because it caches every child view and installs a click handler that reads whichever item
 * was bound last. showStartup and showSucceed then write into the same cached views, and each sets
 * the visibility of the panels it uses. The cover URL last loaded is shared by both methods, so a
 * cover that has not changed is not requested again.
 */
package com.solnovio.ttt.view.startup;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.login.LoginFragment;
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.StartupSucceed;
import com.solnovio.ttt.model.StartupSucceedEvent;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.MediaUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class StartupViewHolder {

	private ImageView imgCover;

	private ImageView imgLogo;

	private TextView lbName;

	private TextView lbFundStage;

	private TextView lbStartupStage;

	private TextView lbLocation;

	private View spTitle1;

	private View spTitle2;

	private View panelFund;

	private TextView lbAmount, lbAmountDesc, lbMinAmount, lbMinAmountDesc,
			lbExpireAt, lbExpireAtDesc;

	private View panelPfundError;

	private TextView lbPfundError;

	private View panelProgress;

	private ProgressBar pgsRaised;

	private View panelTimeline1, panelTimeline2, panelTimeline3, panelTimeline;

	private TextView lbTimelineTime1, lbTimelineTime2, lbTimelineTime3,
			lbTimelineEvent1, lbTimelineEvent2, lbTimelineEvent3;

	/**
	 * Each holds the item from the last call of its show method; the click handler uses startup
	 * when it is non-null, else the startup inside startupSucceed.
	 */
	private Startup startup;
	private StartupSucceed startupSucceed;

	/**
	 * Call this once with the inflated row before either show method, since both write to the
	 * views cached here.
	 */
	public void setView(View convertView) {

		imgCover = (ImageView) convertView.findViewById(R.id.imgCover);
		imgLogo = (ImageView) convertView.findViewById(R.id.imgLogo);
		lbName = (TextView) convertView.findViewById(R.id.lbName);
		lbFundStage = (TextView) convertView.findViewById(R.id.lbFundStage);
		lbStartupStage = (TextView) convertView
				.findViewById(R.id.lbStartupStage);
		lbLocation = (TextView) convertView.findViewById(R.id.lbLocation);

		spTitle1 = convertView.findViewById(R.id.spTitle1);
		spTitle2 = convertView.findViewById(R.id.spTitle2);

		panelFund = convertView.findViewById(R.id.panelFund);

		lbAmount = (TextView) convertView.findViewById(R.id.lbAmount);
		lbAmountDesc = (TextView) convertView.findViewById(R.id.lbAmountDesc);
		lbMinAmount = (TextView) convertView.findViewById(R.id.lbMinAmount);
		lbMinAmountDesc = (TextView) convertView
				.findViewById(R.id.lbMinAmountDesc);
		lbExpireAt = (TextView) convertView.findViewById(R.id.lbExpireAt);
		lbExpireAtDesc = (TextView) convertView
				.findViewById(R.id.lbExpireAtDesc);

		panelPfundError = convertView.findViewById(R.id.panelPfundError);
		lbPfundError = (TextView) convertView.findViewById(R.id.lbPfundError);

		panelProgress = convertView.findViewById(R.id.panelProgress);
		pgsRaised = (ProgressBar) convertView.findViewById(R.id.pgsRaised);

		panelTimeline1 = convertView.findViewById(R.id.panelTimeLine1);
		panelTimeline2 = convertView.findViewById(R.id.panelTimeLine2);
		panelTimeline3 = convertView.findViewById(R.id.panelTimeLine3);
		panelTimeline = convertView.findViewById(R.id.panelTimeline);

		lbTimelineTime1 = (TextView) convertView
				.findViewById(R.id.lbTimelineTime1);
		lbTimelineTime2 = (TextView) convertView
				.findViewById(R.id.lbTimelineTime2);
		lbTimelineTime3 = (TextView) convertView
				.findViewById(R.id.lbTimelineTime3);
		lbTimelineEvent1 = (TextView) convertView
				.findViewById(R.id.lbTimelineEvent1);
		lbTimelineEvent2 = (TextView) convertView
				.findViewById(R.id.lbTimelineEvent2);
		lbTimelineEvent3 = (TextView) convertView
				.findViewById(R.id.lbTimelineEvent3);

		// The handler reads the fields at click time, so it opens whatever item the row shows at
		// that moment. Users who are not authenticated are sent to login instead, and with neither
		// item bound nothing happens.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AccountService.getInstance().isAuthed()) {
					LoginFragment.startLogin(convertView.getContext());
				} else {
					Startup st = null;
					if (startup != null) {
						st = startup;
					} else if (startupSucceed != null) {
						st = startupSucceed.startup;
					}
					if (st != null) {
						Intent intent = new Intent(convertView.getContext(),
								StartupDetailActivity.class);
						// The detail screen receives the Startup serialized to a JSON string under
						// the key startup.
						intent.putExtra("startup", GSONUtil.getGsonInstence()
								.toJson(st));
						convertView.getContext().startActivity(intent);
					}
				}

			}

		});
	}

	/**
	 * URL of the cover last passed to the image loader, shared by both show methods; null forces
	 * the next bind to load its cover.
	 */
	private String mCoverUrl = null;

	public void showStartup(Startup item) {
		startup = item;
		{
			String oldCoverUrl = item.getCoverUrl();
			// Skips the reload when the row is rebound to the same cover URL. When the new URL is
			// null and the old one is not, mCoverUrl becomes null and the loader is still called.
			if (mCoverUrl == null || !mCoverUrl.equals(oldCoverUrl)) {
				mCoverUrl = oldCoverUrl;
				ImageLoader.getInstance().displayImage(
						MediaUtils.picm(item.getCoverUrl()), imgCover,
						ImageLoaderUtils.getCoverOptions());
			}
		}
		ImageLoader.getInstance().displayImage(MediaUtils.logos(item.logo),
				imgLogo, ImageLoaderUtils.getStartupLogoCircleBorderOptions());
		lbName.setText(item.name);
		lbFundStage.setText(item.fundStage != null ? item.fundStage.desc : "");
		// spTitle1 shows only when the fund stage and at least one of stage or location are
		// present; spTitle2 shows only when both stage and location are.
		if (item.fundStage != null && (item.stage != null || item.residence != null)) {
			spTitle1.setVisibility(View.VISIBLE);
		} else {
			spTitle1.setVisibility(View.GONE);
		}
		if (item.stage != null && item.residence != null) {
			spTitle2.setVisibility(View.VISIBLE);
		} else {
			spTitle2.setVisibility(View.GONE);
		}
		lbStartupStage.setText(item.stage != null ? item.stage.desc : "");
		lbLocation.setText(item.residence != null ? item.residence.name : "");

		panelTimeline.setVisibility(View.GONE);
		AccountService accountService = AccountService.getInstance();
		if (item.raising == null) {

			// A missing account counts as level 0, so any pfund above 0 hides the fund details.
			int meLevel = ((accountService.me == null) ? 0
					: accountService.me.level);
			if (meLevel < item.pfund) {
				// 融资详情不可见
				panelFund.setVisibility(View.GONE);
				// 显示提示文本
				panelPfundError.setVisibility(View.VISIBLE);
				// pfund 2 selects the stricter label; any other pfund above the user's level gets
				// the general one.
				if (item.pfund == 2) {
					// 严格可见
					lbPfundError.setText("机构资投可见");
				} else {
					// 普通可见
					lbPfundError.setText("投资人可见");
				}
			} else {
				panelFund.setVisibility(View.GONE);
				panelPfundError.setVisibility(View.GONE);
			}

		} else {
			panelPfundError.setVisibility(View.GONE);
			panelFund.setVisibility(View.VISIBLE);

			// The float cast avoids integer truncation: raised 30000 of amount 120000 gives 0.25,
			// stored as 25.
			int percent = (int) ((float) item.raising.raised / item.raising.amount * 100);
			pgsRaised.setProgress(percent);

			// Amounts are shown in units of ten thousand with at most one decimal: amount 120000
			// shows 12, and the minimum 120000 × 0.025 / 10000 shows 0.3.
			lbAmount.setText(new DecimalFormat("#.#万")
					.format(item.raising.amount / 10000f));
			lbMinAmount.setText(new DecimalFormat("#.#万")
					.format(item.raising.amount * 0.025 / 10000));
			int leftDays;
			// 86400000 ms = one day
			leftDays = (int) ((item.raising.expireAt - System.currentTimeMillis())
					/ 86400000L);
			leftDays++;
			if (leftDays <= 0) {
				lbExpireAt.setText("融资成功");
			} else {
				lbExpireAt.setText(String.valueOf(leftDays) + "天");
			}
		}
	}

	public void showSucceed(StartupSucceed item){
		startupSucceed = item;
		{
			String oldCoverUrl = item.cover;
			if (mCoverUrl == null || !mCoverUrl.equals(oldCoverUrl)) {
				mCoverUrl = oldCoverUrl;
				ImageLoader.getInstance().displayImage(
						MediaUtils.picm(item.cover), imgCover,
						ImageLoaderUtils.getCoverOptions());
			}
		}
		ImageLoader.getInstance().displayImage(MediaUtils.logos(item.startup.logo),
				imgLogo, ImageLoaderUtils.getStartupLogoCircleBorderOptions());
		lbName.setText(item.startup.name);
		lbFundStage.setText(item.fundStage != null ? item.fundStage.desc : "");
		lbStartupStage.setText(item.startupStage != null ? item.startupStage.desc : "");
		lbLocation.setText(item.startup.residence != null ? item.startup.residence.name : "");
		if (item.fundStage != null && (item.startupStage != null || item.startup.residence != null)) {
			spTitle1.setVisibility(View.VISIBLE);
		} else {
			spTitle1.setVisibility(View.GONE);
		}
		if (item.startupStage != null && item.startup.residence != null) {
			spTitle2.setVisibility(View.VISIBLE);
		} else {
			spTitle2.setVisibility(View.GONE);
		}
		
		// panelFund is not touched here, so it keeps the visibility set by the row's previous
		// bind.
		panelPfundError.setVisibility(View.GONE);
		panelProgress.setVisibility(View.GONE);
		panelTimeline.setVisibility(View.VISIBLE);
		
		// Up to three events fill the fixed rows in list order. Rows past the list size are
		// hidden, and events after the third are not shown.
		List<StartupSucceedEvent> events = item.events;
		if(events.size() >= 1){
			panelTimeline1.setVisibility(View.VISIBLE);
			// Event time is read as epoch milliseconds and printed as month and day in the default
			// time zone.
			lbTimelineTime1.setText(new SimpleDateFormat("MM月dd日").format(new Date(events.get(0).time)));
			lbTimelineEvent1.setText(events.get(0).event);
		}else{
			panelTimeline1.setVisibility(View.GONE);
		}
		if(events.size() >= 2){
			panelTimeline2.setVisibility(View.VISIBLE);
			lbTimelineTime2.setText(new SimpleDateFormat("MM月dd日").format(new Date(events.get(1).time)));
			lbTimelineEvent2.setText(events.get(1).event);
		}else{
			panelTimeline2.setVisibility(View.GONE);
		}
		if(events.size() >= 3){
			panelTimeline3.setVisibility(View.VISIBLE);
			lbTimelineTime3.setText(new SimpleDateFormat("MM月dd日").format(new Date(events.get(2).time)));
			lbTimelineEvent3.setText(events.get(2).event);
		}else{
			panelTimeline3.setVisibility(View.GONE);
		}
		
		// The three fund labels are reused for final amount, completion ratio and duration, with
		// their descriptions rewritten to match.
		lbAmount.setText(new DecimalFormat("#.#万")
		.format(item.amount/ 10000f));
		lbAmountDesc.setText("最终融资");
		// The percent pattern multiplies by 100: raised 90000 of amount 100000 gives 0.9, shown as
		// 90%.
		lbMinAmount.setText(new DecimalFormat("#.#%")
				.format((float)item.raised / item.amount));
		lbMinAmountDesc.setText("最终完成");
		// days is printed as stored, with the day suffix appended.
		lbExpireAt.setText(item.days + "天");
		lbExpireAtDesc.setText("历时");
		
	}
}
