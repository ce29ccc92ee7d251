/*
 * Title bar for the "me" tab, which inflates title_tab_my into itself. It exposes the title label
 * as lbTitleTitle so callers can set its text. Its left button opens the startup creation guide
 * through CreateStartupGuideFragment.startGuide with this view's context.
 */
package com.solnovio.ttt.view.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.view.startup.CreateStartupGuideFragment;

public class TitleTabMy extends FrameLayout {
    public TextView lbTitleTitle;

    private View mContentView;

    private View btnTitleLeft;
    public TitleTabMy(Context context) {
        super(context);
        init();
    }

    public TitleTabMy(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TitleTabMy(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init(){
        mContentView = LayoutInflater.from(getContext()).inflate(R.layout.title_tab_my, this);
        lbTitleTitle = (TextView) findViewById(R.id.lbTitleTitle);

        // The listener uses getContext() at click time, so the guide starts from whatever context
        // this view was built with.
        findViewById(R.id.btnTitleLeft).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateStartupGuideFragment.startGuide(getContext());
            }
        });
    }
}
