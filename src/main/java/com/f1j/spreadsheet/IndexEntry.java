package com.f1j.spreadsheet;

public class IndexEntry {
    Object newIndex;
    Object sheet;

    public Object getSheet() {
        return sheet;
    }

    public void setNewIndexToUsed() {
    }

    public Object getNewIndex() {
        return newIndex;
    }
}
