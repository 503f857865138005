package com.f1j.spreadsheet;

/** A cell reference: row and column, both from 0. */
public class CellRef {
    public int row;
    public int col;

    public CellRef(int row, int col) {
        this.row = row;
        this.col = col;
    }

    /** Reads an A1 reference such as B7 or $B$7. */
    public CellRef(String ref) {
        int i = 0;
        int n = ref.length();
        int c = 0;
        // Letters, with any $ among them skipped, form a base-26 number from 1: B is 2, AA is 27.
        while (i < n && (ref.charAt(i) == '$' || Character.isLetter(ref.charAt(i)))) {
            char ch = Character.toUpperCase(ref.charAt(i++));
            if (ch != '$') {
                c = c * 26 + (ch - 'A' + 1);
            }
        }
        int r = 0;
        // Any later character that is not a digit is skipped.
        while (i < n) {
            char ch = ref.charAt(i++);
            if (ch >= '0' && ch <= '9') {
                r = r * 10 + (ch - '0');
            }
        }
        // Both are stored from 0: B7 gives row 6, col 1. With no letters, col is -1.
        this.row = r - 1;
        this.col = c - 1;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public String toString() {
        return CellAddress.columnName(col) + (row + 1);
    }
}
