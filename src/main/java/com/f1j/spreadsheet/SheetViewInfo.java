/*
 * Holds one sheet's view settings: display switches, scroll and frozen-pane positions, row and
 * column limits, zoom, colours and a selection model. Most setters store a value and then tell the
 * listener through modified(8, 0); the permission setters store silently. Setters for row
 * positions run clampColumns and setters for column positions run clampRows, which keep the scroll
 * position, the frozen block, lastRow or scrollSpan, and the maximum consistent. Many fields are
 * also read under other names, such as isShowGridLines reading autoFilter, so a field's name need
 * not match what it controls.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.Obj;

import java.io.Serializable;

//==============================================================================

public class SheetViewInfo extends Obj implements SheetOptionsView, Serializable {

	public int getStartRow() {
		return startRow;
	}
	
	public int getStartCol() {
		return startCol;
	}

	public int getFrozenRowTop() {
		return frozenRowTop;
	}
	
	public int getFrozenRowCount() {
		return frozenRowCount;
	}
	
	public int getFrozenColLeft() {
		return frozenColLeft;
	}
	
	public int getFrozenColCount() {
		return frozenColCount;
	}
	
	public int getLastRow() {
		return lastRow;
	}
	
	public int getMaxRow() {
		return maxRow;
	}
	
	public int getMaxCol() {
		return maxCol;
	}
	
	public int getScrollRow() {
		return scrollRow;
	}
	
	public int getScrollCol() {
		return scrollCol;
	}
	
	/**
	 * Moves the scroll row below the frozen block and caps it at maxRow, without storing the
	 * result. For example, frozenRowTop 2, frozenRowCount 3 and scrollRow 1 give 5, and with
	 * maxRow 4 the result drops to 4. With no frozen rows, only the cap applies.
	 */
	public int getVisibleScrollRow() {
		int sr = scrollRow;
		if (frozenRowCount != 0 && sr < frozenRowTop + frozenRowCount) {
			sr = frozenRowTop + frozenRowCount;
		}
		if (sr > maxRow) {
			sr = maxRow;
		}
		return sr;
	}
	
	/**
	 * The same rule on the column fields: the result is at least frozenColLeft + frozenColCount
	 * when columns are frozen, and at most maxCol.
	 */
	public int getVisibleScrollCol() {
		int sr = scrollCol;
		if (frozenColCount != 0 && sr < frozenColLeft + frozenColCount) {
			sr = frozenColLeft + frozenColCount;
		}
		if (sr > maxCol) {
			sr = maxCol;
		}
		return sr;
	}
	
	public int getZoom() {
		return zoom;
	}

	/**
	 * The same model that getSelection returns.
	 */
	public SelectionModel getViewState() {
		return viewState;
	}

	public short getFrozenRows() {
		return frozenRows;
	}
	
	public short getFrozenCols() {
		return frozenCols;
	}
	
	public short getSplitMode() {
		return splitMode;
	}
	
	/** Selections made in this view span whole rows (off unless set). */
	public boolean fullRowSelect;

	public int getScrollSpan() {
		return scrollSpan;
	}

	public boolean isShowGridlines() {
		return showGridlines;
	}
	
	public boolean isShowRowHeaders() {
		return showRowHeaders;
	}
	
	public boolean isShowColumnHeaders() {
		return showColumnHeaders;
	}
	
	public boolean isShowSheetTabs() {
		return showSheetTabs;
	}
	
	public boolean isShowHScrollBar() {
		return showHScrollBar;
	}
	
	public boolean isShowVScrollBar() {
		return showVScrollBar;
	}
	
	public boolean isShowComments() {
		return showComments;
	}
	
	public boolean isShowObjects() {
		return showObjects;
	}
	
	public boolean isShowPageBreaks() {
		return showPageBreaks;
	}
	
	public boolean isShowOutlines() {
		return showOutlines;
	}
	
	public boolean isShowZeroValues() {
		return showZeroValues;
	}
	
	public boolean isShowFormulas() {
		return showFormulas;
	}
	
	public boolean isShowSelection() {
		return showSelection;
	}
	
	public boolean isProtectedCells() {
		return protectedCells;
	}
	
	public boolean isAllowEdit() {
		return allowEdit;
	}
	
	public boolean isHideBorders() {
		return hideBorders;
	}
	
	public boolean isRecalcOnOpen() {
		return recalcOnOpen;
	}
	
	public boolean isShowTitles() {
		return showTitles;
	}
	
	public boolean isShowHidden() {
		return showHidden;
	}
	
	public boolean isAutoFilter() {
		return autoFilter;
	}
	
	public boolean isWrapText() {
		return wrapText;
	}
	
	public boolean isFullScreen() {
		return fullScreen;
	}
	
	public boolean isFreezePanes() {
		return freezePanes;
	}
	
	public boolean isSplitPanes() {
		return splitPanes;
	}

	/**
	 * Creates the selection model with this view as its owner. The flags keep their field defaults
	 * until reset or copyFrom fills them.
	 */
	public SheetViewInfo(Sheet sheet, BookListener listener) {
		this.sheet = sheet;
		this.listener = listener;
		viewState = new SelectionModel(this);
	}

	/**
	 * Builds a view with no sheet and no listener, so setters change fields without telling
	 * anyone, and isObjectFeatureActive needs a sheet once showObjects is on.
	 */
	public SheetViewInfo() {
		this(null);
	}

	public SheetViewInfo(Sheet sheet) {
		this(sheet, null);
	}

	/**
	 * Copies the settings field by field, then copies the selection state into this view's own
	 * model. This view keeps its sheet and listener, and this method itself sends no notice.
	 * fullRowSelect, flatHeaders, rowMode, showTypeMarkers, lastCol, tabMode, valid, showTypeAhead
	 * and allowObjectSelection are not taken over.
	 */
	public void copyFrom(SheetViewInfo svi) {
		showHidden = svi.showHidden;
		autoFilter = svi.autoFilter;
		fullScreen = svi.fullScreen;
		showTitles = svi.showTitles;
		freezePanes = svi.freezePanes;
		splitPanes = svi.splitPanes;
		shading = svi.shading;
		hideBorders = svi.hideBorders;
		wrapText = svi.wrapText;
		showFormulas = svi.showFormulas;
		showVScrollBar = svi.showVScrollBar;
		showOutlines = svi.showOutlines;
		showSelection = svi.showSelection;
		showComments = svi.showComments;
		showObjects = svi.showObjects;
		showPageBreaks = svi.showPageBreaks;
		showGridlines = svi.showGridlines;
		recalcOnOpen = svi.recalcOnOpen;
		protectedCells = svi.protectedCells;
		showColumnHeaders = svi.showColumnHeaders;
		showSheetTabs = svi.showSheetTabs;
		showHScrollBar = svi.showHScrollBar;
		showZeroValues = svi.showZeroValues;
		showRowHeaders = svi.showRowHeaders;
		allowEdit = svi.allowEdit;
		allowResize = svi.allowResize;
		frozenCols = svi.frozenCols;
		frozenRows = svi.frozenRows;
		splitMode = svi.splitMode;
		scrollCol = svi.scrollCol;
		scrollRow = svi.scrollRow;
		maxRow = svi.maxRow;
		maxCol = svi.maxCol;
		lastRow = svi.lastRow;
		scrollSpan = svi.scrollSpan;
		frozenRowTop = svi.frozenRowTop;
		frozenColLeft = svi.frozenColLeft;
		frozenRowCount = svi.frozenRowCount;
		frozenColCount = svi.frozenColCount;

		zoom = svi.zoom;
		startRow = svi.startRow;
		startCol = svi.startCol;
		hScrollMode = svi.hScrollMode;
		vScrollMode = svi.vScrollMode;
		showSelections = svi.showSelections;
		allowFormatting = svi.allowFormatting;
		showEditBar = svi.showEditBar;
		rightToLeft = svi.rightToLeft;
		backColorIndex = svi.backColorIndex;
		extraColorIndex = svi.extraColorIndex;
		gridColor = svi.gridColor;
		defaultGridColor = svi.defaultGridColor;
		frameColor = svi.frameColor;
		frameTextColor = svi.frameTextColor;

		viewState.copyFrom(svi.viewState);
	}

	/**
	 * Clears only the selection state; flags and positions stay as they are.
	 */
	public void clear() {
		viewState.clear();
	}

	/**
	 * Restores defaults after clearing the selection, without notifying the listener. Positions
	 * are assigned directly, so no clamping runs; scroll 0, lastRow 0 and no frozen rows or
	 * columns are already consistent with the maxima. autoFilter, fullScreen and showTitles start
	 * on, so grid lines and both headings show.
	 */
	public void reset() {
		clear();
		showHidden = false;
		autoFilter = true;
		fullScreen = true;
		showTitles = true;
		freezePanes = true;
		splitPanes = true;
		shading = true;
		hideBorders = false;
		wrapText = true;
		showFormulas = false;
		showVScrollBar = true;
		showOutlines = true;
		showSelection = true;
		showComments = true;
		showObjects = true;
		showPageBreaks = true;
		showGridlines =true;
		protectedCells = true;
		showColumnHeaders = true;
		showSheetTabs = true;
		showHScrollBar = true;
		showZeroValues = true;
		showRowHeaders = true;
		recalcOnOpen = false;
		allowEdit = true;
		frozenCols = 2;
		frozenRows = 2;
		splitMode = 2;
		scrollRow = 0;
		scrollCol = 0;
		maxRow = 32767;
		maxCol = 1073741823;
		lastRow = 0;
		scrollSpan = 0;
		frozenRowTop = 0;
		frozenColLeft = 0;
		frozenRowCount = 0;
		frozenColCount = 0;

		zoom = 100;
		startRow = 1;
		startCol = 2;
	}

	public void setShowGridlines(boolean value) {
		showGridlines = value;
		notifyChanged();
	}

	public void setShowRowHeaders(boolean value) {
		showRowHeaders = value;
		notifyChanged();
	}

	public void setShowColumnHeaders(boolean value) {
		showColumnHeaders = value;
		notifyChanged();
	}

	public void setShowSheetTabs(boolean value) {
		showSheetTabs = value;
		notifyChanged();
	}

	public void setShowHScrollBar(boolean value) {
		showHScrollBar = value;
		notifyChanged();
	}

	public void setShowVScrollBar(boolean value) {
		showVScrollBar = value;
		notifyChanged();
	}

	public void setShowComments(boolean value) {
		showComments = value;
		notifyChanged();
	}

	public void setShowObjects(boolean value) {
		showObjects = value;
		notifyChanged();
	}

	public void setShowPageBreaks(boolean value) {
		showPageBreaks = value;
		notifyChanged();
	}

	public void setShowOutlines(boolean value) {
		showOutlines = value;
		notifyChanged();
	}

	public void setShowZeroValues(boolean value) {
		showZeroValues = value;
		notifyChanged();
	}

	public void setShowFormulas(boolean value) {
		showFormulas = value;
		notifyChanged();
	}

	public void setShowSelection(boolean value) {
		showSelection = value;
		notifyChanged();
	}

	public void setProtectedCells(boolean value) {
		protectedCells = value;
		notifyChanged();
	}

	public void setStartRow(int startRow) {
		this.startRow = startRow;
		notifyChanged();
	}

	public void setAllowEdit(boolean allowEdit) {
		this.allowEdit = allowEdit;
		notifyChanged();
	}

	public void setStartCol(int startCol) {
		this.startCol = startCol;
		notifyChanged();
	}

	/**
	 * Row settings run clampColumns, which may change this value and the other row fields before
	 * the listener hears of it.
	 */
	public void setFrozenRowTop(int frozenRowTop) {
		this.frozenRowTop = frozenRowTop;
		clampColumns();
		notifyChanged();
	}

	public void setFrozenRowCount(int frozenRowCount) {
		this.frozenRowCount = frozenRowCount;
		clampColumns();
		notifyChanged();
	}

	/**
	 * Column settings run clampRows, which may adjust the column fields and scrollSpan before the
	 * notice.
	 */
	public void setFrozenColLeft(int frozenColLeft) {
		this.frozenColLeft = frozenColLeft;
		clampRows();
		notifyChanged();
	}

	public void setFrozenColCount(int frozenColCount) {
		this.frozenColCount = frozenColCount;
		clampRows();
		notifyChanged();
	}

	/**
	 * A maxRow below scrollRow does not stick: clampColumns raises it back to scrollRow.
	 */
	public void setMaxRow(int maxRow) {
		this.maxRow = maxRow;
		clampColumns();
		notifyChanged();
	}

	public void setMaxCol(int maxCol) {
		this.maxCol = maxCol;
		clampRows();
		notifyChanged();
	}

	/**
	 * Scrolling can trim the frozen block and raise maxRow and lastRow. For example, with maxRow
	 * 3, setScrollRow(5) raises maxRow to 5 and lastRow to 5.
	 */
	public void setScrollRow(int scrollRow) {
		this.scrollRow = scrollRow;
		clampColumns();
		notifyChanged();
	}

	public void setScrollCol(int scrollCol) {
		this.scrollCol = scrollCol;
		clampRows();
		notifyChanged();
	}

	public void setHideBorders(boolean hideBorders) {
		this.hideBorders = hideBorders;
		notifyChanged();
	}

	/**
	 * Acts only on a real change. Turning the flag on also resets the selection model's ranges;
	 * turning it off keeps them.
	 */
	public void setRecalcOnOpen(boolean newRecalcOnOpen) {
		if (recalcOnOpen != newRecalcOnOpen) {
			recalcOnOpen = newRecalcOnOpen;
			if (newRecalcOnOpen) viewState.resetRanges();
			notifyChanged();
		}
	}

	/**
	 * Stored as a short, so values above 32767 wrap; for example, 70000 is stored as 4464.
	 */
	public void setZoom(int zoom) {
		this.zoom = (short) zoom;
		notifyChanged();
	}

	/**
	* Set Show Titles flag.
	*/
	public void setShowTitles(boolean show) {
		showTitles = show;
		notifyChanged();
	}

	/**
	* Set Show Hidden flag.
	*/
	public void setShowHidden(boolean show) {
		showHidden = show;
		notifyChanged();
	}

	/**
	* Set AutoFilter flag.
	*/
	public void setAutoFilter(boolean on) {
		autoFilter = on;
		notifyChanged();
	}

	/**
	* Set the number of frozen rows.
	*/
	public void setFrozenRows(short rows) {
		frozenRows = rows;
		notifyChanged();
	}

	/**
	* Set wrap text flag.
	*/
	public void setWrapText(boolean wrap) {
		wrapText = wrap;
		notifyChanged();
	}

	/**
	* Set fullscreen flag.
	*/
	public void setFullScreen(boolean value) {
		fullScreen = value;
		notifyChanged();
	}

	/**
	* Set the number of frozen columns.
	*/
	public void setFrozenCols(short cols) {
		frozenCols = cols;
		notifyChanged();
	}

	/**
	* Set the split mode.
	*/
	public void setSplitMode(short mode) {
		splitMode = mode;
		notifyChanged();
	}

	/**
	* Set freeze panes flag.
	*/
	public void setFreezePanes(boolean freeze) {
		freezePanes = freeze;
		notifyChanged();
	}

	/**
	* Set split panes flag.
	*/
	public void setSplitPanes(boolean split) {
		splitPanes = split;
		notifyChanged();
	}
	
	/**
	 * True only when objects are shown and the sheet has the given flag set. The sheet is
	 * consulted only when showObjects is on.
	 */
	public boolean isObjectFeatureActive() {
		return showObjects && sheet.isFlagSet(134217728);
	}
	
	// ---------------------------------------------------------------------------------------------------
	//
	// Private methods
	//
	// ---------------------------------------------------------------------------------------------------

	/**
	* maxRow, scrollRow or the frozen rows changed so we may need to fix lastRow frozenRowCount etc
	*/
	private void clampColumns() {
		if (maxRow < scrollRow) {
			maxRow = scrollRow;
		}
		
		// check frozen panes
		if (frozenRowCount == 0) {
			// nothing to do
		} else {
			// Frozen rows above the scroll row are cut off. For example, frozenRowTop 2, count 5
			// and scrollRow 4 give top 4 and count 3; a count driven below zero becomes 0.
			if (frozenRowTop < scrollRow) {
				// reduce frozenRowCount
				frozenRowCount -= (scrollRow - frozenRowTop);
				frozenRowTop = scrollRow;
			}
			if (frozenRowCount < 0) {
				frozenRowCount = 0;
			} else if (frozenRowCount > 0) {
				// A block starting past maxRow collapses to no rows at maxRow. A block reaching
				// maxRow is shortened to end just before it; for example, top 10, count 5 and
				// maxRow 12 give count 2, which covers rows 10 and 11.
				if (frozenRowTop > maxRow) {
					frozenRowTop = maxRow;
					frozenRowCount = 0;
				}
				if (frozenRowTop + frozenRowCount - 1 >= maxRow) {
					frozenRowCount = maxRow - frozenRowTop;
				}
			}
			
			// fix lastRow
			if ((frozenRowCount > 0) && (lastRow < (frozenRowTop + frozenRowCount))) {
				// lastRow is pushed to at least the row just below the frozen block.
				lastRow = frozenRowTop + frozenRowCount;
			}
		}
		
		// check lastRow
		if (lastRow < scrollRow) {
			// This bound runs even with no frozen rows: lastRow ends within scrollRow through
			// maxRow.
			lastRow = scrollRow;
		} else if (lastRow > maxRow) {
			lastRow = maxRow;
		}
	}

	/**
	* maxCol, scrollCol or the frozen columns changed so we may need to fix scrollSpan frozenColCount etc
	*/
	private void clampRows() {
		if (maxCol < scrollCol) {
			maxCol = scrollCol;
		}
		
		// check frozen panes
		if (frozenColCount == 0) {
			// nothing to do
		} else {
			// These are the same steps as the row clamp, applied to the column fields with
			// scrollSpan in place of lastRow. For example, frozenColLeft 1, count 4 and scrollCol
			// 3 give left 3 and count 2.
			if (frozenColLeft < scrollCol) {
				// reduce frozenColCount
				frozenColCount -= (scrollCol - frozenColLeft);
				frozenColLeft = scrollCol;
			}
			if (frozenColCount < 0) {
				frozenColCount = 0;
			} else if (frozenColCount > 0) {
				if (frozenColLeft > maxCol) {
					frozenColLeft = maxCol;
					frozenColCount = 0;
				}
				if (frozenColLeft + frozenColCount - 1 >= maxCol) {
					frozenColCount = maxCol - frozenColLeft;
				}
			}
			
			// fix scrollSpan
			if ((frozenColCount > 0) && (scrollSpan < (frozenColLeft + frozenColCount))) {
				scrollSpan = frozenColLeft + frozenColCount;
			}
		}
		
		// check scrollSpan
		if (scrollSpan < scrollCol) {
			scrollSpan = scrollCol;
		} else if (scrollSpan > maxCol) {
			scrollSpan = maxCol;
		}
	}

	/**
	 * Sends modified(8, 0) when a listener is attached; update sends the same. The book-wide view
	 * sends 2 instead.
	 */
	void notifyChanged() {
		if (listener != null) {
			listener.modified(8, 0);
		}
	}

	/**
	 * reset turns on every one of these except hideBorders, showFormulas, recalcOnOpen and
	 * showHidden. Setters of the same names notify, while the permission aliases further down
	 * write several of these fields without notifying.
	 */
	public boolean showGridlines;
	public boolean showRowHeaders;
	public boolean showColumnHeaders;
	public boolean showSheetTabs;
	public boolean showHScrollBar;
	public boolean showVScrollBar;
	public boolean showComments;
	public boolean showObjects;
	public boolean showPageBreaks;
	public boolean showOutlines;
	public boolean showZeroValues;
	public boolean showFormulas;
	public boolean showSelection;
	public boolean protectedCells;
	public boolean hideBorders;
	public boolean allowEdit;
	public boolean recalcOnOpen;
	public boolean showTitles;
	public boolean showHidden;
	public boolean autoFilter;
	public boolean wrapText;
	public boolean fullScreen;
	public boolean freezePanes;
	public boolean splitPanes;
	public boolean shading;

	public short frozenRows;
	public short frozenCols;
	public short splitMode;
	
	public int startRow;
	public int startCol;
	public int frozenRowTop;
	public int frozenRowCount;
	public int frozenColLeft;
	public int frozenColCount;
	public int lastRow;
	public int maxRow;

	public int maxCol;
	public int scrollRow;
	public int scrollCol;
	public short zoom;

	public int scrollSpan;
	
	/**
	 * copyFrom and clear work on this instance rather than replacing it.
	 */
	public SelectionModel viewState;

	/**
	 * Both are transient, so a deserialized view has no sheet or listener and its setters notify
	 * nobody.
	 */
	transient Sheet sheet;
	transient BookListener listener;
	// The names the book model and the painters use for the settings above, and the
	// permissions and colours of the view.

	public boolean allowResize = true;
	public boolean allowFormatting = true;
	public boolean showEditBar = true;
	public boolean showTypeMarkers;
	public boolean flatHeaders;
	public boolean rightToLeft;
	public boolean rowMode;
	public short showSelections = 2;
	public short tabMode;
	/** Palette indexes of the background and of the extra (frame) colour; -1 automatic. */
	public int backColorIndex = -1;
	public int extraColorIndex = -1;
	public int gridColor = -1;
	/**
	 * Changed only through setValid here, and not taken over by copyFrom.
	 */
	boolean valid = true;
	/** Scroll bar modes as the file gives them: 0 hidden, 1 shown, 2 automatic. */
	public int lastCol;
	public short hScrollMode = 2;
	public short vScrollMode = 2;
	/** The grid lines take the default colour. */
	public boolean defaultGridColor = true;
	/** Palette indexes of the frame and of its text. */
	public int frameColor = -1;
	public int frameTextColor = -1;
	public boolean showTypeAhead;
	public boolean allowObjectSelection = true;

	/**
	 * Stores the flag without notifying.
	 */
	public void setValid(boolean valid) {
		this.valid = valid;
	}

	/**
	 * Notifies in the same way as notifyChanged; the colour and header-look setters use it.
	 */
	public void update() {
		if (listener != null) {
			listener.modified(8, 0);
		}
	}

	public boolean isShowZeros() {
		return showZeroValues;
	}

	// The painter takes grid lines from autoFilter, row headings from fullScreen and column
	// headings from showTitles; showGridlines, showRowHeaders and showColumnHeaders hold the
	// book model's permissions (arrows, auto fill, cell text dialog).
	public boolean isShowGridLines() {
		return autoFilter;
	}

	public void setShowGridLines(boolean on) {
		setAutoFilter(on);
	}

	public boolean isShowRowHeading() {
		return fullScreen;
	}

	public void setShowRowHeading(boolean on) {
		setFullScreen(on);
	}

	public boolean isShowColHeading() {
		return showTitles;
	}

	public void setShowColHeading(boolean on) {
		setShowTitles(on);
	}

	public boolean isFlatHeaders() {
		return flatHeaders;
	}

	public void setShowFlatHeaders(boolean on) {
		flatHeaders = on;
		update();
	}

	public void setRightToLeft(boolean on) {
		rightToLeft = on;
		update();
	}

	/**
	 * Stored without notifying.
	 */
	public void setRowMode(boolean on) {
		rowMode = on;
	}

	/** The view paints the selection unless the mode is 0; showSelection is the allow-selections permission. */
	public short getShowSelections() {
		return showSelections;
	}

	public void setShowSelections(short mode) {
		showSelections = mode;
		notifyChanged();
	}

	public int getViewScale() {
		return zoom;
	}

	/**
	 * Goes through setZoom, so the value is narrowed to a short and the listener is told.
	 */
	public void setViewScale(int percent) {
		setZoom(percent);
	}

	/**
	 * Reads frozenColCount. Each freeze-row accessor here works on the frozenCol fields and each
	 * freeze-column one on the frozenRow fields, so setFreezeRows and setFreezeTopRow clamp
	 * through clampRows, and setFreezeCols and setFreezeLeftCol clamp through clampColumns.
	 */
	public int getFreezeRows() {
		return frozenColCount;
	}

	public int getFreezeCols() {
		return frozenRowCount;
	}

	public void setFreezeRows(int count) {
		setFrozenColCount(count);
	}

	public void setFreezeCols(int count) {
		setFrozenRowCount(count);
	}

	public void setFreezeTopRow(int row) {
		setFrozenColLeft(row);
	}

	public void setFreezeLeftCol(int col) {
		setFrozenRowTop(col);
	}

	public SelectionModel getSelection() {
		return viewState;
	}

	/**
	 * Returns startRow, which reset sets to 1; getMinCol returns startCol, which reset sets to 2.
	 */
	public int getMinRow() {
		return startRow;
	}

	public int getMinCol() {
		return startCol;
	}

	/** The scroll bars follow the modes; showHScrollBar and showVScrollBar hold permissions. */
	public short getShowHScrollBar() {
		return hScrollMode;
	}

	public void setShowHScrollBar(short mode) {
		hScrollMode = mode;
		notifyChanged();
	}

	public short getShowVScrollBar() {
		return vScrollMode;
	}

	public void setShowVScrollBar(short mode) {
		vScrollMode = mode;
		notifyChanged();
	}

	public boolean isShowEditBar() {
		return showEditBar;
	}

	/**
	 * Stored without notifying, unlike setShowTypeMarkers below, which calls update.
	 */
	public void setShowEditBar(boolean on) {
		showEditBar = on;
	}

	public boolean isShowTypeMarkers() {
		return showTypeMarkers;
	}

	public void setShowTypeMarkers(boolean on) {
		showTypeMarkers = on;
		update();
	}

	public int getBackColorIndex() {
		return backColorIndex;
	}

	public void setBackColorIndex(int index) {
		backColorIndex = index;
		update();
	}

	public int getExtraColorIndex() {
		return extraColorIndex;
	}

	public void setExtraColorIndex(int index) {
		extraColorIndex = index;
		update();
	}

	/** The background colour index; white (1) when automatic. */
	public int getBackgroundColor() {
		return backColorIndex < 0 ? 1 : backColorIndex;
	}

	public void setBackgroundColor(int index) {
		setBackColorIndex(index);
	}

	/** The colour outside the sheet's cells; the frame colour, grey (22) when automatic. */
	public int getOutsideColor() {
		return extraColorIndex < 0 ? 22 : extraColorIndex;
	}

	/**
	 * Returns the stored index as is, -1 unless set; unlike getBackgroundColor, no fallback is
	 * substituted.
	 */
	public int getGridColor() {
		return gridColor;
	}

	public void setGridColor(int index) {
		gridColor = index;
		update();
	}

	// The permissions in the fields that the book model sets and Controller and the tools read.
	public boolean isAllowInCellEditing() {
		// Each permission setter here writes its field directly, without notifying, so a view flag
		// sharing that field changes silently too. For example, setAllowInCellEditing(false) also
		// makes isShowObjects false.
		return showObjects;
	}

	public void setAllowInCellEditing(boolean on) {
		showObjects = on;
	}

	public boolean isAllowDelete() {
		return showSheetTabs;
	}

	public void setAllowDelete(boolean on) {
		showSheetTabs = on;
	}

	public boolean isAllowFillRange() {
		return showVScrollBar;
	}

	public void setAllowFillRange(boolean on) {
		showVScrollBar = on;
	}

	public boolean isAllowMoveRange() {
		return showOutlines;
	}

	public void setAllowMoveRange(boolean on) {
		showOutlines = on;
	}

	public boolean isAllowEditHeaders() {
		return showHScrollBar;
	}

	public void setAllowEditHeaders(boolean on) {
		showHScrollBar = on;
	}

	public boolean isAllowResize() {
		return allowResize;
	}

	public void setAllowResize(boolean on) {
		allowResize = on;
	}

	public boolean isAllowSelections() {
		return showSelection;
	}

	public void setAllowSelections(boolean on) {
		showSelection = on;
	}

	public boolean isAllowFormatting() {
		return allowFormatting;
	}

	public void setAllowFormatting(boolean on) {
		allowFormatting = on;
	}

	public boolean isAllowArrows() {
		return showGridlines;
	}

	public void setAllowArrows(boolean on) {
		showGridlines = on;
	}

	public boolean isAllowTabs() {
		return protectedCells;
	}

	public void setAllowTabs(boolean on) {
		protectedCells = on;
	}

	public boolean isAllowAutoFill() {
		return showRowHeaders;
	}

	public void setAllowAutoFill(boolean on) {
		showRowHeaders = on;
	}

	/** Enter moves down: the flag the book model and the selection keep in allowEdit. */
	public boolean isEnterMovesDown() {
		return allowEdit;
	}

	public void setEnterMovesDown(boolean on) {
		// Writes allowEdit without notifying, whereas setAllowEdit notifies.
		allowEdit = on;
	}
}
