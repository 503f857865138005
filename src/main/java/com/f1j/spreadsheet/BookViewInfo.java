/*
 * Holds the view state of a whole book: window position and size, display switches, the active and
 * first sheet, and one selection flag per sheet. Most setters store a value and then report it
 * through listener.modified(2, 0) when a listener is attached. The selection array grows when a
 * sheet past its end is selected, and it shrinks through trimSheets. validate fits the array to
 * the book's sheet count and moves the first and active sheets off hidden sheets. copyFrom takes
 * settings in bulk without any notice, while reset restores defaults and notifies only through its
 * final selection of sheet 0.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Bounds;
import com.calnodor.util.Obj;

import java.io.Serializable;

public class BookViewInfo extends Bounds implements Serializable {

	public int getActiveSheet() {
		return activeSheet;
	}

	/**
	 * Counts the true entries by walking the array from the end; with nothing selected the result
	 * is 0.
	 */
	public int countSelected() {
		int count = 0;

		for (int i = getSheetCount(); --i >= 0;) {
			if (selectedSheets[i]) count++;
		}

		return count;
	}

	public int getSheetCount() {
		return selectedSheets.length;
	}

	public short getStyle() {
		return style;
	}

	/**
	 * Starts with room for one sheet and none selected. The other fields keep their declared
	 * defaults until reset or copyFrom fills them.
	 */
	public BookViewInfo(Book book, BookListener listener) {
		this.book = book;
		this.listener = listener;
		selectedSheets = new boolean[1];
	}

	/**
	 * Takes another view's settings and selection flags without firing the listener. book,
	 * listener and several window fields, such as firstVisibleTab, hidden and showEditBar, keep
	 * their current values.
	 */
	public void copyFrom(BookViewInfo bvi) {
		style = bvi.style;
		frozen = bvi.frozen;
		showHeaders = bvi.showHeaders;
		locked = bvi.locked;
		y = bvi.y;
		height = bvi.height;
		width = bvi.width;
		x = bvi.x;

		gridlines = bvi.gridlines;
		rowHeaders = bvi.rowHeaders;
		formulas = bvi.formulas;
		showTabs = bvi.showTabs;
		showRuler = bvi.showRuler;
		scrollBars = bvi.scrollBars;
		tabMode = bvi.tabMode;

		activeSheet = bvi.activeSheet;
		firstSheet = bvi.firstSheet;
		scale = bvi.scale;
		maxZoom = bvi.maxZoom;
		selectedSheets = Obj.clone(bvi.selectedSheets);
	}

	/**
	 * Drops every selection by replacing the array with a single unselected slot; no listener is
	 * told.
	 */
	public void clear() {
		selectedSheets = new boolean[1];
	}

	/**
	 * clear runs first so that the final setSelected(0, true) finds sheet 0 unselected and really
	 * changes it, which also sends one modified notice.
	 */
	public void reset() {
		clear();
		style        = 1;
		frozen       = true;
		showHeaders  = true;
		locked       = true;
		formulas     = true;
		showRuler    = true;
		showTabs     = true;
		scrollBars   = false;
		rowHeaders   = false;
		gridlines    = false;
		scale        = 1;
		maxZoom      = 600;
		x = 0;
		width = 0;
		height = 0;
		y = 0;
		firstSheet   = 0;
		activeSheet  = 0;
		setSelected(0, true);
	}

	public boolean isShowTabs() {
		return showTabs;
	}

	public void setShowTabs(boolean value) {
		showTabs = value;
		notifyChanged();
	}

	/** The tab bar's mode (0 none, 1 at the bottom, 2 at the top); showTabs is the allow-designer permission. */
	public short getShowTabs() {
		return tabMode;
	}

	public void setShowTabs(short mode) {
		tabMode = mode;
		notifyChanged();
	}

	public boolean isShowRuler() {
		return showRuler;
	}

	public void setShowRuler(boolean value) {
		showRuler = value;
		notifyChanged();
	}

	public boolean isShowHeaders() {
		return showHeaders;
	}

	public void setShowHeaders(boolean value) {
		showHeaders = value;
		notifyChanged();
	}

	public boolean isFormulas() {
		return formulas;
	}

	public void setFormulas(boolean value) {
		formulas = value;
		notifyChanged();
	}

	public boolean isFrozen() {
		return frozen;
	}

	public void setFrozen(boolean value) {
		frozen = value;
		notifyChanged();
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean value) {
		locked = value;
		notifyChanged();
	}

	public void setStyle(short value) {
		style = value;
		notifyChanged();
	}

	public boolean isScrollBars() {
		return scrollBars;
	}

	public void setScrollBars(boolean value) {
		scrollBars = value;
		notifyChanged();
	}

	/**
	 * Preconditions: selectedSheets array initialized in constructor.
	 * If count = 0, invokes clear.
	 */
	public void setSheetCount(int count) {
		// A count of 0 still leaves one slot rather than an empty array.
		if (count == 0) {
			clear();

		} else {
			int oldCount = getSheetCount();
			if (count != oldCount) {
				boolean[] sel = new boolean[count];

				// Copies the first min(count, oldCount) flags and leaves new slots false. For
				// example, old [T,F,T] with count 2 gives [T,F], and with count 5 gives
				// [T,F,T,F,F]. Resizing never notifies the listener.
				for (int i = count < oldCount? count: oldCount; --i >= 0;) {
					sel[i] = selectedSheets[i];
				}
				selectedSheets = sel;
			}
		}
	}

	/**
	 * Setting a flag to the value it already has does nothing and sends no notice. Selecting past
	 * the array's end first grows the array to index + 1; for example, with 2 slots,
	 * setSelected(4, true) grows it to 5 and marks slot 4. A negative index fails inside
	 * isSelected.
	 */
	public void setSelected(int index, boolean value) {
		// set op: don't care if already selected
		if (value == isSelected(index)) return;

		if (index >= selectedSheets.length) {
			if (!value) return;
			setSheetCount(index + 1);
		}
		selectedSheets[index] = value;

		fireModified();
	}

	public boolean isSelected(int index) {
		// An index at or past the end reads as unselected, so callers need no size check.
		return selectedSheets != null && index < selectedSheets.length?
			selectedSheets[index]: false;
	}

	/**
	 * Selects the target first so the array is large enough, then walks down and clears every
	 * other slot. Each slot that actually changes sends its own notice.
	 */
	public void selectOnly(int index) {
		setSelected(index, true);
		for (int i = selectedSheets.length; --i >= 0;) {
			setSelected(i, i == index);
		}
	}

	public void trimSheets(int count) {
		// only shrinks: extra sheets are ignored
		if (count < getSheetCount()) {
			setSheetCount(count);
		}
	}

	/**
	 * Maps an index to a visible sheet. It first clamps the index to the last sheet. If that sheet
	 * is hidden, it scans forward for a visible one, and if it reaches the last sheet still
	 * hidden, it walks back. For example, with sheet 0 visible and sheets 1 and 2 hidden, index 1
	 * moves forward to 2 and then back to 0.
	 */
	private int skipHidden(int index) {
		if (index >= book.getSheetCount()) {
			index = book.getSheetCount() - 1;
		}
		if (book.getSheet(index).getHiddenState() != 0) {
			while (index < book.getSheetCount() - 1 && book.getSheet(++index).getHiddenState() != 0) {
			}
			while (book.getSheet(index).getHiddenState() != 0) {
				index--;
			}
		}
		return index;
	}

	/**
	 * Fits the selection to the book's sheets and moves the first and active sheet
	 * off hidden sheets.
	 */
	void validate() {
		int sheetCount = book.getSheetCount();
		// just ignore extra sheet values
		trimSheets(sheetCount);
		firstSheet = skipHidden(firstSheet);
		activeSheet = skipHidden(activeSheet >= sheetCount? sheetCount - 1: activeSheet);
		if (!isSelected(activeSheet)) {
			setSelected(activeSheet, true);
		}
		// This loop runs after skipHidden has left the active sheet on a visible sheet and made it
		// selected, so the loop cannot unselect it.
		for (int i=0; i < sheetCount; i++) {
			if (isSelected(i) && book.getSheet(i).getHiddenState() != 0) {
				setSelected(i, false);
			}
		}
	}

	/**
	 * Setters call this. It and fireModified both send modified(2, 0), and only when a listener is
	 * attached.
	 */
	void notifyChanged() {
		if (listener != null) {
			fireModified();
		}
	}

	private void fireModified() {
		if (listener != null) {
			listener.modified(2, 0);
		}
	}

	// package private data
	boolean gridlines;

	boolean rowHeaders;
	boolean formulas;
	boolean scrollBars;

	boolean frozen;
	boolean locked;
	boolean showTabs;
	boolean showRuler;
	boolean showHeaders;

	int activeSheet;
	int firstSheet;
	int scale;
	int maxZoom;

	boolean[] selectedSheets;

	short style;

	/**
	 * Both are transient, so a deserialized view has no book and no listener. validate needs the
	 * book.
	 */
	transient Book book;
	transient BookListener listener;
	// Window settings read from the file, and the view switches the book model sets.

	public int x;
	public int y;
	public int width;
	public int height;
	public int firstVisibleTab;
	public int selectedTabs;
	public int tabRatio;
	public boolean hidden;
	public boolean iconic;
	public short tabMode = 1;
	public boolean statusBarVisible = true;
	public boolean commentsVisible;
	public boolean objectsVisible = true;
	public boolean objectPlaceholders;
	public boolean hiddenWorkbook;
	public boolean iconicWorkbook;
	public boolean drawCellOutlines;
	boolean scrollToLastRC;
	boolean showEditBar = true;
	boolean showEditBarDefault = true;
	boolean showEditBarCellRef = true;
	boolean showTypeMarkers;

	/**
	 * The cell name shows only when the edit bar and its cell-reference part are both on.
	 */
	public boolean isCellNameVisible() {
		return showEditBar && showEditBarCellRef;
	}

	public boolean isScrollToLastRC() {
		return scrollToLastRC;
	}

	/**
	 * Stores the flag without notifying the listener.
	 */
	public void setScrollToLastRC(boolean scroll) {
		scrollToLastRC = scroll;
	}

	public boolean isSheetSelected(int index) {
		return isSelected(index);
	}

	public void setSheetSelected(int index, boolean selected) {
		setSelected(index, selected);
	}

	public boolean isShowFormulaBar() {
		return showEditBar;
	}

	public void setShowEditBar(boolean show) {
		showEditBar = show;
		notifyChanged();
	}

	/**
	 * Sets the default and the current edit bar switch together, without notifying. setShowEditBar
	 * changes only the current switch, and it notifies.
	 */
	public void setShowEditBarDefault(boolean show) {
		showEditBarDefault = show;
		showEditBar = show;
	}

	public void setShowEditBarCellRef(boolean show) {
		showEditBarCellRef = show;
	}

	public void setShowTypeMarkers(boolean show) {
		showTypeMarkers = show;
	}
}
