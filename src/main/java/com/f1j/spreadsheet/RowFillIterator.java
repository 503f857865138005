package com.f1j.spreadsheet;

/**
 * Walks the cells that stand in a range, row by row and left to right within a row: row, col and
 * cell are the cell reached, targets the row holding it.
 */
public class RowFillIterator {
    final SheetImpl sheet;
    final CellRange range;
    public int row;
    public int col;
    public FormulaCell2 cell;
    public RowData targets;

    public RowFillIterator(SheetImpl sheet, CellRange range) {
        this.sheet = sheet;
        this.range = range;
    }

    /** Moves to the first cell; false when the range holds none. */
    public boolean start() {
        row = range.getRow1();
        // col starts one before the range, since advance increments it before reading.
        col = range.getCol1() - 1;
        targets = sheet.getRowData(row);
        return advance();
    }

    public boolean advance() {
        // Stops at the sheet's last row with cells, even when the range runs further, up to
        // MAX_ROW say.
        while (row <= range.getRow2() && row <= sheet.lastRow) {
            if (targets != null) {
                // Stops at the row's size, so slots past it are never read.
                while (++col <= range.getCol2() && col < targets.getSize()) {
                    if ((cell = targets.cells[col]) != null) {
                        return true;
                    }
                }
            }
            row++;
            col = range.getCol1() - 1;
            targets = sheet.getRowData(row);
        }
        // cell is null once the walk has ended.
        cell = null;
        return false;
    }
}
