package com.f1j.ss.report;

import com.f1j.spreadsheet.CellCursor;
import com.f1j.spreadsheet.CellRange;

/**
 * Walks the cells of a range row by row, left to right.
 */
abstract class RangeWalker {
    private final CellRange range;
    private int row;
    private int col;

    RangeWalker(CellRange range) {
        this.range = range;
        this.row = range.getTop();
        this.col = range.getLeft();
    }

    public int currentRow() {
        return row;
    }

    public int currentColumn() {
        return col;
    }

    public boolean hasNext() {
        return row <= range.getBottom() && col <= range.getRight();
    }

    /**
     * Returns a cursor on the current cell and moves to the next one.
     */
    protected CellCursor advance(CellCursor last) {
        CellCursor at = new CellCursor(row, col);
        if (++col > range.getRight()) {
            col = range.getLeft();
            row++;
        }
        return at;
    }

    /** Whether the cell last returned lies in the first row of the range. */
    protected boolean isFirstRow() {
        return row == range.getTop() || (row == range.getTop() + 1 && col == range.getLeft());
    }
}
