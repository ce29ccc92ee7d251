/*
 * ListView subclass that declares private fields for a touch-down point, a slide position and an
 * item view, plus a nested interface through which a row can take part in the list's touch
 * handling and report whether it is scrolling.
 */
package com.solnovio.ttt.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class ListViewContentOffset extends ListView{
    public ListViewContentOffset(Context context) {
        super(context);
    }

    public ListViewContentOffset(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewContentOffset(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private int downX;

    private int downY;

    private int slidePosition;

    private View itemView;


    /**
     * Implemented by row views. The first two methods receive the list's motion events, and
     * isScrolling tells the list whether the row is mid-scroll.
     */
    public interface IDragableItem {
        /**
         * true: dispatch
         * 
         * @param ev
         * @return
         */
        boolean onDispatchTouchListView(MotionEvent ev);

        /**
         * true: process
         * 
         * @param ev
         * @return
         */
        boolean onTouchListView(MotionEvent ev);

        /**
         * true: scrolling
         * 
         * @return
         */
        boolean isScrolling();
    }

}
