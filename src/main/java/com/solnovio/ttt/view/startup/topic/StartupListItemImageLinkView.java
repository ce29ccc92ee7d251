/*
 * Shows one image-link topic as a clickable picture. setTopicImageLink stores the topic and starts
 * an image load, and a tap opens either a web page or a filtered startup list, depending on the
 * link's url.
 */
package com.solnovio.ttt.view.startup.topic;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.common.WebViewActivity;
import com.solnovio.ttt.controller.startup.StartupListActivity;
import com.solnovio.ttt.model.topic.TopicImageLink;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class StartupListItemImageLinkView extends FrameLayout {
    public ImageView imgContent;
    /**
     * Public so StartupListItemHeader's adapter can compare pages by this instance.
     */
    public TopicImageLink topicImageLink;

    public StartupListItemImageLinkView(Context context) {
        super(context);
        init();
    }

    public StartupListItemImageLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StartupListItemImageLinkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.startup_list_item_image_link_view, this);
        imgContent = (ImageView)findViewById(R.id.imgContent);
        imgContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing until a topic with a url is set. A url starting with "http" opens
                // in the web view with its share info. Any other value becomes the strFilter of a
                // startup list titled with the topic name.
                if (topicImageLink != null && topicImageLink.url != null) {
                    if (topicImageLink.url.startsWith("http")) {
                        WebViewActivity.showWebView(getContext(), topicImageLink.name, topicImageLink.url, topicImageLink.getShareInfo());
                    } else {
                        Intent intent = new Intent(getContext(), StartupListActivity.class);
                        intent.putExtra("title", topicImageLink.name);
                        intent.putExtra("strFilter", topicImageLink.url);
                        getContext().startActivity(intent);
                    }
                }
            }
        });
    }

    public void setTopicImageLink(TopicImageLink topic) {
        // A null topic is ignored, leaving any earlier topic and image in place.
        if (topic != null) {
            topicImageLink = topic;
            ImageLoader.getInstance().displayImage(topic.image, imgContent, ImageLoaderUtils.getCommonImageOptions());
        }
    }
}
