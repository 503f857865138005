package com.f1j.chart;

import com.calnodor.util.Array;
import com.calnodor.util.Cell;

/**
 * A simple grid implementation to contain a single dimension array of arrays.
 */
class GridArray extends Array {
    private Cell defaultValue;

    /**
     * Gets the cell object stored at a given row/column;
     * 
     * @param row Row index.
     * @param col Column index.
     * @return Cell object.
     */
    public Cell getCell(int row, int col) {
        // The row must already exist. getRow casts the stored entry to Array.
        return (Cell)this.getRow(row).getObject(col);
    }

    public int getColumnCount() {
        return super.size;
    }

    /**
     * Returns the default cell, could be null.
     * 
     * @return Default cell.
     */
    public Cell getDefault() {
        return this.defaultValue;
    }

    /**
     * Each new row starts with capacity for 3 cells. A smaller count truncates the rows.
     */
    public void ensureRows(int newSizeRows) {
        int length = this.getSize();
        if (length != newSizeRows) {
            this.setSize(newSizeRows, true);

            for(int i = length; i < newSizeRows; ++i) {
                Array el = new Array();
                int cellCapacity = 3;
                el.setSize(cellCapacity, true);
                this.setObject(i, el);
            }
        }
    }

    /**
     * Stores a cell object in a given row/cell.
     * 
     * @param row Row index.
     * @param col Column index.
     * @param value Cell object.
     */
    public void setCell(int row, int col, Cell value) {
        if (row >= this.getColumnCount()) {
            this.ensureRows(row + 1);
        }

        this.getRow(row).setObject(col, value);
    }

    public void setDefault(Cell value) {
        this.defaultValue = value;
    }

    private Array getRow(int row) {
        return (Array)this.getObject(row);
    }
}
