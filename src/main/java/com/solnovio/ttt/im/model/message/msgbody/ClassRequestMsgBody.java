/*
 * Abstract request body that adds preview fields (thumbnail, subtitle, preview text, URL), which
 * the share and refer request bodies inherit.
 */
package com.solnovio.ttt.im.model.message.msgbody;

public abstract class ClassRequestMsgBody extends RequestMsgBody {
    public String thumb;//图片地址
    public String subtitle;//预览窗口的小标题
    public String subdesc;//要预览的主要内容
    public String url;//要打开的网址
}
