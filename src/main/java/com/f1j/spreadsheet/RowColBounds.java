/*
 * Holds the first, last and anchor row and column of a block.
 */
package com.f1j.spreadsheet;

//******************************************************************************
//
//  CLASS: RowColBounds
//
//******************************************************************************
class RowColBounds
{
    int firstRow, firstCol;
    int lastRow, lastCol;
    int anchorRow, anchorCol;
}
