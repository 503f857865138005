package com.f1j.spreadsheet;

public class AutoFitScan {
    Object sheet;

    public AutoFitScan(SheetImpl sheetImpl, CellRange cellRange) {
    }

    public boolean first() {
        return false;
    }

    public boolean next() {
        return false;
    }
}
