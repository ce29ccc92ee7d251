/*
 * Shows an outgoing request message as a title and a description inside the outgoing bubble that
 * ChatMsgOutgoing provides. ChatMsgOutgoing's constructor calls createMsgBodyView, and setMessage
 * fills the two labels from a RequestMsgBody after the base class has set the time and status.
 */
package com.solnovio.ttt.view.im;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.message.msgbody.RequestMsgBody;

import java.util.List;

public class ChatMsgOutRequest extends ChatMsgOutgoing {
	
	public static final String TAG = "ChatMsgInRequestView";

	/**
	 * Assigned inside createMsgBodyView, which runs during the superclass constructor; these
	 * fields have no initializer so that the assignment is not overwritten once this class's own
	 * initialization runs.
	 */
	private TextView lbTitle ;
	private TextView lbDesc ;
	
	private ChatModel mChat ;
	
	private View mMsgBodyView = null; 
	
	public ChatMsgOutRequest(Context context) {
		super(context);
	}

	public ChatMsgOutRequest(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChatMsgOutRequest(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public View createMsgBodyView() {
		mMsgBodyView = LayoutInflater.from(getContext()).inflate(R.layout.chat_msg_out_request, null);
		lbTitle = (TextView)mMsgBodyView.findViewById(R.id.lbTitle);
		lbDesc = (TextView)mMsgBodyView.findViewById(R.id.lbDesc);
		// Gives the card full-width params before the base class adds it to the body area, so it
		// spans that area instead of wrapping its text.
		mMsgBodyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		return mMsgBodyView;
	}
	
	@Override
	public void setMessage(List<ChatModel> chats, int position) {
		super.setMessage(chats, position);
		ChatModel chat = chats.get(position);
		// Non-request bodies return before the labels are touched, so the labels keep whatever
		// they showed before; a null title or desc is shown as empty text.
		if(chat==null || (!(chat.message.getMsgBody() instanceof RequestMsgBody))){
			return;
		}
		mChat = chat;
		RequestMsgBody msgBody = (RequestMsgBody)chat.message.getMsgBody();
		lbTitle.setText(null==msgBody.title?"":msgBody.title);
		lbDesc.setText(null==msgBody.desc?"":msgBody.desc);
	}
	
}
