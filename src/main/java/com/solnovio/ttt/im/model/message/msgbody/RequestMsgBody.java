/*
 * Abstract base for request bodies: a numeric request id plus title, action title, description and
 * result text.
 */
package com.solnovio.ttt.im.model.message.msgbody;

public abstract class RequestMsgBody extends MsgBody {
    public long reqId;
    public String title;
    public String actTitle;
    public String desc;
    public String result;
}
