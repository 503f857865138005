package com.f1j.spreadsheet;

/**
 * Holds the row and column break lists, untyped.
 */
public class CursorInfo {
    Object colBreaks;
    Object rowBreaks;

    public Object getRowBreaks() {
        return rowBreaks;
    }

    public Object getColBreaks() {
        return colBreaks;
    }
}
