/*
 * Shows one funding record as a row: the investor's round avatar, name, intro, creation time and
 * an optional note, above a bottom separator. Every constructor runs init, which inflates the
 * layout once and caches the child views. setFundRecord then fills those views and keeps the
 * record, so the user panel's click listener can open the investor's detail screen. showAsSingle
 * only hides the separator and works before or after the record is set.
 */
package com.solnovio.ttt.view.startup;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.investor.InvestorDetailActivity;
import com.solnovio.ttt.model.FundRecord;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.utils.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StartupFundRecordView extends FrameLayout {
	
	private View panelUser;
	private ImageView imgPhoto;
	private TextView lbName;
	private TextView lbTime;
	private TextView lbDesc;
	private TextView lbNote;
	private View vBottomSeperator;
	private FundRecord fundRecord;
	private SimpleDateFormat dateFormat;
	
	/**
	 * Avatar options: a placeholder while loading, the default head for an empty URI or a failed
	 * load, caching in memory and on disk, and drawing through CircleBitmapDisplayer.
	 */
	private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.icon_default_head_loading)
		.showImageForEmptyUri(R.drawable.icon_default_head)
		.showImageOnFail(R.drawable.icon_default_head)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.displayer(new CircleBitmapDisplayer(1, Color.parseColor("#ffdddddd")))
		.build();

	public StartupFundRecordView(Context context) {
		super(context);
		init();
	}
	
	public StartupFundRecordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public StartupFundRecordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.startup_raising_record_view, this);
		panelUser = findViewById(R.id.panelUser);
		imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
		lbName = (TextView) findViewById(R.id.lbName);
		lbTime = (TextView) findViewById(R.id.lbTime);
		lbDesc = (TextView) findViewById(R.id.lbDesc);
		lbNote = (TextView) findViewById(R.id.lbNote);
		vBottomSeperator = findViewById(R.id.vBottomSeperator);
		
		// Each view has its own formatter with no year, so a createdAt on 7 March at 14:05 local
		// time prints as 03-07 14:05.
		dateFormat = new SimpleDateFormat("MM-dd HH:mm");
		
		panelUser.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicks can arrive before setFundRecord has run, or for a record without a user,
				// so both are checked before the detail screen opens.
				if(fundRecord!=null && fundRecord.user!=null){
					InvestorDetailActivity.showUser(getContext(), fundRecord.user.id, fundRecord.user);
				}
			}
		});
	}
	
	/**
	 * record and record.user must not be null, because both are read without checks; a missing
	 * name, intro or time becomes empty text instead.
	 */
	public void setFundRecord(FundRecord record){
		this.fundRecord = record;
		User user = record.user;
		ImageLoader.getInstance().displayImage(user.photo, imgPhoto, displayImageOptions);
		lbName.setText(user.name == null ? "" : user.name);
		lbDesc.setText(user.intro == null ? "" : user.intro);
		// createdAt is read as milliseconds since the epoch.
		lbTime.setText(record.createdAt == null ? "" : dateFormat.format(new Date(record.createdAt)));
		
		// A null note and an empty note both collapse the note row, so it takes no space.
		if(record.note==null || record.note.length()==0){
			lbNote.setVisibility(View.GONE);
		}else{
			lbNote.setVisibility(View.VISIBLE);
			lbNote.setText(record.note==null ? "" : record.note);
		}
	}
	
	public void showAsSingle(){
		vBottomSeperator.setVisibility(View.GONE);
	}
}
