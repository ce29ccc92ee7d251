/*
 * Renders an incoming message of unrecognised type. It uses a fixed body layout and binds no
 * message data of its own, so only the shared avatar, time and notification from the base class
 * change per message.
 */
package com.solnovio.ttt.view.im;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.im.model.ChatModel;

import java.util.List;

public class ChatMsgIncommingUnknown extends ChatMsgIncomming {
  private View mMsgBodyView = null;
  private TextView txtMsg;

  public ChatMsgIncommingUnknown(Context context) {
    super(context);
  }

  public ChatMsgIncommingUnknown(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ChatMsgIncommingUnknown(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public View createMsgBodyView() {
    mMsgBodyView = LayoutInflater.from(getContext()).inflate(R.layout.chat_msg_incomming_unknown, null);
    return mMsgBodyView;
  }

  @Override
  public void setMessage(List<ChatModel> mChats, int idx) {
    // Only the base binding runs, because the unknown body layout holds no message-specific
    // fields.
    super.setMessage(mChats, idx);
  }
}
