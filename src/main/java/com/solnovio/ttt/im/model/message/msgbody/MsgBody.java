/*
 * Root of every message body. Each subclass returns its content type, which Message.setMsgBody
 * copies into contentType.
 */
package com.solnovio.ttt.im.model.message.msgbody;

public abstract class MsgBody {
    public abstract String getContentType();
}
