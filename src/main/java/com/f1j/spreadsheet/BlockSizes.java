package com.f1j.spreadsheet;

public class BlockSizes {
    RangeList columnRanges;
    RangeList rowRanges;
    int pageCount;
}
