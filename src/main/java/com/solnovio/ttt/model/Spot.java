/*
 * Plain record of one audited highlight of a SpotType, linked to an entity and a typed related
 * object.
 */
package com.solnovio.ttt.model;

public class Spot {

    public Long id;

    public Const.SpotType type;

    public Long relId;
    public Const.EntityType relType;

    public String note;
    public Const.Audit audit;
    public Long entityId;

    public Long updatedAt;


}
