package com.f1j.ss.report;

import com.f1j.spreadsheet.CellPoint;
import com.f1j.spreadsheet.NameExpression;
import com.f1j.spreadsheet.SheetImpl;

/**
 * Gathers the cells of one name on a sheet into an expression.
 */
public class NameCollector {
    private final SheetImpl sheet;
    /**
     * Grows as cells are added. Callers get a new expression built from it.
     */
    private final NameExpression expression = new NameExpression();

    public NameCollector(SheetImpl sheet) {
        this.sheet = sheet;
    }

    public SheetImpl getSheet() {
        return sheet;
    }

    /** A cell below or right of a gathered range extends it. */
    public void addCell(CellPoint cell) {
        // the range's first coordinate is its row, as CellRange.setCell takes it
        expression.extendOrAdd(cell.row, cell.col);
    }

    /** A copy of the gathered cells. */
    public NameExpression toExpression() {
        return new NameExpression(expression);
    }
}
