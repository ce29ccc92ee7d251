/*
 * Shows the card for startups that succeeded: up to three timeline entries in fixed slots and a
 * row of startup logos with names. init inflates the layout, hides the three timeline slots and
 * wires the "more" button, which opens the full succeeded-startup list whatever data is set.
 * setTopicStartupSucceeds fills the card by showing one slot for each of the first three timeline
 * entries and rebuilding the logo row. Tapping a logo opens that startup's detail screen, or the
 * login screen when the account is not authenticated.
 */
package com.solnovio.ttt.view.startup.topic;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.login.LoginFragment;
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.controller.startup.StartupSucceedListActivity;
import com.solnovio.ttt.model.StartupSucceed;
import com.solnovio.ttt.model.topic.TopicStartupSucceeds;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.ViewUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class StartupListItemTopicSucceedsView extends FrameLayout {

	/**
	 * Three fixed timeline slots; the layout has no place for a fourth entry.
	 */
	private View panelTimeLine1;
	private View panelTimeLine2;
	private View panelTimeLine3;
	
	private TextView lbTimelineTime1;
	private TextView lbTimelineTime2;
	private TextView lbTimelineTime3;

	private TextView lbTimelineEvent1;
	private TextView lbTimelineEvent2;
	private TextView lbTimelineEvent3;

	private LinearLayout panelSucceeds;
	
	private TopicStartupSucceeds topicStartupSucceeds;
	
	public StartupListItemTopicSucceedsView(Context context) {
		super(context);
		init();
	}
	
	public StartupListItemTopicSucceedsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public StartupListItemTopicSucceedsView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	public void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.startup_list_item_topic_succeeds_view, this);
		
		panelTimeLine1 = findViewById(R.id.panelTimeLine1);
		panelTimeLine2 = findViewById(R.id.panelTimeLine2);
		panelTimeLine3 = findViewById(R.id.panelTimeLine3);
		
		lbTimelineTime1 = (TextView) findViewById(R.id.lbTimelineTime1);
		lbTimelineTime2 = (TextView) findViewById(R.id.lbTimelineTime2);
		lbTimelineTime3 = (TextView) findViewById(R.id.lbTimelineTime3);

		lbTimelineEvent1 = (TextView) findViewById(R.id.lbTimelineEvent1);
		lbTimelineEvent2 = (TextView) findViewById(R.id.lbTimelineEvent2);
		lbTimelineEvent3 = (TextView) findViewById(R.id.lbTimelineEvent3);

		panelSucceeds = (LinearLayout) findViewById(R.id.panelSucceeds);
		
		// Slots start hidden, so a topic with fewer than three timeline entries shows only the
		// ones it has.
		panelTimeLine1.setVisibility(View.GONE);
		panelTimeLine2.setVisibility(View.GONE);
		panelTimeLine3.setVisibility(View.GONE);
		
		findViewById(R.id.btnMore).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getContext(), StartupSucceedListActivity.class);
				getContext().startActivity(intent);
			}
		});
	}
	
	public void setTopicStartupSucceeds(TopicStartupSucceeds topStartupSucceeds) {
		// Null input is ignored, and the card keeps its current content.
		if (topStartupSucceeds != null){
			topicStartupSucceeds = topStartupSucceeds;
			
			// 时间轴
			if (topStartupSucceeds.timeline != null){
				for (int i = 0; i < topStartupSucceeds.timeline.size(); i++){
					TopicStartupSucceeds.TimeLine tl = topStartupSucceeds.timeline.get(i);
					
					// The index picks the slot: entry 0 goes to slot 1, entry 1 to slot 2 and
					// entry 2 to slot 3; with five entries, entries 3 and 4 match no case and are
					// not shown. This method only shows slots and never hides one.
					switch(i){
					case 0:
						panelTimeLine1.setVisibility(View.VISIBLE);
						lbTimelineTime1.setText(tl.time);
						lbTimelineEvent1.setText(tl.note);
						break;
					case 1:
						panelTimeLine2.setVisibility(View.VISIBLE);
						lbTimelineTime2.setText(tl.time);
						lbTimelineEvent2.setText(tl.note);
						break;
					case 2:
						panelTimeLine3.setVisibility(View.VISIBLE);
						lbTimelineTime3.setText(tl.time);
						lbTimelineEvent3.setText(tl.note);
						break;
					}
				}
			}
			
			// 项目列表
			if (topStartupSucceeds.data != null){
				// The row is cleared only when new data arrives; null data leaves the previous
				// logos in place.
				panelSucceeds.removeAllViews();
				for (int i = 0; i < topStartupSucceeds.data.size(); i++){
					// Spacer pattern: one leading spacer before the first item and one after each
					// item, so n items get n+1 spacers of equal weight, e.g. 2 items and 3
					// spacers.
					if(i == 0){
						View v = new View(getContext());
						panelSucceeds.addView(v);
						((LinearLayout.LayoutParams)v.getLayoutParams()).weight = 1;
					}
					
					final StartupSucceed succeed = topStartupSucceeds.data.get(i);
					
					// Inflated without a parent, so the item root's layout attributes from XML are
					// not applied; addView then gives it the LinearLayout's default LayoutParams.
					ViewGroup vg = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.startup_list_item_topic_succeeds_item_view, null);
					panelSucceeds.addView(vg);
					
					ImageView imgLogo = (ImageView) vg.findViewById(R.id.imgLogo);
					TextView lbName = (TextView) vg.findViewById(R.id.lbName);
					
					ViewUtils.onTouchStyleHelper(imgLogo);
					// The listener captures its own succeed, so each logo opens its own startup,
					// with login required first.
					imgLogo.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if(!AccountService.getInstance().isAuthed()){
								LoginFragment.startLogin(getContext());
								return;
							}
							
							StartupDetailActivity.showStartup(getContext(), succeed.startup.id, succeed.startup);
						}
					});

					// The logo loads asynchronously through the shared ImageLoader, using the
					// circle options that the plain topic card also uses.
					ImageLoader.getInstance().displayImage(MediaUtils.logos(succeed.startup.logo), imgLogo, ImageLoaderUtils.getStartupLogoCircleOptions());

					lbName.setText(succeed.startup.name);

					View v = new View(getContext());
					panelSucceeds.addView(v);
					((LinearLayout.LayoutParams)v.getLayoutParams()).weight = 1;
				}
			}
		}
	}
}
