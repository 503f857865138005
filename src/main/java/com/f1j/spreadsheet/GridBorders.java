package com.f1j.spreadsheet;

public class GridBorders {

    public GridBorders(Object object) {
    }

    public Object nextBreak(int i) {
        return null;
    }
}
