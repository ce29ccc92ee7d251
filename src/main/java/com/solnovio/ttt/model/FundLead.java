/*
 * Plain data for one user's application to lead a raising round: startup, raisingId and user, an
 * Audit state, and the carry, bonus and lead and follow amounts.
 */
package com.solnovio.ttt.model;

public class FundLead {

    /**
     * Every field is boxed, so any of them may be null when the source omits it.
     */
    public Long             id;
    public Long             startupId;

    public String           raisingId;

    public Const.Audit      audit;
    public Long             userId;
    public Long             createdAt;
    public Long             updatedAt;

    public Boolean          valid;
    public Boolean          priority;
    public Float            carry;
    public Float            bonus;
    public Long             leadAmount;

    public Long             followAmount;

    public String           note;
    public String           clause;

}
