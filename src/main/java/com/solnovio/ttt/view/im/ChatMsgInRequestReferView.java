/*
 * Renders an incoming referral request as a card with a title, an entity subtitle, a description
 * and a thumbnail, plus an action button to accept it. setMessage stores the chat that the
 * listeners read. It then picks the accepted state when the body already has a result, and the
 * pending state otherwise. Accepting calls NotifyService.addContact with the request id. On
 * success the result is written, the chat is saved, the creator is marked as a friend and a
 * friend-status broadcast is sent. Tapping elsewhere on the card opens the startup or user that
 * url points to.
 */
package com.solnovio.ttt.view.im;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.investor.InvestorDetailActivity;
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.im.config.IMConfiguration;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.ContactModel;
import com.solnovio.ttt.im.model.message.msgbody.ClassRequestMsgBody;
import com.solnovio.ttt.im.model.message.msgbody.RequestReferMsgBody;
import com.solnovio.ttt.im.service.ChatService;
import com.solnovio.ttt.im.service.ContactService;
import com.solnovio.ttt.im.util.MessageUtils;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.net.UiSafeHttpJsonResponseHandler;
import com.solnovio.ttt.service.NotifyService;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.ToastUtil;
import com.google.gson.JsonElement;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ChatMsgInRequestReferView extends ChatMsgIncomming {
    public static final String TAG = "ChatMsgInRequestReferView";

    private View mMsgBodyView = null;

    private TextView lbTitle;
    private TextView lbSubTitle;
    private TextView lbSubDesc;
    private ImageView imgThumb;

    private View panelAction;
    private Button btnAction;

    private Button btnAccepted;
    private View panelAccepted;

    private ChatModel chat;


    public ChatMsgInRequestReferView(Context context) {
        super(context);
    }

    public ChatMsgInRequestReferView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatMsgInRequestReferView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public View createMsgBodyView() {
        mMsgBodyView = LayoutInflater.from(getContext()).inflate(R.layout.chat_msg_incomming_request_refer, null);
        lbTitle = (TextView)mMsgBodyView.findViewById(R.id.lbTitle);
        lbSubTitle = (TextView)mMsgBodyView.findViewById(R.id.lbSubTitle);
        lbSubDesc = (TextView)mMsgBodyView.findViewById(R.id.lbSubDesc);
        imgThumb = (ImageView) mMsgBodyView.findViewById(R.id.imgThumb);

        panelAction = mMsgBodyView.findViewById(R.id.panelAction);
        btnAction = (Button)mMsgBodyView.findViewById(R.id.btnAction);

        panelAccepted = mMsgBodyView.findViewById(R.id.panelAccepted);
        btnAccepted = (Button)mMsgBodyView.findViewById(R.id.btnAccepted);

        mMsgBodyView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        mMsgBodyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the link views, this handler does no scheme check and accepts any
                // non-zero id that MessageUtils parses from url. Entity types other than Startup
                // and User are ignored.
                if (chat != null && chat.message != null && (chat.message.getMsgBody() instanceof RequestReferMsgBody) ){
                    RequestReferMsgBody msgBody = (RequestReferMsgBody)chat.message.getMsgBody();
                    Const.EntityType entityType = MessageUtils.getEntityTypeFromUrl(msgBody.url);
                    long entityId = MessageUtils.getEntityIdFromUrl(msgBody.url);
                    if (entityType != null && entityId != 0) {
                        if (Const.EntityType.Startup == entityType) {
                            StartupDetailActivity.showStartup(getContext(), entityId, null);
                        } else if (Const.EntityType.User == entityType) {
                            InvestorDetailActivity.showUser(getContext(), entityId, null);
                        }
                    }
                }
            }
        });

        btnAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action requires a ClassRequestMsgBody, which is a separate check from
                // setMessage's RequestReferMsgBody test. Any other body only logs an error and
                // sends no request.
                if (chat != null && chat.message.getMsgBody() != null && (chat.message.getMsgBody() instanceof ClassRequestMsgBody)) {

                    ClassRequestMsgBody msgBody = (ClassRequestMsgBody) chat.message.getMsgBody();
                    // The chat and body are copied into finals so the response updates the message
                    // that was tapped, even if this view has been bound to another chat by the
                    // time it arrives. Reading the chat field in the callback would pick up the
                    // newer chat.
                    final ChatModel finalChat = chat;
                    final ClassRequestMsgBody finalMsgBody = msgBody;
                    NotifyService.getInstance().addContact(getContext(), msgBody.reqId, new UiSafeHttpJsonResponseHandler(getContext()) {
                        @Override
                        public boolean onSuccessJson(JsonElement response) {
                            // setMessage treats a non-empty result as accepted. Writing it and
                            // saving the chat keeps the accepted state when this message is bound
                            // again.
                            finalMsgBody.result = "已接受";
                            ChatService.getInstance().updateChatMessage(getContext(), finalChat);

                            // The creator's Jabber id is mapped to a user id, and that user
                            // becomes the contact marked as a friend.
                            setRequestAccepted(IMConfiguration.getUserIdByJabberId(finalChat.message.creator));
                            return false;
                        }

                        @Override
                        public boolean onFailure(int statusCode, String errorInfo) {
                            // The server's error text is shown as a long toast before the default
                            // failure handling runs.
                            ToastUtil.showLongToast(getContext(), errorInfo);
                            return super.onFailure(statusCode, errorInfo);
                        }
                    });
                } else {
                    Log.e(TAG, "can not audit notification, the chat model is not correct");
                }
            }
        });

        return mMsgBodyView;
    }

    /**
     * Hides both the action panel and the accepted panel. The contact is updated in the database
     * only if it exists and is not yet a friend.
     */
    private void setRequestAccepted(long contactId) {
        panelAction.setVisibility(View.GONE);
        panelAccepted.setVisibility(View.GONE);

        ContactService contactService = ContactService.getInstance();

        ContactModel contact = contactService.getContact(getContext(), contactId);
        if (contact != null && !contact.isFriend) {
            contact.isFriend = true;
            contactService.updateContactToDB(getContext(), contact);
        }
        // The id goes in the userId extra, and the broadcast is sent only for a positive id.
        // setMessage also calls this method for requests that already have a result, so the
        // broadcast goes out again on each such bind.
        Intent intent = new Intent("com.solnovio.ttt.contact.friend_status");
        if (contactId > 0){
            intent.putExtra("userId", contactId);
            getContext().sendBroadcast(intent);
        }

    }


    /**
     * An existing friend gets no buttons. Otherwise the action button shows the given label, which
     * may be empty, and only the action panel is visible.
     */
    private void setReqeustPending(String action, long contactId) {
        if (ContactService.getInstance().isFriend(getContext(), contactId)) {
            panelAction.setVisibility(View.GONE);
            panelAccepted.setVisibility(View.GONE);
        } else {
            btnAction.setText(action);
            panelAction.setVisibility(View.VISIBLE);
            panelAccepted.setVisibility(View.GONE);
        }

    }


    @Override
    public void setMessage(List<ChatModel> chats, int position) {
        super.setMessage(chats, position);
        ChatModel chat = chats.get(position);
        if (chat != null && (chat.message.getMsgBody() instanceof RequestReferMsgBody)){
            this.chat = chat;
            RequestReferMsgBody msgBody = (RequestReferMsgBody)chat.message.getMsgBody();
            lbTitle.setText(msgBody.title == null? "":msgBody.title);

            lbSubTitle.setText(msgBody.subtitle == null ? "" :msgBody.subtitle);
            lbSubDesc.setText(msgBody.subdesc == null ? "" :msgBody.subdesc);
            ImageLoader.getInstance().displayImage(MediaUtils.logos(msgBody.thumb), imgThumb, ImageLoaderUtils.getCommonImageOptions());

            // Any non-empty result counts as answered, whatever its text. A null or empty result
            // leaves the request pending, with actTitle, or an empty label, on the button.
            if (msgBody.result != null && msgBody.result.length() > 0) {
                setRequestAccepted(IMConfiguration.getUserIdByJabberId(chat.message.creator));
            } else {
                setReqeustPending(msgBody.actTitle == null ? "" : msgBody.actTitle, IMConfiguration.getUserIdByJabberId(chat.message.creator));
            }

        }
    }
}
