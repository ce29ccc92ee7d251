/*
 * A custom FrameLayout that inflates the startup_detail_intro layout and, through setStartup,
 * fills a startup's summary, intro text, photo cover, video cover and BP panels, showing or hiding
 * each one according to which fields and media the startup carries. Click listeners attached once
 * in init read the startup stored by the latest setStartup call. The images panel opens a photo
 * pager, the BP panel opens a list of plan images, and the video panel opens a player. The limited
 * BP panel opens either an apply view or an audit dialog, depending on the startup's pbp value.
 */
package com.solnovio.ttt.view.startup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.common.ImageListViewActivity;
import com.solnovio.ttt.controller.common.ImageViewPagerActivity;
import com.solnovio.ttt.controller.common.VideoPlayActivity;
import com.solnovio.ttt.controller.incubator.ExpandableTextView;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Media;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.ViewUtils;
import com.solnovio.ttt.view.dialog.DialogConfirm;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StartupIntro extends FrameLayout implements IStartupDetailItem {

	private ExpandableTextView lbIntro;
	private TextView lbSummary;

	private View panelIntro;

	private View panelImages;
	private TextView lbImageCount;
	private ImageView imgImagesCover;

	private View panelVideo;
	private ImageView imgVideo;

	private View panelBP;
	private ImageView imgBP;
	
	//需要等级提升才能查看的显示的panel
	private View panelBPLimited;

	/**
	 * Stays null until setStartup runs, and is replaced on each later call.
	 */
	private Startup startup;
	/**
	 * Shared by all three image loads in setStartup. The same placeholder is used while loading,
	 * for an empty URI and on failure, and the 4dp corner radius is converted to pixels once when
	 * the view is built.
	 */
	DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.img_nopic)
			.showImageForEmptyUri(R.drawable.img_nopic)
			.showImageOnFail(R.drawable.img_nopic)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.displayer(new RoundedBitmapDisplayer(ViewUtils.dp2px(4)))
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

	public StartupIntro(Context context) {
		super(context);
		init();
	}

	public StartupIntro(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StartupIntro(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Called by each constructor. Inflating with this as the root attaches the layout's children
	 * to this view, which is why the findViewById calls below can find them.
	 */
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.startup_detail_intro,
				this);

		lbIntro = (ExpandableTextView) findViewById(R.id.lbIntro);
		lbSummary = (TextView) findViewById(R.id.lbSummary);
		panelIntro = findViewById(R.id.panelIntro);
		panelImages = findViewById(R.id.panelImages);
		lbImageCount = (TextView) this.findViewById(R.id.lbImagesCount);
		panelVideo = findViewById(R.id.panelVideo);
		panelBP = findViewById(R.id.panelBP);
		
		panelBPLimited = findViewById(R.id.panelBPLimited);

		imgImagesCover = (ImageView) findViewById(R.id.imgImagesCover);
		imgVideo = (ImageView) findViewById(R.id.imgVideo);
		imgBP = (ImageView) findViewById(R.id.imgBP);

		panelImages.setOnClickListener(onClickPanelImages);
		panelVideo.setOnClickListener(onClickPanelVideo);
		panelBP.setOnClickListener(onClickPanelBP);
		panelBPLimited.setOnClickListener(onClickPanelBPLimited);
	}

	@Override
	public int getViewType() {
		return TYPE_ITEM_DETAIL;
	}

	@Override
	public void setStartup(Startup startup) {
		this.startup = startup;

		if (!TextUtils.isEmpty(startup.concept)) {
			lbSummary.setVisibility(View.VISIBLE);
			lbSummary.setText(startup.concept);
		} else {
			lbSummary.setVisibility(View.GONE);
		}
		

		// A null product is treated as empty, and trimming hides the panel for whitespace-only
		// text.
		String intro = (startup.product == null ? "" : startup.product.trim());
		if (TextUtils.isEmpty(intro)) {
			panelIntro.setVisibility(View.GONE);
		} else {
			panelIntro.setVisibility(View.VISIBLE);
			// A new state array is passed on each call, so no collapse state from an earlier call
			// is carried through it.
			SparseBooleanArray mCollapsedStatus = new SparseBooleanArray();
			lbIntro.setText(intro, mCollapsedStatus, 0);
		}

		// images panel
		if (startup.productMedia != null && startup.productMedia.size() > 0) {
			// Only Photo entries are counted, but the panel shows whenever the list is non-empty.
			// For example, a list holding one video and no photos displays the panel with the
			// count "0".
			int imageCount = 0;
			for (Media m : startup.productMedia) {
				if (m.type == Const.MediaType.Photo) {
					imageCount++;
				}
			}
			panelImages.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(
					MediaUtils.picm(startup.getCoverUrl()), imgImagesCover,
					displayImageOptions);
			lbImageCount.setText(String.valueOf(imageCount));
		} else {
			panelImages.setVisibility(View.GONE);
		}

		// The block after the level lookup sets panelBP again with the same outcome: visible only
		// when planMedia is non-empty.
		if (startup.planMedia != null && startup.planMedia.size() > 0) {
			panelBP.setVisibility(View.VISIBLE);
		} else {
			panelBP.setVisibility(View.GONE);
		}

		// video panel
		String videoUrl = startup.getVideoUrl();
		if (TextUtils.isEmpty(videoUrl)) {
			panelVideo.setVisibility(View.GONE);
		} else {
			panelVideo.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(
					MediaUtils.picm(startup.getVideoCoverUrl()), imgVideo,
					displayImageOptions);
		}
		
		// Compared with startup.pbp below to choose between the limited panel and no BP panel at
		// all.
		final int myLevel = AccountService.getInstance().getMyLevel();
		
		// BP和创业计划都属于商业计划书的内容
		if (startup.planMedia != null && startup.planMedia.size() > 0) {
			panelBPLimited.setVisibility(View.GONE);
			panelBP.setVisibility(View.VISIBLE);
			// Only the first plan media item supplies the cover. Its URL joins the configured
			// serverUrl (defaulting to empty), the startup id, that media id, the "@!logos" suffix
			// and the current access token.
			Media planMedia = startup.planMedia.get(0);
			String bpCover = ConfigUtil.getStringConfig("serverUrl", "") + "/resources/startups/" + startup.id + "/media/" + planMedia.id + "@!logos" + "?" + "access_token=" + AccountService.getInstance().getAccessToken();
			ImageLoader.getInstance().displayImage(bpCover, imgBP, displayImageOptions);
			
		} else if(startup.pbp > myLevel){
			panelBP.setVisibility(View.GONE);
			panelBPLimited.setVisibility(View.VISIBLE);
		} else{
			panelBP.setVisibility(View.GONE);
			panelBPLimited.setVisibility(View.GONE);
		}
		
	}

	/**
	 * A pbp of exactly 9 goes to PlanApplySendView, passing panelBP along. Every other pbp value
	 * opens the investor audit dialog with that value.
	 */
	View.OnClickListener onClickPanelBPLimited = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(startup.pbp == 9){
				//有投资意向时，提交需求信息
				PlanApplySendView.startPlayApply(getContext(), startup, panelBP, null);
			}else{
				DialogConfirm.showStartInvestorAudit(getContext(), startup.pbp);
			}
		}
	};
	
	/**
	 * Builds the large picture URL for each Photo entry and passes the list as a JSON string under
	 * the "images" extra. It returns early when there is no startup, no media or no photos.
	 */
	View.OnClickListener onClickPanelImages = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (startup == null || startup.productMedia == null
					|| startup.productMedia.size() == 0) {
				return;
			}

			List<String> imageUrls = new ArrayList<String>();
			for (Media media : startup.productMedia) {
				if (media.type == Const.MediaType.Photo) {
					imageUrls.add(MediaUtils.picb(media.link));
				}
			}
			if (imageUrls.size() == 0)
				return;

			Intent intent = new Intent(getContext(),
					ImageViewPagerActivity.class);
			intent.putExtra("images",
					GSONUtil.getGsonInstence().toJson(imageUrls));
			getContext().startActivity(intent);
			((Activity) getContext()).overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
		}
	};
	
	View.OnClickListener onClickPanelBP = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (startup == null || startup.planMedia == null
					|| startup.planMedia.size() == 0) {
				return;
			}

			List<String> imageUrls = new ArrayList<String>();
			// The date is formatted as month and day, so 7 March gives "0307". Appended as _r, it
			// makes each image URL change from one day to the next, using the device's default
			// time zone.
			Date curDate = new Date(System.currentTimeMillis());
			SimpleDateFormat formatter = new SimpleDateFormat("MMdd");
			String changeDate = formatter.format(curDate);
			// Unlike the cover, each Photo item in planMedia gets a "@!picb" URL, and non-photo
			// items are skipped.
			for (Media media : startup.planMedia) {
				if (media.type == Const.MediaType.Photo) {
					String url = ConfigUtil.getStringConfig("serverUrl", "")
							+ "/resources/startups/" + startup.id + "/media/"
							+ media.id + "@!picb" + "?" + "access_token="
							+ AccountService.getInstance().getAccessToken()
							+ "&_r=" + changeDate;
					imageUrls.add(url);
				}
			}
			if (imageUrls.size() == 0)
				return;

			// A list activity is used here, whereas the product photos open in a pager activity.
			Intent intent = new Intent(getContext(),
					ImageListViewActivity.class);
			intent.putExtra("images",
					GSONUtil.getGsonInstence().toJson(imageUrls));
			getContext().startActivity(intent);
			((Activity)getContext()).overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
		}
	};
	
	private FrameLayout frameLayout = null;

	View.OnClickListener onClickPanelVideo = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Reads the video URL again at click time rather than keeping the one checked in
			// setStartup. An empty URL is logged and ignored.
			String videoUrl = startup.getVideoUrl();
			if(videoUrl == null || videoUrl.length() == 0){
				Log.e("StartupIntro", "can not play video ,the video url is empty");
				return;
			}
			
			Intent intent = new Intent(getContext(), VideoPlayActivity.class);
			intent.putExtra("url", videoUrl);
			getContext().startActivity(intent);
			((Activity)getContext()).overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
			
		}
	};
	
}
