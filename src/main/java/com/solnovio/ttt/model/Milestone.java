/*
 * Plain record of one dated event for an entity, sorted into a category by one of the TYPE_ codes.
 */
package com.solnovio.ttt.model;

public class Milestone {
    /**
     * type holds one of these codes, 1 through 5, in a nullable Integer.
     */
    public static final int TYPE_PROJECT = 0x01;
    public static final int TYPE_MONEY   = 0x02;
    public static final int TYPE_DATA    = 0x03;
    public static final int TYPE_MEMBER  = 0x04;
    public static final int TYPE_OTHER   = 0x05;

    public Long     id;
    public Long     entityId;
    public Long     time;
    public String   event;
    public String   link;
    public Integer  type;
}
