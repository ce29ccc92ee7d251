/*
 * Slide menu container holding a single content view that is moved by scrolling itself, either by
 * drag calls or by a Scroller animation. A drag runs as startDrag, then scrolling, then endDrag,
 * which passes the release velocity and the drag offset to the subclass's determineOpen, which
 * settles by calling open or close. Those call smoothScrollTo, which starts the Scroller;
 * computeScroll then advances it on each frame and calls completeScroll once it is done. Every
 * scrollTo reports the position and the open fraction to the center view of the SlidingAboveMenu.
 * setSlideAboveMenu must be called before any scroll with a nonzero slide range.
 */
package com.solnovio.ttt.view.extra.slidingabovemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.solnovio.ttt.view.extra.slidingabovemenu.SlidingAboveMenu.SlideDirection;
import com.solnovio.ttt.view.extra.slidingabovemenu.SlidingAboveMenu.SlideMode;

public abstract class BaseSlideMenu extends ViewGroup {
	private Scroller mScroller;
	/**
	 * Receives the release velocity and the offset of the start scroll minus the current scroll; a
	 * positive X offset means the view scrolled back toward zero.
	 */
	protected abstract void determineOpen(int velocity, int deltaX);
	public abstract void open();
	//子类根据触摸位置去判断能否滑出侧滑菜单
	public abstract boolean canDragOut(float touchX,float touchY) ;
	public abstract SlideDirection getSlideDirection();
	private View mContentView;
	//允许滑动距离
	private int mAllowSlideLength=-1;
	//初始位置
	private int mInitSlideLenght=-1;
	private int mMinimumVelocity;
	/**
	 * 0 means not yet computed; getFlingDistance fills it on first use.
	 */
	private int mFlingDistance;
	//滚动缓存
	private  boolean mScrollingCacheEnabled;
	private  boolean mIsBeingDragged;
	private  boolean mScrolling;
	private boolean isOpen;
	/**
	 * Scroll position saved by startDrag, used by endDrag to measure how far the drag moved.
	 */
	private int startDragScollerX;
	private int startDragScollerY;
	private SlideDirection mSlideDirection=SlideDirection.NONE;
	private SlideMode slideMode=SlideMode.EDGE;
	private static final int MAX_SETTLE_DURATION = 600; // ms
	private static final int MIN_DISTANCE_FOR_FLING = 25; 

	private static final boolean USE_CACHE = false;
	private SlidingAboveMenu mSlidingAboveMenu;
	public BaseSlideMenu(Context context) {
		super(context);
		init();
	}
	public BaseSlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public BaseSlideMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Removes the previous content view first, so only one tracked content child is added.
	 */
	public void setContentView(View v){
		if(mContentView!=null){
			this.removeView(mContentView);
		}
		mContentView=v;
		this.addView(mContentView);
		mContentView.setFocusable(true);
		mContentView.setClickable(true);
	}
	public View getContentView(){
		return mContentView;
	}
	public void setSlideAboveMenu(SlidingAboveMenu slidingAboveMenu){
		mSlidingAboveMenu=slidingAboveMenu;
	}
	public int getAllowSlideLength() {
		return mAllowSlideLength;
	}

	public void setAllowSlideLength(int allowSlideLength) {
		this.mAllowSlideLength = allowSlideLength;
	}
	public int getInitSlideLenght() {
		return mInitSlideLenght>=0?mInitSlideLenght:0;
	}
	public void setInitSlideLenght(int initSlideLenght) {
		mInitSlideLenght = initSlideLenght;
	}
	protected int getFlingDistance() {
		// Computed lazily from screen density; for example, a density of 2.0 gives 25 × 2 = 50 px.
		if(mFlingDistance==0){
			final float density = getContext().getResources().getDisplayMetrics().density;
			mFlingDistance= (int) (MIN_DISTANCE_FOR_FLING * density);
		}
		return mFlingDistance;
	}
	protected int getMinimumVelocity() {
		return mMinimumVelocity;
	}
	public boolean isOpen() {
		return isOpen;
	}
	public void setIsOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}
	public void setSlideMode(SlideMode slideMode) {
		this.slideMode = slideMode;
	}
	public SlideMode getSlideMode() {
		return slideMode;
	}

	
	/**
	 * 滑动初始化
	 */
	private void init(){
		mScroller = new Scroller(this.getContext());
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
	}
	
	
	public void startDrag(){
		mIsBeingDragged=true;
		startDragScollerX=getScrollX();
		startDragScollerY=getScrollY();
	}
	public void endDrag(int endWithVelocity){
		mIsBeingDragged=false;
		int offsetDis;
		//确定哪个方向滚动
		offsetDis=startDragScollerX-getScrollX();
		if(offsetDis==0){
			offsetDis=startDragScollerY-getScrollY();
		}
		determineOpen(endWithVelocity,offsetDis);
	}
	
    @Override
    public void computeScroll() {
        // The framework calls this while drawing; invalidate requests the next frame until the
        // Scroller finishes, then control falls through to completeScroll.
        if (mScroller != null && !mScroller.isFinished()) {
            if (mScroller.computeScrollOffset()) {
                //开始滚动
                int oldX = getScrollX();
                int oldY = getScrollY();
                int x = mScroller.getCurrX();
                int y = mScroller.getCurrY();

                if (oldX != x || oldY != y) {
                    scrollTo(x, y);
                }

                invalidate();
                return;
            }
        }
        //完成滚动
        completeScroll();
    }
	/**
	 * 完成滚动
	 */
	public void completeScroll() {
		// Acts only after smoothScrollTo has set mScrolling; abortAnimation jumps the Scroller to
		// its final position, which is then applied.
		boolean needPopulate = mScrolling;
		if (needPopulate) {
			setScrollingCacheEnabled(false);
			mScroller.abortAnimation();
			int oldX = getScrollX();
			int oldY = getScrollY();
			int x = mScroller.getCurrX();
			int y = mScroller.getCurrY();
			if (oldX != x || oldY != y) {
				scrollTo(x, y);
			}
		}
		mScrolling = false;
	}
	private void setScrollingCacheEnabled(boolean enabled) {
		if (mScrollingCacheEnabled != enabled) {
			mScrollingCacheEnabled = enabled;
		}
	}
	
	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
		// For example, with an allowed length of 600 and an initial length of 0, x = 300 reports a
		// fraction of 0.5. A range of 0 skips reporting entirely.
		int totalScrollLenghth=getAllowSlideLength()-getInitSlideLenght();
		if(totalScrollLenghth==0){
			return;
		}
		SlideDirection direction=getSlideDirection();
		int positionX=x;
		switch (direction) {
		case Right:
			// For Right, the reported position is shifted by the initial length so it counts from
			// the menu's resting point.
			positionX=getInitSlideLenght()+x;
			break;
		}
		mSlidingAboveMenu.getCenterView().setSlideMenuScroll(direction,positionX,Math.abs((float)x/(float)totalScrollLenghth));
	}
	/**
	 * 需要启动滚动条动画
	 */
	void smoothScrollTo(int x, int y, int velocity) {
		// Without a child there is nothing to move, so no animation starts.
		if (getChildCount() == 0) {
			// 没有子视图来滚动即限定返回
			setScrollingCacheEnabled(false);
			return;
		}
		int sx = getScrollX();
		int sy = getScrollY();
		int dx = x - sx;
		int dy = y - sy;
		if (dx == 0 && dy == 0) {
			completeScroll();
			return;
		}
		setScrollingCacheEnabled(true);
		mScrolling = true;
		//获取控件宽度
		final int width = getWidth();
		final int halfWidth = width / 2;
		//标准化一半前进
		final float distanceRatio =Math.min(1.f, 1.0f * Math.abs(dx) / width);
		final float distance = halfWidth + halfWidth
				* distanceInfluenceForSnapDuration(distanceRatio);
		int duration = 0;
		velocity = Math.abs(velocity);
		// With zero velocity the duration ends up as MAX_SETTLE_DURATION.
		if (velocity > 0) {
			duration = 4 * Math.round(1000 * Math.abs(distance /velocity));
		} else {
			final float pageDelta = (float) Math.abs(dx) / width;
			duration=(int) ((pageDelta + 1) * 100);
			duration=MAX_SETTLE_DURATION;
		}
		duration = Math.min(duration, MAX_SETTLE_DURATION);
		mScroller.startScroll(sx, sy, dx, dy, duration);
		invalidate();
	}
	 /**
	  * Maps a ratio of 0 to 1 onto a sine over ±0.075π, returning about -0.233 to 0.233, which
	  * scales half the width.
	  */
	 float distanceInfluenceForSnapDuration(float f) {
		f -= 0.5f; // 中心会有一个影响
		f *= 0.3f * Math.PI / 2.0f;
		return FloatMath.sin(f);
	}
	 public void close(){
		 	// The state is marked closed before the animation starts, so isOpen is false while the
		 	// view is still moving back to 0,0.
		 	setIsOpen(false);
			smoothScrollTo(0, 0, mMinimumVelocity);
		}
	 
		/**
		 * Converts using screen density; for example, 10 dp at density 2 becomes 20 px.
		 */
		public int dp2px(int dipValue) {
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getContext().getResources().getDisplayMetrics());
		}
}
