package com.f1j.spreadsheet;

import com.calnodor.util.F1Exception;

/** Performs the edits of a sheet view's commands on the selected sheets. */
public abstract class SheetAction {

    /** Clears the range (type: 1 formats, 2 values, 3 both... as Sheet.clearRange), with undo when undo is set. */
    public abstract void clearRange(CellRange range, boolean undo, short type, short shift, boolean notify)
            throws F1Exception;
}
