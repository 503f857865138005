package com.f1j.spreadsheet;

import com.calnodor.util.F1Exception;
import com.calnodor.util.FillList;
import com.f1j.mvc.MouseInteraction;
import com.f1j.paint.Bounds;

/**
 * Drags the fill handle at the bottom-right corner of the selected range: the range grows down or
 * right to the cell under the mouse, and on release each new column (row) continues the fill
 * list its cells follow, or the step of its numbers, or else repeats the range's cells.
 */
public class FillTool extends MouseInteraction {
    /**
     * source is the selection when the drag began, and target grows from it. frame holds the last
     * feedback drawn, and framed says whether it is on screen.
     */
    CellRange source = new CellRange();
    CellRange target = new CellRange();
    Bounds frame = new Bounds();
    boolean framed;

    public FillTool(Controller controller) {
        super(controller, (short) 9, false);
    }

    /**
     * Takes the mouse within 3 pixels of the bottom-right corner of a lone selected range, where
     * the sheet allows fills (the book model keeps that setting in showVScrollBar).
     */
    @Override
    public boolean isDragging() {
        View view = (View) getView();
        SelectionModel selection = view.getSelection();
        if (((Controller) controller).isEditing() || selection.getRangeCount() != 1 || selection.countObjects() != 0
                || !view.getSheetViewInfo().isShowVScrollBar()) {
            return false;
        }
        CellRange range = selection.rangeAt(0);
        Bounds b = new Bounds();
        // A zero from rangeToPixels refuses the drag. The handle is the corner b.right, b.bottom,
        // with 3 pixels of slack each way.
        return view.rangeToPixels(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), b) != 0
                && Math.abs(getMouseX() - b.right) <= 3 && Math.abs(getMouseY() - b.bottom) <= 3;
    }

    @Override
    public boolean activate() {
        View view = (View) getView();
        // Only range 0 is taken; isDragging required exactly one.
        source.set(view.getSelection().rangeAt(0));
        target.set(source);
        // target starts equal to source, so the first frame outlines the selection itself.
        framed = showFrame(view, frame, framed, target);
        return true;
    }

    /** Stretches the range down, or right when the mouse went further right than down. */
    @Override
    public boolean canStart() {
        CellPoint cell = cellAt((View) getView(), getMouseX(), getMouseY());
        // For example, with source ending at row 10, col 3 and the mouse at row 14, col 5: down is
        // 4 and right is 2, so rows grow to 14. A tie goes down. A mouse above and to the left
        // shrinks target back to source.
        int down = cell.row - source.getRow2(), right = cell.col - source.getCol2();
        int row2 = down > 0 && down >= right ? cell.row : source.getRow2();
        int col2 = right > 0 && right > down ? cell.col : source.getCol2();
        // Redraws only when the end cell changed, so a move within one cell inverts nothing.
        if (row2 != target.getRow2() || col2 != target.getCol2()) {
            target.setRow2(row2);
            target.setCol2(col2);
            framed = showFrame((View) getView(), frame, framed, target);
        }
        return true;
    }

    /** Fills the new cells in one undo step and selects the whole filled range. */
    @Override
    public boolean canEnd() {
        View view = (View) getView();
        // The frame is inverted away before any cell changes.
        framed = showFrame(view, frame, framed, null);
        // A click, or a drag back to the source, changes nothing.
        if (isClick() || target.equalsRange(source)) {
            return true;
        }
        Controller c = (Controller) controller;
        try {
            // Created before fill runs but recorded only after fill returns, so a fill that throws
            // records no undo.
            UndoRecord undo = c.isUndoEnabled() ? new UndoRecord(c, target, null, 0x2000004) : null;
            fill(c);
            if (undo != null) {
                c.recordUndo(undo);
            }
            SelectionModel selection = view.getSelection();
            // Only the range grows to target; the anchor is kept.
            selection.replaceSelection(target.getRow1(), target.getCol1(), target.getRow2(), target.getCol2(),
                    selection.anchor.row, selection.anchor.col, selection.anchorEnd.row, selection.anchorEnd.col);
            view.notifySelectionChanged();
        } catch (F1Exception e) {
            // The error is shown, and the drag still ends.
            view.showError(e);
        }
        return true;
    }

    /**
     * Each column of a downward fill (row of a rightward one) whose source cells all follow one
     * of the book's fill lists goes on with that list; the others get the source cells repeated.
     */
    void fill(Controller c) throws F1Exception {
        SheetImpl sheet = (SheetImpl) c.sheet();
        FillListSet lists = c.book().getAutoFiller();
        ActionHandler action = c.getAction();
        // canStart never grows both directions at once, so one test decides the direction.
        boolean down = target.getRow2() > source.getRow2();
        // For example, source rows 2 to 4 give size 3; a target ending at row 10 gives count 6.
        int size = down ? source.getRow2() - source.getRow1() + 1 : source.getCol2() - source.getCol1() + 1;
        int count = down ? target.getRow2() - source.getRow2() : target.getCol2() - source.getCol2();
        // columns (rows) past the sheet's last one hold nothing to fill
        int last = down ? Math.min(source.getCol2(), sheet.getLastCol()) : Math.min(source.getRow2(), sheet.lastRow);
        FillList[] list = new FillList[1];
        int[] next = new int[1], run = new int[1];
        CellRange from = new CellRange(), to = new CellRange();
        for (int i = down ? source.getCol1() : source.getRow1(); i <= last; i++) {
            // row, col is the last source cell of the line. New cells start just past it.
            int row = down ? source.getRow2() : i, col = down ? i : source.getCol2();
            int walkRows = down ? size - 1 : 0, walkCols = down ? 0 : size - 1;
            // A list is used only when its run covers all size source cells. Otherwise the line is
            // copied.
            if (lists.findMatchingList(sheet, row, col, list, next, run, walkRows, walkCols) && run[0] >= size) {
                lists.fillSeries(sheet, row, col, down ? count : 0, down ? 0 : count, walkRows, walkCols, size);
                continue;
            }
            // For example, with size 3 and count 7, the copies are 3, 3 and 1 cells at k = 0, 3, 6
            // (n = 2, 2, 0).
            for (int k = 0; k < count; k += size) {
                int n = Math.min(size, count - k) - 1;
                if (down) {
                    from.set(source.getRow1(), i, source.getRow1() + n, i);
                    to.set(row + 1 + k, i, row + 1 + k + n, i);
                } else {
                    from.set(i, source.getCol1(), i, source.getCol1() + n);
                    to.set(i, col + 1 + k, i, col + 1 + k + n);
                }
                action.copyRange(from, to, (short) 6, false, (short) 7);
            }
            // numbers (dates) go on by the step their source cells make
            double step = seriesStep(sheet, down, i, size);
            // A NaN step leaves the copies. Otherwise they are overwritten: the k-th new cell is
            // the last source number plus k*step, so 1, 3, 5 going down continue as 7, 9, 11.
            for (int k = 1; k <= count && !Double.isNaN(step); k++) {
                sheet.setNumber(down ? row + k : i, down ? i : col + k, sheet.getNumber(row, col) + k * step);
            }
        }
    }

    /** The step of the column (row) i of the source when its size cells are plain numbers, else NaN. */
    double seriesStep(SheetImpl sheet, boolean down, int i, int size) {
        // Any empty, non-number or formula cell in the line gives NaN.
        for (int k = 0; k < size; k++) {
            FormulaCell2 cell = down ? sheet.getCell(source.getRow1() + k, i) : sheet.getCell(i, source.getCol1() + k);
            if (cell == null || !cell.isNumber() || cell.isFormula()) {
                return Double.NaN;
            }
        }
        // A single cell gives NaN, so it is repeated. Only the ends count: 10, 13, 20 give
        // (20-10)/2 = 5.
        return size < 2 ? Double.NaN : down ? (sheet.getNumber(source.getRow2(), i) - sheet.getNumber(source.getRow1(), i)) / (size - 1)
                : (sheet.getNumber(i, source.getCol2()) - sheet.getNumber(i, source.getCol1())) / (size - 1);
    }

    /**
     * The cell under x, y, clamped to the scrolling cells. The column layout leaves its index in
     * the point's row and the row layout in its col (see SelectionTracker), so they are swapped.
     */
    static CellPoint cellAt(View view, int x, int y) {
        CellPoint hit = new CellPoint();
        view.getPainter(63).scrollTo(x, y, hit, true, true);
        return new CellPoint(hit.col, hit.row);
    }

    /**
     * The drag feedback: inverts away the frame drawn last (when framed) and inverts a 2-pixel
     * frame round range's cells into frame, when range is given, on view and the adapter inverts
     * on drag. Returns whether a frame is drawn now.
     */
    static boolean showFrame(View view, Bounds frame, boolean framed, CellRange range) {
        com.f1j.paint.DrawContext dc = view.getDC();
        if (framed) {
            // Inverting twice restores the pixels, so the old frame is inverted away with its old
            // bounds before frame is overwritten.
            invertFrame(dc, frame);
        }
        // With a null range, or no inverting on drag, frame keeps its old bounds but framed turns
        // false.
        framed = range != null && view.getAdapter().isInvertOnDrag()
                && view.rangeToPixels(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), frame) != 0;
        if (framed) {
            invertFrame(dc, frame);
        }
        view.release(dc);
        return framed;
    }

    static void invertFrame(com.f1j.paint.DrawContext dc, Bounds b) {
        // Bounds are inclusive, so left 10 and right 19 give width 10.
        int width = b.right - b.left + 1, height = b.bottom - b.top + 1;
        dc.invertRect(b.left, b.top, width, 2);
        dc.invertRect(b.left, b.bottom - 1, width, 2);
        // The sides start 2 below the top and are height-4 tall, so the corners are not inverted
        // twice, which would undo them.
        dc.invertRect(b.left, b.top + 2, 2, height - 4);
        dc.invertRect(b.right - 1, b.top + 2, 2, height - 4);
    }
}
