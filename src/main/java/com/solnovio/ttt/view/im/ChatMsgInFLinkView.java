/*
 * Renders an incoming chat message whose body is an FLinkMsgBody as a card with a title, a
 * description, an entity panel with a thumbnail and a raised-versus-target progress bar.
 * createMsgBodyView inflates the card and binds its child views into fields. setMessage depends on
 * those bindings: it fills the views and stores the chat that the two click listeners read back.
 * Taps on the card go to suburl and taps on the entity panel go to url, both through handleLink.
 */
package com.solnovio.ttt.view.im;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.investor.InvestorDetailActivity;
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.message.msgbody.FLinkMsgBody;
import com.solnovio.ttt.im.util.MessageUtils;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.MediaUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.List;

public class ChatMsgInFLinkView extends ChatMsgIncomming {
    public static final String TAG = "ChatMsgInRequestReferView";

    private View mMsgBodyView = null;

    private TextView lbTitle;
    private TextView lbDesc;

    private View panelEntity;
    private TextView lbSubTitle;
    private TextView lbSubDesc;
    private ImageView imgThumb;

    private ProgressBar pgsRaised;
    private TextView lbRaised;
    private TextView lbAmount;

    /**
     * Set by setMessage only when the body is an FLinkMsgBody. The click listeners check its type
     * again before casting, so a tap before any bind does nothing.
     */
    private ChatModel chat;


    public ChatMsgInFLinkView(Context context) {
        super(context);
    }

    public ChatMsgInFLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatMsgInFLinkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public View createMsgBodyView() {
        // Inflating with a null parent drops the layout root's own layout_ attributes. The
        // explicit LayoutParams below replace them with full width and content height.
        mMsgBodyView = LayoutInflater.from(getContext()).inflate(R.layout.chat_msg_incomming_flink, null);
        lbTitle = (TextView)mMsgBodyView.findViewById(R.id.lbTitle);
        lbDesc = (TextView)mMsgBodyView.findViewById(R.id.lbDesc);

        panelEntity = mMsgBodyView.findViewById(R.id.panelEntity);
        lbSubTitle = (TextView)mMsgBodyView.findViewById(R.id.lbSubTitle);
        lbSubDesc = (TextView)mMsgBodyView.findViewById(R.id.lbSubDesc);
        imgThumb = (ImageView) mMsgBodyView.findViewById(R.id.imgThumb);

        pgsRaised = (ProgressBar) mMsgBodyView.findViewById(R.id.pgsRaised);
        lbRaised = (TextView) mMsgBodyView.findViewById(R.id.lbRaised);
        lbAmount = (TextView) mMsgBodyView.findViewById(R.id.lbAmount);

        mMsgBodyView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        mMsgBodyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chat != null && chat.message != null && (chat.message.getMsgBody() instanceof FLinkMsgBody) ){
                    FLinkMsgBody msgBody = (FLinkMsgBody)chat.message.getMsgBody();
                    handleLink(msgBody.suburl);
                }
            }
        });

        // panelEntity is found inside the card, so a tap on it is handled by this listener and
        // opens url rather than the card's suburl.
        panelEntity.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chat != null && chat.message != null && (chat.message.getMsgBody() instanceof FLinkMsgBody) ){
                    FLinkMsgBody msgBody = (FLinkMsgBody)chat.message.getMsgBody();
                    handleLink(msgBody.url);
                }
            }
        });


        return mMsgBodyView;
    }

    private void handleLink(String url) {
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
        }
    }


    @Override
    public void setMessage(List<ChatModel> chats, int position) {
        super.setMessage(chats, position);
        ChatModel chat = chats.get(position);
        if (chat != null && (chat.message.getMsgBody() instanceof FLinkMsgBody)){
            this.chat = chat;
            FLinkMsgBody msgBody = (FLinkMsgBody)chat.message.getMsgBody();
            lbTitle.setText(msgBody.title == null? "":msgBody.title);
            lbDesc.setText(msgBody.desc == null? "" : msgBody.desc);

            lbSubTitle.setText(msgBody.subtitle == null ? "" :msgBody.subtitle);
            lbSubDesc.setText(msgBody.subdesc == null ? "" :msgBody.subdesc);

            // A missing target falls back to 100, so the bar still has a usable max. A missing
            // raised value leaves the bar empty.
            int amount = (msgBody.amount == null) ? 100 : msgBody.amount.intValue();
            int raised = (msgBody.raised == null) ? 0 : msgBody.raised.intValue();              // default 0
            // Max is set before progress because ProgressBar clamps progress to the current max.
            // With amount 500000 and raised 120000, setting progress first against the default max
            // of 100 would clamp it to 100.
            pgsRaised.setMax(amount);
            pgsRaised.setProgress(raised);
            // shown in units of ten thousand
            lbAmount.setText(new DecimalFormat("#.#\u4e07").format(amount/10000.0));
            lbRaised.setText(new DecimalFormat("#.#\u4e07").format(raised/10000.0));

            // This view has no resource-drawable branch, so the common network image options are
            // always used for the thumbnail.
            ImageLoader.getInstance().displayImage(MediaUtils.logos(msgBody.thumb), imgThumb, ImageLoaderUtils.getCommonImageOptions());
        }
    }
}
