package com.f1j.spreadsheet;

/** Walks the cells that stand in a range of a sheet, to count them: first, then next. */
public class RangeCounter extends RowFillIterator {

    public RangeCounter(SheetImpl sheet, CellRange range) {
        super(sheet, range);
    }

    public boolean first() {
        // first and next are start and advance, under names for counting.
        return start();
    }

    public boolean next() {
        return advance();
    }
}
