package com.f1j.spreadsheet;

/** What a drawn page shows: grid lines, headings and colour, and whether an edit, selection or object is active. */
public class DrawSettings {
    final boolean gridLines;
    final boolean rowHeading;
    final boolean colHeading;
    final boolean noColor;
    final boolean activeEdit;
    final boolean activeSelection;
    final boolean activeObject;

    /**
     * Every setting is fixed here. A different drawing needs a new object.
     */
    public DrawSettings(boolean gridLines, boolean rowHeading, boolean colHeading, boolean noColor,
                        boolean activeEdit, boolean activeSelection, boolean activeObject) {
        this.gridLines = gridLines;
        this.rowHeading = rowHeading;
        this.colHeading = colHeading;
        this.noColor = noColor;
        this.activeEdit = activeEdit;
        this.activeSelection = activeSelection;
        this.activeObject = activeObject;
    }

    public boolean isDrawGridLines() {
        return gridLines;
    }

    public boolean isDrawRowHeading() {
        return rowHeading;
    }

    public boolean isDrawColHeading() {
        return colHeading;
    }

    public boolean isDrawNoColor() {
        return noColor;
    }

    public boolean hasActiveEdit() {
        return activeEdit;
    }

    public boolean hasActiveSelection() {
        return activeSelection;
    }

    public boolean hasActiveObject() {
        return activeObject;
    }
}
