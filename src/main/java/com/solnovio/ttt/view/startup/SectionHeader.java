/*
 * Renders a section title row, with an optional count, in the startup detail list. init inflates
 * the layout, setTitle fills the title, and setCount shows and fills the count label. getViewType
 * returns TYPE_SECIONT_HEADER so this row can be told apart from detail items. setStartup does
 * nothing, so the header's content comes only from setTitle and setCount.
 */
package com.solnovio.ttt.view.startup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.model.Startup;

public class SectionHeader extends FrameLayout implements IStartupDetailItem {

	private TextView lbTitle;
	private TextView lbCount;

	public SectionHeader(Context context) {
		super(context);
		init();
	}

	public SectionHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SectionHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.startup_detail_section_header, this);
		lbTitle = (TextView)findViewById(R.id.lbTitle);
		lbCount = (TextView)findViewById(R.id.lbCount);
	}
	
	public void setTitle(String title) {
		lbTitle.setText(title);
	}
	
	/**
	 * The count label is made visible here and is never hidden again by this class.
	 */
	public void setCount(String count) {
		lbCount.setVisibility(View.VISIBLE);
		lbCount.setText(count);
	}

	@Override
	public int getViewType() {
		return TYPE_SECIONT_HEADER;
	}

	@Override
	public void setStartup(Startup startup) {
		
	}

}
