package com.f1j.spreadsheet;

import com.calnodor.util.Cell;
import com.calnodor.util.TextBuffer;

/**
 * Result of evaluating a formula. ReportChartBinding calls collectRanges only after isCollectable
 * returns true.
 */
public interface EvalResult {
	void copyFrom(EvalResult other);

	int getCol1();

	int getCol2();

	int getColCount();

	Cell getCell(int row, int col);

	short getType();

	double getNumber();

	boolean isInRange(CellRange range);

	RangeRef getRangeRef();

	boolean collectRanges(NameExpression ranges);

	int getRow1();

	int getRow2();

	int getRowCount();

	SheetImpl getSheet();

	void appendText(TextBuffer text);

	boolean isCell();

	boolean isEmpty();

	boolean isRange();

	boolean isCollectable();

	boolean isNumericResult();

	boolean isLogical();

	boolean isText();

	boolean isTrue();

	void reset();

	void setText(String text);

	void setText(TextBuffer text);
}
