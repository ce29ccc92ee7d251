/*
 * Body that holds one notification string, tagged with content type "notification/system".
 */
package com.solnovio.ttt.im.model.message.msgbody;

public class MsgBodySystemNotification extends MsgBody {
    public String notification;

    @Override
    public String getContentType() {
        return "notification/system";
    }
}
