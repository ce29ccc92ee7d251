package com.solnovio.ttt.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A WebView with a thin loading bar along its top edge. The owner configures webView itself and
 * feeds the load progress (0-100) from its WebChromeClient into setProgress; the bar hides at 100.
 */
public class WebViewWithProgress extends FrameLayout {
    public WebView webView;
    private ProgressBar pgsLoading;

    public WebViewWithProgress(Context context) {
        super(context);
        init();
    }

    public WebViewWithProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebViewWithProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        webView = new WebView(getContext());
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        pgsLoading = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        pgsLoading.setMax(100);
        int height = (int) (3 * getResources().getDisplayMetrics().density);
        addView(pgsLoading, new LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.TOP));
    }

    public void setProgress(int newProgress) {
        pgsLoading.setProgress(newProgress);
        pgsLoading.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
    }
}
