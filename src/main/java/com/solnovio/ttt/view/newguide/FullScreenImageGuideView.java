package com.solnovio.ttt.view.newguide;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * One-time "new feature" guide: a full-screen image, shown in a FullScreenPopWindow. The caller
 * sets the picture on imgView and closes the window on a click on this view.
 */
public class FullScreenImageGuideView extends FrameLayout {
    public ImageView imgView;

    public FullScreenImageGuideView(Context context) {
        super(context);
        init();
    }

    public FullScreenImageGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FullScreenImageGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        imgView = new ImageView(getContext());
        imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imgView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
