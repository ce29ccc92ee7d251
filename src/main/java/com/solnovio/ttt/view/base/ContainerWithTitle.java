/*
 * Builds an activity-style frame in code: a vertical inner LinearLayout with a title FrameLayout
 * on top and a content FrameLayout below that takes the remaining height. Callers fill the two
 * slots with setTitleView and setContentView, and each call replaces whatever that slot held
 * before.
 */
package com.solnovio.ttt.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solnovio.ttt.utils.Log;

/**
 * 主要是 Activity的容器，上面是标题，下面是内容
 * <p/>
 * 尽量使用内部方法去操作
 */
public class ContainerWithTitle extends LinearLayout {
	public final static String TAG = "ContainerWithView";


	private FrameLayout mTitleContainer;
	private FrameLayout mContentContainer;

    private TitleDefault mDefaultTitle;

	//应该不会使用到这个方法的
	public ContainerWithTitle(Context context) {
		super(context);
		init();
	}


	public ContainerWithTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ContainerWithTitle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}


	/**
	 * Every constructor calls this right after super, so both slots exist before either setter can
	 * run.
	 */
	private void init() {
		Context context = getContext();
		//动态生成主界面
		LinearLayout contentView = new LinearLayout(context);
		contentView.setOrientation(LinearLayout.VERTICAL);
		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		//添加Title
		mTitleContainer = new FrameLayout(context);
		// The child is added before its params are edited because addView fills in the parent's
		// default LinearLayout.LayoutParams. Before that, getLayoutParams would return null.
		contentView.addView(mTitleContainer);
		mTitleContainer.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
		mTitleContainer.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
		//添加内容
		mContentContainer = new FrameLayout(context);
		contentView.addView(mContentContainer);
		// Weight 1, with the title wrapping its content, makes this slot take all the leftover
		// vertical space. The cast below works only because addView on a LinearLayout produced
		// LinearLayout.LayoutParams.
		mContentContainer.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
		((LinearLayout.LayoutParams) mContentContainer.getLayoutParams()).weight = 1;

		addView(contentView);
	}

	/**
	 * 设置标题
	 */
	public void setTitleView(View view) {
		// Clearing first keeps the slot to a single child. A view that already has another parent
		// makes addView throw.
		if (mTitleContainer != null) {
			mTitleContainer.removeAllViews();
			mTitleContainer.addView(view);
		} else {
			Log.e(TAG, "the title container view is null,be sure has init the fragment before invoke the setTitleView method");
		}
	}

	/**
	 * 设置内容View
	 */
	public void setContentView(View view) {
		if (mContentContainer != null) {
			mContentContainer.removeAllViews();
			mContentContainer.addView(view);
		} else {
			Log.e(TAG, "the content container view is null,be sure has init the fragment before invoke the setContentView method");
		}
	}
}
