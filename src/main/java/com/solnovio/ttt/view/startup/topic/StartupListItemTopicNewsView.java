/*
 * Shows one topic card in the startup list: a description, a row of startup logos and the category
 * tags of those startups without duplicates. init inflates the layout and wires the "more" button
 * once. setTopicStartups fills the card and can be called again, since it clears both panels
 * before adding views. The button reads the topicStartups field stored by setTopicStartups, so it
 * acts only after a non-null topic has been set.
 */
package com.solnovio.ttt.view.startup.topic;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.login.LoginFragment;
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.controller.startup.StartupListActivity;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.Tag;
import com.solnovio.ttt.model.topic.TopicStartups;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.TagsUtils;
import com.solnovio.ttt.utils.ViewUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class StartupListItemTopicNewsView extends FrameLayout {

	private LinearLayout panelTags;
	private LinearLayout panelStartups;
	private TextView lbDesc;
	private View btnMore;

	/**
	 * Last non-null topic passed to setTopicStartups; it stays null until then, and while it is
	 * null the "more" button does nothing.
	 */
	private TopicStartups topicStartups;
	
	public StartupListItemTopicNewsView(Context context) {
		super(context);
		init();
	}
	
	public StartupListItemTopicNewsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public StartupListItemTopicNewsView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	public void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.startup_list_item_topic_news_view, this);
		
		panelTags = (LinearLayout) findViewById(R.id.panelTags);
		panelStartups = (LinearLayout) findViewById(R.id.panelStartups);
		lbDesc = (TextView) findViewById(R.id.lbDesc);
		btnMore = findViewById(R.id.btnMore);
		
		btnMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (topicStartups != null){
					// The list screen gets its filter as a path with the topic's since value
					// appended, e.g. since 1200 gives "/startups_list/New?since=1200".
					String strFilter = "/startups_list/New?since="+String.valueOf(topicStartups.since);

		            Intent intent = new Intent(getContext(), StartupListActivity.class);
		            intent.putExtra("title", "新项目");
		            intent.putExtra("strFilter", strFilter);
		            getContext().startActivity(intent);

				}
			}
		});
	}
	
	public void setTopicStartups(TopicStartups topStartups) {
		// A null topic is ignored, and the card keeps whatever it showed before.
		if (topStartups != null){

			topicStartups = topStartups;
			
			lbDesc.setText(topStartups.desc == null ? "" : topStartups.desc);
			
			// Collects category tags from all startups, unique by id and in the order first seen.
			List<Tag> tags = new ArrayList<Tag>();
			
			panelStartups.removeAllViews();
			if (topStartups.data != null){
				for (int i = 0; i < topStartups.data.size(); i++){
					final Startup startup = topStartups.data.get(i);
					// The first startup also gets a leading spacer, and each logo gets a trailing
					// one, so n logos sit between n+1 spacers of equal weight (3 logos, 4 spacers)
					// and the gaps come out even; null or empty data adds no views at all.
					if (i == 0){
						View v = new View(getContext());
						// addView gives the spacer the LinearLayout's default LayoutParams, which
						// is why casting them to LinearLayout.LayoutParams and setting the weight
						// after adding works.
						panelStartups.addView(v);
						((LinearLayout.LayoutParams)v.getLayoutParams()).weight = 1;
					}
					
					ImageView imgLogo = new ImageView(getContext());
					panelStartups.addView(imgLogo);
					
					// The size is set only after addView, because the ImageView has no
					// LayoutParams until it is added.
					imgLogo.getLayoutParams().width = ViewUtils.dp2px(60);
					imgLogo.getLayoutParams().height = ViewUtils.dp2px(60);
					
					ImageLoader.getInstance().displayImage(MediaUtils.logos(startup.logo), imgLogo, ImageLoaderUtils.getStartupLogoCircleOptions());

					ViewUtils.onTouchStyleHelper(imgLogo);
					
					imgLogo.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Viewing a startup requires an authenticated account; otherwise the
							// login screen opens and the tap goes no further.
							if(!AccountService.getInstance().isAuthed()){
								LoginFragment.startLogin(getContext());
								return;
							}
							
							StartupDetailActivity.showStartup(getContext(), startup.id, startup);
						}
					});
					
					List<Tag> categoryTags = TagsUtils.filterTagBytType(startup.tags, Const.TagType.Category);
					if (categoryTags != null && categoryTags.size() > 0) {
						for (Tag tag : categoryTags){
							// 看标签是否已经存在
							boolean bExist = false;
							for (Tag t : tags){
								if (t.id.equals(tag.id)){
									bExist = true;
									break;
								}
							}
							
							if (!bExist){
								tags.add(tag);
							}
						}
					}

					View v = new View(getContext());
					panelStartups.addView(v);
					((LinearLayout.LayoutParams)v.getLayoutParams()).weight = 1;
				}
			}
			
			panelTags.removeAllViews();
			// With no category tags the tag panel is hidden rather than left empty.
			if (tags.size() == 0) {
				panelTags.setVisibility(View.GONE);
			} else {
				panelTags.setVisibility(View.VISIBLE);
				
				for (int i = 0; i < tags.size(); i++){
					Tag tag = tags.get(i);
					TextView lbTag = new TextView(getContext());
					panelTags.addView(lbTag);
					
					// Each tag becomes a padded 13dp gray label on the tag background, showing
					// only its name.
					lbTag.setPadding(ViewUtils.dp2px(10), ViewUtils.dp2px(4), ViewUtils.dp2px(10), ViewUtils.dp2px(4));
					lbTag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
					lbTag.setTextColor(getResources().getColor(R.color.text_gray));
					lbTag.setBackgroundResource(R.drawable.tag_bg);
					lbTag.setText(tag.name);
				}
			}
		}
	}
}
