/*
 * Holds one chat message: a random UUID, a recipient, a creator taken from the IM configuration's
 * jid, a content type and a polymorphic body. Factory methods build instances, and setMsgBody
 * keeps contentType matched to the body's getContentType.
 */
package com.solnovio.ttt.im.model.message;

import android.content.Context;

import com.solnovio.ttt.SolnoVioApplication;
import com.solnovio.ttt.im.config.IMConfiguration;
import com.solnovio.ttt.im.model.message.msgbody.MsgBody;

import java.util.UUID;

public class Message {
    public String uuid;
    public String to;
    public String creator;
    public String contentType;
    public String _notification;
    private MsgBody msgBody;

    public static Message createMesssage() {
        Message msg = new Message();
        msg.uuid = UUID.randomUUID().toString();
        return msg;
    }

    public static Message createMesssage(Context context, String to) {
        return createMesssage(context, to, null);
    }

    /**
     * The Context is needed to read the creator jid. The body is assigned straight to the field,
     * so contentType stays null until setMsgBody is called.
     */
    public static Message createMesssage(Context context, String to, MsgBody msgBody) {
        IMConfiguration imConfig = SolnoVioApplication.getIMConfig(context);
        Message msg = new Message();
        msg.uuid = UUID.randomUUID().toString();
        msg.to = to;
        msg.creator = imConfig.jid;
        msg.msgBody = msgBody;
        return msg;
    }

    public MsgBody getMsgBody() {
        return this.msgBody;
    }

    public void setMsgBody(MsgBody body) {
        this.msgBody = body;
        if (this.msgBody != null) {
            this.contentType = this.msgBody.getContentType();
        } else {
            this.contentType = null;
        }
    }

}
