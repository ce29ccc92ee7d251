/*
 * Shows the text of an outgoing chat message in the ChatMsgOutgoing bubble, using the TextMsgBody
 * content when there is one and the chat's body field otherwise.
 */
package com.solnovio.ttt.view.im;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.message.msgbody.TextMsgBody;

import java.util.List;

public class ChatMsgOutgoingText extends ChatMsgOutgoing {

    private View mMsgBodyView = null;
    private TextView txtMsg;

    public ChatMsgOutgoingText(Context context) {
        super(context);
    }

    public ChatMsgOutgoingText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatMsgOutgoingText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public View createMsgBodyView() {
        // Inflated without a parent, and txtMsg is looked up here because setMessage uses it.
        mMsgBodyView = LayoutInflater.from(getContext()).inflate(R.layout.chat_msg_outgong_text, null);

        txtMsg = (TextView)mMsgBodyView.findViewById(R.id.txtMsg);

        return mMsgBodyView;
    }

    @Override
    public void setMessage(List<ChatModel> chats, int position) {
        super.setMessage(chats, position);
        ChatModel chat = chats.get(position);
        if (chat != null) {
            if (chat.message != null && chat.message.getMsgBody() instanceof TextMsgBody) {
                TextMsgBody msgBody = (TextMsgBody)chat.message.getMsgBody();
                txtMsg.setText(msgBody.content);
            } else {
                // The fallback covers a missing message and any non-text body; ChatMsgViewHelper
                // also uses this class for outgoing content types it does not recognise.
                txtMsg.setText(chat.body);
            }
        }

    }

}
