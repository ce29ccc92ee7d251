/*
 * Shows the signed-in user's profile tab: photo, name, a tag line, intro, investor verification
 * status, preference status and three counters, plus panels that each open another screen or
 * action. onCreateView inflates the layout, binds the views and click listeners, and requests the
 * user record from AccountService. Each successful response, and each onResume while a user is
 * loaded, refills the views through showMyInfo. Two marker dots are driven by boolean config keys
 * that are removed when their panel is tapped. The settings dot follows whether UpdateService
 * holds update info.
 */
package com.solnovio.ttt.fragment.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.common.WebViewActivity;
import com.solnovio.ttt.controller.incubator.MyAppliedIncubator;
import com.solnovio.ttt.controller.me.FeedbackActivity;
import com.solnovio.ttt.controller.me.MyFollowersActivity;
import com.solnovio.ttt.controller.me.MyFollowingActivity;
import com.solnovio.ttt.controller.me.MyFollowingsActiviy;
import com.solnovio.ttt.controller.me.MyInfoActivity;
import com.solnovio.ttt.controller.me.MySettingActivity;
import com.solnovio.ttt.controller.me.MyTalksActivity;
import com.solnovio.ttt.controller.me.prefer.MyPreferActivity;
import com.solnovio.ttt.controller.relation.MyRelationshipActivity;
import com.solnovio.ttt.model.Prefer;
import com.solnovio.ttt.model.Role;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.PreferService;
import com.solnovio.ttt.service.UpdateService;
import com.solnovio.ttt.utils.CircleBitmapDisplayer;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.dialog.DialogShare;
import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class TabMeFragment extends Fragment{

	
	private static final String TAG = "TabMeFragment";
	
	/**
	 * Singleton whose me field is the user record that showMyInfo reads. It is fetched in
	 * onCreate, so it is set before onCreateView and onResume use it.
	 */
	private AccountService accountService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		accountService = AccountService.getInstance();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// showMyInfo dereferences me without a check, so it is only called here once a user is
		// loaded.
		if(accountService.me != null){
			showMyInfo();
		}
		// INVISIBLE rather than GONE keeps the dot's space in the layout. This runs after
		// onCreateView, which has assigned the flag view.
		if(UpdateService.getInstance().getUpdaeInfo() != null){
			vTabMeItemSettingNewFlag.setVisibility(View.VISIBLE);
		}else{
			vTabMeItemSettingNewFlag.setVisibility(View.INVISIBLE);
		}
	}

	private View contentView;
	private View mContentView;
	private ImageView imgPhoto;
	private ImageView imgPhotoBg;
	private TextView lbName;
	private TextView lbTags;
	private TextView lbDesc;
	private TextView lbTalksCount;
	private TextView lbFollowingsCount;
	private TextView lbFollowersCount;
	
	
	private View panelPhotoAndName;
	private View panelTalksCount;
	private View panelFollowingsCount;
	private View panelFollowersCount;
	
	private View vTabMeItemPreferNewFlag;
	private View vTabMeItemRelationNewFlag;
	private View vTabMeItemSettingNewFlag;
	
	private View panelMyFollowing;
	private View panelMyInvestorApply;
	private TextView lbMyInvestorApplyDesc;
	private View panelMyPrefer;
	private TextView lbMyPreferDesc;
	
	private View panelRelationship;
	private View panelMyAppliedIncubator;
	private View panelHelp;
	private View panelShare;
	private View panelFeedback;
	private View panelSetting;
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		
		// Refreshes only when the stored last-fetch time is more than 300000 ms (5 minutes) old.
		// With no stored value, the default 0 makes the difference the whole current time, so the
		// first run fetches. Example: a stored time 200000 ms ago skips this call. The stored time
		// is not written here.
		if(System.currentTimeMillis() - ConfigUtil.getLongConfig("getMeInfoLastTime", 0l) > 1000 * 60 * 5){
			accountService.loadMyInfoFormServer(getActivity(),new UiSafeHttpJsonResponseHandler(getActivity()){

				@Override
				public boolean onSuccessJson(JsonElement response) {
					showMyInfo();
					return false;
				}
			});
		}
		
		// When contentView is set, it is detached from any previous parent so the same view can be
		// returned and attached again. Otherwise a new layout is built and bound.
		if(contentView != null){
			ViewGroup parent = (ViewGroup) contentView.getParent();
			if (parent != null) {
				parent.removeView(contentView);
			}
		}else{
			// Inflated with a null root, so layout parameters from the layout's root element are
			// not applied here; the container attaches the returned view.
			mContentView = inflater.inflate(R.layout.tab_me_fragment,null);
			
			imgPhoto = (ImageView) mContentView.findViewById(R.id.imgPhoto);
			imgPhotoBg = (ImageView) mContentView.findViewById(R.id.imgPhotoBg);
			panelPhotoAndName = mContentView.findViewById(R.id.panelPhotoAndName);
			lbName = (TextView) mContentView.findViewById(R.id.lbName);
			lbTags = (TextView) mContentView.findViewById(R.id.lbTags);
			lbDesc = (TextView) mContentView.findViewById(R.id.lbDesc);
			lbTalksCount = (TextView) mContentView.findViewById(R.id.lbTalksCount);
			lbFollowingsCount = (TextView) mContentView.findViewById(R.id.lbFollowingsCount);
			lbFollowersCount = (TextView) mContentView.findViewById(R.id.lbFollowersCount);
			
			panelTalksCount = mContentView.findViewById(R.id.panelTalksCount);
			panelFollowingsCount = mContentView.findViewById(R.id.panelFollowingsCount);
			panelFollowersCount = mContentView.findViewById(R.id.panelFollowersCount);
			
			vTabMeItemPreferNewFlag = mContentView.findViewById(R.id.vTabMeItemPreferNewFlag);
			vTabMeItemRelationNewFlag = mContentView.findViewById(R.id.vTabMeItemRelationNewFlag);
			vTabMeItemSettingNewFlag = mContentView.findViewById(R.id.vTabMeItemSettingNewFlag);
			
			
			panelMyFollowing = mContentView.findViewById(R.id.panelMyFollowing);
			panelMyInvestorApply = mContentView.findViewById(R.id.panelMyInvestorApply);
			lbMyInvestorApplyDesc = (TextView) mContentView.findViewById(R.id.lbMyInvestorApplyDesc); 
			panelMyPrefer = mContentView.findViewById(R.id.panelMyPrefer);
			lbMyPreferDesc = (TextView) mContentView.findViewById(R.id.lbMyPreferDesc);
			panelRelationship = mContentView.findViewById(R.id.panelRelationship); 
			panelMyAppliedIncubator = mContentView.findViewById(R.id.panelMyAppliedIncubator);
			panelHelp = mContentView.findViewById(R.id.panelHelp);
			panelShare = mContentView.findViewById(R.id.panelShare);
			panelFeedback = mContentView.findViewById(R.id.panelFeedback);
			panelSetting = mContentView.findViewById(R.id.panelSetting);
			
			// The listener fields are instance initializers, so they are already assigned when
			// this runs.
			panelPhotoAndName.setOnClickListener(onClickBtnMyDetailInfo);
			panelMyFollowing.setOnClickListener(onClickPanelMyFollowing);
			panelMyInvestorApply.setOnClickListener(onClickPanelMyInvestorApply);
			panelMyPrefer.setOnClickListener(onClickPanelMyPrefer);
			panelRelationship.setOnClickListener(onClickPanelRelationship);
			panelMyAppliedIncubator.setOnClickListener(onClickPanelMyAppliedIncubator);
			panelHelp.setOnClickListener(onClickPanelHelp);
			panelShare.setOnClickListener(onClickPanelShare);
			panelFeedback.setOnClickListener(onClickPanelFeedback);
			panelSetting.setOnClickListener(onClickPanelSetting);
			
			panelTalksCount.setOnClickListener(onClickPanelTalksCount);
			panelFollowingsCount.setOnClickListener(onClickPanelFollowingsCount);
			panelFollowersCount.setOnClickListener(onClickPanelFollowersCount);
			
			
			// Each dot shows only while its config key is true. The panel click handlers remove
			// the key, so later inflations read the default false and hide the dot.
			if(ConfigUtil.getBooleanConfig("new_vTabMeItemPreferNewFlag", false)){
				vTabMeItemPreferNewFlag.setVisibility(View.VISIBLE);
			}else{
				vTabMeItemPreferNewFlag.setVisibility(View.GONE);
			}
			if(ConfigUtil.getBooleanConfig("new_vTabMeItemRelationNewFlag", false)){
				vTabMeItemRelationNewFlag.setVisibility(View.VISIBLE);
			}else{
				vTabMeItemRelationNewFlag.setVisibility(View.GONE);
			}
			
			// Fetches without the five-minute check above; when that check also passed, two
			// requests are made.
			loadMyInfo();
			return mContentView;
		}
		return contentView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	
	/**
	 * Requests the user record and refills the views through showMyInfo once a response succeeds.
	 */
	private void loadMyInfo() {
		accountService.loadMyInfoFormServer(getActivity(),new UiSafeHttpJsonResponseHandler(getActivity()) {
			@Override
			public boolean onSuccessJson(JsonElement response) {
				showMyInfo();
				return false;
			}
		});
	}
	
	/**
	 * Options for the round avatar: a loading placeholder, a default head for empty or failed
	 * URIs, memory and disk caching, and a circular displayer given 2 dp converted to pixels.
	 * Built once per fragment instance, at construction.
	 */
	DisplayImageOptions displayPhotoOptions = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.icon_default_head_loading)
	.showImageForEmptyUri(R.drawable.icon_default_head)
	.showImageOnFail(R.drawable.icon_default_head)
	.cacheInMemory(true)
	.cacheOnDisk(true)
	.displayer(new CircleBitmapDisplayer(ViewUtils.dp2px(2)))
	.build();
	
	/**
	 * Copies the current user into the views. Requires accountService.me to be non-null and the
	 * views to have been bound by onCreateView.
	 */
	private void showMyInfo() {
		final User me = accountService.me;
		// The background and the round avatar load different variants of the same photo value; the
		// background uses the shared default options.
		ImageLoader.getInstance().displayImage(MediaUtils.logom(me.photo), imgPhotoBg, ImageLoaderUtils.getDefaultOptions());
		ImageLoader.getInstance().displayImage(MediaUtils.logos(me.photo), imgPhoto, displayPhotoOptions);
		lbName.setText(me.name);
		// Tag line: startup name and role title, each followed by a space, then the residence
		// name. Example: startup A, title B, residence C gives "A B C". A null title gives "A C",
		// and no role or no startup leaves only "C".
		String tags = "";
		Role curRole = me.getCurrentRole();
		if (curRole!=null && curRole.startup != null){
			tags += curRole.startup.name + " ";
			tags += curRole.title == null ? "" : curRole.title + " ";
		}
		if(me.residence != null){
			tags += me.residence.name;
		}
		lbTags.setText(tags);
		lbDesc.setText(me.intro);
		// Any level above zero selects the verified label; zero or negative selects the other one.
		if(me.level > 0){
			lbMyInvestorApplyDesc.setText("已认证");
		}else{
			lbMyInvestorApplyDesc.setText("未认证");
		}
		// With no statistic object, the three counters keep whatever text they already had.
		if(me.statistic != null){
			// A null talk count is shown as 0.
			lbTalksCount.setText(String.valueOf(me.statistic.intro ==null?0:me.statistic.intro));
			// Null or negative counts are clamped to 0 and written back into the shared user
			// record, so later readers see the clamped value. For example, -3 becomes 0.
			if(me.statistic.following == null || me.statistic.following < 0){
				me.statistic.following = 0;
			}
			lbFollowingsCount.setText(String.valueOf(me.statistic.following));
			if(me.statistic.follower == null || me.statistic.follower < 0){
				me.statistic.follower = 0;
			}
			lbFollowersCount.setText(String.valueOf(me.statistic.follower));
		}
		// The label is filled only when a preference exists and reports itself set. Otherwise it
		// is cleared to an empty string.
		Prefer prefer = PreferService.getInstance().getPrefer(getActivity());
		if(prefer != null && prefer.hasSetMyPrefer()){
			lbMyPreferDesc.setText("已设置");
		}else{
			lbMyPreferDesc.setText("");
		}
	}
	
	
	View.OnClickListener onClickBtnMyDetailInfo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), MyInfoActivity.class);
			startActivity(intent);
		}
	};
	
	View.OnClickListener onClickPanelMyFollowing = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), MyFollowingActivity.class);
			startActivity(intent);
		}
	};	
	
	View.OnClickListener onClickPanelMyInvestorApply = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Delegates to AccountService with the current activity; no intent is built here.
			AccountService.getInstance().showMyInvestorAuditInfo(getActivity());
		}
	};
	
	View.OnClickListener onClickPanelMyPrefer = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), MyPreferActivity.class);
			startActivity(intent);
			// Clears the marker only while it is visible. Removing the config key makes future
			// inflations hide the dot too.
			if(vTabMeItemPreferNewFlag.getVisibility() == View.VISIBLE){
				ConfigUtil.removeConfig("new_vTabMeItemPreferNewFlag");
				vTabMeItemPreferNewFlag.setVisibility(View.GONE);
			}
		}
	};
	
	View.OnClickListener onClickPanelRelationship = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MyRelationshipActivity.start(getActivity());
			// Same one-time clearing as the preference panel, for the relationship dot and its
			// config key.
			if(vTabMeItemRelationNewFlag.getVisibility() == View.VISIBLE){
				ConfigUtil.removeConfig("new_vTabMeItemRelationNewFlag");
				vTabMeItemRelationNewFlag.setVisibility(View.GONE);
			}
		}
	};
	
	

	
	View.OnClickListener onClickPanelMyAppliedIncubator = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), MyAppliedIncubator.class);
			startActivity(intent);
		}
	};
	
	View.OnClickListener onClickPanelHelp = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens an in-app web view with a fixed title and fixed address.
			WebViewActivity.showWebView(getActivity(), "投融指南", "http://www.help-portal.example/app/helps");
		}
	};
	
	
	View.OnClickListener onClickPanelShare = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The share dialog is shown against the current activity.
			DialogShare.shareApp(getActivity());
		}
	};
	
	View.OnClickListener onClickPanelFeedback = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), FeedbackActivity.class);
			startActivity(intent);
		}
	};
	
	View.OnClickListener onClickPanelSetting = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), MySettingActivity.class);
			startActivity(intent);
		}
	};
	
	View.OnClickListener onClickPanelTalksCount = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), MyTalksActivity.class);
			startActivity(intent);
		}
	};
	
	View.OnClickListener onClickPanelFollowingsCount = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), MyFollowingsActiviy.class);
			startActivity(intent);
		}
	};
	
	View.OnClickListener onClickPanelFollowersCount = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), MyFollowersActivity.class);
			startActivity(intent);
		}
	};
}
