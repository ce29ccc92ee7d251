/*
 * Bottom sheet for sharing either a Startup or a generic ShareInfo to a WeChat chat or the WeChat
 * timeline, with extra buttons to open the followings screen or cancel. The static helpers build
 * the window, load one payload through a setter and show it under a parent view. buildContentView
 * inflates the layout and keeps references to the title and buttons, and the setters then change
 * those views, so the setters depend on it having run first. Each share button checks startup
 * before shareInfo, so a startup wins if both are set, and every button dismisses the window after
 * acting.
 */
package com.solnovio.ttt.view.common;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.me.MyFollowingsForTalkActivity;
import com.solnovio.ttt.model.ShareInfo;
import com.solnovio.ttt.model.Startup;
import com.solnovio.ttt.service.WeChatService;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class ShareBottomPopWindow extends BaseSlideFromBottomPopWindow {
    /**
     * Root of the inflated layout, handed back to the base class as the window content.
     */
    private ViewGroup contentView;

    private TextView lbTitle;
    private View btnShareWeiXin;
    private View btnSharePYQ;
    private View btnShareFollowing;
    private View btnCancel;

    /**
     * Payload for the share buttons; when non-null it takes priority over shareInfo in both WeChat
     * handlers.
     */
    private Startup startup;
    private ShareInfo shareInfo;


    public ShareBottomPopWindow(Context context) {
        super(context);
    }

    /**
     * setStartup runs before show, so the title and payload are already in place when the window
     * appears.
     */
    public static void shareStartup(Context context, Startup startup, View parentView) {
        ShareBottomPopWindow shareBottomPopWindow = new ShareBottomPopWindow(context);
        shareBottomPopWindow.setStartup(startup);
        shareBottomPopWindow.show(parentView);
    }

    public static void share(Context context, ShareInfo shareInfo, View parentView) {
        ShareBottomPopWindow shareBottomPopWindow = new ShareBottomPopWindow(context);
        shareBottomPopWindow.setShareInfo(shareInfo);
        shareBottomPopWindow.show(parentView);
    }


    @Override
    protected ViewGroup buildContentView() {
        // Inflated with a null parent, so the root's XML layout params are not resolved against a
        // parent here.
        contentView = (ViewGroup)LayoutInflater.from(getContext()).inflate(R.layout.share_bottom_pop_window, null);

        lbTitle = (TextView) contentView.findViewById(R.id.lbTitle);
        btnShareWeiXin = contentView.findViewById(R.id.btnShareWeiXin);
        btnSharePYQ = contentView.findViewById(R.id.btnSharePYQ);
        btnShareFollowing = contentView.findViewById(R.id.btnShareFollowing);
        btnCancel = contentView.findViewById(R.id.btnCancel);


        btnShareWeiXin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Targets a chat session; if neither payload is set, nothing is sent but the
                // window still closes.
                if (startup != null) {
                    WeChatService.getInstance().shareStartup(getContext(), startup, SendMessageToWX.Req.WXSceneSession);
                } else if(shareInfo != null){
                    WeChatService.getInstance().shareWebPage(getContext(), SendMessageToWX.Req.WXSceneSession, shareInfo.url, shareInfo.shareTitle, shareInfo.shareDesc, shareInfo.shareImg, null);
                }
                ShareBottomPopWindow.this.dismiss();
            }
        });
        btnSharePYQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (startup != null) {
                    WeChatService.getInstance().shareStartup(getContext(), startup, SendMessageToWX.Req.WXSceneTimeline);
                } else if(shareInfo != null){
                    // The timeline share passes shareTI as the title and no description, unlike
                    // the session share, which uses shareTitle and shareDesc.
                    WeChatService.getInstance().shareWebPage(getContext(), SendMessageToWX.Req.WXSceneTimeline, shareInfo.url, shareInfo.shareTI, null, shareInfo.shareImg, null);
                }
                ShareBottomPopWindow.this.dismiss();
            }
        });
        // setShareInfo hides this button, so it is reachable only for startup shares or when no
        // payload was set.
        btnShareFollowing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MyFollowingsForTalkActivity.class);
                getContext().startActivity(intent);
                ShareBottomPopWindow.this.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareBottomPopWindow.this.dismiss();
            }
        });

        return contentView;
    }



    /**
     * Requires buildContentView to have run, since it writes to lbTitle; it sets the
     * project-sharing title and leaves the followings button visible.
     */
    public void setStartup(Startup startup) {
        this.lbTitle.setText("分享这个项目");
        this.startup = startup;
    }

    /**
     * Also requires the inflated views; hiding the followings button leaves only the two WeChat
     * targets and cancel.
     */
    public void setShareInfo(ShareInfo shareInfo) {
        this.lbTitle.setText("分享");
        this.btnShareFollowing.setVisibility(View.GONE);
        this.shareInfo = shareInfo;
    }
}
