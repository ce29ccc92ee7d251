/*
 * Abstract popup that fills the host activity below the status bar, framed by a shared layout with
 * a title, a separator and a close button. The constructor inflates that frame and sizes the popup
 * from the activity's decor view. show asks the subclass for its body through buildContentView,
 * adds it to the content panel, and places the popup at the status-bar offset.
 */
package com.solnovio.ttt.view.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.utils.ActivityUtils;

/**
 * 全屏显示的PopupWindow;
 */
public abstract class BaseFullScreenWindow extends PopupWindow {

    private Context context;
    private ViewGroup mView;
    private TextView lbTitle;
    private View vTitleSeperator;
    private View btnClose;

    public Context getContext() {
        return context;
    }

    public BaseFullScreenWindow(Context ctx) {
        super(ctx);
        this.context = ctx;
        // Inflated with a null root. The context is later cast to Activity, so ctx must be an
        // Activity.
        mView = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.base_full_screen_window, null);

        lbTitle = (TextView) mView.findViewById(R.id.lbTitle);

        vTitleSeperator = mView.findViewById(R.id.vTitleSeperator);
        //---父类的设置
        this.setContentView(mView);
        // 设置SelectPicPopupWindow弹出窗体动画效果
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setAnimationStyle(R.style.PopupAnimation);

        // The top of the visible display frame is the status bar height. For example, a decor
        // height of 1920 and rect.top of 72 give a 1848-pixel popup that show places at y=72, so
        // it ends exactly at the bottom of the screen.
        Rect rect = new Rect();
        ((Activity) mView.getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        Activity activity = ActivityUtils.scanForActivity(mView.getContext());
        // The decor view reports 0 width and height until it has been laid out, so this window
        // must be built after the activity's first layout pass.
        int width = activity.getWindow().getDecorView().getWidth();
        int height = activity.getWindow().getDecorView().getHeight();
        this.setWidth(width);
        this.setHeight(height - statusBarHeight);//这里需要减去顶部导航条的高度

        // Focusable lets the popup take key and touch focus for its own buttons.
        this.setFocusable(true);//内部处理点击事件,实现按钮级别的查看;
        btnClose = mView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseFullScreenWindow.this.dismiss();
            }
        });
    }

    abstract protected View buildContentView();

    public void show(View parentView) {
        // The body is built here at show time, not in the constructor, so buildContentView can use
        // subclass fields that are set after construction.
        FrameLayout panelContent = (FrameLayout) mView.findViewById(R.id.panelContent);
        //动态生成一个视图，并将其放入mContentView内部
        panelContent.addView(buildContentView());
        // The offset is recomputed on each show to match the status-bar height subtracted in the
        // constructor.
        Rect rect = new Rect();
        ((Activity) this.getContentView().getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        showAtLocation(parentView, Gravity.NO_GRAVITY, 0, statusBarHeight);
    }

    public void setTitle(String title) {
        lbTitle.setText(title);
    }

    /**
     * The title and its separator are toggled together with the same visibility constant.
     */
    public void setTitleVisibility(int v){
        lbTitle.setVisibility(v);
        vTitleSeperator.setVisibility(v);
    }
    public void setBtnCloseVisibility(int v){
        btnClose.setVisibility(v);
    }
}
