// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk): answers requests as the WeChat app does.
package com.tencent.mm.sdk.modelmsg;

/**
 * A message to share: title, description, thumbnail and the shared object.
 */
public class WXMediaMessage {

    /** What a message carries: a web page, a text, ... */
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
