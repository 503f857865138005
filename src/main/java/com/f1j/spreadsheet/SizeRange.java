package com.f1j.spreadsheet;

/** The rows or columns start to end that fit on one printed page. */
public class SizeRange {
    /**
     * Public and mutable; nothing here keeps start at or below end.
     */
    public int start;
    public int end;

    public SizeRange(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
