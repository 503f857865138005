package com.f1j.spreadsheet;

public class BlockSizes {
    Object columnRanges;
    Object rowRanges;
    Object pageCount;
}
