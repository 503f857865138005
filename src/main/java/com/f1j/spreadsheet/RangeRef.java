/*
 * Holds a rectangular cell reference as two row/column corners plus a sheet for each corner, so
 * one reference can run from one sheet to another. A constructor given a single cell makes it both
 * corners; the other constructors take explicit corners or a CellRange. The forms that take one
 * Sheet put it in both sheet fields, while the six-argument form sets the two separately. Setters
 * exist for the four coordinates only, so the sheets can be set only at construction.
 */
package com.f1j.spreadsheet;

import com.calnodor.util.Obj;

public class RangeRef extends Obj
{
    int row1, col1;
    int row2, col2;
    /**
     * Both stay null when a constructor without a Sheet argument is used.
     */
    Sheet sheet1, sheet2;

    /**
     * Both corners equal the one cell, so row1 == row2 and col1 == col2 until a setter changes one
     * of them.
     */
    public RangeRef(int row, int col)
    {
        row2 = row1 = row;
        col2 = col1 = col;
    }

    public RangeRef(CellRange range)
    {
        row1 = range.getLeft();
        col1 = range.getTop();
        row2 = range.getRight();
        col2 = range.getBottom();
    }

    public RangeRef(int row1, int col1, int row2, int col2, Sheet sheet)
    {
        this.row1 = row1;
        this.col1 = col1;
        this.row2 = row2;
        this.col2 = col2;
        sheet2 = sheet;
        sheet1 = sheet;
    }

    public RangeRef(int row, int col, Sheet sheet)
    {
        this(row, col);
        sheet2 = sheet;
        sheet1 = sheet;
    }

    public RangeRef(CellRange range, Sheet sheet)
    {
        this(range);
        sheet2 = sheet;
        sheet1 = sheet;
    }

    public RangeRef(int row1, int col1, int row2, int col2, Sheet sheet1, Sheet sheet2)
    {
        this.row1 = row1;
        this.col1 = col1;
        this.row2 = row2;
        this.col2 = col2;
        this.sheet1 = sheet1;
        this.sheet2 = sheet2;
    }

    public int getCol1()
    {
        return col1;
    }

    public int getCol2()
    {
        return col2;
    }

    public int getRow1()
    {
        return row1;
    }

    public int getRow2()
    {
        return row2;
    }

    public Sheet getSheet1()
    {
        return sheet1;
    }

    public Sheet getSheet2()
    {
        return sheet2;
    }

    public void setCol1(int col1)
    {
        this.col1 = col1;
    }

    public void setCol2(int col2)
    {
        this.col2 = col2;
    }

    public void setRow1(int row1)
    {
        this.row1 = row1;
    }

    public void setRow2(int row2)
    {
        this.row2 = row2;
    }

}
