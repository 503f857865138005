package com.f1j.data.query;

/**
 * A table found in a database catalog, with its type group (0 tables, 1 views, ...).
 */
public class TableRecord {

    private final String name;
    private final int type;

    /**
     * Both values are fixed when the record is made; a record never changes.
     */
    public TableRecord(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }
}
