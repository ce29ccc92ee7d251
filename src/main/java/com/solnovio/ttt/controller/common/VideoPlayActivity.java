/*
 * Opens a full-screen, title-less web view that plays one video link. onCreate reads the link,
 * quits at once if it is missing or empty, wires the page's load progress into the progress bar
 * and then calls loadVideo. loadVideo asks the server to turn the link into a player page sized in
 * dp. A non-empty "html" field is loaded with the link as its base URL; anything else, including a
 * failed request, loads the link directly. onDestroy tears the web view down, and finish adds a
 * fade transition.
 */
package com.solnovio.ttt.controller.common;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.net.NetworkManager;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.net.request.VideoUrlConvertReq;
import com.solnovio.ttt.utils.Log;
import com.solnovio.ttt.view.common.WebViewWithProgress;
import com.google.gson.JsonElement;

/**
 * Plays a startup's video full screen. The server turns the video link (extra "url") into a
 * mobile player page ({"html": ...}) sized to the screen; if it cannot, the link itself is loaded.
 */
public class VideoPlayActivity extends BaseActivity {
    public static final String TAG = "VideoPlayActivity";
    public static final String INTENT_URL = "url";

    private WebViewWithProgress webViewWithProgress;

    private String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this call and the
        // full-screen flag come ahead of the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        url = getIntent().getStringExtra(INTENT_URL);
        // Nothing to play. Returning here skips setContentView, so webViewWithProgress stays null,
        // which is why onDestroy checks it.
        if (url == null || url.length() == 0) {
            finish();
            return;
        }

        setContentView(R.layout.video_play_activity);
        webViewWithProgress = (WebViewWithProgress) findViewById(R.id.webViewWithProgress);

        WebView webView = webViewWithProgress.webView;
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // autoplay is requested from the server, so playback must not wait for a tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Without a client set, link navigations would be handed to an outside app; this default
        // client keeps them in the view.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress arrives as 0 to 100 and drives the bar drawn over the web view.
                webViewWithProgress.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });

        loadVideo();
    }

    private void loadVideo() {
        // The player is sized in CSS pixels (dp), which is what the page sees.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        VideoUrlConvertReq req = new VideoUrlConvertReq();
        req.url = url;
        req.autoplay = true;
        // Example: 1080x1920 pixels at density 3.0 gives a 360x640 request; the int cast drops any
        // fraction.
        req.width = (int) (dm.widthPixels / dm.density);
        req.height = (int) (dm.heightPixels / dm.density);

        NetworkManager.startQuery(req, new UiSafeHttpJsonResponseHandler(this) {
            @Override
            public boolean onSuccessJson(JsonElement response) {
                String html = null;
                // Any response that is not an object with an "html" key leaves html null, which
                // falls back to loading the raw link below.
                if (response != null && response.isJsonObject() && response.getAsJsonObject().has("html")) {
                    html = response.getAsJsonObject().get("html").getAsString();
                }
                if (html == null || html.length() == 0) {
                    webViewWithProgress.webView.loadUrl(url);
                } else {
                    // Using the link as the base URL makes relative paths in the returned page
                    // resolve against the video's own site.
                    webViewWithProgress.webView.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
                }
                return false;
            }

            @Override
            public boolean onFailure(int statusCode, String errorInfo) {
                Log.e(TAG, "convert video url failed: " + statusCode + " " + errorInfo);
                // The link is still loaded after a failed conversion, so the video page shows
                // anyway; the superclass then handles the error as usual.
                webViewWithProgress.webView.loadUrl(url);
                return super.onFailure(statusCode, errorInfo);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Destroying the page stops the playback.
        if (webViewWithProgress != null) {
            webViewWithProgress.webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the fade animations replace the default closing transition.
        // It applies to every finish, including the early one in onCreate.
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }
}
