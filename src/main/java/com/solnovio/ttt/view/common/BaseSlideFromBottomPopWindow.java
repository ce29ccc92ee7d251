/*
 * Abstract popup covering the activity below the status bar, whose content view is a
 * BaseSlideFromBottomWindow holding a body built by the subclass. A click on that panel calls
 * dismiss. The overridden dismiss first hands a callback to the panel's hideContent, and only that
 * callback performs the real PopupWindow dismissal.
 */
package com.solnovio.ttt.view.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.solnovio.ttt.R;
import com.solnovio.ttt.utils.ActivityUtils;

/**
 * 用于下层View显示的PopupWindow;
 */
public abstract class BaseSlideFromBottomPopWindow extends PopupWindow {

    private Context context;

    public Context getContext() {
        return context;
    }

    public BaseSlideFromBottomWindow panelWindow;
    public ViewGroup panelContentContainer;
    public View panelContent;

    public BaseSlideFromBottomPopWindow(Context ctx) {
        super(ctx);
        this.context = ctx;
        // The panel view carries ctx as its context, and that context is cast to Activity below,
        // so ctx must be an Activity.
        panelWindow = new BaseSlideFromBottomWindow(ctx);
        //---父类的设置
        this.setContentView(panelWindow);
        // 设置SelectPicPopupWindow弹出窗体动画效果
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setAnimationStyle(R.style.PopupAnimation);

        // Height is the decor height minus the status bar, so with y=statusBarHeight in show the
        // popup reaches the screen bottom.
        Rect rect = new Rect();
        ((Activity) panelWindow.getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        Activity activity = ActivityUtils.scanForActivity(ctx);
        int width = activity.getWindow().getDecorView().getWidth();
        int height = activity.getWindow().getDecorView().getHeight();
        this.setWidth(width);
        this.setHeight(height - statusBarHeight);

        this.setFocusable(true);//内部处理点击事件,实现按钮级别的查看;
        this.setOutsideTouchable(true);//外部处理点击事件,实现点击自动关闭;

        panelContentContainer = (FrameLayout) panelWindow.findViewById(R.id.panelContentContainer);
        // This runs inside the base constructor, before the subclass's field initializers and
        // constructor body. An override must not rely on subclass fields. A null return leaves the
        // container's existing children in place.
        panelContent = buildContentView();

        if (panelContent != null) {
            panelContentContainer.removeAllViews();
            panelContentContainer.addView(panelContent);
        }
        // Panel clicks go through the overridden dismiss, so they also wait for hideContent before
        // the popup closes.
        panelWindow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseSlideFromBottomPopWindow.this.dismiss();
            }
        });
    }

    abstract protected View buildContentView();

    public void show(View parentView) {
        ActivityUtils.scanForActivity(context);
        Rect rect = new Rect();
        ((Activity) this.getContentView().getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        showAtLocation(parentView, Gravity.NO_GRAVITY, 0, statusBarHeight);
    }

    /**
     * Any caller of dismiss, including the panel click above, reaches super.dismiss only when
     * hideContent runs the callback. If it never does, the popup stays showing.
     */
    @Override
    public void dismiss() {
        //内部自动view屏幕下方消失，结束关闭popup
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                BaseSlideFromBottomPopWindow.super.dismiss();
            }
        };
        panelWindow.hideContent(callback);
    }
}
