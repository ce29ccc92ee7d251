/*
 * Shows a title and a long text in a full-screen popup. showTextDetail builds a TextDetailView,
 * fills both labels and shows it in a FullScreenPopWindow over the Activity's content view.
 */
package com.solnovio.ttt.controller.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.view.common.FullScreenPopWindow;

/**
 * @Title: TextDetailView.java
 * @Package com.solnovio.ttt.controller.common
 * @Description: 显示长文本
 */
public class TextDetailView extends FrameLayout {
    public View btnClose;
    public TextView lbDesc;
    public TextView lbTitle;
    public String desc;
    public String title;

    /**
     * context must be an Activity; otherwise the cast throws ClassCastException.
     */
    public static void showTextDetail(Context context, String title,String desc) {
        TextDetailView textDetailView = new TextDetailView(context);
        textDetailView.setTitle(title);
        textDetailView.setDesc(desc);
        FullScreenPopWindow popWindow = new FullScreenPopWindow(textDetailView);
        popWindow.show(((Activity)context).getWindow().findViewById(android.R.id.content));
    }

    public TextDetailView(Context context) {
        super(context);
        init();
    }

    public TextDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this, so the labels and the close button are found however the view
     * is created.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.text_detail, this);
        lbTitle = (TextView) findViewById(R.id.lbTitle);
        lbDesc = (TextView) findViewById(R.id.lbDesc);
        btnClose = findViewById(R.id.btnClose);
    }

    public void setTitle(String title) {
        this.title = title;
        // A null title is shown as empty text, while the field keeps the null.
        lbTitle.setText(title == null ? "" : title);
    }

    public void setDesc(String desc) {
        this.desc = desc;
        // A null desc is shown as empty text, while the field keeps the null.
        lbDesc.setText(desc == null ? "" : desc);
    }

}
