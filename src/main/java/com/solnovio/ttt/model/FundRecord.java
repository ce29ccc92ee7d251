package com.solnovio.ttt.model;

/**
 * 投资人认领名单
 * <p/>
 * Records of investors who has accepted someone's reservation
 */
public class FundRecord {
    // relation id
    public Long id;

    // Status of registered object, @see FundStates
    public Integer status;

    // amount value for valuation
    public Long value;

    // amount for reservation
    public Long amount;
    // share for reservation
    public Float share;
    // overall share
    public Float overallShare;
    // is accepting any amount
    public Boolean acceptAny;

    public String auditNote;

    // Registry's objects
    public User user;

    /**
     * These are boxed timestamps, so null means the value was not supplied rather than time zero.
     */
    public Long createdAt;
    public Long updatedAt;

    // accept note as well
    public String  note;

}
