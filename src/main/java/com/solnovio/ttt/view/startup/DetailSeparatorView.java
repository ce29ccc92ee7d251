/*
 * Provides a spacer view that inflates its own layout and lets callers set the height of its inner
 * panel at run time.
 */
package com.solnovio.ttt.view.startup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.solnovio.ttt.R;

public class DetailSeparatorView extends FrameLayout{
    private View panelContent;

    public DetailSeparatorView(Context context) {
        super(context);
        init();
    }
    public DetailSeparatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public DetailSeparatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Precondition: the inflated panel already has layout params, which it gets from the layout.
     * The params object is changed in place, so requestLayout is needed for the new height to take
     * effect.
     */
    public void setHeight(int height){
        panelContent.getLayoutParams().height = height;
        panelContent.requestLayout();
    }

    /**
     * Every constructor calls this, so panelContent is ready before setHeight can be used.
     */
    private void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.detail_separator_view, this);
        panelContent = findViewById(R.id.panelContent);
    }
}
