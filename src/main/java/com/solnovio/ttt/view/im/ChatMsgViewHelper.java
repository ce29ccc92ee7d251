/*
 * Builds a new message view for a ChatModel from its direction and its message's content type.
 * Each branch tests prefixes or exact strings in order, so the first match wins. For example, an
 * outgoing "image/png" gives ChatMsgOutgoingImage, and "audio/amr" gives ChatMsgOutgoingVoice when
 * outgoing but ChatMsgIncommingUnknown when incoming. It returns null when the chat or its message
 * is null, and ChatMsgUnknonwView when the direction or content type is null or the direction
 * matches neither value.
 */
package com.solnovio.ttt.view.im;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.solnovio.ttt.im.model.ChatModel;
import com.solnovio.ttt.im.model.message.Message;

public class ChatMsgViewHelper {

    public static View getMsgViewByMessage(Context context, ChatModel chat) {
        FrameLayout msgView = null;
        if (chat != null && chat.message != null) {
            Message msg = chat.message;
            ChatModel.Direction msgDirection = chat.direction;
            String contentType = msg.contentType;
            if (msgDirection != null && contentType != null) {
                if(msgDirection == ChatModel.Direction.Incoming) {
                    // This prefix test matches any type starting with "text", such as
                    // "text/plain".
                    if(contentType.startsWith("text")){
                        msgView = new ChatMsgIncommingText(context);
                    } else if(contentType.startsWith("image/")) {
                        msgView = new ChatMsgIncommingImage(context);
                    } else if(contentType.startsWith("audio/ilbc") || contentType.startsWith("audio/caf")) {
                        msgView = new ChatMsgIncommingVoice(context);
                    } else if("request/intro".equals(contentType) || "request/hello".equals(contentType)) {
                        msgView = new ChatMsgInRequestView(context);
                    } else if("request/planApply".equals(contentType)) {
                        msgView = new ChatMsgInRequestView(context);
                    } else if("request/refer".equals(contentType)) {
                        msgView = new ChatMsgInRequestReferView(context);
                    } else if("link".equals(contentType) || "elink".equals(contentType)) {
                        msgView = new ChatMsgInLinkView(context);
                    } else if("flink".equals(contentType)) {
                        msgView = new ChatMsgInFLinkView(context);
                    } else if("notification/system".equals(contentType)) {
                        msgView = new ChatMsgInNotificationView(context);
                    } else {
                        msgView = new ChatMsgIncommingUnknown(context);
                    }
                } else if(msgDirection == ChatModel.Direction.OutGoing) {
                    if(contentType.startsWith("text")){
                        msgView = new ChatMsgOutgoingText(context);
                    } else if(contentType.startsWith("image/")) {
                        msgView = new ChatMsgOutgoingImage(context);
                    } else if(contentType.startsWith("audio/")) {
                        msgView = new ChatMsgOutgoingVoice(context);
                    } else if(contentType.startsWith("request/refer")) {
                        msgView = new ChatMsgOutRequestReferView(context);
                    } else if(contentType.startsWith("request/planApply") || contentType.startsWith("request/hello") || contentType.startsWith("request/intro")) {
                        msgView = new ChatMsgOutRequest(context);
                    } else {
                        // Unrecognised outgoing types use the text view, which shows chat.body
                        // because their body is not a TextMsgBody.
                        msgView = new ChatMsgOutgoingText(context);
                    }
                } else {
                    msgView = new ChatMsgUnknonwView(context);
                }
            } else {
                msgView = new ChatMsgUnknonwView(context);
            }
        }
        return msgView;
    }
}
