package com.f1j.spreadsheet;

public class RangeList {

    public void add(int i, int i2) {
    }
}
