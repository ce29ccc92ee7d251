package com.solnovio.ttt.model;

/**
 * A_ constants are actions and S_ constants are states, and their values overlap. A_CANCEL and
 * S_ACCEPTED are both 1, and A_REJECT and S_CHECKING are both 2. Never compare one kind with the
 * other.
 */
public class FundStates {
    // trading phase,
    // both can cancel trade
    public static final int A_CANCEL = 1;

    // pending
    public static final int S_PENDING = 0;

    // accepted from both side
    public static final int S_ACCEPTED = 1;

    // startup reject trade
    public static final int A_REJECT = 2;    // rejected
    public static final int S_REJECTED = -2;

    // Cancelled by registry
    public static final int S_CANCELLED = -3;

    // checking fund amounts and registrations
    public static final int A_APPLY_CHECK = 4;

    // chekcing fund amount
    public static final int S_CHECKING = 2;

    // paid money after accepted
    public static final int A_PAY = 5;
    public static final int S_PAID = 3;

    // break contract
    public static final int A_BREACH = 6;
    public static final int S_BREACHED = -1;


    /**
     * 获取融资单的状态简介
     */
    public static String getStateDescForInvestor(int status) {
        switch (status) {
            case FundStates.S_BREACHED:
                return "你已逾期支付投资款项";
            case FundStates.S_CANCELLED:
                return "你已取消了认领";
            case FundStates.S_REJECTED:
                return "创业者拒绝了你的认领请求，你可重新调整认领份额";
            case FundStates.S_PENDING:
                return "你已提交了认领请求，等待创业者确认";
            case FundStates.S_ACCEPTED:
            case FundStates.S_PAID:
            case FundStates.S_CHECKING:
                return "创业者已确认你的投资";
        }

        // Any value without a case returns an empty string, never null.
        return "";
    }
}
