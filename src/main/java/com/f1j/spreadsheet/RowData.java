package com.f1j.spreadsheet;

/**
 * The cells of one row, indexed by column: cells[col] is null where the row has no cell. size is
 * the number of slots in use (one past the last column that may hold a cell). records is the same
 * array as cells, under the name the cell iterators use.
 */
public class RowData {
    public FormulaCell2[] cells;
    public FormulaCell2[] records;
    int size;
    /** The last column this row may hold, as the file declared it; -1 for no limit. */
    int columnLimit = -1;

    public RowData() {
        this(8);
    }

    public RowData(int capacity) {
        // A capacity of 0 or less still gives one slot. cells and records start as the same array.
        cells = records = new FormulaCell2[Math.max(capacity, 1)];
    }

    public FormulaCell2 getCell(int col) {
        // Columns outside 0 to size - 1 read as empty, even where the array has room for them.
        return col >= 0 && col < size ? cells[col] : null;
    }

    /** Stores cell at col, growing the row as needed. */
    public void setCell(int col, FormulaCell2 cell) {
        ensureColumn(col, true);
        cells[col] = cell;
    }

    /** Removes the cell at col. */
    public void clear(int col) {
        if (col >= 0 && col < size) {
            // size is left as it is; getLastCol skips the emptied slot.
            cells[col] = null;
        }
    }

    public int getSize() {
        return size;
    }

    /** Whether any cell stands in the columns first to last. */
    public boolean hasCellsIn(int first, int last) {
        // A negative first starts at column 0, and the scan stops at size however far last goes.
        for (int col = Math.max(first, 0); col <= last && col < size; col++) {
            if (cells[col] != null) {
                return true;
            }
        }
        return false;
    }

    /** Makes room for column col; with grow set, the size covers it too. */
    public void ensureColumn(int col, boolean grow) {
        // Without grow the slot exists but size does not cover it, so getCell still answers null
        // there.
        ensureCapacity(col + 1);
        if (grow && size < col + 1) {
            size = col + 1;
        }
    }

    /** Sets the number of slots; with clear set, the dropped slots are emptied. */
    public void setSize(int newSize, boolean clear) {
        // Shrinking without clear leaves the cells in the array, and a later larger size shows
        // them again.
        ensureCapacity(newSize);
        if (clear) {
            for (int col = newSize; col < size; col++) {
                cells[col] = null;
            }
        }
        size = newSize;
    }

    public void ensureCapacity(int capacity) {
        if (capacity > cells.length) {
            // At least doubles: 8 slots needing 9 become 16, so a row filled left to right is
            // copied only a few times.
            FormulaCell2[] larger = new FormulaCell2[Math.max(capacity, cells.length * 2)];
            System.arraycopy(cells, 0, larger, 0, cells.length);
            // records is reassigned with cells, so both names stay on one array.
            cells = records = larger;
        }
    }

    public void setColumnLimit(int col) {
        // Only makes room for the column; size is left as it is.
        columnLimit = col;
        ensureCapacity(col + 1);
    }

    /** The last column holding a cell, or -1. */
    public int getLastCol() {
        // Scans back from size, so emptied slots at the end are skipped; 0 when the row is empty.
        for (int col = size - 1; col >= 0; col--) {
            if (cells[col] != null) {
                return col;
            }
        }
        return -1;
    }

    public int getMaxCol() {
        return getLastCol();
    }

    public int getLastIndex() {
        return getLastCol();
    }

    /** The number of slots up to and including the last cell. */
    public int getCellCount() {
        return getLastCol() + 1;
    }
}
