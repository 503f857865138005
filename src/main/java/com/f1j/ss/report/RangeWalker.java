package com.f1j.ss.report;

import com.f1j.spreadsheet.CellCursor;
import com.f1j.spreadsheet.CellRange;

/**
 * Walks the cells of a range row by row. row follows left/right and col follows top/bottom.
 */
abstract class RangeWalker {
    private final CellRange range;
    private int row;
    private int col;

    RangeWalker(CellRange range) {
        this.range = range;
        this.row = range.getLeft();
        this.col = range.getTop();
    }

    public int currentRow() {
        return row;
    }

    public int currentColumn() {
        return col;
    }

    public boolean hasNext() {
        // False once row passes right. A range with right below left, or bottom below top, yields
        // no cells.
        return row <= range.getRight() && col <= range.getBottom();
    }

    /**
     * Returns a cursor on the current cell and moves to the next one.
     */
    protected CellCursor advance(CellCursor last) {
        CellCursor at = new CellCursor(row, col);
        // col wraps to top and row moves on, so col runs first. With left..right 1..2 and
        // top..bottom 5..6, the walk gives (1,5), (1,6), (2,5), (2,6).
        if (++col > range.getBottom()) {
            col = range.getTop();
            row++;
        }
        return at;
    }

    /** Whether the cell last returned lies in the first row of the range. */
    protected boolean isFirstRow() {
        // Tests the position after advance. The last cell of the first row wraps to row left+1 at
        // col top, which still counts.
        return row == range.getLeft() || (row == range.getLeft() + 1 && col == range.getTop());
    }
}
