/*
 * Chat title bar that inflates its layout into itself and exposes the title, subtitle, back button
 * and info button as public fields, so the hosting screen can fill them in and wire them up.
 */
package com.solnovio.ttt.view.im;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;

public class TitleChat extends FrameLayout {

    public TextView lbTitle;
    public TextView lbSubTitle;
    public View btnBack;
    public View btnTaInfo;

    public TitleChat(Context context) {
        super(context);
        init();
    }

    public TitleChat(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TitleChat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs from every constructor; a field stays null if the layout has no view with the matching
     * id.
     */
    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.title_chat, this);
        lbTitle = (TextView) findViewById(R.id.lbTitle);
        lbSubTitle = (TextView) findViewById(R.id.lbSubTitle);
        btnBack = findViewById(R.id.btn_ll_back);
        btnTaInfo = findViewById(R.id.btn_ta_info);
    }
}
