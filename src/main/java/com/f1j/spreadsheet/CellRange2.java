/*
 * Holds a rectangular cell range on one sheet, with an absolute flag; copyFrom overwrites every
 * field from another range.
 */
package com.f1j.spreadsheet;

class CellRange2 {
    int firstRow;
    int lastRow;
    int firstCol;
    int lastCol;
    short sheetIndex;
    boolean absolute;

    int getRowCount() {
        // Both ends are counted: rows 3 to 5 give 5 - 3 + 1 = 3.
        return lastRow - firstRow + 1;
    }

    void copyFrom(CellRange2 other) {
        firstRow = other.firstRow;
        lastRow = other.lastRow;
        firstCol = other.firstCol;
        lastCol = other.lastCol;
        sheetIndex = other.sheetIndex;
        absolute = other.absolute;
    }
}
