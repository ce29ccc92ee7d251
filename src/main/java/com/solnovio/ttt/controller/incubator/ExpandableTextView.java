package com.solnovio.ttt.controller.incubator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Long text shown collapsed to a few lines, with a "展开"/"收起" toggle under it. The toggle
 * appears only when the text needs more lines than the collapsed height. The layout may set
 * android:textSize, android:textColor and android:maxLines (the collapsed line count, 4 if unset).
 */
public class ExpandableTextView extends LinearLayout {
    private static final int DEFAULT_MAX_COLLAPSED_LINES = 4;
    // ascending attribute ids, as obtainStyledAttributes requires
    private static final int[] ATTRS = new int[]{android.R.attr.textSize, android.R.attr.textColor, android.R.attr.maxLines};

    private TextView lbText;
    private TextView btnToggle;
    private int maxCollapsedLines = DEFAULT_MAX_COLLAPSED_LINES;
    private boolean isCollapsed = true;
    private boolean isRelayout = false;
    private SparseBooleanArray collapsedStatus;
    private int position;

    public ExpandableTextView(Context context) {
        super(context);
        init(null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setOrientation(VERTICAL);
        lbText = new TextView(getContext());
        lbText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        lbText.setTextColor(Color.parseColor("#666666"));

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, ATTRS);
            if (a.hasValue(0)) {
                lbText.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(0, 0));
            }
            if (a.hasValue(1)) {
                lbText.setTextColor(a.getColorStateList(1));
            }
            maxCollapsedLines = a.getInt(2, DEFAULT_MAX_COLLAPSED_LINES);
            a.recycle();
        }
        addView(lbText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        btnToggle = new TextView(getContext());
        btnToggle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnToggle.setTextColor(Color.parseColor("#3A8FE0"));
        btnToggle.setText("展开");
        int padding = (int) (6 * getResources().getDisplayMetrics().density);
        btnToggle.setPadding(padding, padding, 0, padding);
        btnToggle.setVisibility(View.GONE);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT;
        addView(btnToggle, lp);
        btnToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isCollapsed = !isCollapsed;
                if (collapsedStatus != null) {
                    collapsedStatus.put(position, isCollapsed);
                }
                btnToggle.setText(isCollapsed ? "展开" : "收起");
                lbText.setMaxLines(isCollapsed ? maxCollapsedLines : Integer.MAX_VALUE);
            }
        });
    }

    /**
     * Keeps the current collapsed state.
     */
    public void setText(CharSequence text) {
        isRelayout = true;
        lbText.setText(text);
        requestLayout();
    }

    /**
     * The state is read from collapsedStatus at position (collapsed if absent), and a toggle is
     * written back there, so a recycled row keeps its own state.
     */
    public void setText(CharSequence text, SparseBooleanArray collapsedStatus, int position) {
        this.collapsedStatus = collapsedStatus;
        this.position = position;
        isCollapsed = collapsedStatus.get(position, true);
        btnToggle.setText(isCollapsed ? "展开" : "收起");
        setText(text);
    }

    /**
     * After new text, measures it at full length once to know whether a toggle is needed.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!isRelayout || getVisibility() == View.GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        isRelayout = false;

        btnToggle.setVisibility(View.GONE);
        lbText.setMaxLines(Integer.MAX_VALUE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (lbText.getLineCount() <= maxCollapsedLines) {
            return;
        }
        if (isCollapsed) {
            lbText.setMaxLines(maxCollapsedLines);
        }
        btnToggle.setVisibility(View.VISIBLE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
