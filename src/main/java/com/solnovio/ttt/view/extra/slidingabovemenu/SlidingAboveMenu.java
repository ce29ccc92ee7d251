/*
 * Hosts a full-size central content view with a right-hand slide-out menu above it, and turns
 * horizontal drags into opening and closing that menu. Every touch passes through
 * dispatchTouchEvent: DOWN records the pointer, the first MOVE past the paging touch slop may
 * start a drag through determineDrag and startDrag, later MOVEs scroll the dragged menu by the
 * finger's movement, and UP or CANCEL pass the fling velocity to endDrag. Two fields carry the
 * state between events: the menu being dragged and the menu considered open. Registered
 * OnMenuListener objects are told when a drag starts and when a menu settles open or closed.
 */
package com.solnovio.ttt.view.extra.slidingabovemenu;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 侧边栏的主体view，包含滑出的右侧栏和中央的主内容。
 */
public class SlidingAboveMenu extends RelativeLayout {
	public static final String TAG = "SlidingAboveMenu";
	public final boolean DEBUG = true;

	private RightView mRightView;
	private CenterView mCenterView;

	/***
	 * 定义允许哪几个方向响应滑动。
	 * TOP 仅响应上滑
	 * Botton 仅响应下滑
	 * LEFT 仅响应左滑
	 * Right 仅响应右滑
	 */
	private List<SlideDirection> allowDirections = new ArrayList<SlideDirection>();
	public static enum SlideDirection {
		NONE, Right, LEFT, TOP, Botton
	}

	public static enum SlideMode {
		NONE, EDGE, FULL
	}

	/**
	 * Menu currently considered open; set when a drag or openSlideMenu leaves a menu open, cleared
	 * on close, and lazily filled by getCurOpenSlideView.
	 */
	private BaseSlideMenu mCurOpenSlideView;
	/**
	 * Menu being dragged in the current gesture; set in startDrag and cleared in endDrag, and
	 * while it is set every gesture event is intercepted from the children.
	 */
	private BaseSlideMenu mCurSlidingView;
	private List<OnMenuListener> menuListeners;

	private static final boolean USE_CACHE = false;

	private static final int INVALID_POINTER = -1;

	protected int mActivePointerId = INVALID_POINTER;
	/**
	 * Before a drag starts these hold the DOWN position; once it starts they hold the previous
	 * event's position, so each MOVE scrolls by the change since the last event.
	 */
	private float mLastMotionX, mLastMotionY;
	private int mTouchSlop;
	private int mMinimumVelocity;
	protected int mMaximumVelocity;
	private int mFlingDistance;

	protected VelocityTracker mVelocityTracker;

	private boolean mScrollingCacheEnabled;

	public SlidingAboveMenu(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public SlidingAboveMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SlidingAboveMenu(Context context) {
		super(context);
		init();
	}

	/**
	 * The right view is added after the center view, so RelativeLayout draws it on top and it
	 * covers the content when it slides in.
	 */
	private void init() {
		LayoutParams lp = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mCenterView = new CenterView(getContext());
		this.addView(mCenterView, lp);
		mCenterView.setSlideAboveMenu(this);

		lp = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mRightView = new RightView(getContext());
		this.addView(mRightView, lp);
		mRightView.setSlideAboveMenu(this);

		this.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		// The paging slop is used here, so a drag is recognised only after a deliberate swipe
		// rather than a small jitter.
		mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}



	public void setCenterView(View contentView) {
		if(contentView != null)
			mCenterView.setContent(contentView);
	}

	public CenterView getCenterView() {
		return mCenterView;
	}

	/**
	 * A non-null view enables the right menu's direction in allowDirections, added at most once;
	 * null removes that direction while leaving the old content in place.
	 */
	public void setRightView(View rightView) {
		if(rightView != null) {
			mRightView.setContentView(rightView);
			if(!allowDirections.contains(mRightView.getSlideDirection())) {
				allowDirections.add(mRightView.getSlideDirection());
			}
		} else {
			if(allowDirections.contains(mRightView.getSlideDirection())) {
				allowDirections.remove(mRightView.getSlideDirection());
			}
		}
	}

	public RightView getRightView() {
		return mRightView;
	}

	public BaseSlideMenu getCurSlidingView() {
		return mCurSlidingView;
	}

	public BaseSlideMenu getCurOpenSlideView() {
		// If no open menu is recorded yet, the right view's own isOpen state is checked so a menu
		// opened some other way is still adopted.
		if(mCurOpenSlideView == null) {
			if(getRightView().isOpen())
				mCurOpenSlideView = getRightView();
		}

		return mCurOpenSlideView;
	}

	/**
	 * 截获需要分发的事件，分发事件给滑动菜单或滑动中心区域
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// getAction() is read unmasked, so only single-pointer DOWN, UP, CANCEL and MOVE reach the
		// cases below.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch first settles any running scroll of the dragged menu, so the gesture
			// starts from a stable position.
			BaseSlideMenu slideView = getCurSlidingView();
			if(slideView != null)
				slideView.completeScroll();

			final int index = MotionEventCompat.getActionIndex(ev);
			mActivePointerId = MotionEventCompat.getPointerId(ev, index);
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			slideView = getCurSlidingView();
			if (slideView != null) {
				final VelocityTracker velocityTracker = mVelocityTracker;
				// Units of 1000 give pixels per second, capped at the system maximum fling
				// velocity; only the X component is passed to endDrag.
				velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				int initialVelocity = (int) VelocityTrackerCompat.getXVelocity(velocityTracker, mActivePointerId);

				endDrag(initialVelocity);
				mActivePointerId = INVALID_POINTER;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			slideView = getCurSlidingView();
			// With no drag yet, this MOVE may start one; determineDrag also resets the last
			// position to this event, so the first scrollBy is zero and the menu does not jump by
			// the slop distance.
			if (slideView == null) {
				determineDrag(ev);
				slideView = getCurSlidingView();
			}
			if (slideView != null) {
				final int activePointerId = mActivePointerId;
				final int pointerIndex = getPointerIndex(ev, activePointerId);
				if (mActivePointerId != INVALID_POINTER) {
					final float x = MotionEventCompat.getX(ev, pointerIndex);
					// Last minus current: a finger moving left gives a positive deltaX for
					// scrollBy.
					final float deltaX = mLastMotionX - x;
					mLastMotionX = x;
					final float y = MotionEventCompat.getY(ev, pointerIndex);
					final float deltaY = mLastMotionY - y;
					mLastMotionY = y;
					slideView.scrollBy((int) deltaX, (int) deltaY);
				}
			}
			break;
        default:
            break;
		}

		if (mVelocityTracker != null) {
			mVelocityTracker.addMovement(ev);
		}

		// Children still get every event, but this view returns true so it keeps receiving the
		// rest of each gesture even if no child handles it.
		super.dispatchTouchEvent(ev);

		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;

		// Returning true while a drag is in progress makes the ViewGroup take the gesture away
		// from the children for its remaining events.
		if (getCurSlidingView() != null) {
			result = true;
		}else {
			result = super.onInterceptTouchEvent(ev);
		}

		return result;
	}

	private int getPointerIndex(MotionEvent ev, int id) {
		int activePointerIndex = MotionEventCompat.findPointerIndex(ev, id);
		// The active pointer is not in this event; the id is reset so the MOVE handling skips
		// scrolling.
		if (activePointerIndex == -1) {
			mActivePointerId = INVALID_POINTER;
		}
		return activePointerIndex;
	}

	/**
	 * 处理事件，决定触发弹出或者收回菜单栏,
	 */
	private void determineDrag(MotionEvent ev) {
		final int activePointerId = mActivePointerId;
		final int pointerIndex = getPointerIndex(ev, activePointerId);
		if (activePointerId != INVALID_POINTER && pointerIndex != INVALID_POINTER) {
			final float x = MotionEventCompat.getX(ev, pointerIndex);
			final float dx = x - mLastMotionX;
			final float xDiff = Math.abs(dx);
			final float y = MotionEventCompat.getY(ev, pointerIndex);
			final float dy = y - mLastMotionY;
			final float yDiff = Math.abs(dy);

			// With a slop of 16, DOWN at (300,500) and MOVE to (280,505) give dx=-20 and yDiff=5,
			// so a leftward drag starts if the right view accepts the DOWN point (300,500), which
			// is still held in mLastMotionX/Y.
			BaseSlideMenu slideView = getCurOpenSlideView();
			if(slideView == null){
				if (xDiff > mTouchSlop && xDiff > yDiff) {
					if(!(dx > 0)) {
						if(getRightView().canDragOut(mLastMotionX, mLastMotionY)){
							startDrag(SlideDirection.Right);
							notifyMenuDidDragOut(mCurSlidingView);
						}
					}
				} else if (yDiff > mTouchSlop && yDiff > xDiff) {
				}

				if(getCurSlidingView() != null) {
					notifyMenuDidDragIn(getCurOpenSlideView());
				}

			}else {
				// With a menu already open, only a horizontal swipe to the right on a Right menu
				// starts a drag, which moves it back toward closed.
				if (xDiff > mTouchSlop && xDiff > yDiff) {
					if(dx > 0 && slideView.getSlideDirection() == SlideDirection.Right){
						startDrag(SlideDirection.Right);
					}else if(dx > 0 && slideView.getSlideDirection() == SlideDirection.LEFT){
					}
				} else if (yDiff > mTouchSlop && yDiff > xDiff) {
				}

				if(getCurSlidingView() != null) {
					notifyMenuDidDragOut(getCurOpenSlideView());
				}
			}

			if (getCurSlidingView() != null) {
				mLastMotionX = x;
				mLastMotionY = y;
				setScrollingCacheEnabled(true);
			}
		}
	}

	/**
	 * 判断这个方向的菜单是否响应滑动事件
	 */
	private boolean thisSlideAllowed(float dx, float dy) {
		// With no drag in progress, returns true on the first allowed direction whose sign test
		// matches, e.g. allowDirections [Right] and dx=-12 gives true; during a drag only the
		// dragged menu's direction is tested.
		boolean result = false;
		if(mCurSlidingView == null) {
			for(SlideDirection sd : allowDirections) {
				switch (sd) {
				case Right:
					if(dx < 0) result = true;
					else result = false;
					break;
				case LEFT:
					if(dx > 0) result = true;
					else result = false;
					break;
				case  TOP:
					if(dy < 0) result = true;
					else result = false;
					break;
				case  Botton:
					if(dy < 0) result = true;
					else result = false;
					break;
				default:
					break;
				}
				if(result) break;
			}
		}else {
			SlideDirection sd = mCurSlidingView.getSlideDirection();
				switch (sd) {
				case Right:
					if(dx > 0) result = true;
					else result = false;
					break;
				case LEFT:
					if(dx < 0) result = true;
					else	result = false;
					break;
				case TOP:
					if(dy < 0) result = true;
					else result = false;
					break;
				case Botton:
					if(dy > 0) result = true;
					else result = false;
					break;
				default:
					break;
				}
		}
		Log.v(TAG, "this slide allowed " + result + " dx: " + dx);

		return result;
	}

	private boolean isSlideDirectionOpen(SlideDirection direction) {
		// Checks the menu being dragged, not the open one, so it is false whenever no drag is in
		// progress.
		return mCurSlidingView != null && mCurSlidingView.getSlideDirection() == direction;
	}

	private void startDrag(SlideDirection direction) {
		// Only Right is mapped to a view; for other directions mCurSlidingView is left unchanged.
		switch (direction) {
		case Right:
			mCurSlidingView = getRightView();
			break;
		default:
			break;
		}

		if (mCurSlidingView != null) {
			mCurSlidingView.startDrag();

			// A fresh tracker is obtained for each drag; dispatchTouchEvent feeds it every event
			// until endDrag recycles it.
			mVelocityTracker = VelocityTracker.obtain();
		}
	}

	/**
	 * 结束拖动
	 * @param velocity
	 */
	private void endDrag(int velocity) {
		if(mCurSlidingView != null) {
			// The menu settles itself from the velocity; its resulting isOpen state then decides
			// which notification is sent and whether it becomes the open menu.
			mCurSlidingView.endDrag(velocity);
			if(mCurSlidingView.isOpen()){
				mCurOpenSlideView = mCurSlidingView;
				notifyMenuDidOpened(mCurOpenSlideView);
			}else{
				// Listeners receive the previous open menu, which is null if the dragged menu was
				// not open before.
				notifyMenuDidClosed(mCurOpenSlideView);
				mCurOpenSlideView = null;
			}

			mCurSlidingView = null;
		}

		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	public void openSlideMenu(SlideDirection direction) {
		// For directions other than Right the open-menu field keeps its old value, and if it is
		// not null that menu is opened and reported again.
		switch (direction) {
		case Right:
			mCurOpenSlideView = getRightView();
			break;
		default:
			break;
		}

		if(mCurOpenSlideView != null) {
			mCurOpenSlideView.open();
			notifyMenuDidOpened(mCurOpenSlideView);
		}
	}

	/**
	 * 关闭当前打开的菜单
	 */
	public void closeSlideMenu() {
		//如果为NULL会重新检查右侧菜单的状态
		BaseSlideMenu slideMenu = getCurOpenSlideView();
		if (slideMenu != null) {
			slideMenu.close();
			notifyMenuDidClosed(mCurOpenSlideView);
			mCurOpenSlideView = null;
		}
	}

	private void setScrollingCacheEnabled(boolean enabled) {
		if (mScrollingCacheEnabled != enabled) {
			mScrollingCacheEnabled = enabled;
		}
	}


	/**
	 * Notifications from touch handling arrive on the UI thread, during dispatchTouchEvent.
	 */
	public static interface OnMenuListener {
		//当菜单被拖出时
		void didDragOut(BaseSlideMenu menu);
		//当菜单被拖入时
		void didDragIn(BaseSlideMenu menu);
		//当菜单被拉开时
		void didOpened(BaseSlideMenu menu);
		//当菜单被关闭时
		void didClosed(BaseSlideMenu menu);
	}

	public void registMenuListener(OnMenuListener listener) {
		// The list is created on first registration; adding does not check for duplicates, so a
		// listener registered twice is notified twice.
		if(menuListeners == null) {
			menuListeners = new ArrayList<OnMenuListener>();
		}
		synchronized (menuListeners) {
			menuListeners.add(listener);
		}
	}

	public void unregistMenuListener(OnMenuListener listener) {
		if(menuListeners != null) {
			synchronized (menuListeners) {
				if(menuListeners.contains(listener)) {
					menuListeners.remove(listener);
				}
			}
		}
	}

	public void notifyMenuDidDragIn(BaseSlideMenu menu) {
		// Each notifier returns at once when there are no listeners and otherwise calls them in
		// registration order while holding the list's lock.
		if(menuListeners != null && menuListeners.size() != 0) {
			synchronized (menuListeners) {
				for(OnMenuListener l : menuListeners) {
					l.didDragIn(menu);
				}
			}
		}
	}

	public void notifyMenuDidDragOut(BaseSlideMenu menu) {
		if(menuListeners != null && menuListeners.size() != 0) {
			synchronized (menuListeners) {
				for(OnMenuListener l : menuListeners) {
					l.didDragOut(menu);
				}
			}
		}
	}

	public void notifyMenuDidOpened(BaseSlideMenu menu) {
		if(menuListeners != null && menuListeners.size() != 0) {
			synchronized (menuListeners) {
				for(OnMenuListener l : menuListeners) {
					l.didOpened(menu);
				}
			}
		}
	}

	public void notifyMenuDidClosed(BaseSlideMenu menu) {
		if(menuListeners != null && menuListeners.size() != 0) {
			synchronized (menuListeners) {
				for(OnMenuListener l : menuListeners) {
					l.didClosed(menu);
				}
			}
		}
	}
}
