package com.solnovio.ttt.model;

public class IncubatorApplyRecord {

    /**
     * Negative values mean pending or rejected. Positive values run in order from interest up to
     * finished. Pending (-3) sorts below rejected (-2).
     */
    public static final int STATUS_PENDING = -3;      // 申请待处理 创业者待处理 投资人 “审核中”
    public static final int STATUS_REJECTED = -2;     // 已拒绝 创业者拒绝 投资人“可重新进行认领”
    public static final int STATUS_INTEREST = 1;      // 对该项目感兴趣 创业者接受 投资人“可重新进行认领”
    public static final int STATUS_ACCEPTED = 2;      // 已认领 创业者接受 投资人“去付款”
    public static final int STATUS_INVEST_CONFIRM = 3;    // 已付款 创业者未确认投资 投资人“审核中”
    public static final int STATUS_INVEST_FINISHED = 4;   // 已付款 创业者确认投资 投资人“已支持该项目”

    public long     id;
    public Startup  camp;

    public int      status;
    public String   note;
    public Long     createdAt;

}
