package com.f1j.spreadsheet;

public class SheetRegionList {
    Object sheet;

    public Object getSheet() {
        return sheet;
    }
}
