package com.f1j.spreadsheet;

public class OutlineLevels {
    boolean levelCount;

    public void levelAt(int i) {
    }

    public Object flagsAt(int i) {
        return null;
    }
}
