/*
 * Defines callbacks for walking report cells; CellWalker.visit ends its loop once one returns
 * false.
 */
package com.f1j.ss.report;

import com.f1j.spreadsheet.FormulaCell2;

public interface ReportVisitor {

    public boolean visitRow(int row);

    public boolean visitColumn(int column);

    public boolean visitCell(int row, int col, FormulaCell2 cell);

}
