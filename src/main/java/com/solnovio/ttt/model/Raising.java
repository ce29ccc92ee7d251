/*
 * Data for one fundraising round of a startup. It holds the round's terms, its FundState,
 * FundStage, RaisingStatus and Audit, and progress counters. It also holds the FundRecord list and
 * the leading user.
 */
package com.solnovio.ttt.model;

import java.util.List;

public class Raising {
    public Float            equity;
    public Long             value;
    // 领投人分成比例
    public Float            carry;
    // 额外奖励比例
    public Float            bonus;
    // 投资顾问费比例
    public Float            commission;
    // 是否是第一轮融资
    public Boolean          first;

    public Long             threshold;
    /**
     * amount, previousAmount, raised and investors are primitives, so an absent value reads as
     * zero, while the boxed fields read as null.
     */
    public long             amount;
    // 融资截止时间
    public Long             expireAt;

    public Const.Payment    payment;

    public String           tradeClause;
    public String           purpose;
    public String           clause;

    public Const.FundState          state;
    public Const.FundStage          stage;
    public Const.RaisingStatus      status;

    public Const.Audit              audit;
    public long             previousAmount;

    public List<FundRecord> records;

    public String           raisingId;

    public long             raised;
    public int              investors;
    public Integer          confirmedInvestors;
    public Long             confirmedRaised;
    public Long             closeAt;

    public Boolean          priority;

    public Float            share;

    public Float            gainsharing;

    public User             leader;

    public Integer level;
}
