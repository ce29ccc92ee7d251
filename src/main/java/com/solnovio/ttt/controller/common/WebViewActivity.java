/*
 * Opens an in-app browser for one URL under a title bar. Callers use showWebView, which packs the
 * title, the URL and an optional ShareInfo (as Gson JSON) into the intent. onCreate unpacks them,
 * decodes the ShareInfo, builds the title bar and web view, and then loads the URL. The bar shows
 * the given title or, when none was given, the title the page reports once it loads. Back presses
 * walk the page history before leaving the screen.
 */
package com.solnovio.ttt.controller.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.model.ShareInfo;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.common.ShareBottomPopWindow;
import com.solnovio.ttt.view.common.WebViewWithProgress;

/**
 * Shows a web page (http(s) or file:///android_asset/) under a title bar. With a ShareInfo the
 * title bar gets a share button. Back goes back in the page history first.
 */
public class WebViewActivity extends BaseActivity {
    public static final String INTENT_TITLE = "title";
    public static final String INTENT_URL = "url";
    public static final String INTENT_SHARE_INFO = "shareInfo";

    private TitleDefault titleDefault;
    private WebViewWithProgress webViewWithProgress;

    private String strTitle;
    private ShareInfo shareInfo;

    public static void showWebView(Context ctx, String title, String url) {
        // Delegates with no share info, so no share button appears.
        showWebView(ctx, title, url, null);
    }

    /**
     * @param title null shows the page's own title
     * @param shareInfo may be null, then no share button is shown
     */
    public static void showWebView(Context ctx, String title, String url, ShareInfo shareInfo) {
        Intent intent = new Intent(ctx, WebViewActivity.class);
        intent.putExtra(INTENT_TITLE, title);
        intent.putExtra(INTENT_URL, url);
        if (shareInfo != null) {
            // ShareInfo travels as a JSON string, so the model needs no Parcelable or Serializable
            // support; onCreate reverses this with the same Gson instance.
            intent.putExtra(INTENT_SHARE_INFO, GSONUtil.getGsonInstence().toJson(shareInfo));
        }
        ctx.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        strTitle = getIntent().getStringExtra(INTENT_TITLE);
        String url = getIntent().getStringExtra(INTENT_URL);
        String strShareInfo = getIntent().getStringExtra(INTENT_SHARE_INFO);
        // An absent or empty extra leaves shareInfo null, and that null is what later decides that
        // no share button is added.
        if (strShareInfo != null && strShareInfo.length() > 0) {
            shareInfo = GSONUtil.getGsonInstence().fromJson(strShareInfo, ShareInfo.class);
        }

        setContentView(R.layout.web_view_activity);

        titleDefault = (TitleDefault) findViewById(R.id.title);
        webViewWithProgress = (WebViewWithProgress) findViewById(R.id.webViewWithProgress);

        // With no title passed, the bar stays blank until onReceivedTitle fills it in.
        titleDefault.setTitle(strTitle == null ? "" : strTitle);
        if (shareInfo != null) {
            titleDefault.setRightButton(R.drawable.icon_share_black, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareBottomPopWindow.share(WebViewActivity.this, shareInfo, v);
                }
            });
        }

        WebView webView = webViewWithProgress.webView;
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Links open inside this view instead of an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                webViewWithProgress.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A title from the caller always wins; page titles only fill in when none was
                // given, including on later pages.
                if (strTitle == null) {
                    titleDefault.setTitle(title);
                }
            }
        });

        // A null URL leaves the view empty while the title bar still works.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Stepping back through the page history first means links followed inside the view don't
        // close the screen; only from the first page does back finish the activity.
        if (webViewWithProgress.webView.canGoBack()) {
            webViewWithProgress.webView.goBack();
            return;
        }
        super.onBackPressed();
    }
}
