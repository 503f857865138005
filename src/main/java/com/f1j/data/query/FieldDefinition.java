package com.f1j.data.query;

/**
 * A field of query metadata: name, type and the index of the group it belongs to.
 */
public class FieldDefinition implements QueryFieldInfo {

    private final String name;
    private final int type;
    private final int groupIndex;

    public FieldDefinition(String name, int type, int groupIndex) {
        this.name = name;
        this.type = type;
        this.groupIndex = groupIndex;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns the group index as given; QueryMetaDataImpl passes QueryMetaData.kNoGroup for a
     * field in no group.
     */
    public int getGroupIndex2() {
        return groupIndex;
    }
}
