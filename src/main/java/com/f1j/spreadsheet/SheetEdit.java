package com.f1j.spreadsheet;

import com.calnodor.util.F1Exception;

/** An undoable edit of sheet cells made through a dialog, named by its title. */
public class SheetEdit extends UndoRecord {

    public SheetEdit(Controller controller, CellRange range, SelectionModel selection, int flags, String name)
            throws F1Exception {
        // name goes to UndoRecord with the rest, as the dialog's title.
        super(controller, range, selection, flags, name);
    }
}
