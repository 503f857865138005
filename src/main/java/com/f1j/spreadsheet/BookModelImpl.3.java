package com.f1j.spreadsheet;

import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.Obj;

public class BookModelImpl extends Obj implements BookModel {

	/**
	 * These fields are transient, so Java serialization skips them; after deserialization they are
	 * null until set again.
	 */
	transient View view;
	transient Controller controller;
	transient String fileName;

	transient CellRange selection = new CellRange();
	private int cachedRow = -1;
	private int cachedCol = -1;

	public String getFormula(int sheetIndex, int row, int column)
			throws F1Exception {
		String formulaString;
		// The lock is taken before any reads, and the finally block releases it even when the
		// formula lookup throws. The result is kept in a local so it is returned only after the
		// lock is released. The other accessors follow the same pattern.
		getLock();
		try {
			// This differs from getFormulaLocal(int, int, int) only in the argument passed to
			// getBasicLocaleInfo; the local variants use the no-argument form.
			formulaString = formulaText(checkSheet(sheetIndex), row, column,
					getBook().getGroup().getBasicLocaleInfo(536870912));
		}
		finally {
			releaseLock();
		}
		return formulaString;
	}

	/**
	 * Get formula string in local format.
	 */
	public String getFormulaLocal(int row, int col) throws F1Exception {
		String formulaString;
		getLock();
		try {
			formulaString = formulaText(getActiveSheet(), row, col,
					getBook().getGroup().getBasicLocaleInfo());
		}
		finally {
			releaseLock();
		}
		return formulaString;
	}

	/**
	 * Get formula string for any cell in local format.
	 */
	public String getFormulaLocal(int sheetIndex, int row, int column)
			throws F1Exception {
		String formulaString;
		getLock();
		try {
			formulaString = formulaText(checkSheet(sheetIndex), row, column,
					getBook().getGroup().getBasicLocaleInfo());
		}
		finally {
			releaseLock();
		}
		return formulaString;
	}

	/**
	 * Get formula string for the active cell in local format.
	 */
	public String getFormulaLocal() throws F1Exception {
		String formulaString;
		getLock();
		try {
			// The active cell is checked before its row and column are read.
			checkActive();
			SheetImpl sheet = getSheetImpl();
			formulaString = sheet.formulaAt(getActiveRow(), getActiveCol(),
					getBook().getGroup().getBasicLocaleInfo());
		}
		finally {
			releaseLock();
		}
		return formulaString;
	}

	/**
	 * Return the current group name for this book.
	 */
	public String getGroup() {
		getLock();
		try {
			return getWorkbook().getGroupName();
		}
		finally {
			releaseLock();
		}
	}

	public int getHeaderHeight() {
		getLock();
		try {
			return getActiveSheet().getHeaderHeight();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns header bar width for the active sheet of this book.
	 */
	public int getHeaderWidth() {
		getLock();
		try {
			return getActiveSheet().getHeaderWidth();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns maximum number of iterations for the book.
	 */
	public int getIterationMax() {
		getLock();
		try {
			return getWorkbook().getIterationMax();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns maximum percentage change value for iterations.
	 */
	public double getIterationMaxChange() {
		getLock();
		try {
			return getWorkbook().getIterationMaxChange();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns index of last non-empty cell in current sheet.
	 */
	public int getLastCol() {
		getLock();
		try {
			return getActiveSheet().getLastCol();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns index of the last column in the given row.
	 */
	public int getLastColForRow(int row) throws F1Exception {
		// The row is validated before the lock is taken, so an illegal index throws without
		// acquiring the lock.
		VersionInfo.checkRow(row);
		getLock();
		try {
			return getActiveSheet().getLastColForRow(row);
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns index of last non-empty row.
	 */
	public int getLastRow() {
		getLock();
		try {
			return getActiveSheet().getLastRow();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Get current viewable Left Column of the active sheet in the view.
	 */
	public int getLeftCol() throws F1Exception {
		getLock();
		try {
			return view.getLeftCol();
		}
		finally {
			releaseLock();
		}
	}

	// Acquires the view's lock.
	public void getLock() {
		// Every accessor in this class goes through here, so view must be set before any of them
		// is called; a null view throws NullPointerException here.
		view.getLock();
	}

	/**
	 * Returns the greatest number of views in which a column is visible.
	 */
	public int getMaxCol() {
		getLock();
		try {
			return getSheetViewInfo().getMaxRow();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns the greatest number of views in which a row is visible.
	 */
	public int getMaxRow() {
		getLock();
		try {
			return getSheetViewInfo().getMaxCol();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns the least number of views in which a column is visible.
	 */
	public int getMinCol() {
		getLock();
		try {
			return getSheetViewInfo().getScrollRow();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns the least number of views in which a row is visible.
	 */
	public int getMinRow() {
		getLock();
		try {
			return getSheetViewInfo().getScrollCol();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns current application mode (Ready, Entry, Command, etc.)
	 */
	public short getMode() {
		getLock();
		try {
			return controller.getMode();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns next column page break. <br>
	 * Search is performed starting from the <i>startCol </i> index. <br>
	 * If break is set at the <i>startCol </i> index, it is returned.
	 * 
	 * @param startCol
	 *            Starting column index.
	 * @return Value that represents next break.
	 * @exception com.calnodor.util.F1Exception
	 *                Illegal column index.
	 */
	public int getNextColPageBreak(int startCol) throws F1Exception {
		VersionInfo.checkCol(startCol);
		getLock();
		try {
			return getPageSetup().getColBreaks().getNextBreak(startCol);
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns next number format.
	 * 
	 * @param prevFormat
	 *            Number format previously retrieved
	 */
	public NumberFormat getNextNumberFormat(NumberFormat prevFormat) throws F1Exception {
		// Fails with error 47 when the book is not ready, before prevFormat is changed.
		if (!isReady())
			throwError((short) 47);
		FormatSpec fmt = null;
		// Advances the caller's own NumberFormat object in place and returns that same object.
		// Each step moves one index forward and skips any format that is locked. prevFormat must
		// not be null.
		do {
			prevFormat.formatIndex++;
			// Running past the last value format ends the walk with a null result. The formatIndex
			// on the caller's object has already been incremented by then.
			if (prevFormat.formatIndex >= getBookImpl().getValueFormatCount()) {
				prevFormat = null;
				break;
			}
			else {
				fmt = getBookImpl().getValueFormat (prevFormat.formatIndex);
			}
		} while (getBookImpl().getValueFormat(prevFormat.formatIndex).isLocked());
		if (prevFormat != null) {
			// fmt is the format at the index where the loop stopped, so type matches the returned
			// formatIndex.
			prevFormat.type = fmt.getKind();
		}
		return prevFormat;
	}
	
	/**
	 * Returns import filter read results, if any; otherwise null.
	 */
	public ReadResults getReadResults() {
		getLock();
		try {
			return getBookImpl().getReadResults();
		}
		finally {
			releaseLock();
		}
	}
	
	/**
	 * Returns next row page break. <br>
	 * Search is performed starting from the <i>startRow </i> index. <br>
	 * If break is set at the <i>startRow </i> index, it is returned.
	 * 
	 * @param startRow
	 *            Starting row index.
	 * @return Value that represents next break.
	 * @exception com.calnodor.util.F1Exception
	 *                Illegal row index.
	 */
	public int getNextRowPageBreak(int startRow) throws F1Exception {
		VersionInfo.checkRow(startRow);
		getLock();
		try {
			return getPageSetup().getRowBreaks().getNextBreak(startRow);
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns the numeric value of the cell. In case the cell doesn't hold a
	 * numeric value, returns <i>Empty.value </i>.
	 * 
	 * @param row
	 *            Row index.
	 * @param column
	 *            Column index.
	 * @return Numeric value of the cell.
	 * @exception com.calnodor.util.F1Exception
	 * @see com.f1j.spreadsheet.Empty
	 */
	public double getNumber(int sheetIndex, int row, int column)
			throws F1Exception {
		// The cell coordinates are validated before locking; the sheet index is checked inside the
		// lock by checkSheet.
		VersionInfo.checkCell(row, column);
		double result;
		getLock();
		try {
			Sheet sheet = checkSheet(sheetIndex);
			// checkSheet returns a Sheet, which is cast to SheetImpl to reach numberAt. A Sheet
			// that is not a SheetImpl would throw ClassCastException here.
			result = ((SheetImpl) sheet).numberAt(row, column, true);
		}
		finally {
			releaseLock();
		}
		return result;
	}

	/**
	 * Returns the numeric value of the cell on the active sheet.
	 */
	public double getNumber(int row, int column) throws F1Exception {
		VersionInfo.checkCell(row, column);
		double result;
		getLock();
		try {
			SheetImpl sheet = getSheetImpl();
			result = sheet.numberAt(row, column, true);
		}
		finally {
			releaseLock();
		}
		return result;
	}

	/**
	 * Returns the numeric value of the cell that the cursor points to. In case
	 * the cell doesn't hold a numeric value, returns
	 * <i>Empty.value</i>.
	 * 
	 * @see #getNumber(int,int)
	 */
	public double getNumber() throws F1Exception {
		double result;
		getLock();
		try {
			checkActive();
			SheetImpl sheet = getSheetImpl();
			result = sheet.numberAt(getActiveRow(), getActiveCol(), true);
		}
		finally {
			releaseLock();
		}
		return result;
	}

	/**
	 * Returns number of sheets in the book.
	 */
	public int getNumSheets() {
		getLock();
		try {
			return getWorkbook().getSheetCount();
		}
		finally {
			releaseLock();
		}
	}

	public GRObject getObject(String ID) {
		getLock();
		try {
			return getActiveSheet().getGRObject(ID);
		}
		finally {
			releaseLock();
		}
	}

	public GRObject getObject(int index) {
		getLock();
		try {
			return getActiveSheet().getGRObject(index);
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns the RGB color from the palette, with the given color number.
	 * Color number 0 corresponds to color PALETTE(8).
	 */
	public int getPaletteRGB(int index) throws F1Exception {
		getLock();
		try {
			// Caller indices are offset by 8 into the palette, so index 0 reads entry 8 and index
			// 3 reads entry 11.
			return getBookImpl().getPalette().getColor(8 + index);
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns the function type of the argument with the given index within
	 * function arguments. Index starts with 1 for all arguments.
	 */
	public short getParameterType(int index) throws F1Exception {
		getLock();
		try {
			// The index is 1-based: any value above the defined-name count fails with error 2.
			if (index > getWorkbook().getDefinedNameCount())
				throwError((short) 2);
			// Converts to the 0-based position, so index 1 reads defined name 0.
			return getBookImpl().getDefinedNameAt(index - 1).getParamKind();
		}
		finally {
			releaseLock();
		}
	}

	public short getPolyEditMode() {
		getLock();
		try {
			return controller.getPolyEditMode();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns current print area.
	 */
	public String getPrintArea() throws F1Exception {
		getLock();
		try {
			// This uses the same flagged locale info as getFormula. getPrintAreaLocal below passes
			// the group's default locale info instead.
			return getBookImpl().formatRowRef(
				getSheetImpl(), 
				getBook().getGroup().getBasicLocaleInfo(536870912)
				);
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns current print area, formatted in the language and country
	 * specified by the current Group for this book.
	 */
	public String getPrintAreaLocal() throws F1Exception {
		getLock();
		try {
			return getBookImpl().formatRowRef(
				getSheetImpl(), 
				getBook().getGroup().getBasicLocaleInfo()
				);
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns bottom margin in inches.
	 */
	public double getPrintBottomMargin() {
		getLock();
		try {
			return getPageSetup().getBottomMargin();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns footer string uninterpreted. Example: "Page &P of &N".
	 */
	public String getPrintFooter() {
		getLock();
		try {
			return getPageSetup().getFooter();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns footer margin in inches.
	 */
	public double getPrintFooterMargin() {
		getLock();
		try {
			return getPageSetup().getFooterMargin();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns header string uninterpreted. Example: "Page &P of &N".
	 */
	public String getPrintHeader() {
		getLock();
		try {
			return getPageSetup().getHeader();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns header margin in inches.
	 */
	public double getPrintHeaderMargin() {
		getLock();
		try {
			return getPageSetup().getHeaderMargin();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns left margin in inches.
	 */
	public double getPrintLeftMargin() {
		getLock();
		try {
			return getPageSetup().getLeftMargin();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns number of copies.
	 */
	public int getPrintNumberOfCopies() {
		getLock();
		try {
			return getPageSetup().getCopies();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns paper size.
	 */
	public short getPrintPaperSize() {
		getLock();
		try {
			return getPageSetup().getPaperSize();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns paper height.
	 */
	public int getPrintPaperHeight() {
		getLock();
		try {
			return getPageSetup().getPaperHeight();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns paper width.
	 */
	public int getPrintPaperWidth() {
		getLock();
		try {
			return getPageSetup().getPaperWidth();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns right margin in inches.
	 */
	public double getPrintRightMargin() {
		getLock();
		try {
			return getPageSetup().getRightMargin();
		}
		finally {
			releaseLock();
		}
	}

	/**
	 * Returns print scale factor in percents (i.e. 200 means that the scale
	 * factor is 200%).
	 */
	public int getPrintScale() {
		getLock();
		try {
			return getPageSetup().getScale();
		}
		finally {
			releaseLock();
		}
	}

}
