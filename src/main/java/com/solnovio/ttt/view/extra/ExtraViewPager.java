/*
 * A ViewPager whose paging by touch can be switched off with setTouchScrollable; while it is off,
 * the pager never intercepts touches and does not page.
 */
package com.solnovio.ttt.view.extra;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ExtraViewPager extends ViewPager {

	private boolean isTouchScrollable = true;

	public ExtraViewPager(Context context) {
		super(context);
	}

	public ExtraViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public void setTouchScrollable(boolean isTouchScrollable){
		this.isTouchScrollable=isTouchScrollable;
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isTouchScrollable ? super.onInterceptTouchEvent(ev) : false;
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning true while disabled consumes each touch without paging, so the event is not
		// passed further.
		return isTouchScrollable?super.onTouchEvent(ev):true;
	}
}
