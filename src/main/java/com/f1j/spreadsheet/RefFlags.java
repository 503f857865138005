package com.f1j.spreadsheet;

public class RefFlags {
    boolean range;
    boolean col2Relative;
    boolean row2Relative;
    boolean col1Relative;
    boolean row1Relative;

    public boolean isRow1Relative() {
        return row1Relative;
    }

    public boolean isCol1Relative() {
        return col1Relative;
    }

    public boolean isRow2Relative() {
        return row2Relative;
    }

    public boolean isCol2Relative() {
        return col2Relative;
    }

    public boolean isRange() {
        return range;
    }
}
