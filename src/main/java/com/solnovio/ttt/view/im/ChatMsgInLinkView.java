package com.solnovio.ttt.view.im;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.common.WebViewActivity;
import com.solnovio.ttt.controller.investor.InvestorDetailActivity;
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.message.msgbody.ELinkMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.LinkMsgBody;
import com.solnovio.ttt.im.util.MessageUtils;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.MediaUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ChatMsgInLinkView extends ChatMsgIncomming {
    public static final String TAG = "ChatMsgInRequestReferView";

    private View mMsgBodyView = null;

    private TextView lbTitle;
    private TextView lbDesc;

    private View panelEntity;
    private TextView lbSubTitle;
    private TextView lbSubDesc;
    private ImageView imgThumb;


    private ChatModel chat;


    public ChatMsgInLinkView(Context context) {
        super(context);
    }

    public ChatMsgInLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatMsgInLinkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public View createMsgBodyView() {
        // With a null parent the root's layout_ attributes are lost, hence the explicit
        // full-width, wrap-height LayoutParams below.
        mMsgBodyView = LayoutInflater.from(getContext()).inflate(R.layout.chat_msg_incomming_link, null);
        lbTitle = (TextView)mMsgBodyView.findViewById(R.id.lbTitle);
        lbDesc = (TextView)mMsgBodyView.findViewById(R.id.lbDesc);

        panelEntity = mMsgBodyView.findViewById(R.id.panelEntity);
        lbSubTitle = (TextView)mMsgBodyView.findViewById(R.id.lbSubTitle);
        lbSubDesc = (TextView)mMsgBodyView.findViewById(R.id.lbSubDesc);
        imgThumb = (ImageView) mMsgBodyView.findViewById(R.id.imgThumb);

        mMsgBodyView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));



        mMsgBodyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chat != null && chat.message != null && (chat.message.getMsgBody() instanceof LinkMsgBody) ){
                    LinkMsgBody msgBody = (LinkMsgBody)chat.message.getMsgBody();
                    String url = msgBody.url;
                    if (url != null && url.startsWith("solnovio://")) {
                        Const.EntityType entityType = MessageUtils.getEntityTypeFromUrl(url);
                        long entityId = MessageUtils.getEntityIdFromUrl(url);
                        if (entityType != null && entityId > 0) {
                            if (Const.EntityType.Startup == entityType) {
                                StartupDetailActivity.showStartup(getContext(), entityId, null);
                            } else if (Const.EntityType.User == entityType) {
                                InvestorDetailActivity.showUser(getContext(), entityId, null);
                            }
                        }
                    } else if (url != null && url.startsWith("http")) {
                        WebViewActivity.showWebView(getContext(), null, url);
                    }
                }
            }
        });


        return mMsgBodyView;
    }


    @Override
    public void setMessage(List<ChatModel> chats, int position) {
        super.setMessage(chats, position);
        ChatModel chat = chats.get(position);
        // The type check guards the cast below. A chat of another body type leaves the views and
        // the chat field untouched.
        if (chat != null && (chat.message.getMsgBody() instanceof LinkMsgBody)){
            this.chat = chat;
            LinkMsgBody msgBody = (LinkMsgBody)chat.message.getMsgBody();
            lbTitle.setText(msgBody.title == null? "":msgBody.title);
            lbDesc.setText(msgBody.desc == null? "" : msgBody.desc);

            // Visibility is set in both branches because setMessage can run again on the same view
            // with another chat. Without the GONE branch, a plain link could keep showing the
            // entity panel left from an earlier ELinkMsgBody.
            if (msgBody instanceof ELinkMsgBody) {
                panelEntity.setVisibility(View.VISIBLE);
                ELinkMsgBody eLinkMsgBody = (ELinkMsgBody)msgBody;
                lbSubTitle.setText(eLinkMsgBody.subtitle == null ? "" :eLinkMsgBody.subtitle);
                lbSubDesc.setText(eLinkMsgBody.subdesc == null ? "" :eLinkMsgBody.subdesc);
            } else {
                panelEntity.setVisibility(View.GONE);
            }


            // A thumb that ImageLoaderUtils recognises as a resource drawable gets the resource
            // options. All other thumbs go through the common network image options, after
            // MediaUtils.logos in both cases.
            if (ImageLoaderUtils.isResourceDrawable(msgBody.thumb)) {
                ImageLoader.getInstance().displayImage(MediaUtils.logos(msgBody.thumb), imgThumb, ImageLoaderUtils.getCommonResDrawableOptions());
            } else {
                ImageLoader.getInstance().displayImage(MediaUtils.logos(msgBody.thumb), imgThumb, ImageLoaderUtils.getCommonImageOptions());
            }
        }
    }
}
