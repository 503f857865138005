package com.f1j.spreadsheet;

public class ViewInfo {
    boolean activeSheet;
    Object left;
    Object top;

    public ViewInfo(BookImpl bookImpl, Object object) {
    }

    public void validate() {
    }

    public void copyFrom(ViewInfo viewInfo) {
    }

    public void reset() {
    }

    public void clear() {
    }
}
