/*
 * Holds chart data as a list of grids, one per row, each grid storing cells by column and slot,
 * alongside separate row, column and cell lists and three single reference cells. Reads and writes
 * of grid cells go through getGridAt, which grows the row list with fresh grids on demand, so a
 * row index past the end extends the data rather than failing. Construction holds the group lock
 * while the palette, font, General format and lists are set up. Many of the ChartDataSource
 * methods here return fixed answers or do nothing, and several accessors only forward to others.
 */
package com.f1j.chart;

import com.f1j.paint.Font2;
import com.f1j.paint.Palette;
import com.calnodor.util.Array;
import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.Cell;
import com.calnodor.util.F1Exception;
import com.calnodor.util.FormatSpec;
import com.calnodor.util.Group;
import com.calnodor.util.Locale;
import com.calnodor.util.TextBuffer;

public class ChartBook extends Array implements ChartDataSource {
	/**
	 * Category cells by index, read by getCellAt and grown by setRowCell.
	 */
	public Array rowList;
	private Array columnList;
	/**
	 * Read by getCellValue for kind 1.
	 */
	private Array cellList;
	/**
	 * firstPoint is returned by getHeader and secondPoint by getCellValue for kind 0; clearAll
	 * nulls all three.
	 */
	private Cell firstPoint;
	private Cell secondPoint;
	private Cell thirdPoint;
	private Group group;
	private Palette drawing;
	private Font2 font;
	/**
	 * Holds the General format spec built in init; getFormatter returns it and getLocalizedLabels
	 * renders it.
	 */
	private FormatSpec defaultLocale;

	public ChartBook() {
		// Starts with a fresh group of its own.
		this(new Group());
	}

	public ChartBook(Group group) {
		this.group = group;
		// The lock is held across init and initLists and released in finally, so an exception
		// during setup does not leave the group locked.
		this.group.getLock();
		try {
			init();
			initLists();
		} finally {
			this.group.releaseLock();
		}
	}

	public void init() {
		this.drawing = new Palette();
		this.drawing.setDefaults();
		this.font = new Font2(Locale.getDocFontSansSerif(group.getUILocale()),
				200, false, false);
		this.defaultLocale = ChartModelImpl.createFormatSpec("General", this.group);
	}

	public void initLists() {
		this.rowList = new Array();
		this.columnList = new Array();
		this.cellList = new Array();
	}

	// Fills every cell with a random value between low and high.
	public void randomize(double low, double high) {
		// Walks every row, every column of that row's grid and slots 0 to 2, writing each cell
		// back through setCell.
		int i = getSize2();
		for (int j = 0; j < i; j++) {
			int k = getSeriesSize(j);
			for (int m = 0; m < k; m++) {
				for (int n = 0; n < 3; n++) {
					Cell cell = getValueAt(j, m, n);
					// A missing cell comes back as null and is replaced by a new Cell, which
					// setCell then stores at the same position.
					if (cell == null) {
						cell = new Cell();
					}
					// The value is high minus a truncated random integer below high - low: with
					// low 10 and high 20, randomInt gives 0 to 9, so the cell gets 11 to 20.
					cell.setValue(high - randomInt(high - low));
					setCell(j, m, n, cell);
				}
			}
		}
	}

	/**
	 * Kind 0 gives secondPoint, kind 1 the cellList entry at index, and kind 2 or any other kind
	 * gives null.
	 */
	public Cell getCellValue(short kind, int index) {
		Cell result;
		switch (kind) {
		default:
			result = null;
			break;
		case 2:
			result = null;
			break;
		case 1:
			result = (Cell) this.cellList.getObject(index);
			break;
		case 0:
			result = this.secondPoint;
		}
		return result;
	}

	/**
	 * The longest series across all rows: rows with 3, 5 and 2 columns give 5, and no rows give 0.
	 */
	public int getCount() {
		int i = 0;
		int k;
		for (int j = getSize2(); j-- > 0;) {
			k = getSeriesSize(j);
			i = Math.max(i, k);
		}
		return i;
	}

	public Cell getCellAt(int index) {
		return (Cell) this.rowList.getObject(index);
	}

	/**
	 * Goes through getGridAt, so a row past the end adds empty grids up to it instead of failing.
	 */
	public Cell getValueAt(int row, int column, int slot) {
		GridArray grid = getGridAt(row);
		return grid.getCell(column, slot);
	}

	public int getSeriesSize(int row) {
		GridArray grid = getGridAt(row);
		return grid.getColumnCount();
	}

	public int getSize2() {
		return getSize();
	}

	public Cell getSeriesValues(int row) {
		GridArray grid = getGridAt(row);
		return grid.getDefault();
	}

	public Cell getSeriesNames(int row) {
		return null;
	}

	public Cell getCategoryCell(int index) {
		return getCellAt(index);
	}

	/**
	 * getRange, getLevel, getValue2 and getLabel forward to getValueAt, getSeriesSize,
	 * getSeriesValues and getSeriesNames.
	 */
	public Cell getRange(int row, int column, int slot) {
		return getValueAt(row, column, slot);
	}

	public int getLevel(int row) {
		return getSeriesSize(row);
	}

	public Cell getValue2(int row) {
		return getSeriesValues(row);
	}

	public Cell getLabel(int row) {
		return getSeriesNames(row);
	}

	public Cell getHeader() {
		return this.firstPoint;
	}

	/**
	 * Empties the three lists and drops the reference cells; the row grids held by this array
	 * itself stay in place.
	 */
	public void clearAll() {
		this.rowList.clear();
		this.columnList.clear();
		this.cellList.clear();
		this.firstPoint = (this.secondPoint = this.thirdPoint = null);
	}

	public boolean isReady() {
		return false;
	}

	public boolean isLocked() {
		return false;
	}

	public boolean isEditable() {
		return false;
	}

	/**
	 * Grows rowList to index + 1 first so setObject never writes past the end; index 4 on a list
	 * of 2 makes it 5 long.
	 */
	public void setRowCell(int index, Cell cell) {
		if (index >= this.rowList.getSize()) {
			setRowListSize(index + 1);
		}
		this.rowList.setObject(index, cell);
	}

	public void setRowListSize(int size) {
		this.rowList.setSize(size, true);
	}

	public void ensureRows(int row, int count) {
		GridArray grid = getGridAt(row);
		grid.ensureRows(count);
	}

	public void setCell(int row, int column, int slot,
			Cell cell) {
		GridArray grid = getGridAt(row);
		grid.setCell(column, slot, cell);
	}

	/**
	 * Resizes this array to exactly size and fills only the new slots from the old size onward
	 * with empty grids; when shrinking the loop does not run, and an equal size returns at once.
	 */
	public void ensureSize(int size) {
		int j = getSize();
		if (j != size) {
			setSize(size, true);
			for (int k = j; k < size; k++) {
				GridArray grid = new GridArray();
				setObject(k, grid);
			}
		}
		else {
			return;
		}
	}

	public void setDefault(int row, Cell cell) {
		GridArray grid = getGridAt(row);
		grid.setDefault(cell);
	}

	public void reset() {
	}

	public FormatSpec getFormatter() {
		return this.defaultLocale;
	}

	public Font2 getStyle() {
		return font;
	}

	public Group getGroup2() {
		return this.group;
	}

	public Palette getPalette2() {
		return this.drawing;
	}

	public Font2 applyStyle(Font2 font) throws F1Exception {
		return font;
	}

	public boolean isLinked() {
		return false;
	}

	public void putValue(String key, String value)
			throws F1Exception {
	}

	public void removeAt(int index) throws F1Exception {
	}

	public void setFlag(boolean local) {
	}

	public int countItems(boolean local) {
		return 0;
	}

	public String getText2(int index, boolean local)
			throws F1Exception {
		return null;
	}

	public String getDisplayText(int index, boolean local)
			throws F1Exception {
		return null;
	}

	public boolean hasChanges() {
		return false;
	}

	public void commit() throws F1Exception {
	}

	public void addItem(ChartModel2 model, int index,
			boolean local) throws F1Exception {
	}

	public void setAutoUpdate(boolean autoUpdate) throws F1Exception {
	}

	/**
	 * Grows the array to row + 1 when row is at or past the end, so callers get a grid for any
	 * such row.
	 */
	private GridArray getGridAt(int row) {
		if (row >= getSize()) {
			ensureSize(row + 1);
		}
		return (GridArray) getObject(row);
	}

	/**
	 * Truncates toward zero, so a positive range of 10 gives 0 to 9.
	 */
	private int randomInt(double range) {
		return (int) (Math.random() * range);
	}
	
	@Override
	public FormatSpec applyFormatter(FormatSpec formatSpec) throws F1Exception{
		return formatSpec;
	}
	
	public int getPageCount() {
		return 1;
	}
	
	@Override
	public Font2 mergeStyle(Font2 font) {
		return font;
	}
	
	@Override
	public FormatSpec mergeFormatter(FormatSpec formatSpec) {
		return formatSpec;
	}
	
	/**
	 * Collects one rendered label per page from the General format spec, skipping it when locked
	 * and keeping it when kind is 0 or matches its kind, then turns the buffers into strings; with
	 * getPageCount at 1 the result holds at most one string.
	 */
	@Override
	public String[] getLocalizedLabels(int kind,
			BasicLocaleInfo info) {
		Array labels = new Array();
		int pageCount = getPageCount();
		for (int page = 0; page < pageCount; page++) {
			// Each page reads the same spec, so more pages would repeat the same label.
			FormatSpec formatSpec = this.defaultLocale;
			if (formatSpec.isLocked()) {
				continue;
			}
			if ((kind == 0) || (kind == formatSpec.getKind())) {
				TextBuffer text = new TextBuffer();
				formatSpec.renderInto(getGroup2(), info, text);
				labels.add(text);
			}
		}
		int size = labels.getSize();
		String[] result = new String[size];
		for (int k = 0; k < size; k++) {
			result[k] = ((TextBuffer) labels.getObject(k))
					.toString();
		}
		return result;
	}
}
