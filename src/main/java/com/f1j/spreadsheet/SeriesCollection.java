package com.f1j.spreadsheet;

public class SeriesCollection {

    public void getCategory(int index) {
    }

    public void getValue(int row, int i) {
    }

    public void getSlotSize(int i) {
    }

    public void getValuesCell() {
    }

    public void getNamesCell() {
    }

    public Object getSlot(int i) {
        return null;
    }

    public Object getSlotRef(int i) {
        return null;
    }
}
