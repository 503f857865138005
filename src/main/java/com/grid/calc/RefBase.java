package com.grid.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CopyContext;
import com.calnodor.util.Cell;
import com.calnodor.util.F1Exception;
import com.calnodor.util.Group;
import com.calnodor.util.TextBuffer;
import com.calnodor.util.WeightTable;

/**
 * RefBase
 *
 * Base class for tokens that refer to a book and a span of its sheets.
 * It provides the functions common to these tokens, meaning those that handle book
 * references.
 */
public abstract class RefBase extends ParsedToken {

    /**
     * A reference to a book and its sheets.
     * <BR>Resolved for copies through resolveBook.
     */
    public ExternalRef rangeRef;

    /** Constructor */
    public RefBase(ExternalRef rangeRef, short cat, int options) {
        super(cat, options);

        this.rangeRef = rangeRef;
    }

    /** Compares tokens for equality. */
    public boolean isEqual(ParsedToken other) {
        RefBase cmpToken;
        if (!super.isEqual(other)) {
            return false;
        }
        cmpToken = (RefBase) other;
        return rangeRef == cmpToken.rangeRef;
    }

    /** Include this token in Formula hash code & equality. */
    public void writeTo(Formula formula) {
        super.writeTo(formula);
        formula.mixHash(rangeRef.hashCode());
    }

    /*
     * Marks the book reference as in use.
     */
    public void setUsed() {
        rangeRef.setNewIndexToUsed();
    }

    /** The book and sheets of the reference, for the engine's fixups. */
    public ExternalRef getExternalRef() {
        return rangeRef;
    }

    /** Resolves the book reference for a copy. */
    public ExternalRef resolveBook(CopyContext copyContext) {
        ExternalBookRef bookRef = rangeRef.bookRef;
        CalcEngine targetEngine;
        CalcEngine sourceEngine;
        boolean local = false;

        // A single-sheet reference to the sheet being copied within its own book must follow the
        // copy to the new sheet.
        if (copyContext.withinBook && copyContext.isSheetCopy()) {
            // local is true when the reference points to the copied sheet itself
            // within the same book
            local = (bookRef.book == copyContext.sourceBook &&
              rangeRef.firstSheet == rangeRef.lastSheet &&
              rangeRef.firstSheet == copyContext.sourceSheet.getSheetNumber());
        }

        // References inside a single book need no change unless they point at the copied sheet.
        if (!local && !copyContext.isCrossBook()) {
            return rangeRef;
        }

        if (copyContext.isCrossEngine()) {
            sourceEngine = (CalcEngine)copyContext.sourceBook.getEngine();
            targetEngine = (CalcEngine)copyContext.targetBook.getEngine();

            int firstSheet;
            int lastSheet;
            String bookName = local ? "" : bookRef.getName2();
            BookImpl refBook = null;
            firstSheet = local ? copyContext.targetSheet.getSheetNumber() : rangeRef.firstSheet;
            lastSheet = local ? firstSheet : rangeRef.lastSheet;

            // References to the source book during a whole-book copy, and local ones, are moved to
            // the target book; all others are found by book name in the target engine.
            if (local || (copyContext.isBookCopy() && bookRef.book == copyContext.sourceBook)) {
                refBook = copyContext.targetBook;
            } else {
                refBook = targetEngine.cache.findBook(bookName);
            }

            ExternalBookRef targetRef;
            targetRef = targetEngine.findSource(refBook, bookRef.isAddIn, bookName, copyContext.targetBook);

            // A fresh book reference with no sheets gets its sheet list copied, or, when its book
            // already exists, is attached to that book.
            if (targetRef.getSheetCount() == 0) {
                if (refBook == null || !refBook.isLoaded()) {
                    try {
                        targetRef.sheets.copy(bookRef.sheets, copyContext);
                    } catch (F1Exception e) {
                    }
                } else {
                    // refBook is an existing book: attach targetRef to it.
                    targetRef.resolveBook(copyContext.targetBook.getGroup());
                }
            }

            // Sheet numbers keep their positions only during a book copy that goes to the target
            // book; otherwise they are mapped by sheet name.
            if (!copyContext.isBookCopy() || refBook != copyContext.targetBook) {
                if (firstSheet >= 0) {
                    firstSheet = targetRef.findSheet(bookRef.getSheetEntry(firstSheet).name);
                }
                if (lastSheet >= 0) {
                    lastSheet = targetRef.findSheet(bookRef.getSheetEntry(lastSheet).name);
                }
            }

            return targetEngine.getOrAddRef(targetRef, firstSheet, lastSheet);

        } else if (copyContext.targetBook.isLoaded() && copyContext.sourceBook.cache != copyContext.targetBook.cache && bookRef.addBook(copyContext.targetBook)) {
            // record the target book as having a virtual dependency
            copyContext.targetBook.invalidateSupBooks();
        }
        return rangeRef;
    }

    void appendSheetPrefix(FormatContext fmt, String bookName,
        String firstSheetName, String lastSheetName) {

        TextBuffer textBuffer = fmt.buffers[++fmt.top];
        WeightTable weightTable = WeightTable.forLocale(fmt.group, fmt.settings.m_lcidFormat);
        boolean useQ = weightTable.needsQuotes(bookName) || weightTable.needsQuotes(firstSheetName) ||
            weightTable.needsQuotes(lastSheetName);

        // A single pair of quotes wraps the whole prefix when any part needs them, for example 'My
        // Book.xls'!.
        if (useQ) {
            textBuffer.appendChar('\'');
        }
        if (bookName != null) {
            // Brackets appear only when a sheet follows, so the form is [Book]Sheet!; with no
            // sheet it is Book!.
            if (firstSheetName != null) {
                textBuffer.appendChar('[');
            }
            textBuffer.appendEscaped(weightTable, bookName, useQ);
            if (firstSheetName != null) {
                textBuffer.appendChar(']');
            }
        }
        if (firstSheetName != null) {
            textBuffer.appendEscaped(weightTable, firstSheetName, useQ);
            if (lastSheetName != null) {
                textBuffer.appendChar(':');
                textBuffer.appendEscaped(weightTable, lastSheetName, useQ);
            }
        }
        if (useQ) {
            textBuffer.appendChar('\'');
        }
        textBuffer.appendChar('!');
    }

    /**  Convert parse tree to formula. */
    public void renderTo(FormatContext context) {
        String sBook = null;
        String firstSheetName = null;
        String lastSheetName = null;
        BookImpl book = ((CalcContext)context).book;
        int sht1;  // first sheet index
        int sht2; // last one
        ExternalBookRef bookRef;
        ExternalRef ref = rangeRef;

        sht1 = ref.firstSheet;
        sht2 = ref.lastSheet;

        // A missing sheet on either end renders as error text code 4 instead of a sheet prefix.
        if (sht1 == -1 || sht2 == -1) {
            Group g = book.getGroup();
            context.buffers[++context.top].appendString(
                            Cell.getErrorText((short) 4,
                                g, context.settings.m_lcidUI));
        } else {
            bookRef = ref.bookRef;

            // A reference to the own book with no sheet renders as the workbook name.
            if (bookRef.book == book) {
                if (sht1 >= 0) {
                    firstSheetName = book.getSheet(sht1).getName();
                    if (sht2 > sht1) {
                        lastSheetName = book.getSheet(sht2).getName();
                    }
                } else {
                    firstSheetName = book.getWorkbookName();
                }
            } else {
                sBook = bookRef.getName2();

                if (sht1 >= 0) {
                    firstSheetName = bookRef.getSheetEntry(sht1).name;

                    if (sht2 > sht1) {
                        lastSheetName = bookRef.getSheetEntry(sht2).name;
                    }
                }
            }
            appendSheetPrefix(context, sBook, firstSheetName, lastSheetName);
        }
    }

    /**
     * Write the book reference to file.
     */
    public void encodeTo(BiffWriter writer) {
        ExternalBookRef bookRef;
        int griXti;
        int sht2;
        int sht1;

        writer.writeToken(getTokenType());

        if (writer.compact) {
            writer.writeIndex(rangeRef.getNewIndex());
        } else {
            bookRef = rangeRef.bookRef;
            sht1 = rangeRef.firstSheet;
            sht2 = rangeRef.lastSheet;

            // Sheet indexes into another book are written 1-based; only -2/-2, the whole-book
            // marker, is kept as is, and any other negative pair becomes -1/-1.
            if (bookRef.book != writer.book) {   // not same book
                if (sht1 >= 0 && sht2 >= 0) {
                    // first get the sheet entry. then get new sheet index
                    sht1 = bookRef.getSheetEntry(sht1).getNewIndex() + 1;
                    sht2 = bookRef.getSheetEntry(sht2).getNewIndex() + 1;
                } else if (sht1 != -2 || sht2 != -2) {
                    sht2 = -1; sht1 = -1;
                }
                writer.writeShort(sht1);
                writer.writeZeros(10);
                writer.writeShort(sht2);

            } else {    // same book
                int sc = bookRef.sheets.getSize();
                // Any sheet outside the book's sheet count turns the reference into an invalid one
                // with -1 everywhere.
                if (sht1 < 0 || sht1 >= sc || sht2 < 0 || sht2 >= sc) {
                    sht2 = -1; sht1 = -1;
                    griXti = -1;
                } else {
                    // For the own book the index is negative and 1-based, for example sheet new
                    // index 0 gives -1.
                    griXti = -1 - bookRef.getSheetEntry(sht1).getNewIndex();
                }

                writer.writeShort(griXti);
                writer.writeZeros(6);
                writer.writeShort(1);
                writer.writeShort(sht1);
                writer.writeShort(sht2);
            }
        }
    }


    /** The reference covers one sheet. */
    boolean isSingleSheet() {
        return rangeRef != null && rangeRef.firstSheet == rangeRef.lastSheet;
    }

    /** The token is of the value class (evaluated for its value, not as a reference). */
    boolean isValueClass() {
        return isValueOperand(getTokenType());
    }

    /** Points the reference at one sheet of its book. */
    public void setSheet(short sheet) {
        rangeRef = rangeRef.bookRef.engine.getOrAddRef(rangeRef.bookRef, sheet, sheet);
    }
}
