/*
 * Footer with two panels that are shown one at a time: a loading panel with an animated GIF and a
 * loaded-all panel with a message. It starts in the loading state. showLoadedStatus and
 * showLoadedInfo switch to the finished panel, and showLoadingStatus switches back.
 */
package com.solnovio.ttt.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.solnovio.ttt.R;

/**
 * 用于ListView的加载更多，多和不显示，N种状态显示（隐藏、加载中、没有更多了）
 * <p/>
 * TODO：这个样式还要再修改的，N种状态的
 */
public class ListViewFooter extends FrameLayout {
    public ListViewFooter(Context context) {
        super(context);
        init();
    }

    public ListViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListViewFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private View panelLoading;
    private View panelLoadedAll;
    private TextView lbLoadedInfo;

    private void init() {
        // Inflated with this as root, so the layout's views become children of this FrameLayout
        // and the findViewById calls below search them.
        LayoutInflater.from(getContext()).inflate(R.layout.listview_footer_load_more, this);

        panelLoading = findViewById(R.id.panelLoading);
        panelLoadedAll = findViewById(R.id.panelLoadedAll);
        lbLoadedInfo = (TextView) findViewById(R.id.lbLoadedInfo);
        gifView= (GifView) findViewById(R.id.gifview);

        gifView.setGifImage(R.drawable.icon_loading_gif);

        // The footer starts out showing the loading panel.
        showLoadingStatus();

    }

    GifView gifView;

    /**
     * 显示为加载中
     */
    public void showLoadingStatus() {
        // Each switch sets both panels, so exactly one is visible whatever the previous state was.
        panelLoading.setVisibility(VISIBLE);
        panelLoadedAll.setVisibility(GONE);
    }

    /**
     * 显示已加载完毕
     */
    public void showLoadedStatus() {
        panelLoading.setVisibility(GONE);
        panelLoadedAll.setVisibility(VISIBLE);
    }

    /**
     * 也是显示已加载状态的
     *
     * @param info 显示到界面的加载完毕提示文字
     */
    public void showLoadedInfo(String info) {
        showLoadedStatus();
        // Null leaves the previous message in place, whether from the layout or an earlier call.
        if (info != null) {
            lbLoadedInfo.setText(info);
        }
    }
}
