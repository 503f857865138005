package com.f1j.spreadsheet;

public class ConditionalFormatRange {
    Object formatCount;
    Object region;
    Object bounds;

    public Object getFormatCount() {
        return formatCount;
    }

    public Object getFormat(int entryIndex) {
        return null;
    }
}
