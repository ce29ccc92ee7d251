/*
 * Shows an incoming voice message as a duration label, a play icon and an unheard marker, and
 * plays the clip when the body is tapped. createMsgBodyView builds the body and its click handler.
 * setMessage stores the bound ChatModel in mChat and fills the label and marker from its
 * VoiceMsgBody. The click handler reads mChat at tap time, so playing a clip also marks that
 * message heard, hides the marker and saves the change through ChatService.
 */
package com.solnovio.ttt.view.im;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.message.msgbody.VoiceMsgBody;
import com.solnovio.ttt.im.service.ChatService;
import com.solnovio.ttt.service.VoicePlayService;
import com.googlecode.fenravia.AudioPlayer;

import java.text.DecimalFormat;
import java.util.List;

public class ChatMsgIncommingVoice extends ChatMsgIncomming {

	/**
	 * Set by setMessage and read by the click handler, so a tap acts on the message bound last;
	 * while it is null, taps do nothing.
	 */
	private ChatModel mChat;
	
	private TextView lbVoiceLength;
	private View vPlayingAnim;
	private View vNewFlag;
	
	private View mMsgBodyView = null; 
	
	public ChatMsgIncommingVoice(Context context) {
		super(context);
	}

	public ChatMsgIncommingVoice(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChatMsgIncommingVoice(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	public View createMsgBodyView() {
		mMsgBodyView = LayoutInflater.from(getContext()).inflate(R.layout.chat_msg_incomming_voice, null);
		lbVoiceLength = (TextView)mMsgBodyView.findViewById(R.id.lbVoiceLength);
		vPlayingAnim = mMsgBodyView.findViewById(R.id.vPlayingAnim);
		vNewFlag = mMsgBodyView.findViewById(R.id.vNewFlag);
		mMsgBodyView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mChat!=null && mChat.message!=null && mChat.message.getMsgBody() instanceof VoiceMsgBody){
					VoiceMsgBody voiceMsgBody = (VoiceMsgBody)mChat.message.getMsgBody();
					// Swaps the static icon for the playing animation on start, and puts the
					// static icon back when playback finishes or fails.
					AudioPlayer.PLayListener pLayListener = new AudioPlayer.PLayListener() {
						
						@Override
						public void onStart() {
							vPlayingAnim.setBackgroundResource(R.drawable.msg_voice_play);
							AnimationDrawable ad = (AnimationDrawable)vPlayingAnim.getBackground();
							ad.start();
						}
						
						@Override
						public void onFinished() {
							vPlayingAnim.setBackgroundResource(R.drawable.icon_voice_play3);
						}
						
						@Override
						public void onError(String errorInfo) {
							vPlayingAnim.setBackgroundResource(R.drawable.icon_voice_play3);
						}
					};
					String url ;
					// A non-empty localPath takes precedence over the remote url; an empty string
					// counts as absent.
					if(voiceMsgBody.localPath!=null && voiceMsgBody.localPath.length()>0){
						url=voiceMsgBody.localPath;
					}else{
						url=voiceMsgBody.url;
					}
					VoicePlayService.getInstance().play(getContext(), url, pLayListener);
					
					// The clip counts as heard as soon as playback is requested, before it starts
					// or finishes, and the flag is saved together with the whole chat model.
					voiceMsgBody.hasListen=true;
					vNewFlag.setVisibility(View.GONE);
					ChatService.getInstance().updateChatMessage(getContext(), mChat);
				}
			}

		});
		return mMsgBodyView;
	}
	
	@Override
	public void setMessage(List<ChatModel> chats, int position) {
		super.setMessage(chats, position);
		ChatModel chat = chats.get(position);
		this.mChat = chat;
		if(chat.message!=null && chat.message.getMsgBody() instanceof VoiceMsgBody){
			VoiceMsgBody msgBody = (VoiceMsgBody)chat.message.getMsgBody();
			// The pattern prints the duration with no fraction digits followed by a literal double
			// quote, e.g. a duration of 12 shows as 12".
			lbVoiceLength.setText(new DecimalFormat("#\"").format(msgBody.duration));
			if(msgBody.hasListen){
				vNewFlag.setVisibility(View.GONE);
			}else{
				vNewFlag.setVisibility(View.VISIBLE);
			}
		}else{
			// Any other body type clears the length and hides the marker, so nothing from an
			// earlier message stays visible.
			lbVoiceLength.setText("");
			vNewFlag.setVisibility(View.GONE);
		}
	}
	
}
