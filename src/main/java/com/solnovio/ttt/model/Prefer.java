/*
 * Investor preference filter: an amount range, location, stage and category lists, and free-text
 * fields.
 */
package com.solnovio.ttt.model;

import java.util.List;

public class Prefer {
    public int minAmount;
    public int maxAmount;
    public List<Long> locs;
    public List<Const.FundStage> stages;
    public List<Long> cates;
    public String extra;
    public String followStartups;
    public String intros;
    public String hides;

    /**
     * Counts as set when either amount is positive or any of locs, stages, cates or extra is
     * non-empty; followStartups, intros and hides play no part. For example, both amounts 0, locs
     * empty and extra empty give false.
     */
    public boolean hasSetMyPrefer() {
        return this.minAmount > 0 || this.maxAmount > 0
                || (this.locs != null && this.locs.size() > 0)
                || (this.stages != null && this.stages.size() > 0)
                || (this.cates != null && this.cates.size() > 0)
                || (this.extra != null && extra.length() > 0);
    }
}
