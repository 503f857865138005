package com.f1j.spreadsheet;

public class ObjectIterator {
    Object current;

    public boolean first() {
        return false;
    }

    public boolean next() {
        return false;
    }
}
