package com.f1j.spreadsheet;

/**
 * The row and column lists start empty and pageCount starts at 0.
 */
public class BlockSizes {
    RangeList columnRanges = new RangeList();
    RangeList rowRanges = new RangeList();
    int pageCount;
}
