package com.f1j.spreadsheet;

public class EntryBounds {
    int firstEntry;
    int lastEntry;
    boolean lastIndex;
    Object firstIndex;
    Object startPixel;
    Object endPixel;
}
