/*
 * Request body that inherits the preview fields and is tagged with content type "request/refer".
 */
package com.solnovio.ttt.im.model.message.msgbody;

public class RequestReferMsgBody extends ClassRequestMsgBody {
    @Override
    public String getContentType() {
        return "request/refer";
    }
}
