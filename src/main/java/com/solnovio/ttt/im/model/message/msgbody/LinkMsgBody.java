/*
 * Base link body with title, description, url and thumbnail, content type "link". The elink and
 * flink bodies extend it.
 */
package com.solnovio.ttt.im.model.message.msgbody;

public class LinkMsgBody extends MsgBody {
    public String title;
    public String desc;
    public String url;
    public String thumb;

    @Override
    public String getContentType() {
        return "link";
    }
}
