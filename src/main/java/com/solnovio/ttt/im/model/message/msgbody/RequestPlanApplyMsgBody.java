/*
 * Request body with no fields of its own, told apart only by content type "request/planApply".
 */
package com.solnovio.ttt.im.model.message.msgbody;

public class RequestPlanApplyMsgBody extends RequestMsgBody {

    @Override
    public String getContentType() {
        return "request/planApply";
    }

}
