/*
 * Draws the dots itself. onMeasure sizes the view for pageCount dots of 3.5dp radius with 8dp
 * gaps, and onDraw centres that row in the content area, colouring the dot at currentPage. No
 * pager is referenced: the owner sets the count with setPageCount to match the adapter, and the
 * selection arrives through onPageSelected.
 */
package com.solnovio.ttt.view.welcom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of page dots for a ViewPager, centred in the view; the dot of the selected page is coloured.
 * Registered as the pager's OnPageChangeListener, it forwards every callback to the listener set
 * through setOnPageChangeListener. setPageCount(0) draws nothing.
 */
public class WelcomeViewPageIndicator extends View implements ViewPager.OnPageChangeListener {
    // readable both over pictures and on a light background
    private static final int COLOR_NORMAL = 0xFFCCCCCC;
    private static final int COLOR_SELECTED = 0xFF3A8FE0;

    /**
     * Index of the coloured dot. setPageCount keeps it below pageCount (or at 0), while
     * onPageSelected stores the position as given.
     */
    private int pageCount = 0;
    private int currentPage = 0;
    private float radius;
    private float gap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager.OnPageChangeListener mOnPageChangeListener;

    public WelcomeViewPageIndicator(Context context) {
        super(context);
        init();
    }

    public WelcomeViewPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WelcomeViewPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        radius = 3.5f * density;
        gap = 8 * density;
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * The selected dot is kept inside the new count.
     */
    public void setPageCount(int count) {
        pageCount = count;
        // Example: the count drops from 5 to 3 while page 4 is selected, so dot 2 becomes
        // selected; a count of 0 resets the selection to 0.
        if (currentPage >= pageCount) {
            currentPage = pageCount > 0 ? pageCount - 1 : 0;
        }
        // A new count changes the measured width, so a layout is requested as well as a redraw.
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only the settled selection moves the coloured dot; the offsets passed to onPageScrolled
        // are not drawn.
        currentPage = position;
        invalidate();
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps this wanted size unless the parent's spec is EXACTLY, or AT_MOST with
        // a smaller limit.
        int width = getPaddingLeft() + getPaddingRight() + (int) Math.ceil(dotsWidth());
        int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(radius * 2);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private float dotsWidth() {
        // Row width is n diameters plus n-1 gaps. At density 2 (radius 7, gap 16) with 4 pages:
        // 4*14 + 3*16 = 104 px.
        return pageCount > 0 ? pageCount * radius * 2 + (pageCount - 1) * gap : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount <= 0) {
            return;
        }
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // x starts at the centre of the first dot: the left padding, plus half the spare width,
        // plus one radius. With no padding, content width 200 and row width 104, the centres are
        // 55, 85, 115 and 145, and the last dot's right edge is 152.
        float x = getPaddingLeft() + (contentWidth - dotsWidth()) / 2 + radius;
        float y = getPaddingTop() + contentHeight / 2;
        for (int i = 0; i < pageCount; i++) {
            paint.setColor(i == currentPage ? COLOR_SELECTED : COLOR_NORMAL);
            canvas.drawCircle(x, y, radius, paint);
            x += radius * 2 + gap;
        }
    }
}
