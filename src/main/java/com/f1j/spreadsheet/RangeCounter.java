package com.f1j.spreadsheet;

public class RangeCounter {

    public RangeCounter(SheetImpl sheetImpl, CellRange cellRange) {
    }

    public boolean first() {
        return false;
    }

    public boolean next() {
        return false;
    }
}
