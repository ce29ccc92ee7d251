/*
 * Renders an incoming text message in the incoming-row layout. setMessage shows the content of a
 * TextMsgBody when the message has one, and otherwise falls back to the chat's raw body string.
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

public class ChatMsgIncommingText extends ChatMsgIncomming {
  private View mMsgBodyView = null;
  /**
   * Set in createMsgBodyView during the base constructor, so it has no initializer that would
   * overwrite it.
   */
  private TextView txtMsg;

  public ChatMsgIncommingText(Context context) {
    super(context);
  }

  public ChatMsgIncommingText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ChatMsgIncommingText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public View createMsgBodyView() {
    mMsgBodyView = LayoutInflater.from(getContext()).inflate(R.layout.chat_msg_incomming_text, null);
    txtMsg = (TextView) mMsgBodyView.findViewById(R.id.txtMsg);
    return mMsgBodyView;
  }

  @Override
  public void setMessage(List<ChatModel> mChats, int idx) {
    // The base binds the avatar, time and notification before the text is set.
    super.setMessage(mChats, idx);
    ChatModel mChat = mChats.get(idx);
    if (mChat != null) {
      if (mChat.message.getMsgBody() instanceof TextMsgBody) {
        TextMsgBody msgBody = (TextMsgBody) mChat.message.getMsgBody();
        // Any other body type shows the raw body.
        txtMsg.setText(msgBody.content);
      } else
        txtMsg.setText(mChat.body);
    }
  }
}
