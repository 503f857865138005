package com.f1j.spreadsheet;

public class AxisEntry {
    int width;
    int size;
    Object index;
    Object pixel;
    boolean start;
    Object end;
    Object boundary;
    Object level;
    Object levelFlags;
    Object offset;

    public int getSize() {
        return size;
    }

    public void copyFrom(AxisEntry axisEntry) {
    }

    public int getWidth() {
        return width;
    }
}
