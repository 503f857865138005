package com.f1j.spreadsheet;

import com.calnodor.util.TextBuffer;

/** A cell's row and column, with the A1 form of a cell reference. */
public class CellAddress {
    /**
     * Stored from 0; format shows it from 1.
     */
    public int row;
    public int col;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    /** Appends the A1 form of col, row (column first, as a range's top then left), with a $ before each part marked absolute. */
    public static void format(int col, int row, boolean absCol, boolean absRow, TextBuffer buf) {
        if (absCol) {
            buf.appendString("$");
        }
        buf.appendString(columnName(col));
        if (absRow) {
            buf.appendString("$");
        }
        // Rows count from 0 here but print from 1, so row 6 appears as 7.
        buf.appendString(Integer.toString(row + 1));
    }

    /** The letters of a column: 0 is A, 25 Z, 26 AA. */
    public static String columnName(int col) {
        StringBuffer sb = new StringBuffer();
        // Base 26 with no zero digit: each step works on c - 1. Col 27 gives c = 28, letter B,
        // then c = 1, letter A, so AB.
        for (int c = col + 1; c > 0; c = (c - 1) / 26) {
            sb.insert(0, (char) ('A' + (c - 1) % 26));
        }
        return sb.toString();
    }
}
