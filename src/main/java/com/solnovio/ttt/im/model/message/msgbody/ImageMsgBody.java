/*
 * Image body with content type "image/png". Outgoing messages carry base64 data and incoming ones
 * a url, alongside a local path, width and height.
 */
package com.solnovio.ttt.im.model.message.msgbody;

public class ImageMsgBody extends MsgBody {
    public String imgLocalPath;
    public String base64;//发消息时，把内容填到这里，收消息时不用
    public String url;//收消息时填这里，发消息时不用
    public int width;
    public int height;

    @Override
    public String getContentType() {
        return "image/png";
    }
}
