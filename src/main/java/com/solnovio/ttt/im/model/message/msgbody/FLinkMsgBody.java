/*
 * Link body with preview text, plus amount and raised totals held as nullable Longs, tagged with
 * content type "flink".
 */
package com.solnovio.ttt.im.model.message.msgbody;

public class FLinkMsgBody extends LinkMsgBody {
    public String subtitle;//预览窗口的小标题
    public String subdesc;//要预览的主要内容
    public Long amount;//金额
    public Long raised;//已经筹集
    public String suburl;

    @Override
    public String getContentType() {
        return "flink";
    }
}
