package com.f1j.spreadsheet;

import com.calnodor.util.F1Exception;
import com.f1j.mvc.MouseInteraction;
import com.f1j.paint.Bounds;

/**
 * Drags the selected range by its border: the range follows the mouse cell by cell, and on
 * release its cells move there, or with Ctrl are copied there.
 */
public class MoveTool extends MouseInteraction {
    CellRange source = new CellRange();
    CellRange target = new CellRange();
    CellPoint grab;
    Bounds frame = new Bounds();
    boolean framed;

    public MoveTool(Controller controller) {
        super(controller, (short) 13, false);
    }

    /**
     * Takes the mouse within 2 pixels of the border of a lone selected range, where the sheet
     * allows moves (the book model keeps that setting in showOutlines).
     */
    @Override
    public boolean isDragging() {
        View view = (View) getView();
        SelectionModel selection = view.getSelection();
        // While editing, with several ranges, or with a drawing object selected, the drag is left
        // to other tools.
        if (((Controller) controller).isEditing() || selection.getRangeCount() != 1 || selection.countObjects() != 0
                || !view.getSheetViewInfo().isShowOutlines()) {
            return false;
        }
        CellRange range = selection.rangeAt(0);
        Bounds b = new Bounds();
        // A range that rangeToPixels answers 0 for gives no border to take hold of.
        if (view.rangeToPixels(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), b) == 0) {
            return false;
        }
        int x = getMouseX(), y = getMouseY();
        // Inside the box widened by 2 pixels, but within 2 pixels of one of its sides: with left
        // 100 and right 200, x 98 to 102 or 198 to 202 takes hold at any y inside.
        return x >= b.left - 2 && x <= b.right + 2 && y >= b.top - 2 && y <= b.bottom + 2
                && (x <= b.left + 2 || x >= b.right - 2 || y <= b.top + 2 || y >= b.bottom - 2);
    }

    @Override
    public boolean activate() {
        View view = (View) getView();
        // source and target start equal, so a release without a move changes nothing in canEnd.
        source.set(view.getSelection().rangeAt(0));
        target.set(source);
        // grab is the cell under the mouse when the drag starts; each later shift is measured from
        // it.
        grab = FillTool.cellAt(view, getMouseX(), getMouseY());
        framed = FillTool.showFrame(view, frame, framed, target);
        return true;
    }

    /** Shifts the range by the cells the mouse moved from where it took hold, kept on the sheet. */
    @Override
    public boolean canStart() {
        CellPoint cell = FillTool.cellAt((View) getView(), getMouseX(), getMouseY());
        // The shift is clamped so the range stays within row 0 and MAX_ROW: source rows 3 to 5
        // with the mouse 10 rows up gives dr -3.
        int dr = Math.max(-source.getRow1(), Math.min(SheetImpl.MAX_ROW - source.getRow2(), cell.row - grab.row));
        int dc = Math.max(-source.getCol1(), Math.min(SheetImpl.MAX_COL - source.getCol2(), cell.col - grab.col));
        // The frame is redrawn only when the top left cell changes, not on every mouse move within
        // a cell.
        if (source.getRow1() + dr != target.getRow1() || source.getCol1() + dc != target.getCol1()) {
            target.set(source.getRow1() + dr, source.getCol1() + dc, source.getRow2() + dr, source.getCol2() + dc);
            framed = FillTool.showFrame((View) getView(), frame, framed, target);
        }
        return true;
    }

    /** Moves (with Ctrl copies) the cells in one undo step and selects them where they went. */
    @Override
    public boolean canEnd() {
        View view = (View) getView();
        // The frame comes off first on every release, a click included.
        framed = FillTool.showFrame(view, frame, framed, null);
        if (isClick() || target.equalsRange(source)) {
            return true;
        }
        Controller c = (Controller) controller;
        int dr = target.getRow1() - source.getRow1(), dc = target.getCol1() - source.getCol1();
        try {
            CellRange both = new CellRange();
            // The undo record spans both source and target, since a move changes cells at both.
            both.union(source, target);
            // With undo off no record is made, and moveRange gets null.
            UndoRecord undo = c.isUndoEnabled() ? new UndoRecord(c, both, null, 0x2000005) : null;
            if (isControlPressed()) {
                c.getAction().copyRange(source, target, (short) 6, false, (short) 7);
            } else {
                c.getAction().moveRange(source.getRow1(), source.getCol1(), source.getRow2(), source.getCol2(), dr, dc,
                        false, false, 0, undo);
            }
            if (undo != null) {
                c.recordUndo(undo);
            }
            SelectionModel selection = view.getSelection();
            // The anchor cells move with the range, by the same dr and dc.
            selection.replaceSelection(target.getRow1(), target.getCol1(), target.getRow2(), target.getCol2(),
                    selection.anchor.row + dr, selection.anchor.col + dc, selection.anchorEnd.row + dr,
                    selection.anchorEnd.col + dc);
            view.notifySelectionChanged();
        } catch (F1Exception e) {
            // A failed move or copy shows its error; the tool still ends and the selection stays
            // where it was.
            view.showError(e);
        }
        return true;
    }
}
