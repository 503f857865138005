package com.f1j.spreadsheet;

import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;
import java.io.IOException;

/**
 * Facade over the book, its active sheet, view and controller. Public mutators take getLock()
 * before touching model state and release it in a finally block, so a thrown F1Exception never
 * leaves the lock held. Several methods call other locked methods while holding the lock, so
 * getLock must let the same thread re-enter.
 */
public class BookModelImpl extends Obj implements BookModel {

    /**
     * These four fields are transient, so default Java serialization leaves them out and they must
     * be rebuilt after deserialization.
     */
    transient View view;
    transient Controller controller;
    transient String fileName;
    transient CellRange selection = new CellRange();
    private SheetViewInfo sheetViewInfo = null;
    private int cachedRow = -1;
    private int cachedCol = -1;

    public void saveViewInfo() {
        this.getLock();

        try {
            this.view.saveViewInfo();
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Coordinates are checked by VersionInfo before the lock is taken, so out-of-range input fails
     * without ever locking.
     */
    public void setActiveCell(int var1, int var2) throws F1Exception {
        VersionInfo.checkCell(var1, var2);
        this.getLock();

        try {
            this.getSelectionModel().moveTo(var1, var2);
        } finally {
            this.releaseLock();
        }

    }

    public void setAllowArrows(boolean var1) {
        this.getLock();
        try {
            getSheetViewInfo().setShowGridlines(var1);
        }
        finally {
            this.releaseLock();
        }
    }

    public void setAllowAutoFill(boolean var1) {
        this.getLock();

        try {
            this.getSheetViewInfo().setShowRowHeaders(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setAllowCellTextDlg(boolean var1) {
        this.getLock();

        try {
            this.getSheetViewInfo().setShowColumnHeaders(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setAllowDelete(boolean var1) {
        this.getLock();

        try {
            this.getSheetViewInfo().setShowSheetTabs(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setAllowDesigner(boolean var1) {
        this.getLock();

        try {
            this.getBookViewInfo().setShowTabs(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setAllowEditHeaders(boolean var1) {
        this.getLock();

        try {
            this.getSheetViewInfo().setShowHScrollBar(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setAllowFillRange(boolean var1) {
        this.getLock();

        try {
            this.getSheetViewInfo().setShowVScrollBar(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setAllowFormulas(boolean var1) {
        this.getLock();

        try {
            this.getSheetViewInfo().setShowComments(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setAllowInCellEditing(boolean var1) {
        this.getLock();

        try {
            this.getSheetViewInfo().setShowObjects(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setAllowLockedCellsErrMsg(boolean var1) {
        this.getLock();

        try {
            this.getSheetViewInfo().setShowPageBreaks(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setAllowMoveRange(boolean var1) {
        this.getLock();

        try {
            this.getSheetViewInfo().setShowOutlines(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setAllowObjectSelections(boolean var1) {
        this.getLock();

        try {
            this.getSheetViewInfo().setShowZeroValues(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setAllowResize(boolean var1) {
        this.getLock();

        try {
            this.getSheetViewInfo().setShowFormulas(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setAllowSelections(boolean var1) {
        this.getLock();

        try {
            this.getSheetViewInfo().setShowSelection(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setAllowShortcutMenus(boolean var1) {
        this.getLock();

        try {
            this.getBookViewInfo().setShowRuler(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setAllowTabs(boolean var1) {
        this.getLock();

        try {
            this.getSheetViewInfo().setProtectedCells(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setApplicationName(String var1) {
        this.getLock();

        try {
            this.view.getGroup().setApplicationName(var1);
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Indices from 0 up to and including the current count are accepted, so passing the count
     * itself reaches setItem as one past the last existing item.
     */
    public void setAutoFillItems(int var1, String var2) throws F1Exception {
        this.getLock();

        try {
            if (var1 < 0 || var1 > this.getAutoFillItemsCount()) {
                this.throwError((short) 2);
            }

            this.getBookRef().getAutoFiller().setItem(var1, var2);
        } finally {
            this.releaseLock();
        }

    }

    public void setAutoRecalc(boolean var1) {
        this.getLock();

        try {
            this.getBookRef().setAutoRecalc(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setBorder(boolean var1) {
        this.getLock();

        try {
            this.getBookViewInfo().setShowHeaders(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setCellFormat(CellFormat var1, int var2, int var3, int var4, int var5) throws F1Exception {
        this.getLock();

        try {
            var1.setCellFormats(this.getSheetImpl(), var2, var3, var4, var5);
        } finally {
            this.releaseLock();
        }

    }

    public void setCellFormat(CellFormat var1, int var2, int var3, int var4, int var5, int var6, int var7) throws F1Exception {
        this.getLock();

        try {
            var1.setCellFormats(this.getBookRef(), var2, var3, var4, var5, var6, var7);
        } finally {
            this.releaseLock();
        }

    }

    public void setCellFormat(CellFormat var1) throws F1Exception {
        this.getLock();

        try {
            var1.setCellFormats(this.getActionHandler());
        } finally {
            this.releaseLock();
        }

    }

    /**
     * The active cell must pass checkCellEditable before any text is written; the write goes
     * through the action handler rather than the sheet directly.
     */
    public void setCellText(String var1) throws F1Exception {
        this.getLock();

        try {
            this.checkCellEditable();
            this.getActionHandler().setCellText(this.getActiveRow(), this.getActiveCol(), var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setClip(int var1, int var2, int var3, int var4) {
    }

    public void setClip(String var1) throws F1Exception {
        this.pasteClip(var1, false);
    }

    public void setClipValues(String var1) throws F1Exception {
        this.pasteClip(var1, true);
    }

    /**
     * The lock is held across ensureActiveCell and the later setActiveCell call, which locks again
     * on the same thread.
     */
    public void setCol(int var1) throws F1Exception {
        this.getLock();

        try {
            this.ensureActiveCell();
            // -1 is a special value: it keeps the left and right columns of the first selection
            // range and stretches it from row 0 to row 32767, anchored at its left column in row
            // 0.
            if (var1 == -1) {
                CellRange var2 = this.getSelectionModel().getRange(0);
                this.selectRange(var2.getLeft(), 0, var2.getRight(), 32767, var2.getLeft(), 0, true);
            } else {    // move selected cell to col
                // Any value other than -1 must be a valid column; only the column of the active
                // cell changes and its row is kept.
                VersionInfo.checkCol(var1);
                this.setActiveCell(this.getActiveRow(), var1);
            }
        } finally {
            this.releaseLock();
        }

    }

    public void setColHeaderSelected(boolean var1) {
        this.getLock();

        try {
            this.getSelectionModel().setAllSelected(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setColHidden(int var1, int var2, boolean var3) throws F1Exception {
        VersionInfo.checkColRange(var1, var2);
        this.getLock();

        try {
            this.getActionHandler().setColHidden(var1, var2, var3);
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Single-column form; it delegates as a range whose first and last column are both var1.
     */
    public void setColHidden(int var1, boolean var2) throws F1Exception {
        this.setColHidden(var1, var1, var2);
    }

    public void setColOutlineLevel(int var1, int var2, int var3, boolean var4) throws F1Exception {
        VersionInfo.checkColRange(var1, var2);
        VersionInfo.checkOutlineLevel(var3, var4);
        this.getLock();

        try {
            this.getActiveSheet().setColOutlineLevel(var1, var2, var3, var4);
        } finally {
            this.releaseLock();
        }

    }

    public void setColSummaryBeforeDetail(boolean var1) {
        this.getLock();

        try {
            this.getSheetImpl().applyColSummaryBeforeDetail(var1);
        } finally {
            this.releaseLock();
        }

    }

    /**
     * null text is allowed. A non-null string longer than 255 characters is rejected before
     * locking, so 255 characters is the longest accepted.
     */
    public void setColText(int var1, String var2) throws F1Exception {
        VersionInfo.checkCol(var1);
        if (var2 != null && var2.length() > 255) {
            this.throwError((short) 25);
        }

        this.getLock();

        try {
            this.getActionHandler().setColText(var1, var2);
        } finally {
            this.releaseLock();
        }

    }

    public void setColWidth(int var1, int var2, int var3, boolean var4) throws F1Exception {
        VersionInfo.checkColRange(var1, var2);
        this.getLock();

        try {
            this.getActionHandler().setColWidth(var1, var2, var3, var4);
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Single-column form; the last argument is always false here.
     */
    public void setColWidth(int var1, int var2) throws F1Exception {
        this.setColWidth(var1, var1, var2, false);
    }

    public void setColWidthAuto(int var1, int var2, int var3, int var4, boolean var5) throws F1Exception {
        this.getLock();

        try {
            this.view.setColWidthAuto(var1, var2, var3, var4, var5);
        } finally {
            this.releaseLock();
        }

    }

    /**
     * var3 arrives in twips. It is converted only when the book does not store widths in twips, so
     * the action handler always receives the book's own unit.
     */
    public void setColWidthTwips(int var1, int var2, int var3, boolean var4) throws F1Exception {
        VersionInfo.checkColRange(var1, var2);
        this.getLock();

        try {
            if (!this.getBookRef().isColWidthInTwips()) {
                var3 = this.twipsToCharWidth(var3);
            }

            this.getActionHandler().setColWidth(var1, var2, var3, var4);
        } finally {
            this.releaseLock();
        }

    }

    public void setColWidthTwips(int var1, int var2) throws F1Exception {
        this.setColWidthTwips(var1, var1, var2, false);
    }

    /**
     * Only the value 1 selects twips; every other value, including 0 or a negative number, turns
     * twips off.
     */
    public void setColWidthUnits(short var1) throws F1Exception {
        this.getLock();

        try {
            this.getBookImpl().setColWidthInTwips(var1 == 1);
        } finally {
            this.releaseLock();
        }

    }

    /**
     * The selection model is cast to NameExpression to reach its ranges, so this throws
     * ClassCastException if the selection model is any other type.
     */
    public void setConditionalFormats(ConditionalFormat[] var1) throws F1Exception {
        this.getLock();

        try {
            this.checkCellEditable();
            this.getActiveSheet().setConditionalFormats(var1, ((NameExpression) this.getSelectionModel()).ranges);
        } finally {
            this.releaseLock();
        }

    }

    public void setDefaultColWidth(int var1) throws F1Exception {
        this.getLock();

        try {
            this.getActionHandler().setDefaultColWidth(var1);
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Style 0 is always passed, so this overload also resets the default font style.
     */
    public void setDefaultFont(String var1, int var2) {
        this.applyDefaultFont(var1, var2, 0);
    }

    public void applyDefaultFont(String name, int size, int style) {
        this.getLock();

        try {
            this.getBookImpl().setDefaultFontStyle(name, size, style);
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Current size and style are read under the same lock that applyDefaultFont takes again, so
     * the parts left unchanged come from one consistent state.
     */
    public void setDefaultFontName(String var1) {
        this.getLock();

        try {
            this.applyDefaultFont(var1, this.getDefaultFontSize(), this.getDefaultFontStyle());
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Name and style are read under the lock for the same reason as in setDefaultFontName.
     */
    public void setDefaultFontSize(int var1) {
        this.getLock();

        try {
            this.applyDefaultFont(this.getDefaultFontName(), var1, this.getDefaultFontStyle());
        } finally {
            this.releaseLock();
        }

    }

    public void setDefaultRowHeight(int height) throws F1Exception {
        this.getLock();
        try {
            this.getActionHandler().setDefaultRowHeight(height, false);
        }
        finally {
            this.releaseLock();
        }

    }

    public void setDefaultRowHeightAutomatic(boolean var1) throws F1Exception {
        this.getLock();

        try {
            this.getActionHandler().setDefaultRowHeight(-1, var1);
        } finally {
            this.releaseLock();
        }

    }

    /**
     * The active sheet, row and column are passed along with the name, so results can depend on
     * which cell is active when this is called.
     */
    public void setDefinedName(String var1, String var2) throws F1Exception {
        this.getLock();

        try {
            this.getBookRef().setDefinedName(var1, var2, this.getActiveSheet(), this.getActiveRow(), this.getActiveCol());
        } finally {
            this.releaseLock();
        }

    }

    public void setDefinedName(String var1, String var2, short var3) throws F1Exception {
        this.getLock();

        try {
            this.getBookRef().setDefinedName(var1, var2, this.getActiveSheet(), this.getActiveRow(), this.getActiveCol(), var3);
        } finally {
            this.releaseLock();
        }

    }

    public void setDefinedName(String var1, String var2, boolean var3, boolean var4, short var5) throws F1Exception {
        this.getLock();

        try {
            this.getBookRef().setDefinedName(var1, var2, this.getActiveSheet(), this.getActiveRow(), this.getActiveCol(), var3, var4, var5);
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Unlike setDefinedName, this goes through the book implementation with the group's basic
     * locale info, and the current sheet and active cell.
     */
    public void setDefinedNameLocal(String var1, String var2) throws F1Exception {
        this.getLock();

        try {
            this.getBookImpl().defineNameLocal(null, this.getSheetImpl(), this.getActiveRow(), this.getActiveCol(), var1, var2, this.getBook().getGroup().getBasicLocaleInfo());
        } finally {
            this.releaseLock();
        }

    }

    public void setDefinedNameLocal(String var1, String var2, short var3) throws F1Exception {
        this.getLock();

        try {
            this.getBookImpl().defineNameLocal(null, this.getSheetImpl(), this.getActiveRow(), this.getActiveCol(), var1, var2, this.getBook().getGroup().getBasicLocaleInfo(), var3);
        } finally {
            this.releaseLock();
        }

    }

    public void setDefinedNameLocal(String var1, String var2, boolean var3, boolean var4, short var5) throws F1Exception {
        this.getLock();

        try {
            this.getBookImpl().defineNameLocal(null, this.getSheetImpl(), this.getActiveRow(), this.getActiveCol(), var1, var2, this.getBook().getGroup().getBasicLocaleInfo(), var3, var4, var5);
        } finally {
            this.releaseLock();
        }

    }

    public void setEnableProtection(boolean var1) {
        this.getLock();

        try {
            this.getActionHandler().setEnableProtection(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setEnableProtection(int var1, boolean var2, String var3) throws F1Exception {
        this.getLock();

        try {
            this.checkSheet(var1).setEnableProtection(var2, var3);
        } finally {
            this.releaseLock();
        }

    }

    public void setEnterMovesDown(boolean var1) {
        this.getLock();

        try {
            this.getSheetViewInfo().setAllowEdit(var1);
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Every setEntry variant runs its input through normalizeEntry on the format buffer before it
     * is stored.
     */
    public void setEntry(int var1, int var2, String var3) throws F1Exception {
        VersionInfo.checkCell(var1, var2);
        this.getLock();

        try {
            this.getActionHandler().enterValue(this.view, this.getBook().getGroup().getBasicLocaleInfo(), var1, var2, this.getFormatBuffer().normalizeEntry(var3));
        } finally {
            this.releaseLock();
        }

    }

    /**
     * The active cell must pass checkCellEditable first; the row and column overloads skip that
     * check.
     */
    public void setEntry(String var1) throws F1Exception {
        this.getLock();

        try {
            this.checkCellEditable();
            this.getActionHandler().enterValue(this.view, this.getBook().getGroup().getBasicLocaleInfo(), this.getActiveRow(), this.getActiveCol(), this.getFormatBuffer().normalizeEntry(var1));
        } finally {
            this.releaseLock();
        }

    }

    /**
     * checkSheetCell validates the sheet index and cell, then returns the sheet. The result is
     * cast to SheetImpl to call enterValue directly, which bypasses the action handler.
     */
    public void setEntry(int var1, int var2, int var3, String var4) throws F1Exception {
        this.getLock();

        try {
            ((SheetImpl) checkSheetCell(var1, var2, var3)).enterValue(this.view, this.getBook().getGroup().getBasicLocaleInfo(), var2, var3, this.getFormatBuffer().normalizeEntry(var4));
        } finally {
            this.releaseLock();
        }

    }

    public void setEntry(String var1, String var2) throws F1Exception {
        this.getLock();

        try {
            this.getActiveSheet().setEntry(var1, var2);
        } finally {
            this.releaseLock();
        }

    }

    /**
     * fileName is stored before any read, so it keeps the new value even when the read fails. An
     * F1Exception from read is caught here and not passed on; only IOException can reach the
     * caller.
     */
    public void setFileName(String var1) throws IOException {
        this.getLock();

        try {
            this.fileName = var1;
            // Reading happens only for a non-empty name that is not already open, so setting the
            // same open file again does not reload it.
            if (var1 != null && var1.length() > 0 && !this.isFileOpen(var1)) {
                this.read(var1);
            }
        } catch (F1Exception e) {
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Keeps the current count and changes only the start.
     */
    public void setFixedCol(int var1) throws F1Exception {
        this.setFixedCols(var1, this.getFixedCols());
    }

    public void setFixedCols(int var1, int var2) throws F1Exception {
        this.getLock();

        try {
            // Start and count must both be non-negative and their sum at most 32768; for example,
            // 32760 + 8 is accepted and 32760 + 9 is rejected.
            if (var1 < 0 || var2 < 0 || var1 + var2 > 32768) {
                this.throwError((short) 7);
            }

            this.getSheetViewInfo().setFrozenRowTop(var1);
            this.getSheetViewInfo().setFrozenRowCount(var2);
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Keeps the current start and changes only the count.
     */
    public void setFixedCols(int var1) throws F1Exception {
        this.setFixedCols(this.getFixedCol(), var1);
    }

    public void setFixedRow(int var1) throws F1Exception {
        this.setFixedRows(var1, this.getFixedRows());
    }

    public void setFixedRows(int var1, int var2) throws F1Exception {
        this.getLock();

        try {
            // Same rule with a bound of 1073741824 (2^30) on start plus count.
            if (var1 < 0 || var2 < 0 || var1 + var2 > 1073741824) {
                this.throwError((short) 7);
            }
            this.getSheetViewInfo().setFrozenColLeft(var1);
            this.getSheetViewInfo().setFrozenColCount(var2);
        } finally {
            this.releaseLock();
        }

    }

    public void setFixedRows(int var1) throws F1Exception {
        this.setFixedRows(this.getFixedRow(), var1);
    }

    public void setFormatPaintMode(boolean var1) throws F1Exception {
        this.getLock();

        try {
            if (var1) {
                this.controller.startFormatPaint();
            } else {
                this.controller.cancelFormatPaint();
            }
        } finally {
            this.releaseLock();
        }

    }

    /**
     * setFormula variants request locale info with the argument 536870912, while the
     * setFormulaLocal variants use the default locale info. Swapping them changes which rules the
     * formula text is parsed under.
     */
    public void setFormula(int var1, int var2, String var3) throws F1Exception {
        VersionInfo.checkCell(var1, var2);
        this.getLock();

        try {
            this.getActionHandler().applyFormula(var1, var2, false, var3, this.getBook().getGroup().getBasicLocaleInfo(536870912));
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Only the row and column are checked up front; the sheet index is checked by checkSheet under
     * the lock.
     */
    public void setFormula(int var1, int var2, int var3, String var4) throws F1Exception {
        VersionInfo.checkCell(var2, var3);
        this.getLock();

        try {
            ((SheetImpl) this.checkSheet(var1)).applyFormula(var2, var3, var4, this.getBook().getGroup().getBasicLocaleInfo(536870912));
        } finally {
            this.releaseLock();
        }

    }

    /**
     * This uses ensureActiveCell, not checkCellEditable, before writing the active cell.
     */
    public void setFormula(String var1) throws F1Exception {
        this.getLock();

        try {
            this.ensureActiveCell();
            this.getActionHandler().applyFormula(this.getActiveRow(), this.getActiveCol(), false, var1, this.getBook().getGroup().getBasicLocaleInfo(536870912));
        } finally {
            this.releaseLock();
        }

    }

    public void setFormulaLocal(int var1, int var2, String var3) throws F1Exception {
        VersionInfo.checkCell(var1, var2);
        this.getLock();

        try {
            this.getActionHandler().applyFormula(var1, var2, false, var3, this.getBook().getGroup().getBasicLocaleInfo());
        } finally {
            this.releaseLock();
        }

    }

    public void setFormulaLocal(int var1, int var2, int var3, String var4) throws F1Exception {
        VersionInfo.checkCell(var2, var3);
        this.getLock();

        try {
            ((SheetImpl) this.checkSheet(var1)).applyFormula(var2, var3, var4, this.getBook().getGroup().getBasicLocaleInfo());
        } finally {
            this.releaseLock();
        }

    }

    public void setFormulaLocal(String var1) throws F1Exception {
        this.getLock();

        try {
            this.ensureActiveCell();
            this.getActionHandler().applyFormula(this.getActiveRow(), this.getActiveCol(), false, var1, this.getBook().getGroup().getBasicLocaleInfo());
        } finally {
            this.releaseLock();
        }

    }

    public void setGroup(String var1) throws F1Exception {
        this.getLock();

        try {
            this.getBookRef().setGroupName(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setHeaderHeight(int var1) throws F1Exception {
        this.getLock();

        try {
            this.getActionHandler().setHeaderHeight(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setHeaderSelection(boolean var1, boolean var2, boolean var3) {
        this.getLock();

        try {
            this.getSelectionModel().setFlags(var1, var2, var3);
        } finally {
            this.releaseLock();
        }

    }

    public void setHeaderWidth(int var1) throws F1Exception {
        this.getLock();

        try {
            this.getActionHandler().setHeaderWidth(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setIterationEnabled(boolean var1) {
        this.getLock();

        try {
            this.getBookRef().setIterationEnabled(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setIterationMax(int var1) {
        this.getLock();

        try {
            this.getBookRef().setIterationMax(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setIterationMaxChange(double var1) {
        this.getLock();

        try {
            this.getBookRef().setIterationMaxChange(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setLeftCol(int var1) throws F1Exception {
        VersionInfo.checkCol(var1);
        this.getLock();

        try {
            this.view.setLeftCol(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setLogical(int var1, int var2, boolean var3) throws F1Exception {
        VersionInfo.checkCell(var1, var2);
        this.getLock();

        try {
            this.getActionHandler().setLogical(var1, var2, var3);
        } finally {
            this.releaseLock();
        }

    }

    public void setLogical(int var1, int var2, int var3, boolean var4) throws F1Exception {
        this.getLock();

        try {
            this.checkSheetCell(var1, var2, var3).setLogical(var2, var3, var4);
        } finally {
            this.releaseLock();
        }

    }

    public void setLogical(boolean var1) throws F1Exception {
        this.getLock();

        try {
            this.ensureActiveCell();
            this.getActionHandler().setLogical(this.getActiveRow(), this.getActiveCol(), var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setLotusEvaluation(boolean var1) {
        this.getLock();

        try {
            this.getActiveSheet().setLotusEvaluation(var1);
        } finally {
            this.releaseLock();
        }

    }

    /**
     * The upper bound is 32767 and the lower bound is the current minimum, so the maximum can
     * never go below the minimum. The check runs before the lock is taken.
     */
    public void setMaxCol(int var1) throws F1Exception {
        if (var1 < this.getMinCol() || var1 > 32767) {
            this.throwError((short) 2);
        }
        this.getLock();

        try {
            this.getSheetViewInfo().setMaxRow(var1);
        } finally {
            this.releaseLock();
        }
    }

    /**
     * The upper bound is 1073741823 (2^30 - 1); the lower bound is the current minimum.
     */
    public void setMaxRow(int var1) throws F1Exception {
        if (var1 < this.getMinRow() || var1 > 1073741823) {
            this.throwError((short) 2);
        }
        this.getLock();

        try {
            this.getSheetViewInfo().setMaxCol(var1);
        } finally {
            this.releaseLock();
        }
    }

    public void setMinCol(int start) throws F1Exception {
        VersionInfo.checkCol(start);
        this.getLock();

        try {
            this.getSheetViewInfo().setScrollRow(start);
        } finally {
            this.releaseLock();
        }

    }

    public void setMinRow(int start) throws F1Exception {
        VersionInfo.checkRow(start);
        this.getLock();

        try {
            this.getSheetViewInfo().setScrollCol(start);
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Mode values are validated under the lock. An invalid value raises error 2 and never reaches
     * the controller.
     */
    public void setMode(short var1) throws F1Exception {
        this.getLock();

        try {
            if (this.isValidMode(var1)) {
                this.controller.setMode(var1);
            } else {
                this.throwError((short) 2);
            }
        } finally {
            this.releaseLock();
        }

    }

    public void setNumber(int var1, int var2, double var3) throws F1Exception {
        VersionInfo.checkCell(var1, var2);
        this.getLock();

        try {
            this.getActionHandler().setNumber(var1, var2, var3);
        } finally {
            this.releaseLock();
        }

    }

    public void setNumber(int var1, int var2, int var3, double var4) throws F1Exception {
        this.getLock();

        try {
            this.checkSheetCell(var1, var2, var3).setNumber(var2, var3, var4);
        } finally {
            this.releaseLock();
        }

    }

    public void setNumber(double var1) throws F1Exception {
        this.getLock();

        try {
            this.ensureActiveCell();
            this.getActionHandler().setNumber(this.getActiveRow(), this.getActiveCol(), var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setNumSheets(int var1) throws F1Exception {
        this.getLock();

        try {
            this.getBookRef().setNumSheets(var1);
        } finally {
            this.releaseLock();
        }

    }

    /**
     * var1 is offset by 8 before it is used as the palette index, so var1 = 0 writes palette slot
     * 8.
     */
    public void setPaletteRGB(int var1, int var2, int var3, int var4) throws F1Exception {
        this.getLock();

        try {
            this.getBookImpl().setPaletteColor(8 + var1, var2, var3, var4);
        } finally {
            this.releaseLock();
        }

    }

    public void setPaletteRGB(int var1, int var2) throws F1Exception {
        this.getLock();

        try {
            // var2 is a packed 0xRRGGBB value. For 0x336699 this gives red 0x33, green 0x66 and
            // blue 0x99, and bits above bit 23 are ignored.
            this.getBookImpl().setPaletteColor(8 + var1, var2 >> 16 & 255, var2 >> 8 & 255, var2 & 255);
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Only 0 and 1 are accepted, and the check runs before the lock is taken.
     */
    public void setPolyEditMode(short var1) throws F1Exception {
        if (var1 != 0 && var1 != 1) {
            this.throwError((short) 2);
        }
        this.getLock();

        try {
            this.controller.setPolyEditMode(var1);
        } finally {
            this.releaseLock();
        }
    }

    public void setPrecisionAsDisplayed(boolean var1) {
        this.getLock();

        try {
            this.getBookRef().setPrecisionAsDisplayed(var1);
        } finally {
            this.releaseLock();
        }

    }

    /**
     * As with setFormula, the non-local form uses locale info requested with 536870912 and the
     * Local form uses the default.
     */
    public void setPrintArea(String var1) throws F1Exception {
        this.getLock();

        try {
            this.getBookImpl().definePrintArea(this.getSheetImpl(), var1, this.getBook().getGroup().getBasicLocaleInfo(536870912));
        } finally {
            this.releaseLock();
        }

    }

    public void setPrintAreaLocal(String var1) throws F1Exception {
        this.getLock();

        try {
            this.getBookImpl().definePrintArea(this.getSheetImpl(), var1, this.getBook().getGroup().getBasicLocaleInfo());
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Builds a comma-separated list of references from the current selection. Two non-empty ranges
     * give "ref:ref,ref:ref".
     */
    public void setPrintArea() throws F1Exception {
        this.getLock();

        try {
            TextBuffer var1 = this.getFormatBuffer();

            for (int var2 = 0; var2 < this.getSelectionModel().getRangeCount(); ++var2) {
                CellRange var3 = this.getSelectionModel().getRange(var2);
                // Empty ranges are skipped entirely. The comma is added only when text is already
                // in the buffer, so there is never a leading comma or two commas in a row.
                if (!var3.isEmpty()) {
                    if (var1.length > 0) {
                        var1.append(',');
                    }

                    // Both corners are written with the two true flags passed to appendCellRef,
                    // top-left first and bottom-right second.
                    VersionInfo.appendCellRef(var3.getLeft(), var3.getTop(), true, true, var1);
                    var1.append(':');
                    VersionInfo.appendCellRef(var3.getRight(), var3.getBottom(), true, true, var1);
                }
            }

            // This calls the String overload, which takes the lock again on the same thread and
            // parses with the non-local locale info.
            this.setPrintArea(var1.toString());
        } finally {
            this.releaseLock();
        }

    }

    public void setPrintBottomMargin(double var1) {
        this.getLock();

        try {
            this.getPageSetup().setBottomMargin(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setPrintColHeading(boolean flag) {
        this.getLock();
        try {
            this.getPageSetup().setPrintGridLines(flag);
        }
        finally {
            this.releaseLock();
        }
    }

    public void setPrintFooter(String s) {
        this.getLock();

        try {
            this.getPageSetup().setFooter(s);
        } finally {
            this.releaseLock();
        }

    }

    public void setPrintFooterMargin(double var1) {
        this.getLock();

        try {
            this.getPageSetup().setFooterMargin(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setPrintGridLines(boolean flag) {
        this.getLock();
        try {
            this.getPageSetup().setHeaderFooterEnabled(flag);
        }
        finally {
            this.releaseLock();
        }
    }

    public void setPrintHCenter(boolean var1) {
        this.getLock();

        try {
            this.getPageSetup().setHCenter(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setPrintHeader(String s) {
        this.getLock();
        try {
            this.getPageSetup().setHeader(s);
        }
        finally {
            this.releaseLock();
        }
    }

    public void setPrintHeaderMargin(double var1) {
        this.getLock();

        try {
            this.getPageSetup().setHeaderMargin(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setPrintLandscape(boolean var1) {
        this.getLock();

        try {
            this.getPageSetup().setLandscape(var1);
        } finally {
            this.releaseLock();
        }

    }

    public void setPrintLeftMargin(double var1) {
        this.getLock();

        try {
            this.getPageSetup().setLeftMargin(var1);
        } finally {
            this.releaseLock();
        }

    }

}
