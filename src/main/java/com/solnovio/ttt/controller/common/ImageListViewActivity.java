/*
 * Shows the image URLs passed as a JSON string array in the "images" extra as one scrolling,
 * zoomable web page. Each URL becomes a full-width img tag inserted into an HTML template, and the
 * page is loaded into the progress-bar web view, whose bar follows the page's load progress.
 */
package com.solnovio.ttt.controller.common;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.BaseActivity;
import com.solnovio.ttt.utils.GSONUtil;
import com.solnovio.ttt.view.base.TitleDefault;
import com.solnovio.ttt.view.common.WebViewWithProgress;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class ImageListViewActivity extends BaseActivity{
    public final static String INTENT_IMAGES_URLS = "images";

    private List<String> imageUrls;


    /**
     * Page template; {{content}} is replaced once in onCreate with the img tags, and the body
     * color is the backdrop around the images.
     */
    private String html= "<html>\n" +
            "<head>\n" +
            "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=0, maximum-scale=3, user-scalable=yes\" />\n" +
            "</head>\n" +
            "<body style=\"margin:0; padding:0; background-color:#43444e\">\n"+
                "{{content}}\n" +
            "</body>\n" +
            "</html>";

    private TitleDefault titleDefault;
    private WebViewWithProgress webViewWithProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String strImage = getIntent().getStringExtra(INTENT_IMAGES_URLS);
        if (strImage != null && strImage.length() > 0){
            imageUrls = GSONUtil.getGsonInstence().fromJson(strImage, new TypeToken<List<String>>(){}.getType());
        }

        // A missing, empty or JSON null extra leaves the list null; the empty list then yields a
        // page with only the background.
        if (imageUrls == null){
            imageUrls = new ArrayList<String>();
        }


        setContentView(R.layout.image_list_view_activity);

        titleDefault = (TitleDefault) this.findViewById(R.id.title);
        titleDefault.setTitle("商业计划");
        webViewWithProgress = (WebViewWithProgress) this.findViewById(R.id.webViewWithProgress);


            WebView webView = webViewWithProgress.webView;
            WebSettings mWebSettings = webView.getSettings();
            mWebSettings.setSupportZoom(true);
            mWebSettings.setBuiltInZoomControls(true);


            mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

            mWebSettings.setUseWideViewPort(true);   //把当前页面的尺寸缩放到 适应手机屏幕的大小。
            // Together with the wide viewport this opens the page zoomed out to the screen width,
            // while the zoom controls allow up to the viewport's maximum-scale of 3.
            mWebSettings.setLoadWithOverviewMode(true);

        webView.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    webViewWithProgress.setProgress(newProgress);
                    super.onProgressChanged(view, newProgress);
                }
            }
        );

        StringBuilder sb = new StringBuilder();
        for (String url : imageUrls){
            // URLs are HTML-escaped so a quote or ampersand stays inside the src attribute, and a
            // null entry gives an empty src; e.g. b&c.png is written as src="b&amp;c.png".
            sb.append("<img  src=\"" + TextUtils.htmlEncode(url == null ? "" : url) + "\" style=\"width: 100%\">");
        }
        html = html.replace("{{content}}", sb.toString());
        // loadData reads the page as a data URL, so "%" and "#" (as in "#43444e") are escaped.
        webView.loadData(html.replace("%", "%25").replace("#", "%23"), "text/html", "utf-8");

    }
}
