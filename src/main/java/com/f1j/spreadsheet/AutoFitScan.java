package com.f1j.spreadsheet;

import com.calnodor.util.F1Exception;

/**
 * Walks the columns of a range; sheet is the column the scan stands on, whose width can be fitted
 * to the text of the range's rows.
 */
public class AutoFitScan {
    /**
     * null after the last column of the range.
     */
    public Column sheet;
    private final SheetImpl sheetImpl;
    private final CellRange range;
    private int col;

    public AutoFitScan(SheetImpl sheetImpl, CellRange cellRange) {
        this.sheetImpl = sheetImpl;
        this.range = cellRange;
    }

    public boolean first() {
        col = range.getCol1();
        return moveTo();
    }

    public boolean next() {
        col++;
        return moveTo();
    }

    private boolean moveTo() {
        // A new Column for each step; null past col2.
        sheet = col <= range.getCol2() ? new Column(col) : null;
        return sheet != null;
    }

    public class Column {
        private final int col;

        Column(int col) {
            this.col = col;
        }

        /** On fits the column's width to the text of the range's rows; off keeps the width it has. */
        public void setAutoFit(boolean on) throws F1Exception {
            if (on) {
                // Only the rows of the range are measured for the width.
                sheetImpl.setColWidthAuto(range.getRow1(), col, range.getRow2(), col, false);
            }
        }
    }
}
