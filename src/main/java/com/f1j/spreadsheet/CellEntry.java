package com.f1j.spreadsheet;

/**
 * A class with no members; only its type is carried.
 */
public class CellEntry {

}
