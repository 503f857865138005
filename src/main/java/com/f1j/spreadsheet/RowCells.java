package com.f1j.spreadsheet;

/**
 * One row of a cell grid being drawn: the states of its visible cells, the last column holding
 * a cell, and the cells whose text spills into the row from left and right of the visible part.
 */
public class RowCells {
    public CellState[] cells;
    /**
     * lastCol is -1 while the row holds no cell, and the overflow columns are -1 while nothing
     * spills in.
     */
    public short lastCol = -1;
    public CellState leftOverflow;
    public CellState rightOverflow;
    public short leftOverflowCol = -1;
    public short rightOverflowCol = -1;
}
