package com.f1j.spreadsheet;

public class ColumnFillIterator {
    Object row;
    Object col;
    Object cell;
    Object targets;

    public ColumnFillIterator(SheetImpl sheetImpl, CellRange cellRange) {
    }

    public boolean start() {
        return false;
    }

    public boolean advance() {
        return false;
    }
}
