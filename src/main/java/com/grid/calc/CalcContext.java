package com.grid.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.NameSource;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.ss.report.ReportRange;
import com.calnodor.util.Obj;

/**
 * What parsing and formatting a formula share: the book, sheet and cell the formula belongs to
 * (relative references are relative to that cell) and the name sources that virtual references
 * are resolved against.
 */
public class CalcContext extends Obj {
    public BookImpl book;
    BookImpl currentBook;
    SheetImpl currentSheet;
    Formula formula;
    int baseRow;
    int baseCol;
    /** Source of the field part ([field]) of virtual references. */
    NameSource fieldSource;
    /** Source of the group part of virtual references. */
    NameSource groupSource;
    boolean virtualMode;
    boolean collectVirtualRefs;
    boolean parseFlag1;
    boolean parseFlag32;

    /**
     * Resets every source and flag, so a context reused for another formula keeps nothing from the
     * previous one.
     */
    void init(BookImpl book, SheetImpl sheet, Formula formula, int row, int col) {
        // book and currentBook start out as the same book.
        this.book = currentBook = book;
        this.currentSheet = sheet;
        this.formula = formula;
        // Row and column of the cell that relative references are offset from.
        this.baseRow = row;
        this.baseCol = col;
        fieldSource = groupSource = null;
        virtualMode = collectVirtualRefs = parseFlag1 = parseFlag32 = false;
    }

    final int getBaseRow() {
        return baseRow;
    }

    final int getBaseCol() {
        return baseCol;
    }

    NameSource getBookSource() {
        return fieldSource;
    }

    NameSource getSheetSource() {
        // outside a resolution, a cell of a report range takes its report's fields
        if (fieldSource == null && currentSheet != null && currentSheet.getDataRangeCollection().find(baseRow, baseCol) instanceof ReportRange)
            return ((ReportRange) currentSheet.getDataRangeCollection().find(baseRow, baseCol)).getDefinition().getFieldSource();
        return fieldSource;
    }

    NameSource getNameSource() {
        return groupSource;
    }

    NameSource getSource() {
        return fieldSource;
    }

    /** The sheet number of the formula's sheet, -1 without one. */
    int getSheetIndex() {
        // Callers get -1, not an exception, when no sheet is set.
        return currentSheet == null ? -1 : currentSheet.getSheetNumber();
    }

    /** Index of the formula's book among the books a name source serves; its own book is 0. */
    int getBookIndex() {
        // Always 0: the only book served here is the formula's own.
        return 0;
    }

    /** The index, in the key tables, of the field source, or -1 without one. */
    int getFieldIndex() {
        return fieldSource == null ? -1 : fieldSource.getNewIndex();
    }

    /** The index, in the key tables, of the group source, or -1 without one. */
    int getNameIndex() {
        return groupSource == null ? -1 : groupSource.getNewIndex();
    }

    /** The index, in the key tables, of the source of virtual names, or -1 without one. */
    int getRefIndex() {
        // Virtual names resolve against the field source, so this index always equals
        // getFieldIndex().
        return getFieldIndex();
    }
}
