package com.f1j.spreadsheet;

import java.util.Vector;

/** The row or column ranges that fit on successive printed pages, in order. */
public class RangeList {
    private final Vector ranges = new Vector();

    public void add(int start, int end) {
        // Ranges keep the order they are added in, which is the page order.
        ranges.addElement(new SizeRange(start, end));
    }

    public int getSize() {
        return ranges.size();
    }

    public SizeRange get(int index) {
        return (SizeRange) ranges.elementAt(index);
    }
}
