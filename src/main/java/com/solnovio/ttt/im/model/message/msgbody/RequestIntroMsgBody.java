/*
 * Request body with no fields of its own, told apart only by content type "request/intro".
 */
package com.solnovio.ttt.im.model.message.msgbody;

public class RequestIntroMsgBody extends RequestMsgBody {

    @Override
    public String getContentType() {
        return "request/intro";
    }
}
