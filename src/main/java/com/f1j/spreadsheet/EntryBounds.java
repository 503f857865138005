package com.f1j.spreadsheet;

/**
 * The part of an axis layout that a range touches: its entries firstEntry to lastEntry, the sheet
 * indexes they show (firstIndex to lastIndex) and their pixels (startPixel to endPixel).
 */
public class EntryBounds {
    /**
     * A new object holds zeros until its fields are filled.
     */
    int firstEntry;
    int lastEntry;
    int firstIndex;
    int lastIndex;
    int startPixel;
    int endPixel;
}
