// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk): answers requests as the WeChat app does.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Sign-in with WeChat: the app asks for an auth code, WeChat answers with one.
 */
public final class SendAuth {

    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        /** Handed back unchanged in Resp.state. */
        public String state;

        @Override
        public int getType() {
            return 1;
        }
    }

    public static class Resp extends BaseResp {
        /** The auth code, set when errCode is ERR_OK. */
        public String code;
        public String state;
    }
}
