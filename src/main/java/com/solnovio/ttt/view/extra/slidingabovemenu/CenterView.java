package com.solnovio.ttt.view.extra.slidingabovemenu;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.solnovio.ttt.view.extra.slidingabovemenu.SlidingAboveMenu.SlideDirection;

/**
 * Holds the main content under the slide menus. While a menu is out, a dark mask over the content
 * follows the menu's progress, and a tap on the uncovered part of the mask closes the menu.
 */
public class CenterView extends FrameLayout {
	//遮罩最深时的透明度
	private static final float MAX_MASK_ALPHA = 0.5f;

	private View mContent;
	private View mMask;
	private SlidingAboveMenu mSlidingAboveMenu;

	public CenterView(Context context) {
		super(context);
		init();
	}
	public CenterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public CenterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mMask = new View(getContext());
		mMask.setBackgroundColor(Color.BLACK);
		mMask.setAlpha(0);
		mMask.setVisibility(View.GONE);
		this.addView(mMask, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mMask.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSlidingAboveMenu != null) {
					mSlidingAboveMenu.closeSlideMenu();
				}
			}
		});
	}

	public void setSlideAboveMenu(SlidingAboveMenu slidingAboveMenu) {
		mSlidingAboveMenu = slidingAboveMenu;
	}

	/**
	 * Replaces any earlier content. The content stays below the mask.
	 */
	public void setContent(View v) {
		if (mContent != null) {
			this.removeView(mContent);
		}
		mContent = v;
		this.addView(mContent, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Called on every scroll step of a menu; ratio runs from 0 (closed) to 1 (fully open).
	 */
	public void setSlideMenuScroll(SlideDirection direction, int positionX, float ratio) {
		if (ratio <= 0) {
			mMask.setAlpha(0);
			mMask.setVisibility(View.GONE);
		} else {
			mMask.setAlpha(Math.min(ratio, 1f) * MAX_MASK_ALPHA);
			mMask.setVisibility(View.VISIBLE);
		}
	}
}
