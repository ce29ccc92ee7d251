/*
 * Voice body with content type "audio/caf", holding a local path, a remote url, a listened flag
 * and a duration.
 */
package com.solnovio.ttt.im.model.message.msgbody;

public class VoiceMsgBody extends MsgBody {
    public String localPath;
    public String url;
    public Boolean hasListen;
    public float duration;

    @Override
    public String getContentType() {
        return "audio/caf";
    }
}
