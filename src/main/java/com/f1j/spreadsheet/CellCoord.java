package com.f1j.spreadsheet;

/**
 * A row and a column held as objects of any type.
 */
public class CellCoord {
    Object row;
    Object col;
}
