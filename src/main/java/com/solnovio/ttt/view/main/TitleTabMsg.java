/*
 * Title bar for the message tab, which inflates the title_tab_msg layout into itself and keeps a
 * reference to its txtTitle text view.
 */
package com.solnovio.ttt.view.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;

public class TitleTabMsg  extends FrameLayout{
    private TextView txtTitle;
    private View mContentView;
    public TitleTabMsg(Context context) {
        super(context);
        init();
    }

    public TitleTabMsg(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TitleTabMsg(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init(){
         // Passing this view as root attaches the inflated children to it, so inflate returns this
         // view and the lookup on mContentView searches it.
         mContentView = LayoutInflater.from(getContext()).inflate(R.layout.title_tab_msg, this);
         txtTitle = (TextView) mContentView.findViewById(R.id.txtTitle);
    }
}
