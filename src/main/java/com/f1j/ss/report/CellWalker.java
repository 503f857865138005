/*
 * Walks a cell range of a sheet and reports each cell to a ReportVisitor. visit pulls cells
 * through nextCell, which moves the cursor with advance from the base walker. Whenever the cursor
 * stands on the starting column, visit signals a row boundary with visitColumn, skipped on the
 * first row, and then visitRow, before it calls visitCell.
 */
package com.f1j.ss.report;

import com.f1j.spreadsheet.CellCursor;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.FormulaCell2;
import com.f1j.spreadsheet.Sheet;

import java.util.NoSuchElementException;

class CellWalker extends RangeWalker {
    private final Sheet sheet;
    private CellCursor cursor = null;
    /**
     * Column recorded at construction; atStart treats any cursor on this column as the start of a
     * row.
     */
    private final int startIndex;

    public CellWalker(Sheet sheet, CellRange range) {
        super(range);
        this.sheet = sheet;
        this.startIndex = currentColumn();
    }

    public FormulaCell2 nextCell(FormulaCell2 lastCell)
            throws NoSuchElementException {

        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        // A non-null lastCell is handed straight back; only with null is the cell at the current
        // row and column fetched from the sheet.
        FormulaCell2 result = (lastCell == null)
            ? this.sheet.getCell(this.currentRow(), this.currentColumn())
            : lastCell;

            // The cursor starts null, so atStart and the cursor reads in visit only work after
            // nextCell has run at least once.
            this.cursor = advance(this.cursor);
            return result;
    }

    protected boolean atStart() {
        return this.cursor.getColumn() == this.startIndex;
    }

    public boolean visit(ReportVisitor v) {
        boolean result = true;
        boolean newLine = false;
        FormulaCell2 cell;

        while (result && this.hasNext()) {
            cell = this.nextCell(null);

            if (this.atStart()) {
                result = isFirstRow()
                    ? true
                    : v.visitColumn(this.cursor.getRow());
                if (result) {
                    result = v.visitRow(this.cursor.getRow());
                    newLine = true;
                }
            }

            if (result) {
                result = v.visitCell(this.cursor.getRow(), this.cursor.getColumn(), cell);
            }
        }

        // If any row start was seen, one closing visitColumn for the last row is sent, and its
        // answer is returned in place of result.
        return newLine
                ? v.visitColumn(this.cursor.getRow())
                : result;
    }
}
