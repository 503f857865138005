package com.f1j.spreadsheet;

/** A range of cells on a given sheet. */
public class Region extends CellRange {
    /**
     * The sheet the range's rows and columns belong to.
     */
    public SheetImpl sheet;
}
