/*
 * Right-side slide menu that places its content just past its own right edge and reveals it by
 * scrolling horizontally. Drag scrolling is clamped between the initial and allowed slide lengths,
 * and the vertical scroll is left unchanged. When the drag is released, determineOpen chooses open
 * or close from fling speed and distance, or else from whether the scroll is past half the width.
 */
package com.solnovio.ttt.view.extra.slidingabovemenu;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;

import com.solnovio.ttt.view.extra.slidingabovemenu.SlidingAboveMenu.SlideDirection;
import com.solnovio.ttt.view.extra.slidingabovemenu.SlidingAboveMenu.SlideMode;

public class RightView extends BaseSlideMenu {
	public RightView(Context context) {
		super(context);
	}
	public RightView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public RightView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	public SlideDirection getSlideDirection() {
		return SlideDirection.Right;
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		if (getContentView() != null) {
			// The content starts at width minus the initial length, so with an initial length of 0
			// it sits entirely off-screen to the right.
			getContentView().layout(width-getInitSlideLenght(), 0, width-getInitSlideLenght()+ width,
					height);
			// Defaults are applied at layout: the allowed length becomes the full width. This only
			// happens once a content view exists.
			if(getAllowSlideLength()==-1){
				setAllowSlideLength(width);
			}
			if(getInitSlideLenght()==-1){
				setInitSlideLenght(0);
			}
		}
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		if (getContentView() != null) {
			final int contentWidthSpec = getChildMeasureSpec(widthMeasureSpec,
					0, width);
			final int contentHeightSpec = getChildMeasureSpec(heightMeasureSpec,
					0, height);
			getContentView().measure(contentWidthSpec, contentHeightSpec);
		}
	}
	@Override
	public void scrollTo(int x, int y) {
		// Vertical requests are ignored by keeping the current Y.
		super.scrollTo(x, getScrollY());
	}
	/**
	 * 移动就行了这个滚动函数的使用在于限定滚动范围
	 */
	@Override
	public void scrollBy(int x, int y) {
		//原来滚动位置
		int oldX = getScrollX();
		// Example: with an allowed length of 600 and oldX 550, x = 100 would give 650, so x is
		// reduced to 50.
		int newX = oldX + x;
		if (newX > getAllowSlideLength()) {
			x = getAllowSlideLength() - oldX;
		}else if(newX<getInitSlideLenght()){
			x = getInitSlideLenght() - oldX;
		} 
		
		super.scrollBy(x, 0);
	}
	@Override
	public void endDrag(int endWithVelocity) {
		super.endDrag(endWithVelocity);
	}
	@Override
	public void open(){
		setIsOpen(true);
		// Scrolls to the full range measured from the initial position, using the minimum fling
		// velocity for timing.
		smoothScrollTo(getAllowSlideLength()-getInitSlideLenght(), 0, getMinimumVelocity());
	}
	@Override
	protected void determineOpen(int velocity, int deltaX) {
		final Point start = new Point(0, 0);
		final Point stop = new Point(getAllowSlideLength(), 0);
		//超过了打开的设定距离并且速度超过了速度最小值那么才去做打开或关闭的事情
		if (Math.abs(deltaX) > getFlingDistance()
				&& Math.abs(velocity) > getMinimumVelocity()) {
			if (velocity > 0 && deltaX > 0) {
				// Closing the menu
				close();
			} else if (velocity < 0 && deltaX < 0) {
				// Opening the menu
				open();
			}
		} else {
			// 根据当前位置来确定是否应该关闭
			// 当前Scroller X方向的位置
			int slideOffX = getScrollX();
			// Example: with width 800, scrollX 500 opens the menu and scrollX 300 closes it.
			if (slideOffX > getWidth() / 2) {
				open();
			} else {
				close();
			}
		}
	}
	/**
    * 根据滑动模式判断触摸位置能否拖出侧拉栏
    * 全屏模式：任意位置有效
    * 边缘模式：只有在边缘开始滑动有效
    */
	@Override
	public boolean canDragOut(float x, float y) {
		// Without content there is nothing to drag, whatever the mode.
		if(getContentView()==null){
			return false;
		}
		SlideMode sm=getSlideMode();
		boolean r=false;
		switch (sm) {
		case FULL:
			r=true;
			break;
		case EDGE:
			if(x<getWidth()&&x>getWidth()-dp2px(0)){
				r=true;
			}
			break;

		}
		return r;
	}
}
