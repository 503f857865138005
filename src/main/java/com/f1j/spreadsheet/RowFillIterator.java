package com.f1j.spreadsheet;

public class RowFillIterator {
    Object row;
    Object col;
    Object cell;
    Object targets;

    public RowFillIterator(SheetImpl sheetImpl, CellRange cellRange) {
    }

    public boolean start() {
        return false;
    }

    public boolean advance() {
        return false;
    }
}
