package com.solnovio.ttt.view.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.solnovio.ttt.R;

/**
 * Full-window view of BaseSlideFromBottomPopWindow: a dim background and a bottom panel
 * (R.id.panelContentContainer) that slides up from the bottom edge when the view is first laid
 * out, and slides back down in hideContent. The panel is clickable, so taps on it do not reach
 * this view's own click listener (the popup closes on taps on the background).
 */
public class BaseSlideFromBottomWindow extends FrameLayout {
    private static final long DURATION = 250;

    private View vSlideBg;
    private View panelContentContainer;
    private boolean isShowPending = true;
    private AnimatorSet animator;

    public BaseSlideFromBottomWindow(Context context) {
        super(context);
        init();
    }

    public BaseSlideFromBottomWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseSlideFromBottomWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.base_slide_from_bottom_window, this);
        vSlideBg = findViewById(R.id.vSlideBg);
        panelContentContainer = findViewById(R.id.panelContentContainer);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Every show of the popup attaches this view again and slides the panel in again.
        isShowPending = true;
    }

    /**
     * The slide-in starts on the first layout after attaching, when the panel height is known.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (isShowPending) {
            isShowPending = false;
            slide(panelContentContainer.getHeight(), 0, 0f, 1f, null);
        }
    }

    /**
     * Slides the panel down out of view, then runs afterHidden (the popup's real dismiss).
     */
    public void hideContent(final Runnable afterHidden) {
        slide(panelContentContainer.getTranslationY(), panelContentContainer.getHeight(),
                vSlideBg.getAlpha(), 0f, afterHidden);
    }

    private void slide(float fromY, float toY, float fromAlpha, float toAlpha, final Runnable onEnd) {
        // A new slide replaces one still running (e.g. closing while still sliding in).
        if (animator != null) {
            animator.cancel();
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(panelContentContainer, "translationY", fromY, toY),
                ObjectAnimator.ofFloat(vSlideBg, "alpha", fromAlpha, toAlpha));
        set.setDuration(DURATION);
        if (onEnd != null) {
            set.addListener(new AnimatorListenerAdapter() {
                private boolean cancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!cancelled) {
                        onEnd.run();
                    }
                }
            });
        }
        animator = set;
        set.start();
    }
}
