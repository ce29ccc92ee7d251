// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk): answers requests as the WeChat app does.
package com.tencent.mm.sdk.modelbase;

/**
 * A request the app sends to WeChat.
 */
public abstract class BaseReq {

    /** Chosen by the app; WeChat hands it back in the answer. */
    public String transaction;

    public abstract int getType();
}
