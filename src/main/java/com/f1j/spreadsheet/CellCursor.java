package com.f1j.spreadsheet;

/**
 * A cell position; the no-argument form starts at row 0, column 0.
 */
public class CellCursor {
    int row;
    int column;

    public CellCursor() {
    }

    public CellCursor(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }
}
