/*
 * Shows an incoming system notification. A layout is inflated as the message body, then setMessage
 * hides that body on every bind. The chat is kept in mChat only when its body is a
 * MsgBodySystemNotification.
 */
package com.solnovio.ttt.view.im;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.solnovio.ttt.R;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.message.msgbody.MsgBodySystemNotification;

import java.util.List;

public class ChatMsgInNotificationView extends ChatMsgIncomming{
    public static final String TAG = "ChatMsgInNotificationView";

    private ChatModel mChat;

    public ChatMsgInNotificationView(Context context) {
        super(context);
    }

    public ChatMsgInNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatMsgInNotificationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public View createMsgBodyView() {
        return LayoutInflater.from(getContext()).inflate(R.layout.chat_msg_in_notification_view, null);
    }

    @Override
    public void setMessage(List<ChatModel> chats, int position) {
        super.setMessage(chats, position);
        // Hidden before the type check, so the body stays hidden even for a chat whose body is not
        // a notification.
        setMsgBodyVisibility(View.GONE);

        ChatModel chat = chats.get(position);
        if (chat != null && (chat.message.getMsgBody() instanceof MsgBodySystemNotification)){
            mChat = chat;
        }
    }

}
