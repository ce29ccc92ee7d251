/*
 * Section header that inflates its own layout and exposes one title label. setTitle shows null as
 * empty text.
 */
package com.solnovio.ttt.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;

/**
 * todo 用于显示那个每个块的头，要修改这个模块啦；
 */
public class SessionHeaderView extends FrameLayout {


    public SessionHeaderView(Context context) {
        super(context);
        init();
    }

    public SessionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SessionHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this, so lbTitle is set before setTitle can be called.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.session_header_view, this);
        lbTitle = (TextView) findViewById(R.id.lbTitle);
    }

    private TextView lbTitle;

    public void setTitle(String titile) {
        lbTitle.setText(titile == null ? "" : titile);
    }
}
