package com.solnovio.ttt.view.startup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Bar of list buttons laid over the top of a list. close() slides it up out of view and open()
 * slides it back. While it moves it is neither open nor closed, and isScrolling() is true.
 */
public class StartupFiltersBarView extends LinearLayout {
    private static final int STATE_OPEN = 0;
    private static final int STATE_CLOSED = 1;
    private static final int STATE_SCROLLING = 2;
    private static final long DURATION = 250;

    private int state = STATE_OPEN;
    private ObjectAnimator animator;

    public StartupFiltersBarView(Context context) {
        super(context);
    }

    public StartupFiltersBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StartupFiltersBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void open() {
        slideTo(0, STATE_OPEN);
    }

    public void close() {
        slideTo(-getHeight(), STATE_CLOSED);
    }

    /**
     * Stops any running slide and puts the bar back at once.
     */
    public void openWithoutAnim() {
        cancelAnim();
        setTranslationY(0);
        state = STATE_OPEN;
    }

    public boolean isOpen() {
        return state == STATE_OPEN;
    }

    public boolean isClosed() {
        return state == STATE_CLOSED;
    }

    public boolean isScrolling() {
        return state == STATE_SCROLLING;
    }

    private void slideTo(float translationY, final int endState) {
        cancelAnim();
        state = STATE_SCROLLING;
        animator = ObjectAnimator.ofFloat(this, "translationY", getTranslationY(), translationY);
        animator.setDuration(DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!canceled) {
                    state = endState;
                    animator = null;
                }
            }
        });
        animator.start();
    }

    private void cancelAnim() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
