package com.f1j.spreadsheet;

/**
 * Walks the cells of a range, column by column and top to bottom within a column:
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
        // Starts one row above the top, so that the first advance lands on row1.
        row = range.getRow1() - 1;
        return advance();
    }

    /** Every position of the range is reached: where no cell stands, one is made with the format it shows. */
    public boolean advance() {
        while (col <= range.getCol2()) {
            if (++row <= range.getRow2()) {
                targets = sheet.getRow(row);
                if ((cell = targets.getCell(col)) == null) {
                    // The new cell takes the format the sheet shows at that spot and is stored in
                    // the row, so later walks find it.
                    targets.setCell(col, cell = new FormulaCell2(sheet, sheet.getFormat(row, col, 0)));
                }
                return true;
            }
            col++;
            // The next column starts again one row above the range's top.
            row = range.getRow1() - 1;
        }
        cell = null;
        return false;
    }
}
