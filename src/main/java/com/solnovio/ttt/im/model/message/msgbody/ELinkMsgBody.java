/*
 * Link body with an extra preview subtitle and description, tagged with content type "elink".
 */
package com.solnovio.ttt.im.model.message.msgbody;

public class ELinkMsgBody extends LinkMsgBody {
    public String subtitle;//预览窗口的小标题
    public String subdesc;//要预览的主要内容

    @Override
    public String getContentType() {
        return "elink";
    }
}
