/*
 * Shows an outgoing referral card with a title, subtitle, description and thumbnail, and opens the
 * referred startup or user when the card is tapped. setMessage stores the bound ChatModel in chat
 * and fills the views from its RequestReferMsgBody. The click handler reads chat at tap time and
 * uses MessageUtils to turn the body's url into an entity type and id. Only the Startup and User
 * types open a detail screen; any other type does nothing.
 */
package com.solnovio.ttt.view.im;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.controller.investor.InvestorDetailActivity;
import com.solnovio.ttt.controller.startup.StartupDetailActivity;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.message.msgbody.RequestReferMsgBody;
import com.solnovio.ttt.im.util.MessageUtils;
import com.solnovio.ttt.model.Const;
import com.solnovio.ttt.utils.ImageLoaderUtils;
import com.solnovio.ttt.utils.MediaUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ChatMsgOutRequestReferView extends ChatMsgOutgoing {

	public static final String TAG = "ChatMsgInRequestReferView";

	/**
	 * Set inside createMsgBodyView during the superclass constructor; they stay without
	 * initializers so that this class's own initialization does not reset them afterwards.
	 */
	private TextView lbTitle ;
	private TextView lbSubTitle ;
	private TextView lbSubDesc ;
	private ImageView imgThumb ;
	
	private ChatModel chat;
	
	private View mMsgBodyView = null; 
	
	public ChatMsgOutRequestReferView(Context context) {
		super(context);
	}

	public ChatMsgOutRequestReferView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChatMsgOutRequestReferView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public View createMsgBodyView() {
		mMsgBodyView = LayoutInflater.from(getContext()).inflate(R.layout.chat_msg_out_request_refer, null);
		lbTitle = (TextView)mMsgBodyView.findViewById(R.id.lbTitle);
		lbSubTitle = (TextView)mMsgBodyView.findViewById(R.id.lbSubTitle);
		lbSubDesc = (TextView)mMsgBodyView.findViewById(R.id.lbSubDesc);
		imgThumb = (ImageView)mMsgBodyView.findViewById(R.id.imgThumb);
		mMsgBodyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		mMsgBodyView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Taps are ignored before any referral message is bound, and also when the bound
				// body is of another type.
				if(null==chat || null==chat.message || (!(chat.message.getMsgBody() instanceof RequestReferMsgBody))){
					return ;
				}
				RequestReferMsgBody msgBody = (RequestReferMsgBody)chat.message.getMsgBody();

				Const.EntityType entityType = MessageUtils.getEntityTypeFromUrl(msgBody.url);
				Long entityId = MessageUtils.getEntityIdFromUrl(msgBody.url);
				// A url that yields no entity type, or an id of 0, is treated as not linkable and
				// the tap does nothing.
				if(entityType==null || entityId==0){
					return ;
				}
				
				if( Const.EntityType.Startup == entityType){
					// Startups open StartupDetailActivity and users open InvestorDetailActivity;
					// both get the id parsed from the url.
					StartupDetailActivity.showStartup(ChatMsgOutRequestReferView.this.getContext(), entityId, null);
				}else if(Const.EntityType.User == entityType){
					InvestorDetailActivity.showUser(ChatMsgOutRequestReferView.this.getContext(), entityId, null);
				}
			}
		});
		return mMsgBodyView;
	}
	
	@Override
	public void setMessage(List<ChatModel> chats, int position) {
		super.setMessage(chats, position);
		ChatModel chat = chats.get(position);
		// Returns early on non-referral bodies, leaving chat and every view as they were.
		if(chat==null || (!(chat.message.getMsgBody() instanceof RequestReferMsgBody))){
			return;
		}
		this.chat=chat;
		RequestReferMsgBody msgBody = (RequestReferMsgBody)chat.message.getMsgBody();
		lbTitle.setText(null==msgBody.title?"":msgBody.title);
		lbSubTitle.setText(null==msgBody.subtitle?"":msgBody.subtitle);
		lbSubDesc.setText(null==msgBody.subdesc?"":msgBody.subdesc);
		// ImageLoader loads the thumbnail asynchronously, so the image can appear after setMessage
		// has returned.
		ImageLoader.getInstance().displayImage(MediaUtils.logos(msgBody.thumb), imgThumb,ImageLoaderUtils.getCommonImageOptions());

	}
	
}
