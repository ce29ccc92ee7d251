/*
 * Builds a dialog with an optional title and subtitle and three buttons: share an invitation web
 * page to a WeChat chat session, share it to the WeChat timeline, or cancel. Each static factory
 * creates the dialog, fills the texts and attaches click handlers that compose the message, send
 * it through WeChatService, record a share_app event with share_to and share_for properties and
 * then dismiss; the factory finally shows the dialog and returns it. The two relation factories
 * only choose texts and an event name and delegate to the parameterized shareApp. The layout is
 * inflated in the constructor, so labels and listeners can be set before show().
 */
package com.solnovio.ttt.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.relation.MyRelationshipResultActivity;
import com.solnovio.ttt.model.User;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.WeChatService;
import com.solnovio.ttt.utils.ImageUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.stat.StatService;

import java.util.Properties;

public class DialogShare
        extends AlertDialog {

    public View contentView;
    public TextView lbTitle;
    public TextView lbSubTitle;
    public View btnShareSession;
    public View btnShareTimeLine;
    public View btnCancel;

    public DialogShare(Context context) {
        super(context);

        // onCreate later calls setCancelable(true), which leaves this setting in place, so the
        // back key cancels the dialog but taps outside it do not.
        setCanceledOnTouchOutside(false);

        // init() inflates the content before onCreate, so the public view fields are usable right
        // after construction.
        init();
    }

    public static DialogShare shareApp(final Context ctx) {

        final DialogShare dialog = new DialogShare(ctx);
        dialog.setSubTitle("邀请好友一起来，扩展你的二度人脉\n熟人圈投融资更靠谱");
        dialog.btnShareTimeLine.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The userId query parameter is appended only for an authenticated account, e.g.
                // user 42 gets ?userId=42.
                String url = "http://www.share-host.example/topic/appios.html";
                if (AccountService.getInstance().isAuthed()) {
                    url += "?userId=" + String.valueOf(AccountService.getInstance().userId);
                }
                String title = "创业投融资去哪，推荐天天投";
                String desc = "";
                // The description follows the current user's level and founder values: a level
                // above 0 wins, then a founder value above 0, then the generic text when either is
                // 0; if both are negative no branch matches and the description stays empty.
                User me = AccountService.getInstance().me;
                if(me.level > 0)
                {
                  desc = "我是"+me.name+"， 正在天天投找二度人脉、熟人圈项目，邀请你一起来！";
                }
                else if(me.founder > 0 ){
                  desc = "我是"+me.name+"，正在天天投找二度人脉、熟人圈投资人，邀请你一起来！";
                }
                else if(me.level == 0 || me.founder == 0 ){
                  desc = "我是"+me.name+"，正在天天投找二度人脉、熟人投融资，邀请你一起来！";
                }
                // The launcher icon becomes the thumbnail; getAppThumb passes null here if
                // decoding it fails.
                WeChatService.getInstance().shareWebPage(ctx,
                        SendMessageToWX.Req.WXSceneTimeline,
                        url,
                        title,
                        desc,
                        dialog.getAppThumb(R.drawable.ic_launcher));

                Properties props = new Properties();
                // This default invitation always tags the event with share_for install.
                props.put("share_to", "wx_timeline");
                props.put("share_for", "install");
                StatService.trackCustomKVEvent(ctx, "share_app", props);

                dialog.dismiss();
            }
        });

        dialog.btnShareSession.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = "http://www.share-host.example/topic/appios.html";
                if (AccountService.getInstance().isAuthed()) {
                    url += "?userId=" + String.valueOf(AccountService.getInstance().userId);
                }
                User me  = AccountService.getInstance().me;
                // Session shares put the user's name in the title and use one fixed description,
                // without the level and founder branches of the timeline button.
                String title =  "我是"+me.name+"，正在天天投找熟人投融资，邀请你一起来";
                String desc = "1000个公司创始人、500个专业投资人，天天投二度人脉服务为您牵线搭桥。";
                WeChatService.getInstance().shareWebPage(ctx,
                        SendMessageToWX.Req.WXSceneSession,
                        url,
                        title,
                        desc,
                        dialog.getAppThumb(R.drawable.ic_launcher));

                Properties props = new Properties();
                props.put("share_to", "wx_session");
                props.put("share_for", "install");
                StatService.trackCustomKVEvent(ctx, "share_app", props);
                dialog.dismiss();
            }
        });

        // The dialog is already open when returned, so callers can still adjust or dismiss it.
        dialog.show();
        return dialog;
    }



    public static DialogShare shareApp(final Context ctx,
                                       String title,
                                       String subTitle,
                                       final String shareTitle,
                                       final String shareContent,
                                       final String event)
    {
        final DialogShare dialog = new DialogShare(ctx);
        // A null title or subtitle keeps that label hidden.
        dialog.setTitle(title);
        dialog.setSubTitle(subTitle);
        dialog.btnShareTimeLine.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = "http://www.share-host.example/topic/appios.html";
                if (AccountService.getInstance().isAuthed()) {
                    url += "?userId=" + String.valueOf(AccountService.getInstance().userId);
                }

                // The timeline share passes shareTitle as both title and description; shareContent
                // reaches only the session share.
                WeChatService.getInstance().shareWebPage(ctx,
                        SendMessageToWX.Req.WXSceneTimeline,
                        url,
                        shareTitle,
                        shareTitle,
                        dialog.getAppThumb(R.drawable.ic_launcher));

                Properties props = new Properties();
                props.put("share_to", "wx_timeline");
                // With a null event the share_for property is left out and the event carries only
                // share_to.
                if(event != null)
                {
                    props.put("share_for", event);
                }

                StatService.trackCustomKVEvent(ctx, "share_app", props);

                dialog.dismiss();
            }
        });

        dialog.btnShareSession.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = "http://www.share-host.example/topic/appios.html";
                if (AccountService.getInstance().isAuthed()) {
                    url += "?userId=" + String.valueOf(AccountService.getInstance().userId);
                }

                WeChatService.getInstance().shareWebPage(ctx,
                        SendMessageToWX.Req.WXSceneSession,
                        url,
                        shareTitle,
                        shareContent,
                        dialog.getAppThumb(R.drawable.ic_launcher));

                Properties props = new Properties();
                props.put("share_to", "wx_session");
                if(event != null)
                {
                    props.put("share_for", event);
                }
                StatService.trackCustomKVEvent(ctx, "share_app", props);
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    public static DialogShare shareAppWhenRelationNone(final Context ctx)
    {
        // Texts for a user with no relations yet; both buttons log their events with share_for
        // relation_none.
        String title = "拓展人脉";
        String subTitle = "邀请好友一起来，拓展你的二度人脉\n熟人圈投融资更靠谱";
        String shareTitle = "我是"+AccountService.getInstance().me.name+
                "，正在天天投上找熟人投融资，邀你加入为我拓展人脉";
        String shareContent = "天天投是一个靠谱的股权众筹平台，你的加入能帮我打通更多创业、投资人脉";

        return shareApp(ctx,
                title,
                subTitle,
                shareTitle,
                shareContent,
                "relation_none");
    }

    public static DialogShare shareAppWhenRelationRank(final Context ctx,
                                                       MyRelationshipResultActivity.Rank rank)
    {
        String title = null;
        String subTitle = null;
        String shareTitle = null;
        String shareContent = null;
        String event = null;
        // rank.brag chooses between a bragging text and a request for more contacts; both insert
        // the rank number, e.g. rank 3 yields 你的人脉在好友中排第3名 in the subtitle.
        if(rank.brag)
        {
            title = "低调炫耀";
            subTitle = "你的人脉在好友中排第"+String.valueOf(rank.rank)+"名\n分享到朋友圈炫耀一下";
            shareTitle = "我是"+AccountService.getInstance().me.name+
                    "，我的人脉在好友中排第"+String.valueOf(rank.rank)+
                    "名，你也来天天投找熟人投融资吧";

            shareContent = "天天投是一个靠谱的股权众筹平台，你可以通过我的人脉找到靠谱的创业项目或投资人";
            event = "relation_brag";
        }
        else
        {
            title = "求人脉";
            subTitle = "你的人脉在好友中排第"+String.valueOf(rank.rank)+"名\n分享到朋友圈，获取更多人脉";
            shareTitle = "我是"+AccountService.getInstance().me.name+
                    "，正在天天投上找熟人投融资，邀你加入为我拓展人脉";
            shareContent = "天天投是一个靠谱的股权众筹平台，你的加入能帮我打通更多创业、投资人脉";
            event = "relation_promotion";
        }

        return shareApp(ctx,
                title,
                subTitle,
                shareTitle,
                shareContent,
                event);
    }

    private void init() {

        // Inflated without a parent because onCreate installs it as the dialog's whole content.
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_share_app, null);

        lbTitle = (TextView) contentView.findViewById(R.id.lbTitle);
        lbSubTitle = (TextView) contentView.findViewById(R.id.lbSubTitle);
        btnShareSession = contentView.findViewById(R.id.btnShareSession);
        btnShareTimeLine = contentView.findViewById(R.id.btnShareTimeline);
        btnCancel = contentView.findViewById(R.id.btnCancel);

        // Both labels start hidden and appear only when setTitle or setSubTitle receive non-null
        // text.
        lbTitle.setVisibility(View.GONE);
        lbSubTitle.setVisibility(View.GONE);

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Color 0 is fully transparent, so only the inflated layout's own background shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        setContentView(contentView);
        setCancelable(true);
    }

    /**
     * Decodes the drawable and converts it to bytes for the share thumbnail; any Exception or
     * OutOfMemoryError is printed and null is returned.
     */
    private byte[] getAppThumb(int resid) {

        try {
            Bitmap bmp = BitmapFactory.decodeResource(getContext().getResources(), resid);
            return ImageUtils.bmpToByteArray(bmp, true);

        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError er) {
            er.printStackTrace();
        }

        return null;
    }

    /**
     * This String overload writes to the custom lbTitle label rather than the window title; null
     * hides the label.
     */
    public void setTitle(String title) {
        if (title != null) {
            lbTitle.setVisibility(View.VISIBLE);
            lbTitle.setText(title);

        } else {
            lbTitle.setVisibility(View.GONE);
        }
    }

    public void setSubTitle(String content) {
        if (content == null) {
            lbSubTitle.setVisibility(View.GONE);

        } else {
            lbSubTitle.setVisibility(View.VISIBLE);
            lbSubTitle.setText(content);
        }
    }
}
