/*
 * Plain record of one photo, video or manual item attached to a startup, placed by scope, seq and
 * cover.
 */
package com.solnovio.ttt.model;

public class Media {

    public Long         id;
    public Const.MediaScope  scope;
    public Const.MediaType   type;
    public String       link;
    public String       note;
    public Integer      seq;
    public Boolean      cover;
    public String       relId;
    /**
     * These two are protected, so only the package and subclasses can read them.
     */
    protected Long      createdAt;
    protected Long      updatedAt;

    public Long         startupId;
}
