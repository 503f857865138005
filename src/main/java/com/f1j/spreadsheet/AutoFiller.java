package com.f1j.spreadsheet;

public class AutoFiller {
    Object size;

    public Object getItem(int index) {
        return null;
    }

    public Object getSize() {
        return size;
    }
}
