package com.f1j.spreadsheet;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatBuffer;
import com.calnodor.util.Obj;

/**
 * Facade over the book, sheet, view, print and selection objects. Each public accessor takes the
 * book lock around its read or write, so a call sees one consistent state.
 */
public class BookModelImpl extends Obj implements BookModel {

	/**
	 * Transient fields are left out of Java serialization.
	 */
	transient View view;
	transient Controller controller;
	transient String fileName;
	transient FormatBuffer formatBuffer = new FormatBuffer();
	transient BookSelection selection = new BookSelection();

	private int cachedRow = -1;
	private int cachedCol = -1;

	/**
	 * checks if autofill is allowed
	 */
	@Override
	public boolean isAllowAutoFill() {
		// The lock is taken before the try, so releaseLock runs only once getLock has returned.
		// Every accessor below follows this pattern, and the finally releases the lock even when
		// the body throws.
		this.getLock();

		try {
			return this.getViewOptions().isShowRowHeaders();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isAllowCellTextDlg() {
		this.getLock();

		try {
			return this.getViewOptions().isShowColumnHeaders();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isAllowDelete() {
		this.getLock();

		try {
			return this.getViewOptions().isShowSheetTabs();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isAllowDesigner() {
		this.getLock();

		try {
			return this.getBookOptions().isShowTabs();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isAllowEditHeaders() {
		this.getLock();

		try {
			return this.getViewOptions().isShowHScrollBar();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isAllowFillRange() {
		this.getLock();

		try {
			return this.getViewOptions().isShowVScrollBar();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isAllowFormulas() {
		this.getLock();

		try {
			return this.getViewOptions().isShowComments();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isAllowInCellEditing() {
		this.getLock();

		try {
			return this.getViewOptions().isShowObjects();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isAllowLockedCellsErrMsg() {
		this.getLock();

		try {
			return this.getViewOptions().isShowPageBreaks();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isAllowMoveRange() {
		this.getLock();

		try {
			return this.getViewOptions().isShowOutlines();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isAllowObjSelections() {
		this.getLock();

		try {
			return this.getViewOptions().isShowZeroValues();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isAllowResize() {
		this.getLock();

		try {
			return this.getViewOptions().isShowFormulas();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isAllowSelections() {
		this.getLock();

		try {
			return this.getViewOptions().isShowSelection();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isAllowShortcutMenus() {
		this.getLock();

		try {
			return this.getBookOptions().isShowRuler();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isAllowTabs() {
		this.getLock();

		try {
			return this.getViewOptions().isProtectedCells();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isAutoRecalc() {
		this.getLock();

		try {
			return this.getBook().isAutoRecalc();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isBorder() {
		this.getLock();

		try {
			return this.getBookOptions().isShowHeaders();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isColHeaderSelected() {
		this.getLock();

		try {
			return this.getSelectionModel().isAllSelected();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isColHidden(int col) throws F1Exception {
		// The column is range-checked before the lock is taken, so an out-of-range index fails
		// without ever holding the lock.
		RangeCheck.checkCol(col);

		this.getLock();

		try {
			return this.getSheetImpl().isColHidden(col);
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isColSummaryBeforeDetail() {
		this.getLock();

		try {
			return this.getSheetImpl().outlineSettings.colSummaryBeforeDetail;
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isDefaultRowHeightAutomatic() {
		this.getLock();

		try {
			return this.getSheetImpl().isDefaultRowHeightAutomatic();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isEnableProtection(int sheetIndex) throws F1Exception {
		this.getLock();

		try {
			return this.checkSheet(sheetIndex).isEnableProtection();
		} finally {
			this.releaseLock();
		}
	}

	/**
	 * Same query as the indexed overload, but for the current sheet from getSheet instead of a
	 * checked index.
	 */
	public boolean isEnableProtection() {
		this.getLock();

		try {
			return this.getSheet().isEnableProtection();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isEnterMovesDown() {
		this.getLock();

		try {
			return this.getViewOptions().isAllowEdit();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isFormatPaintMode() {
		this.getLock();

		try {
			return this.getController().isFormatPaintMode();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isIterationEnabled() {
		this.getLock();

		try {
			return this.getBook().isIterationEnabled();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isLogical() throws F1Exception {
		this.getLock();
		try {
			// The active cell is validated inside the lock, so the cell checked is the same one
			// read on the next line.
			this.validateActiveCell();

			return this.getSheetImpl().isLogicalAt(this.getActiveRow(), this.getActiveCol(), true);
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isLogical(int row, int col) throws F1Exception {
		// Both coordinates are checked before locking, as in isColHidden.
		RangeCheck.checkCell(row, col);

		this.getLock();

		try {
			return this.getSheetImpl().isLogicalAt(row, col, true);
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isLogical(int sheetIndex, int row, int col) throws F1Exception {
		this.getLock();

		try {
			// getCheckedSheet checks the sheet index and the cell together, under the lock. Its
			// result is cast to SheetImpl because isLogicalAt is called on that type.
			return ((SheetImpl) this.getCheckedSheet(sheetIndex, row, col)).isLogicalAt(row, col, true);
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isLotusEvaluation() {
		this.getLock();

		try {
			return this.getSheet().isLotusEvaluation();
		} finally {
			this.releaseLock();
		}
	}

	public boolean isParameter(int index) throws F1Exception {
		this.getLock();

		try {
			// The index is 1-based, so index N reads defined name N-1. With 3 names, index 3 reads
			// entry 2 and index 4 is passed to raiseError with code 2.
			if (index > this.getBook().getDefinedNameCount()) {
				this.raiseError((short) 2);
			}

			return this.getBookImpl().getDefinedNameAt(index - 1).isParameter();
		} finally {
			this.releaseLock();
		}
	}

	public boolean isSystemParameter(int index) throws F1Exception {
		this.getLock();

		try {
			// Same 1-based indexing and error code 2 as isParameter.
			if (index > this.getBook().getDefinedNameCount()) {
				this.raiseError((short) 2);
			}

			return this.getBookImpl().getDefinedNameAt(index - 1).isSystemParameter();
		} finally {
			this.releaseLock();
		}
	}

	public boolean isParameterStripped(int index) throws F1Exception {
		this.getLock();

		try {
			// Same 1-based indexing and error code 2 as isParameter.
			if (index > this.getBook().getDefinedNameCount()) {
				this.raiseError((short) 2);
			}

			return this.getBookImpl().getDefinedNameAt(index - 1).isParameterStripped();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isPasswordProtected(int sheetIndex) throws F1Exception {
		this.getLock();

		try {
			return this.checkSheet(sheetIndex).isPasswordProtected();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isPrecisionAsDisplayed() {
		this.getLock();

		try {
			return this.getBook().isPrecisionAsDisplayed();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isPrintAutoPageNumbering() {
		this.getLock();

		try {
			return this.getPrintSetup().isAutoPageNumbering();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public void setPrintAutoPageNumbering(boolean printAutoPageNumbering) {
		this.getLock();

		try {
			this.getPrintSetup().setAutoPageNumbering(printAutoPageNumbering);
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isPrintColHeading() {
		this.getLock();

		try {
			return this.getPrintSetup().isShowTitles();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isPrintGridLines() {
		this.getLock();

		try {
			return this.getPrintSetup().isAutoFilter();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isPrintHCenter() {
		this.getLock();

		try {
			return this.getPrintSetup().isHCenter();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isPrintLandscape() {
		this.getLock();

		try {
			return this.getPrintSetup().isLandscape();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isPrintLeftToRight() {
		this.getLock();

		try {
			return this.getPrintSetup().isLeftToRight();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isPrintNoColor() {
		this.getLock();

		try {
			return this.getPrintSetup().isNoColor();
		} finally {
			this.releaseLock();
		}
	}

	@Override
	public boolean isPrintRowHeading() {
		this.getLock();

		try {
			return this.getPrintSetup().isFullScreen();
		} finally {
			this.releaseLock();
		}
	}
}
