package com.f1j.spreadsheet;

/** The break lines of a sheet's grid: between columns (vertical) and between rows (horizontal). */
public class GridBorderSet {
    public final GridBorders vertical;
    public final GridBorders horizontal;

    /**
     * Vertical lines fall between columns, so they take the column breaks, and horizontal lines
     * the row breaks.
     */
    public GridBorderSet(PageSetup pageSetup) {
        vertical = new GridBorders(pageSetup.getColBreaks());
        horizontal = new GridBorders(pageSetup.getRowBreaks());
    }
}
