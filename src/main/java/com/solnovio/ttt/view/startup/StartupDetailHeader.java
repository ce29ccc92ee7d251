/*
 * Renders the top of a startup's detail page: logo, name, a one-line description, and view, talk
 * and follower counts. init inflates the layout and attaches click listeners that open the logo
 * image, followers, talks and viewers screens. The listeners read the startup field that
 * setStartup stores. setStartup reloads the logo only when it changes and rebuilds the description
 * and counts on every call.
 */
package com.solnovio.ttt.view.startup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.common.SingleImageShowActivity;
import com.solnovio.ttt.controller.me.MyFollowersActivity;
import com.solnovio.ttt.controller.startup.StartupTalksActivity;
import com.solnovio.ttt.controller.startup.StartupViewersActivity;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.StartupStatistic;
import com.solnovio.ttt.model.Tag;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.TagsUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class StartupDetailHeader extends FrameLayout implements IStartupDetailItem {

	private View panelViews;
	private View panelTalks;
	private View panelFollowers;

	private ImageView imgLogo;
	private TextView lbName;
	private TextView lbDesc;

	private TextView lbViewsCount;
	private TextView lbTalksCount;
	private TextView lbFollowersCount;

	/**
	 * Holds the logo last sent to the image loader, so repeated setStartup calls with the same
	 * logo skip reloading it.
	 */
	private String mLogo = null;
	private Startup startup;

	public StartupDetailHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StartupDetailHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public StartupDetailHeader(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.startup_detail_header, this);
		imgLogo = (ImageView)findViewById(R.id.imgLogo);
		lbName = (TextView)findViewById(R.id.lbName);
		lbDesc = (TextView)findViewById(R.id.lbDesc);
		
		panelViews = findViewById(R.id.panelViews);
		panelTalks = findViewById(R.id.panelTalks);
		panelFollowers = findViewById(R.id.panelFollowers);
		lbViewsCount = (TextView)findViewById(R.id.lbViewsCount);
		lbTalksCount = (TextView)findViewById(R.id.lbTalksCount);
		lbFollowersCount = (TextView)findViewById(R.id.lbFollowersCount);
		
		imgLogo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tapped logo opens through MediaUtils.picb, while the header itself loads it
				// through MediaUtils.logos.
				SingleImageShowActivity.showImage(getContext(), MediaUtils.picb(startup.logo));
			}
		});
		panelFollowers.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyFollowersActivity.showFollowers(getContext(), Const.EntityType.Startup, startup.id);
			}
		});
		panelTalks.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StartupTalksActivity.showStartupTalks(getContext(), startup);
			}
		});
		panelViews.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StartupViewersActivity.showStartupViews(getContext(), startup);
			}
		});
	}

	@Override
	public int getViewType() {
		return TYPE_ITEM_DETAIL;
	}

	@Override
	public void setStartup(Startup startup) {
		this.startup = startup;
		if (mLogo == null || !mLogo.equals(startup.logo)) {
			mLogo = startup.logo;
			ImageLoader.getInstance().displayImage(MediaUtils.logos(startup.logo), imgLogo, ImageLoaderUtils.getStartupLogoCircleBorderOptions());
		}

		lbName.setText(startup.name);
		// Each present part is appended followed by a space. For example, residence "A", fund
		// stage "B", no stage and market tags "X" and "Y" give "A B X Y " with a trailing space.
		String desc = "";
		if (startup.residence != null)
			desc += startup.residence.name + " ";
		if (startup.fundStage != null) {
			desc += startup.fundStage.desc + " ";
		}
		if (startup.stage != null) {
			desc += startup.stage.desc + " ";
		}

		// Only tags of type Market are added to the description.
		List<Tag> marketTags = TagsUtils.filterTagBytType(startup.tags, Const.TagType.Market);
		if (marketTags != null && marketTags.size() > 0)
			for (Tag tag : marketTags)
				desc += tag.name + " ";

		lbDesc.setText(desc);

		// A missing statistic object or a null field shows as 0.
		StartupStatistic sta = startup.statistic;
		lbViewsCount.setText(String.valueOf(sta == null || sta.view == null ? 0 : sta.view));
		lbTalksCount.setText(String.valueOf(sta == null || sta.intro == null ? 0 : sta.intro));
		lbFollowersCount.setText(String.valueOf(sta == null || sta.follower == null ? 0 : sta.follower));
	}

}
