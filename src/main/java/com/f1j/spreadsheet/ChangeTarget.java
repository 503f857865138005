package com.f1j.spreadsheet;

/**
 * Something whose value an undo record saves and later swaps back: a cell or a formula holder
 * on a sheet.
 */
public interface ChangeTarget {

    /**
     * The sheet that holds the target.
     */
    SheetImpl getSheet();

    /** The value held now, to be given back to exchangeValue on undo. */
    Object getValue();

    /** Puts value in and returns the value it held before. */
    Object exchangeValue(Object value);
}
