/*
 * Holds one field's name, group number and type for a QueryMetaDataCopy; the second constructor
 * copies those values under a new owner.
 */
package com.f1j.data.query;

class QueryField implements QueryFieldInfo {
    private String name;
    private int group; // group number
    private int type; // Type of the field.
    private final QueryMetaDataCopy owner;

    QueryField(QueryMetaDataCopy qm, String nm, int grp, int tp) {
        this.owner = qm;
        this.name = nm;
        this.group = grp;
        this.type = tp;
    }

    QueryField(QueryMetaDataCopy qm, QueryField f) {
        this.owner = qm;
        this.name = f.name;
        this.group = f.group;
        this.type = f.type;
    }

    public int getGroup() {
        return this.group;
    }

    /**
     * Gives the same group number as getGroup.
     */
    public int getGroupIndex2() {
        return this.group;
    }

    public String getName() {
        return this.name;
    }

    public int getType() {
        return this.type;
    }
}
