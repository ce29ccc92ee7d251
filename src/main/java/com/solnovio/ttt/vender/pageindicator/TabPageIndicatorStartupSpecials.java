/*
 * Keeps a row of tab TextViews and the bound ViewPager in step in both directions. A tab click
 * goes through setCurrentItem to the pager, and swipes come back through onPageSelected to
 * selectTab. The indicator takes over the pager's OnPageChangeListener slot and passes each
 * callback on to mListener. Scrolling to the selected tab is deferred in a posted Runnable, and
 * only the newest one is kept pending. setViewPager must be called before notifyDataSetChanged or
 * setCurrentItem, since both read mViewPager.
 */
package com.solnovio.ttt.vender.pageindicator;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Horizontally scrolling row of tabs, one per page of the bound ViewPager, titled with the
 * adapter's getPageTitle. The tab of the current page is highlighted and scrolled into the
 * middle; a tap on a tab shows its page. Call notifyDataSetChanged after the adapter's pages
 * change.
 */
public class TabPageIndicatorStartupSpecials extends HorizontalScrollView implements PageIndicator {
    /**
     * Paired by index with TAB_COLORS to build each tab's ColorStateList. A selected tab gets the
     * first colour; the empty state set matches any state and gives the second colour to all the
     * others. The selected entry must stay first, because the first matching state set wins.
     */
    private static final int[][] TAB_STATES = new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}};
    private static final int[] TAB_COLORS = new int[]{0xFF333333, 0xFF999999};

    private LinearLayout mTabLayout;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    /**
     * The scroll posted by animateToTab, kept so that a newer selection or detaching can remove it
     * before it runs.
     */
    private Runnable mTabSelector;

    public TabPageIndicatorStartupSpecials(Context context) {
        super(context);
        init();
    }

    public TabPageIndicatorStartupSpecials(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TabPageIndicatorStartupSpecials(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setHorizontalScrollBarEnabled(false);
        mTabLayout = new LinearLayout(getContext());
        mTabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Each tab's tag holds its page index, set in addTab.
     */
    private final OnClickListener mTabClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            setCurrentItem((Integer) view.getTag());
        }
    };

    @Override
    public void setViewPager(ViewPager view) {
        // Binding the same pager again does nothing. Binding a different one first clears the old
        // pager's listener, so that pager no longer drives these tabs.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.setOnPageChangeListener(null);
        }
        mViewPager = view;
        // From here on, the pager's callbacks come to this view, which relays them to mListener.
        mViewPager.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    /**
     * Rebuilds the tabs from the pager's adapter and selects the pager's current page.
     */
    @Override
    public void notifyDataSetChanged() {
        mTabLayout.removeAllViews();
        PagerAdapter adapter = mViewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            addTab(i, title == null ? "" : title);
        }
        // Clamps the pager's current page into the new tab range. With 3 tabs and current item 5,
        // tab 2 is selected. With no tabs, index 0 matches no child, so nothing is selected.
        selectTab(Math.min(mViewPager.getCurrentItem(), Math.max(count - 1, 0)));
        requestLayout();
    }

    private void addTab(int index, CharSequence text) {
        float density = getResources().getDisplayMetrics().density;
        TextView tabView = new TextView(getContext());
        tabView.setTag(index);
        tabView.setText(text);
        tabView.setSingleLine(true);
        tabView.setGravity(Gravity.CENTER);
        tabView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        tabView.setTextColor(new ColorStateList(TAB_STATES, TAB_COLORS));
        tabView.setPadding((int) (15 * density), 0, (int) (15 * density), 0);
        tabView.setOnClickListener(mTabClickListener);
        mTabLayout.addView(tabView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        // Selecting here does not rely on the pager calling onPageSelected back. If it does,
        // selectTab only sets the same states again and re-posts the scroll.
        selectTab(item);
    }

    private void selectTab(int index) {
        int count = mTabLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            // An index outside 0..count-1 leaves every tab unselected.
            boolean isSelected = i == index;
            mTabLayout.getChildAt(i).setSelected(isSelected);
            if (isSelected) {
                animateToTab(i);
            }
        }
    }

    /**
     * Scrolls so the tab is centred, once the tabs have been laid out.
     */
    private void animateToTab(int position) {
        final View tabView = mTabLayout.getChildAt(position);
        // Only the newest selection should scroll, so an older pending Runnable is dropped.
        if (mTabSelector != null) {
            removeCallbacks(mTabSelector);
        }
        mTabSelector = new Runnable() {
            @Override
            public void run() {
                // Centres the tab: its left edge minus half the width left over around it. With
                // tab left 400, tab width 100 and view width 300, the scroll is 400 - 100 = 300.
                // smoothScrollTo clamps any value outside the scroll range.
                int scrollPos = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
                smoothScrollTo(scrollPos, 0);
                mTabSelector = null;
            }
        };
        // Posting delays reading getLeft and getWidth to a later turn of the message queue, so
        // tabs just added by notifyDataSetChanged have a chance to be laid out first.
        post(mTabSelector);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the pending scroll so it does not run after the view has left the window.
        if (mTabSelector != null) {
            removeCallbacks(mTabSelector);
        }
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Swipes made in the pager reach the tabs here, before the callback is passed on.
        selectTab(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
