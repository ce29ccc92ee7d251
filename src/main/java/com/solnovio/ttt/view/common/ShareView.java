/*
 * Full-screen panel that shares either a Startup or a User to a WeChat chat or the timeline.
 * showSharePanel creates the view and lets setShareEntity pick the title from the entity's type.
 * It then wraps the view in a FullScreenPopWindow over the activity's content area and attaches
 * click handlers that dispatch on the same type check. The entity is held as a plain Object, and a
 * value that is neither Startup nor User gets no title change; its share buttons only dismiss the
 * window.
 */
package com.solnovio.ttt.view.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.service.WeChatService;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class ShareView extends FrameLayout {
    public TextView lbTitle;
    public View btnShareSession;
    public View btnShareTimeline;
    public View btnClose;

    /**
     * Expected to be a Startup or a User; any other value is stored but ignored by the title and
     * share logic.
     */
    private Object shareEntity;

    /**
     * The context must be an Activity, since it is cast to one to find the content root. The
     * handlers are attached after show and capture the final parameters rather than reading the
     * view's field.
     */
    public static void showSharePanel(final Context context, final Object shareEntity){
        ShareView sharePopWindow = new ShareView(context);
        sharePopWindow.setShareEntity(shareEntity);
        final FullScreenPopWindow popWindow = new FullScreenPopWindow(sharePopWindow);
        popWindow.show(((Activity) context).getWindow().findViewById(android.R.id.content));
        sharePopWindow.btnShareSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Startup is checked before User; either way the panel is dismissed after the
                // share call.
                if (shareEntity instanceof Startup) {
                    Startup startup = (Startup) shareEntity;
                    WeChatService.getInstance().shareStartup(context, startup, SendMessageToWX.Req.WXSceneSession);
                } else if(shareEntity instanceof User){
                    User user = (User) shareEntity;
                    WeChatService.getInstance().shareInvestor(context, user, SendMessageToWX.Req.WXSceneSession);
                }
                popWindow.dismiss();
            }
        });
        sharePopWindow.btnShareTimeline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareEntity instanceof Startup) {
                    Startup startup = (Startup) shareEntity;
                    WeChatService.getInstance().shareStartup(context, startup, SendMessageToWX.Req.WXSceneTimeline);
                } else if(shareEntity instanceof User){
                    User user = (User) shareEntity;
                    WeChatService.getInstance().shareInvestor(context, user, SendMessageToWX.Req.WXSceneTimeline);
                }
                popWindow.dismiss();
            }
        });
    }

    /**
     * Picks the title: incubator-type startups get the incubator title, other startups (including
     * those with a null type) get the project title, and users get a generic one.
     */
    public void setShareEntity(Object shareEntity) {
        this.shareEntity = shareEntity;
        if (shareEntity instanceof Startup) {
            Startup startup = (Startup) shareEntity;
            if(startup.type != null && startup.type == Const.StartupType.Incubator){
                lbTitle.setText("分享孵化器");
            } else{
                lbTitle.setText("分享项目");
            }
        } else if(shareEntity instanceof User){
            lbTitle.setText("分享");
        }
    }

    public ShareView(Context context) {
        super(context);
        init();
    }

    public ShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflates into this frame, so the layout's content becomes children of this view. Every
     * constructor calls this, so the public button fields are bound once construction returns.
     */
    private void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.share_view, this);
        lbTitle = (TextView) findViewById(R.id.lbTitle);
        btnShareSession = findViewById(R.id.btnShareSession);
        btnShareTimeline = findViewById(R.id.btnShareTimeline);
        btnClose = findViewById(R.id.btnClose);
    }
}
