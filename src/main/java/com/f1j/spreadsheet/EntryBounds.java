package com.f1j.spreadsheet;

public class EntryBounds {
    Object firstEntry;
    boolean lastEntry;
    boolean lastIndex;
    Object firstIndex;
    Object startPixel;
    Object endPixel;
}
