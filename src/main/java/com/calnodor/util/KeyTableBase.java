package com.calnodor.util;

/**
 * A table of key bindings kept as text, four characters an entry; offset picks which of the two
 * key columns of an entry is read.
 */
public class KeyTableBase extends Obj {
    protected String table;
    protected short offset;

    public KeyTableBase(String table, short offset) {
        // A null table becomes empty, so reads need no null check.
        this.table = table == null ? "" : table;
        this.offset = offset;
    }
}
