/*
 * Holds a group's name and index for a QueryMetaDataCopy; the second constructor copies them under
 * a new owner, and getLabel gives the name.
 */
package com.f1j.data.query;

class QueryGroup implements QueryGroupInfo {
    private int index;
    private String name;

    private final QueryMetaDataCopy owner;

    QueryGroup(QueryMetaDataCopy qm, String nm, int number) {
        this.owner = qm;
        this.index = number;
        this.name = nm;
    }

    QueryGroup(QueryMetaDataCopy qm, QueryGroup g) {
        this.owner = qm;
        this.index = g.index;
        this.name = g.name;
    }


    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return name;
    }
}
