/*
 * Display state of one grid cell: the base cell value plus format, rich text, lock, hyperlink,
 * merge range and flags, filled by CellGrid from sheet cells.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.FontSet;
import com.calnodor.util.Cell;
import com.calnodor.util.TextBuffer;

class CellState extends Cell {

    boolean empty;
    public void loadFromCell(FormulaCell2 cell) {
        super.setFrom(cell);
        format = cell.formulaRef;
        fill = cell.getRichText();
        locked = cell.formulaRef.isLocked();
    }

    boolean     locked;

    /** Whether a hyperlink covers the cell. */
    boolean     hyperlink;

    CellFormat2 format;

    FontSet     fill;
    /**
     * Uses the given text in place of the cell's own content and drops any rich text.
     */
    public void loadFromCellWith(FormulaCell2 cell, TextBuffer text) {
        setText(text);
        format = cell.formulaRef;
        fill = null;
        locked = cell.formulaRef.isLocked();
    }

    CellRange   note;
    public final boolean isShared() {
        return shared;
    }

    boolean     shared;
    public final void clear() {
        super.clear();
        format = null;
        note = null;
        fill = null;
        hyperlink = false;
    }

}
