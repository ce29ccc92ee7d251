package com.solnovio.ttt.view.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Placeholder shown in place of an empty list. The layouts declare it (usually GONE) and the
 * screens make it visible with a message through setInfo.
 */
public class EmptyView extends FrameLayout {
    private TextView lbInfo;

    public EmptyView(Context context) {
        super(context);
        init();
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        lbInfo = new TextView(getContext());
        lbInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        lbInfo.setTextColor(Color.parseColor("#999999"));
        lbInfo.setGravity(Gravity.CENTER);
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        lbInfo.setPadding(padding, padding, padding, padding);
        addView(lbInfo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * The text shown in the middle of the view.
     */
    public void setInfo(String text) {
        lbInfo.setText(text);
    }
}
