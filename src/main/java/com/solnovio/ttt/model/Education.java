/*
 * Plain record of one user's education entry, with the college given both as id and as Tag.
 */
package com.solnovio.ttt.model;

public class Education {

    public long collegeId;
    public Tag  college;

    public String major;

    public Const.Degree degree;

    public long startAt;
    public long endAt;

    public long     id;
    public long     userId;
}
