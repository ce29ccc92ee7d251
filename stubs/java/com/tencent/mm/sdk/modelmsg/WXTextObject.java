// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk): answers requests as the WeChat app does.
package com.tencent.mm.sdk.modelmsg;

/**
 * A shared text.
 */
public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;
}
