/*
 * Plain text body with content type "text". The no-argument constructor leaves content null so it
 * can be set later.
 */
package com.solnovio.ttt.im.model.message.msgbody;

public class TextMsgBody extends MsgBody {
    public String content;

    public TextMsgBody() {
    }

    public TextMsgBody(String content) {
        this.content = content;
    }

    @Override
    public String getContentType() {
        return "text";
    }
}
