/*
 * Represents a sheet cell that holds a compiled Formula, its row and column, and next and prev
 * links that chain it into one of the RecalcBook stage lists. Setting a formula through
 * swapFormula or replaceFormula stamps the cell with the current recalc pass via setXfIndex, and
 * RecalcBook.prepareCells later compares that stamp with the last completed pass to decide whether
 * the cell must be calculated again. Copying shares the anchor cell's formula for cells covered by
 * a flagged formula. recalcDependents installs a re-evaluated formula only when evaluate returns a
 * different object.
 */
package com.grid.calc;

import com.f1j.spreadsheet.CachedRange;
import com.f1j.spreadsheet.CellFormat2;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.FixupContext;
import com.f1j.spreadsheet.FormulaCell2;
import com.f1j.spreadsheet.IndexedRange;
import com.f1j.spreadsheet.NameSource;
import com.f1j.spreadsheet.SheetImpl;
import com.calnodor.util.Cell;
import com.calnodor.util.CopyInfo;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Obj;
import com.calnodor.util.TextBuffer;

public class FormulaCell extends FormulaCell2 implements IndexedRange
{

    public final CachedRange getFormula() { return formula; }

    public final void setFormula(CachedRange newValue) {
        this.formula = (Formula)newValue;
    }

/// Cell row
    public int row;
/// Cell column
    public short col;
/// Compiled token version of cell formula.
    public Formula formula;
/// Next cell in the same stage list.
    public FormulaCell next;
/// Previous cell in the same stage list.
    public FormulaCell prev;
    static StringBuffer sharedBuffer = new StringBuffer();
    static TextBuffer sharedScratch = new TextBuffer();
    public final int getRow() {
        return this.row;
    }
    public final int getCol() {
        return this.col;
    }
    /** A formula cell spans its own column only. */
    public final int getFirstIndex() {
        return this.col;
    }
    public final int getLastIndex() {
        return this.col;
    }
    public final int getFormulaIndex() {
        return this.col;
    }
    public final SheetImpl getSheet() {
        return super.sheet;
    }
    public Obj clone(CopyInfo info) throws F1Exception {
        CopyContext copyContext = (CopyContext)info;
        FormulaCell newCell = new FormulaCell(copyContext.srcSheet,null);
        newCell.copyFrom(this,copyContext);
        return newCell;
    }
    public final int getFormulaSize() {
        return this.row;
    }
    public final boolean isArrayFormula() {
        return this.formula.isVolatile();
    }
    public boolean needsRecalc() {
        return this.getRecalcState() >= 2;
    }
    public final boolean isVolatile() {
        return this.formula.forcesRecalc();
    }
    public final CachedRange swapFormula(CachedRange cachedRange) {
        Formula formula = this.formula;
        this.formula = (Formula)cachedRange;
        // The stamp is the group's current pass number, which prepareCells compares against the
        // last completed pass.
        this.setXfIndex(super.sheet.book.relatedBooks.getRecalcId());
        return formula;
    }
    public final void setPosition(int row,int col) {
        this.row = row;
        this.col = (short)col;
    }
    
    public final Formula replaceFormula(Formula formula) {
        Formula oldFormula = this.formula;
        this.formula = formula;
        this.setXfIndex(super.sheet.book.relatedBooks.getRecalcId());
        return oldFormula;
    }
    public void copy(Obj obj,CopyInfo info) throws F1Exception {
        this.copyFrom((FormulaCell)obj,(CopyContext)info);
    }
    void copyFrom(FormulaCell formulaCell,CopyContext copyContext) throws F1Exception {
        RangeToken anchor;
        super.copy(formulaCell,copyContext);
        // row and col are copied before the anchor test below, because that test compares them
        // with the anchor's position.
        this.row = formulaCell.row;
        this.col = formulaCell.col;
        Formula formula = formulaCell.formula;
        // a cell other than the anchor shares the anchor's formula
        if(formula.isFlagged() && (this.row != (anchor = (RangeToken)formula.head).row1 || this.col != anchor.col1)) {
            // The anchor's cell must already exist in this cell's sheet; its formula object is
            // shared here rather than resolved again.
            this.formula = (Formula)super.sheet.getCell(anchor.row1,anchor.col1).getFormula();
        } else {
            // The anchor itself, and any cell with an unflagged formula, gets the formula resolved
            // through the copy context.
            this.formula = (Formula)formula.resolve(copyContext);
        }
    }
    void setValueFrom(Cell src) {
        // When both are numbers only the numeric value is taken; any other mix goes through
        // copyValue.
        if(isNumber() && src.isNumber()) {
            ((Cell)this).value = src.value;
        } else {
            copyValue(src);
        }
    }
    public void recalcCell(com.f1j.spreadsheet.CalcEngine calcEngine,NameSource nameSource,int row,int col) {
        this.formula.refreshShared(calcEngine,nameSource,row,col);
    }
    FormulaCell(SheetImpl sheetImpl,CellFormat2 fmt) {
        super(sheetImpl,fmt);
        super.flags = (short)(sheetImpl.sheetType == 2 ? 12288 : 8192);
        // A stamp of 0xffff fails the test getXfIndex() <= lastRealRecalcPoint in
        // RecalcBook.prepareCells unless that point reaches 0xffff, so a new cell is calculated.
        this.setXfIndex(0xffff);
    }
    FormulaCell(SheetImpl sheetImpl,CellFormat2 fmt,int row,int col) {
        super(sheetImpl,fmt);
        super.flags = (short)(sheetImpl.sheetType == 2 ? 12288 : 8192);
        this.setXfIndex(0xffff);
        this.row = row;
        this.col = (short)col;
    }
    public void recalcDependents(com.f1j.spreadsheet.CalcEngine calcEngine,FixupContext fixupContext) {
        Formula newFormula;
        Formula oldFormula = this.formula;
        // evaluate hands back the same Formula when nothing changed; only a new object is recorded
        // and installed.
        if(oldFormula != (newFormula = oldFormula.evaluate((CalcEngine)calcEngine))) {
            if(fixupContext != null) {
                // The change is recorded before replaceFormula runs, so the fixup context sees the
                // cell while it still holds the old formula.
                fixupContext.recordChange(((CalcEngine)calcEngine).wrapCell(this),newFormula);
            }
            this.replaceFormula(newFormula);
        }
    }
    public void onFormulaChanged() {
        this.formula.setUsed();
    }
}
