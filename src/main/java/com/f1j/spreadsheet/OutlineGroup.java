package com.f1j.spreadsheet;

/** A run of rows or columns, start to end, at one outline level or deeper. */
public class OutlineGroup {
    public int start;
    public int end;
    public int level;

    /**
     * start and end are inclusive indexes; level counts from 1.
     */
    public OutlineGroup(int start, int end, int level) {
        this.start = start;
        this.end = end;
        this.level = level;
    }
}
