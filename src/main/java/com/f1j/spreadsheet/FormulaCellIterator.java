package com.f1j.spreadsheet;

public class FormulaCellIterator {
    Object cell;
    Object row;
    Object col;
    Object sheetCells;
    Object book;
    boolean sheet;

    public FormulaCellIterator(Cache cache) {
    }

    public boolean first() {
        return false;
    }

    public boolean next() {
        return false;
    }
}
