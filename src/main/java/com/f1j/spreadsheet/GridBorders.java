package com.f1j.spreadsheet;

/** The page breaks along one axis, where the grid draws a break line. */
public class GridBorders {
    final PageBreaks breaks;

    public GridBorders(PageBreaks breaks) {
        this.breaks = breaks;
    }

    /** The first break at or after index, or -1 when there is none. */
    public int nextBreak(int index) {
        // A null break list means no breaks on this axis: every lookup answers -1.
        return breaks == null ? -1 : breaks.nextBreak(index);
    }
}
