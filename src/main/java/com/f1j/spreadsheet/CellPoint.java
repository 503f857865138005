package com.f1j.spreadsheet;

import com.calnodor.util.Obj;

/** A cell position: a row and a column. */
public class CellPoint extends Obj {
    public int row;
    public int col;

    public CellPoint() {
    }

    public CellPoint(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public CellPoint(CellPoint other) {
        this(other.row, other.col);
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public void setPosition(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public void assign(CellPoint other) {
        setPosition(other.row, other.col);
    }

    public CellPoint duplicate() {
        return new CellPoint(this);
    }

    public boolean matches(int row, int col) {
        return this.row == row && this.col == col;
    }

    /** Row order, then column order: negative, zero or positive. */
    public int compare(CellPoint other) {
        // The row decides first, so (1, 9) sorts before (2, 0).
        return row != other.row ? (row < other.row ? -1 : 1) : col != other.col ? (col < other.col ? -1 : 1) : 0;
    }

    public int compare(Obj other) {
        // Anything but a CellPoint throws ClassCastException.
        return compare((CellPoint) other);
    }

    /**
     * Leaves the offset from other in this point: (5, 3) minus (2, 1) is (3, 2).
     */
    public void subtract(CellPoint other) {
        row -= other.row;
        col -= other.col;
    }

    public void offsetBy(int rows, int cols) {
        row += rows;
        col += cols;
    }

    /** Steps one column back and returns the new column. */
    public int prevCol() {
        return --col;
    }

    public int nextCol() {
        return ++col;
    }

    public int prevRow() {
        // Like prevCol, it returns the new value. Nothing here stops the row from going negative.
        return --row;
    }

    public int nextRow() {
        return ++row;
    }
}
