package com.f1j.spreadsheet;

/**
 * Walks the cells that stand in a rectangle of one sheet, row by row. After first() or next()
 * returns true, current holds the cell found at row and col.
 */
public class CellRangeIterator {
    public FormulaCell2 current;
    public int row;
    public int col;
    SheetImpl sheet;
    int row1;
    int col1;
    int row2;
    int col2;

    public void init(SheetImpl sheet, int row1, int col1, int row2, int col2) {
        this.sheet = sheet;
        this.row1 = row1;
        this.col1 = col1;
        this.row2 = row2;
        this.col2 = col2;
    }

    public boolean first() {
        row = row1;
        // Starts one column before col1 because next() steps forward before it looks.
        col = col1 - 1;
        return next();
    }

    public boolean next() {
        if (sheet != null) {
            // Clamped to the rows the sheet holds. Columns past a row's own size are skipped the
            // same way below.
            int lastRow = Math.min(row2, sheet.rows.length - 1);
            // Each new row resets col to one before col1.
            for (; row <= lastRow; row++, col = col1 - 1) {
                RowData data = sheet.rows[row];
                if (data == null) {
                    continue;
                }
                int lastCol = Math.min(col2, data.getSize() - 1);
                while (++col <= lastCol) {
                    if ((current = data.cells[col]) != null) {
                        return true;
                    }
                }
            }
        }
        // Once the walk ends, current is null and further calls keep returning false.
        current = null;
        return false;
    }
}
