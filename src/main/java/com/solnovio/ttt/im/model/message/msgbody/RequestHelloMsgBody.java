/*
 * Request body with no fields of its own, told apart only by content type "request/hello".
 */
package com.solnovio.ttt.im.model.message.msgbody;

public class RequestHelloMsgBody extends RequestMsgBody {

    @Override
    public String getContentType() {
        return "request/hello";
    }

}
