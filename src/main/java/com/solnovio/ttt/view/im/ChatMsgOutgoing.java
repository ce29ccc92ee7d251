/*
 * Base view for an outgoing chat message: a FrameLayout that holds the timestamp, a notification
 * line, the user's own avatar, a resend button and an area where a subclass supplies the message
 * body. Construction inflates the shared layout, gets the body view from the subclass through
 * createMsgBodyView and loads the current account's photo. setMessage binds one ChatModel from a
 * list and sets the timestamp, the failed-state button and the notification from it and from the
 * previous entry. Tapping the resend button asks for confirmation and then binds XMPPService to
 * resend the stored message, while onMeasure caps the body width so the row fits its panel.
 */
package com.solnovio.ttt.view.im;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.im.aservice.IXMPPChatService;
import com.solnovio.ttt.im.aservice.XMPPChatServiceAdapter;
import com.solnovio.ttt.im.aservice.XMPPService;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.util.MessageUtils;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.MediaUtils;
import com.solnovio.ttt.utils.NetworkUtils;
import com.solnovio.ttt.view.base.IChatMessageView;
import com.solnovio.ttt.view.dialog.DialogConfirm;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public abstract class ChatMsgOutgoing extends FrameLayout implements IChatMessageView {
	

	private View mContentView ;
	
	private ImageView imgUserHeader ;
	private TextView lbTime ;
	private TextView lbNotification ;

	private ViewGroup panelSendFailed ;
	private ViewGroup panelMsgBody ;
	private ViewGroup panelMessage ;
	private View btnSendFailed ;
	
	
	private View   msgBodyView ;
	
	/**
	 * The message bound by the last setMessage call; the resend listener and resendMessage read it
	 * and do nothing while it is null.
	 */
	private ChatModel mChat ;

	public ChatMsgOutgoing(Context context) {
		super(context);
		init();
	}

	public ChatMsgOutgoing(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ChatMsgOutgoing(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init(){

		// Passing this as the root attaches the inflated layout directly to this FrameLayout, and
		// inflate then returns this view itself.
		mContentView = LayoutInflater.from(getContext()).inflate(R.layout.chat_msg_outgoing, this);
		
		lbTime = (TextView)mContentView.findViewById(R.id.lbTime);
		lbNotification = (TextView)mContentView.findViewById(R.id.lbNotification);
		
		imgUserHeader = (ImageView)mContentView.findViewById(R.id.imgUserHeader);
		
		panelMessage = (ViewGroup)mContentView.findViewById(R.id.panelMessage);
		panelMsgBody = (ViewGroup)mContentView.findViewById(R.id.areaMsgBody);
		panelSendFailed = (ViewGroup)mContentView.findViewById(R.id.panelSendFailed);
		btnSendFailed = mContentView.findViewById(R.id.btnSendFailed);
		
		//填充消息内容部
		msgBodyView = createMsgBodyView();
		panelMsgBody.addView(msgBodyView);
		
		AccountService accountService = AccountService.getInstance();
	    // The avatar is the logged-in account's photo and is loaded once, at construction, rather
	    // than for each message.
	    ImageLoader.getInstance().displayImage(MediaUtils.logos(accountService.me.photo), imgUserHeader,ImageLoaderUtils.getHeaderImageOptions());
	    
	    btnSendFailed.setOnClickListener(onClickVIconFailed);
	}
	
	
	public abstract View createMsgBodyView() ;

	public void setMsgBodyVisibility(int visibility){
		panelMessage.setVisibility(visibility);
	}

	
	
	public void showNotification(int visibility,String notification)
	{
		lbNotification.setVisibility(visibility);
		lbNotification.setText(null==notification?"":notification);
	}
	
	
	
	private View.OnClickListener onClickVIconFailed = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(mChat==null){
				return;
			}
			// Without a network connection, a no-network dialog is shown instead of the resend
			// offer.
			if(!NetworkUtils.isNetworkConnected(getContext())){
				new DialogConfirm(getContext()).showNetworkNoConnectDialog(getContext());
				return;
			}
			// The confirm dialog appears only while the bound message is still marked failed; it
			// asks whether to resend and has send and cancel buttons.
			if(ChatModel.DeliveryStatus.DSFailed == mChat.deliveryStatus){
				new DialogConfirm(getContext()).show(null, "重发该消息？", "发送", new DialogConfirm.OnClickListener() {
					@Override
					public boolean onClick(AlertDialog dialog) {
						dialog.dismiss();
						resendMessage();
						return false;
					}
				},"取消",null,true);
			}
		}
	};
	
	/**
	 * 重发消息
	 */
	private void resendMessage(){
		if(mChat==null){
			return;
		}
		// jid and chat are copied into finals so that the service callback resends the message
		// that was bound at tap time, even if setMessage rebinds this view before the service
		// connects.
		final String jid = mChat.jid;
		final ChatModel chat = mChat;
		Intent intent = new Intent(getContext(),XMPPService.class);
		Uri chatURI = Uri.parse(mChat.jid);
		intent.setData(chatURI);
		intent.setAction("com.solnovio.ttt.im.aservice.XMPPService");
		ServiceConnection conn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				getContext().unbindService(this);
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.i("ChatActivity","called onServiceConnected()");
				// Once connected, the binder is wrapped together with the jid, the message is
				// resent by its _id and the connection is released right away, so each resend is a
				// separate short-lived binding.
				XMPPChatServiceAdapter mXmppServiceAdapter = new XMPPChatServiceAdapter(IXMPPChatService.Stub.asInterface(service),jid);
				mXmppServiceAdapter.resendMessage(getContext(),chat._id);
				getContext().unbindService(this);
			}
		};
		getContext().bindService(intent, conn, Context.BIND_AUTO_CREATE); 
	}

	
	@Override
	public void setMessage(List<ChatModel> chats,int position){
		mChat = chats.get(position);
		ChatModel beforeChat = null ;
		if(position>0){
			beforeChat = chats.get(position-1);
		}
		// The first row compares against time 0; MessageUtils decides from both dates whether a
		// time header is shown and returns null to hide it.
		long beforeChatTime = beforeChat==null?0:beforeChat.date;
		String strTime = MessageUtils.getChatMessageTime(mChat.date, beforeChatTime);
		if(strTime!=null){
			lbTime.setText(strTime);
			lbTime.setVisibility(View.VISIBLE);
		}else{
			lbTime.setVisibility(View.GONE);
		}
		
		if(mChat.deliveryStatus == ChatModel.DeliveryStatus.DSFailed){
			btnSendFailed.setVisibility(View.VISIBLE);
		}else{
			btnSendFailed.setVisibility(View.GONE);
		}
		
		// Only a non-empty notification changes the label; otherwise it is left in whatever state
		// it already had.
		if (mChat.message!=null && mChat.message._notification != null
				&& mChat.message._notification.length() > 0) {
			showNotification(View.VISIBLE, mChat.message._notification);
		}
		
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// The width the row needs: the failed panel, the body, the avatar and the panel's left and
		// right padding.
		int totalWidth = panelSendFailed.getMeasuredWidth() + msgBodyView.getMeasuredWidth()+imgUserHeader.getMeasuredWidth() + panelMessage.getPaddingLeft()+panelMessage.getPaddingRight()  ;
		ViewGroup.LayoutParams bodyLayoutParams = panelMsgBody.getLayoutParams();
		if(totalWidth!=panelMessage.getMeasuredWidth()){
			// Example: a panel of 600 with a failed panel of 40, an avatar of 80, padding of 10
			// and 10 and a body of 520 gives 660 > 600, so the body area is fixed at 600 - 40 - 80
			// - 20 = 460 and everything is measured again.
			if(totalWidth>panelMessage.getMeasuredWidth()){
				bodyLayoutParams.width=panelMessage.getMeasuredWidth()-panelSendFailed.getMeasuredWidth()-imgUserHeader.getMeasuredWidth()-panelMessage.getPaddingLeft() - panelMessage.getPaddingRight();
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}else{
				// When the row fits, a width fixed by an earlier pass goes back to WRAP_CONTENT
				// and everything is measured again so that a shorter body can shrink; if the width
				// is already WRAP_CONTENT, no second pass runs.
				if(bodyLayoutParams.width!=LayoutParams.WRAP_CONTENT){
					bodyLayoutParams.width=LayoutParams.WRAP_CONTENT;
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
		}
	}
	
}
