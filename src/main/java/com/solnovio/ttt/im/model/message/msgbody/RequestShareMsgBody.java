/*
 * Request body that inherits the preview fields and is tagged with content type "request/share".
 */
package com.solnovio.ttt.im.model.message.msgbody;

public class RequestShareMsgBody extends ClassRequestMsgBody {
    @Override
    public String getContentType() {
        return "request/share";
    }
}
