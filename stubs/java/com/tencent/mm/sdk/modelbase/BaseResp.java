// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk): answers requests as the WeChat app does.
package com.tencent.mm.sdk.modelbase;

/**
 * WeChat's answer to a request, delivered to the app's IWXAPIEventHandler.onResp.
 */
public abstract class BaseResp {

    /** Result codes of errCode. */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
        int ERR_UNSUPPORT = -5;
    }

    public int errCode;

    /** The transaction of the request this answers. */
    public String transaction;
}
