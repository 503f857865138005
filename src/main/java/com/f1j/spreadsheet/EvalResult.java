package com.f1j.spreadsheet;

import com.calnodor.util.Cell;
import com.calnodor.util.TextBuffer;

/**
 * Result of evaluating a formula. ReportChartBinding calls collectRanges only after isCollectable
 * returns true.
 */
public interface EvalResult {
	void copyFrom(EvalResult other);

	/** Copies a cell or range result's sheet and area into region; false for any other result. */
	default boolean toRegion(Region region) {
		if (!isRange() && !isCell()) {
			return false;
		}
		region.sheet = getSheet();
		region.set(getRow1(), getCol1(), getRow2(), getCol2());
		return true;
	}

	int getCol1();

	int getCol2();

	int getColCount();

	Cell getCell(int row, int col);

	/** The element at index along the result's longer side, as countElements counts them. */
	Cell getElement(int dimension, int index);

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

	void clear();

	int countElements();

	boolean fillRef(CellRange range);

	boolean isArrayData();

	boolean isTabular();

	boolean isArrayFormula();
}
