/*
 * Shows a caller-supplied view across the host activity below the status bar, with the same size
 * and offset rules as the full-screen base window. If the view is a ViewGroup containing a view
 * with id btnClose, that view is wired to dismiss the popup.
 */
package com.solnovio.ttt.view.common;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.solnovio.ttt.R;
import com.solnovio.ttt.utils.ActivityUtils;

public class FullScreenPopWindow extends PopupWindow {

    //提供一个内容试图，显示之;
    public FullScreenPopWindow(View contentView) {
        // The content view's context is cast to Activity below, so the view must have been
        // inflated with an Activity context.
        super(contentView);
        //---------样式设置
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setAnimationStyle(R.style.PopupAnimation);
        //----------布局设置
        Rect rect = new Rect();
        ((Activity) contentView.getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // For example, a decor height of 1920 with a 72-pixel status bar gives a popup height of
        // 1848.
        int statusBarHeight = rect.top;
        Activity activity = ActivityUtils.scanForActivity(contentView.getContext());
        int width = activity.getWindow().getDecorView().getWidth();
        int height = activity.getWindow().getDecorView().getHeight();
        this.setWidth(width);
        this.setHeight(height - statusBarHeight);//这里需要减去顶部导航条的高度
        //----------Focus
        this.setFocusable(true);//内部处理点击事件,实现按钮级别的查看;
        //----------处理一下关闭事件，如果按钮的话──其实可以优化一下，这样耦合在一起真是不好
        if(contentView instanceof  ViewGroup){
            View vClose = contentView.findViewById(R.id.btnClose);
            if (vClose != null) {
                vClose.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FullScreenPopWindow.this.dismiss();
                    }
                });
            }
        }
    }

    //显示之，这里其实需要优化一下
    public void show(View parentView) {
        // y equals the status bar height, so the popup sits directly under the status bar and, at
        // the reduced height, ends at the screen bottom.
        Rect rect = new Rect();
        ((Activity) this.getContentView().getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        showAtLocation(parentView, Gravity.NO_GRAVITY, 0, statusBarHeight);
    }
}
