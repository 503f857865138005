package com.f1j.spreadsheet;

import com.calnodor.util.F1Exception;

/** An undoable action of the designer: on cells, or on one drawing object. */
public class UndoAction extends UndoRecord {

    /**
     * For an action on a cell range and selection; arguments pass unchanged to UndoRecord.
     */
    public UndoAction(Controller controller, CellRange range, SelectionModel selection, int flags, String name)
            throws F1Exception {
        super(controller, range, selection, flags, name);
    }

    /**
     * For one drawing object.
     */
    public UndoAction(Controller controller, int flags, GRObject object, String name) throws F1Exception {
        super(controller, flags, object, name);
    }
}
