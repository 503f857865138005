package com.f1j.spreadsheet;

import com.calnodor.util.CopyInfo;
import com.f1j.data.source.Source;

/**
 * What a copy of formats, formulas, objects or sheets runs between: the source and target books
 * and sheets, and how the copy is made. A context made without books is the identity copy within
 * one book. Several fields hold the same book under the names their users give it: sourceBook,
 * srcBook and source; targetBook, dstBook, destBook and target.
 */
public class CopyContext extends CopyInfo {
    public BookImpl sourceBook;
    public BookImpl srcBook;
    public BookImpl source;
    public BookImpl targetBook;
    public BookImpl dstBook;
    public BookImpl destBook;
    public BookImpl target;
    public SheetImpl sourceSheet;
    public SheetImpl srcSheet;
    public SheetImpl targetSheet;
    /** The data source the copied queries use in the target book; null to keep their own. */
    public Source targetSource;
    /** Source and target are the same book. */
    public boolean withinBook = true;
    boolean sheetCopy;
    boolean bookCopy;
    boolean linked = true;
    boolean copyLinks = true;
    boolean reports = true;
    boolean changed;
    int depth;

    public CopyContext() {
    }

    /** A copy of the book source into target. */
    public CopyContext(BookImpl target, BookImpl source) {
        setBooks(target, source);
        bookCopy = true;
    }

    /** A copy of the sheet source into target. */
    public CopyContext(SheetImpl target, SheetImpl source) {
        // A sheet carries its book, so the books come from the two sheets. bookCopy stays false.
        setBooks(target.book, source.book);
        setSheets(target, source);
    }

    void setBooks(BookImpl target, BookImpl source) {
        this.sourceBook = this.srcBook = this.source = source;
        this.targetBook = this.dstBook = this.destBook = this.target = target;
        // The books are compared by identity, not by equality.
        this.withinBook = target == source;
    }

    public void setSheets(SheetImpl target, SheetImpl source) {
        this.targetSheet = target;
        this.sourceSheet = this.srcSheet = source;
        this.sheetCopy = true;
    }

    /** A copy is under way: the books are set. */
    public boolean isBusy() {
        return sourceBook != null;
    }

    public boolean isIdentity() {
        // With no books set, or with one book and neither a sheet nor a book copy, nothing needs
        // mapping.
        return sourceBook == null || withinBook && !sheetCopy && !bookCopy;
    }

    public boolean isFullCopy() {
        // A book copy is always full. A sheet copy is full only when it crosses books.
        return bookCopy || sheetCopy && !withinBook;
    }

    public boolean isCrossBook() {
        return sourceBook != null && !withinBook;
    }

    /** Formats and fonts must be mapped into the target's tables. */
    public boolean needsTranslation() {
        return isCrossBook();
    }

    public boolean isCrossEngine() {
        // The engines can differ only across books, so within one book this is false without
        // asking them.
        return isCrossBook() && sourceBook.getCalcEngine() != targetBook.getCalcEngine();
    }

    public boolean hasDifferentCalcEngine() {
        return isCrossEngine();
    }

    public boolean isBookMode() {
        return bookCopy;
    }

    public boolean isBookCopy() {
        return bookCopy;
    }

    public boolean isSheetCopy() {
        return sheetCopy;
    }

    public boolean hasTargetSheet() {
        return targetSheet != null;
    }

    public boolean hasTargetBook() {
        return targetBook != null;
    }

    public boolean hasTarget() {
        // This tests targetSource, not the target book (see hasTargetBook).
        return targetSource != null;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    public void setCopyLinks(boolean copyLinks) {
        this.copyLinks = copyLinks;
    }

    public boolean includesReports() {
        return reports;
    }

    public void markChanged() {
        changed = true;
    }

    public void incrementDepth() {
        depth++;
    }
}
