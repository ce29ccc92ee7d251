/*
 * Renders an outgoing voice message with a duration label, a playback animation and a sending
 * spinner. Clicking the body plays the recording through VoicePlayService, using the local path if
 * present and the url otherwise. The player callbacks switch vPlayingAnim between an animated
 * drawable and a still icon. setMessage stores the chat and formats its duration. While the chat
 * is DSSending, it attaches a listener to the chat's send task, which swaps the spinner with the
 * label and updates deliveryStatus when the send ends.
 */
package com.solnovio.ttt.view.im;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnovio.ttt.R;
import com.solnovio.ttt.im.aservice.MessageSendListenerManager;
import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.message.msgbody.VoiceMsgBody;
import com.solnovio.ttt.im.service.ChatService;
import com.solnovio.ttt.service.VoicePlayService;
import com.googlecode.fenravia.AudioPlayer;

import java.text.DecimalFormat;
import java.util.List;

public class ChatMsgOutgoingVoice extends ChatMsgOutgoing {

    private View mMsgBodyView = null;
    private View vPlayingAnim;
    private TextView lbVoiceLength;
    private ProgressBar pgsSending;

    /**
     * Read by the click listener at click time, so the chat bound most recently is the one that
     * plays.
     */
    private ChatModel mChat;
    private MessageSendListenerManager.MessageSendListener listener;
    /**
     * Chat the current listener was built around. A rebind to a different ChatModel instance
     * forces a new listener, because each listener captures its own chat.
     */
    private ChatModel listenerChat;

    public ChatMsgOutgoingVoice(Context context) {
        super(context);
    }

    public ChatMsgOutgoingVoice(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatMsgOutgoingVoice(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public View createMsgBodyView() {
        mMsgBodyView = LayoutInflater.from(getContext()).inflate(R.layout.chat_msg_outgong_voice, null);
        lbVoiceLength = (TextView)mMsgBodyView.findViewById(R.id.lbVoiceLength);
        vPlayingAnim = mMsgBodyView.findViewById(R.id.vPlayingAnim);
        pgsSending = (ProgressBar)mMsgBodyView.findViewById(R.id.pgsSending);

        mMsgBodyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before any bind, or on a non-voice message, does nothing.
                if (mChat != null && mChat.message != null && mChat.message.getMsgBody() instanceof VoiceMsgBody) {
                    VoiceMsgBody voiceMsgBody = (VoiceMsgBody) mChat.message.getMsgBody();

                    AudioPlayer.PLayListener pLayListener = new AudioPlayer.PLayListener() {
                        @Override
                        public void onStart() {
                            // The cast below requires this background resource to be an
                            // AnimationDrawable.
                            vPlayingAnim.setBackgroundResource(R.drawable.msg_voice_play_left);
                            ((AnimationDrawable) vPlayingAnim.getBackground()).start();
                        }

                        @Override
                        public void onFinished() {
                            vPlayingAnim.setBackgroundResource(R.drawable.icon_voice_left3);
                        }

                        @Override
                        public void onError(String errorInfo) {
                            vPlayingAnim.setBackgroundResource(R.drawable.icon_voice_left3);
                        }
                    };

                    String url;
                    // An empty local path falls back to the url, which is passed to play
                    // unchecked.
                    if(voiceMsgBody.localPath != null && voiceMsgBody.localPath.length() > 0){
                        url = voiceMsgBody.localPath;
                    } else {
                        url = voiceMsgBody.url;
                    }
                    VoicePlayService.getInstance().play(getContext(), url, pLayListener);
                }
            }
        });

        return mMsgBodyView;
    }

    @Override
    public void setMessage(List<ChatModel> chats, int position) {
        super.setMessage(chats, position);
        ChatModel chat = chats.get(position);
        mChat = chat;

        if (chat.message != null && chat.message.getMsgBody() instanceof VoiceMsgBody) {
            VoiceMsgBody msgBody = (VoiceMsgBody)chat.message.getMsgBody();
            // The pattern has no fraction digits, so the duration is rounded to a whole number and
            // followed by a literal double quote; for example 7 shows as 7".
            lbVoiceLength.setText(new DecimalFormat("#\"").format(msgBody.duration));

        } else {
            // Clearing the label keeps a recycled view from showing the previous message's
            // duration.
            lbVoiceLength.setText("");
        }

        if(chat.deliveryStatus == ChatModel.DeliveryStatus.DSSending) {
            MessageSendListenerManager.SendTask sendTask = MessageSendListenerManager.getTask(chat._id);
            // A sending chat with no registered task is marked DSFailed and saved through
            // ChatService.
            if(sendTask == null) {
                chat.deliveryStatus = ChatModel.DeliveryStatus.DSFailed;
                ChatService.getInstance().updateChatMessage(getContext(), chat);
            } else {
                if(listener == null || listenerChat != chat) {
                    listenerChat = chat;
                    listener = new MessageSendListenerManager.MessageSendListener(getContext(), chat) {
                        @Override
                        public void onProgress(long current, long total) {
                            pgsSending.setVisibility(View.VISIBLE);
                            lbVoiceLength.setVisibility(View.GONE);
                        }

                        @Override
                        public void onSuccess() {
                            pgsSending.setVisibility(View.GONE);
                            lbVoiceLength.setVisibility(View.VISIBLE);
                            // Only the in-memory status changes, and listener is reset so the next
                            // sending bind builds a fresh one.
                            chat.deliveryStatus = ChatModel.DeliveryStatus.DSSendOrRead;
                            listener = null;
                        }

                        @Override
                        public void onFailed() {
                            chat.deliveryStatus = ChatModel.DeliveryStatus.DSFailed;
                            pgsSending.setVisibility(View.GONE);
                            lbVoiceLength.setVisibility(View.VISIBLE);
                            listener = null;
                        }
                    };
                }
                // Setting the listener on every bind reattaches it after a rebind. The spinner is
                // then shown at once, without waiting for the task's first progress callback.
                sendTask.setListener(listener);
                pgsSending.setVisibility(View.VISIBLE);
                lbVoiceLength.setVisibility(View.GONE);
            }
        } else {
            // Statuses other than DSSending restore the label and hide the spinner, which a
            // recycled view may have left showing.
            pgsSending.setVisibility(View.GONE);
            lbVoiceLength.setVisibility(View.VISIBLE);
        }
    }

}
