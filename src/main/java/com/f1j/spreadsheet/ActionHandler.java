package com.f1j.spreadsheet;

import com.calnodor.util.BasicLocaleInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.TextBuffer;

/**
 * The edits a controller makes on its book: values, formulas, sizes, hidden rows and columns,
 * headers, ranges cleared, copied, inserted and deleted. An edit applies to the active sheet, or
 * with the iteration (reset, nextSheet or hasNext and next) to every selected sheet: currentSheet
 * is the sheet reached and selection the view's selection.
 */
public class ActionHandler extends SheetAction {
    final Controller controller;
    public BookImpl book;
    public SelectionModel selection;
    public SheetImpl currentSheet;
    /**
     * -1 means before the first sheet, so the pre-increment in nextSheet starts at 0.
     */
    int sheetIndex = -1;
    short actionCode;

    public ActionHandler(Controller controller) {
        this.controller = controller;
        reset();
    }

    SheetImpl sheet() {
        return (SheetImpl) controller.sheet();
    }

    // ------------------------------------------------------------------ iteration over the selected sheets

    public void reset() {
        // Read from the view on every reset, so an edit always works on the view's current model
        // and selection.
        book = (BookImpl) controller.getSSView().getModel();
        selection = controller.getSSView().getSelection();
        sheetIndex = -1;
        currentSheet = null;
    }

    public void startIteration() {
        reset();
    }

    private boolean isSelected(int index) {
        // The active sheet always counts as selected, whatever the view info says.
        return book.sheets[index] == sheet() || book.viewInfo.isSelected(index);
    }

    /** Moves to the next selected sheet; false when there is none. */
    public boolean nextSheet() {
        // After it returns false, sheetIndex stays at the sheet count, so further calls return
        // false until reset.
        while (++sheetIndex < book.getSheetCount()) {
            if (isSelected(sheetIndex)) {
                currentSheet = book.sheets[sheetIndex];
                return true;
            }
        }
        currentSheet = null;
        return false;
    }

    public boolean hasNext() {
        // Looks ahead without moving sheetIndex or currentSheet.
        for (int i = sheetIndex + 1; i < book.getSheetCount(); i++) {
            if (isSelected(i)) {
                return true;
            }
        }
        return false;
    }

    public SheetImpl next() {
        return nextSheet() ? currentSheet : null;
    }

    /** Notes the command being carried out, for the undo record's name. */
    public void beginAction(short code) {
        // Also restarts the iteration over the selected sheets.
        actionCode = code;
        reset();
    }

    public void start(short code) {
        beginAction(code);
    }

    // ------------------------------------------------------------------ cells

    public void clearRange(CellRange range, boolean undo, short type, short shift, boolean notify) throws F1Exception {
        clearRange(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), undo, type, shift, notify);
    }

    public void clearRange(int row1, int col1, int row2, int col2, boolean undo, short type, short shift, boolean notify)
            throws F1Exception {
        // Reset first, since an earlier loop leaves the iteration at its end.
        for (reset(); nextSheet();) {
            currentSheet.clearRange(row1, col1, row2, col2, undo, type, shift, notify);
        }
    }

    /** Clears the cells of the range; with clearFormats their formats go too. */
    public void enterRange(int row1, int col1, int row2, int col2, boolean undo, short type, short shift, boolean notify)
            throws F1Exception {
        clearRange(row1, col1, row2, col2, undo, type, shift, notify);
    }

    public void setCellText(int row, int col, String text) throws F1Exception {
        sheet().setEntry(row, col, text);
    }

    public void setText(int row, int col, String text) throws F1Exception {
        sheet().setText(row, col, text);
    }

    public void setNumber(int row, int col, double value) throws F1Exception {
        sheet().setNumber(row, col, value);
    }

    public void setLogical(int row, int col, boolean value) throws F1Exception {
        sheet().setLogical(row, col, value);
    }

    public void enterValue(View view, BasicLocaleInfo info, int row, int col, String text) throws F1Exception {
        sheet().enterValue(view, info, row, col, text);
    }

    /** Enters text into the cell; bit 0x10 of the result is set when the cell took no text (a number, formula or blank). */
    public int enterValue(View view, BasicLocaleInfo info, int row, int col, TextBuffer text) throws F1Exception {
        // Heights are read before the entry, so growRowHeights can compare against them.
        int[][] before = sheet().neededHeights(row, row);
        sheet().enterValue(view, info, row, col, text == null ? null : text.toString());
        FormulaCell2 cell = sheet().getCell(row, col);
        // Only text that carries runs, which it gets from its owner, has the runs put on the cell.
        if (cell != null && cell.isText() && text.getOwner() != null) {
            // the runs are placed in the text as entered; setEntry dropped its leading mark '
            if (text.charAt(0) == '\'') {
                text.getOwner().removeChars(0, 1);
            }
            cell.setArray(text.getOwner());
        }
        if (cell != null && cell.isText()) {
            // a text in one font as well as one with runs may need more lines than the row has
            sheet().growRowHeights(row, row, before, true);
        }
        // 0 when the cell holds text; a missing cell also gives 0x10.
        return (cell == null || !cell.isText()) ? 0x10 : 0;
    }

    public void applyFormula(int row, int col, boolean array, String formula, BasicLocaleInfo info) throws F1Exception {
        if (array) {
            sheet().setArrayFormula(row, col, row, col, formula);
        } else {
            sheet().setFormula(row, col, formula, info);
        }
    }

    /**
     * Moves the range's cells by deltaRow rows and deltaCol columns; cells left behind are cleared
     * and references to the moved cells follow them.
     */
    public void moveRange(int row1, int col1, int row2, int col2, int deltaRow, int deltaCol, boolean undo,
                          boolean notify, int flags, Object target) throws F1Exception {
        SheetImpl sheet = sheet();
        // Destination cells outside the source are cleared before the shift. Rows stop at lastRow,
        // but columns are not limited.
        for (int r = row1 + deltaRow; r <= Math.min(row2 + deltaRow, sheet.lastRow); r++) {
            for (int c = col1 + deltaCol; c <= col2 + deltaCol; c++) {
                if (r < row1 || r > row2 || c < col1 || c > col2) {
                    sheet.clearCell(r, c);
                }
            }
        }
        // The cells move first, then references are adjusted from the source rectangle to the
        // destination.
        sheet.shiftCells(row1, col1, row2, col2, deltaRow, deltaCol, undo, true, true, flags, target);
        fixup(sheet, row1, col1, row2, col2, deltaRow, deltaCol, 0,
                target instanceof FixupContext ? (FixupContext) target : null);
    }

    /** Adjusts the references to the cells of the range, which moved by deltaRow and deltaCol. */
    private void fixup(SheetImpl sheet, int row1, int col1, int row2, int col2, int deltaRow, int deltaCol, int flags,
                       FixupContext undo) {
        int sheetNumber = sheet.getSheetNumber();
        sheet.book.getCalcEngine().fixup(sheet.book, sheetNumber, row1, col1, sheetNumber, row2, col2, sheet.book, sheetNumber, row1 + deltaRow,
                col1 + deltaCol, sheetNumber, row2 + deltaRow, col2 + deltaCol, flags, undo);
    }

    /** Puts text in every cell of the range; a formula (Controller's array entry) goes in as one array formula. */
    public void setCellRangeValue(View view, int row1, int col1, int row2, int col2, TextBuffer text) throws F1Exception {
        // A leading "=" makes one array formula over the whole range; the "=" is dropped.
        if (text.toString().startsWith("=")) {
            sheet().setArrayFormula(row1, col1, row2, col2, text.toString().substring(1));
            return;
        }
        for (int r = row1; r <= row2; r++) {
            for (int c = col1; c <= col2; c++) {
                sheet().setEntry(r, c, text);
            }
        }
    }

    /** Gives the destination on every selected sheet the formats of the active sheet's source range, repeated to fill it. */
    public void applyFormatRange(CellRange dest, CellRange src, short type, boolean undo, short flags) {
        SheetImpl sheet = sheet();
        // The source is tiled over the destination by modulo: 2 source rows over destination rows
        // 10 to 14 read offsets 0, 1, 0, 1, 0.
        int rows = src.getRow2() - src.getRow1() + 1;
        int cols = src.getCol2() - src.getCol1() + 1;
        for (reset(); nextSheet();) {
            for (int r = dest.getRow1(); r <= dest.getRow2(); r++) {
                for (int c = dest.getCol1(); c <= dest.getCol2(); c++) {
                    // Formats are always read from the active sheet and written to each selected
                    // sheet.
                    CellFormat2 format = sheet.getFormat(src.getRow1() + (r - dest.getRow1()) % rows,
                            src.getCol1() + (c - dest.getCol1()) % cols, 0);
                    currentSheet.setFormatRange(r, c, r, c, format);
                }
            }
        }
    }

    public void copyRange(CellRange src, CellRange dst, short type, boolean undo, short flags) throws F1Exception {
        // Only the active sheet is changed, not every selected sheet.
        sheet().copyRange(dst.getRow1(), dst.getCol1(), dst.getRow2(), dst.getCol2(), (Sheet) sheet(),
                src.getRow1(), src.getCol1(), src.getRow2(), src.getCol2(), flags);
    }

    /** Copies the top row of each selected range down through the range. */
    public void copyDown() throws F1Exception {
        for (int i = 0; i < selection.getRangeCount(); i++) {
            CellRange r = selection.getRange(i);
            // Flags 7. The destination starts one row below the top row, so a one-row range copies
            // nothing.
            sheet().copyRange(r.getRow1() + 1, r.getCol1(), r.getRow2(), r.getCol2(), (Sheet) sheet(),
                    r.getRow1(), r.getCol1(), r.getRow1(), r.getCol2(), (short) 7);
        }
    }

    /** Copies the left column of each selected range right through the range. */
    public void copyRight() throws F1Exception {
        for (int i = 0; i < selection.getRangeCount(); i++) {
            CellRange r = selection.getRange(i);
            sheet().copyRange(r.getRow1(), r.getCol1() + 1, r.getRow2(), r.getCol2(), (Sheet) sheet(),
                    r.getRow1(), r.getCol1(), r.getRow2(), r.getCol1(), (short) 7);
        }
    }

    public void fillDown() throws F1Exception {
        copyDown();
    }

    public void fillRight() throws F1Exception {
        copyRight();
    }

    /**
     * Inserts cells on every selected sheet: shift 1 moves the cells right of them right, 2 the
     * cells below down, 3 whole rows, 4 whole columns; the bits 0x30 say how ranges at the edge
     * grow. The edits are recorded in undo when given.
     */
    public void insertCells(int row1, int col1, int row2, int col2, short shift, UndoRecord undo) throws F1Exception {
        for (reset(); nextSheet();) {
            shiftCells(row1, col1, row2, col2, shift, 1, undo);
        }
    }

    public void deleteCells(int row1, int col1, int row2, int col2, short shift, UndoRecord undo) throws F1Exception {
        for (reset(); nextSheet();) {
            shiftCells(row1, col1, row2, col2, shift, -1, undo);
        }
    }

    public void insertRange(int row1, int col1, int row2, int col2, short shift, UndoAction undo) throws F1Exception {
        insertCells(row1, col1, row2, col2, shift, undo);
    }

    public void deleteRange(int row1, int col1, int row2, int col2, short shift, UndoAction undo) throws F1Exception {
        deleteCells(row1, col1, row2, col2, shift, undo);
    }

    /**
     * Moves the cells after the range of currentSheet by its size (sign 1 insert, -1 delete, which
     * first clears the range), then adjusts the references to them.
     */
    private void shiftCells(int row1, int col1, int row2, int col2, short shift, int sign, UndoRecord undo)
            throws F1Exception {
        SheetImpl sheet = currentSheet;
        // The low 4 bits are the shift type; the higher bits go into flags.
        int type = shift & 0xf;
        boolean down = type == 2 || type == 3;
        // Whole rows span every column, and whole columns every row.
        if (type == 3) {
            col1 = 0;
            col2 = SheetImpl.MAX_COL;
        } else if (type == 4) {
            row1 = 0;
            row2 = SheetImpl.MAX_ROW;
        }
        // Keeps the shift's bits 0x70 and sets bit 0 on delete.
        int flags = (shift & 0x70) | (sign < 0 ? 1 : 0);
        // A delete first clears the range, only up to lastRow and within each row's stored cells.
        for (int r = row1; sign < 0 && r <= Math.min(row2, sheet.lastRow); r++) {
            RowData data = sheet.getRowData(r);
            for (int c = col1; data != null && c <= col2 && c < data.getSize(); c++) {
                sheet.clearCell(r, c);
            }
        }
        if (down) {
            // Negative on delete. Inserting rows 5 to 7 moves rows 5 to MAX_ROW - 3 down 3;
            // deleting them moves rows 8 to MAX_ROW up 3.
            int count = sign * (row2 - row1 + 1);
            int first = sign > 0 ? row1 : row2 + 1;
            int last = sign > 0 ? SheetImpl.MAX_ROW - count : SheetImpl.MAX_ROW;
            sheet.shiftCells(first, col1, last, col2, count, 0, false, true, true, 0, null);
            fixup(sheet, first, col1, last, col2, count, 0, flags, undo);
            // Regions move after the cells and references.
            sheet.shiftRegions(row1, count, true, col1, col2);
        } else {
            int count = sign * (col2 - col1 + 1);
            int first = sign > 0 ? col1 : col2 + 1;
            int last = sign > 0 ? SheetImpl.MAX_COL - count : SheetImpl.MAX_COL;
            sheet.shiftCells(row1, first, row2, last, 0, count, false, true, true, 0, null);
            fixup(sheet, row1, first, row2, last, 0, count, flags, undo);
            sheet.shiftRegions(col1, count, false, row1, row2);
        }
        if (type == 3 || type == 4) {
            // whole rows (columns): their sizes and formats move with them; RunList.insertRange
            // moves count entries from its second index to its first and resets what is left
            RunList runs = type == 3 ? sheet.rowRuns : sheet.columnRuns;
            int at = type == 3 ? row1 : col1;
            int n = type == 3 ? row2 - row1 + 1 : col2 - col1 + 1;
            if (sign > 0) {
                runs.insertRange(at + n, at, runs.size - at - n + 1);
            } else {
                runs.insertRange(at, at + n, runs.size - at - n + 1);
                // the last n entries, which nothing moves onto, get the default size and format
                runs.setRunAttributes(Math.max(at, runs.size - n + 1), runs.size, new FormatRun(0,
                        runs.getDefaultWidth(), runs.defaultHidden, sheet.book.getDefaultFormat()));
            }
        }
    }

    // ------------------------------------------------------------------ rows, columns, headers

    public void setRowHeight(int row1, int row2, int twips, boolean setDefault, boolean automatic) throws F1Exception {
        for (reset(); nextSheet();) {
            currentSheet.rowRuns.setRunSize(row1, row2, twips, setDefault, automatic);
            // Marks whole rows as changed, since a height affects every column.
            currentSheet.cellModified(row1, 0, row2, SheetImpl.MAX_COL);
        }
    }

    public void setDefaultRowHeight(int twips, boolean automatic) {
        for (reset(); nextSheet();) {
            // A negative height keeps the current default size; only the automatic setting
            // changes.
            if (twips >= 0) {
                currentSheet.rowRuns.setDefaultHeight(twips);
            }
            currentSheet.rowDefaults.setDefaultSize(twips >= 0 ? twips : currentSheet.rowDefaults.defaultSize, automatic);
            currentSheet.cellModified(0, 0, SheetImpl.MAX_ROW, SheetImpl.MAX_COL);
        }
    }

    public void setDefaultRowHeight(int twips) {
        setDefaultRowHeight(twips, false);
    }

    public void setColWidth(int col1, int col2, int width, boolean setDefault) throws F1Exception {
        for (reset(); nextSheet();) {
            currentSheet.setColumnWidth(col1, col2, width, setDefault);
        }
    }

    public void setColumnWidth(int col1, int col2, int width, boolean setDefault) throws F1Exception {
        setColWidth(col1, col2, width, setDefault);
    }

    public void setDefaultColWidth(int width) {
        for (reset(); nextSheet();) {
            currentSheet.colDefaults.setDefaultSize(width, false);
            currentSheet.cellModified(0, 0, SheetImpl.MAX_ROW, SheetImpl.MAX_COL);
        }
    }

    public void setDefaultColumnWidth(int width) {
        setDefaultColWidth(width);
    }

    public void setRowHidden(int row1, int row2, boolean hide) throws F1Exception {
        for (reset(); nextSheet();) {
            currentSheet.rowRuns.setHiddenRange(row1, row2, hide);
            currentSheet.cellModified(row1, 0, row2, SheetImpl.MAX_COL);
        }
    }

    public void setRowsHidden(int row1, int row2, boolean hide) throws F1Exception {
        setRowHidden(row1, row2, hide);
    }

    public void setColHidden(int col1, int col2, boolean hide) throws F1Exception {
        for (reset(); nextSheet();) {
            currentSheet.setColHiddenRange(col1, col2, hide);
        }
    }

    public void setColsHidden(int col1, int col2, boolean hide) throws F1Exception {
        setColHidden(col1, col2, hide);
    }

    public void setColText(int col, String text) throws F1Exception {
        sheet().setColText(col, text);
    }

    /** Sets the heading text of the active column (columns set) or row. */
    public void setColumnText(boolean columns, String text) {
        if (columns) {
            // Uses the start cell of the selection.
            sheet().setColText(selection.getStartCol(), text);
        } else {
            sheet().setRowText(selection.getStartRow(), text);
        }
    }

    public void setRowText(boolean rows, String text) {
        // rows is inverted, because setColumnText takes true to mean columns.
        setColumnText(!rows, text);
    }

    public void setRowText(int row, String text) throws F1Exception {
        sheet().setRowText(row, text);
    }

    public void setTopLeftText(String text) throws F1Exception {
        sheet().setTopLeftText(text);
    }

    public void setHeaderHeight(int height) {
        sheet().setHeaderHeight(height, true);
    }

    public void setHeaderWidth(int width) {
        sheet().setHeaderWidth(width, true);
    }

    public void setEnableProtection(boolean enable) {
        for (reset(); nextSheet();) {
            currentSheet.setEnableProtection(enable);
        }
    }

    // ------------------------------------------------------------------ objects

    /** Moves the selected objects to the end of the sheet's object list, drawn last. */
    public void bringToFront() {
        SheetImpl sheet = sheet();
        // Moving forward keeps the selection's order among the objects moved to the end.
        for (int i = 0; i < selection.countObjects(); i++) {
            GRObject object = selection.getObject(i);
            sheet.objectList.moveToEnd(object);
        }
        // Objects are updated once, after all the moves.
        sheet.updateObjects();
    }

    /** Moves the selected objects to the start of the sheet's object list, drawn first. */
    public void sendToBack() {
        SheetImpl sheet = sheet();
        // Moving backward keeps the selection's order among the objects moved to the front.
        for (int i = selection.countObjects(); i-- > 0;) {
            GRObject object = selection.getObject(i);
            sheet.objectList.moveToFront(object);
        }
        sheet.updateObjects();
    }
}
