package com.f1j.spreadsheet;

/**
 * Walks the cells that stand in a range, column by column and top to bottom within a column:
 * row, col and cell are the cell reached, targets the row holding it.
 */
public class ColumnFillIterator {
    final SheetImpl sheet;
    final CellRange range;
    public int row;
    public int col;
    public FormulaCell2 cell;
    public RowData targets;

    public ColumnFillIterator(SheetImpl sheet, CellRange range) {
        this.sheet = sheet;
        this.range = range;
    }

    /** Moves to the first cell; false when the range holds none. */
    public boolean start() {
        col = range.getCol1();
        row = range.getRow1() - 1;
        return advance();
    }

    public boolean advance() {
        int lastRow = Math.min(range.getRow2(), sheet.lastRow);
        while (col <= range.getCol2()) {
            while (++row <= lastRow) {
                targets = sheet.getRowData(row);
                if (targets != null && (cell = targets.getCell(col)) != null) {
                    return true;
                }
            }
            col++;
            row = range.getRow1() - 1;
            if (col > SheetImpl.MAX_COL) {
                break;
            }
        }
        cell = null;
        return false;
    }
}
