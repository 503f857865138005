package com.f1j.spreadsheet;

/** A cell of a sheet, by row and column. */
public interface RangeBase {

    /**
     * The sheet the row and column of this cell refer to.
     */
    SheetImpl getSheet();

    int getRow();

    int getCol();
}
